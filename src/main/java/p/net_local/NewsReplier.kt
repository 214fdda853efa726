/*
 * Posts a reply to a news item on a background thread and reports RESULT_SUCCESS or RESULT_FAILURE
 * to the callback. It reads the saved credentials from preferences and the item and target ids
 * from the database, then sends them as a form post. The post counts as successful only when the
 * returned page contains the app's post_done string. Any exception along the way becomes a
 * failure.
 */
package p.net_local

import android.os.AsyncTask
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.Request
import p.app.PApp
import p.common.LogDog
import p.common.MyPref
import p.data.DB
import p.data.TblHeader
import p.data.TblReply
import p.net.MyNetwork
import p.ui.FPreference
import p.ui.R

class NewsReplier(
        private val _headerId: Long,
        private val _replyId: Long,
        private val _reply: String,
        private val _callback: (Int) -> Unit
) : AsyncTask<Void, Void, Void>() {

    companion object {
        const val RESULT_SUCCESS = 1
        const val RESULT_FAILURE = 2

        const val TAG = "NewsReplier"
        const val POST_URL = "https://news.toutiaoabc.com/newspark/index.php?act=doreply"
    }

    private var _result: Int = 0

    override fun doInBackground(vararg params: Void?): Void? {
        LogDog.i(TAG, "Replying $_headerId")
        try {
            val _username = MyPref.getPref(FPreference.PREF_USERNAME, "")
            val _password = MyPref.getPref(FPreference.PREF_PASSWORD, "")
            val nid = DB.getIntMinus1(TblHeader, TblHeader._nid, _headerId)
            // A _replyId of 0 means the reply goes to the news item itself, so torid is sent as 0
            // without a lookup. Otherwise the rid is read from that reply's row.
            val rid =
                    if (_replyId == 0L) 0
                    else DB.getIntMinus1(TblReply, TblReply._rid, _replyId)
            // The reply is encoded as GBK and added with addEncoded, so FormBody sends those bytes
            // unchanged, while FormBody encodes the remaining fields itself.
            val encoded_reply = URLEncoder.encode(_reply, "GBK")
            val formBody = FormBody.Builder()
                    .addEncoded("r_content", encoded_reply)
                    .add("nid", nid.toString())
                    .add("torid", rid.toString())
                    .add("rename", "0")
                    .add("username", _username)
                    .add("password", _password)
                    .build()
            // The Referer points at the reply page for the same nid.
            val request = Request.Builder().url(POST_URL)
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .addHeader(MyNetwork.Referer, "${NewsReplyRefresher.REPLY_URL_PREFIX}${nid}")
                    .post(formBody)
                    .build()
            MyNetwork.httpClient().newCall(request).execute().apply {
                if (isSuccessful) {
                    val ret = body()!!.bytes().toString(Charsets.UTF_8)
                    // The match is a substring found after position 0 in the UTF-8 decoded body.
                    // Any other response body is logged and counts as a failure.
                    _result = if (ret.indexOf(PApp._instance!!.getString(R.string.post_done)) > 0) RESULT_SUCCESS else {
                        LogDog.e(TAG, "Unknown response: $ret")
                        RESULT_FAILURE
                    }
                } else {
                    close()
                    _result = RESULT_FAILURE
                }
            }
        } catch (e: Exception) {
            LogDog.e(TAG, e.message)
            _result = RESULT_FAILURE
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        LogDog.i(TAG, "onPostExecute")
        _callback(_result)
    }

}
