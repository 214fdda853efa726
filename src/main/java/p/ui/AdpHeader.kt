/*
 * Shows rows of the header table in a RecyclerView, either for one category or for bookmarked
 * rows, and inserts an ad row after every 15 data rows. The constructor builds the filter and sort
 * clauses, then requery opens one cursor and caches its column indexes. getItemViewType picks a
 * layout for each position, onCreateViewHolder attaches click handlers by layout, and
 * onBindViewHolder maps a list position back to a cursor row. The cursor does not follow later
 * edits, so onHeaderUpdate records changed ids and rebinds those rows from a fresh query in
 * bindDB. The owner calls close to release the cursor.
 */
package p.ui

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.LongSparseArray
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblCategory
import p.data.TblHeader

/**
 * _rowClicker receives the header id of a tapped data row.
 */
class AdpHeader(activity: AMain, private val _categoryId: Long, private val _favorite: Boolean, private val _rowClicker: (Long) -> Unit) : RecyclerView.Adapter<VHHeader>() {
    companion object {
        const val TAG = "AdpHeader"
        /**
         * Number of data rows between ad slots, so every 16th position (15, 31, 47, ...) is an ad
         * slot.
         */
        const val AD_ROWS = 15
    }

    private val _activity = activity
    private val _inflater = activity.layoutInflater
    private var _cursor: Cursor? = null
    private var _index_sticky = 0
    private var _index_title = 0
    private var _index_user = 0
    private var _index_time = 0
    private var _index_status = 0
    private var _index_image_bad = 0
    private var _index_image_good = 0
    private var _index_image_pending = 0
    private var _index_read = 0
    private var _index_id = 0
    /**
     * Counts ad slots whose layout was chosen fresh in getItemViewType.
     */
    private var _myadCount = 0
    /**
     * Index into MyAds._myadArray, advanced before use: with three ads the first pick is index 1,
     * then 2, then it wraps to 0.
     */
    private var _myadRota = 0
    private var _fontSize = 18f
    private var _lineSpace = 1f
    /**
     * Maps a header id to the holder last bound for it; the holder may since show another row,
     * which onHeaderUpdate checks.
     */
    private val _boundVH = LongSparseArray<VHHeader>()
    private val _updatedHeader = HashSet<Long>() // 查询后数据有更新的header id
    /**
     * Remembers the layout chosen for each ad position, so scrolling back shows the same ad; a
     * missing entry reads as 0.
     */
    private val _adLayouts = SparseIntArray()
    private val _categoryType = DB.getIntMinus1(TblCategory, TblCategory._type, _categoryId)
    private val _where: String
    private val _sort: String
    private val _colorRead: Int
    private val _colorUnread: Int
    private val _colorBackReady: Int
    private val _colorBackError: Int
    private val _colorBackWaiting: Int

    /**
     * One TypedValue is reused, and each color is copied out right after its resolve.
     */
    init {
        val tmp = TypedValue()
        _activity.theme.resolveAttribute(R.attr.colorRead, tmp, true)
        _colorRead = tmp.data
        _activity.theme.resolveAttribute(R.attr.colorUnread, tmp, true)
        _colorUnread = tmp.data
        _activity.theme.resolveAttribute(R.attr.colorBackReady, tmp, true)
        _colorBackReady = tmp.data
        _activity.theme.resolveAttribute(R.attr.colorBackError, tmp, true)
        _colorBackError = tmp.data
        _activity.theme.resolveAttribute(R.attr.colorBackWaiting, tmp, true)
        _colorBackWaiting = tmp.data

        val ename = DB.getString(TblCategory, TblCategory._ename, _categoryId)
        val isHot = ename == "hot"
        // A category named "hot" also takes the gold filter on the hot flag.
        val isGold = isHot or (ename == "/newspark/index.php?act=gold")

        // For an ordinary category with id 5 this yields "category_id=5 AND status IN (waiting,
        // ready, bookmarked)"; favorites ignore the category.
        _where = (if (_favorite)
            "${TblHeader._status}=${TblHeader.STATUS_BOOKMARKED}"
        else if (isGold)
            "${TblHeader._hot}=1"
        else
            "${TblHeader._category_id}=${_categoryId}") + " AND " +
                "${TblHeader._status} IN (${TblHeader.STATUS_WAITING},${TblHeader.STATUS_READY},${TblHeader.STATUS_BOOKMARKED} ) "

        // Favorites keep insertion order by id, news shows newest ids first, bbs puts sticky rows
        // ahead of newest, and blogs sort by time.
        _sort = when {
            _favorite -> "${TableDef._ID}"
            _categoryType == TblCategory.CTYPE_NEWS -> "${TableDef._ID}  DESC "
            _categoryType == TblCategory.CTYPE_BBS -> "${TblHeader._sticky} DESC, ${TableDef._ID} DESC "
            _categoryType == TblCategory.CTYPE_BLOG -> "${TblHeader._time} DESC "
            else -> ""
        }

        _fontSize = MyPref.getPref(FPreference.PREF_FONT_SIZE, 18).toFloat()
        _lineSpace = MyPref.getPref(FPreference.PREF_LINE_SPACE, 1).toFloat()
        // This must run after _where and _sort are assigned, because requery reads both.
        requery()
    }

