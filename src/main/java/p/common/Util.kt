/*
 * Provides shared helpers for time parsing and formatting, toasts and alerts, image display sizing
 * and choosing the storage directory. myinit loads the default shared preferences into _sp and
 * myclose drops them along with the held toast. setServerTimeZone stores an hour offset in
 * milliseconds that getTimeString removes before formatting in the device zone. The parse helpers
 * return 0 whenever no pattern or format fits, so callers must treat 0 as unknown.
 */
package p.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Point
import android.preference.PreferenceManager
import android.view.WindowManager
import android.widget.Toast
import p.app.PApp
import p.ui.FPreference
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern

object Util {
	/**
	 * The L on the last factor makes the final multiply Long, since 31,536,000,000 exceeds Int; a
	 * year is counted as 365 days.
	 */
	private const val MILLISECONDS_PER_YEAR = 365 * 24 * 3600 * 1000L
	private const val MILLISECONDS_PER_HOUR = 3600 * 1000L
	const val MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR

	/**
	 * Four-digit year, any single separator, two-digit month and day, any text, then HH:mm:ss; the
	 * next pattern accepts a one-digit hour and is tried only when this one fails.
	 */
	private val _timePattern1 = Pattern.compile("([0-9][0-9][0-9][0-9]).([0-9][0-9]).([0-9][0-9]).*([0-9][0-9]:[0-9][0-9]:[0-9][0-9])")
	private val _timePattern2 = Pattern.compile("([0-9][0-9][0-9][0-9]).([0-9][0-9]).([0-9][0-9]).*([0-9]:[0-9][0-9]:[0-9][0-9])")
	private val _fmtYYYYMMDDHHMM = SimpleDateFormat("yyyy-MM-dd HH:mm")
	private val _fmtYYYYMMDDHHMMSS = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
	private val _fmtMMDDYYYYHHMMSS = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
	private val _fmtMMDDHHMM = SimpleDateFormat("MM/dd HH:mm")
	private val _fmtMMDDYYHHMM = SimpleDateFormat("MM/dd/yy HH:mm")
	private val _fmtYYYYMMDD = SimpleDateFormat("yyyy-MM-dd")
	private val _fmtMMDDYY = SimpleDateFormat("MM/dd/yy")

	private var _serverTimeZone: Long = 0
	private var _toast: Toast? = null
	private var _sp: SharedPreferences? = null

	fun myinit() {
		_sp = PreferenceManager.getDefaultSharedPreferences(PApp._instance)
	}

	fun myclose() {
		_toast = null
		_sp = null
	}

	fun setServerTimeZone(n: Int) {
		// For example, n = 8 gives 28,800,000 ms.
		_serverTimeZone = n * MILLISECONDS_PER_HOUR
	}

	/**
	 * extract date and time from long mixed string
	 */
	fun extractTime(sIn: String): Long {
		val m1 = _timePattern1.matcher(sIn)
		if (m1.find()) {
			val str = m1.group(1) + "-" + m1.group(2) + "-" + m1.group(3) + " " + m1.group(4)
			try {
				// A parse failure is logged and falls through to return 0 without trying the
				// second pattern.
				return _fmtYYYYMMDDHHMMSS.parse(str)!!.time
			} catch (e: Exception) {
				LogDog.i("extractTime", "error in $str : ${e.message}")
			}
		} else {
			val m2 = _timePattern2.matcher(sIn)
			if (m2.find()) {
				// A leading "0" pads the single-digit hour, so "9:24:05" becomes "09:24:05" and
				// fits the seconds format.
				val str = m2.group(1) + "-" + m2.group(2) + "-" + m2.group(3) + " " + "0" + m2.group(4)
				try {
					return _fmtYYYYMMDDHHMMSS.parse(str)!!.time
				} catch (e: Exception) {
					LogDog.i("extractTime", "error in $str : ${e.message}")
				}
			} else
				LogDog.e("extractTime", "Pattern not found in $sIn!")
		}
		return 0
	}

	/**
	 * parse accepts a leading match and ignores trailing text, so each format is tried before the
	 * shorter ones that match its prefix.
	 */
	fun getTimestamp(str: String): Long {
		try {
			return _fmtYYYYMMDDHHMMSS.parse(str)!!.time
		} catch (e: Exception) {
			try {
				return _fmtYYYYMMDDHHMM.parse(str)!!.time
			} catch (e: Exception) {
				try {
					return _fmtMMDDYYYYHHMMSS.parse(str)!!.time
				} catch (e: Exception) {
					try {
						return _fmtMMDDYYHHMM.parse(str)!!.time
					} catch (e: Exception) {
						try {
							return _fmtMMDDHHMM.parse(str)!!.time
						} catch (e: Exception) {
							try {
								return _fmtMMDDYY.parse(str)!!.time
							} catch (e: Exception) {
								try {
									return _fmtYYYYMMDD.parse(str)!!.time
								} catch (e: Exception) {
									LogDog.e("Util", "Parse time string error:" + str)
								}

							}

						}

					}

				}

			}

		}

		// Reached only when all seven formats fail.
		return 0
	}

