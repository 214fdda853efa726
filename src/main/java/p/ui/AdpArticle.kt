/*
 * Shows one thread as a scrolling list. A join of article rows with their reply rows for the given
 * header is read into a single shared cursor, and requery() turns that cursor into two parallel
 * lists: one of layout ids used as view types, and one mapping each list position to a cursor row,
 * or to -1 for title, share, ad and replies-header rows. Binding moves the cursor to the mapped
 * row and fills the holder; image rows show a status placeholder until a local file exists.
 * requery() must run before any binding, because the cursor and column indexes are only set there.
 */
package p.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest

import java.io.File

import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblCategory
import p.data.TblHeader
import p.data.TblReply
import p.net.HtmlParser
import p.net_local.NewsReplyLiker

/**
 * The activity must be an ABase, since the share buttons cast it to ask for storage permission;
 * headerId selects the thread whose replies are listed.
 */
class AdpArticle(activity: Activity, headerId: Long) : RecyclerView.Adapter<VHArticle>() {
    companion object {
        const val TAG = "AdpArticle"
    }

    private val _activity = activity
    private val _headerId: Long = headerId

    /**
     * The complete query, ORDER BY included, is built once in init and rerun unchanged by requery
     * and onImageDownloaded.
     */
    private var _sql: String
    private var _orderBy: String
    private var _cursor: Cursor? = null
    /**
     * Column indexes are cached by requery and stay 0 until it first runs.
     */
    private var _indexId: Int = 0
    private var _indexMime: Int = 0
    private var _indexSequence: Int = 0
    private var _indexText: Int = 0
    private var _indexImageStatus: Int = 0
    private var _indexReplyId: Int = 0
    private var _indexFloor: Int = 0
    private var _indexTime: Int = 0
    private var _indexUser: Int = 0
    private var _indexThumbup: Int = 0

    /**
     * Holds the dialog shown while a thumb-up request runs; the callback dismisses and clears it.
     */
    private var _progress: DProgress? = null

    /**
     * Each entry is a layout id that also serves as the view type, so onCreateViewHolder inflates
     * it directly.
     */
    private val _viewLayouts = ArrayList<Int>()
    private val _view2cursor = ArrayList<Int>()     //-1 for special view

    /**
     * These defaults are replaced from preferences on every requery.
     */
    private var _fontSize: Float = 14.0f
    private var _lineSpace: Float = 1.0f

    /**
     * The builder is kept so that a fresh AdRequest can be built after each ad view consumes one.
     */
    private val _adBuilder = AdRequest.Builder()
    private var _adRequest: AdRequest

    private val _sharer: Sharer

    /**
     * Image holders keyed by article id, filled at bind and never removed, so a recycled holder
     * can sit under several ids.
     */
    private val _articleId2VH = HashMap<Long, VHArticle>()
    /**
     * Ids reported as downloaded; binding then loads the file whatever the stored status says, and
     * requery does not clear this set.
     */
    private val _downloadedImages = HashSet<Long>()

