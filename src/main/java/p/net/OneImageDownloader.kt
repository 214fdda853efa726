/*
 * Downloads the image for one article row in the background, saves it to that row's local file,
 * and records the outcome in the database. doInBackground reads the URL, local file name, reply id
 * and mime from the article row, finds the header id through the reply row, and then either
 * downloads with the header's URL as Referer or records a failure without any request. markSuccess
 * and markFailure set the article's image status and move one count from pending to good or bad on
 * both the reply row and the header row. onPostExecute then hands the article id to the optional
 * callback on the main thread.
 */
package p.net

import android.content.ContentValues
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import okhttp3.Request
import p.common.LogDog
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblHeader
import p.data.TblReply
import p.ui.AImage

class OneImageDownloader(private val _articleId: Long,
                         private val _callback: ((Long) -> Unit)?)
    : AsyncTask<Void?, Void?, Void?>() {

    override fun doInBackground(vararg params: Void?) : Void? {

        //downloading

        val cursor = DB.query(TblArticle, TableDef._ID + "=" + _articleId)
        // With no matching article row nothing is written and no counter moves, but onPostExecute
        // still invokes the callback.
        if (!cursor.moveToNext()) {
            cursor.close()
            return null
        }

        val url = cursor.getString(cursor.getColumnIndex(TblArticle._text))
        val localFileName = TblArticle.getLocalFileName(cursor)
        val replyId = cursor.getLong(cursor.getColumnIndex(TblArticle._reply_id))
        val mime = cursor.getInt(cursor.getColumnIndex(TblArticle._mime))
        cursor.close()

        // The header id is read before the try so the catch block can still pass it to
        // markFailure.
        val headerId = DB.getLongMinus1(TblReply, TblReply._header_id, replyId)
        LogDog.i(TAG, "Downloading " + url)
        try {
            // Matching URLs are counted as bad at once, so the article never enters the running
            // status.
            if (isQQImage(url)) {
                markFailure(replyId, headerId)
                return null
            }

            // URI.create throws IllegalArgumentException on a malformed URL, which the catch below
            // turns into a failure before any status change.
            URI.create(url)
            val cv = ContentValues()

            // cv is reused for the mime update below, which is why that branch clears it first.
            cv.put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_RUNNING)
            DB.sql().update(TblArticle._T, cv,
                    TableDef._ID + '=' + _articleId, null)

            val referer = DB.getString(TblHeader, TblHeader._url, headerId)
            // A header without a URL is treated like any other error and counted as bad.
            if (referer == null) {
                throw Exception("header url is null for " + headerId)
            }

            val request = Request.Builder().url(url)
                    .addHeader(MyNetwork.USER_AGENT, MyNetwork.USER_AGENT_MOZILLA)
                    .addHeader(MyNetwork.Referer, referer)
                    .build()

            val client = MyNetwork.httpClient()
            val response = client.newCall(request).execute()
            // Only a successful status saves a file; any other response is closed and counted as
            // bad.
            if (response.isSuccessful) {
                FileOutputStream(localFileName).use { out ->
                    val bytes = response.body()!!.bytes()
                    out.write(bytes)
                }
                // Only the generic picture mime is resolved here; other mime values keep their
                // stored type and file name.
                if (mime == HtmlParser.MIME_TYPE_PIC) {
                    // decide the real image type from the downloaded file
                    cv.clear()
                    val file = File(localFileName)
                    //replace the file extension
                    val newFilename = localFileName.substring(0, localFileName.length - 4) + if (AImage.isAnimatedGif(file)) {
                        cv.put(TblArticle._mime, HtmlParser.MIME_TYPE_GIF)
                        ".gif"
                    } else {
                        cv.put(TblArticle._mime, HtmlParser.MIME_TYPE_JPG)
                        ".jpg"
                    }
                    DB.sql().update(TblArticle._T, cv,
                            TableDef._ID + '=' + _articleId,
                            null)
                    file.renameTo(File(newFilename))
                    LogDog.i(TAG, "Renamed $localFileName to $newFilename")
                }
                // markSuccess runs for every successful response, whether or not a rename
                // happened.
                markSuccess(replyId, headerId)
            } else {
                response.close()
                markFailure(replyId, headerId)
            }
        } catch (e: Exception) {
            // Network, file and database errors all reach this point, so a task can move from
            // running to bad.
            LogDog.e(TAG, "error:" + e.message)
            markFailure(replyId, headerId)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        if (_callback != null) {
            _callback.invoke(_articleId)
        }
    }

    /**
     * Counters change by expressions on their current column values, so each finished download
     * lowers pending by exactly one on both the reply row and the header row.
     */
    private fun markSuccess(replyId: Long, headerId: Long) {
        val cv = ContentValues()
        cv.put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_GOOD)
        val sql = DB.sql()
        sql.update(TblArticle._T, cv,
                TableDef._ID + '=' + _articleId, null)
        sql.execSQL("UPDATE " + TblReply._T +
                " SET  " + TblReply._imagegood + '=' + TblReply._imagegood + "+1, " +
                " " + TblReply._imagepending + '=' + TblReply._imagepending + "-1 " +
                " WHERE " + TableDef._ID + '=' + replyId + " ")
        sql.execSQL("UPDATE " + TblHeader._T +
                " SET  " + TblHeader._imagegood + '=' + TblHeader._imagegood + "+1, " +
                " " + TblHeader._imagepending + '=' + TblHeader._imagepending + "-1 " +
                " WHERE " + TableDef._ID + '=' + headerId + " ")
    }

    /**
     * Mirrors markSuccess but raises the bad count instead of the good count.
     */
    private fun markFailure(replyId: Long, headerId: Long) {
        val cv = ContentValues()
        cv.put(TblArticle._imagestatus, TblArticle.IMAGESTATUS_BAD)
        val sql = DB.sql()
        sql.update(TblArticle._T, cv,
                TableDef._ID + '=' + _articleId, null)
        sql.execSQL("UPDATE " + TblReply._T +
                " SET  " + TblReply._imagebad + '=' + TblReply._imagebad + "+1, " +
                " " + TblReply._imagepending + '=' + TblReply._imagepending + "-1 " +
                " WHERE " + TableDef._ID + '=' + replyId + " ")
        sql.execSQL("UPDATE " + TblHeader._T +
                " SET  " + TblHeader._imagebad + '=' + TblHeader._imagebad + "+1, " +
                " " + TblHeader._imagepending + '=' + TblHeader._imagepending + "-1 " +
                " WHERE " + TableDef._ID + '=' + headerId + " ")
    }

    companion object {

        const val TAG = "ImageDownloader"

        /**
         * QQ images are not downloaded
         */
        fun isQQImage(url: String) : Boolean {
            // Only the http and https forms of this prefix match; any other URL is downloaded.
            return url.startsWith("http://mmbiz.qpic.cn/mmbiz") ||
                    url.startsWith("https://mmbiz.qpic.cn/mmbiz")
        }
    }
}
