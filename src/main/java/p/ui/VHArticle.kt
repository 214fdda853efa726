/*
 * A RecyclerView view holder that uses its view type as a layout resource id and, once at
 * construction, looks up only the child views that layout contains. The same field can be filled
 * by more than one layout, and any field its layout does not fill stays null, so callers must
 * check for null before binding.
 */
package p.ui

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView

class VHArticle(val _viewType: Int, view: View) : RecyclerView.ViewHolder(view)
{
    /**
     * Starts at -1 until a position is assigned.
     */
    var _position = -1 // 現在のホルダーのポジション
    // ヘッダータイトルビュー
    var _tv_htitle : TextView? = null
    // ヘッダーとリプライ共用
    var _tv_user : TextView? = null
    var _tv_time : TextView? = null
    // 広告ビュー
    var _adView : AdView? = null
    // リプライビュー
    var _tv_floor : TextView? = null
    var _ib_thumbup : ImageButton? = null
    var _tv_thumbup : TextView? = null
    var _ib_reply : ImageButton? = null
    // 本文テキストビュー
    var _tv_atext : TextView? = null
    // 本文イメージビュー
    var _iv_image : ImageView? = null

    init{
        // A view type matching none of the branches leaves every view field null.
        when (_viewType) {
            R.layout.s_title -> {
                _tv_htitle = view.findViewById(R.id.tv_htitle)
                _tv_user = view.findViewById(R.id.tv_user)
                _tv_time = view.findViewById(R.id.tv_time)
            } // end of R.layout.s_title

            R.layout.r_reply -> {
                _tv_floor = view.findViewById(R.id.tv_floor)
                _tv_user = view.findViewById(R.id.tv_user)
                _tv_time = view.findViewById(R.id.tv_time)
                _ib_thumbup = view.findViewById(R.id.ib_thumbup)
                _tv_thumbup = view.findViewById(R.id.tv_thumbup)
                _ib_reply = view.findViewById(R.id.ib_reply)
            } // end of R.layout.r_reply

            R.layout.r_article_text -> {
                _tv_atext = view.findViewById(R.id.tv_atext)
                // Making the text selectable here means it is set once per holder rather than on
                // every bind.
                _tv_atext?.setTextIsSelectable(true)
            } // end of R.layout.r_article_text

            R.layout.r_article_image -> {
                _iv_image = view.findViewById(R.id.iv_image)
            } // end of R.layout.r_article_image

            R.layout.s_adview -> {
                // This holder only looks up the ad view; it makes no ad request itself.
                _adView = view.findViewById(R.id.adview2)
            }
        }// end of when (viewType)
    }// end of init
}// end of VHArticle
