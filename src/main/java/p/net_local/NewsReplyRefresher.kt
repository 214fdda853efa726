/*
 * Downloads the reply-list page for one header's nid, parses each reply block with Jsoup, and
 * stores it as a TblReply row plus a text row in TblArticle that points to the new reply id. When
 * an insert hits a table constraint, nothing new is added, and only the like count of the matching
 * row (same header id and floor) is updated. A failure inside one reply is logged and skips just
 * that reply. A failure fetching or parsing the page ends the loop. The optional callback receives
 * headerId once the background work ends, whatever happened.
 */
package p.net_local

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.os.AsyncTask
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import p.app.PApp
import p.common.LogDog
import p.common.Util
import p.data.DB
import p.data.TblArticle
import p.data.TblHeader
import p.data.TblReply
import p.net.HtmlParser
import p.net.MyNetwork
import p.ui.R

class NewsReplyRefresher(private val headerId: Long, private val callback: ((headerId: Long) -> Unit)?): AsyncTask<Void, Void, Void>() {
    companion object {
        const val TAG = "NewsCommentRefresher"
        /**
         * NewsReplyLiker also uses this prefix plus the same nid as its Referer header.
         */
        const val REPLY_URL_PREFIX = "https://news.toutiaoabc.com/newspark/index.php?act=newsreply&nid="
    }

    override fun doInBackground(vararg params: Void): Void? {
        val nid = DB.getIntMinus1(TblHeader, TblHeader._nid, headerId)
        val url = "$REPLY_URL_PREFIX$nid"

        try {
            val request = Request.Builder().url(url)
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .build()
            val client = MyNetwork.httpClient()
            val resp = client.newCall(request).execute()
            val responseBody = resp.body()!!.bytes()
            var html = String(responseBody)
            val doc = Jsoup.parse(html, url)

            // Each direct child div of the element with id reply_list_all is treated as one reply.
            val listData = doc.select("div#reply_list_all > div")
            // A single ContentValues is reused; it is cleared before each reply, before the
            // article insert and before the constraint update, so no column from an earlier use
            // carries over.
            val cv = ContentValues()

            for (elt in listData) {
                var t: Element?
                var rid: String
                cv.clear()

                try {
                    cv.put(TblReply._header_id, headerId)

                    rid = elt.attr("id")
                    if (rid != null) {
                        // For an id like "rid_123456" the text after the last underscore, 123456,
                        // becomes _rid; without an underscore after position 0 the reply is stored
                        // without _rid, and non-numeric text throws and skips the reply.
                        val idx = rid.lastIndexOf("_") // rid_123456
                        if (idx > 0) {
                            rid = rid.substring(idx + 1)
                            cv.put(TblReply._rid, Integer.parseInt(rid))
                        } else {
                            LogDog.e(TAG, "rid unclear:" + rid)
                        }
                    } else {
                        LogDog.e(TAG, "rid not found")
                    }

                    // A reply without a floor element is skipped entirely through the outer
                    // per-reply catch.
                    t = elt.select("div.reply_auther_info > span.r_step > b > a").first()
                    if (t == null) {
                        throw Exception("Floor not found")
                    }
                    html = "     " + t.text()
                    // Prepending five spaces and keeping the last five characters gives, for
                    // example, "12" becoming "   12" and "123456" becoming "23456"; this exact
                    // string later selects the row in the constraint branch.
                    html = html.substring(html.length-5) // keep the last 5 chars, left-padded with spaces
                    cv.put(TblReply._floor, html)

                    t = elt.select("div.reply_auther_info > span.r_auther > a").first()
                    if (t != null) {
                        cv.put(TblReply._user, t.text())
                    } else {
                        LogDog.e(TAG, "User not found")
                    }

                    t = elt.select("div.reply_auther_info > span.r_date").first()
                    if (t != null) {
                        cv.put(TblReply._time, Util.extractTime(t.text()))
                    } else {
                        LogDog.e(TAG, "Time not found")
                    }

                    // like stays 0 when the count element is missing or empty; non-numeric text
                    // throws and skips the reply.
                    var like = 0
                    t = elt.select("div.reply_control > span > a > span").first()
                    if (t != null) {
                        if (t.text().length != 0) {
                            like = Integer.parseInt(t.text())
                        }
                    } else {
                        LogDog.e(TAG, "like not found")
                    }
                    cv.put(TblReply._thumbup, like)

                    cv.put(TblReply._imagebad, 0)
                    cv.put(TblReply._imagegood, 0)
                    cv.put(TblReply._imagepending, 0)

                    try {
                        // The returned row id becomes the article's _reply_id, and the reply text
                        // is stored as one text part with sequence 1.
                        val comment_id = DB.sql().insertOrThrow(TblReply._T, null, cv)

                        t = elt.select("div.reply_auther_content").first()
                        if (t != null) {
                            cv.clear()
                            cv.put(TblArticle._reply_id, comment_id)
                            cv.put(TblArticle._mime, HtmlParser.MIME_TYPE_TEXT)
                            cv.put(TblArticle._sequence, 1)
                            var content_text = t.text()

                            // strip out competitor ads
                            val competitor = PApp._instance!!.getString(R.string.app_competitor)
                            // Text from the first occurrence of the app_competitor string onward
                            // is dropped; an occurrence at index 0 leaves the text unchanged
                            // because the check requires adstart > 0.
                            val adstart = content_text.indexOf(competitor)
                            if (adstart > 0) {
                                content_text = content_text.substring(0, adstart)
                            }

                            cv.put(TblArticle._text, content_text)
                            DB.sql().insertOrThrow(TblArticle._T, null, cv)
                        } else {
                            LogDog.e(TAG, "reply content not found")
                        }
                    } catch (ise: SQLiteConstraintException) {
                        cv.clear()
                        cv.put(TblReply._thumbup, like)
                        DB.sql().update(TblReply._T, cv,
                                TblReply._header_id + "=" + headerId
                                        + " AND " + TblReply._floor + "=? ",
                                arrayOf(html))
                    }
                } catch (e: Exception) {
                    LogDog.e(TAG, e.message)
                }
            }
        } catch (e: Exception) {
            LogDog.e(TAG, e.message)
        }

        return null
    }

    override fun onPostExecute(result_always_null: Void?) {
        if (callback != null) {
            callback.invoke(headerId)
        }
    }
}
