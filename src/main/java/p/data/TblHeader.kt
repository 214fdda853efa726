/*
 * Declares the Header table schema on TableDef. It defines status codes, column names and their
 * SQL types, and a unique index. Besides title, time and source, the columns hold the header's
 * URL, per-image counters, read, sticky and hot flags, a byte count, and an _nid value.
 */
package p.data

object TblHeader : TableDef() {

    val STATUS_WAITING = 1 
    val STATUS_READY = 2
    val STATUS_DELETED = 3
    val STATUS_ERROR = 4
    val STATUS_BOOKMARKED = 5

    val _category_id: String = "category_id"
    val _url : String = "_url"
    val _title : String = "_title"
    val _time: String = "_time"
    val _source: String = "_source"    
    val _status: String = "_status"    
    val _imagepending: String = "_imagepending"
    val _imagebad: String = "_imagebad"
    val _imagegood: String = "_imagegood"
    val _read: String = "_read"
    val _sticky: String = "_sticky"
    val _hot: String = "_hot"
    val _bytes : String = "_bytes"
    val _nid: String = "_nid"
    
    init {
        _T = "Header"
        _COLUMN_MAP = mapOf(
            _category_id to TYPE_INT,
            _url to TYPE_TEXT,
            _title to TYPE_TEXT,
            _time to TYPE_DATETIME,
            _source to TYPE_TEXT,
            _status to TYPE_INT,
            _imagepending to TYPE_INT,
            _imagebad to TYPE_INT,
            _imagegood to TYPE_INT,
            _read to TYPE_INT,
            _sticky to TYPE_INT,
            _bytes to TYPE_INT,
            _hot to TYPE_INT,
            _nid to TYPE_INT
        )
        // A URL may repeat across categories but only once within one category_id, so inserting
        // the same pair twice conflicts.
        _UNIQUE_INDEXES = arrayOf(
            arrayOf(_category_id, _url )
        )
    }
}
