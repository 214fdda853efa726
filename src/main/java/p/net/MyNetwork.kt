/*
 * Holds the app's shared OkHttpClient with persistent cookies: myInit creates it, httpClient hands
 * it out and myClose drops it. freshHttpClient builds a separate client with no cookie jar. Both
 * clients pass through the same toSite rewrite and allow at most 5 concurrent requests.
 * isConnected decides from the active network and user preferences whether a given kind of
 * download may run now.
 */
package p.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import p.app.PApp
import p.common.LogDog
import p.common.MyPref
import p.cookie.PersistentCookieJar
import p.cookie.cache.SetCookieCache
import p.cookie.persistence.SharedPrefsCookiePersistor
import p.ui.FPreference

object MyNetwork {
    const val HREF = "href"
    const val ABSHREF = "abs:href"
    const val USER_AGENT = "User-Agent"
    const val Referer = "Referer"

    const val TAG = "MyNetwork"
    const val USER_AGENT_MOZILLA = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1"
    /**
     * Null before myInit and after myClose; httpClient throws NullPointerException in that state.
     */
    private var _httpClient : OkHttpClient? = null

    fun myInit(context: Context) {
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
        _httpClient = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .toSite()
                .build()

        // The dispatcher limit caps asynchronous calls running at once on this client.
        _httpClient!!.dispatcher().maxRequests = 5
    }

    fun myClose() {
        _httpClient = null
    }

    fun httpClient(): OkHttpClient {
        return _httpClient!!
    }

    fun freshHttpClient(): OkHttpClient {
        // Without a cookie jar OkHttp sends and stores no cookies, and this client has its own
        // dispatcher, so its limit is counted apart from the shared one.
        val client = OkHttpClient.Builder()
                .toSite()
                .build()
        client.dispatcher().maxRequests = 5
        return client
    }

    /**
     * With the system property SITE set (e.g. http://127.0.0.1:8080), every request goes to that
     * address instead, path and query kept; unset, nothing changes.
     */
    const val SITE = "p.net.site"

    private fun OkHttpClient.Builder.toSite(): OkHttpClient.Builder {
        val site = System.getProperty(SITE)?.let { HttpUrl.parse(it) } ?: return this
        return addInterceptor { chain ->
            val url = chain.request().url().newBuilder()
                    .scheme(site.scheme()).host(site.host()).port(site.port()).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
    }

    const val CHECK_TEXT: Int = 1
    const val CHECK_IMAGE: Int = 2
    const val CHECK_INPLACE_IMAGE: Int = 3

    fun isConnected(checkType: Int): Boolean {
        // Throws if PApp._instance has not been set.
        val cm: ConnectivityManager = PApp._instance!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ret: NetworkInfo? = cm.getActiveNetworkInfo()
        if (ret == null) {
            LogDog.i(TAG, "Network null")
            return false
        }
        // No network, neither connected nor connecting, and still connecting all give false.
        if (!ret.isConnectedOrConnecting()) {
            LogDog.i(TAG, "Network not connected")
            return false
        }
        if (!ret.isConnected()) {
            LogDog.i(TAG, "Network connecting but not connected")
            return false
        }

        // Defaults allow text on mobile, background images on Wi-Fi but not on mobile, and allow
        // on-demand images. Other network types and unknown checkType values pass.
        when (checkType) {
            // On mobile, text is blocked only if PREF_MOBILE_TEXT (default true) is off.
            CHECK_TEXT -> { if ((ret.getType() == ConnectivityManager.TYPE_MOBILE) && !MyPref.getPref(FPreference.PREF_MOBILE_TEXT, true))
                return false
            }
            CHECK_IMAGE -> {
                // Background images on mobile need PREF_MOBILE_IMAGE, which defaults to false.
                if ((ret.getType() == ConnectivityManager.TYPE_MOBILE) && !MyPref.getPref(FPreference.PREF_MOBILE_IMAGE, false))
                    return false
                if ((ret.getType() == ConnectivityManager.TYPE_WIFI) && !MyPref.getPref(FPreference.PREF_WIFI_IMAGE, true))
                    return false

            }
            CHECK_INPLACE_IMAGE -> {
                // On-demand images are checked against their own preferences, both defaulting to
                // true.
                if ((ret.getType() == ConnectivityManager.TYPE_MOBILE) && !MyPref.getPref(FPreference.PREF_MOBILE_IMAGE_ON_DEMAND, true))
                    return false
                if ((ret.getType() == ConnectivityManager.TYPE_WIFI) && !MyPref.getPref(FPreference.PREF_WIFI_IMAGE_ON_DEMAND, true))
                    return false

            }
        }
        // if we got thru all these steps, it's ready
        return true;
    }
}
