package p

import android.os.AsyncTask
import android.os.Looper
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import p.net.MyNetwork
import stub.site.SiteServer

/**
 * Base of the tests and the launcher: the site stand-in runs behind the app's setting before
 * Robolectric creates PApp, and settle() waits until the app's background work has finished.
 */
abstract class AppTest {
    companion object {
        var site: SiteServer? = null

        @JvmStatic
        @BeforeClass
        fun startSite() {
            if (site == null) site = SiteServer.start(File("stubs/site/data"))
            System.setProperty(MyNetwork.SITE, site!!.baseUrl())
        }
    }

    /** Runs the main looper until no AsyncTask is running or queued and the looper is idle. */
    fun settle(timeoutMs: Long = 30000) {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            looper.idle()
            if (pool.activeCount == 0 && pool.queue.isEmpty() && looper.isIdle) quiet++
            else quiet = 0
            Thread.sleep(20)
        }
    }
}
