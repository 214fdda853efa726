/*
 * Exercises reading articles under Robolectric with native graphics. It covers the header list
 * with its marks, ad and promo rows, the article view with its images and replies, the article
 * menu, the full-screen image viewer and the share buttons. Each UI test starts AMain against the
 * site from AppTest and reaches rows through row(). It then checks views, toasts, started intents
 * and database rows. Rows are inserted straight into the tables where a case needs exact data. The
 * adapters, downloaders and HtmlParser are also driven directly to pin their layout and counting
 * rules.
 */
package p

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.gms.ads.AdView
import java.io.File
import java.util.Locale
import org.jsoup.Jsoup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import p.common.MyPref
import p.common.TouchImageView
import p.common.Util
import p.data.*
import p.net.HeaderImageDownloader
import p.net.HtmlParser
import p.net.OneImageDownloader
import p.ui.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArticleTest : AppTest() {
    private lateinit var main: AMain
    private val title = "城市公园周末开放新步道"
    // Layouts of the promo rows; any of them is accepted in a promo slot.
    private val promos = setOf(R.layout.s_tyhistory, R.layout.s_sixcolor, R.layout.s_tychina, R.layout.s_tyglobal, R.layout.s_tyliterature)

    private fun rv() = main.findViewById<RecyclerView>(R.id.rv)
    private fun lm() = rv().layoutManager as LinearLayoutManager
    private fun vh(pos: Int) = rv().findViewHolderForAdapterPosition(pos)!!
    // Scrolls pos to the top and settles, so image loads and binding finish, then returns the
    // bound row's view.
    private fun row(pos: Int): View { lm().scrollToPositionWithOffset(pos, 0); settle(); return vh(pos).itemView }
    private fun txt(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    // The resource id the image's drawable was created from, as Robolectric records it, or 0 when
    // there is no drawable.
    private fun res(v: View?) = (v as ImageView).drawable?.let { shadowOf(it).createdFromResId } ?: 0
    // The resolved value of a theme attribute; here it is a colour, compared with backgrounds and
    // text colours.
    private fun attr(a: Int) = TypedValue().also { main.theme.resolveAttribute(a, it, true) }.data
    // Settles for up to 100 rounds until c holds, then asserts c, so a timeout fails the test.
    private fun waitFor(c: () -> Boolean) { var n = 0; while (!c() && n++ < 100) settle(); assertTrue(c()) }
    // Takes the next started activity, which must be a chooser, and returns the intent it wraps;
    // each call consumes one start.
    private fun chooser(): Intent {
        val c = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, c.action)
        return c.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }
    private fun streams(i: Intent) = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // Saving and sharing need the storage permission and mounted external storage.
    private fun allowFiles() {
        shadowOf(main.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }
    // Strings are stored as text and every other value as a long, so Int and Long values can be
    // mixed.
    private fun insert(table: String, vararg kv: Pair<String, Any>) = DB.sql().insert(table, null, ContentValues().apply {
        for ((k, v) in kv) if (v is String) put(k, v) else put(k, (v as Number).toLong())
    })
    // A nanoTime suffix keeps the URLs distinct. Rows are READY and returned in insertion order,
    // so the last id is the newest header.
    private fun addHeaders(cat: Long, n: Int) = (1..n).map {
        insert(TblHeader._T, TblHeader._category_id to cat, TblHeader._url to "http://h.example/$cat/${System.nanoTime()}",
            TblHeader._title to "H$it", TblHeader._source to "S", TblHeader._time to System.currentTimeMillis(),
            TblHeader._status to TblHeader.STATUS_READY)
    }
    private fun setHeader(id: Long, col: String, v: Int) = DB.sql().execSQL("UPDATE ${TblHeader._T} SET $col=$v WHERE _id=$id")
    // The good, bad and pending image counters of a header or a reply; TblHeader's column names
    // are used for both tables.
    private fun counts(t: TableDef, id: Long) = listOf(TblHeader._imagegood, TblHeader._imagebad, TblHeader._imagepending).map { DB.getIntMinus1(t, it, id) }

    // Job 5: header rows show their fields, marks and colours, an ad after every 15 headers, and a tap opens the article.
    @Test
    fun browseHeaders() {
        MyPref.setPref(MyAds.PREF_MYAD_START, System.currentTimeMillis() - 1000)
        wifi(); main = startMain(); settle()
        val ids = addHeaders(1, 30)
        setHeader(ids[29], TblHeader._status, TblHeader.STATUS_WAITING)
        setHeader(ids[28], TblHeader._status, TblHeader.STATUS_BOOKMARKED)
        setHeader(ids[27], TblHeader._sticky, 1)
        setHeader(ids[26], TblHeader._read, 1)
        // The drawer row tagged 1 is category 1, where the new headers went.
        drawer(main).first { it.tag == 1L }.performClick()
        settle()
        // The 30 new headers, newest first, fill rows 0–14 and 16–30 around the ad at 15. A promo
        // sits at 31 and the site's park article at 32, for 34 rows in all.
        assertEquals(34, rv().adapter!!.itemCount)
        // Row 0 is ids[29], set to WAITING; rows 1–3 are the bookmarked, sticky and read headers
        // in turn.
        assertEquals(attr(R.attr.colorBackWaiting), (row(0).background as ColorDrawable).color)
        assertEquals(R.drawable.bookmark, res(row(1).findViewById(R.id.iv_bookmark)))
        assertEquals(R.drawable.ding, res(row(2).findViewById(R.id.iv_sticky)))
        assertEquals(attr(R.attr.colorRead), row(3).findViewById<TextView>(R.id.tv_title).currentTextColor)
        assertTrue(row(15) is AdView)
        row(31)
        assertTrue(vh(31).itemViewType in promos)
        val h = row(32)
        val time = Util.getTimeString(DB.getLongMinus1(TblHeader, TblHeader._time, headerId(101)))
        // Expected counters for the site's article: 3 good, 0 bad and 0 pending images.
        assertEquals(listOf(title, "新华社", time, "3", "0", "0"),
            listOf(R.id.tv_title, R.id.tv_user, R.id.tv_time, R.id.tv_image_good, R.id.tv_image_bad, R.id.tv_image_pending).map { txt(h, it) })
        assertEquals(attr(R.attr.colorBackReady), (h.background as ColorDrawable).color)
        assertEquals(attr(R.attr.colorUnread), h.findViewById<TextView>(R.id.tv_title).currentTextColor)
        // An unmarked header shows neither icon, so res() yields 0 for each.
        assertEquals(0, res(h.findViewById(R.id.iv_bookmark)) + res(h.findViewById(R.id.iv_sticky)))
        h.performClick(); settle()
        assertTrue(main.getCurrentFragment() is FArticle)
        assertEquals(title, txt(row(0), R.id.tv_htitle))
    }

    // Job 6: article body, image states, replies, on-open download and the saved reading position.
    @Test
    fun readArticle() {
        // Comments on, so replies are listed; on-demand images are off on Robolectric's default
        // mobile network, and the image at row 5 is expected to be queueing.
        MyPref.setPref(FPreference.PREF_ENABLE_COMMENT, true)
        MyPref.setPref(FPreference.PREF_MOBILE_IMAGE_ON_DEMAND, false)
        main = startMain(); settle()
        row(0).performClick(); settle()
        assertEquals(title, txt(row(0), R.id.tv_htitle))
        assertEquals(R.layout.s_share, vh(1).itemViewType)
        assertEquals("管理处表示，步道沿途设有休息亭和饮水点。", txt(row(3), R.id.tv_atext).trim())
        assertEquals(R.drawable.img_queueing, res(row(5)))
        val reply = row(9)
        // Reply row 9 holds floor, user and thumb-up count, all trimmed because floors are padded.
        assertEquals(listOf("3", "小李", "1"), listOf(R.id.tv_floor, R.id.tv_user, R.id.tv_thumbup).map { txt(reply, it).trim() })
        assertTrue(txt(reply, R.id.tv_time).matches(Regex("\\d\\d/\\d\\d \\d\\d:\\d\\d")))
        assertEquals("说得好，支持一下。", txt(row(12), R.id.tv_atext).trim())
        // The position to come back to; it must be past the top for the restore to prove anything.
        val first = lm().findFirstVisibleItemPosition()
        main.onBackPressed(); settle()
        MyPref.setPref(FPreference.PREF_MOBILE_IMAGE_ON_DEMAND, true)
        row(0).performClick(); settle()
        // Reopening the same article toasts the anchor message and opens at the same first visible
        // row.
        assertEquals(main.getString(R.string.article_anchor), toast())
        assertTrue(first > 0)
        assertEquals(first, lm().findFirstVisibleItemPosition())
        main.onBackPressed(); settle()
        // The second header is opened once; its first image must already be on disk, with the
        // row's tag holding the file's path.
        row(1).performClick()
        settle()
        val shown = row(3).tag as String?
        assertTrue(shown != null && File(shown).exists())
    }

    // Job 6: a reply whose first article is an image, left above it and scrolled back to, gets the image when it arrives.
    @Test
    fun replyImageArrivesAfterScrollingUp() {
        MyPref.setPref(FPreference.PREF_WIFI_IMAGE_ON_DEMAND, false)
        wifi(); main = startMain(); settle()
        val hid = headerId(101)
        // A new reply whose first article is a pending image, followed by ten text articles.
        val rid = insert(TblReply._T, TblReply._header_id to hid, TblReply._floor to "    4", TblReply._time to 0, TblReply._imagepending to 1)
        val img = insert(TblArticle._T, TblArticle._reply_id to rid, TblArticle._sequence to 1, TblArticle._mime to 2,
            TblArticle._text to "http://img.example.com/pics/tiny.png", TblArticle._imagestatus to TblArticle.IMAGESTATUS_PENDING)
        repeat(10) { insert(TblArticle._T, TblArticle._reply_id to rid, TblArticle._sequence to it + 2, TblArticle._mime to 0, TblArticle._text to "t") }
        // A separate adapter over the same header finds pos, the first image row that comes right
        // after a reply row.
        val a = AdpArticle(main, hid).apply { requery() }
        val pos = (1 until a.itemCount).first { a.getItemViewType(it) == R.layout.r_article_image && a.getItemViewType(it - 1) == R.layout.r_reply }
        // The saved position is one past the first visible row: _read = pos + 1 opens the article
        // with pos at the top, as the next assertion checks.
        setHeader(hid, TblHeader._read, pos + 1)
        row(0).performClick(); settle()
        assertEquals(pos, lm().findFirstVisibleItemPosition())
        // Scrolls up one, so the reply row is at the top before the image arrives.
        row(pos - 1)
        MyPref.setPref(FPreference.PREF_WIFI_IMAGE_ON_DEMAND, true)
        // Runs the header's image download on this thread, then expects the row to show the stored
        // file, named P followed by the article id.
        HeaderImageDownloader(hid).run(); settle()
        assertEquals(File(Util.getStorage(), "P$img.png").path, row(pos).tag)
    }

    // Job 7: bookmark, comment-mode gates, refresh replies, login gate, speech, favorites and trash.
    @Test
    fun articleMenu() {
        // Chinese must be available for the speech step; the speech engine's init callback is
        // fired by hand below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        wifi(); main = startMain(); settle()
        val hid = headerId(101)
        row(0).performClick(); settle()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        menu(main, R.string.op_bookmark)
        assertEquals(main.getString(R.string.op_bookmark_done), toast())
        // With comments off, refresh and comment each open a new DVersion instead of acting.
        menu(main, R.string.op_refresh_reply)
        val v1 = ShadowDialog.getLatestDialog()
        menu(main, R.string.op_comment)
        assertTrue(v1 is DVersion && ShadowDialog.getLatestDialog() is DVersion && v1 !== ShadowDialog.getLatestDialog())
        MyPref.setPref(FPreference.PREF_ENABLE_COMMENT, true)
        // Now the refresh runs, and its dialog has closed once it settles.
        menu(main, R.string.op_refresh_reply)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val a = rv().adapter!!
        val types = (0 until a.itemCount).map { a.getItemViewType(it) }
        // Every reply except one gets a reply row; the one left out is the floor-0 body, which is
        // shown as plain article rows (see articleViewList).
        assertEquals(DB.getIntMinus1(TblReply, "COUNT(*)", "${TblReply._header_id}=$hid") - 1, types.count { it == R.layout.r_reply })
        assertEquals(1, types.count { it == R.layout.s_replies_header })
        menu(main, R.string.op_comment)
        // Comment without a stored user name toasts; with one it opens DNewsReply.
        assertEquals(main.getString(R.string.e_not_login), toast())
        MyPref.setPref(FPreference.PREF_USERNAME, "读者甲"); MyPref.setPref(FPreference.PREF_PASSWORD, "secret1")
        menu(main, R.string.op_comment)
        assertTrue(ShadowDialog.getLatestDialog() is DNewsReply)
        ShadowDialog.getLatestDialog().dismiss()
        menu(main, R.string.op_speech)
        assertEquals(main.getString(R.string.op_speech_done), toast())
        assertTrue(title in shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // Favorites lists only the bookmarked article.
        nav(main, R.id.nav_favorite); settle()
        assertEquals(1, rv().adapter!!.itemCount)
        assertEquals(R.drawable.bookmark, res(row(0).findViewById(R.id.iv_bookmark)))
        row(0).performClick(); settle()
        val files = ArrayList<File>()
        // The local files of the image articles (mimes 1, 2, 3 and 5) are collected before
        // trashing, so their deletion can be checked.
        DB.query(TblArticle, "${TblArticle._reply_id} IN (SELECT _id FROM ${TblReply._T} WHERE ${TblReply._header_id}=$hid) AND ${TblArticle._mime} IN (1,2,3,5)")
            .use { while (it.moveToNext()) files.add(File(TblArticle.getLocalFileName(it))) }
        assertTrue(files.size == 3 && files.all { it.exists() })
        // Trash returns to the header list, empties it, deletes the replies and removes the image
        // files.
        menu(main, R.string.op_trash)
        assertEquals(main.getString(R.string.op_trash_done), toast())
        assertTrue(main.getCurrentFragment() is FHeader)
        assertEquals(0, rv().adapter!!.itemCount)
        assertEquals(0, DB.getIntMinus1(TblReply, "COUNT(*)", "${TblReply._header_id}=$hid"))
        assertTrue(files.none { it.exists() })
    }

    // Job 8: the viewer shows a bitmap zoomably or a GIF animated; Save copies it out, Share sends it.
    @Test
    fun imageViewer() {
        wifi(); main = startMain(); settle(); allowFiles()
        row(0).performClick(); settle()
        // Row 5 is a still image; row 7 below is a GIF.
        val png = viewer(5)
        assertTrue(png.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        val tiv = png.findViewById<TouchImageView>(R.id.tiv)
        waitFor { tiv.drawable != null }
        assertEquals(View.GONE, png.findViewById<View>(R.id.gif).visibility)
        // Save copies the viewer's local file into the green folder under the same name.
        val local = File(png.intent.getStringExtra(AImage.ARG_LOCAL_FILE)!!)
        val saved = File(Environment.getExternalStorageDirectory(), "green/" + local.name)
        // Clicking the view opens the DMenu that pick() chooses from.
        tiv.performClick(); pick(png, R.string.image_save)
        assertEquals("Exported as ${saved.path}", toast())
        assertArrayEquals(local.readBytes(), saved.readBytes())
        tiv.performClick(); pick(png, R.string.image_share)
        val c = shadowOf(png).nextStartedActivity
        val send = c.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "image/*"), listOf(c.action, send.action, send.type))
        // Share sends the exported copy, not the local file the viewer opened.
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val gif = viewer(7)
        val gv = gif.findViewById<ImageView>(R.id.gif)
        // For a GIF, the separate gif view is shown and the zoom view is hidden but keeps its
        // space.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(gv.visibility, gif.findViewById<View>(R.id.tiv).visibility))
        waitFor { gv.drawable is GifDrawable }
    }

    // Waits for the row's tag, the local file path, then taps the row and builds AImage from the
    // intent the tap started.
    private fun viewer(pos: Int): AImage {
        val iv = row(pos)
        waitFor { iv.tag != null }
        iv.performClick()
        val i = shadowOf(main).nextStartedActivity
        assertEquals(AImage::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(AImage::class.java, i).setup().get()
    }

    // Job 9: link, text, full and the three app-targeted shares start the expected choosers; without images, full is plain text and Weibo with no logo file sends the text alone.
    @Test
    fun shareFromArticle() {
        wifi(); main = startMain(); settle(); allowFiles()
        val hid = headerId(101)
        row(0).performClick(); settle()
        val bar = row(1)
        fun tap(id: Int) = bar.findViewById<View>(id).performClick()
        // Link share: plain text, with the title as subject and the header URL as body.
        tap(R.id.ib_share_l)
        chooser().let {
            assertEquals(listOf(Intent.ACTION_SEND, "text/plain", title), listOf(it.action, it.type, it.getStringExtra(Intent.EXTRA_SUBJECT)))
            assertEquals(DB.getString(TblHeader, TblHeader._url, hid), it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Text share; its body is kept to check the full share.
        tap(R.id.ib_share_t)
        val text = chooser().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(listOf(title, "新华社", "管理处表示").all { it in text })
        // Full share sends the article's three images with the same text.
        tap(R.id.ib_share)
        chooser().let {
            assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "image/*", 3), listOf(it.action, it.type, streams(it).size))
            assertEquals(text, it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Each app-targeted button asks for confirmation first; ok() checks the message and
        // accepts.
        tap(R.id.ib_wechat)
        ok(R.string.share_wechat)
        chooser().let { assertEquals("com.tencent.mm", it.`package`); assertTrue(title in it.getStringExtra(Intent.EXTRA_TEXT)!!) }
        // After the text, this button starts one image chooser per image, three in all.
        repeat(3) { chooser().let { assertEquals(listOf("image/*", "com.tencent.mm"), listOf(it.type, it.`package`)) } }
        tap(R.id.ib_weibo)
        ok(R.string.share_weibo)
        chooser().let {
            assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "com.sina.weibo", 3), listOf(it.action, it.`package`, streams(it).size))
            assertTrue(title in it.getStringExtra(Intent.EXTRA_TEXT)!!)
        }
        // This target is addressed by component, and its text travels in the Kdescription extra.
        tap(R.id.ib_moment)
        ok(R.string.share_moment)
        chooser().let {
            assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "com.tencent.mm.ui.tools.ShareToTimeLineUI", 3), listOf(it.action, it.component!!.className, streams(it).size))
            assertTrue(title in it.getStringExtra("Kdescription")!!)
        }
        // With the image rows deleted, full share falls back to a single plain-text send.
        DB.sql().execSQL("DELETE FROM ${TblArticle._T} WHERE ${TblArticle._mime} IN (1,2,3,5)")
        tap(R.id.ib_share)
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), chooser().let { listOf(it.action, it.type) })
        // With storage unmounted, the share carries no stream but still sends the text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        tap(R.id.ib_weibo)
        ok(R.string.share_weibo)
        chooser().let {
            assertNull(it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            assertTrue(title in it.getStringExtra(Intent.EXTRA_TEXT)!!)
        }
        // No start is left over, so every share above started exactly the choosers that were
        // consumed.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    // Checks the latest alert's message, presses its positive button and settles.
    private fun ok(message: Int) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(message), shadowOf(d).message.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    // AdpHeader: item count and ad slots with 30 and 31 headers, cached ad choice, and position-to-header mapping.
    @Test
    fun headerAdRows() {
        MyPref.setPref(MyAds.PREF_MYAD_START, System.currentTimeMillis() - 1000)
        main = startMain(); settle()
        val ids = addHeaders(3, 30)
        val a = AdpHeader(main, 3L, false) {}
        // Creates and binds a header holder at pos, then reads which header it shows.
        fun bound(pos: Int) = a.onCreateViewHolder(FrameLayout(main), R.layout.r_header).also { a.onBindViewHolder(it, pos) }._headerId
        // 30 headers plus an ad at 15 and a promo at 31 make 32 rows.
        assertEquals(32, a.itemCount)
        val types = (0 until 32).map { a.getItemViewType(it) }
        assertEquals(listOf(15, 31), types.indices.filter { types[it] != R.layout.r_header })
        assertEquals(R.layout.s_adview, types[15])
        // A second call returns the same promo layout, so the choice stays fixed for the slot.
        assertTrue(types[31] in promos && a.getItemViewType(31) == types[31])
        // Newest first: rows 0–14 are ids[29] down to ids[15], and the ad shifts the rest by one,
        // so row 16 is ids[14] and row 30 is the oldest, ids[0].
        assertEquals(listOf(ids[29], ids[15], ids[14], ids[0]), listOf(0, 14, 16, 30).map { bound(it) })
        val more = addHeaders(3, 1)
        // requery() returns the header count, 31, and the list grows to 33 rows; the new header
        // leads and the oldest moves to row 32.
        assertEquals(31, a.requery())
        assertEquals(33, a.itemCount)
        assertEquals(listOf(more[0], ids[0]), listOf(0, 32).map { bound(it) })
    }

    // AdpArticle: title and share first, one replies header, an ad before a reply only after 10 rows with 10 left.
    @Test
    fun articleViewList() {
        main = startMain(); settle()
        val hid = addHeaders(1, 1)[0]
        // Adds a reply with n text articles, each holding "t".
        fun reply(floor: String, n: Int) {
            val rid = insert(TblReply._T, TblReply._header_id to hid, TblReply._floor to floor, TblReply._time to 0)
            repeat(n) { insert(TblArticle._T, TblArticle._reply_id to rid, TblArticle._sequence to it + 1, TblArticle._mime to 0, TblArticle._text to "t") }
        }
        val a = AdpArticle(main, hid)
        // Requeries, then lists the type of every row.
        fun types() = a.requery().let { (0 until a.itemCount).map { a.getItemViewType(it) } }
        val t = R.layout.r_article_text
        val end = listOf(R.layout.s_share_with_reply, R.layout.s_adview)
        // The floor-0 reply is the article body: its texts follow the title and share rows, and
        // the list ends with the reply-share row and an ad.
        reply(TblReply.FLOOR_NEWS_0, 2)
        assertEquals(listOf(R.layout.s_title, R.layout.s_share, t, t) + end, types())
        // 25 replies with one article each, floors padded to five characters.
        for (f in 1..25) reply("%5d".format(f), 1)
        val pair = listOf(R.layout.r_reply, t)
        // After the body come an ad and the replies header, then 11 reply/text pairs, one ad, the
        // last 14 pairs and the end rows: 59 rows in all.
        assertEquals(listOf(R.layout.s_title, R.layout.s_share, t, t, R.layout.s_adview, R.layout.s_replies_header) +
            List(11) { pair }.flatten() + R.layout.s_adview + List(14) { pair }.flatten() + end, types())
    }

    // OneImageDownloader: success and failure counters, and .pic renamed by content to .jpg or .gif.
    @Test
    fun oneImageDownloader() {
        main = startMain(); settle()
        val hid = headerId(102)
        val rid = DB.getLongMinus1(TblReply, TableDef._ID, "${TblReply._header_id}=$hid")
        // The article already on this reply with mime 5, an image of unknown type.
        val jpeg = DB.getLongMinus1(TblArticle, TableDef._ID, "${TblArticle._reply_id}=$rid AND ${TblArticle._mime}=5")
        fun add(seq: Int, mime: Int, url: String) = insert(TblArticle._T, TblArticle._reply_id to rid, TblArticle._sequence to seq,
            TblArticle._mime to mime, TblArticle._text to url, TblArticle._imagestatus to TblArticle.IMAGESTATUS_PENDING)
        // Another unknown-type image whose content turns out to be a GIF, a missing PNG, and a URL
        // whose download is expected to fail.
        val gif = add(10, 5, "http://img.example.com/photo/7732")
        val gone = add(11, 2, "http://img.example.com/pics/gone.png")
        val qq = add(12, 1, "http://mmbiz.qpic.cn/mmbiz/x.jpg")
        val before = counts(TblHeader, hid) + counts(TblReply, rid)
        val done = ArrayList<Long>()
        // All four download at once, and each callback reports its article id.
        for (id in listOf(jpeg, gif, gone, qq)) OneImageDownloader(id) { done.add(it) }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        settle()
        assertEquals(setOf(jpeg, gif, gone, qq), done.toSet())
        // For the header and for the reply alike: good +2, bad +2, pending -4.
        assertEquals(listOf(2, 2, -4, 2, 2, -4), (counts(TblHeader, hid) + counts(TblReply, rid)).zip(before) { x, y -> x - y })
        val good = TblArticle.IMAGESTATUS_GOOD; val bad = TblArticle.IMAGESTATUS_BAD
        assertEquals(listOf(good, good, bad, bad), listOf(jpeg, gif, gone, qq).map { DB.getIntMinus1(TblArticle, TblArticle._imagestatus, it) })
        // The two successes take their mime from their content, 1 and 3, and are kept as .jpg and
        // .gif with no .pic file left.
        assertEquals(listOf(1, 3), listOf(jpeg, gif).map { DB.getIntMinus1(TblArticle, TblArticle._mime, it) })
        assertEquals(listOf(true, false, true, false), listOf("P$jpeg.jpg", "P$jpeg.pic", "P$gif.gif", "P$gif.pic").map { File(Util.getStorage(), it).exists() })
    }

    // HtmlParser: text runs, links, in-page anchors, iframes and images with the mime taken from the suffix.
    @Test
    fun htmlParser() {
        val out = ArrayList<String>()
        // Records each callback as a short tag, so the whole order can be compared as one list.
        val l = object : HtmlParser.Listener {
            override fun onText(text: String) { out.add("T:" + text.trim()) }
            override fun onImage(mime_type: Int, url: String) { out.add("I$mime_type:" + url.removePrefix("http://s.example/")) }
            override fun onURL(text: String, url: String) { out.add("U:$text|$url") }
            override fun onFinish() { out.add("F") }
        }
        // The base URI resolves relative links and image sources; the listener strips it from
        // image URLs.
        val doc = Jsoup.parse("""<div id="x"><p>One <b>bold</b> <a href="#n">note</a></p><p><a href="/l">Link</a></p>
            <p><img src="a.jpg"><img src="b.jpeg"><img src="c.png"><img src="d.gif"><img src="e"><img src="f.JPG"><img src="g.png?x=1"></p>
            <iframe src="https://www.youtube.com/embed/v"></iframe><iframe src="https://o.example/"></iframe>
            <a href="/i"><img src="h.gif"></a>Tail</div><div id="y"><img src="x.gif" data-src="y.jpg"></div>""", "http://s.example/")
        HtmlParser(l, null).parse(doc.getElementById("x")!!)
        // Inline runs and the in-page anchor merge into one text, and the relative link is
        // resolved. The mime comes from the suffix: jpg or jpeg 1, png 2, gif 3. Anything else (a
        // bare name, an upper-case suffix, a query) gives 5. One iframe becomes a labelled link
        // and the other gives nothing. An image inside a link reports only the image.
        assertEquals(listOf("T:One bold note", "U:Link|http://s.example/l", "I1:a.jpg", "I1:b.jpeg", "I2:c.png", "I3:d.gif",
            "I5:e", "I5:f.JPG", "I5:g.png?x=1", "U:Youtube video|https://www.youtube.com/embed/v", "I3:h.gif", "T:Tail", "F"), out)
        out.clear()
        // With data-src given, the image source is read from that attribute instead of src.
        HtmlParser(l, "data-src").parse(doc.getElementById("y")!!)
        assertEquals(listOf("I1:y.jpg", "F"), out)
    }
}
