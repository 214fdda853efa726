/*
 * Stores parser events for one reply as numbered article rows and then records how many images
 * still need fetching. startReply must be called before each parse, because it sets the reply and
 * header ids and resets the counters. Each callback clears and refills the shared _cv, then
 * inserts a row whose sequence continues from the previous row. onFinish sets the reply's
 * pending-image count and adds the same count to its header.
 */
package p.net

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException

import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblHeader
import p.data.TblReply

class MyHtmlListener : HtmlParser.Listener {
    /**
     * Reused by every callback and cleared first each time, so no column carries over between
     * rows.
     */
    private val _cv: ContentValues = ContentValues()
    private var _header_id: Long = 0
    private var _reply_id: Long = 0
    private var _images: Int = 0
    private var _sequence: Int = 0

    /**
     * Resets _sequence and _images so that the next reply's rows start at sequence 1.
     */
    fun startReply(header_id: Long, reply_id: Long) {
        _header_id = header_id
        _reply_id = reply_id
        _sequence = 0
        _images = 0
    }

    override fun onFinish() {
        _cv.clear()
        // The reply's count is overwritten, but the header's is incremented, so a header
        // accumulates counts across all its replies.
        _cv.put(TblReply._imagepending, _images)
        DB.sql().update(
                TblReply._T, _cv,
                "${TableDef._ID}=$_reply_id",
                null)

        if (_images > 0) {
            val sql_set_pending_images = "UPDATE ${TblHeader._T} SET ${TblHeader._imagepending}=${TblHeader._imagepending}+$_images WHERE ${TableDef._ID}=$_header_id"
            DB.sql().execSQL(sql_set_pending_images)
        }
    }

    override fun onText(text: String) {
        _cv.clear()
        _cv.put(TblArticle._reply_id, _reply_id)
        _cv.put(TblArticle._sequence, ++_sequence)
        _cv.put(TblArticle._mime, HtmlParser.MIME_TYPE_TEXT)
        _cv.put(TblArticle._text, text)
        _cv.put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_NA)
        // A row that breaks a table constraint is skipped silently. Its sequence number has still
        // been used up.
        try {
            DB.sql().insertOrThrow(TblArticle._T, null, _cv)
        } catch(e: SQLiteConstraintException) {
            // already done, ignore
        }
    }

    override fun onImage(mime_type: Int, url: String) {
        _cv.clear()
        _cv.put(TblArticle._reply_id, _reply_id)
        _cv.put(TblArticle._sequence, ++_sequence)
        _cv.put(TblArticle._mime, mime_type)
        _cv.put(TblArticle._text, url)
        _cv.put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_PENDING)
        try {
            DB.sql().insertOrThrow(TblArticle._T, null, _cv)
            // Only images actually inserted are counted, and that count is what onFinish writes.
            _images++
        } catch(e: SQLiteConstraintException) {
            // already done, ignore
        }
    }

    override fun onURL(text: String, url: String) {
        _cv.clear()
        _cv.put(TblArticle._reply_id, _reply_id)
        _cv.put(TblArticle._sequence, ++_sequence)
        _cv.put(TblArticle._mime, HtmlParser.MIME_TYPE_URL)
        // Link text and target share one column, joined by URL_MAGIC_WORD.
        _cv.put(TblArticle._text, text + TblArticle.URL_MAGIC_WORD + url)
        _cv.put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_NA)
        try {
            DB.sql().insertOrThrow(TblArticle._T, null, _cv)
        } catch(e: SQLiteConstraintException) {
            // already done, ignore
        }
    }

    companion object {
        const val TAG: String = "MyHtmlListener"
    }
}
