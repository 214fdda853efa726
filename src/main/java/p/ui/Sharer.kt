/*
 * Builds Android share intents for one header row and its replies, reading the header, reply and
 * article tables through DB. The public share methods store a target package, optional activity,
 * text length limit and with-reply flag in fields, then show a confirmation dialog. That dialog's
 * OK listener reads those fields, so the fields must be set before the dialog is shown. Replies
 * are read ordered by floor descending, and each reply's article rows are read in sequence order.
 * Text and URL rows become text, and other rows are resolved to files and then to MediaStore
 * content URIs, which are sent through a chooser; a failed launch shows a toast.
 */
package p.ui

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import p.common.LogDog
import p.common.Util
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblHeader
import p.data.TblReply
import p.net.HtmlParser

/**
 * _header_id is concatenated into every query's where clause and is the key for every header
 * lookup, so one instance shares exactly one header.
 */
class Sharer(private val _context: Context, private val _header_id: Long) {
    companion object {
        private const val TAG = "ContentSharer"
        // package
        private const val PACKAGE_WECHAT = "com.tencent.mm"
        private const val ACTIVITY_MOMENT = "com.tencent.mm.ui.tools.ShareToTimeLineUI"
        private const val PACKAGE_WEIBO = "com.sina.weibo"

        private const val LENGTH_LIMIT_MOMENT = 1500
        private const val LENGTH_LIMIT_WEIBO = 2000
    }
    /**
     * These four fields carry the settings from shareMoment, shareWechat or shareWeibo to the
     * dialog listeners, which run later and read only what the caller last set.
     */
    private var _sharingPackage: String? = null
    private var _sharingActivity: String? = null
    private var _textLengthLimit: Int = 0
    private var _withReply: Boolean = false

    /*************** MOMENT ***********************/
    private fun extractReply(c1: Cursor, sb: StringBuilder) {
        // Appends one reply block to sb: a heading, then the text of each text or URL article row
        // followed by a newline, then two more newlines as a separator. The heading is the
        // header's title block when the floor equals FLOOR_NEWS_0, otherwise the reply's own
        // floor, user and time. Other mime types are skipped here.
        var floor = c1.getString(c1.getColumnIndex(TblReply._floor))
        if (floor==TblReply.FLOOR_NEWS_0) extractTextTitle(sb)
        else extractCommentTitle(c1, sb)
        var id = c1.getLong(c1.getColumnIndex(TableDef._ID))
        val c2 = DB.query(TblArticle, TblArticle._reply_id + "=" + id, TblArticle._sequence)
        val colMime = c2.getColumnIndex(TblArticle._mime)
        val colText = c2.getColumnIndex(TblArticle._text)
        while (c2.moveToNext()) {
            var mime = c2.getInt(colMime)
            if (mime == HtmlParser.MIME_TYPE_TEXT || mime == HtmlParser.MIME_TYPE_URL) {
                sb.append(c2.getString(colText)).append("\n")
            }
        }
        c2.close()
        sb.append("\n\n")
    }

    /**
     * Concatenates reply blocks in floor-descending order; without withReply the loop breaks after
     * the first row, so only the first reply is used. It returns an empty string when the header
     * has no replies.
     */
    private  fun extractText(withReply: Boolean) : String{
        val c1 = DB.query (
                /*table=*/TblReply,
                /*where=*/TblReply._header_id + "=" + _header_id,
                /*order_by=*/TblReply._floor + " DESC ")
        var sb: StringBuilder = StringBuilder()
        while (c1.moveToNext()){
            extractReply(c1, sb)
            if (!withReply) break
        }
        c1.close()
        return sb.toString()
    }

    /**
     * Writes the title line, then the article_source label, the source, a space and the formatted
     * header time on a second line.
     */
    private fun extractTextTitle(sb: StringBuilder){
        sb.append(DB.getString(TblHeader, TblHeader._title, _header_id)).append("\n")
        sb.append(_context.resources.getString(R.string.article_source)).append(DB.getString(TblHeader, TblHeader._source, _header_id))
        sb.append(" ").append(Util.getTimeString(DB.getLongMinus1(TblHeader, TblHeader._time, _header_id))).append("\n")
    }

    /**
     * Produces "<floor><article_floor label><user> <time>" followed by a newline, read from the
     * current row of the reply cursor.
     */
    private fun extractCommentTitle(c: Cursor, sb: StringBuilder){
        sb.append(c.getString(c.getColumnIndex(TblReply._floor)))
            .append(_context.resources.getString(R.string.article_floor))
        sb.append(c.getString(c.getColumnIndex(TblReply._user))).append(" ")
        sb.append(Util.getTimeString(c.getLong(c.getColumnIndex(TblReply._time)))).append("\n")
    }

