/*
 * Shows the categories of one type in a dialog list whose check boxes turn subscription on and off
 * in the database. refreshList queries the category table by type and either builds the
 * CategoryAdapter or swaps in the new cursor. Each row's CategoryVH wires its check box to
 * _checker, which writes the new subscribed value at once and sets _changed. Pressing OK closes
 * the dialog and asks AMain to repopulate categories only if something changed.
 */
package p.ui

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblCategory

class DCategory(activity: Activity) : Dialog(activity)
{
	private val _activity = activity
	/**
	 * Set by _checker after any database write; read by the OK button to decide whether AMain must
	 * reload.
	 */
	private var _changed = false
	// Declared before init, whose first refreshList sets it.
	private var _adapter: CategoryAdapter? = null

	private val _radioClicked = object : View.OnClickListener
	{
		override fun onClick(v: View)
		{
			val ctype = when(v.id)
			{
				R.id.radio_news -> TblCategory.CTYPE_NEWS
				R.id.radio_bbs  -> TblCategory.CTYPE_BBS
				R.id.radio_blog -> TblCategory.CTYPE_BLOG
				else -> 0
			}
			if( ctype != 0 ) { refreshList(ctype) }
		}
	}
	private val _constructionClicked = object : View.OnClickListener
	{
		override fun onClick(v: View)
		{
			Util.showToast(R.string.category_construction)
		}
	}
	private val _okClicker = object : View.OnClickListener
	{
		override fun onClick(v: View)
		{
			dismiss()
			if( _changed ) (_activity as AMain).populateCategories()
		}
	}

	init
	{
		setTitle(R.string.category_select)
		setContentView(R.layout.d_category_select)

		// News is listed first; the bbs and blog buttons below only show a toast, so news stays
		// the only type loaded.
		refreshList(TblCategory.CTYPE_NEWS)

		findViewById<RadioButton>(R.id.radio_news).setOnClickListener(_radioClicked)
		findViewById<RadioButton>(R.id.radio_bbs ).setOnClickListener(_constructionClicked)
		findViewById<RadioButton>(R.id.radio_blog).setOnClickListener(_constructionClicked)
		findViewById<Button>(R.id.btn_ok).setOnClickListener(_okClicker)
	}

	override fun onStop()
	{
		super.onStop()
		// The dialog is not shown again once dismissed, so the list's cursor is closed here.
		_adapter?.changeCursor(null)
	}

	private fun refreshList(ctype: Int)
	{
		val cursor = DB.query(TblCategory, "${TblCategory._type}=$ctype")
		val adp = _adapter
		if( adp == null )
		{
			_adapter = CategoryAdapter(cursor)
			val lv = findViewById<ListView>(R.id.list_category)
			lv.adapter = _adapter
		}
		else
		{
			// changeCursor closes the previous cursor, so each type switch keeps one open cursor.
			adp.changeCursor(cursor)
			adp.notifyDataSetChanged()
		}
	}

	inner class CategoryAdapter(cursor: Cursor) : CursorAdapter(_activity, cursor, false)
	{
		/**
		 * Column indexes are looked up once from the first cursor; later cursors come from the
		 * same table query, so the same indexes apply.
		 */
		private val _index_id = cursor.getColumnIndex(TableDef._ID)
		private val _index_cname = cursor.getColumnIndex(TblCategory._name)
		private val _index_subscribed = cursor.getColumnIndex(TblCategory._subscribed)

		override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View
		{
			val view = _activity.layoutInflater.inflate(R.layout.r_category_select, parent, false)
			view.tag = CategoryVH(view)
			return view
		}

		override fun bindView(view: View?, context: Context?, cursor: Cursor?)
		{
			val vh = view?.tag as CategoryVH
			vh._tv_cname.text = cursor?.getString(_index_cname)
			// A tag of 0 makes the checked-change listener ignore the programmatic update below
			vh._cb_subscribed.tag = 0L
			vh._cb_subscribed.isChecked = cursor != null && cursor.getInt(_index_subscribed) == 1
			// From here on the tag holds the row id, so taps by the user update that row.
			vh._cb_subscribed.tag = cursor?.getLong(_index_id)
		}
	}

	inner class CategoryVH(view: View)
	{
		val _tv_cname = view.findViewById<TextView>(R.id.tv_cname)
		val _cb_subscribed = view.findViewById<CheckBox>(R.id.cb_subscribed).apply {
			setOnCheckedChangeListener(_checker)
		}
	}
	/**
	 * Initialized after the init block, but read only when CategoryVH objects are built in newView
	 * for displayed rows.
	 */
	private val _checker = object : CompoundButton.OnCheckedChangeListener
	{
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
		{
			val id = buttonView.tag as Long
			if( id == 0L ) return
			// For example, checking the box of row 7 runs an update setting subscribed to 1 where
			// the id is 7.
			val cv = ContentValues().apply { put(TblCategory._subscribed, if(isChecked) 1 else 0) }
			DB.sql().update(TblCategory._T, cv, "${TableDef._ID}=$id", null)
			_changed = true
		}
	}
}
