/*
 * Robolectric tests that run the app in the test JVM and then check both the screen and the rows
 * stored in its tables. The private helpers at the top read tables into maps of column name to
 * string, and read the newest dialog, the drawer and the visible list rows. Each test first sets
 * preferences through MyPref, then starts AMain or sends the refresh broadcast. It calls settle()
 * before asserting, so that background work has written its rows. Because rows() returns every
 * value as a string, numbers are compared as text such as "1" or "3".
 */
package p

import android.app.AlarmManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import p.common.LogDog
import p.common.MyPref
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblCategory
import p.data.TblHeader
import p.data.TblReply
import p.net.CategoryRefresher
import p.net.MyNetwork
import p.ui.AMain
import p.ui.FPreference
import p.ui.R

@RunWith(RobolectricTestRunner::class)
class RefreshTest : AppTest() {

    /**
     * Runs the query ordered by _ID and turns each cursor row into a map of column name to string
     * value, until moveToNext returns false. use closes the cursor even when an assertion inside
     * fails. A null where reads the whole table.
     */
    private fun rows(t: TableDef, where: String?) = DB.query(t, where, TableDef._ID).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
    }
    /**
     * single() throws if no header has this nid or if more than one does, so it also checks that
     * nids stay unique.
     */
    private fun header(nid: Int) = rows(TblHeader, "${TblHeader._nid}=$nid").single()
    /**
     * Defaults to READY, so deleted headers drop out unless a status is passed. It returns a set
     * of nid strings, which ignores their order.
     */
    private fun nids(cat: Int, status: Int = TblHeader.STATUS_READY) =
        rows(TblHeader, "${TblHeader._category_id}=$cat AND ${TblHeader._status}=$status").map { it[TblHeader._nid] }.toSet()
    /**
     * The !! makes the test fail at once if the latest dialog has no window.
     */
    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)
    /**
     * The cast fails if the newest dialog is not an androidx AlertDialog. The button constants are
     * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private fun answer(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    /**
     * first throws NoSuchElementException when no drawer entry has exactly this text.
     */
    private fun tap(main: AMain, category: String) = drawer(main).first { it.text == category }.performClick()
    /**
     * Only rows the RecyclerView has laid out as children are read. For each row the tests use
     * index 0 as the title and index 1 as the source.
     */
    private fun listRows(main: AMain) = main.findViewById<RecyclerView>(R.id.rv).let { rv -> (0 until rv.childCount).map { texts(rv.getChildAt(it)) } }
    /**
     * settle() runs after the broadcast, so the refresh it starts has finished before the caller
     * asserts.
     */
    private fun broadcast() = app.sendBroadcast(Intent("p.common.REFRESH")).also { settle() }
    /**
     * This reads 0 while the preference has never been written.
     */
    private fun lastAuto() = MyPref.getPref(FPreference.PREF_LAST_AUTO_UPDATE, 0L)

    /** Job 1: PApp sets up log, DB, alarm and client; AMain shows the subscribed drawer and category 1's list. */
    @Test
    fun startSetsUpAppAndShowsFirstCategory() {
        val main = startMain()
        settle()
        // The app must install LogDog itself as the default handler for uncaught exceptions.
        assertSame(LogDog, Thread.getDefaultUncaughtExceptionHandler())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // 3600000 ms is one hour between alarms.
        assertEquals(3600000L, alarm.interval)
        val intent = shadowOf(alarm.operation).savedIntent
        // The alarm's PendingIntent must resolve to exactly one receiver, p.common.Monitor.
        assertEquals("p.common.Monitor", app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name)
        // Only the subscribed categories appear. The populate test shows that categories 3 and 4
        // have _subscribed "0".
        assertEquals(listOf("新闻速递", "即时新闻"), drawer(main).map { it.text.toString() })
        assertEquals("新闻速递", main.supportActionBar!!.title)
        assertEquals(setOf("城市公园周末开放新步道", "图书馆延长夜间开放时间"), listRows(main).map { it[0] }.toSet())
    }

    /** Job 2: on mobile without text allowed AMain asks; No fetches nothing, OK allows and fetches the last category; announcements advance. */
    @Test
    fun firstRunAsksOnMobileThenRefreshesLastCategory() {
        MyPref.setPref(FPreference.PREF_MOBILE_TEXT, false)
        val first = Robolectric.buildActivity(AMain::class.java).setup()
        // With text on mobile turned off and no Wi-Fi set yet, starting the activity must raise
        // the no-Wi-Fi question.
        assertTrue(dialogTexts().contains(app.getString(R.string.refresh_no_wifi)))
        answer(DialogInterface.BUTTON_NEGATIVE)
        settle()
        // Answering No leaves the header table empty: no row of any status is written.
        assertTrue(rows(TblHeader, null).isEmpty())
        assertTrue(dialogTexts().contains(app.getString(R.string.ad57_title)))
        // Tapping the second category makes it the last one viewed, which the next start
        // refreshes.
        tap(first.get(), "即时新闻")
        first.pause().stop().destroy()
        val main = startMain()
        // Answering OK must both store the mobile-text preference as true and fetch category 2
        // only.
        answer(DialogInterface.BUTTON_POSITIVE)
        settle()
        assertTrue(MyPref.getPref(FPreference.PREF_MOBILE_TEXT, false))
        assertEquals("即时新闻", main.supportActionBar!!.title)
        assertEquals(setOf("103", "104"), nids(2))
        assertTrue(nids(1).isEmpty())
        // The first start showed ad57, so this second start moves on to ad56.
        assertTrue(dialogTexts().contains(app.getString(R.string.ad56_title)))
    }

    /** Job 3: menu Refresh fetches list, pages (source, time, text, link, images), replies in comment mode and images on Wi-Fi. */
    @Test
    fun menuRefreshFetchesPagesRepliesAndImages() {
        MyPref.setPref(FPreference.PREF_MOBILE_TEXT, false)
        MyPref.setPref(FPreference.PREF_ENABLE_COMMENT, true)
        val main = startMain()
        // Declining first keeps the start from fetching, so the menu Refresh below does the whole
        // fetch.
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Wi-Fi turns on the image check (see the isConnected test), so images are downloaded
        // along with the text.
        wifi()
        val start = System.currentTimeMillis()
        menu(main, R.string.header_refresh)
        val h = header(101)
        assertEquals("新华社", h[TblHeader._source])
        val time = h[TblHeader._time]!!.toLong()
        // Adds 6 hours plus the default zone's offset at that instant to the stored time, then
        // expects the item to be about one hour older than the test start, within 120000 ms (two
        // minutes). In a UTC+8 zone, for example, the offset is 28800000 ms, so 14 hours are added
        // in total.
        assertTrue(Math.abs(time + 6 * 3600000 + TimeZone.getDefault().getOffset(time) - (start - 3600000)) < 120000)
        assertEquals(setOf("101", "102"), nids(1))
        // The page body is stored as the reply at floor FLOOR_NEWS_0, and its paragraphs as
        // articles that point at it.
        val body = rows(TblReply, "${TblReply._header_id}=${h[TableDef._ID]} AND ${TblReply._floor}='${TblReply.FLOOR_NEWS_0}'").single()
        val parts = rows(TblArticle, "${TblArticle._reply_id}=${body[TableDef._ID]}").map { it[TblArticle._text]!!.trim() }
        assertTrue(parts.contains("新建的湖边步道全长三公里，本周六起向市民开放。"))
        // A link is stored as its text, then URL_MAGIC_WORD, then its url, all in one article.
        assertTrue(parts.contains("公园管理处公告${TblArticle.URL_MAGIC_WORD}http://www.example.com/park/notice.html"))
        // The counts are compared as strings: 3 images good and 0 still pending.
        assertEquals(listOf("3", "0"), listOf(h[TblHeader._imagegood], h[TblHeader._imagepending]))
        // Every article whose mime is neither 0 nor 4 must have GOOD status and an existing local
        // file.
        DB.query(TblArticle, "${TblArticle._mime} NOT IN (0, 4)").use { c ->
            while (c.moveToNext()) {
                assertEquals(TblArticle.IMAGESTATUS_GOOD, c.getInt(c.getColumnIndex(TblArticle._imagestatus)))
                assertTrue(File(TblArticle.getLocalFileName(c)).exists())
            }
        }
        // Replies with a user name are the comments fetched because comment mode is on.
        val replies = rows(TblReply, "${TblReply._header_id}=${h[TableDef._ID]} AND ${TblReply._user} IS NOT NULL")
        assertTrue(replies.map { it[TblReply._user] }.containsAll(listOf("路人乙", "老张", "小李")))
        // first throws if no reply by 老张 was stored.
        val zhang = replies.first { it[TblReply._user] == "老张" }[TableDef._ID]
        assertEquals("说得好，支持一下。", rows(TblArticle, "${TblArticle._reply_id}=$zhang").single()[TblArticle._text])
        assertTrue(listRows(main).any { it[0] == "城市公园周末开放新步道" && it[1] == "新华社" })
    }

    /** Job 3: pull-to-refresh, when enabled, refreshes the category and stops the spinner when done. */
    @Test
    fun pullToRefreshRefreshesAndStopsSpinner() {
        // The swipe listener is tested only with this preference on.
        MyPref.setPref(FPreference.PREF_PULL_REFRESH, true)
        val main = startMain()
        settle()
        tap(main, "即时新闻")
        val pull = main.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private field mListener. Calling onRefresh then stands for a swipe.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals(setOf("103", "104"), nids(2))
        // The spinner must be turned off once the refresh has finished.
        assertFalse(pull.isRefreshing)
    }

    /** Job 3 rules: Refresh skips known URLs (a deleted header stays deleted) and entries past keep-days; Rescue brings both back. */
    @Test
    fun rescueRefetchesDeletedAndOldEntriesThatRefreshSkips() {
        val main = startMain()
        settle()
        // The header is marked deleted rather than removed, as the check of STATUS_DELETED below
        // shows.
        DB.deleteHeader(headerId(101))
        menu(main, R.string.header_refresh)
        assertEquals(setOf("101"), nids(1, TblHeader.STATUS_DELETED))
        // Only 2 rows exist, 101 (deleted) and 102, so Refresh added no new row for the known URL
        // of 101.
        assertEquals(2, rows(TblHeader, null).size)
        // With keep-days at -1, every entry counts as older than the limit.
        MyPref.setPref(FPreference.PREF_KEEP_DAYS, -1)
        tap(main, "即时新闻")
        menu(main, R.string.header_refresh)
        // Still 2 rows, so Refresh on category 2 stored nothing, because every entry was past
        // keep-days.
        assertEquals(2, rows(TblHeader, null).size)
        menu(main, R.string.header_rescue)
        assertEquals(setOf("103", "104"), nids(2))
        tap(main, "新闻速递")
        // Rescue must bring 101 back to READY, with its page data such as the source fetched
        // again.
        menu(main, R.string.header_rescue)
        assertEquals(setOf("101", "102"), nids(1))
        assertEquals("新华社", header(101)[TblHeader._source])
    }

    /** Job 4: the alarm broadcast reaches Monitor and refreshes every subscribed category; drawer Refresh auto-cleans by keep-days. */
    @Test
    fun fullRefreshFromAlarmAndDrawer() {
        val main = startMain()
        settle()
        val start = System.currentTimeMillis()
        // The broadcast goes through Monitor. The timestamp it writes must not be earlier than
        // this test's start.
        broadcast()
        assertTrue(lastAuto() >= start)
        assertEquals(setOf("101", "102"), nids(1))
        assertEquals(setOf("103", "104"), nids(2))
        // Categories with an _ID above 2 are the unsubscribed ones, so a full refresh must leave
        // them without headers.
        assertTrue(rows(TblHeader, "${TblHeader._category_id} > 2").isEmpty())
        val before = lastAuto()
        // Keep-days 0 makes every header old enough for the drawer's auto-clean.
        MyPref.setPref(FPreference.PREF_KEEP_DAYS, 0)
        nav(main, R.id.nav_refresh)
        settle()
        assertTrue(lastAuto() > before)
        assertEquals(setOf("101", "102", "103", "104"), rows(TblHeader, "${TblHeader._status}=${TblHeader.STATUS_DELETED}").map { it[TblHeader._nid] }.toSet())
        // Cleaning removes the deleted headers' replies and articles, not just their status.
        assertTrue(rows(TblReply, null).isEmpty() && rows(TblArticle, null).isEmpty())
    }

    /** FullRefresher: an automatic run is skipped if the last began less than half the interval ago. */
    @Test
    fun autoRefreshSkipsWithinHalfInterval() {
        startMain()
        settle()
        // Half of this two-hour interval is 60 minutes.
        MyPref.setPref(FPreference.PREF_INTERVAL, 2 * 3600000L)
        // 59 minutes is under the 60-minute half, so the broadcast must not run.
        val recent = System.currentTimeMillis() - 59 * 60000
        MyPref.setPref(FPreference.PREF_LAST_AUTO_UPDATE, recent)
        broadcast()
        // A skipped run leaves the stored timestamp exactly as the test wrote it.
        assertEquals(recent, lastAuto())
        // The start refreshed only category 1, so category 2 stays empty unless the automatic run
        // happens.
        assertTrue(nids(2).isEmpty())
        // 61 minutes is over the 60-minute half, so this run goes ahead.
        MyPref.setPref(FPreference.PREF_LAST_AUTO_UPDATE, System.currentTimeMillis() - 61 * 60000)
        broadcast()
        // Both values written earlier (now minus 59 minutes and now minus 61 minutes) are below
        // recent plus 60000, so passing means a fresh timestamp was stored.
        assertTrue(lastAuto() > recent + 60000)
        assertEquals(setOf("103", "104"), nids(2))
    }

    /** ListRefresher ids: nid from news links, tid from board links; a board header stores its first post as floor 1. */
    @Test
    fun idsFromNidAndTidAndBoardFirstPost() {
        startMain()
        settle()
        assertEquals(setOf("101", "102"), nids(1))
        // Finds the _ID of the category whose type is CTYPE_BBS.
        val board = DB.getLongMinus1(TblCategory, TableDef._ID, "${TblCategory._type}=${TblCategory.CTYPE_BBS}")
        // Runs the refresher for that one category directly, not through the activity.
        CategoryRefresher(board, null).run(false)
        settle()
        val h = header(501)
        assertEquals("周末去哪里爬山好？", h[TblHeader._title])
        assertEquals(TblHeader.STATUS_READY.toString(), h[TblHeader._status])
        val post = rows(TblReply, "${TblReply._header_id}=${h[TableDef._ID]}").single()
        // A board header has exactly one reply, the first post, stored at floor "1".
        assertEquals("1", post[TblReply._floor])
        assertTrue(rows(TblArticle, "${TblArticle._reply_id}=${post[TableDef._ID]}").any { it[TblArticle._text]!!.contains("大家好，想找一条适合新手的登山路线") })
    }

    /** VersionChecker: each start shows the next of the four announcements, then none. */
    @Test
    fun announcementsInTurnThenNone() {
        // Each pass starts the activity again, and each start must show the next title in this
        // order.
        for (title in listOf(R.string.ad57_title, R.string.ad56_title, R.string.ad63_title, R.string.versions_title)) {
            startMain()
            settle()
            assertTrue(dialogTexts().contains(app.getString(title)))
        }
        // After all four have been shown, a fifth start opens no dialog, so the latest dialog is
        // still the same object.
        val last = ShadowDialog.getLatestDialog()
        startMain()
        assertSame(last, ShadowDialog.getLatestDialog())
    }

    /** DB.populate: names split at the first colon, only the defaults subscribed, and a restart adds no rows nor resets choices. */
    @Test
    fun populateSplitsAtFirstColonAndKeepsRowsOnRestart() {
        val cats = { rows(TblCategory, null).map { listOf(it[TblCategory._name], it[TblCategory._ename], it[TblCategory._subscribed]) } }
        assertEquals(listOf(listOf("新闻速递", "/newspark/index.php?type=1", "1"), listOf("即时新闻", "/breaking/index.html", "1"),
            listOf("娱乐八卦", "/newspark/index.php?type=3", "0"), listOf("闲聊广场", "https://bbs.example.com/board/index.php", "0")), cats())
        // Unsubscribes category 2 directly in SQL, to check that a restart does not reset it.
        DB.sql().update(TblCategory._T, ContentValues().apply { put(TblCategory._subscribed, 0) }, "${TableDef._ID}=2", null)
        val before = cats()
        // Runs the application's terminate and create again to imitate a restart. populate must
        // then add no rows and keep the change above.
        app.onTerminate()
        app.onCreate()
        assertEquals(before, cats())
    }

    /** MyNetwork.isConnected: text, background image and in-place image checks by network type and preference. */
    @Test
    fun isConnectedByNetworkTypeAndPreference() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val checks = { listOf(MyNetwork.CHECK_TEXT, MyNetwork.CHECK_IMAGE, MyNetwork.CHECK_INPLACE_IMAGE).map { MyNetwork.isConnected(it) } }
        // The default network allows text and in-place images but not background images.
        assertEquals(listOf(true, false, true), checks())
        MyPref.setPref(FPreference.PREF_MOBILE_TEXT, false)
        MyPref.setPref(FPreference.PREF_MOBILE_IMAGE, true)
        MyPref.setPref(FPreference.PREF_MOBILE_IMAGE_ON_DEMAND, false)
        // Each mobile preference flipped here flips its own check.
        assertEquals(listOf(false, true, false), checks())
        wifi()
        // On Wi-Fi all three checks pass with the default Wi-Fi preferences.
        assertEquals(listOf(true, true, true), checks())
        MyPref.setPref(FPreference.PREF_WIFI_IMAGE, false)
        MyPref.setPref(FPreference.PREF_WIFI_IMAGE_ON_DEMAND, false)
        // Turning both Wi-Fi image preferences off leaves only the text check true.
        assertEquals(listOf(true, false, false), checks())
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING))
        // A Wi-Fi network that is still CONNECTING fails every check.
        assertEquals(listOf(false, false, false), checks())
        cm.setActiveNetworkInfo(null)
        // With no active network every check is false.
        assertEquals(listOf(false, false, false), checks())
    }
}