    /**
     * Writes the launcher icon as a JPEG at quality 100 to logo.jpg in Util.getStorage() only when
     * that file is absent, so later calls reuse it. A write failure is only logged, and the name
     * built from the path is returned either way.
     */
    private fun getExternalLogo() : String {
        val f = Util.getStorage().path + "/logo.jpg"
        val fileLogo = File(f)
        if (!fileLogo.exists()) {
            val drawable = _context.resources.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable
            val bitmap = drawable.bitmap
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val encodedBytes = baos.toByteArray()
            try {
                val fos = FileOutputStream(fileLogo)
                fos.use { it.write(encodedBytes) }
            } catch (ex: Exception) {
                LogDog.e("ArticleTable", ex.message)
            }
        }
        return TblArticle.getExternalFileName(f)
    }

    /**
     * Fills one text buffer and one URI list per batch. A reply heading is added only if the whole
     * heading fits under _textLengthLimit, and is dropped rather than cut.
     */
    private val _shareMomentWeiboOk = DialogInterface.OnClickListener{
        dialog,which ->

        var txt = StringBuilder()
        var list = ArrayList<Uri>()
        val c1 = DB.query (
                /*table=*/TblReply,
                /*where=*/TblReply._header_id + "=" + _header_id,
                /*order_by=*/TblReply._floor + " DESC ")
        val colId = c1.getColumnIndex(TableDef._ID)
        val colFloor = c1.getColumnIndex(TblReply._floor)
        while (c1.moveToNext()) {
            val id = c1.getLong(colId)
            val floor = c1.getString(colFloor)
            // When the buffer has already reached the limit, building the heading is skipped
            // entirely.
            if (txt.length < _textLengthLimit) {
                val sb = StringBuilder()
                if (floor == TblReply.FLOOR_NEWS_0) extractTextTitle(sb)
                else extractCommentTitle(c1, sb)
                if (txt.length + sb.length < _textLengthLimit)
                    txt.append(sb)
            }
            val c2 = DB.query(TblArticle, TblArticle._reply_id + "=" + id, TblArticle._sequence)
            val colMime = c2.getColumnIndex(TblArticle._mime)
            val colText = c2.getColumnIndex(TblArticle._text)
            while (c2.moveToNext()) {
                val mime = c2.getInt(colMime)
                if (mime == HtmlParser.MIME_TYPE_TEXT || mime == HtmlParser.MIME_TYPE_URL) {
                    val text = c2.getString(colText)
                    // Strict check that counts the newline: with a limit of 1500, a buffer of 1490
                    // and a 9-character text, 1490 + 9 + 1 = 1500 is not below 1500, so the text
                    // is dropped. Later, shorter texts can still fit.
                    if ((txt.length + text.length + 1) < _textLengthLimit) {
                        txt.append(text).append("\n")
                    }
                    // Text rows never reach the file lookup below.
                    continue
                }
                val file = File(TblArticle.getExternalFileName(c2))
                LogDog.i(TAG, "Found a file to share:" + file.path)
                if (file.exists()) {
                    val uri = getImageContentUri(file)
                    if (uri != null)
                        list.add(uri)

                    // Every ninth URI triggers a send of the current text and images, then both
                    // are replaced, so the next batch carries only text gathered after that point.
                    if (list.size == 9) {
                        LogDog.i(TAG, "9 images! start to share")
                        shareMomentWeibo(txt.toString(), list)
                        txt = StringBuilder()
                        list = ArrayList<Uri>()
                    }
                }
            }
            c2.close()
            // Without _withReply, only the first reply in floor-descending order is shared.
            if (!_withReply) break
        }

        c1.close()

        LogDog.i(TAG, "Total files found:" + list.size)
        // Sends the remainder: a trailing batch of images, or text alone; with neither, nothing is
        // sent.
        if (list.size > 0 || txt.length != 0) {
            shareMomentWeibo(txt.toString(), list)
        }
    }

