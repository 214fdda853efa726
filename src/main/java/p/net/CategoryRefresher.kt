/*
 * Refreshes one category in stages: first the list, then its waiting headers one by one from the
 * highest id down, each optionally followed by its comments, and finally the category's images.
 * Every stage starts on the thread pool and continues through a callback, so only one header is in
 * flight at a time. UI listeners shared by all instances hear about the list and about each
 * header. The caller's callback fires only after the image download reports back.
 */
package p.net

import android.os.AsyncTask

import p.common.LogDog
import p.common.MyPref
import p.data.DB
import p.data.TableDef
import p.data.TblCategory
import p.data.TblHeader
import p.net_local.BBSHeaderRefresher
import p.net_local.ListRefresher
import p.net_local.NewsHeaderRefresher
import p.net_local.NewsReplyRefresher
import p.ui.FPreference

class CategoryRefresher(
    private val _categoryId: Long,
    private val _callback: ((Long) -> Unit)?,
) {
    private val _listCallback = { cnt: Long ->
        _uiCategoryListener?.invoke(_categoryId)
        runNextHeader()
    }

    private val _replyCallback = { headerId: Long ->
        _uiHeaderListener?.invoke(headerId, _categoryId)
        runNextHeader()
    }

    /**
     * Comments are fetched only when the preference allows it. Otherwise the reply step is
     * skipped, but the chain still moves on to the next header.
     */
    private val _headerCallback: (Long) -> Unit = { headerId: Long ->
        if (MyPref.getPref(
                FPreference.PREF_ENABLE_COMMENT,
                FPreference.PREF_ENABLE_COMMENT_DEFAULT
            )
        ) {
            NewsReplyRefresher(headerId, _replyCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else
            _replyCallback(headerId)
    }

    private val _imageCallback: (Long) -> Unit = { _: Long ->
        _callback?.invoke(_categoryId)
    }

    fun run(forceGetAll: Boolean) {
        ListRefresher(_categoryId, _listCallback, forceGetAll).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )
    }

    private fun runNextHeader() {
        // Without network the chain simply stops, and neither the images nor the caller's callback
        // run.
        if (!MyNetwork.isConnected(MyNetwork.CHECK_TEXT)) {
            LogDog.i(TAG, "network not available")
            return
        }

        LogDog.i(TAG, "runNextHeader for $_categoryId")

        val c = DB.query(
            TblHeader, where = "${TblHeader._status} = ${TblHeader.STATUS_WAITING} AND ${TblHeader._category_id}=$_categoryId",
            orderBy = "${TableDef._ID} DESC ",
        )
        val iId = c.getColumnIndex(TableDef._ID)
        val iCat = c.getColumnIndex(TblHeader._category_id)
        var done = true
        if (c.moveToNext()) {
            done = false
            val headerId = c.getLong(iId)
            val catId = c.getLong(iCat)

            // A header whose category type is neither news nor BBS starts nothing but leaves done
            // false, so no later step follows.
            when  (DB.getIntMinus1(TblCategory, TblCategory._type, catId)) {
                TblCategory.CTYPE_NEWS -> {
                    NewsHeaderRefresher(headerId, _headerCallback).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                    )
                }
                TblCategory.CTYPE_BBS -> {
                    BBSHeaderRefresher(headerId, _headerCallback).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                    )
                }
            }
        }
        c.close()
        // With no waiting header left, images are downloaded, and _imageCallback then reports the
        // category to the caller.
        if (done) {
            CategoryImageDownloader(_categoryId, _imageCallback).run()
            LogDog.i(TAG, "calling uiListener(true) with categoryId=$_categoryId")
        }
    }

    companion object {
        const val TAG = "CategoryRefresher"

        var _uiCategoryListener: ((Long)->Unit)? = null
        var _uiHeaderListener: ((Long, Long)->Unit)? = null
    }
}
