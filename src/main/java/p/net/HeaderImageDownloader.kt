/*
 * Downloads pending images for the articles under one header, up to six at a time, and tells a
 * shared UI listener about each article as its download ends. run builds the article filter and
 * can reset failed or stuck images to pending. schedule fills free slots, and each finished
 * download frees its slot and calls schedule again. Nothing is reported to a caller when all the
 * work ends.
 */
package p.net

import android.content.ContentValues
import android.os.AsyncTask

import p.common.LogDog
import p.common.MyPref
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblReply
import p.ui.FPreference

class HeaderImageDownloader(
    private val _headerId: Long
) {
    private var _threads = 0
    private lateinit var _where: String

    /**
     * Passes the header and article ids so the UI can redraw that image, then refills the freed
     * slot.
     */
    private val _callbackOneImage: (Long)->Unit = { articleId: Long ->
        _threads--
        _uiListener?.invoke(_headerId, articleId)
        schedule()
    }

    fun run() {
        LogDog.i(TAG, "Start")

        val where1 = " ${TblReply._header_id} = $_headerId "
        val where2 = "SELECT ${TableDef._ID} FROM ${TblReply._T} WHERE $where1"
        _where = """  ${TblArticle._imagestatus} = ${TblArticle.IMAGESTATUS_PENDING}  AND
				| ${TblArticle._mime} != ${HtmlParser.MIME_TYPE_TEXT} AND
				| ${TblArticle._mime} != ${HtmlParser.MIME_TYPE_URL} AND
				| ${TblArticle._reply_id} IN ( $where2 )""".trimMargin()

        if (MyPref.getPref(FPreference.PREF_RETRY_PICTURE, false)) {
            val cv = ContentValues().apply {
                put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_PENDING)
            }
            DB.sql().update(
                TblArticle._T, cv,
                " ${TblArticle._reply_id} IN ( $where2 ) AND " +
                        "${TblArticle._imagestatus} IN ( ${TblArticle.IMAGESTATUS_BAD}, ${TblArticle.IMAGESTATUS_RUNNING} ) ",
                null
            )
        }
        schedule()
    }

    @Synchronized
    private fun schedule() {
        // Without network it returns without starting anything, though downloads already running
        // still call back here.
        if (!MyNetwork.isConnected(MyNetwork.CHECK_INPLACE_IMAGE)) {
            LogDog.i(TAG, "network not available")
            return
        }
        val c = DB.query(TblArticle, _where, null)
        val iId = c.getColumnIndex(TableDef._ID)
        val cv = ContentValues().apply {
            put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_RUNNING)
        }
        while (c.moveToNext() && _threads < MAX_THREADS) {
            val id = c.getLong(iId)
            // Setting the status to running first stops the next schedule from picking the same
            // article again.
            DB.sql().update(TblArticle._T, cv, "${TableDef._ID}=$id", null)
            OneImageDownloader(id, _callbackOneImage).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
            _threads++
        }
        c.close()
        if (_threads == 0)
            LogDog.i(TAG, "Threads=0, all finished")
    }

    companion object {
        const val MAX_THREADS = 6
        const val TAG = "HeaderImageDownloader"

        var _uiListener: ((Long,Long) -> Unit)? = null
    }
}