    /**
     * Call once the adapter is discarded; requery also closes the previous cursor.
     */
    fun close() {
        _cursor?.close()
    }

    /**
     * Re-reads the font preferences, then rebinds each tracked holder without a payload so the
     * full bind reapplies text size and line spacing.
     */
    fun onFontSizeChange() {
        _fontSize = MyPref.getPref(FPreference.PREF_FONT_SIZE, 18).toFloat()
        _lineSpace = MyPref.getPref(FPreference.PREF_LINE_SPACE, 1).toFloat()
        for (n in 0 until _boundVH.size()) {
            val h = _boundVH.valueAt(n)
            h?.let {
                notifyItemChanged(h._boundPosition)
            }
        }
    }

    // cursor不会随着数据改变而改变，所以把更新过的header id缓存起来，绑定时从数据库重新读取
    fun onHeaderUpdate(id: Long) {
        // 可能有些header在不显示时更新了数据，所以没有办法判断是否需要更新数据，全加入缓存吧
        _updatedHeader.add(id)

        // The holder may have been recycled to another header, so the id check skips it; the id
        // payload routes the rebind to bindDB.
        val h = _boundVH[id]
        h?.let {
            if(h._headerId != id) return
            notifyItemChanged(h._boundPosition, id)
        }
    }

    /**
     * Returns the new row count. Caches keyed by id or position are cleared because they describe
     * the old cursor, so ad slots are chosen again; no notify call is made here.
     */
    fun requery(): Int {
        _cursor?.close()
        _cursor = DB.query(TblHeader, _where, _sort)
        _index_sticky = _cursor!!.getColumnIndex(TblHeader._sticky)
        _index_title = _cursor!!.getColumnIndex(TblHeader._title)
        _index_user = _cursor!!.getColumnIndex(TblHeader._source)
        _index_time = _cursor!!.getColumnIndex(TblHeader._time)
        _index_status = _cursor!!.getColumnIndex(TblHeader._status)
        _index_image_bad = _cursor!!.getColumnIndex(TblHeader._imagebad)
        _index_image_good = _cursor!!.getColumnIndex(TblHeader._imagegood)
        _index_image_pending = _cursor!!.getColumnIndex(TblHeader._imagepending)
        _index_read = _cursor!!.getColumnIndex(TblHeader._read)
        _index_id = _cursor!!.getColumnIndex(TableDef._ID)
        _boundVH.clear()
        _updatedHeader.clear()
        _adLayouts.clear()
        return _cursor!!.count
    }

    /**
     * Data row views carry their holder as tag; the header id comes from the holder.
     */
    private val _rowClickerInner = { v: View ->
        val id = (v.tag as VHHeader)._headerId
        _rowClicker(id)
    }

    // 广告行共用的点击处理函数
    private val _myAdClicker = { v: View ->
        val layout = (v.tag as VHHeader)._layout
        val url = MyAds._myadMap[layout]
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        ContextCompat.startActivity(_activity, intent, null)
    }

    /**
     * Stores the pref flag for this ad layout and drops the slot's remembered layout, so the
     * rebind makes getItemViewType choose anew.
     */
    private val _myAdRemover = { v: View ->
        val layout = (v.tag as VHHeader)._layout
        MyPref.setPref(MyAds._myadPref[layout]!!, true)
        MyAds.checkAll()
        val boundPosition = (v.tag as VHHeader)._boundPosition
        _adLayouts.delete(boundPosition)
        notifyItemChanged(boundPosition)
    }

    /**
     * The view type is itself the layout resource id and is inflated directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHHeader {
        val v = _inflater.inflate(viewType, parent, false)
        val h = VHHeader(viewType, v)

        when (viewType) {
            R.layout.r_header -> {
                v.setOnClickListener(_rowClickerInner)
            }
            R.layout.s_sixcolor,
            R.layout.s_tychina, R.layout.s_tylaugh,
            R.layout.s_tyglobal, R.layout.s_tyliterature,
            R.layout.s_tyhistory -> {
                v.setOnClickListener(_myAdClicker)
                h._iv_remove?.setOnClickListener(_myAdRemover)
            }
        }
        return h
    }

    /**
     * Adds one ad slot per full 15 rows: 40 rows give 40 + 2 = 42 items with ads at 15 and 31,
     * while 14 rows give no ad.
     */
    override fun getItemCount() =
            if (_cursor == null) 0 else _cursor!!.count + _cursor!!.count / AD_ROWS

    override fun getItemViewType(position: Int): Int {
        val layout: Int

        // Position 15 gives 16 % 16 == 0, an ad slot; positions 0 to 14 are data rows.
        if ((position + 1) % (AD_ROWS + 1) == 0) {
            layout = if (_adLayouts[position, 0] > 0) // 已经显示过广告
                _adLayouts[position]
            else if (MyAds._myadArray.size > 0 && ++_myadCount % 7 == 2) {
                if (++_myadRota >= MyAds._myadArray.size) {
                    _myadRota = 0
                }
                val id = MyAds._myadArray[_myadRota]
                _adLayouts.put(position, id)
                id
            } else {
                _adLayouts.put(position, R.layout.s_adview)
                R.layout.s_adview
            }
        } else {
            layout = R.layout.r_header
        }

        return layout
    }

