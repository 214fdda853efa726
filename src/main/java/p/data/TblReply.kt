/*
 * Declares the Reply table schema on TableDef. It defines column names and types for a reply's
 * header link, floor, time, user, image counters, thumb count, URL and status, plus a unique
 * index.
 */
package p.data

object TblReply : TableDef() {
    val FLOOR_NEWS_0 = "zzzzz"
    val _header_id: String = "_header_id"
    val _floor: String = "_floor"
    val _time: String = "_time"
    val _user: String = "_user"
    val _imagepending: String = "_imagepending"
    val _imagebad: String = "_imagebad"
    val _imagegood: String = "_imagegood"
    val _thumbup: String = "_thumbup"
    val _rid: String = "_rid"
    val _url : String = "_url"
    val _status: String = "_status"
    
    init {
        _T = "Reply"
        _COLUMN_MAP = mapOf(
            _header_id to TYPE_INT,
            _floor to TYPE_TEXT,
            _time to TYPE_DATETIME,
            _user to TYPE_TEXT,
            _imagepending to TYPE_INT,
            _imagebad to TYPE_INT,
            _imagegood to TYPE_INT,
            _thumbup to TYPE_INT,
            _rid to TYPE_INT,
            _url to TYPE_TEXT,
            _status to TYPE_INT
        )
        // Each (_header_id, _floor) pair is unique, so a given floor text appears at most once per
        // header.
        _UNIQUE_INDEXES = arrayOf(
            arrayOf(_header_id, _floor )
        )
    }
}
