/*
 * Drives the account and reply features end to end under Robolectric. Each UI test starts the main
 * activity against the site set up by AppTest, then taps through the drawer header, the article
 * list and the reply and login dialogs. It checks toasts, preferences, database rows and cookies.
 * Helpers find rows by title or floor, and scroll each wanted row into view so its holder is bound
 * before it is read. The last three tests drive Login, NewsReplyRefresher and PersistentCookieJar
 * directly; the jar runs over the real preferences file, so a second jar sees what the first one
 * saved.
 */
package p

import android.app.Dialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.net.ServerSocket
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import p.common.MyPref
import p.cookie.PersistentCookieJar
import p.cookie.cache.SetCookieCache
import p.cookie.persistence.SharedPrefsCookiePersistor
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblHeader
import p.data.TblReply
import p.net.MyNetwork
import p.net_local.Login
import p.net_local.NewsReplyRefresher
import p.ui.AMain
import p.ui.DLogin
import p.ui.DNewsReply
import p.ui.DVersion
import p.ui.FArticle
import p.ui.FPreference
import p.ui.R
import p.ui.VHArticle

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private val park = "城市公园周末开放新步道"
    /**
     * The latest dialog, of whatever class; callers cast it to the dialog the step should have
     * opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * With comments off, the user name opens DVersion instead of DLogin (see logInGates), so every
     * login and reply test starts this way; settling lets the first load finish before the list is
     * read.
     */
    private fun startWithComments(): AMain {
        MyPref.setPref(FPreference.PREF_ENABLE_COMMENT, true)
        MyPref.setPref(FPreference.PREF_MOBILE_IMAGE_ON_DEMAND, false)
        return startMain().also { settle() }
    }

    private fun tapUserName(main: AMain): Dialog {
        // Returns DLogin when comments are on and DVersion when they are off; the caller casts.
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.tv_username).performClick()
        return dialog()
    }

    /**
     * Only rows already laid out are searched, so the title must be on screen; the list returned
     * is the article fragment's own, after the open has settled.
     */
    private fun openArticle(main: AMain, title: String): RecyclerView {
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.tv_title)?.text.toString() == title }.performClick()
        settle()
        return (main.getCurrentFragment() as FArticle).view!!.findViewById(R.id.rv)
    }

    /**
     * The view type is the layout id. Each matching position is scrolled to the top and the looper
     * idled, so its holder exists before it is taken.
     */
    private fun rows(rv: RecyclerView, type: Int): List<VHArticle> = (0 until rv.adapter!!.itemCount)
        .filter { rv.adapter!!.getItemViewType(it) == type }.map {
            (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(it, 0)
            idle()
            rv.findViewHolderForAdapterPosition(it) as VHArticle
        }

    /**
     * Floors are stored right-aligned, as in "    1", so they are trimmed before comparing.
     */
    private fun floorRow(rv: RecyclerView, floor: String) =
        rows(rv, R.layout.r_reply).first { it._tv_floor!!.text.toString().trim() == floor }

    private fun login(d: Dialog, user: String, password: String) {
        d.findViewById<EditText>(R.id.edit_uname).setText(user)
        d.findViewById<EditText>(R.id.edit_passwd).setText(password)
        d.findViewById<View>(R.id.btn_login).performClick()
        settle()
    }

    /**
     * Maps the site's reply number to the local row id that the other DB lookups take.
     */
    private fun replyOf(rid: Int) = DB.getLongMinus1(TblReply, TableDef._ID, "${TblReply._rid}=$rid")


    /**
     * Cookies the app's client would send to the site; loadForRequest also evicts expired ones
     * along the way.
     */
    private fun siteCookies() =
        MyNetwork.httpClient().cookieJar().loadForRequest(HttpUrl.parse(site!!.baseUrl())!!)

    // Job 10: a thumb-up stores and shows the site's new count; a like the site refuses (reply it no longer knows) toasts.
    @Test
    fun likeReply() {
        val rv = openArticle(startWithComments(), park)
        // Read before the tap, because the site is expected to raise the count by exactly one.
        val before = floorRow(rv, "1")._tv_thumbup!!.text.toString().toInt()
        floorRow(rv, "1")._ib_thumbup!!.performClick()
        settle()
        assertEquals("${before + 1}", floorRow(rv, "1")._tv_thumbup!!.text.toString())
        assertEquals(before + 1, DB.getIntMinus1(TblReply, TblReply._thumbup, replyOf(9001)))
        // Renumbering reply 9003 to rid 1 makes the next like go out for a reply the site does not
        // know, so it is refused.
        DB.sql().execSQL("UPDATE ${TblReply._T} SET ${TblReply._rid}=1 WHERE ${TblReply._rid}=9003")
        floorRow(rv, "3")._ib_thumbup!!.performClick()
        settle()
        assertEquals("Failed to thumb up", toast())
    }

    // Job 11: Comment posts after logging in and the new reply appears; blank text toasts; ib_reply prefills the floor; a refused post toasts.
    @Test
    fun postReply() {
        MyPref.setPref(FPreference.PREF_USERNAME, "读者甲")
        MyPref.setPref(FPreference.PREF_PASSWORD, "secret1")
        val main = startWithComments()
        val rv = openArticle(main, park)
        menu(main, R.string.op_comment)
        val d = dialog() as DNewsReply
        // An empty body must toast and leave the dialog open for the next step.
        d.findViewById<View>(R.id.btn_post).performClick()
        assertEquals(str(R.string.e_msgbody), toast())
        // The nanoTime suffix makes the text unique, so the row found below can only be this post.
        val text = "新步道很好走 ${System.nanoTime()}"
        d.findViewById<EditText>(R.id.edit_text).setText(text)
        d.findViewById<View>(R.id.btn_post).performClick()
        settle()
        assertFalse(d.isShowing)
        assertTrue(rows(rv, R.layout.r_article_text).any { it._tv_atext!!.text.toString() == text })
        // Replying to floor 2 opens a new dialog whose body already holds the floor prefix.
        floorRow(rv, "2")._ib_reply!!.performClick()
        val r = dialog() as DNewsReply
        assertNotSame(d, r)
        assertEquals("回复 2 楼：\n", r.findViewById<EditText>(R.id.edit_text).text.toString())
        // A changed stored password makes the site refuse this post.
        MyPref.setPref(FPreference.PREF_PASSWORD, "changed")
        r.findViewById<View>(R.id.btn_post).performClick()
        settle()
        assertEquals(str(R.string.e_post), toast())
        // The latest dialog here is not r, so it was opened after r during the post; it must be
        // closed while r stays up for another try.
        assertTrue(r.isShowing && !dialog().isShowing)
    }

    // Job 12: wrong password toasts, the right one saves the account and welcomes; Change clears fields and cookies; no network toasts.
    @Test
    fun logIn() {
        val main = startWithComments()
        val d = tapUserName(main) as DLogin
        // A wrong password toasts and keeps the dialog open, so the same dialog is reused for the
        // next attempt.
        login(d, "读者甲", "wrong")
        assertEquals(str(R.string.e_login), toast())
        assertTrue(d.isShowing)
        login(d, "读者甲", "secret1")
        assertEquals(str(R.string.login_welcome), toast())
        assertFalse(d.isShowing)
        assertEquals("读者甲", MyPref.getPref(FPreference.PREF_USERNAME, ""))
        assertEquals("secret1", MyPref.getPref(FPreference.PREF_PASSWORD, ""))
        // A successful login leaves site cookies in the app's jar; Change must remove them again.
        assertTrue(siteCookies().isNotEmpty())
        val again = tapUserName(main)
        assertEquals("secret1", again.findViewById<EditText>(R.id.edit_passwd).text.toString())
        again.findViewById<View>(R.id.btn_change).performClick()
        assertEquals("", again.findViewById<EditText>(R.id.edit_uname).text.toString())
        assertEquals("", again.findViewById<EditText>(R.id.edit_passwd).text.toString())
        assertTrue(siteCookies().isEmpty())
        try {
            // ServerSocket(0) takes a free port and closes it at once, so the re-initialised
            // client points at an address where nothing listens, and the login fails.
            System.setProperty(MyNetwork.SITE, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            MyNetwork.myInit(app)
            login(again, "读者甲", "secret1")
            assertEquals(str(R.string.e_login), toast())
        } finally {
            // Restored in finally, so later tests get the real site address even if an assertion
            // above failed.
            System.setProperty(MyNetwork.SITE, site!!.baseUrl())
        }
    }

    // Job 12 gates: comment mode off shows the versions dialog; empty fields and no news header toast.
    @Test
    fun logInGates() {
        // No active network for the whole test.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = startMain()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        val announcement = dialog()
        val versions = tapUserName(main)
        assertNotSame(announcement, versions)
        // With comments off, the user name opens a new DVersion that contains the versions title.
        assertTrue(versions is DVersion && str(R.string.versions_title) in texts(versions.window!!.decorView))
        MyPref.setPref(FPreference.PREF_ENABLE_COMMENT, true)
        val d = tapUserName(main) as DLogin
        // The fields are checked in order: user name first, then password.
        login(d, "", "")
        assertEquals(str(R.string.e_uname), toast())
        login(d, "读者甲", "")
        assertEquals(str(R.string.e_passwd), toast())
        login(d, "读者甲", "secret1")
        // With both fields filled, no active network and no news header, the login is refused and
        // no user name is saved.
        assertEquals(str(R.string.e_login_no_header), toast())
        assertEquals("", MyPref.getPref(FPreference.PREF_USERNAME, ""))
    }

    // Login: with a live session a second Login succeeds without posting, so a wrong password is neither checked nor saved.
    @Test
    fun loginSkipsWhenVerified() {
        val results = ArrayList<Int>()
        // Login runs straight on the AsyncTask pool; the callback collects each result code.
        Login("读者甲", "secret1", "", { results.add(it) }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        settle()
        // The session from the first login is still live, so this run reports success even with a
        // wrong password.
        Login("读者甲", "wrong", "", { results.add(it) }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        settle()
        assertEquals(listOf(Login.RESULT_SUCCESS, Login.RESULT_SUCCESS), results)
        // The password is still the first one, so the second run neither checked nor stored its
        // input.
        assertEquals("secret1", MyPref.getPref(FPreference.PREF_PASSWORD, ""))
    }

    // NewsReplyRefresher: floors right-aligned in 5 chars, competitor phrase cut, a second refresh picks up another reader's like without duplicates.
    @Test
    fun replyRefresherRules() {
        startWithComments()
        val header = DB.getLongMinus1(TblHeader, TableDef._ID, "${TblHeader._nid}=101")
        // Floors are stored right-aligned in five characters.
        assertEquals("    1", DB.getString(TblReply, TblReply._floor, replyOf(9001)))
        assertEquals("    2", DB.getString(TblReply, TblReply._floor, replyOf(9002)))
        assertEquals("说得好，支持一下。", DB.getString(TblArticle, TblArticle._text, "${TblArticle._reply_id}=${replyOf(9002)}"))
        val replies = DB.getIntMinus1(TblReply, "COUNT(*)", "${TblReply._header_id}=$header")
        val articles = DB.getIntMinus1(TblArticle, "COUNT(*)", "")
        // A separate client likes reply 9001 on the site, as another reader would, and the
        // response body is the new count as plain text.
        val liked = MyNetwork.freshHttpClient().newCall(Request.Builder()
            .url("https://news.toutiaoabc.com/newspark/index.php?app=news&act=dolike&rid=9001").build())
            .execute().body()!!.string().toInt()
        // The refresh must take over that count and must add no duplicate replies or articles.
        NewsReplyRefresher(header, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        settle()
        assertEquals(liked, DB.getIntMinus1(TblReply, TblReply._thumbup, replyOf(9001)))
        assertEquals(replies, DB.getIntMinus1(TblReply, "COUNT(*)", "${TblReply._header_id}=$header"))
        assertEquals(articles, DB.getIntMinus1(TblArticle, "COUNT(*)", ""))
    }

    // Cookie jar: newer cookie replaces older, expired dropped, persistent ones survive a restart, session ones don't, clear() forgets all.
    @Test
    fun cookieJar() {
        val url = HttpUrl.parse("https://news.example.com/a")!!
        // Each jar gets a fresh cache but the same preferences file, so a new jar behaves like the
        // app after a restart.
        fun jar() = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(app))
        fun names(j: PersistentCookieJar) = j.loadForRequest(url).map { "${it.name()}=${it.value()}" }.toSet()
        fun c(s: String) = Cookie.parse(url, s)!!
        val first = jar()
        // a and b persist for an hour; s has no expiry, so it is a session cookie held only in
        // memory.
        first.saveFromResponse(url, listOf(c("a=1; Max-Age=3600"), c("b=1; Max-Age=3600"), c("s=1")))
        // a=2 replaces a, since both share domain, path and name. OkHttp treats Max-Age=0 as
        // already expired, so b is removed from storage and then dropped from the cache by the
        // next loadForRequest.
        first.saveFromResponse(url, listOf(c("a=2; Max-Age=3600"), c("b=; Max-Age=0")))
        assertEquals(setOf("a=2", "s=1"), names(first))
        val second = jar()
        // Only a=2 reached storage: s was session-only and b was removed.
        assertEquals(setOf("a=2"), names(second))
        second.clear()
        assertEquals(emptySet<String>(), names(second))
        // clear() also wiped the preferences file, so a jar built afterwards loads nothing.
        assertEquals(emptySet<String>(), names(jar()))
    }
}
