/*
 * Settings screen that copies stored preferences into checkboxes and two number fields when it
 * starts, and writes them back when it stops. onStart reads each value with a default, then
 * attaches three listeners. onStop saves every control; it turns the interval from hours into
 * milliseconds and reschedules only when that value changed. The three listeners share one change
 * counter, so the tenth change across their checkboxes flips exactly one hidden mode, chosen by
 * whichever box made that change. Both lifecycle methods use view!!, so they rely on the view
 * existing between onCreateView and its destruction.
 */
package p.ui

import android.app.AlarmManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText

import p.common.LogDog
import p.common.Monitor
import p.common.MyPref
import p.common.Util

class FPreference : androidx.fragment.app.Fragment() {
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    (activity as AMain).supportActionBar?.setTitle(this.getString(R.string.pref_title))
    return inflater.inflate(R.layout.f_config, container, false)
  }

  override fun onStart() {
    super.onStart()
    // onStart runs every time the fragment becomes visible, so controls are refreshed from
    // storage; each default applies only when its key has never been saved.
    view!!.findViewById<CheckBox>(R.id.cb_mobile_text).isChecked = MyPref.getPref(PREF_MOBILE_TEXT, true)
    view!!.findViewById<CheckBox>(R.id.cb_mobile_image).isChecked = MyPref.getPref(PREF_MOBILE_IMAGE, false)
    view!!.findViewById<CheckBox>(R.id.cb_wifi_image).isChecked = MyPref.getPref(PREF_WIFI_IMAGE, true)
    view!!.findViewById<CheckBox>(R.id.cb_mobile_image_on_demand).isChecked = MyPref.getPref(PREF_MOBILE_IMAGE_ON_DEMAND, true)
    view!!.findViewById<CheckBox>(R.id.cb_wifi_image_on_demand).isChecked = MyPref.getPref(PREF_WIFI_IMAGE_ON_DEMAND, true)
    // Stored milliseconds are shown as whole hours by integer division: 10,800,000 ms shows "3",
    // while 5,400,000 ms (90 minutes) shows "1".
    view!!.findViewById<EditText>(R.id.edit_interval).setText((MyPref.getPref(PREF_INTERVAL, AlarmManager.INTERVAL_HOUR) / AlarmManager.INTERVAL_HOUR).toString())
    view!!.findViewById<EditText>(R.id.edit_keep_days_news).setText(MyPref.getPref(PREF_KEEP_DAYS, 3).toString())
    view!!.findViewById<CheckBox>(R.id.cb_sd_card).isChecked = MyPref.getPref(PREF_SAVE_TO_SD, true)
    view!!.findViewById<CheckBox>(R.id.cb_retry_picture).isChecked = MyPref.getPref(PREF_RETRY_PICTURE, false)
    view!!.findViewById<CheckBox>(R.id.cb_pull_refresh).isChecked = MyPref.getPref(PREF_PULL_REFRESH, false)
    view!!.findViewById<CheckBox>(R.id.cb_swipe_delete).isChecked = MyPref.getPref(PREF_SWIPE_DELETE, true)
    view!!.findViewById<CheckBox>(R.id.cb_show_voise).isChecked = MyPref.getPref(PREF_SHOW_VOICE, true)
    view!!.findViewById<CheckBox>(R.id.cb_tts_continue).isChecked = MyPref.getPref(PREF_TTS_CONTINUE, true)
    view!!.findViewById<CheckBox>(R.id.cb_remove_duplicate).isChecked = MyPref.getPref(PREF_REMOVE_DUPLICATE, true)

    // Listeners are attached only after the values above are restored, so on first start the
    // restore does not count toward the hidden-mode counter.
    view!!.findViewById<CheckBox>(R.id.cb_tts_continue).setOnCheckedChangeListener(_myadModeChecker)
    view!!.findViewById<CheckBox>(R.id.cb_retry_picture).setOnCheckedChangeListener(_fileModeChecker)
    view!!.findViewById<CheckBox>(R.id.cb_remove_duplicate).setOnCheckedChangeListener(_commentModeChecker)
  }

  override fun onStop() {
    super.onStop()
    MyPref.setPref(PREF_MOBILE_TEXT, view!!.findViewById<CheckBox>(R.id.cb_mobile_text).isChecked)
    MyPref.setPref(PREF_MOBILE_IMAGE, view!!.findViewById<CheckBox>(R.id.cb_mobile_image).isChecked)
    MyPref.setPref(PREF_MOBILE_IMAGE_ON_DEMAND, view!!.findViewById<CheckBox>(R.id.cb_mobile_image_on_demand).isChecked)
    MyPref.setPref(PREF_WIFI_IMAGE, view!!.findViewById<CheckBox>(R.id.cb_wifi_image).isChecked)
    MyPref.setPref(PREF_WIFI_IMAGE_ON_DEMAND, view!!.findViewById<CheckBox>(R.id.cb_wifi_image_on_demand).isChecked)

    try {
      // Int times the Long hour constant gives a Long: "2" becomes 7,200,000 ms. Empty or
      // non-numeric text throws, so the catch below leaves the stored interval unchanged.
      val newInterval: Long = view!!.findViewById<EditText>(R.id.edit_interval).text.toString().toInt() * AlarmManager.INTERVAL_HOUR

      // Skipping an unchanged value avoids calling Monitor.schedule on every stop; activity!!
      // requires the fragment to still be attached.
      if (newInterval != MyPref.getPref(PREF_INTERVAL, AlarmManager.INTERVAL_HOUR)) {
        MyPref.setPref(PREF_INTERVAL, newInterval)
        Monitor.schedule(activity!!)
      }
    } catch (ex: Exception) {
      LogDog.e(TAG, "Error in interval: " + ex.message)
    }

    try {
      // As with the interval, text that fails to parse keeps the previous stored day count.
      val newKeepDays = view!!.findViewById<EditText>(R.id.edit_keep_days_news).text.toString().toInt()
      MyPref.setPref(PREF_KEEP_DAYS, newKeepDays)
    } catch (ex: Exception) {
      LogDog.e(TAG, "Error in news_days: " + ex.message)
    }

    MyPref.setPref(PREF_SAVE_TO_SD, view!!.findViewById<CheckBox>(R.id.cb_sd_card).isChecked)
    MyPref.setPref(PREF_RETRY_PICTURE, view!!.findViewById<CheckBox>(R.id.cb_retry_picture).isChecked)
    MyPref.setPref(PREF_PULL_REFRESH, view!!.findViewById<CheckBox>(R.id.cb_pull_refresh).isChecked)
    MyPref.setPref(PREF_SWIPE_DELETE, view!!.findViewById<CheckBox>(R.id.cb_swipe_delete).isChecked)
    MyPref.setPref(PREF_SHOW_VOICE, view!!.findViewById<CheckBox>(R.id.cb_show_voise).isChecked)
    MyPref.setPref(PREF_TTS_CONTINUE, view!!.findViewById<CheckBox>(R.id.cb_tts_continue).isChecked)
    MyPref.setPref(PREF_REMOVE_DUPLICATE, view!!.findViewById<CheckBox>(R.id.cb_remove_duplicate).isChecked)
  }

  // Shared counter for the hidden toggles: the tenth checkbox change triggers one of them
  private var _count: Int = 0

  /**
   * Attached to the retry-picture box; it can only turn file logging on, never off.
   */
  private val _fileModeChecker = object: CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
      _count++
      if (_count == 10) {
        LogDog.fileMode(true)
        Util.showToast("File mode enabled")
      }
    }
  }
  /**
   * Attached to the remove-duplicate box; flips the stored comment flag, and the toast reports the
   * new state from the old value.
   */
  private val _commentModeChecker = object: CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
      _count++
      if (_count == 10) {
        val pref = MyPref.getPref(PREF_ENABLE_COMMENT, PREF_ENABLE_COMMENT_DEFAULT)
        MyPref.setPref(PREF_ENABLE_COMMENT, !pref)
        Util.showToast(if (pref) "Comment mode Disabled" else "Comment mode Enabled")
      }
    }
  }
  /**
   * Attached to the TTS-continue box; inverts the stored always-show flag under the key owned by
   * MyAds.
   */
  private val _myadModeChecker = object: CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
      _count++
      if (_count == 10) {
        val alwaysShow = !MyPref.getPref(MyAds.PREF_ALWAYS_SHOW_MYAD, false)
        MyPref.setPref(MyAds.PREF_ALWAYS_SHOW_MYAD, alwaysShow)
        Util.showToast(if (alwaysShow) "Always show myad:yes" else "Always show myad:no")
      }
    }
  }
  companion object {

    val TAG = "FPreference"

    /**
     * These strings are the names values are saved under, so renaming one makes earlier saved
     * values unreachable under the new key.
     */
    val PREF_MOBILE_TEXT = "PREF_MOBILE_TEXT"
    val PREF_MOBILE_IMAGE = "PREF_MOBILE_IMAGE"
    val PREF_WIFI_IMAGE = "PREF_WIFI_IMAGE"
    val PREF_MOBILE_IMAGE_ON_DEMAND = "PREF_MOBILE_IMAGE_ON_DEMAND"
    val PREF_WIFI_IMAGE_ON_DEMAND = "PREF_WIFI_IMAGE_ON_DEMAND"

    /**
     * Holds milliseconds, not hours; the screen converts in both directions.
     */
    val PREF_INTERVAL = "PREF_INTERVAL"
    val PREF_KEEP_DAYS = "PREF_KEEP_DAYS"
    val PREF_SAVE_TO_SD = "PREF_SAVE_TO_SD"
    val PREF_RETRY_PICTURE = "PREF_RETRY_PICTURE"
    val PREF_PULL_REFRESH = "PREF_PULL_REFRESH"
    val PREF_SHOW_VOICE = "PREF_SHOW_VOICE"
    val PREF_TTS_CONTINUE = "PREF_TTS_CONTINUE"
    val PREF_SWIPE_DELETE = "PREF_SWIPE_DELETE"
    val PREF_REMOVE_DUPLICATE = "PREF_REMOVE_DUPLICATE"
    val PREF_THEME = "PREF_THEME"
    val PREF_THEME_DEFAULT = 0
    val PREF_THEME_DARK = 1
    val PREF_FONT_SIZE = "PREF_FONT_SIZE"
    val PREF_LINE_SPACE = "PREF_LINE_SPACE"

    val PREF_USERNAME = "PREF_USERNAME"
    val PREF_PASSWORD = "PREF_PASSWORD"
    val PREF_LAST_AUTO_UPDATE = "PREF_LAST_AUTO_UPDATE"
    val PREF_LAST_CATEGORY = "PREF_LAST_CATEGORY"
    val PREF_ENABLE_COMMENT = "PREF_ENABLE_COMMENT"
    val PREF_ENABLE_COMMENT_DEFAULT = false
    /**
     * Returns a fresh fragment whose hidden-mode counter starts at zero.
     */
    fun newInstance(): androidx.fragment.app.Fragment {
      return FPreference()
    }
  }

}
