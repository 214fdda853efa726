/*
 * Robolectric tests that drive the main activity through its drawer, dialogs, preference screen,
 * header list and reading-aloud queue, and that check the database cleanup rules and the time
 * parsers. Each test starts the activity or calls the data layer directly, acts through real views
 * or a captured callback, then reads the outcome back through the private helpers: attached header
 * rows, drawer labels, scheduled alarm intervals, the log folder and table counts. The companion
 * records uncaught exceptions once for the whole class, so the crash test can see that the handler
 * installed before the app's own still runs. Tests that need rows call wifi() and settle() first
 * and find headers by number through headerId.
 */
package p

import android.app.AlarmManager
import android.app.AlertDialog
import android.os.Environment
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblCategory
import p.data.TblHeader
import p.data.TblReply
import p.net.CategoryRefresher
import p.ui.AMain
import p.ui.DVersion
import p.ui.FHeader
import p.ui.FPreference
import p.ui.R
import p.ui.VHHeader

/**
 * Extends AppTest for the shared helpers used below (startMain, nav, settle, idle, wifi, headerId,
 * str, menu, drawer, app).
 */
@RunWith(RobolectricTestRunner::class)
class DrawerTest : AppTest() {
    companion object {
        /**
         * A thread-safe list, because the handler adds to it from whichever thread died. Only
         * crashLogKeptAndChained clears it, just before its own crash, so exceptions left over
         * from other tests cannot break its single() check.
         */
        val crashes = CopyOnWriteArrayList<Throwable>()

        /**
         * Runs once before any test and makes the recorder the JVM default handler.
         * crashLogKeptAndChained expects any handler installed later to still pass the exception
         * on to this one.
         */
        @JvmStatic
        @BeforeClass
        fun recordCrashes() = Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    /**
     * One hour in milliseconds, the unit the interval preference and the alarm intervals are
     * compared in; for example, 2 * hour is 7 200 000.
     */
    private val hour = 3600 * 1000L
    /**
     * One day in milliseconds (86 400 000), used to age header times in autoCleanByKeepDays.
     */
    private val day = 24 * hour

    /**
     * The text of each drawer entry in order, so a test can compare the visible category list as a
     * whole.
     */
    private fun names(main: AMain) = drawer(main).map { it.text.toString() }
    /**
     * Only rows attached to the RecyclerView are seen, so off-screen rows are not counted. Every
     * child is cast to VHHeader and then kept only if it uses the r_header layout.
     */
    private fun rows(main: AMain): List<VHHeader> {
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        return (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as VHHeader }
            .filter { it._layout == R.layout.r_header }
    }
    /**
     * The interval of every alarm on the shadow AlarmManager. A one-element list proves a
     * reschedule replaced the old alarm instead of adding a second one.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.intervalMs }
    /**
     * Reads LogDog's private PATH field by reflection, so the test looks in the same folder the
     * logger writes to.
     */
    private fun logDir() = File(LogDog::class.java.getDeclaredField("PATH").apply { isAccessible = true }.get(LogDog) as String)
    private fun category(ename: String) = DB.getLongMinus1(TblCategory, TableDef._ID, "${TblCategory._ename}='$ename'")
    /**
     * The tests treat -1 as "header row no longer exists", as in the reset and autoClean checks.
     */
    private fun status(id: Long) = DB.getIntMinus1(TblHeader, TblHeader._status, id)
    private fun count(t: TableDef, where: String) = DB.getIntMinus1(t, "COUNT(*)", where)
    /**
     * Collects the local files of articles whose mime is one of the codes in the query and whose
     * reply belongs to the given header. It is captured before deletes, because the rows that name
     * the files go away.
     */
    private fun imageFiles(id: Long): List<File> {
        val c = DB.query(TblArticle, "${TblArticle._mime} IN (1,2,3,5) AND ${TblArticle._reply_id} IN " +
            "(SELECT ${TableDef._ID} FROM ${TblReply._T} WHERE ${TblReply._header_id}=$id)")
        // use closes the cursor. generateSequence stops at the first null, which comes when
        // moveToNext returns false, so each row yields one File in cursor order.
        return c.use { generateSequence { if (it.moveToNext()) File(TblArticle.getLocalFileName(it)) else null }.toList() }
    }

    // Job 13: subscribe/unsubscribe in DCategory, board/blog tabs toast, OK refreshes the drawer.
    @Test
    fun chooseCategories() {
        val main = startMain()
        // Before any change, the drawer lists the two subscribed categories in this order.
        assertEquals(listOf("新闻速递", "即时新闻"), names(main))
        nav(main, R.id.nav_category)
        val d = ShadowDialog.getLatestDialog()
        val lv = d.findViewById<ListView>(R.id.list_category)
        // Reading only the attached children is enough here because the dialog shows all three
        // categories.
        val names = (0 until lv.childCount).map { lv.getChildAt(it).findViewById<TextView>(R.id.tv_cname).text.toString() }
        assertEquals(listOf("新闻速递", "即时新闻", "娱乐八卦"), names)
        // Checks the third category and unchecks the second. After OK the drawer must have dropped
        // the second entry and added the third.
        lv.getChildAt(2).findViewById<CheckBox>(R.id.cb_subscribed).performClick()
        lv.getChildAt(1).findViewById<CheckBox>(R.id.cb_subscribed).performClick()
        for (tab in listOf(R.id.radio_bbs, R.id.radio_blog)) {
            // Reset before each tab so the assertion sees the toast from that tab, not one left
            // over from the previous click.
            ShadowToast.reset()
            d.findViewById<RadioButton>(tab).performClick()
            assertEquals(str(R.string.category_construction), ShadowToast.getTextOfLatestToast())
        }
        d.findViewById<Button>(R.id.btn_ok).performClick()
        assertFalse(d.isShowing)
        assertEquals(listOf("新闻速递", "娱乐八卦"), names(main))
    }

    // Job 14: DFont saves size and spacing and applies them to the open header list.
    @Test
    fun fontSizeAndLineSpacing() {
        wifi()
        val main = startMain()
        // Lets the loaded headers reach the list, so two rows exist to check below.
        settle()
        nav(main, R.id.nav_font_linespace)
        val d = ShadowDialog.getLatestDialog()
        // Two font-plus clicks and one line-space-plus click must leave stored values of 20 and 2.
        d.findViewById<Button>(R.id.btn_font_plus).performClick()
        d.findViewById<Button>(R.id.btn_font_plus).performClick()
        d.findViewById<Button>(R.id.btn_linespace_plus).performClick()
        // Lets the changes posted to the open list reach its rows before they are read.
        idle()
        assertEquals(20, MyPref.getPref(FPreference.PREF_FONT_SIZE, 0))
        assertEquals(2, MyPref.getPref(FPreference.PREF_LINE_SPACE, 0))
        // TextView.textSize is in pixels, so 20 sp is converted with the activity's display
        // metrics before the comparison.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, main.resources.displayMetrics)
        val titles = rows(main).map { it._tv_title!! }
        assertEquals(2, titles.size)
        for (t in titles) {
            assertEquals(px, t.textSize, 0.01f)
            // The spacing extra is expected to be the stored value 2, not scaled.
            assertEquals(2f, t.lineSpacingExtra, 0.01f)
        }
    }

    // Job 15: FPreference shows stored values, saves on back, reschedules the alarm, keeps a bad number.
    @Test
    fun preferencesSavedOnLeaving() {
        // Two hours are stored in milliseconds, and the field must show "2", so the screen works
        // in whole hours.
        MyPref.setPref(FPreference.PREF_INTERVAL, 2 * hour)
        MyPref.setPref(FPreference.PREF_KEEP_DAYS, 5)
        MyPref.setPref(FPreference.PREF_PULL_REFRESH, true)
        val main = startMain()
        nav(main, R.id.nav_config)
        val v = (main.getCurrentFragment() as FPreference).view!!
        assertEquals("2", v.findViewById<EditText>(R.id.edit_interval).text.toString())
        assertEquals("5", v.findViewById<EditText>(R.id.edit_keep_days_news).text.toString())
        assertTrue(v.findViewById<CheckBox>(R.id.cb_pull_refresh).isChecked)
        v.findViewById<EditText>(R.id.edit_interval).setText("3")
        // "x" is not a number, so the stored keep-days must stay at 5 after leaving.
        v.findViewById<EditText>(R.id.edit_keep_days_news).setText("x")
        v.findViewById<CheckBox>(R.id.cb_pull_refresh).performClick()
        // Leaving through back is what saves the screen's values; it also returns to the header
        // list.
        main.onBackPressed()
        idle()
        assertTrue(main.getCurrentFragment() is FHeader)
        assertEquals(3 * hour, MyPref.getPref(FPreference.PREF_INTERVAL, 0L))
        assertEquals(5, MyPref.getPref(FPreference.PREF_KEEP_DAYS, 0))
        assertFalse(MyPref.getPref(FPreference.PREF_PULL_REFRESH, true))
        // A single alarm at the new three-hour period shows the old two-hour alarm was replaced.
        assertEquals(listOf(3 * hour), alarms())
    }

    // Job 15 rules: the tenth change toggles comment mode, always-show-myad or file mode; a bad interval keeps the alarm.
    @Test
    fun preferenceHiddenTogglesAndBadInterval() {
        // Mounted external storage lets file mode write its log file later in this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        MyPref.setPref(FPreference.PREF_INTERVAL, 2 * hour)
        val main = startMain()
        fun open(): View { nav(main, R.id.nav_config); return (main.getCurrentFragment() as FPreference).view!! }
        fun click(v: View, id: Int, times: Int) = repeat(times) { v.findViewById<CheckBox>(id).performClick() }
        var v = open()
        // Nine clicks on one box followed by a click on another: the box clicked tenth picks the
        // hidden toggle. Here it is remove-duplicate, which turns on comment mode; tts-continue
        // enables always-show-myad, and retry-picture enables file mode.
        click(v, R.id.cb_tts_continue, 9)
        click(v, R.id.cb_remove_duplicate, 2)
        assertTrue(MyPref.getPref(FPreference.PREF_ENABLE_COMMENT, false))
        assertEquals("Comment mode Enabled", ShadowToast.getTextOfLatestToast())
        // "1.5" is not taken as a whole number of hours, so the stored interval must remain two
        // hours.
        v.findViewById<EditText>(R.id.edit_interval).setText("1.5")
        main.onBackPressed()
        assertEquals(2 * hour, MyPref.getPref(FPreference.PREF_INTERVAL, 0L))
        assertEquals(listOf(hour), alarms())
        // Opens the preference screen again after back and uses the view of the fragment now
        // shown.
        v = open()
        click(v, R.id.cb_remove_duplicate, 9)
        click(v, R.id.cb_tts_continue, 1)
        assertTrue(MyPref.getPref("PREF_ALWAYS_SHOW_MYAD", false))
        assertEquals("Always show myad:yes", ShadowToast.getTextOfLatestToast())
        main.onBackPressed()
        v = open()
        click(v, R.id.cb_tts_continue, 9)
        click(v, R.id.cb_retry_picture, 1)
        assertEquals("File mode enabled", ShadowToast.getTextOfLatestToast())
        // After file mode is on, a log call must append to <packageName>.txt in the log folder.
        LogDog.i("DrawerTest", "file mode marker")
        assertTrue(File(logDir(), app.packageName + ".txt").readText().contains("file mode marker"))
    }

    // Job 16: header menu clear category, confirmed, empties the list in the background.
    @Test
    fun clearCategory() {
        wifi()
        val main = startMain()
        settle()
        assertEquals(2, rows(main).size)
        // The menu action asks for confirmation first; the positive button carries it out.
        menu(main, R.string.header_clear_category)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Clearing finishes in the background, so the loop settles up to 100 times until no row is
        // attached. The adapter count then checks the whole list, not only the visible rows.
        var n = 0
        while (rows(main).isNotEmpty() && n++ < 100) settle()
        assertEquals(0, main.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
    }

    // Job 16: swiping a row deletes its header and drops the row.
    @Test
    fun swipeRowToDelete() {
        wifi()
        val main = startMain()
        settle()
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        // ItemTouchHelper adds itself as an item decoration, which is how it is found. single()
        // requires exactly one.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // mCallback is private, so it is read by reflection. This lets the test call onSwiped
        // directly instead of simulating a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val vh = rows(main)[0]
        // Keeps the other row's title from before the swipe, so the list left afterwards can be
        // compared to it.
        val other = rows(main)[1]._tv_title!!.text.toString()
        callback.onSwiped(vh, ItemTouchHelper.LEFT)
        idle()
        assertEquals(str(R.string.op_trash_done), ShadowToast.getTextOfLatestToast())
        // The header row stays in the table with the deleted status rather than being removed.
        assertEquals(TblHeader.STATUS_DELETED, status(vh._headerId))
        assertEquals(listOf(other), rows(main).map { it._tv_title!!.text.toString() })
    }

    // Job 17: versions dialog, back closes the drawer then asks once at the root, theme toggle restarts dark.
    @Test
    fun themeVersionsAndBack() {
        val main = startMain()
        nav(main, R.id.nav_versions)
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d is DVersion && d.isShowing)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation, so the next back press finds it already open.
        drawer.openDrawer(GravityCompat.START, false)
        ShadowToast.reset()
        main.onBackPressed()
        // Closing is animated. Ten 100 ms idle steps, each followed by computeScroll, drive the
        // drawer until it is settled shut.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first back only closes the drawer and must not show the exit prompt.
        assertEquals(0, ShadowToast.shownToastCount())
        main.onBackPressed()
        // At the root, a back press only shows the exit toast and leaves the activity running, so
        // a second press is needed to leave.
        assertEquals(str(R.string.app_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        nav(main, R.id.nav_theme)
        // Toggling the theme finishes this activity and starts a new one.
        assertTrue(main.isFinishing)
        // Builds the started intent into a new activity, then checks its theme maps colorBackReady
        // to the dark colour.
        val dark = Robolectric.buildActivity(AMain::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val tv = TypedValue()
        dark.theme.resolveAttribute(R.attr.colorBackReady, tv, true)
        assertEquals(ContextCompat.getColor(dark, R.color.dark_back_ready), tv.data)
        // The restarted activity also needs two back presses to finish.
        dark.onBackPressed()
        assertFalse(dark.isFinishing)
        dark.onBackPressed()
        assertTrue(dark.isFinishing)
    }

    /** Robolectric's engine never reports speaking; this one does while [busy] is set, so queued headers wait for onDone. */
    @Implements(TextToSpeech::class)
    class BusyTTS : ShadowTextToSpeech() {
        /**
         * A static flag, so the test can switch it without a handle on the shadow instance. The
         * test clears it before idling, so the queue can drain.
         */
        companion object { var busy = false }
        @Implementation
        protected fun isSpeaking() = busy
    }

    // Job 18: headers read title/source/time, body, replies in turn, past one with no text; drawer stop; onPause stops only with continue off.
    @Test
    @Config(shadows = [BusyTTS::class])
    fun readingAloud() {
        // Makes Simplified Chinese available to the shadow engine, so the app can pick it as its
        // language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        // Comment mode is on, so replies are read after each header's body.
        MyPref.setPref(FPreference.PREF_ENABLE_COMMENT, true)
        wifi()
        // The controller is kept so the test can pause and resume the activity later.
        val ctl = Robolectric.buildActivity(AMain::class.java).setup()
        val main = ctl.get()
        settle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Calls the init listener by hand with SUCCESS, so the app treats its engine as ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        main._myTTS.queue(headerId(101))
        main._myTTS.queue(headerId(102))
        idle()
        // Trims and drops empty utterances, and turns any "dd/dd dd:dd" time into "T". The
        // expected order then does not depend on the actual times of the test data.
        val s = tts.spokenTextList.map { it.trim() }.filter { it.isNotEmpty() }.map { if (it.matches(Regex("\\d\\d/\\d\\d \\d\\d:\\d\\d"))) "T" else it }
        // Index of the second header's title; everything from the first header must come before
        // it.
        val b = s.indexOf("图书馆延长夜间开放时间")
        assertEquals(listOf("城市公园周末开放新步道", "来源：", "新华社", "T", "新建的湖边步道全长三公里，本周六起向市民开放。",
            "管理处表示，步道沿途设有休息亭和饮水点。"), s.subList(0, 6))
        val replies = listOf("小李", "老张", "路人乙").map { s.indexOf(it) }
        assertEquals(listOf("评论", "小李", "T", "希望多装几盏路灯。"), s.subList(replies[0] - 1, replies[0] + 3))
        // The three replies of the first header come after its six opening utterances, in order,
        // and before the second header starts.
        assertTrue(6 <= replies[0] && replies[0] < replies[1] && replies[1] < replies[2] && replies[2] < b)
        assertEquals(listOf("图书馆延长夜间开放时间", "来源：", "中央社", "T", "市图书馆自下月起每晚开放至十点。"), s.subList(b, b + 5))
        assertTrue(s.indexOf("书虫") > b)
        val h102 = headerId(102)
        // Removes the mime-0 article rows of header 102's replies. The queue is then checked for
        // moving past a header without that content.
        DB.sql().execSQL("DELETE FROM ${TblArticle._T} WHERE ${TblArticle._mime}=0 AND ${TblArticle._reply_id} IN " +
            "(SELECT ${TableDef._ID} FROM ${TblReply._T} WHERE ${TblReply._header_id}=$h102)")
        main._myTTS.queue(headerId(101))
        // While busy, queued headers wait for onDone. Clearing the flag before idle lets the queue
        // move past 102 and speak 101 again.
        BusyTTS.busy = true
        main._myTTS.queue(h102)
        main._myTTS.queue(headerId(101))
        BusyTTS.busy = false
        // Marks where the new speech starts, so only text spoken after this point is checked.
        val n = tts.spokenTextList.size
        idle()
        assertTrue("城市公园周末开放新步道" in tts.spokenTextList.drop(n))
        // With continue-reading at its default, pausing the activity must not stop speech.
        ctl.pause()
        assertFalse(tts.isStopped)
        ctl.resume()
        // Stop from the drawer halts the engine, and queuing a header afterwards starts it again.
        nav(main, R.id.nav_stopreading)
        assertTrue(tts.isStopped)
        main._myTTS.queue(headerId(102))
        assertFalse(tts.isStopped)
        // With continue-reading turned off, a pause now stops speech.
        MyPref.setPref(FPreference.PREF_TTS_CONTINUE, false)
        ctl.pause()
        assertTrue(tts.isStopped)
    }

    // Job 19: with file mode on an uncaught exception is kept in its own log file and the previous handler runs.
    @Test
    fun crashLogKeptAndChained() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // File mode must be on for the crash to be written to its own file.
        LogDog.fileMode(true)
        crashes.clear()
        // The uncaught handlers run on the dying thread before it ends, so join() is enough to
        // wait for both the log file and the recorder.
        val t = Thread { throw IllegalStateException("boom in worker") }
        t.start()
        t.join()
        assertEquals("boom in worker", crashes.single().message)
        // The crash file is named <packageName>.txt.<something>.txt, which keeps it apart from the
        // running log file.
        val kept = logDir().listFiles()!!.filter { it.name.startsWith(app.packageName + ".txt.") && it.name.endsWith(".txt") }
        assertEquals(1, kept.size)
        assertTrue(kept[0].readText().contains("IllegalStateException: boom in worker"))
    }

    // DB rules: deleteHeader, deleteCategory (bookmarks kept) and resetCategory, with image files.
    @Test
    fun deleteHeaderCategoryAndReset() {
        wifi()
        startMain()
        settle()
        // A second category is refreshed directly, adding headers 103 and 104 next to 101 and 102
        // from the first.
        val cat2 = category("/breaking/index.html")
        CategoryRefresher(cat2, null).run(false)
        settle()
        val h101 = headerId(101); val h102 = headerId(102); val h103 = headerId(103); val h104 = headerId(104)
        val files101 = imageFiles(h101); val files102 = imageFiles(h102); val files103 = imageFiles(h103)
        assertEquals(3, files101.size)
        assertTrue((files101 + files102 + files103).all { it.exists() })
        DB.deleteHeader(h101)
        assertEquals(TblHeader.STATUS_DELETED, status(h101))
        assertEquals(0, count(TblReply, "${TblReply._header_id}=$h101"))
        // No article may be left whose reply row is gone.
        assertEquals(0, count(TblArticle, "${TblArticle._reply_id} NOT IN (SELECT ${TableDef._ID} FROM ${TblReply._T})"))
        assertTrue(files101.none { it.exists() } && files102.all { it.exists() })
        // Bookmarks 104 directly in the table, so deleteCategory can be checked to keep bookmarked
        // headers.
        DB.sql().execSQL("UPDATE ${TblHeader._T} SET ${TblHeader._status}=${TblHeader.STATUS_BOOKMARKED} WHERE ${TableDef._ID}=$h104")
        DB.deleteCategory(cat2)
        // deleteCategory marks its unbookmarked header as deleted, keeps the bookmarked one, and
        // leaves header 102 of the other category ready.
        assertEquals(listOf(TblHeader.STATUS_DELETED, TblHeader.STATUS_BOOKMARKED, TblHeader.STATUS_READY), listOf(h103, h104, h102).map { status(it) })
        assertEquals(0, count(TblReply, "${TblReply._header_id}=$h103"))
        assertTrue(count(TblReply, "${TblReply._header_id}=$h104") > 0)
        assertTrue(files103.none { it.exists() } && files102.all { it.exists() })
        // Reset removes the deleted row of this category outright (-1), but keeps the bookmark and
        // header 101 from the other category.
        DB.resetCategory(cat2)
        assertEquals(-1, status(h103))
        assertEquals(TblHeader.STATUS_BOOKMARKED, status(h104))
        assertEquals(TblHeader.STATUS_DELETED, status(h101))
    }

    // DB rule: autoClean marks headers older than keep-days, drops their files, removes deleted rows past keep-days+2.
    @Test
    fun autoCleanByKeepDays() {
        wifi()
        startMain()
        settle()
        CategoryRefresher(category("/breaking/index.html"), null).run(false)
        settle()
        // Taken once, so every age below is measured from the same instant.
        val now = System.currentTimeMillis()
        // Moves a header's time back by age and can also set its status: 102 to four days old, 103
        // to six, and 104 to six days old but bookmarked.
        fun set(nid: Int, age: Long, st: Int? = null) = DB.sql().execSQL("UPDATE ${TblHeader._T} SET ${TblHeader._time}=${now - age}" +
            (if (st == null) "" else ", ${TblHeader._status}=$st") + " WHERE ${TableDef._ID}=${headerId(nid)}")
        set(102, 4 * day)
        set(103, 6 * day)
        set(104, 6 * day, TblHeader.STATUS_BOOKMARKED)
        val h101 = headerId(101); val h102 = headerId(102); val h103 = headerId(103)
        val files101 = imageFiles(h101); val files102 = imageFiles(h102)
        assertTrue(files101.isNotEmpty() && files102.isNotEmpty())
        // Expected outcome: fresh 101 stays ready, 102 is marked deleted and loses its replies and
        // files, 103 is removed, and bookmarked 104 survives its age.
        DB.autoClean()
        assertEquals(TblHeader.STATUS_READY, status(h101))
        assertEquals(TblHeader.STATUS_DELETED, status(h102))
        assertEquals(-1, status(h103))
        assertEquals(TblHeader.STATUS_BOOKMARKED, status(headerId(104)))
        assertEquals(0, count(TblReply, "${TblReply._header_id} IN ($h102,$h103)"))
        assertTrue(files101.all { it.exists() } && files102.none { it.exists() })
    }

    // Util rules: extractTime and getTimestamp on the site and code formats, one-digit hour, slashes, times and seconds kept, no match.
    @Test
    fun timeParsing() {
        // Both sides are parsed in the default time zone, so epoch millis can be compared
        // directly.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        fun t(s: String) = f.parse(s)!!.time
        // extractTime finds a full date-time inside other text, accepts slashes and a one-digit
        // hour, and returns 0 when the year or seconds are missing.
        assertEquals(t("2017-12-15 13:24:05"), Util.extractTime("发表于 2017-12-15 13:24:05 回复"))
        assertEquals(t("2017-12-15 13:24:05"), Util.extractTime("2017/12/15 13:24:05"))
        assertEquals(t("2017-12-15 09:05:03"), Util.extractTime("(2017-12-15 9:05:03)"))
        assertEquals(0L, Util.extractTime("12-15 13:24"))
        // getTimestamp takes dashed or month/day/year dates, with or without a time. A missing
        // time means midnight, missing seconds mean :00, text after the time is ignored, and
        // unmatched text gives 0.
        assertEquals(t("2017-12-15 13:24:00"), Util.getTimestamp("2017-12-15 13:24"))
        assertEquals(t("2017-12-15 09:05:00"), Util.getTimestamp("2017-12-15 9:05)"))
        assertEquals(t("2017-12-15 00:00:00"), Util.getTimestamp("12/15/17"))
        assertEquals(t("2017-12-15 13:24:05"), Util.getTimestamp("2017-12-15 13:24:05"))
        assertEquals(t("2017-12-15 13:24:00"), Util.getTimestamp("12/15/17 13:24"))
        assertEquals(t("2017-12-15 13:24:05"), Util.getTimestamp("12/15/2017 13:24:05"))
        assertEquals(t("2017-12-15 00:00:00"), Util.getTimestamp("2017-12-15"))
        assertEquals(0L, Util.getTimestamp("昨天"))
    }
}
