/*
 * Keeps an inexact repeating alarm that broadcasts p.common.REFRESH, and runs
 * FullRefresher.run(true) on each broadcast it receives. PApp calls schedule at startup.
 */
package p.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import p.net.FullRefresher
import p.ui.FPreference

class Monitor : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        LogDog.i(TAG, "onReceive called with action ${intent.action}")
        FullRefresher.run(true)
    }

    companion object {
        const val TAG = "Monitor"
        fun schedule(context: Context) {
            val alarmIntent = PendingIntent.getBroadcast(context, 0, Intent("p.common.REFRESH"), PendingIntent.FLAG_UPDATE_CURRENT)
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Cancelling first with the same PendingIntent means that calling schedule again
            // replaces the alarm instead of adding a second one. A stored interval of 0 or less
            // leaves it cancelled; the default is one hour.
            mgr.cancel(alarmIntent)
            val freq = MyPref.getPref(FPreference.PREF_INTERVAL, AlarmManager.INTERVAL_HOUR)
            if (freq > 0) {
                LogDog.i(TAG, "Scheduled monitor to inexact $freq")
                mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), freq, alarmIntent)
            }
        }
    }
}
