/*
 * Sends log lines to logcat and to an appending text file under external storage, and installs
 * itself as the process's default uncaught-exception handler. The i, w, e and f methods share one
 * writer that getWriter opens lazily. Logcat output is on only when the build fingerprint contains
 * "generic", and file output only after fileMode(true). On a crash, dump writes a report with app
 * and device details, closes the file and renames it. Control then passes to the handler that was
 * installed before myinit, or else the process is killed. myinit needs PApp._instance already set.
 */
package p.common

import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import p.app.PApp

object LogDog: Thread.UncaughtExceptionHandler {
  const val TAG = "Log"
  /**
   * An empty tag list lets every tag through i and w; a non-empty list would pass only the tags it
   * names.
   */
  private val _tags = arrayOf<String>()
  private val PATH = Environment.getExternalStorageDirectory().path + "/log"
  private var _adb = false
  private var _file = false
  private lateinit var _packageName : String
  private lateinit var _fileName : String
  private var _packageManager : PackageManager ?= null
  private var _writer : PrintWriter? = null
  private var _defaultHandler : Thread.UncaughtExceptionHandler ?= null

  fun i(tag: String, s: String?) {
    if (_tags.isNotEmpty() && !_tags.contains(tag)) return
    if (_adb && s != null) Log.i(tag, s)
    if (_file) {
      getWriter()?.println("${Util.getTimeString(System.currentTimeMillis())} i:$tag:$s")
      getWriter()?.flush()
    }
  }

  /**
   * Unlike i and w, errors skip the tag filter.
   */
  fun e(tag: String, s: String?) {
    if (_adb && s != null) Log.e(tag, s)
    if (_file) {
      getWriter()?.println("${Util.getTimeString(System.currentTimeMillis())} e:$tag:$s")
      getWriter()?.flush()
    }
  }

  fun w(tag: String, s: String?) {
    if (_tags.isNotEmpty() && !_tags.contains(tag)) return
    if (_adb&& s != null) Log.w(tag, s)
    if (_file) {
      getWriter()?.println("${Util.getTimeString(System.currentTimeMillis())} w:$tag:$s")
      getWriter()?.flush()
    }
  }

  /**
   * Writes only to the file, with the stack trace after the message; nothing goes to logcat.
   */
  fun f(e: Exception) {
    if (_file)
      if (getWriter() != null) {
        getWriter()?.println("${Util.getTimeString(System.currentTimeMillis())} f:${e.message}")
        e.printStackTrace(getWriter())
      }
  }

  /**
   * Returns the cached writer, or opens the file in append mode so earlier lines are kept. It
   * returns null when storage is not mounted or the open fails, and because callers use ?.,
   * logging then does nothing.
   */
  fun getWriter() : PrintWriter? {
    if (_writer != null) return _writer
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
      val dir = File(PATH)
      if (!dir.exists()) dir.mkdirs()
      val f = File("$PATH/$_fileName")
      try {
        _writer = PrintWriter(BufferedWriter(FileWriter(f, true)))
      } catch (e: IOException) {
        Log.e(TAG, "Failed to open $PATH/$_fileName")
        _writer = null
      }
    } else {
      Log.w(TAG, "sdcard unmounted,skip dump exception")
      return null
    }
    return _writer
  }


  // 捕获未处理的异常，写入报告文件、调用默认的未处理异常处理器
  override fun uncaughtException(thread: Thread, ex: Throwable) {
    // dump() closes the log, which clears _defaultHandler, so it is kept here first.
    val previous = _defaultHandler
    try {
      dump(ex)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to dump because ${e.message}")
      e.printStackTrace()
    }
    if (previous != null) previous.uncaughtException(thread, ex) else {
      try {
        Thread.sleep(3000)
      } catch (e: InterruptedException) {
      }

      Process.killProcess(Process.myPid())
    }
  }

  /**
   * Does nothing when no writer can be opened. Otherwise it closes the writer before renaming, so
   * the full report is on disk under the new name.
   */
  private fun dump(ex: Throwable) {
    if (getWriter() != null) {
      val stamp = Util.now()
      getWriter()?.println(stamp)
      val packageInfo = _packageManager!!.getPackageInfo(_packageName, PackageManager.GET_ACTIVITIES)
      getWriter()?.print("App Version: ")
      getWriter()?.print(packageInfo.versionName)
      getWriter()?.print('_')
      getWriter()?.println(packageInfo.longVersionCode)
      val osVersion = Build.VERSION.RELEASE
      getWriter()?.print("OS Version: ")
      getWriter()?.print(osVersion)
      getWriter()?.print("_")
      getWriter()?.println(Build.VERSION.SDK_INT)
      getWriter()?.print("Vendor: ")
      getWriter()?.println(Build.MANUFACTURER)
      getWriter()?.print("Model: ")
      getWriter()?.println(Build.MODEL)
      getWriter()?.print("AppVersion:")
      getWriter()?.println(35)
      getWriter()?.println()
      ex.printStackTrace(getWriter())
      getWriter()?.flush()
      myclose()

      val from = File("$PATH/$_fileName")
      val to = File("$PATH/$_fileName.${stamp.replace(Regex("[/:]"), "-")}.txt")
      // Each crash keeps its own file, e.g. "<package>.txt" becomes "<package>.txt.<stamp>.txt",
      // with the stamp's "/" and ":" written as "-".
      // The next write opens a fresh "<package>.txt".
      from.renameTo(to)
    }
  }

  fun myinit() {
    _packageName = PApp._instance!!.packageName
    _packageManager = PApp._instance!!.packageManager
    _adb = Build.FINGERPRINT.contains("generic")
    fileMode(false)
    // The current default handler is saved before this object replaces it, so a crash can still
    // chain to it and myclose can put it back.
    _defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler(this)
  }

  fun fileMode(file : Boolean) {
    _file = file
    if (_file) {
      _fileName = "${_packageName}.txt"
    }
  }

  fun myclose() {
    _writer?.close()
    _writer = null
    Thread.setDefaultUncaughtExceptionHandler(_defaultHandler)
    _defaultHandler = null
    _packageManager = null
  }


}