    init {
        _adRequest = _adBuilder.build()
        _sharer = Sharer(_activity, _headerId)

        // The category type only decides the floor sort direction below.
        val categoryId = DB.getLongMinus1(TblHeader, TblHeader._category_id, _headerId)
        val categoryType = DB.getIntMinus1(TblCategory, TblCategory._type, categoryId)

        // Each result row is one article joined to the reply it belongs to, limited to replies of
        // this header.
        _sql = "SELECT " + TblArticle._T + "." + TableDef._ID + ",\n" +
                "\t\t\t\t" + TblArticle._T + "." + TblArticle._sequence + ",\n" +
                "\t\t\t\t" + TblArticle._T + "." + TblArticle._text + ",\n" +
                "\t\t\t\t" + TblArticle._T + "." + TblArticle._mime + ",\n" +
                "\t\t\t\t" + TblArticle._T + "." + TblArticle._imagestatus + ",\n" +
                "\t\t\t\t" + TblArticle._T + "." + TblArticle._reply_id + ",\n" +
                "\t\t\t\t" + TblReply._T + "." + TblReply._floor + ",\n" +
                "\t\t\t\t" + TblReply._T + "." + TblReply._time + ",\n" +
                "\t\t\t\t" + TblReply._T + "." + TblReply._user + ",\n" +
                "\t\t\t\t" + TblReply._T + "." + TblReply._thumbup + "\n" +
                "\t\t\t\t FROM " + TblArticle._T + ", " + TblReply._T + "\n" +
                "\t\t\t\t WHERE " + TblArticle._T + "." + TblArticle._reply_id + " = " + TblReply._T + "." + TableDef._ID + "\n" +
                "\t\t\t\t AND " + TblReply._T + "." + TblReply._header_id + " = " + headerId

        // Replies sort by floor and articles within a reply by sequence; for example, floors 1, 2,
        // 3 show in that order for CTYPE_BBS, and as 3, 2, 1 for any other type.
        _orderBy = TblReply._T + "." + TblReply._floor
        if (categoryType != TblCategory.CTYPE_BBS) {
            _orderBy += " DESC "
        }
        _orderBy += ", "
        _orderBy += TblArticle._T + "." + TblArticle._sequence

        _sql += " ORDER BY " + _orderBy
    }

    /**
     * Called when an article's image file is ready; refreshes that one row through a payload bind
     * instead of rebuilding the list.
     */
    fun onImageDownloaded(articleId: Long) {
        _downloadedImages.add(articleId)
        // A .pic download is renamed with its real type, so the rows are read again.
        _cursor?.close()
        _cursor = DB.sql().rawQuery(_sql, null)

        // With no holder ever bound for this article there is nothing visible to refresh; its next
        // bind finds the id in _downloadedImages.
        if (!_articleId2VH.containsKey(articleId))
            return

        val vh = _articleId2VH[articleId]
        vh?.let {
            // This is the cursor row of the position the holder was last bound to.
            val pos = _view2cursor[it._position]

            _cursor!!.let {
                it.moveToPosition(pos)
                // The holder may since have been rebound to another image article, so the row's id
                // must still match before refreshing.
                if (it.getLong(_indexId) == articleId) {
                    // The non-empty payload makes the payload overload redraw only the image.
                    notifyItemChanged(vh._position, articleId)
                }
            }
        }
    }

    /**
     * The tag is the local file path set by bindImage, so images not yet shown from a file have no
     * tag.
     */
    private val _imageClicker = View.OnClickListener { v ->
        if (v.tag != null) {
            val intent = Intent(_activity, AImage::class.java)
            intent.putExtra(AImage.ARG_LOCAL_FILE, v.tag as String)
            _activity.startActivity(intent)
        } else {
            LogDog.e(TAG, "Clicked but no tag is found")
        }
    }

    /**
     * On success the whole list is reloaded so the new thumb-up count appears; the progress dialog
     * is dismissed either way.
     */
    private val _thumbupCallback = fun(respCode: Int) {
        _progress?.dismiss()
        _progress = null

        if (respCode == NewsReplyLiker.RESULT_SUCCESS) {
            requery()
        } else {
            Util.showToast("Failed to thumb up")
        }
    }

