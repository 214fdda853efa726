/*
 * Shows one article as a RecyclerView list fed by AdpArticle, identified by a header id passed in
 * the fragment arguments. Bookmark, trash, speech, reply refresh and comment actions are offered
 * through a DMenu popup. onStart restores the stored read position; onStop saves it, and so does
 * each step that opens the reply dialog or starts a reply refresh. Image-download and
 * reply-refresh results arrive through lambdas that check their id against _headerId before
 * touching the adapter.
 */
package p.ui

import android.content.ContentValues
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblHeader
import p.net.HeaderImageDownloader
import p.net.MyNetwork
import p.net_local.NewsReplyRefresher

class FArticle : Fragment() {
    private var _headerId = 0L
    private var _adapter: AdpArticle?=null
    private var _progress: DProgress?=null

    /**
     * Dismisses any progress dialog whatever the id. It requeries only when the finished id
     * matches this article, so a result for another article is ignored.
     */
    private val _refreshCallback = { newsId: Long ->
        _progress?.dismiss()
        _progress = null
        if (_headerId == newsId) {
            requery()
        }
        Unit
    }

    private val _imageDownloadCallback = { headerId: Long, imageId: Long ->
        LogDog.i(TAG, "_imageDownloadCallback for $headerId, $imageId")
        if (headerId == _headerId) {
            _adapter?.onImageDownloaded(imageId)
        }
        Unit
    }

    /**
     * The value matched here is the string resource id used as a label in onOptionsItemSelected,
     * not a list position.
     */
    private val _menuListener = { nIndex:Int ->
        when (nIndex) {
            R.string.op_trash -> {
                (activity as AMain).popFragment()
                DB.deleteHeader(_headerId)
                Util.showToast(R.string.op_trash_done)
            }

            R.string.op_speech -> {
                (activity as AMain)._myTTS.queue(_headerId)
                Util.showToast(R.string.op_speech_done)
            }

            R.string.op_bookmark -> {
                val values = ContentValues()
                values.put(TblHeader._status, TblHeader.STATUS_BOOKMARKED)
                DB.sql().update(TblHeader._T, values, TableDef._ID + "=" + _headerId, null)
                Util.showToast(R.string.op_bookmark_done)
            }

            // Commenting needs the enable-comment preference plus a stored username and password
            // that are both non-empty. With the preference off, a DVersion dialog is shown
            // instead.
            R.string.op_comment -> if (MyPref.getPref(FPreference.PREF_ENABLE_COMMENT, FPreference.PREF_ENABLE_COMMENT_DEFAULT)) {
                val username = MyPref.getPref(FPreference.PREF_USERNAME, "")
                val password = MyPref.getPref(FPreference.PREF_PASSWORD, "")

                if (username.isEmpty() || password.isEmpty()) {
                    Util.showToast(R.string.e_not_login)
                } else {
                    saveLastReadPosition()
                    DNewsReply(activity!!, _headerId, 0L, _refreshCallback).show()
                }
            } else {
                DVersion(activity!!, R.layout.d_versions, {}).show()
            }

            R.string.op_refresh_reply ->
                // Refresh reply should not be active when enable comment is false
                if (MyPref.getPref(FPreference.PREF_ENABLE_COMMENT, FPreference.PREF_ENABLE_COMMENT_DEFAULT)) {
                    // Kept in a field so that _refreshCallback can dismiss it when the refresh
                    // ends.
                    _progress = DProgress(activity!!, getString(R.string.op_refreshing))
                    _progress!!.show()

                    saveLastReadPosition()
                    NewsReplyRefresher(_headerId, _refreshCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    DVersion(activity!!, R.layout.d_versions, {}).show()
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Needs the arguments bundle set by newInstance; without it the non-null assertion throws.
        _headerId = arguments!!.getLong(ARG_HEADER_ID)
        return inflater.inflate(R.layout.f_rv, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if(inflater!=null) {
            inflater.inflate(R.menu.main, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Rebuilt on every selection, so a change to PREF_SHOW_VOICE takes effect at once. Each
        // pair holds a drawable and a label, giving four entries or five when voice is shown.
        val mi = ArrayList<Pair<Int, Int>>()
        mi.add(android.R.drawable.btn_star_big_off to R.string.op_bookmark)
        mi.add(android.R.drawable.ic_menu_delete to R.string.op_trash)
        if (MyPref.getPref(FPreference.PREF_SHOW_VOICE, true)) {
            mi.add(android.R.drawable.ic_btn_speak_now to R.string.op_speech)
        }
        mi.add(android.R.drawable.ic_menu_rotate to R.string.op_refresh_reply)
        mi.add(android.R.drawable.sym_action_chat to R.string.op_comment)
        DMenu(activity!!, mi, _menuListener).show()
        return true
    }

    /**
     * Creates the adapter once and reuses it. It is attached to the RecyclerView again on each
     * call because the view can be recreated after the adapter was made.
     */
    fun requery() {
        if(_adapter==null) {
            LogDog.i(TAG, "Create new AdpArticle")
            _adapter = AdpArticle(activity!!, _headerId)
        }

        view!!.findViewById<RecyclerView>(R.id.rv).adapter = _adapter
        _adapter!!.requery() // Requery here for each incoming of data
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Stores the first visible position plus one, so an empty list stores 0, since the position
     * lookup returns -1 (NO_POSITION), and item 0 stores 1.
     */
    private fun saveLastReadPosition() {
        val values = ContentValues()
        values.put(TblHeader._read,
            (view!!.findViewById<RecyclerView>(R.id.rv).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + 1)
        DB.sql().update(TblHeader._T, values, TableDef._ID + "=" + _headerId, null)
    }

    override fun onStart() {
        super.onStart()

        // Set before the scroll below, which casts this layout manager to LinearLayoutManager.
        view!!.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(activity)
        if (MyNetwork.isConnected(MyNetwork.CHECK_INPLACE_IMAGE)) {
            HeaderImageDownloader(_headerId).run() // Check out images used in this document
        }
        requery()

        // Undoes the plus-one from saveLastReadPosition. A stored 5 scrolls to item 4, and values
        // of 0 or below leave the list at the top.
        val vLastReadPosition = DB.getIntMinus1(TblHeader, TblHeader._read, _headerId)
        if (vLastReadPosition > 0) {
            (view!!.findViewById<RecyclerView>(R.id.rv).layoutManager as LinearLayoutManager).scrollToPosition(vLastReadPosition - 1)
            Util.showToast(R.string.article_anchor)
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is a single static slot, filled while this fragment is resumed and cleared
        // in onPause. Downloads that finish while it is paused therefore never reach this
        // fragment.
        HeaderImageDownloader._uiListener = _imageDownloadCallback
    }

    override fun onPause() {
        super.onPause()
        HeaderImageDownloader._uiListener = null
    }

    override fun onStop() {
        super.onStop()
        LogDog.i(TAG, "onStop")

        // Save anchor
        saveLastReadPosition()
    }

    companion object {
        const val TAG = "FArticle"
        const val ARG_HEADER_ID = "ARG_HEADER_ID"

        /**
         * Puts the header id into the arguments that onCreateView reads back.
         */
        fun newInstance(headerId: Long): Fragment {
            val b = Bundle()
            b.putLong(ARG_HEADER_ID, headerId)
            return FArticle().also { it.arguments = b }
        }
    }

}