    /*************** WECHAT SHARE ****************/
    private inner class BatchItem {
        /**
         * The code sets either _uri or _text on an item, never both, and _shareBatch picks which
         * one to send from whichever is non-null.
         */
        internal var _uri: Uri?
        internal var _text: String?
        init {
            _uri = null
            _text = null
        }
    }
    /**
     * Unlike the moment/weibo listener, this one applies no length limit and no image batching.
     * Text builds up in sb and is flushed into its own item just before each image, so items
     * follow reading order with text and images kept separate.
     */
    private val _shareBatch = DialogInterface.OnClickListener {
        dialog,which ->
        val items = ArrayList<BatchItem>()

        val sb = StringBuilder()
        val c1 = DB.query(TblReply, TblReply._header_id + "=" + _header_id, TblReply._floor + " DESC ")
        val colId = c1.getColumnIndex(TableDef._ID)
        val colFloor = c1.getColumnIndex(TblReply._floor)
        while (c1.moveToNext()) {
            val id = c1.getLong(colId)
            val floor = c1.getString(colFloor)
            if (floor == TblReply.FLOOR_NEWS_0)
                extractTextTitle(sb)
            else
                extractCommentTitle(c1, sb)

            val c2 = DB.query(TblArticle, TblArticle._reply_id + "=" + id, TblArticle._sequence)
            val colMime = c2.getColumnIndex(TblArticle._mime)
            val colText = c2.getColumnIndex(TblArticle._text)
            while (c2.moveToNext()) {
                val mime = c2.getInt(colMime)
                if (mime == HtmlParser.MIME_TYPE_TEXT || mime == HtmlParser.MIME_TYPE_URL) {
                    sb.append(c2.getString(colText)).append("\n")
                    continue
                }
                val file = File(TblArticle.getExternalFileName(c2))
                if (file.exists()) {
                    // The flush happens only when an existing file is found, so text before a
                    // missing image stays in sb and joins the text that follows it.
                    if (sb.length > 0) {
                        val item = BatchItem()
                        item._text = sb.toString()
                        items.add(item)
                        sb.delete(0, sb.length)
                    }
                    val uri = getImageContentUri(file)
                    if (uri != null) {
                        val item = BatchItem()
                        item._uri = uri
                        items.add(item)

                    }
                }
            }

            c2.close()

            if (!_withReply) break
        }

        c1.close()


        // Text after the last image, or all text when there are no images, becomes the final item.
        if (sb.length > 0) {
            val item = BatchItem()
            item._text = sb.toString()
            items.add(item)
        }

        var n = items.size
        // The pre-decrement starts at size - 1 and stops after index 0, so items are sent last to
        // first, each through its own chooser; an empty list sends nothing.
        while (--n >= 0) {
            val item = items[n]
            if (item._uri != null)
                shareImage(_sharingPackage, item._uri)
            else if (item._text != null) {
                shareText(_sharingPackage, item._text, null)
            }
        }

    }

    fun shareLink() {
        val title = DB.getString(TblHeader, TblHeader._title, _header_id)
        // No package is given, so the chooser is not limited to one app; the header URL is the
        // text and the title is the subject.
        shareText(/*package=*/null, /*text=*/DB.getString(TblHeader, TblHeader._url, _header_id),/*title=*/title)
    }

    fun shareText(withReply: Boolean) {
        val title = DB.getString(TblHeader, TblHeader._title, _header_id)
        // withReply is passed straight to extractText: false shares only the first reply's block.
        shareText(/*package=*/null, /*text=*/extractText(withReply),/*title=*/title)
    }

    fun shareMoment(withReply: Boolean) {
        _sharingPackage = PACKAGE_WECHAT
        // Setting an activity makes shareMomentWeibo target that exact component in addition to
        // the package.
        _sharingActivity = ACTIVITY_MOMENT
        _textLengthLimit = LENGTH_LIMIT_MOMENT
        _withReply = withReply
        AlertDialog.Builder(_context)
                .setMessage(R.string.share_moment)
                .setPositiveButton("OK", _shareMomentWeiboOk)
                .setCancelable(true)
                .create().show()
    }

    fun shareWechat(withReply: Boolean) {
        // Only the package and the flag are set, because _shareBatch reads neither
        // _sharingActivity nor _textLengthLimit, so those keep whatever an earlier call left in
        // them.
        _sharingPackage = PACKAGE_WECHAT
        _withReply = withReply
        AlertDialog.Builder(_context)
                .setMessage(R.string.share_wechat)
                .setPositiveButton("OK", _shareBatch)
                .create().show()
    }

    fun shareWeibo(withReply: Boolean) {
        _sharingPackage = PACKAGE_WEIBO
        // Cleared here because an earlier shareMoment call on the same instance would otherwise
        // leave its activity set.
        _sharingActivity = null
        _textLengthLimit = LENGTH_LIMIT_WEIBO
        _withReply = withReply
        AlertDialog.Builder(_context)
                .setMessage(R.string.share_weibo)
                .setPositiveButton("OK", _shareMomentWeiboOk)
                .setCancelable(true)
                .create().show()
    }

