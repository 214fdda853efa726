/*
 * Downloads pending images for every article under one category, at most two at a time, and
 * reports the category id to the caller once nothing is left running. run builds the article
 * filter once and may first reset failed or stuck images to pending. schedule then starts
 * downloads, and each finished download lowers the running count and calls schedule again, so the
 * work drains as a chain of callbacks.
 */
package p.net

import android.content.ContentValues
import android.os.AsyncTask

import p.common.LogDog
import p.common.MyPref
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblHeader
import p.data.TblReply
import p.ui.FPreference

class CategoryImageDownloader(
    private val _categoryId: Long,
    private val _callback: (Long) -> Unit,
) {
    private var _threads = 0
    private lateinit var _where: String

    /**
     * Each OneImageDownloader calls this when it ends, which frees its slot and reschedules so a
     * queued article can start.
     */
    private val _callbackOneImage = { aArticleId: Long ->
        _threads--
        schedule()
    }

    fun run() {
        LogDog.i(TAG, "Start")
        val where1 = " ${TblHeader._category_id} = $_categoryId "
        val where2 = " SELECT ${TableDef._ID} FROM ${TblHeader._T} WHERE $where1 "
        val where3 = " ${TblReply._header_id} IN ($where2) "
        val where4 = " SELECT ${TableDef._ID} FROM ${TblReply._T} WHERE $where3 "
        val where5 = " ${TblArticle._imagestatus} = ${TblArticle.IMAGESTATUS_PENDING} "
        // Matches pending articles whose mime is neither text nor URL and whose reply belongs to a
        // header of this category, through the nested subqueries.
        _where = """ $where5 AND
				| ${TblArticle._mime} != ${HtmlParser.MIME_TYPE_TEXT} AND
				| ${TblArticle._mime} != ${HtmlParser.MIME_TYPE_URL} AND
				| ${TblArticle._reply_id} IN ($where4) """.trimMargin()

        // When retry is enabled, this category's failed and running images go back to pending so
        // the filter picks them up again.
        if (MyPref.getPref(FPreference.PREF_RETRY_PICTURE, false)) {
            val cv = ContentValues().apply {
                put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_PENDING)
            }
            DB.sql().update(
                TblArticle._T, cv,
                " ${TblArticle._reply_id} IN ($where4) AND ${TblArticle._imagestatus} IN ( ${TblArticle.IMAGESTATUS_BAD}, ${TblArticle.IMAGESTATUS_RUNNING} ) ",
                null
            )
        }
        schedule()
    }

    @Synchronized
    private fun schedule() {
        if (!MyNetwork.isConnected(MyNetwork.CHECK_IMAGE)) {
            LogDog.i(TAG, "network not available")
            if (_threads == 0) {
                LogDog.i(TAG, "Threads=0, all finished")
                _callback(_categoryId)
            }
            return
        }

        val c = DB.query(TblArticle, _where, null)
        val iId =  c.getColumnIndex(TableDef._ID)
        val cv = ContentValues().apply {
            put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_RUNNING)
        }

        while (c.moveToNext() && _threads < MAX_THREAD) {
            val id = c.getLong(iId)
            // Marking the article running before starting it keeps the next query from selecting
            // it again.
            DB.sql().update(TblArticle._T, cv, "${TableDef._ID}=$id", null)
            OneImageDownloader(id, _callbackOneImage).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
            _threads++
        }
        c.close()
        // The count is zero only when nothing was started and no download is still out. For
        // example, with three pending articles the count goes 2, then 2 again as the third starts,
        // then 1, 0, and the caller is told.
        if (_threads == 0) {
            LogDog.i(TAG, "Threads=0, all finished")
            _callback(_categoryId)
        }
    }

    companion object {
        const val MAX_THREAD = 2
        const val TAG = "CategoryImageDownloader"
    }
}
