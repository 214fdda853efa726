package p.cookie.cache

import okhttp3.Cookie

/**
 * Cookies held in memory, one per name, domain and path: a newer cookie with the same three
 * replaces the older one. Not thread-safe; PersistentCookieJar locks around it.
 */
class SetCookieCache : Iterable<Cookie> {
    private val _cookies = LinkedHashMap<String, Cookie>()

    fun addAll(cookies: Collection<Cookie>) {
        for (cookie in cookies) _cookies["${cookie.domain()}|${cookie.path()}|${cookie.name()}"] = cookie
    }

    fun clear() {
        _cookies.clear()
    }

    // Its remove() drops the cookie from the cache.
    override fun iterator(): MutableIterator<Cookie> = _cookies.values.iterator()
}
