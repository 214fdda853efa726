/*
 * Lets the user write a reply to a header and sends it through a chain of tasks, each started from
 * the previous task's callback: a login with the saved username and password against the header's
 * URL, then posting the text, then refreshing the header's replies. One DProgress dialog stays up
 * for the whole chain, and its message changes at each step. Any failure shows a toast and closes
 * only the progress dialog, so this dialog stays open with the typed text. Only a completed
 * refresh closes this dialog and passes the header id to the caller's callback.
 */
package p.ui

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.Button
import android.widget.EditText
import p.common.MyPref
import p.common.Util
import p.data.DB
import p.data.TblHeader
import p.data.TblReply
import p.net_local.Login
import p.net_local.NewsReplier
import p.net_local.NewsReplyRefresher

class DNewsReply(
    context: Context,
    headerId: Long,
    replyId: Long,
    callback: (headerId: Long) -> Unit
) : Dialog(context) {

    private var _progress: DProgress? = null
    private var _text: String? = null
    private val _headerId = headerId
    private val _replyId = replyId
    private val _callback = callback


    /**
     * This is the last step of the chain. It closes both dialogs before reporting, so the caller
     * sees this dialog already dismissed.
     */
    private val _refreshCallback: (Long) -> Unit = {
        _progress?.dismiss()
        _progress = null
        dismiss()
        _callback(_headerId)
    }

    private val _postCallback: (Int) -> Unit = { ret ->
        // 1: reply was posted
        if (ret == NewsReplier.RESULT_SUCCESS) {
            _progress?.setMessage(context.getString(R.string.post_refreshing))
            NewsReplyRefresher(_headerId, _refreshCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            Util.showToast(R.string.e_post)
            _progress?.dismiss()
            _progress = null
        }
    }

    private val _loginCallback: (Int) -> Unit = { ret ->
        // 2: login failed
        if (ret == Login.RESULT_FAILURE) {
            Util.showToast(R.string.e_login)
            _progress?.dismiss()
            _progress = null
        } else {
            _progress?.setMessage(context.getString(R.string.post_sending))

            // _text was set by the post click before the login started, so it holds the checked,
            // non-blank text here.
            NewsReplier(_headerId, _replyId, _text!!, _postCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private val _postClicker = View.OnClickListener {
        _text = findViewById<EditText>(R.id.edit_text).text.toString()
        // Blank or whitespace-only text is rejected before any progress dialog or task is created.
        if (_text.isNullOrBlank()) {
            Util.showToast(R.string.e_msgbody)
        } else {
            _progress =
                DProgress(
                    context,
                    context.getString(R.string.login_progress)
                )
            _progress!!.show()
            val url = DB.getString(TblHeader, TblHeader._url, _headerId)
            val un = MyPref.getPref(FPreference.PREF_USERNAME, "")
            val pw = MyPref.getPref(FPreference.PREF_PASSWORD, "")
            Login(un, pw, url!!, _loginCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }


    init {
        setTitle(R.string.app_name)
        setContentView(R.layout.d_news_reply)

        // A positive replyId means the user is answering a specific reply. The text is prefilled
        // as head + floor value + tail plus a newline; for example, floor 5 gives head, "5", tail.
        if (_replyId > 0) {
            val head = context.getString(R.string.post_floor_p1)
            val body = DB.getIntMinus1(TblReply, TblReply._floor, _replyId)
            val tail = context.getString(R.string.post_floor_p2)
            findViewById<EditText>(R.id.edit_text).setText("$head$body$tail\n")
        }

        findViewById<Button>(R.id.btn_post).setOnClickListener(_postClicker)
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }
}
