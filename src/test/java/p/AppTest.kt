package p

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import com.bumptech.glide.request.target.ViewTarget
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import p.data.DB
import p.data.TableDef
import p.data.TblHeader
import p.net.MyNetwork
import p.ui.AMain
import p.ui.DMenu
import p.ui.R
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

    val app get() = RuntimeEnvironment.getApplication()
    fun str(id: Int) = app.getString(id)
    fun toast() = ShadowToast.getTextOfLatestToast()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts of the TextViews in v's tree. */
    fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /** Starts AMain from the manifest as the launcher does. */
    fun startMain(): AMain = Robolectric.buildActivity(AMain::class.java).setup().get()

    /** The drawer's category rows, after the header's two static children. */
    fun drawer(main: AMain): List<TextView> {
        val box = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.category_container)
        return (2 until box.childCount).map { box.getChildAt(it).findViewById(R.id.tv_cname) }
    }

    /** Selects a drawer menu item. */
    fun nav(main: AMain, id: Int) {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        idle()
    }

    /** Picks the entry labelled [label] in the DMenu now showing. */
    fun pick(activity: Activity, label: Int) {
        shadowOf((ShadowDialog.getLatestDialog() as DMenu).findViewById<ListView>(R.id.lv))
            .clickFirstItemContainingText(activity.getString(label))
        settle()
    }

    /** Opens the screen's action menu from its toolbar item and picks an entry. */
    fun menu(main: AMain, label: Int) {
        idle()
        shadowOf(main).clickMenuItem(R.id.action_menu)
        pick(main, label)
    }

    /** The header row of the site's item nid (or tid). */
    fun headerId(nid: Int) = DB.getLongMinus1(TblHeader, TableDef._ID, "${TblHeader._nid}=$nid")

    /** Makes the active network a connected Wi-Fi (Robolectric's default is mobile). */
    fun wifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }
}
