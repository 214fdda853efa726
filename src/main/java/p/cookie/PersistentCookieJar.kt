package p.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import p.cookie.cache.SetCookieCache
import p.cookie.persistence.SharedPrefsCookiePersistor

/**
 * Holds every cookie in the cache and the persistent ones in the persistor too, so those survive
 * a restart: the stored cookies are loaded when the jar is built. Expired cookies are dropped
 * from both when a request is prepared.
 */
class PersistentCookieJar(
        private val _cache: SetCookieCache,
        private val _persistor: SharedPrefsCookiePersistor
) : CookieJar {

    init {
        _cache.addAll(_persistor.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        _cache.addAll(cookies)
        // A session or already expired cookie also takes the place of a stored one with the same
        // domain, path and name, so that stored one is removed.
        val now = System.currentTimeMillis()
        val (kept, dropped) = cookies.partition { it.persistent() && it.expiresAt() >= now }
        _persistor.saveAll(kept)
        _persistor.removeAll(dropped)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expired = ArrayList<Cookie>()
        val matching = ArrayList<Cookie>()
        val iterator = _cache.iterator()
        while (iterator.hasNext()) {
            val cookie = iterator.next()
            if (cookie.expiresAt() < now) {
                expired.add(cookie)
                iterator.remove()
            } else if (cookie.matches(url)) {
                matching.add(cookie)
            }
        }
        _persistor.removeAll(expired)
        return matching
    }

    // Forgets every cookie, the stored ones too.
    @Synchronized
    fun clear() {
        _cache.clear()
        _persistor.clear()
    }
}
