/*
 * Shows the headers of one category, or the favorites list, in a RecyclerView backed by AdpHeader,
 * and opens an article fragment when a row is tapped. onCreateView reads the category id and
 * favorite flag that newInstance stored in the arguments. It then sets the action bar title, picks
 * a pull-to-refresh or plain layout from preferences, optionally attaches swipe-to-delete, and
 * builds the adapter through requery. While resumed, the fragment's listeners sit in
 * CategoryRefresher's static hooks, and they are cleared on pause. Any options item opens a DMenu
 * that can refresh, clear or reset the category.
 */
package p.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TblCategory
import p.net.CategoryRefresher

@Suppress("PropertyName")
class FHeader : Fragment() {

    /**
     * Taken from the arguments in onCreateView; onDestroy stores it as the last category only when
     * it is above 0.
     */
    private var _categoryId = 0L
    private var _favorite = false

    private var _rv: RecyclerView? = null
    /**
     * Stays null unless the pull-to-refresh layout was inflated, so every use goes through a safe
     * call.
     */
    private var _swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Kept across view recreation and released only in onDestroy, which is why requery reuses it
     * when it exists.
     */
    private var _adapter: AdpHeader? = null
    private var _progress: DProgress? = null

    /**
     * Rebuilds the whole list, but only when the refreshed category is the one shown here.
     */
    private val _categoryListener: (Long) -> Unit = { categoryId: Long ->
        if (_categoryId == categoryId) {
            requery(true)
        }
    }
    /**
     * Redraws a single header row rather than requerying, again only for this fragment's category.
     */
    private val _headerListener: (Long, Long) -> Unit = { headerId: Long, categoryId: Long ->
        if (_categoryId == categoryId) {
            _adapter?.onHeaderUpdate(headerId)
        }
    }
    /**
     * Turns the spinner on and starts a refresh of this category; the completion callback turns it
     * off.
     */
    private val _swipeListener = SwipeRefreshLayout.OnRefreshListener {
        _swipeRefresh?.isRefreshing = true
        CategoryRefresher(_categoryId) { _swipeRefresh?.isRefreshing = false }.run(false)
    }

    fun onFontChanged() {
        _adapter?.onFontSizeChange()
    }

    /**
     * Casts the host to AMain, so this fragment only works inside that activity.
     */
    private val _rowClicker: (Long) -> Unit = { headerId: Long ->
        val main = activity as AMain
        main.addFragment(FArticle.newInstance(headerId))
    }

