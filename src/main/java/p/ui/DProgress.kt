/*
 * A dialog that shows one message, which its owner can replace while a task runs.
 */
package p.ui

import android.app.Dialog
import android.content.Context
import android.widget.TextView

class DProgress(context: Context, message: String) : Dialog(context) {

    init {
        setTitle(R.string.app_name)
        setContentView(R.layout.d_progress)
        findViewById<TextView>(R.id.tv_message).text = message
        // The back key and outside touches cannot close it, so only the owner's dismiss() does.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setMessage(text: String) {
        findViewById<TextView>(R.id.tv_message).text = text
    }
}