    private val _thumbupClicker = View.OnClickListener { v ->
        if (v.tag == null) {
            LogDog.e(TAG, "clicked but no tag is found")
        } else {
            _progress = DProgress(_activity, "Processing...")
            _progress!!.show()

            // The tag is the reply id set when the reply row was bound.
            val replyId = v.tag as Long
            NewsReplyLiker(replyId, _thumbupCallback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private val _replyClicker = View.OnClickListener { v ->
        if (v.tag == null) {
            LogDog.e(TAG, "clicked but no tag is found")
        } else {
            val user = MyPref.getPref(FPreference.PREF_USERNAME, "")
            val pw = MyPref.getPref(FPreference.PREF_PASSWORD, "")
            // Replying needs a stored username and password; either one empty shows the
            // not-logged-in message.
            if (user.isEmpty() || pw.isEmpty()) {
                Util.showToast(R.string.e_not_login)
            } else {
                val replyId = v.tag as Long
                // After the reply dialog finishes, requery reloads the list so the new reply
                // shows.
                val dialog = DNewsReply(_activity, _headerId, replyId, { requery() })
                dialog.show()
            }
        }
    }

    /**
     * Reopens the cursor, caches column indexes, rebuilds the position maps and reloads font
     * settings, then redraws every row.
     */
    fun requery() {
        LogDog.i(TAG, "requery")
        _cursor?.close()
        _cursor = DB.sql().rawQuery(_sql, null)

        _indexId = _cursor!!.getColumnIndex(TblArticle._T + "." + TableDef._ID)
        _indexSequence = _cursor!!.getColumnIndex(TblArticle._T + "." + TblArticle._sequence)
        _indexText = _cursor!!.getColumnIndex(TblArticle._T + "." + TblArticle._text)
        _indexMime = _cursor!!.getColumnIndex(TblArticle._T + "." + TblArticle._mime)
        _indexImageStatus = _cursor!!.getColumnIndex(TblArticle._T + "." + TblArticle._imagestatus)
        _indexReplyId = _cursor!!.getColumnIndex(TblArticle._T + "." + TblArticle._reply_id)
        _indexFloor = _cursor!!.getColumnIndex(TblReply._T + "." + TblReply._floor)
        _indexTime = _cursor!!.getColumnIndex(TblReply._T + "." + TblReply._time)
        _indexUser = _cursor!!.getColumnIndex(TblReply._T + "." + TblReply._user)
        _indexThumbup = _cursor!!.getColumnIndex(TblReply._T + "." + TblReply._thumbup)

        // The cursor is freshly opened before the first row here, which getViewTypes relies on.
        getViewTypes()

        _fontSize = MyPref.getPref(FPreference.PREF_FONT_SIZE, 18).toFloat()
        _lineSpace = MyPref.getPref(FPreference.PREF_LINE_SPACE, 1).toFloat()

        notifyDataSetChanged()
    }

    /**
     * Builds the layout list and the position-to-row map from the cursor, walking it from before
     * the first row.
     */
    private fun getViewTypes() {
        _viewLayouts.clear()
        _view2cursor.clear()

        // Row 0 gets the title and top share rows but no reply row, even though it starts a reply.
        if (_cursor!!.moveToNext()) {
            _viewLayouts.add(R.layout.s_title)
            _view2cursor.add(-1)
            _viewLayouts.add(R.layout.s_share)
            _view2cursor.add(-1)
            val mime = _cursor!!.getInt(_indexMime)

            if (isText(mime))
                _viewLayouts.add(R.layout.r_article_text)
            else
                _viewLayouts.add(R.layout.r_article_image)
            _view2cursor.add(0)     //the position of the first article
        }

        // Starting at -10 lets the first reply start always pass the spacing test below.
        var lastAdPosition = -10
        val lastArticlePosition = _cursor!!.count

        while (_cursor!!.moveToNext()) {
            val seq = _cursor!!.getInt(_indexSequence)
            val mime = _cursor!!.getInt(_indexMime)
            val pos = _cursor!!.position

            if (seq == 1) {
                // Ads and the replies header are only placed where a reply begins and more than 10
                // rows past the last such spot; for example, a reply starting at row 3 passes (3 -
                // (-10) = 13), but a later one at row 10 does not (10 - 3 = 7).
                if (pos - lastAdPosition > 10) {
                    // An ad goes in only when at least 10 rows remain; with 12 rows, a reply at
                    // row 3 gets no ad, since 12 - 3 = 9.
                    if (lastArticlePosition - pos >= 10) {
                        _viewLayouts.add(R.layout.s_adview)
                        _view2cursor.add(-1)
                    }

                    // Only the first spot that passes the spacing test gets the replies header,
                    // because lastAdPosition is then no longer negative.
                    if (lastAdPosition < 0) {    //first replies header
                        _viewLayouts.add(R.layout.s_replies_header)
                        _view2cursor.add(-1)
                    }

                    lastAdPosition = pos
                }
                // The reply row maps to the same cursor row as its first article, which supplies
                // floor, user, time and thumb-up count.
                _viewLayouts.add(R.layout.r_reply)
                _view2cursor.add(pos)
            }

            if (isText(mime))
                _viewLayouts.add(R.layout.r_article_text)
            else
                _viewLayouts.add(R.layout.r_article_image)

            _view2cursor.add(pos)
        }

        // The trailing share and ad rows are added even for an empty cursor, so the list is never
        // shorter than two rows.
        _viewLayouts.add(R.layout.s_share_with_reply)
        _view2cursor.add(-1)

        _viewLayouts.add(R.layout.s_adview)
        _view2cursor.add(-1)
    }

    override fun getItemViewType(position: Int): Int {
        return _viewLayouts[position]
    }

    /**
     * withReplies is false for the top share row and true for the bottom one; the four buttons
     * below that write files ask for storage permission first.
     */
    private fun setupSharer(v: View, withReplies: Boolean) {
        v.findViewById<View>(R.id.ib_info).setOnClickListener {
            DVersion(_activity, R.layout.d_ad_63, null).show()
        }

        v.findViewById<View>(R.id.ib_share_l).setOnClickListener { _sharer.shareLink() }

        v.findViewById<View>(R.id.ib_share_t).setOnClickListener { _sharer.shareText(withReplies) }

        v.findViewById<View>(R.id.ib_share).setOnClickListener {
            (_activity as ABase).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, { _sharer.shareFull(null, withReplies) }, null)
        }

        v.findViewById<View>(R.id.ib_wechat).setOnClickListener {
            (_activity as ABase).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, { _sharer.shareWechat(withReplies) }, null)
        }

        v.findViewById<View>(R.id.ib_weibo).setOnClickListener {
            (_activity as ABase).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, { _sharer.shareWeibo(withReplies) }, null)
        }

        v.findViewById<View>(R.id.ib_moment).setOnClickListener {
            (_activity as ABase).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, { _sharer.shareMoment(withReplies) }, null)
        }
    }

    /**
     * Click listeners are attached once per holder; binding only updates the tags they read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHArticle {
        val v = _activity.layoutInflater.inflate(viewType, parent, false)
        val vh = VHArticle(viewType, v)

        when (viewType) {
            R.layout.r_article_image -> vh._iv_image!!.setOnClickListener(_imageClicker)
            R.layout.r_reply -> {
                vh._ib_thumbup?.setOnClickListener(_thumbupClicker)
                vh._ib_reply?.setOnClickListener(_replyClicker)
            }
            R.layout.s_share -> setupSharer(v, false)
            R.layout.s_share_with_reply -> setupSharer(v, true)
        }

        return vh
    }

    override fun getItemCount(): Int {
        return _viewLayouts.size
    }

    //respond to the payload
    override fun onBindViewHolder(holder: VHArticle, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind; otherwise only the image is redrawn from the
        // mapped row.
        if (payloads.size == 0) {
            onBindViewHolder(holder, position)
        } else {
            val cursorPosition = _view2cursor[position]
            _cursor!!.moveToPosition(cursorPosition)
            bindImage(holder)
        }
    }

    override fun onBindViewHolder(holder: VHArticle, position: Int) {
        // The position is kept for onImageDownloaded to map back to a cursor row.
        holder._position = position

        if (holder._viewType == R.layout.s_adview) {
            // Each ad view loads the current request, and a new one is then built for the next ad
            // view.
            holder._adView?.loadAd(_adRequest)
            _adRequest = _adBuilder.build()
            return
        }

        if (holder._viewType == R.layout.s_title) {
            holder._tv_htitle?.text = DB.getString(TblHeader, TblHeader._title, _headerId)
            holder._tv_htitle?.textSize = _fontSize + 2
            holder._tv_user?.text = DB.getString(TblHeader, TblHeader._source, _headerId)
            holder._tv_time?.text = Util.getTimeString(DB.getLongMinus1(TblHeader, TblHeader._time, _headerId))
            return
        }

        if (holder._viewType == R.layout.s_share) {
            return
        }

        if (holder._viewType == R.layout.s_replies_header) {
            return
        }

        // Any other special row reaching this point has no cursor row, so it is logged and
        // skipped.
        if (_view2cursor[position] < 0) {
            LogDog.e(TAG, "position=" + position + " while view=" + _view2cursor[position])
            return
        }

        _cursor!!.let {
            // Every branch below reads the shared cursor at this row.
            it.moveToPosition(_view2cursor[position])
            val id = _cursor!!.getLong(_indexId)
            // A reply row maps to its first article's row, so only image holders are recorded.
            if (holder._viewType == R.layout.r_article_image) _articleId2VH[id] = holder

            if (holder._viewType == R.layout.r_reply) {
                holder._tv_floor?.text = _cursor!!.getString(_indexFloor)
                holder._tv_user?.text = _cursor!!.getString(_indexUser)
                holder._tv_user?.textSize = _fontSize

                holder._tv_time?.text = Util.getTimeString(_cursor!!.getLong(_indexTime))
                val replyId = _cursor!!.getLong(_indexReplyId)
                holder._ib_thumbup?.tag = replyId
                holder._tv_thumbup?.text = _cursor!!.getInt(_indexThumbup).toString()
                holder._ib_reply?.tag = replyId
            } else if (holder._viewType == R.layout.r_article_text) {
                holder._tv_atext?.text = _cursor!!.getString(_indexText)
                holder._tv_atext?.textSize = _fontSize
                holder._tv_atext?.setLineSpacing(_lineSpace, 1.0f)
            } else if (holder._viewType == R.layout.r_article_image) {
                // Clearing the tag stops a recycled holder from opening the previous article's
                // file when clicked.
                holder._iv_image!!.tag = null

                if (_downloadedImages.contains(id)) {
                    bindImage(holder)
                } else {
                    val imageStatus = _cursor!!.getInt(_indexImageStatus)

                    // Each download status maps to its own placeholder; only GOOD loads the file,
                    // and unknown values show the launcher icon.
                    if (imageStatus == TblArticle.IMAGESTATUS_BAD || imageStatus == TblArticle.IMAGESTATUS_SKIP)
                        holder._iv_image?.setImageResource(R.drawable.img_failed)
                    else if (imageStatus == TblArticle.IMAGESTATUS_PENDING)
                        holder._iv_image?.setImageResource(R.drawable.img_queueing)
                    else if (imageStatus == TblArticle.IMAGESTATUS_RUNNING)
                        holder._iv_image?.setImageResource(R.drawable.img_downloading)
                    else if (imageStatus == TblArticle.IMAGESTATUS_GOOD) {
                        bindImage(holder)
                    } else
                        holder._iv_image?.setImageResource(R.mipmap.ic_launcher)
                }
            } else
                LogDog.e(TAG, "Unknown viewType:" + holder._viewType)
        }
    }

    /**
     * The cursor must already be on the article's row, since the file name is read from it.
     */
    private fun bindImage(holder: VHArticle) {
        val fileName = TblArticle.getLocalFileName(_cursor!!)
        val file = File(fileName)

        if (file.exists()) {
            // The image is loaded at the size computed from the file, set as the request manager's
            // default override.
            val glideSize = Util.calcGlideSize(file)
            val options = RequestOptions.overrideOf(glideSize.x, glideSize.y)
            Glide.with(_activity)
                    .setDefaultRequestOptions(options)
                    .load(file)
                    .into(holder._iv_image!!)

            // The tag lets _imageClicker open this file full screen.
            holder._iv_image!!.tag = fileName
        } else {
            // The status or download report said the image was ready, but no file exists at the
            // derived path.
            holder._iv_image?.setImageResource(R.drawable.img_notfound)
        }
    }

    /**
     * Both text and URL mime types use the text layout; any other mime value is shown as an image.
     */
    private fun isText(mime: Int) =
            mime == HtmlParser.MIME_TYPE_TEXT || mime == HtmlParser.MIME_TYPE_URL
}
