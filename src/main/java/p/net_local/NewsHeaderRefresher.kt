/*
 * Downloads the article page for one stored header, records the source and time on the header row,
 * and stores the article body as a floor-zero reply. The URL is read from the header row. The page
 * is parsed with Jsoup, and the body section is passed to HtmlParser after the listener has been
 * given the new reply id through startReply. Success sets STATUS_READY. An error before the reply
 * storage step sets STATUS_ERROR. Afterwards the optional callback receives the header id on the
 * main thread.
 */
package p.net_local

import android.content.ContentValues
import android.os.AsyncTask
import okhttp3.Request
import org.jsoup.Jsoup
import p.common.LogDog
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblHeader
import p.data.TblReply
import p.net.HtmlParser
import p.net.MyHtmlListener
import p.net.MyNetwork

class NewsHeaderRefresher(
        private val _headerId: Long,
        private val _callback: ((Long) -> Unit)?
) : AsyncTask<Void, Void, Void>() {
    private val _htmlListener = MyHtmlListener()
    private val _parser = HtmlParser(_htmlListener, null)

    companion object {
        const val TAG = "NewsHeaderRefresher"
    }

    override fun doInBackground(vararg params: Void?): Void? {
        val _values = ContentValues()
        var url: String? = null
        var dump: String? = null
        try {
            url = DB.getString(TblHeader, TblHeader._url, _headerId)
                    ?: throw Exception("url is empty for $_headerId")
            val request = Request.Builder().url(url)
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .build()
            val body = MyNetwork.httpClient().newCall(request).execute().body()
                    ?: throw NullPointerException()
            dump = body.bytes().toString(Charsets.UTF_8)
            // Passing url as the base URI lets Jsoup resolve relative links against the page
            // address.
            val header = Jsoup.parse(dump, url)
            // The content container is looked up under either of two ids. If both are missing, the
            // page dump is logged while the exception is built, and the outer catch marks the
            // header as an error.
            val contentNode = header.select("div#mainContent > div#newscontent").first() ?:
            header.select("div#mainContent > div#newscontent_2").first()
            ?: throw Exception("newscontent or newscontent_2 not found").apply {
                LogDog.e(TAG, "error in html: $dump")
            }
            // Stays 0 when there is no first paragraph or it has three or fewer tokens, and that 0
            // is then stored as the reply time.
            var time: Long = 0
            // The first paragraph is split on spaces. Token 1 becomes the source, and token 2
            // without its first character plus token 3 form the time: for example, 'x src (d t'
            // gives the source 'src' and parses 'd t'. Any failure, including a missing fourth
            // token, falls back to the current time.
            contentNode.select("p").first()?.apply {
                val strings = this.text().split(" ")
                if (strings.size > 2) {
                    _values.put(TblHeader._source, strings[1])
                    time = try {
                        Util.getTimestamp("${strings[2].substring(1)} ${strings[3]}")
                    } catch (e: Exception) {
                        LogDog.i(TAG, "Error time format: ${this.text()}")
                        System.currentTimeMillis()
                    }
                    _values.put(TblHeader._time, time)
                    DB.sql().update(TblHeader._T, _values, TableDef._ID + "=" + _headerId, null)
                }
            }
            val showAll = contentNode.select("div#shownewsc").first() ?:
            throw Exception("shownewsc not found").apply {
                LogDog.e(TAG, "error in html: $dump")
            }
            // The same ContentValues object is reused, so it is cleared before switching from
            // header columns to reply columns.
            _values.clear()
            _values.put(TblReply._header_id, _headerId)
            _values.put(TblReply._floor, TblReply.FLOOR_NEWS_0)
            _values.put(TblReply._time, time)
            _values.put(TblReply._imagepending, 0)
            _values.put(TblReply._imagebad, 0)
            _values.put(TblReply._imagegood, 0)
            // failures while storing the content leave the header status untouched
            try {
                val replyId = DB.sql().insertOrThrow(TblReply._T, null, _values)
                _htmlListener.startReply(_headerId, replyId)
                _parser.parse(showAll)
                _values.clear()
                _values.put(TblHeader._status, TblHeader.STATUS_READY)
                DB.sql().update(TblHeader._T, _values, TableDef._ID + "=" + _headerId, null)
            } catch (e: Exception) {
                LogDog.e(TAG, "ignored header $_headerId: ${e.message}")
            }
        } catch (e: Exception) {
            LogDog.e(TAG, "error in header $_headerId: ${e.message}")
            LogDog.e(TAG, "url:" + url)
            LogDog.e(TAG, "dump html: $dump")
            _values.clear()
            _values.put(TblHeader._status, TblHeader.STATUS_ERROR)
            DB.sql().update(TblHeader._T, _values, TableDef._ID + "=" + _headerId, null)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        _callback?.invoke(_headerId)
    }
}
