/*
 * Declares the Category table schema: category type codes, name columns, a subscribed flag, and a
 * unique index on _ename, so that each _ename value appears in at most one row.
 */
package p.data

object TblCategory : TableDef() {
    val CTYPE_NEWS = 1 
    val CTYPE_BBS = 2 
    val CTYPE_BLOG = 3

    val _type: String = "_type"
    val _name: String = "_name"
    val _ename: String = "_ename"
    val _subscribed: String = "_subscribed"
    
    init {
        _T = "Category"
        _COLUMN_MAP = mapOf(
            _type to TYPE_INT,
            _name to TYPE_TEXT,
            _ename to TYPE_TEXT,
            _subscribed to TYPE_INT
        )
        _UNIQUE_INDEXES = arrayOf(
            arrayOf(_ename)
        )
    }
}
