/*
 * Fetches one header's page, decodes it as GBK, and stores its first matching content block as
 * reply floor 1 of that header. The reply row is inserted first so that its id can be passed to
 * the listener through startReply before HtmlParser parses the element. On success the header
 * becomes READY, and on any exception it becomes ERROR. The optional callback then receives the
 * header id on the main thread.
 */
package p.net_local

import android.content.ContentValues
import android.os.AsyncTask
import java.nio.charset.Charset
import okhttp3.Request
import org.jsoup.Jsoup
import p.common.LogDog
import p.data.DB
import p.data.TableDef
import p.data.TblHeader
import p.data.TblReply
import p.net.HtmlParser
import p.net.MyHtmlListener
import p.net.MyNetwork

class BBSHeaderRefresher(private val _headerId: Long,
                         private val _callback: ((Long) -> Unit)?)
    : AsyncTask<Void, Void, Void>() {

    /**
     * The listener is shared with the parser and receives the target header and reply ids through
     * startReply before each parse.
     */
    private val _htmlListener: MyHtmlListener = MyHtmlListener()
    private val _parser: HtmlParser = HtmlParser(_htmlListener, null)

    override fun doInBackground(vararg p0: Void): Void? {
        val cvContent = ContentValues()
        try {
            // A missing URL throws at once, so the header is marked ERROR without any request.
            val url = DB.getString(TblHeader, TblHeader._url, _headerId)
                    ?: throw Exception("url is empty for $_headerId")
            val request = Request.Builder().url(url)
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .build()
            val client = MyNetwork.httpClient()
            val response = client.newCall(request).execute()
            // The status code is not checked here, and the bytes are decoded as GBK whatever
            // charset the server declares.
            val html = response.body()!!.bytes()
            // The page URL is given as the base URI so that Jsoup can resolve relative links.
            val document = Jsoup.parse(String(html, Charset.forName("GBK")), url)

            //only get the first pre
            val first = document
                    .select("table > tbody > tr > td.show_content > pre")
                    .first()

            // cvContent is shared by the insert and both status updates, so it is cleared before
            // each use.
            cvContent.clear()
            cvContent.put(TblReply._header_id, _headerId)
            cvContent.put(TblReply._floor, "1")
            cvContent.put(TblReply._time, System.currentTimeMillis())
            // The new reply starts with all image counters at zero.
            cvContent.put(TblReply._imagepending, 0)
            cvContent.put(TblReply._imagebad, 0)
            cvContent.put(TblReply._imagegood, 0)
            // insertOrThrow raises on failure, which sends control to the catch block and marks
            // the header ERROR.
            val replyId = DB.sql().insertOrThrow(TblReply._T, null, cvContent)
            // startReply must come before parse so that parsed content is tied to this header and
            // reply.
            _htmlListener.startReply(_headerId, replyId)
            _parser.parse(first)

            cvContent.clear()
            cvContent.put(TblHeader._status, TblHeader.STATUS_READY)
            DB.sql().update(TblHeader._T, cvContent, TableDef._ID + '=' + _headerId, null)
        } catch (e: Exception) {
            LogDog.e(TAG, "error: " + e.message)

            cvContent.clear()
            cvContent.put(TblHeader._status, TblHeader.STATUS_ERROR)
            DB.sql().update(TblHeader._T, cvContent, TableDef._ID + '=' + _headerId, null)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        _callback?.invoke(_headerId)

    }

    companion object {
        const val TAG = "NewsHeaderRefresher"
    }
}
