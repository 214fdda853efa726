/*
 * Shows menu items, each an icon and a label given as a pair of resource ids. After closing the
 * dialog, it passes the chosen item's label resource id to _listener. The pairs are copied into
 * maps keyed by RESOURCE_ID and LABEL, so AdpMenu, a SimpleAdapter, can bind them to each row's
 * image and text views.
 */
package p.ui

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

class DMenu(
		private val _activity: Activity,
		_data: ArrayList<Pair<Int,Int>>,
		private val _listener: (Int) -> Unit
) : Dialog(_activity)
{
	companion object
	{
		const val TAG = "DMenu"
		private const val RESOURCE_ID = "RESOURCE_ID"
		private const val LABEL = "LABEL"
	}

	private val _internalData:ArrayList<HashMap<String,Any>> = ArrayList()

	private val _itemClicker = object : AdapterView.OnItemClickListener
	{
		override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
		{
			dismiss()
			_listener(_internalData[position][LABEL] as Int)
		}
	}

	init
	{
		setTitle(R.string.app_name)
		setContentView(R.layout.lv)

		for( i in _data )
		{
			_internalData.add( HashMap<String, Any>().apply {
					put(RESOURCE_ID, i.first)
					put(LABEL, i.second)
			} )
		}
		findViewById<ListView>(R.id.lv).adapter = AdpMenu()
		findViewById<ListView>(R.id.lv).onItemClickListener = _itemClicker
	}

	private inner class AdpMenu : SimpleAdapter(_activity, _internalData, R.layout.r_op_menu,
			arrayOf(RESOURCE_ID, LABEL), intArrayOf(R.id.iv_item, R.id.tv_item))
	{
		init
		{
			setViewBinder(object : ViewBinder
			{
				override fun setViewValue(view: View?, data: Any?, textRepresentation: String?): Boolean
				{
					// Both values are resource ids, so they are set as an image resource and a
					// string resource; returning true tells SimpleAdapter the view is already
					// bound.
					if( view is ImageView ) view.setImageResource(data as Int)
					else if( view is TextView ) view.setText(data as Int)
					return true
				}
			})
		}
	}
}
