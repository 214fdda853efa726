package p.cookie.persistence

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Keeps cookies in a preferences file of their own, one entry per domain, path and name. Each
 * value is a URL of the cookie's domain, a space, then the cookie in Set-Cookie form, which
 * Cookie.parse reads back with its domain, host-only flag, path and expiry (to the second).
 */
class SharedPrefsCookiePersistor(context: Context) {
    companion object {
        private const val PREFS_NAME = "cookies"
    }

    private val _prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Entries that no longer parse are skipped; expired ones are returned and left to the jar.
    fun loadAll(): List<Cookie> {
        val cookies = ArrayList<Cookie>()
        for (value in _prefs.all.values) {
            val cookie = decode(value as? String ?: continue)
            if (cookie != null) cookies.add(cookie)
        }
        return cookies
    }

    fun saveAll(cookies: Collection<Cookie>) {
        if (cookies.isEmpty()) return
        val editor = _prefs.edit()
        for (cookie in cookies) editor.putString(key(cookie), encode(cookie))
        editor.apply()
    }

    // Removes whatever is stored under each cookie's domain, path and name.
    fun removeAll(cookies: Collection<Cookie>) {
        if (cookies.isEmpty()) return
        val editor = _prefs.edit()
        for (cookie in cookies) editor.remove(key(cookie))
        editor.apply()
    }

    fun clear() {
        _prefs.edit().clear().apply()
    }

    private fun key(cookie: Cookie) = "${cookie.domain()}|${cookie.path()}|${cookie.name()}"

    // The host of the URL stands for the domain, which a host-only cookie's string leaves out.
    private fun encode(cookie: Cookie) =
            "${if (cookie.secure()) "https" else "http"}://${cookie.domain()}/ $cookie"

    private fun decode(value: String): Cookie? {
        val space = value.indexOf(' ')
        if (space < 0) return null
        val url = HttpUrl.parse(value.substring(0, space)) ?: return null
        return Cookie.parse(url, value.substring(space + 1))
    }
}
