/*
 * Wraps one SQLite database whose tables are described by the TableDef objects in _tables. myinit
 * must run first: it builds the open helper, opens the file so the schema gets created, and seeds
 * category rows from string resources. Every other method dereferences _implementation with !!, so
 * it throws before myinit or after myclose. Reads go through query and the get helpers, which
 * return the first matching row's column or a fallback. The delete and clean methods mark headers
 * deleted, drop the replies of deleted headers, then call clearArticles to remove articles left
 * without a reply, along with their image files.
 */
package p.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import p.app.PApp
import p.common.LogDog
import p.common.MyPref
import p.common.Util
import p.net.HtmlParser
import p.ui.FPreference
import p.ui.R

object DB {
	private val TAG = "DB"
	/**
	 * Passed to the open helper; a higher value than the file's makes onUpgrade run, which retries
	 * every CREATE statement and logs the ones that fail because the object already exists.
	 */
	private val VERSION = 12
	private val DBNAME = "OFF.DB"
	/**
	 * This order is the order in which createTables and createIndexes emit statements.
	 */
	private val _tables = arrayOf(
				TblCategory
			,	TblHeader
			,	TblReply
			,	TblArticle
		)
	
	private var _implementation: Imple? = null
	
	// external inteface ////////////////////
	fun myinit() {
		// Repeated calls do nothing while a helper exists.
		if (_implementation != null) return

		_implementation = Imple()
		// Touching readableDatabase opens the file, running onCreate or onUpgrade before populate
		// inserts rows.
		_implementation!!.readableDatabase
		populate(TblCategory.CTYPE_NEWS, PApp._instance!!.resources.getStringArray(R.array.news_category))
		populate(TblCategory.CTYPE_BBS, PApp._instance!!.resources.getStringArray(R.array.bbs_category))
	}
	
	fun sql(): SQLiteDatabase {
		return _implementation!!.getWritableDatabase()
	}
	
	fun myclose() {
		LogDog.i(TAG, "Closing database")
		_implementation?.close()
		_implementation = null
	}
	
	/**
	 * Selects _id plus every key of _COLUMN_MAP, so cursor column 0 is always _id; where and
	 * orderBy are raw SQL fragments with no bound arguments.
	 */
	fun query(db: SQLiteDatabase, t: TableDef, where: String?, orderBy: String? = null): Cursor {
		val arr = t._COLUMN_MAP.keys.toTypedArray()
		val arrFull = arrayOf(TableDef._ID, *arr)
		
		return db.query(t._T, arrFull, where, null, null, null, orderBy)
	}
	
	fun query(t: TableDef, where: String?, orderBy: String? = null): Cursor {
		val db = _implementation!!.getReadableDatabase()
		return query(db, t, where, orderBy)
	}
	
	/**
	 * Reads only the first matching row; with no match it returns -1.
	 */
	fun getIntMinus1(t: TableDef, column: String, where: String): Int {
		val db = _implementation!!.getReadableDatabase()
		val col = arrayOf(column)
		val cursor = db.query(t._T, col, where, null, null, null, null)
		val ret = if (cursor.moveToNext()) cursor.getInt(0) else -1
		cursor.close()
		return ret
	}
	
	fun getIntMinus1(t: TableDef, column: String, id: Long): Int {
		return getIntMinus1(t, column, "${TableDef._ID}=${id}")
	}
	
	fun getLongMinus1(t: TableDef, column: String, where: String): Long {
		val db = _implementation!!.getReadableDatabase()
		val col = arrayOf(column)
		val cursor = db.query(t._T, col, where, null, null, null, null)
		val ret = if (cursor.moveToNext()) cursor.getLong(0) else -1L
		cursor.close()
		return ret
	}
	
	fun getLongMinus1(t: TableDef, column: String, id: Long): Long {
		return getLongMinus1(t, column, "${TableDef._ID}=${id}")
	}
	
	/**
	 * Returns null both when no row matches and when the stored value is NULL.
	 */
	fun getString(t: TableDef, column: String, where: String?): String? {
		val db = _implementation!!.getReadableDatabase()
		val col = arrayOf(column)
		val cursor = db.query(t._T, col, where, null, null, null, null)
		val ret = if (cursor.moveToNext()) cursor.getString(0) else null
		cursor.close()
		return ret
	}
	
	fun getString(t: TableDef, column: String, id: Long): String? {
		return getString(t, column, "${TableDef._ID}=${id}")
	}
	
	// internal ////////////////////
	private fun populate(ctype: Int, names: Array<String>) {
		val value = ContentValues()
		for (i in names) {
			val iColon = i.indexOf(":")
			val name = i.substring(0, iColon)
			val ename = i.substring(iColon + 1)
			
			value.clear()
			value.put(TblCategory._type, ctype)
			value.put(TblCategory._ename, ename)
			value.put(TblCategory._name, name)
			value.put(TblCategory._subscribed, if (listOf("hot", "news", "/breaking/index.html", "/newspark/index.php?type=1").any({ ename.equals(it)}) ) 1 else 0)
			// If the insert breaks a table constraint, that row is skipped and the loop continues
			// with the next name.
			try {
				sql().insertOrThrow(TblCategory._T, null, value)
			} catch (e: SQLiteConstraintException) {
				// ignore
			}
		}
	}
	
