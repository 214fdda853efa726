/*
 * Per-table schema: a name, column types and index column lists, which DB reads to create and
 * query tables.
 */
package p.data

open class TableDef() {
	companion object {
		val TYPE_INT    = 1
		val TYPE_TEXT   = 2
		val TYPE_DATETIME = 3 // these are milliseconds since 1970
		val _ID = "_id"
	}
	
	lateinit var _T: String
	lateinit var _COLUMN_MAP: Map<String, Int>
	var _OTHER_INDEXES: Array<Array<String>>? = null
	var _UNIQUE_INDEXES: Array<Array<String>>? = null
}
