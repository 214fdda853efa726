/*
 * Full-screen viewer for a local image file whose path arrives in the ARG_LOCAL_FILE intent extra.
 * onCreate checks the file with isAnimatedGif and loads it with Glide in one of two ways. A GIF
 * goes into the gif ImageView and the TouchImageView is hidden; any other image is sized by
 * Util.calcGlideSize and loaded as a bitmap into the TouchImageView. Tapping either view opens a
 * DMenu with save and share entries. Each entry first passes the base class check for external
 * storage write permission, then runs _exporter or _sharer on the stored _fileName.
 */
package p.ui

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Movie
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import p.common.LogDog
import p.common.MyPref
import p.common.TouchImageView
import p.common.Util
import p.data.TblArticle

/**
 * 이미지 출력 Activity
 *
 */
class AImage : ABase() {
    companion object {
        const val TAG = "AImage"
        const val ARG_LOCAL_FILE = "ARG_LOCAL_FILE"

        /**
         * Only names ending in .gif or .pic are opened; any other name returns false. The whole
         * file is read into memory and counts as animated when Movie decodes the bytes to a
         * non-null result.
         */
        @Throws(FileNotFoundException::class)
        fun isAnimatedGif(file: File): Boolean {
            var result = false
            if (file.name.endsWith(".gif") ||
                    file.name.endsWith(".pic")) {
                val rfile = RandomAccessFile(file, "r")
                // The length is cast to Int, so the whole file has to fit in one array.
                val bytes = ByteArray(rfile.length().toInt())
                rfile.readFully(bytes)
                rfile.close()
                if (Movie.decodeByteArray(bytes, 0, bytes.size) != null)
                    result = true
            }
            return result
        }
    }

    /**
     * Both image views share this listener, and each tap builds the two-entry menu again.
     */
    private val _clicker = object : View.OnClickListener {
        override fun onClick(view: View) {
            val list = ArrayList<Pair<Int, Int>>()
            val menuSave = Pair(android.R.drawable.ic_menu_save, R.string.image_save)
            list.add(menuSave)
            val menuShare = Pair(android.R.drawable.ic_menu_share, R.string.image_share)
            list.add(menuShare)
            DMenu(this@AImage, list, _menuListener).show()
        }
    }

    /**
     * Receives the string resource id of the chosen entry, which also serves as its identifier. No
     * fail callback is passed, so a denied permission does nothing.
     */
    private val _menuListener = fun(id: Int) {
        when (id) {
            R.string.image_save -> {
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, _exporter, null)
            }
            R.string.image_share -> {
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, _sharer, null)
            }
        }
    }

    /**
     * Runs once the permission is granted; an empty result from TblArticle.getExternalFileName
     * shows no toast.
     */
    private val _exporter = {
        val msg = TblArticle.getExternalFileName(_fileName!!)
        if (msg.isNotEmpty()) Util.showToast("Exported as $msg")
    }

    /**
     * Shares the path from getExternalFileName as a file Uri through the system chooser; an empty
     * path skips sharing.
     */
    private val _sharer = {
        val path = TblArticle.getExternalFileName(_fileName!!)
        if (path.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
            startActivity(Intent.createChooser(intent, resources.getText(R.string.op_share_from)))
        }
    }

    /**
     * Set in onCreate before any listener is attached; _exporter and _sharer read it with !!.
     */
    private var _fileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dark theme must be applied before super.onCreate and setContentView so that the
        // inflated layout uses it.
        if (MyPref.getPref(FPreference.PREF_THEME, FPreference.PREF_THEME_DEFAULT) ==
                FPreference.PREF_THEME_DARK)
            setTheme(R.style.AppTheme_Dark)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_image)

        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        _fileName = intent.getStringExtra(ARG_LOCAL_FILE)
        // A missing ARG_LOCAL_FILE extra throws here.
        val file = File(_fileName!!)
        findViewById<ImageView>(R.id.gif).setOnClickListener(_clicker)
        findViewById<TouchImageView>(R.id.tiv).setOnClickListener(_clicker)
        try {
            if (isAnimatedGif(file)) {
                findViewById<ImageView>(R.id.gif).visibility = View.VISIBLE
                findViewById<TouchImageView>(R.id.tiv).visibility = View.INVISIBLE
                Glide.with(this)
                        .asGif()
                        .load(file)
                        .into(findViewById<ImageView>(R.id.gif))
            } else {
                // Non-animated images are decoded at the size from Util.calcGlideSize and
                // delivered to ASimpleTarget, which sets the bitmap on the TouchImageView.
                val imageSize = Util.calcGlideSize(file)
                val options = RequestOptions.overrideOf(imageSize.x, imageSize.y)
                Glide.with(this)
                        .setDefaultRequestOptions(options)
                        .asBitmap().load(file).into(ASimpleTarget())
            }
        } catch (e: FileNotFoundException) {
            // Only the open failure from isAnimatedGif is caught; it is logged and no image is
            // loaded.
            LogDog.e(TAG, e.message)
        }
    }

    private inner class ASimpleTarget : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            findViewById<TouchImageView>(R.id.tiv).setImageBitmap(resource)
        }
    }
}
