package p.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows its image fitted and centred. A pinch zooms it between 1x and 5x of that fit, a drag pans
 * it while it is larger than the view, and a single tap goes to the click listener.
 */
class TouchImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 5f
    }

    private val _matrix = Matrix()
    private val _rect = RectF()
    // Zoom relative to the fitted image; 1 means fitted.
    private var _scale = 1f

    private val _scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (_scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = target / _scale
            _scale = target
            // The matrix works in content coordinates, inside the padding.
            _matrix.postScale(factor, factor, detector.focusX - paddingLeft, detector.focusY - paddingTop)
            fixBounds()
            return true
        }
    })

    private val _gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (_scaler.isInProgress) return false
            _matrix.postTranslate(-distanceX, -distanceY)
            fixBounds()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent) = performClick()
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        _scaler.onTouchEvent(event)
        _gestures.onTouchEvent(event)
        return true
    }

    private fun contentWidth() = (width - paddingLeft - paddingRight).toFloat()

    private fun contentHeight() = (height - paddingTop - paddingBottom).toFloat()

    // Back to 1x: the whole image fits the view and is centred. Skipped until there are both an
    // image and a size.
    private fun fitImage() {
        val d = drawable ?: return
        val vw = contentWidth()
        val vh = contentHeight()
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        if (vw <= 0f || vh <= 0f || dw <= 0f || dh <= 0f) return
        val fit = minOf(vw / dw, vh / dh)
        _matrix.setScale(fit, fit)
        _matrix.postTranslate((vw - dw * fit) / 2, (vh - dh * fit) / 2)
        _scale = 1f
        imageMatrix = _matrix
    }

    // Keeps the image over the view: a side smaller than the view is centred, a larger one may
    // not leave a gap at either edge. ImageView copies the matrix, so it is set again each time.
    private fun fixBounds() {
        val d = drawable ?: return
        _rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        _matrix.mapRect(_rect)
        _matrix.postTranslate(shift(_rect.left, _rect.right, contentWidth()),
                shift(_rect.top, _rect.bottom, contentHeight()))
        imageMatrix = _matrix
    }

    private fun shift(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0f -> -start
        end < size -> size - end
        else -> 0f
    }
}