    /**
     * @param text A string of text to share.
     * @param subject A subject to associate with the text.
     */
    private  fun shareText(packageName: String?, text: String?, subject:String?) {
        // The subject extra is added only when it is non-null, and a non-null package limits the
        // chooser to that app.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        if(subject!=null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if(packageName!=null)
            intent.setPackage(packageName)
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"))
        } catch (ex: Exception) {
            Util.showToast("Error: " + ex.message)
        }

    }

    /**
     * Looks up an existing MediaStore image row whose DATA column equals the absolute path and
     * builds the content URI from its id. If there is no row but the file exists, a new row
     * holding only the path is inserted, and the URI returned by insert is used, which may itself
     * be null. The result is null when the file does not exist.
     */
    private  fun getImageContentUri(imageFile:File) : Uri? {
        val filePath = imageFile.absolutePath
        val cursor = _context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(android.provider.BaseColumns._ID),
                MediaStore.Images.Media.DATA + "=? ",
                arrayOf(filePath), null)
        if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(android.provider.BaseColumns._ID))
            cursor.close()
            return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id)
        } else {
            // The cursor may be null here, so it is closed only when present.
            cursor?.close()
            if (imageFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)
                return _context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                return null
            }
        }
    }

    private fun shareFull(packageName: String?, text:String?, subject:String?, uris:ArrayList<Uri>) {
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (uris.size == 1) {
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        } else if (uris.size > 1) {
            intent.type = "image/*"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            intent.type = "text/plain"
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if(packageName != null)
            intent.setPackage(packageName)
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"))
        } catch (ex: Exception) {
            Util.showToast("Error: " + ex.message)
        }

    }

    fun shareFull(packageName: String?, withReply: Boolean) {
        // Text and images both honour withReply, so they cover the same replies. Every existing
        // image is gathered, with no batch size and no length limit.
        val payload = extractText(withReply)
        val imageUris = ArrayList<Uri>()
        val c1 = DB.query (
                /*table=*/TblReply,
                /*where=*/TblReply._header_id + "=" + _header_id,
                /*order_by=*/TblReply._floor + " DESC ")

        val colId = c1.getColumnIndex(TableDef._ID)
        while (c1.moveToNext()) {
            val id = c1.getInt(colId)
            val c2 = DB.query(TblArticle, TblArticle._reply_id + "=" + id, TblArticle._sequence)
            val colMime = c2.getColumnIndex(TblArticle._mime)
            while (c2.moveToNext()) {
                val mime = c2.getInt(colMime)
                if (mime != HtmlParser.MIME_TYPE_TEXT && mime != HtmlParser.MIME_TYPE_URL){
                    val file = File(TblArticle.getExternalFileName(c2))
                    if (file.exists()) {
                        val uri = getImageContentUri(file)
                        if (uri != null)
                            imageUris.add(uri)
                    }
                }
            }
            c2.close()
            if (!withReply) break
        }
        c1.close()
        val subject = DB.getString(TblHeader, TblHeader._title, _header_id)!!
        shareFull(packageName, payload, subject, imageUris)
    }

    private fun shareMomentWeibo(text: String?, uris: ArrayList<Uri>){
        // Callers in this class always pass a non-null string, so this guard only returns early
        // when text is null and the list is empty.
        if (text==null && uris.isEmpty()) {
            LogDog.e(TAG, "shareMoment nothing")
            return
        }
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        // With no images, the logo is attached so the image/jpeg intent still carries a stream; if
        // its URI can't be resolved, the intent goes out with none.
        if (uris.size == 0) {
            val uri = getImageContentUri(File(getExternalLogo()))
            if (uri != null) uris.add(uri)
            LogDog.i(TAG, "add logo file " + uri)
        }
        LogDog.i(TAG, "Sharing images:" + uris.size)
        if (uris.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        else if (uris.size == 1) intent.putExtra(Intent.EXTRA_STREAM, uris[0])

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (text != null) {
            LogDog.i(TAG, "add text " + text.length)
            // For PACKAGE_WECHAT the text goes under the custom "Kdescription" key instead of
            // EXTRA_TEXT.
            if(_sharingPackage==PACKAGE_WECHAT)
                intent.putExtra("Kdescription", text)
            else
                intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        if(_sharingPackage != null)
            intent.setPackage(_sharingPackage)
        // Only the moment path sets an activity, and _sharingPackage is always set alongside it,
        // so the non-null assertions hold for the calls shown.
        if(_sharingActivity != null)
            intent.setClassName(
                    _sharingPackage!!,
                    _sharingActivity!!)
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"))
        } catch (ex: Exception) {
            Util.showToast("Error: " + ex.message)
        }

    }

    private  fun shareImage(packageName: String?, uri: Uri?) {
        // Sends one image per chooser launch, with no text.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if(packageName!=null)
            intent.setPackage(packageName)
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"))
        } catch (ex: Exception) {
            Util.showToast("Error: " + ex.message)
        }

    }
}
