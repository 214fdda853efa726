/*
 * Sends a like for one stored reply to the remote site on a background thread and, when the server
 * answers with a non-negative count, writes that count back into the reply's row. doInBackground
 * reads the reply's remote id and its header's nid from the database. It then sends a GET whose
 * Referer is that nid's reply-list page and parses the response body as an integer. result is set
 * only in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
 * thread.
 */
package p.net_local

import android.content.ContentValues
import android.os.AsyncTask
import okhttp3.Request
import p.common.LogDog
import p.data.DB
import p.data.TableDef
import p.data.TblHeader
import p.data.TblReply
import p.net.MyNetwork

class NewsReplyLiker(private val replyId: Long, private val callback: (Int) -> Unit): AsyncTask<Void, Void, Void>() {

    companion object {
        const val TAG = "NewsReplyLiker"
        const val URL_PREFIX = "https://news.toutiaoabc.com/newspark/index.php?app=news&act=dolike&rid="
        const val RESULT_SUCCESS = 1
        const val RESULT_FAILURE = 2
    }
    /**
     * Stays 0 until doInBackground runs; every path through it then sets RESULT_SUCCESS or
     * RESULT_FAILURE.
     */
    private var result = 0
    override fun doInBackground(vararg params: Void): Void? {
        val rid = DB.getIntMinus1(TblReply, TblReply._rid, replyId)
        val headerId = DB.getLongMinus1(TblReply, TblReply._header_id, replyId)
        val nid = DB.getIntMinus1(TblHeader, TblHeader._nid, headerId)

        LogDog.i(TAG, "dolike for rid=" + rid+", replyId="+replyId)
        try {
            // Throwing here sends a non-positive remote id to the catch block, so the callback
            // gets RESULT_FAILURE without any network call.
            if (rid <= 0) {
                throw Exception("rid <= 0")
            }

            val request = Request.Builder()
                    .url("$URL_PREFIX${rid}")
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .addHeader(MyNetwork.Referer, NewsReplyRefresher.REPLY_URL_PREFIX+nid)
                    .build()
            val client = MyNetwork.httpClient()
            val resp = client.newCall(request).execute()

            if (resp.isSuccessful) {
                val responseBody = resp.body()!!.bytes()
                var responseBodyString = String(responseBody)
                LogDog.i(TAG, "response: " + responseBodyString)
                // The body must be a plain integer such as "17"; any other text makes parseInt
                // throw and the task reports failure, and a negative number is also treated as
                // failure.
                val count = Integer.parseInt(responseBodyString)
                if (count < 0) {
                    result = RESULT_FAILURE
                } else {
                    val cv = ContentValues()
                    cv.put(TblReply._thumbup, count)
                    // Only the row whose _ID equals replyId is changed; a body of "5" sets its
                    // _thumbup to 5.
                    DB.sql().update(TblReply._T, cv, TableDef._ID + "=" + replyId, null)
                    result = RESULT_SUCCESS
                }
            } else {
                LogDog.e(TAG, "response code is " + resp.code())
                resp.close()
                result = RESULT_FAILURE
            }
        } catch (ex:Exception) {
            LogDog.e(TAG, ex.message)
            result = RESULT_FAILURE
        }
        return null
    }

    /**
     * Runs after doInBackground finishes, so callback always receives the final result code.
     */
    override fun onPostExecute(thisAlwaysNull: Void?) {
        callback(result)
    }

}