    /**
     * Reads the header row again by id so edits made after the cursor query show; returns without
     * change if the row no longer exists. Column indexes are looked up per call because this is a
     * separate cursor.
     */
    private fun bindDB(h: VHHeader) {
        DB.query(TblHeader, "${TableDef._ID}=${h._headerId}").use {
            if(!it.moveToNext()) return

            if (it.getInt(it.getColumnIndex(TblHeader._sticky)) == 1)
                h._iv_sticky?.setImageResource(R.drawable.ding)
            else
                h._iv_sticky?.setImageDrawable(null)

            val _status = it.getInt(it.getColumnIndex(TblHeader._status))
            if (_status == TblHeader.STATUS_BOOKMARKED)
                h._iv_bookmark?.setImageResource(R.drawable.bookmark)
            else
                h._iv_bookmark?.setImageDrawable(null)

            h._tv_title?.text = it.getString(it.getColumnIndex(TblHeader._title))
            h._tv_user?.text = it.getString(it.getColumnIndex(TblHeader._source))
            h._tv_time?.text = Util.getTimeString(it.getLong(it.getColumnIndex(TblHeader._time)))
            h._tv_image_good?.text = it.getInt(it.getColumnIndex(TblHeader._imagegood)).toString()
            h._tv_image_bad?.text = it.getInt(it.getColumnIndex(TblHeader._imagebad)).toString()
            h._tv_image_pending?.text = it.getInt(it.getColumnIndex(TblHeader._imagepending)).toString()

            // Waiting rows get the waiting color, error and deleted rows the error color, and all
            // other statuses the ready color.
            h.itemView.setBackgroundColor(when (_status) {
                TblHeader.STATUS_WAITING -> _colorBackWaiting
                TblHeader.STATUS_ERROR -> _colorBackError
                TblHeader.STATUS_DELETED -> _colorBackError
                else -> _colorBackReady
            })
            val _read = it.getInt(it.getColumnIndex(TblHeader._read))
            h._tv_title?.setTextColor(if (_read > 0) _colorRead else _colorUnread)
        }
    }

    /**
     * A non-empty payload comes from onHeaderUpdate, so only the row data is refreshed and font
     * settings and the stored position stay as they were.
     */
    override fun onBindViewHolder(holder: VHHeader, position: Int, payloads: MutableList<Any>) {
        if (payloads.size == 0)
            onBindViewHolder(holder, position)
        else
            bindDB(holder)
    }

    /**
     * The position is stored even for ad rows, which the ad remover uses to find its slot.
     */
    override fun onBindViewHolder(holder: VHHeader, position: Int) {
        holder._boundPosition = position
        if (_cursor == null)
            return
        if (holder._layout != R.layout.r_header)
            return
        holder._tv_title?.textSize = _fontSize
        holder._tv_title?.setLineSpacing(_lineSpace, 1f)

        // 去掉此位置之前插入的广告行
        _cursor!!.moveToPosition(position - position / (AD_ROWS + 1))

        holder._headerId = _cursor!!.getLong(_index_id)
        _boundVH.put(holder._headerId, holder)

        // The cursor holds old data for headers changed since requery, so those rows are read
        // fresh.
        if(_updatedHeader.contains(holder._headerId)) {
            bindDB(holder)
            return
        }

        if (_cursor!!.getInt(_index_sticky) == 1)
            holder._iv_sticky?.setImageResource(R.drawable.ding)
        else
            holder._iv_sticky?.setImageDrawable(null)

        if (_cursor!!.getInt(_index_status) == TblHeader.STATUS_BOOKMARKED)
            holder._iv_bookmark?.setImageResource(R.drawable.bookmark)
        else
            holder._iv_bookmark?.setImageDrawable(null)
        holder._tv_title?.text = _cursor!!.getString(_index_title)
        holder._tv_user?.text = _cursor!!.getString(_index_user)
        holder._tv_time?.text = Util.getTimeString(_cursor!!.getLong(_index_time))

        holder._tv_image_good?.text = _cursor!!.getInt(_index_image_good).toString()
        holder._tv_image_bad?.text = _cursor!!.getInt(_index_image_bad).toString()
        holder._tv_image_pending?.text = _cursor!!.getInt(_index_image_pending).toString()

        val _status = _cursor!!.getInt(_index_status)
        holder.itemView.setBackgroundColor(when (_status) {
            TblHeader.STATUS_WAITING -> _colorBackWaiting
            TblHeader.STATUS_ERROR -> _colorBackError
            TblHeader.STATUS_DELETED -> _colorBackError
            else -> _colorBackReady
        })
        val read = _cursor!!.getInt(_index_read)
        holder._tv_title?.setTextColor(if (read > 0) _colorRead else _colorUnread)

    }
}