	/**
	 * Finds articles whose _reply_id matches no reply _id and deletes the local files of the image
	 * ones. It then deletes all such orphaned rows whatever their type. Files go first because
	 * their names are read through the cursor over those rows.
	 */
	private fun clearArticles() {
		val noreply = " SELECT ${TableDef._ID} FROM ${TblReply._T} "
		val noreplyClause = " ${TblArticle._reply_id} NOT IN (${noreply}) "
		// trimMargin strips each line up to the | marker, leaving a comma-separated list of the
		// four MIME constants.
		val mimeClause = " ${TblArticle._mime} IN (\n\t\t\t\t| ${HtmlParser.MIME_TYPE_GIF},\n\t\t\t\t| ${HtmlParser.MIME_TYPE_PNG},\n\t\t\t\t| ${HtmlParser.MIME_TYPE_PIC},\n\t\t\t\t| ${HtmlParser.MIME_TYPE_JPG} ) ".trimMargin()
		val cursor = query(TblArticle, noreplyClause + " AND " + mimeClause)
		while (cursor.moveToNext()) {
			val file = File(TblArticle.getLocalFileName(cursor))
			if (file.exists()) {
				if (file.delete()) {
					LogDog.i(TAG, "Deleted file ${file.name}")
				} else {
					LogDog.e(TAG, "Failed to delete ${file.name}")
				}
			}
		}
		cursor.close()
		sql().delete(TblArticle._T, noreplyClause, null)
	}
	
	fun deleteHeader(headerId: Long) {
		LogDog.i(TAG, "Delete header $headerId")
		// Replies are removed, but the header is only marked deleted; clearArticles then sweeps
		// articles that pointed at the removed replies.
		sql().delete(TblReply._T, "${TblReply._header_id}=${headerId}", null)
		val value = ContentValues()
		value.put(TblHeader._status, TblHeader.STATUS_DELETED)
		sql().update(TblHeader._T, value, "${TableDef._ID} = $headerId", null)
		clearArticles()
	}
	
	fun deleteCategory(categoryId: Long) {
		LogDog.i(TAG, "Delete category $categoryId")
		val ename = getString(TblCategory, TblCategory._ename, categoryId)
		// The hot category matches headers by their _hot flag instead of by category id.
		val whereCat = if (ename == "hot") "${TblHeader._hot}=1" else "${TblHeader._category_id}=${categoryId}"
		
		// Only waiting, ready and error headers are marked, so headers already deleted keep their
		// status.
		val statusClause = " ${TblHeader._status} IN (\n\t\t\t| ${TblHeader.STATUS_WAITING} ,\n\t\t\t| ${TblHeader.STATUS_READY} ,\n\t\t\t| ${TblHeader.STATUS_ERROR} )"
		val where = statusClause + " AND ${whereCat} "
		
		val value = ContentValues()
		value.put(TblHeader._status, TblHeader.STATUS_DELETED)
		sql().update(TblHeader._T, value, where.trimMargin(), null)
		// Removes the replies of every deleted header, not just this category's.
		sql().delete(TblReply._T, 
			(" ${TblReply._header_id} IN ( SELECT ${TableDef._ID} FROM ${TblHeader._T}\n\t\t\t\t| WHERE ${TblHeader._status} = ${TblHeader.STATUS_DELETED} ) ").trimMargin(), null)
		clearArticles()
	}
	
	fun resetCategory(categoryId: Long) {
		LogDog.i(TAG, "Reset category $categoryId")
		val ename = getString(TblCategory, TblCategory._ename, categoryId)
		val whereCat = if (ename == "hot") "${TblHeader._hot}=1" else "${TblHeader._category_id}=${categoryId}"
		// Removes deleted and error headers of the category outright instead of marking them;
		// replies and articles are not touched here.
		val where = "${TblHeader._status} IN (${TblHeader.STATUS_DELETED},${TblHeader.STATUS_ERROR}) "
		val whereClause = where + "AND " + whereCat
		sql().delete(TblHeader._T, whereClause, null)
	}
	
