/*
 * Picks which promotional layouts to show from preferences and whether each target package is
 * installed, and collects them into shared maps and a list. On first load, initialization stores a
 * start time two days ahead. Later loads past that time run checkAll, which clears and refills the
 * collections.
 */
package p.ui

import android.content.pm.PackageManager
import p.app.PApp
import p.common.MyPref
import p.common.Util

object MyAds {

	// keys
	const val PREF_MYAD_START = "PREF_MYAD_START"
	const val PREF_ALWAYS_SHOW_MYAD = "PREF_ALWAYS_SHOW_MYAD"

	// view
	val _myadMap  = HashMap<Int, String>()
	/**
	 * Keeps layouts in checkAll order; _myadMap gives each layout's URL and _myadPref its
	 * preference key.
	 */
	val _myadArray = ArrayList<Int>()
	val _myadPref = HashMap<Int, String>()

	/**
	 * Adds a layout when always-show is on, or when its own preference is false and getPackageInfo
	 * throws because the package is missing.
	 */
	private fun check(pref: String, pkg: String, layout: Int, url: String) {
		var flag = false
		if(MyPref.getPref(PREF_ALWAYS_SHOW_MYAD, false)) {   // 总是显示
			flag = true
		} else {
			if(!MyPref.getPref(pref, false)) {  // 没有选择‘不再显示’
				try {
					PApp._instance!!.packageManager.getPackageInfo(pkg, PackageManager.GET_META_DATA)  // 有安装, 不显示
				} catch(ex: java.lang.Exception) {
					flag = true  // 没有安装, 显示
				}
			}
		}
		if(flag) {
			_myadMap[layout] = url
			_myadArray.add(layout)
			_myadPref[layout] = pref
		}
	}

	fun checkAll() {
		// Clearing first stops repeated calls from duplicating entries in _myadArray.
		_myadMap.clear()
		_myadArray.clear()
		_myadPref.clear()
		check("PREF_TYHISTORY_DENIED", "ty.history", R.layout.s_tyhistory, "market://details?id=ty.history")
		check("PREF_SIXCOLOR_DENIED", "ty.movie", R.layout.s_sixcolor, "https://www.promo-site.example/app/index.html")
		check("PREF_TYCHINA_DENIED", "ty.china", R.layout.s_tychina, "market://details?id=ty.china")
		check("PREF_TYGLOBAL_DENIED", "ty.global", R.layout.s_tyglobal, "market://details?id=ty.global")
		check("PREF_TYLITERATURE_DENIED", "ty.literature", R.layout.s_tyliterature, "market://details?id=ty.literature")
	}

	init {
		val start = MyPref.getPref(PREF_MYAD_START, 0L)
		val now =  System.currentTimeMillis()
		if(start == 0L) {
			MyPref.setPref(PREF_MYAD_START, now + 2 * Util.MILLISECONDS_PER_DAY)  // 2 days
		} else {
			// Until the stored time passes, the collections stay empty.
			if(now > start) {
				checkAll()
			}
		}
	}

}
