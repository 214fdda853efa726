/*
 * Lets the user step font size and line spacing by one per button press. Each press saves the new
 * value to preferences at once and tells the current fragment to redraw: FHeader through
 * onFontChanged, FArticle through requery. Values start from the saved preferences, or 18 and 1
 * when none are stored.
 */
package p.ui

import android.app.Dialog
import android.view.View
import android.widget.Button
import p.common.MyPref

class DFont(activity: AMain) : Dialog(activity)
{
	private val _activity = activity
	private var _fontSize:Int = 0
	private var _lineSpace:Int = 0

	private fun fontChanged()
	{
		MyPref.setPref(FPreference.PREF_FONT_SIZE, _fontSize)
		val frag = _activity.getCurrentFragment()
		if( frag is FHeader ) frag.onFontChanged()
		if( frag is FArticle ) frag.requery()
	}
	/**
	 * Same refresh path as fontChanged, but saves the line spacing.
	 */
	private fun lineSpaceChanged()
	{
		MyPref.setPref(FPreference.PREF_LINE_SPACE, _lineSpace)
		val frag = _activity.getCurrentFragment()
		if( frag is FHeader ) frag.onFontChanged()
		if( frag is FArticle ) frag.requery()
	}

	init
	{
		setTitle(R.string.app_name)
		setContentView(R.layout.d_font)

		// For example, with nothing saved, one plus press stores a font size of 19.
		_fontSize  = MyPref.getPref(FPreference.PREF_FONT_SIZE, 18)
		_lineSpace = MyPref.getPref(FPreference.PREF_LINE_SPACE, 1)

		findViewById<Button>(R.id.btn_font_minus).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				--_fontSize
				fontChanged()
			}
		})
		findViewById<Button>(R.id.btn_font_plus).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				++_fontSize
				fontChanged()
			}
		})
		findViewById<Button>(R.id.btn_linespace_minus).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				--_lineSpace
				lineSpaceChanged()
			}
		})
		findViewById<Button>(R.id.btn_linespace_plus).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				++_lineSpace
				lineSpaceChanged()
			}
		})
	}
}
