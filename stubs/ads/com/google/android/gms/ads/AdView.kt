// Stand-in for the ads SDK: not the real library. A view that shows a plain grey "Ad" placeholder
// and loads nothing; it can be used from a layout XML tag.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        val density = context.resources.displayMetrics.density
        val pad = (8 * density).toInt()
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.DKGRAY)
        setPadding(pad, pad, pad, pad)
        minHeight = (50 * density).toInt()
    }

    fun loadAd(request: AdRequest) {
        // the placeholder stays as it is
    }
}
