/*
 * Declares the Article table schema on TableDef: status codes, column names and types, and a
 * unique index. It also maps an article row to a file name built from its row id and stored mime
 * code. getExternalFileName(Cursor) resolves that name under Util.getStorage() through
 * getLocalFileName and the two getPureFileName overloads. It then copies the file into a directory
 * on external storage named after the package's last segment.
 */
package p.data

import android.database.Cursor
import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import p.app.PApp
import p.common.Util
import p.net.HtmlParser

object TblArticle : TableDef() {

    val IMAGESTATUS_NA = 0
    val IMAGESTATUS_GOOD = 1
    val IMAGESTATUS_PENDING = 2
    val IMAGESTATUS_BAD = 3
    val IMAGESTATUS_SKIP = 4
    val IMAGESTATUS_RUNNING = 5

    val URL_MAGIC_WORD = "*****"

    val _reply_id: String = "reply_id"
    val _sequence: String = "_sequence"
    val _mime: String = "_mime"
    val _text: String = "_text"
    val _imagestatus: String = "_imagestatus"
    
    init {
        _T = "Article"
        _COLUMN_MAP = mapOf(
            _reply_id to TYPE_INT,
            _sequence to TYPE_INT,
            _mime to TYPE_INT,
            _text to TYPE_TEXT,
            _imagestatus to TYPE_INT
        )
        // The pair (reply_id, sequence) is unique, so each sequence position within one reply
        // holds at most one article row.
        _UNIQUE_INDEXES = arrayOf(
            arrayOf(_reply_id, _sequence)
        )
    }
    
    /**
     * The cursor must be positioned on a row whose projection includes both _ID and _mime, because
     * both values are read from the current row.
     */
    private fun getPureFileName( c: Cursor ): String 
    {
        return getPureFileName( c.getInt( c.getColumnIndex( _ID ) ), c.getInt( c.getColumnIndex( _mime ) ) )
    }

    private val FILE_PREFIX = "P"
    /**
     * For example, id 42 with HtmlParser.MIME_TYPE_PNG gives "P42.png". Any mime code not listed
     * gives "P42", with no extension.
     */
    private fun getPureFileName( id: Int, mime_type: Int ): String
    {
        // file extension by stored mime type code
        val extension = when (mime_type) {
            HtmlParser.MIME_TYPE_JPG -> ".jpg" 
            HtmlParser.MIME_TYPE_PNG -> ".png" 
            HtmlParser.MIME_TYPE_GIF -> ".gif" 
            HtmlParser.MIME_TYPE_PIC -> ".pic" 
            else -> ""
        }
        return FILE_PREFIX+id+extension
    }
    
    /**
     * Builds the absolute path by joining the storage directory's path and the pure file name with
     * "/".
     */
    fun getLocalFileName( c: Cursor ): String 
    {
        return Util.getStorage().path+"/"+getPureFileName( c )
    }
    
    fun getExternalFileName( c: Cursor ): String 
    {
        return getExternalFileName( getLocalFileName( c ) )
    }
    
    /**
     * Returns the copied file's path, or "" after showing the exception message as a toast if any
     * step throws.
     */
    fun getExternalFileName( localFileName: String ): String
    {
        try
        {
            // Throwing here routes an unmounted state into the catch block, so the caller gets ""
            // instead of a path.
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED )
                throw Exception( "sdcard unmounted,skip dump exception" )
               
            var packageName = PApp._instance!!.packageName // com.example.myapp
            // "com.example.myapp" becomes "myapp". A name with no dot, or with its only dot at
            // index 0, is used unchanged.
            if ( packageName.lastIndexOf(".") >0 )
                packageName = packageName.substring( packageName.lastIndexOf(".")+1 ) // myapp
                
            val dir = Environment.getExternalStorageDirectory()
            val externalPath = dir.path + "/" + packageName
            val d = File( externalPath )
            if (! d.exists() ) 
                d.mkdirs()
            // Keeps only the part after the last "/". With no "/", lastIndexOf gives -1 and the
            // whole string is kept.
            val file = localFileName.substring( localFileName.lastIndexOf("/") +1 ) // 1.jpg
            val externalFileName = d.path + "/" + file
        
            val inChannel = FileInputStream( File( localFileName ) ).getChannel();
            // The nested use blocks close both channels even if the copy throws. transferTo copies
            // from offset 0 through the source's full size.
            inChannel.use {
                val outChannel = FileOutputStream( externalFileName ).getChannel()
                outChannel.use { inChannel.transferTo(0, inChannel.size(), outChannel) }
            }
            return externalFileName
        }
        catch (e: Exception) 
        {
            Util.showToast( e.message )
            return ""
        }
    }
}
