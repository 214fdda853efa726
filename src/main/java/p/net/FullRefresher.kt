/*
 * Refreshes all subscribed categories one after another under a partial wake lock. run decides
 * whether to refresh, records the time and clears the set of finished categories. runNextCategory
 * then starts the lowest unfinished id, and that category's completion callback calls
 * runNextCategory again until none is left and the lock is released.
 */
package p.net

import android.app.AlarmManager
import android.content.Context
import android.os.PowerManager

import p.app.PApp
import p.common.LogDog
import p.common.MyPref
import p.data.DB
import p.data.TableDef
import p.data.TblCategory
import p.ui.FPreference

object FullRefresher {
    private var _wakelock: PowerManager.WakeLock? = null
    private fun acquireWakeLock() {
        if (_wakelock == null) {
            val pm = PApp._instance!!.getSystemService(Context.POWER_SERVICE) as PowerManager
            _wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sixpark:FullRefresher")
        }
        // The three-minute timeout lets the lock lapse by itself if the chain stops early, for
        // example when the network drops.
        _wakelock!!.acquire(3*60*1000L)
    }

    fun run(auto:Boolean) {
        val last = MyPref.getPref(FPreference.PREF_LAST_AUTO_UPDATE, 0L)
        val cur = System.currentTimeMillis()
        if (auto) {
            // An auto run needs half the configured interval to have passed. With the one-hour
            // default, a run 20 minutes after the last one is skipped.
            val interval = MyPref.getPref(FPreference.PREF_INTERVAL, AlarmManager.INTERVAL_HOUR)/2
            if (cur - last < interval) {
                LogDog.i(TAG, "Skip auto refresh:" + cur + "-" + last + "<" + interval)
                return
            }
        }

        acquireWakeLock()

        MyPref.setPref(FPreference.PREF_LAST_AUTO_UPDATE, cur)

        DB.autoClean()
        _categoriesDone.clear()
        runNextCategory()
    }

    private val _categoriesDone = HashSet<Long>()
    private val _categoryCallback = { _: Long -> runNextCategory() }
    internal fun runNextCategory() {
        if (!MyNetwork.isConnected(MyNetwork.CHECK_TEXT)) {
            LogDog.i(TAG, "network not available")
            return
        }
        LogDog.i(TAG, "runNextCategory")
        val c = DB.query(
            TblCategory,
            "${TblCategory._subscribed}=1",
            TableDef._ID
        )
        val iId = c.getColumnIndex(TableDef._ID)

        var allDone = true
        while (c.moveToNext()) {
            val id = c.getLong(iId)
            // The set, not the cursor, marks progress. With subscribed ids 3 and 7, successive
            // calls refresh 3, then 7, then find none and finish.
            if (_categoriesDone.contains(id))
                continue
            LogDog.i(TAG, "going to category $id")
            _categoriesDone.add(id)
            CategoryRefresher(id, _categoryCallback).run(false)
            allDone = false
            break
        }
        c.close()
        if (allDone) {
            LogDog.i(TAG, "All done!")
            if (_wakelock?.isHeld == true)
                _wakelock?.release()
            _wakelock = null
        }
    }
    
    private const val TAG = "FullRefresher"
}
