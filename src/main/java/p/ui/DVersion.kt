package p.ui

import android.app.Dialog
import android.content.Context

/**
 * Shows one announcement layout. The listener, when given, runs once the dialog is dismissed,
 * however it was closed.
 */
class DVersion(context: Context, layout: Int, listener: (() -> Unit)?) : Dialog(context) {

    init {
        setTitle(R.string.app_name)
        setContentView(layout)
        if (listener != null) setOnDismissListener { listener() }
    }
}