    companion object {
        val TAG = "FHeader"

        val ARG_CATEGORY_ID = "ARG_CATEGORY_ID"
        val ARG_FAVORITE = "ARG_FAVORITE"

        /**
         * Arguments go in a Bundle so the fragment framework can recreate the fragment with the
         * same category and flag.
         */
        fun newInstance(categoryId: Long, favorite: Boolean): Fragment {
            val ret = FHeader()
            val bundle = Bundle()
            bundle.putLong(ARG_CATEGORY_ID, categoryId)
            bundle.putBoolean(ARG_FAVORITE, favorite)
            ret.arguments = bundle
            return ret
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The non-null assertion throws if the fragment was created without newInstance.
        _favorite = arguments!!.getBoolean(ARG_FAVORITE)
        _categoryId = arguments!!.getLong(ARG_CATEGORY_ID)
        val title = if (_favorite)
            getString(R.string.header_favorite)
        else
            DB.getString(TblCategory, TblCategory._name, _categoryId)
        (activity as AMain).supportActionBar?.title = title
        val pullable = MyPref.getPref(FPreference.PREF_PULL_REFRESH, false)
        val ret = inflater.inflate(if (pullable) R.layout.f_rv_pullable else R.layout.f_rv, container, false)
        if (pullable) {
            _swipeRefresh = ret.findViewById(R.id.swiperefresh)
            _swipeRefresh?.setOnRefreshListener(_swipeListener)
        }
        _rv = ret.findViewById(R.id.rv)
        _rv?.layoutManager = LinearLayoutManager(activity)
        _rv?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        // Swipe-to-delete is on unless the preference has been set to false.
        if (MyPref.getPref(FPreference.PREF_SWIPE_DELETE, true)) {
            val callback = SwipeDeleteCallback()
            val swipeHelper = ItemTouchHelper(callback)
            swipeHelper.attachToRecyclerView(_rv)
        }
        // On a recreated view the adapter already exists, so this requeries it and reattaches it
        // to the new RecyclerView.
        requery(true)
        return ret
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()
        // Only the resumed fragment receives refresh callbacks; onPause sets both hooks back to
        // null.
        CategoryRefresher._uiCategoryListener = _categoryListener
        CategoryRefresher._uiHeaderListener = _headerListener
    }

    override fun onPause() {
        super.onPause()
        CategoryRefresher._uiCategoryListener = null
        CategoryRefresher._uiHeaderListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the adapter before dropping it; a later requery would build a fresh one.
        _adapter?.close()
        _adapter = null
        if (_categoryId > 0L)
            MyPref.setPref(FPreference.PREF_LAST_CATEGORY, _categoryId)
    }

    /**
     * Builds and attaches the adapter on first call, otherwise requeries it; notify reattaches it
     * so the RecyclerView rebinds all rows.
     */
    fun requery(notify: Boolean) {
        if (_adapter == null) {
            _adapter = AdpHeader(activity as AMain, _categoryId, _favorite, _rowClicker)
            _rv?.adapter = _adapter
        } else {
            _adapter?.requery()
        }
        if (notify) {
            _rv?.adapter = _adapter
        }
    }

    fun doClean() {
        // The deletion runs on a background thread while a progress dialog is shown; the list is
        // requeried on the UI thread afterwards.
        _progress = DProgress(activity!!, resources.getString(R.string.action_cleaning))
        _progress!!.show()
        Thread(Runnable {
            DB.deleteCategory(_categoryId)
            // Dismisses the dialog and clears the field in one step.
            _progress?.dismiss().apply { _progress = null }
            activity!!.runOnUiThread { requery(true) }
        }).start()
    }

    /**
     * Receives the string resource id of the chosen DMenu entry, matching the pairs built in
     * onOptionsItemSelected.
     */
    private val _menuListener: (Int) -> Unit = { action: Int ->
        when (action) {
            R.string.header_refresh -> {
                CategoryRefresher(_categoryId, null).run(false)
            }
            R.string.header_clear_category -> {
                val builder = AlertDialog.Builder(activity)
                builder
                    .setMessage(R.string.header_clear_alert)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ ->
                        doClean()
                    })
                    .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.cancel()
                    })
                val alert = builder.create()
                alert.show()
            }
            R.string.header_rescue -> {
                // Resets the category in the database first, then runs a refresh with the true
                // flag.
                DB.resetCategory(_categoryId)
                CategoryRefresher(_categoryId, null).run(true)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Each pair is an icon and a label; the label ids are the values _menuListener matches on.
        val menuActions = ArrayList<Pair<Int, Int>>().apply {
            add(Pair(android.R.drawable.ic_menu_rotate, R.string.header_refresh))
            add(Pair(android.R.drawable.ic_menu_delete, R.string.header_clear_category))
            add(Pair(android.R.drawable.ic_menu_more, R.string.header_rescue))
        }
        DMenu(activity!!, menuActions, _menuListener).show()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Allows swipes left and right with no drag directions, and onMove refuses every move.
     */
    private inner class SwipeDeleteCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
        override fun onMove(rv: RecyclerView, vh: ViewHolder, vh_target: ViewHolder): Boolean {
            return false
        }

        override fun onSwiped(vh: ViewHolder, direction: Int) {
            vh as VHHeader
            // Only rows inflated from r_header can be deleted; other row layouts are left alone.
            if (vh._layout != R.layout.r_header)
                return

            // The item count is saved before the delete so the drop caused by requery can be
            // measured.
            var count = _adapter!!.itemCount
            DB.deleteHeader(vh._headerId)
            Util.showToast(R.string.op_trash_done)
            val adapterCount = _adapter?.requery()
            // requery dropped one row more than the swiped one: remove the last row too
            count = _adapter!!.itemCount.apply {
                // Example: 10 rows before and 8 after the requery gives 10 - 2 == 8, so position 9
                // is reported removed in addition to the swiped row.
                if (count - 2 == this) {
                    LogDog.i(TAG, "count:$count -> $this, $adapterCount")
                    _adapter?.notifyItemRemoved(count - 1)
                }
            }
            // Reports the swiped row's removal at its current adapter position.
            _adapter?.notifyItemRemoved(vh.adapterPosition)
        }

    }
}
