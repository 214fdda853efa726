/*
 * Downloads one category's list page and inserts a WAITING header row for each new link on it. The
 * page URL comes from the category's _ename column, prefixed with URL_PREFIX_NEWS unless it is
 * already absolute, and the page is decoded as UTF-8 for news categories and as GBK for all
 * others. List items are walked from last to first, and an item is skipped if it has no link, if
 * its URL is already stored, or if it is older than the keep-days limit when _forceGetAll is
 * false. Errors are only logged, and the callback receives the category id in every case.
 */
package p.net_local

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteConstraintException
import android.os.AsyncTask
import java.nio.charset.Charset
import okhttp3.Request
import org.jsoup.Jsoup
import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TblCategory
import p.data.TblHeader
import p.net.MyNetwork
import p.ui.FPreference

/**
 * Refresh one category
 */
class ListRefresher(private val _categoryId : Long,
                    private val _callback: ((Long) -> Unit)?,
                    private val _forceGetAll : Boolean)
    : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg p0: Void): Void? {

        // With the default of 3 keep-days the cutoff is now minus 4 days, one day more than the
        // setting.
        val limitDate = System.currentTimeMillis() -
                ((MyPref.getPref(FPreference.PREF_KEEP_DAYS, 3)+1) * Util.MILLISECONDS_PER_DAY)

        // The category row must have a non-null _ename, because this read happens outside the try
        // block.
        var broadUrl = DB.getString(TblCategory, TblCategory._ename, _categoryId)!!
        val type = DB.getIntMinus1(TblCategory, TblCategory._type, _categoryId)

        // An absolute value is used as is, while a value such as "/list" becomes URL_PREFIX_NEWS +
        // "/list".
        var listUrl = if (broadUrl.startsWith("http://") ||
                broadUrl.startsWith("https://"))
            broadUrl else URL_PREFIX_NEWS + broadUrl

        LogDog.i(TAG, TAG + ": start " + listUrl)
        try {
            val request = Request.Builder().url(listUrl)
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .build()
            val client = MyNetwork.httpClient()
            val response = client.newCall(request).execute()
            // Without a body the exception is only logged, and no header rows are added.
            if (response.body() == null) throw Exception("Empty body")

            val html = response.body()!!.bytes()
            var enc = if (type == TblCategory.CTYPE_NEWS) "UTF-8" else "GBK"
            val document = Jsoup.parse(String(html, Charset.forName(enc)), listUrl)
            var cv = ContentValues()
            val elements = document.select("div#main_right > div#d_list > ul > li")

            for (e in elements.reversed()) {
                // Each return@run acts as a continue and skips only the current item.
                run {
                    //process in reverse order

                    var a = e.select("a").first()
                    if (a == null) {
                        LogDog.i(TAG, "a not found in li")
                        //ok no a, no biggie, throw this li out
                        return@run
                    }
                    val head_url = a.attr(MyNetwork.ABSHREF)

                    // The URL is escaped before it is placed in the SQL, and any existing row with
                    // the same URL causes the item to be skipped.
                    val found = DB.getIntMinus1(TblHeader, "COUNT(*)",
                            TblHeader._url + " = " + DatabaseUtils.sqlEscapeString(head_url))
                    if (found > 0) {
                        //already downloaded
                        return@run
                    }

                    cv.clear()
                    val title = a.text()
                    cv.put(TblHeader._title, title)
                    cv.put(TblHeader._url, head_url)

                    var index = head_url.indexOf("nid=")

                    //fall back to tid when there is no nid
                    if (index <= 0) {
                        index = head_url.indexOf("tid=")
                    }

                    // Index 0 also counts as not found. For example, "...?nid=12345&p=2" gives 12345:
                    // the digits after the four-character key are parsed.
                    if (index > 0) {
                        // If no digits follow the key, or the number is too large for an Int,
                        // parseInt throws, and the outer catch then ends the whole loop.
                        val nid = Integer.parseInt(head_url.substring(index + 4).takeWhile { it.isDigit() })
                        cv.put(TblHeader._nid, nid)
                    } else {
                        LogDog.e(TAG, "nid not found:" + head_url)
                    }

                    // Items without a date element are inserted anyway and get no _time, because
                    // the age check applies only to dated items.
                    var i = e.select("i").first()
                    if (i != null) {
                        val `when` = Util.getTimestamp(i.text())
                        // With _forceGetAll set, old items are inserted too.
                        if (!_forceGetAll && `when` < limitDate) {
                            //it's been few days, don't care it
                            return@run
                        }
                        cv.put(TblHeader._time, `when`)
                    } else {
                        LogDog.e(TAG,"i for date not found in li")
                    }

                    cv.put(TblHeader._category_id, _categoryId)
                    cv.put(TblHeader._hot, false)
                    cv.put(TblHeader._imagebad, 0)
                    cv.put(TblHeader._imagegood, 0)
                    cv.put(TblHeader._imagepending, 0)
                    // Every new header starts as WAITING with zeroed image counters.
                    cv.put(TblHeader._status, TblHeader.STATUS_WAITING)
                    cv.put(TblHeader._source, "")

                    // A constraint violation, such as a duplicate that slips past the COUNT check,
                    // is logged, and the loop moves on to the next item.
                    try {
                        DB.sql().insertOrThrow(TblHeader._T, null, cv)
                    } catch (ex: SQLiteConstraintException) {
                        LogDog.i(TAG, "duplicate: $title")
                    }

                }//run{}
            }//for
        } catch (e: Exception) {
            // Rows inserted before the error stay in place, and the remaining items are not
            // processed.
            LogDog.e(TAG, e.message)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        // The callback runs even when the refresh failed, so it cannot tell success from failure.
        _callback?.invoke(_categoryId)
    }

    companion object {
        const val TAG = "ListRefresher"

        const val URL_PREFIX_NEWS = "http://news.6park.com"
    }
}
