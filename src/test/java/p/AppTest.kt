package p

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import com.bumptech.glide.request.target.ViewTarget
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import p.net.MyNetwork
import p.ui.AMain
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
            // Robolectric's media store without its newer fake, which refuses Sharer's file paths.
            System.setProperty("robolectric.installFakeMediaProvider", "false")
            if (site == null) site = SiteServer.start(File("stubs/site/data"))
            System.setProperty(MyNetwork.SITE, site!!.baseUrl())
        }
    }

    /**
     * Runs the main looper until every AsyncTask thread waits for work (a thread just handed a
     * task counts as busy), none is queued and the looper is idle, three rounds in a row.
     */
    fun settle(timeoutMs: Long = 60000) {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            looper.idle()
            val busy = Thread.getAllStackTraces().filterKeys { it.name.startsWith("AsyncTask #") }
                .values.any { stack -> stack.none { it.methodName == "getTask" } }
            if (!busy && pool.queue.isEmpty() && looper.isIdle) quiet++ else quiet = 0
            Thread.sleep(20)
        }
    }

    /**
     * No test leaves background work running into the next one. Glide allows PApp's setTagId only
     * before its first image in a process, and Robolectric creates PApp again for every test.
     */
    @After
    fun finishWork() {
        settle()
        ViewTarget::class.java.getDeclaredField("isTagUsedAtLeastOnce").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Starts AMain from the manifest as the launcher does. */
    fun startMain(): AMain = Robolectric.buildActivity(AMain::class.java).setup().get()

    /** Makes the active network a connected Wi-Fi (Robolectric's default is mobile). */
    fun wifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }
}
