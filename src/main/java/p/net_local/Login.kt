/*
 * Signs a user in over HTTP on a background thread and reports RESULT_SUCCESS or RESULT_FAILURE to
 * the callback. doInBackground first runs verify. Only when verify does not find the user does it
 * post the credentials with login and then run verify again, saving the username and password to
 * preferences if both succeed. After a successful post, login also requests every iframe on the
 * returned page. onPostExecute passes the stored result to the callback on the main thread.
 */
package p.net_local

import android.os.AsyncTask
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import p.common.LogDog
import p.common.MyPref
import p.net.MyNetwork
import p.ui.FPreference

class Login(
        private val _username: String,
        private val _password: String,
        private val _referer: String,
        private val _callback: (Int) -> Unit
) : AsyncTask<Void, Void, Void>() {

    private var _result = RESULT_SUCCESS

    companion object {
        const val RESULT_SUCCESS = 1
        const val RESULT_FAILURE = 2

        const val TAG = "Login"
        const val LOGIN_URL = "https://home.6park.com/index.php?app=login&act=dologin"
        const val VERIFY_URL = "https://news.toutiaoabc.com/newspark/index.php?app=news&act=logininfo"
    }

    override fun doInBackground(vararg params: Void?): Void? {

        try {
            // If the verification page already contains the username, no login post is sent and
            // the preferences are left unchanged.
            if (verify(false)) {
                LogDog.i(TAG, "Skip login")
                _result = RESULT_SUCCESS
            } else if (login() && verify(true)) {
                // Credentials are saved only after verify confirms the login, so a failed attempt
                // never overwrites the stored ones.
                MyPref.setPref(FPreference.PREF_USERNAME, _username)
                MyPref.setPref(FPreference.PREF_PASSWORD, _password)
                _result = RESULT_SUCCESS
            } else {
                _result = RESULT_FAILURE
            }
        } catch (e: IOException) {
            LogDog.e(TAG, e.message)
            _result = RESULT_FAILURE
        }

        return null
    }

    private fun login(): Boolean {
        LogDog.i(TAG, "login...")
        // The username is percent-encoded as GBK and passed through addEncoded, so FormBody sends
        // those bytes unchanged. The password goes through add, so FormBody encodes it itself.
        val encoded_username = URLEncoder.encode(_username, "GBK")
        val formBody = FormBody.Builder()
                .addEncoded("username", encoded_username)
                .add("password", _password)
                .build()
        val request = Request.Builder().url(LOGIN_URL)
                .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                .addHeader(MyNetwork.Referer, _referer)
                .post(formBody)
                .build()
        MyNetwork.httpClient().newCall(request).execute().apply {
            if (isSuccessful) {
                LogDog.i(TAG, "Login successful")
            } else {
                LogDog.e(TAG, "Login failed")
                close()
                return false
            }
            // This is reached only for a successful response: the whole body is decoded as UTF-8
            // and scanned for iframes.
            val homepage = body()!!.bytes().toString(Charsets.UTF_8)
            val iframes = Jsoup.parse(homepage).select("iframe")
            // A page without iframes is logged in full but still counts as a successful login.
            if (iframes.size == 0) {
                LogDog.e(TAG, "no iframe found")
                LogDog.i(TAG, homepage)
            }
            // Each frame is requested with the login URL as its Referer. For example, a src
            // containing the news host after position 0 is executed and closed before the loop
            // continues, while any other src is enqueued.
            iframes.forEach {
                val frameurl = it.attr("src")
                LogDog.i(TAG, "request frame $frameurl")
                val req = Request.Builder().url(frameurl)
                        .addHeader(MyNetwork.Referer, LOGIN_URL)
                        .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                        .build()
                val rsp = MyNetwork.httpClient().newCall(req)
                // frames on the news host are fetched synchronously, the others in the background
                if (frameurl.indexOf("news.toutiaoabc.com") > 0) {
                    rsp.execute().apply {
                        if (!isSuccessful)
                            LogDog.e(TAG, "return code ${code()}")
                        close()
                    }
                } else {
                    // Enqueued calls are not awaited, so their outcome never changes the value
                    // login returns.
                    rsp.enqueue(DummyCallback())
                }
            }
        }
        return true
    }

    /**
     * Returns true only when the username appears in the body after its first character.
     * afterLogin only decides whether a miss is logged together with the full body.
     */
    private fun verify(afterLogin: Boolean): Boolean {
        LogDog.i(TAG, "Verifying...")
        val request = Request.Builder().url(VERIFY_URL)
                .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                .addHeader(MyNetwork.Referer, _referer)
                .build()
        MyNetwork.httpClient().newCall(request).execute().apply {
            if (isSuccessful) {
                val rsp = body()!!.bytes().toString(Charsets.UTF_8)
                if (rsp.indexOf(_username) > 0) {
                    return true
                } else {
                    if (afterLogin) {
                        LogDog.e(TAG, "received javascript:$rsp")
                    }
                }
            } else {
                LogDog.e(TAG, "response code: ${code()}")
                close()
            }
        }
        return false
    }

    override fun onPostExecute(result: Void?) {
        _callback(_result)
    }

    /**
     * Used for the background frame requests: it logs each outcome and closes any response it
     * receives.
     */
    private class DummyCallback : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            LogDog.e(TAG, "Failure for ${call?.request()?.url()} ${e?.message}")
        }

        override fun onResponse(call: Call?, response: Response?) {
            LogDog.e(TAG, "Received ${call?.request()?.url()} code ${response?.code()}")
            response?.close()
        }

    }

}
