/*
 * Wraps the app's default SharedPreferences with typed getters that take a default and setters
 * that write asynchronously through apply. myInit must run first, and after myClose every getPref
 * and setPref call throws, because each one dereferences sp_ with !!.
 */
package p.common

import android.content.SharedPreferences
import android.preference.PreferenceManager
import p.app.PApp

// a layer for default values
object MyPref {
  private var sp_ : SharedPreferences ?= null
  fun myInit() {
    sp_ = PreferenceManager.getDefaultSharedPreferences(PApp._instance)
  }

  fun myClose() {
    sp_ = null
  }

  /**
   * Reading a key that was stored with a different type throws ClassCastException from
   * SharedPreferences.
   */
  fun getPref(key : String, def: Long) : Long = sp_!!.getLong(key, def)

  fun getPref(key : String, def: String) : String = sp_!!.getString(key, def)!!

  fun getPref(key : String, def: Int) : Int = sp_!!.getInt(key, def)

  fun getPref(key : String, def: Boolean) : Boolean = sp_!!.getBoolean(key, def)

  fun setPref(key: String, value: String) {
    sp_!!.edit().putString(key, value).apply()
  }

  fun setPref(key: String, value: Int) {
    sp_!!.edit().putInt(key, value).apply()
  }

  fun setPref(key: String, value: Long) {
    sp_!!.edit().putLong(key, value).apply()
  }

  fun setPref(key: String, value: Boolean) {
    sp_!!.edit().putBoolean(key, value).apply()
  }
}