	/**
	 * get formatted time String from timestamp. If date is within one year, then it shows like: 12/15 13:24 otherwise it shows like: 2017-12-15 13:24
	 */
	fun getTimeString(timestamp: Long): String {
		// Removes the server offset and adds the device zone's offset at that instant; with a
		// server zone of 8 and a device at +1 h, the time moves 7 hours earlier.
		val nt = timestamp - _serverTimeZone + TimeZone.getDefault().getOffset(timestamp)
		// Anything more than 365 days older than now is formatted with its year.
		return if (System.currentTimeMillis() - nt > MILLISECONDS_PER_YEAR)
			_fmtYYYYMMDDHHMM.format(Date(nt))
		else
			_fmtMMDDHHMM.format(Date(nt))
	}

	/**
	 * get current time string
	 */
	fun now(): String {
		return getTimeString(System.currentTimeMillis())
	}

	fun showToast(s: String?) {
		// The previous toast is cancelled so rapid calls replace it instead of stacking.
		if (_toast != null) {
			_toast!!.cancel()
		}
		_toast = Toast.makeText(PApp._instance, s, Toast.LENGTH_SHORT)
		_toast!!.show()

		LogDog.e("Util", s)
	}

	fun showToast(r: Int) {
		showToast(PApp._instance!!.resources.getString(r))
	}

	fun showAlert(act: Activity, s: String) {
		AlertDialog.Builder(act)
				.setMessage(s)
				.setPositiveButton("OK") { di: DialogInterface, _ -> di.cancel() }
				.create().show()
	}

	fun showAlert(act: Activity, r: Int) {

		val s = act.getString(r)
		showAlert(act, s)
	}

	/**
	 * Fills the array from one pass of the iterator, sized from ls.size.
	 */
	fun list2IntArray(ls: List<Int>): IntArray {
		val ret = IntArray(ls.size)
		val itt = ls.iterator()
		for (i in ret.indices) {
			ret[i] = itt.next()
		}
		return ret
	}

	fun getBitmapSize(file: File): Point {
		val options = BitmapFactory.Options()
		var fis: FileInputStream
		// Only the image bounds are decoded, so outWidth and outHeight are filled without
		// allocating pixels.
		options.inJustDecodeBounds = true
		try {
			fis = FileInputStream(file)
			BitmapFactory.decodeStream(fis, null, options)
			fis.close()
			return Point(options.outWidth, options.outHeight)
		} catch (e: Exception) {
			// Any failure is logged and yields a 0×0 point.
			LogDog.e("getBitmapSize", e.message)
		}

		return Point(0, 0)
	}

	/**
	 * calculate a size for displaying image based on its size and screen size
	 */
	fun calcGlideSize(file: File): Point {
		val wm = PApp._instance!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		val display = wm.defaultDisplay

		val screenSize = Point()
		display.getSize(screenSize)

		var bmpSize = getBitmapSize(file)

		// try to adjust size to screen size
		var x = bmpSize.x
		var y = bmpSize.y
		// Multiplying before dividing keeps integer precision; on a 1080-wide screen, a 2160×1000
		// image becomes 1080×500 and a 400×300 one doubles once to 800×600.
		if (x > screenSize.x) { // need shrink
			y = y * screenSize.x / x
			x = screenSize.x
		} else if (x < screenSize.x / 2) { // need enlarge
			x = x * 2
			y = y * 2
			// A second doubling happens only when the first still leaves the width under half the
			// screen, so small images grow at most fourfold.
			if (x < screenSize.x / 2) { // need x2 one more time
				x = x * 2
				y = y * 2
			}
		}
		// if it's too tall, then adjust to up to 4 screens
		if (y > screenSize.y * 4) {
			x = x * (screenSize.y * 4) / y
			y = screenSize.y * 4
		}
		return Point(x, y)
	}

	fun getStorage(): File {
		val dir: File
		// The preference defaults to true, so external app storage is used unless the user turns
		// it off.
		if(MyPref.getPref(FPreference.PREF_SAVE_TO_SD, true)) { // save to external storage
			dir = PApp._instance!!.getExternalFilesDir(null)
		} else { // save to internal storage
			dir = PApp._instance!!.filesDir
		}
		return dir
	}
}
