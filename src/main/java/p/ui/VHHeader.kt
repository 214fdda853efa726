/*
 * A RecyclerView view holder whose constructor branches on a layout resource id. A header layout
 * fills title, user, time, image-status, sticky and bookmark views; an ad layout starts an ad
 * load; every other layout is treated as compact and fills only a remove icon.
 */
package p.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class VHHeader(val _layout: Int, view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Both start at -1 until set.
     */
    var _boundPosition = -1
    var _headerId : Long = -1L
    var _iv_sticky: ImageView? = null
    var _iv_bookmark: ImageView? = null
    var _tv_title: TextView? = null
    var _tv_user: TextView? = null
    var _tv_time: TextView? = null
    var _tv_image_bad: TextView? = null
    var _tv_image_good: TextView? = null
    var _tv_image_pending: TextView? = null
    var _iv_remove: ImageView? = null
    init {
        // Storing the holder in the root view's tag lets any code that has the view get this
        // holder back.
        view.tag = this
        when(_layout)
        {
            R.layout.r_header ->
            { // 通常View
                // スティッキーリストアイテム
                _iv_sticky = view.findViewById(R.id.iv_sticky)
                _iv_bookmark = view.findViewById(R.id.iv_bookmark)
                _tv_title = view.findViewById(R.id.tv_title)
                _tv_user = view.findViewById(R.id.tv_user)
                _tv_time = view.findViewById(R.id.tv_time)
                _tv_image_bad = view.findViewById(R.id.tv_image_bad)
                _tv_image_good = view.findViewById(R.id.tv_image_good)
                _tv_image_pending = view.findViewById(R.id.tv_image_pending)
            }
            R.layout.s_adview->{
                // アドビュー
                val request = AdRequest.Builder().build()
                val adView = view.findViewById<AdView>(R.id.adview2)
                adView.loadAd(request)
            }
            else -> {
                // コンパクトビュー
                _iv_remove = view.findViewById(R.id.iv_remove)
                // Tagging the remove icon with this holder lets code that receives only the icon
                // view reach the holder.
                _iv_remove?.tag = this
            }
        }// end of when
    }// end of init
}
