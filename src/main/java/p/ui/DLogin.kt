/*
 * Collects a user name and password, pre-filled from preferences, and runs a Login task in the
 * background against the URL of the newest stored news header. A progress dialog is shown while
 * the task runs. _callback dismisses it and either reports failure, leaving this dialog open for
 * another try, or greets the user and closes the dialog. The change button clears saved cookies
 * when the client's cookie jar is a PersistentCookieJar, and it empties both fields.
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
import p.cookie.PersistentCookieJar
import p.data.DB
import p.data.TableDef
import p.data.TblCategory
import p.data.TblHeader
import p.net.MyNetwork
import p.net_local.Login

class DLogin(context: Context) : Dialog(context)
{
	private val _context = context
	private var _progress:DProgress? = null

	private val _loginClicked = object : View.OnClickListener
	{
		override fun onClick(v: View?)
		{
			val uname = findViewById<EditText>(R.id.edit_uname)
			// Each empty field stops here with its own toast before any database or network work.
			if( uname.length() == 0 )
			{
				Util.showToast(R.string.e_uname)
				return
			}
			val passwd = findViewById<EditText>(R.id.edit_passwd)
			if( passwd.length() == 0 )
			{
				Util.showToast(R.string.e_passwd)
				return
			}
			// This takes the highest header id among news categories; with none, MAX gives NULL,
			// read as 0, and login is refused.
			val lastHeaderId =
				DB.getLongMinus1(TblHeader, "MAX(${TableDef._ID})",
					"""${TblHeader._category_id} IN
					| ( SELECT ${TableDef._ID} FROM ${TblCategory._T}
					|  WHERE ${TblCategory._type}=${TblCategory.CTYPE_NEWS} ) """.trimMargin())
			if( lastHeaderId <= 0L )
			{
				Util.showToast(R.string.e_login_no_header)
				return
			}
			// This header's URL is the address passed to Login below.
			val url = DB.getString(TblHeader, TblHeader._url, lastHeaderId)

			val message = _context.getString(R.string.login_progress)
			// Kept in a field so _callback can dismiss it when the task reports back.
			_progress = DProgress(_context, message)
			_progress!!.show()

			Login( findViewById<EditText>(R.id.edit_uname).text.toString(),
				findViewById<EditText>(R.id.edit_passwd).text.toString(),
				url!!, _callback
			).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}
	/**
	 * Receives the result code from Login; any code other than RESULT_FAILURE counts as success.
	 */
	private val _callback = { hrCode:Int ->
		_progress?.dismiss()
		_progress = null
		if( hrCode == Login.RESULT_FAILURE ) Util.showToast(R.string.e_login)
		else
		{
			Util.showToast(R.string.login_welcome)
			dismiss()
		}
	}

	init
	{
		setContentView(R.layout.d_login_native)

		findViewById<Button>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				dismiss()
			}
		})
		findViewById<Button>(R.id.btn_change).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?)
			{
				(MyNetwork.httpClient().cookieJar() as? PersistentCookieJar)?.clear()
				findViewById<EditText>(R.id.edit_uname).setText("")
				findViewById<EditText>(R.id.edit_passwd).setText("")
			}
		})
		findViewById<Button>(R.id.btn_login).setOnClickListener(_loginClicked)

		findViewById<EditText>(R.id.edit_uname).setText(MyPref.getPref(FPreference.PREF_USERNAME, ""))
		findViewById<EditText>(R.id.edit_passwd).setText(MyPref.getPref(FPreference.PREF_PASSWORD, ""))
	}
}