	fun autoClean() {
		LogDog.i(TAG, "autoClean")
		// Cutoff in epoch milliseconds: with the default of 3 keep days, headers older than now
		// minus 3 days are marked deleted.
		val threshold = System.currentTimeMillis() - MyPref.getPref(FPreference.PREF_KEEP_DAYS, 3)*Util.MILLISECONDS_PER_DAY
		
		val statusClause = " ${TblHeader._status} IN (\n\t\t\t| ${TblHeader.STATUS_WAITING} ,\n\t\t\t| ${TblHeader.STATUS_READY} ,\n\t\t\t| ${TblHeader.STATUS_ERROR} )"
		val where = (statusClause + " AND ${TblHeader._time} < ${threshold} ").trimMargin()
		
		val value = ContentValues()
		value.put(TblHeader._status, TblHeader.STATUS_DELETED)
		sql().update(TblHeader._T, value, where, null)
		sql().delete(TblReply._T, 
			(" ${TblReply._header_id} IN ( SELECT ${TableDef._ID} FROM ${TblHeader._T}\n\t\t\t\t| WHERE ${TblHeader._status} = ${TblHeader.STATUS_DELETED} ) ").trimMargin(), null)
		clearArticles()
		// delete old records directly
		val purgeThreshold = System.currentTimeMillis() - (MyPref.getPref(FPreference.PREF_KEEP_DAYS, 3) + 2)*Util.MILLISECONDS_PER_DAY
		val deleted = (" ${TblHeader._status} = ${TblHeader.STATUS_DELETED}\n\t\t\t| AND ${TblHeader._time} < ${purgeThreshold} ").trimMargin()
		sql().delete(TblHeader._T, deleted, null)
	}
	
	/**
	 * Open helper on the application instance; onCreate and onUpgrade both build the schema from
	 * _tables.
	 */
	private class Imple : SQLiteOpenHelper(PApp._instance, DBNAME, null, VERSION) {
		override fun onCreate(db: SQLiteDatabase) {
			createTables(db)
		}
		
		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			createTables(db)
		}
		
		/**
		 * Emits CREATE TABLE with _id as INTEGER PRIMARY KEY, then each mapped column, where
		 * TYPE_INT and TYPE_DATETIME become INTEGER and anything else becomes TEXT. For example
		 * {title: TYPE_TEXT, time: TYPE_DATETIME} yields "( _id INTEGER PRIMARY KEY , title TEXT ,
		 * time INTEGER )". A failure is logged and the next table is tried.
		 */
		private fun createTables(db: SQLiteDatabase) {
			val sql = StringBuilder()
			for (t in _tables) {
				// The builder is reused, so it is emptied for each table.
				sql.delete(0, sql.length)
				sql.append("CREATE TABLE ")
				sql.append(t._T)
				sql.append(" ( ")
				sql.append(TableDef._ID)
				sql.append(" INTEGER PRIMARY KEY ")
				
				val cols = t._COLUMN_MAP.keys.toList()
				for (i in 0..(cols.size - 1)) {
					sql.append(", ")
					sql.append(cols.get(i))
					sql.append(
						when (t._COLUMN_MAP.get(cols.get(i))) {
							TableDef.TYPE_INT -> " INTEGER "
							TableDef.TYPE_DATETIME -> " INTEGER "
							else -> " TEXT "
						}
					)
				} // for each column of a table
				
				sql.append(" ) ")
				
				try {
					db.execSQL(sql.toString())
				} catch (e: Exception) {
					LogDog.e(TAG, "Error run sql:${e.message}, sql:${sql}")
				}
			} // for each table
			
			createIndexes(db)
		}// createTables
		
		/**
		 * Index names are the table name plus _ux_ or _x_ and the position in the array; for
		 * example the second unique index on table T is T_ux_1, so reordering the arrays changes
		 * the names.
		 */
		private fun createIndexes(db: SQLiteDatabase) {
			val sql = StringBuilder()
			for (t in _tables) {
				// unique indexes
				val uniqueIndexes = t._UNIQUE_INDEXES
				if (uniqueIndexes != null) {
					for (i in 0..(uniqueIndexes.size-1)) {
						val iArray = uniqueIndexes[i]
						
						sql.delete(0, sql.length)
						sql.append("CREATE UNIQUE INDEX ")
						sql.append(t._T); sql.append("_ux_" + i)
						sql.append(" ON ")
						sql.append(t._T)
						sql.append("(")
						for (j in 0..(iArray.size-1)) {
							if (j > 0) sql.append(", ")
							sql.append(iArray[j])
						}
						sql.append(")")
						
						try {
							db.execSQL(sql.toString())
						} catch (e: Exception) {
							LogDog.e(TAG, "Error run sql:${e.message}, sql:${sql}")
						}
					}
				}
				
				// regular indexes
				val otherIndexes = t._OTHER_INDEXES
				if (otherIndexes!= null) {
					for (i in 0..(otherIndexes.size-1)) {
						val iArray = otherIndexes[i]
						
						sql.delete(0, sql.length)
						sql.append("CREATE INDEX ")
						sql.append(t._T); sql.append("_x_" + i)
						sql.append(" ON ")
						sql.append(t._T)
						sql.append("(")
						for (j in 0..(iArray.size-1)) {
							if (j > 0) sql.append(", ")
							sql.append(iArray[j])
						}
						sql.append(")")
						
						try {
							db.execSQL(sql.toString())
						} catch (e: Exception) {
							LogDog.e(TAG, "Error run sql:${e.message}, sql:${sql}")
						}
					}
				}
			}
		}
	}// Imple
	
}
