package app.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import analytics.AnalyticsKeys

/**
 * Wraps one SQLite file opened through Context. Only the create and update methods and tableExists
 * also open a handle that was never set; the other methods need openDatabase to have run once.
 */
class DatabaseManager(private val context: Context) {
    companion object {
        const val databaseName: String = "mddb.db"
    }

    private val version: Int = 1
    private var database: SQLiteDatabase? = null
    private val openHelper: SQLiteOpenHelper

    fun getDatabase(): SQLiteDatabase? {
        return database
    }

    fun getOpenHelper(): SQLiteOpenHelper {
        return openHelper
    }

    /**
     * Method to create a table
     *
     * @param tableName The name of the table to create
     * @param colNames  Array of String containing column names
     * @param colTypes  Array of String containing column types
     * @return A boolean indicating success or failure
     */
    fun createTable(
        tableName: String,
        colNames: Array<String>,
        colTypes: Array<String>
    ): Boolean {
        // E.g. names [_id, name] and types [integer, text] give "create table if not exists t(_id
        // integer PRIMARY KEY, name text);". colTypes must be at least as long as colNames, and
        // the closing ");" comes only from the last of two or more columns.
        var sqlString: StringBuilder =
            StringBuilder("create table if not exists $tableName(")

        val colCount: Int = colNames.size

        var i = 0
        while (i < colCount) {
            if (i == 0) sqlString.append(
                colNames[i] +
                        " " + colTypes[i] + " PRIMARY KEY, "
            )
            else if (i == colCount - 1) sqlString.append(
                colNames[i] +
                        " " + colTypes[i] + ");"
            )
            else sqlString.append(colNames[i] + " " + colTypes[i] + ", ")
            i++
        }

        return try {
            // Opens when the handle is null or closed. Only SQLException maps to false; other
            // failures propagate.
            if (getDatabase()?.isOpen != true) openDatabase()
            getDatabase()!!.execSQL(sqlString.toString())
            true
        } catch (se: SQLException) {
            se.printStackTrace()
            false
        }
    }

    /**
     * Method to create a table whose first column is an autoincrement primary key
     *
     * @param tableName The name of the table to create
     * @param colNames  Array of String containing column names
     * @param colTypes  Array of String containing column types
     * @return A boolean indicating success or failure
     */
    fun createTableAutoIncrement(
        tableName: String,
        colNames: Array<String>,
        colTypes: Array<String>
    ): Boolean {
        // Same as createTable, with " PRIMARY KEY autoincrement" on the first column. SQLite
        // accepts autoincrement only on an INTEGER PRIMARY KEY, so colTypes[0] must be integer.
        var sqlString: StringBuilder =
            StringBuilder("create table if not exists $tableName(")

        val colCount: Int = colNames.size

        var i = 0
        while (i < colCount) {
            if (i == 0) sqlString.append(
                colNames[i] +
                        " " + colTypes[i] + " PRIMARY KEY autoincrement, "
            )
            else if (i == colCount - 1) sqlString.append(
                colNames[i] +
                        " " + colTypes[i] + ");"
            )
            else sqlString.append(colNames[i] + " " + colTypes[i] + ", ")
            i++
        }

        return try {
            if (getDatabase()?.isOpen != true) openDatabase()
            getDatabase()!!.execSQL(sqlString.toString())
            true
        } catch (se: SQLException) {
            se.printStackTrace()
            false
        }
    }


    /**
     * Method to create a table whose first column is not a primary key
     *
     * @param tableName The name of the table to create
     * @param colNames  Array of String containing column names
     * @param colTypes  Array of String containing column types
     * @return A boolean indicating success or failure
     */
    fun createTableNoPrimaryKey(
        tableName: String,
        colNames: Array<String>,
        colTypes: Array<String>
    ): Boolean {
        // Each column gets only its name and type, and the last one closes the statement, so a
        // single column is enough here.
        var sqlString: StringBuilder =
            StringBuilder("create table if not exists $tableName(")

        val colCount: Int = colNames.count()

        var i = 0
        while (i < colCount) {
            if (i == colCount - 1) sqlString.append(
                colNames[i] +
                        " " + colTypes[i] + ");"
            )
            else sqlString.append(colNames[i] + " " + colTypes[i] + ", ")
            i++
        }

        return try {
            if (getDatabase()?.isOpen != true) openDatabase()
            getDatabase()!!.execSQL(sqlString.toString())
            true
        } catch (se: SQLException) {
            se.printStackTrace()
            false
        }
    }


    /**
     * Method to delete a record by its id (i.e. "delete from your_table where _id = matchId")
     *
     * @param tableName The name of the table containing the record
     * @param matchID   A string indicating the id of the record to be deleted
     * @return An integer indicating success or failure
     */
    fun deleteById(
        tableName: String, matchID: String
    ): Int {
        // Returns the number of rows deleted. matchID is bound as an argument, not spliced into
        // the SQL.
        if (!database!!.isOpen) openDatabase()
        return database!!.delete(tableName, "_id = ?", arrayOf(matchID))
    }

    /**
     * Method to delete a record by a betweenClause (ex. a3 between 10 and 12)
     *
     * @param tableName    The name of the table containing the record
     * @param whereCluause A string clause indicating the record to be deleted
     * @return An integer indicating success or failure
     */
    fun deleteWhere(tableName: String, whereCluause: String?): Int {
        if (!database!!.isOpen) openDatabase()
        // A null clause deletes every row of the table. The clause is used as given, with no bound
        // arguments.
        return database!!.delete(tableName, whereCluause, null)
    }

    /**
     * Method to drop a table
     *
     * @param tableName The name of the table to drop
     * @return An boolean indicating success or failure
     */
    fun dropTable(tableName: String): Boolean {
        val sqlString: String = "drop table if exists $tableName"

        return try {
            if (!database!!.isOpen) openDatabase()
            database!!.execSQL(sqlString)
            true
        } catch (se: SQLException) {
            se.printStackTrace()
            false
        }
    }

    /**
     * A method to return a Long from a query like 'select count(something)...' or
     * 'select max(something)...'
     *
     * @param stmt The sql statement
     * @return A long param
     */
    fun queryForLong(stmt: String): Long {
        // Returns the first column of the first row, or 0 when the query yields no rows.
        var result: Long = 0
        if (!database!!.isOpen) openDatabase()
        val cur: Cursor = database!!.rawQuery(stmt, null)

        var itemCount: Int = cur.count
        cur.moveToFirst()

        if (itemCount > 0) {
            result = cur.getLong(0)
            cur.close()
        } else {
            cur.close()
        }
        return result
    }

    /**
     * A method to count rows from a table
     *
     * @param tableName The name of the table
     * @return The number of rows
     */
    fun countRows(tableName: String): Int {
        var result: Int = 0

        // count(*) always yields exactly one row.
        val sqlStmt: String = "select count(*) from $tableName"

        if (!database!!.isOpen) openDatabase()
        val cur: Cursor = database!!.rawQuery(sqlStmt, null)

        var itemCount: Int = cur.count
        cur.moveToFirst()

        if (itemCount > 0) {
            result = cur.getInt(0)
            cur.close()
        } else {
            cur.close()
        }

        return result
    }

    /**
     * A method to insert a row
     *
     * @param tableName The name of the table
     * @param colNames Array of String of column names
     * @param colVals Array of string of column values
     * @return An integer primary key value from the inserted record or -1 if insertion failed
     */
    fun insertRow(tableName: String, colNames: Array<String>, colVals: Array<String>): Int {
        // Every value is stored as a string, and colVals needs at least as many entries as
        // colNames.
        val initialValues: ContentValues = ContentValues()

        val colCount: Int = colNames.size

        for (i: Int in 0 until colCount) {
            initialValues.put(colNames[i], colVals[i])
        }

        if (!database!!.isOpen) openDatabase()
        // insert returns the new rowid, or -1 on failure. toInt truncates rowids beyond
        // Int.MAX_VALUE.
        return database!!.insert(tableName, null, initialValues).toInt()
    }

    fun tableExists(tableName: String): Boolean {
        if (database == null) {
            openDatabase()
        } else {
            if (!database!!.isOpen) openDatabase()
        }

        // count(name) always returns one row, and its column is named by the expression text,
        // hence "count(name)".
        val cursor = database!!.rawQuery("SELECT count(name) FROM sqlite_master WHERE type='table' AND name=?", arrayOf(tableName))
        cursor.moveToFirst()
        val count = cursor.getInt(cursor.getColumnIndexOrThrow("count(name)"))
        cursor.close()

        return count > 0
    }

    fun isDatabaseOpen(): Boolean {
        return if (database != null) {
            database!!.isOpen
        } else {
            false
        }
    }

    /**
     * A method to open a database
     */
    fun openDatabase() {
        try {
            // On SQLException the error is only printed and database keeps its previous value,
            // which may be null.
            database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null)
            // Stamps the file's user_version with the same number the helper is built with.
            database!!.version = version
        } catch (se: SQLException) {
            se.printStackTrace()
        }
    }

    /**
     * Method to request records from a table
     * @param sqlStmt The sql string requesting records
     * @param colNames The names of the columns to populate the array
     * @return A two dimensional array of strings containing the the returned values
     * Ex.  res = new String[numberOfRecordsReturned][numberOfColumnsReturned]
     */
    fun queryRows(
        sqlStmt: String,
        colNames: Array<String>
    ): Array<Array<String?>?>? {
        // The result is indexed [row][column], with columns in colNames order. Returns null when
        // the query yields no rows or any read throws. A name missing from the result makes
        // getColumnIndex return -1 and the read fail.
        if (!database!!.isOpen) openDatabase()
        var res: Array<Array<String?>?>? = null
        val cur: Cursor = database!!.rawQuery(sqlStmt, null)
        cur.moveToFirst()
        val rowCount: Int = cur.count
        val colCount: Int = colNames.count()

        if (rowCount < 1) {
            cur.close()
            return null
        }
        res = arrayOfNulls(rowCount)
        for (i: Int in 0 until rowCount) {
            res[i] = arrayOfNulls(colCount)
        }

        var row: Int = 0
        try {
            while (!cur.isAfterLast) {
                for (i: Int in 0 until colCount) {
                    res[row]!![i] = cur.getString(cur.getColumnIndex(colNames[i]))
                }
                row ++
                cur.moveToNext()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            cur.close()
        }
        return res
    }

    /**
     * Method to request records from a table
     * @param sqlStmt The sql string requesting records
     * @param colNames The names of the columns to populate the array
     * @return A two dimensional array of strings containing the the returned values
     * Ex.  res = new String[numberOfColumnsReturned][numberOfRecordsReturned]
     */
    fun queryColumns(
        sqlStmt: String,
        colNames: Array<String>
    ): Array<Array<String?>?>? {
        // Same as queryRows but transposed to [column][row]: 3 rows and 2 names give 2 arrays of
        // 3.
        if (!database!!.isOpen) openDatabase()
        var res: Array<Array<String?>?>? = null
        val cur: Cursor = database!!.rawQuery(sqlStmt, null)
        cur.moveToFirst()
        val rowCount: Int = cur.count
        val colCount: Int = colNames.count()

        if (rowCount < 1) {
            cur.close()
            return null
        }
        res = arrayOfNulls(colCount)
        for (i: Int in 0 until colCount) {
            res[i] = arrayOfNulls(rowCount)
        }

        var row: Int = 0
        try {
            while (!cur.isAfterLast) {
                for (i: Int in 0 until colCount) {
                    res[i]!![row] = cur.getString(cur.getColumnIndex(colNames[i]))
                }
                row ++
                cur.moveToNext()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            cur.close()
        }
        return res
    }

    /**
     * Method to update a record (i.e. "update table set col1 = 'val1' where _id = 4")
     *
     * @param tableName The name of the table containing the record to be updated
     * @param colNames  Array of string containing column names
     * @param colVals   Array of strings containing updated values
     * @param updateID  A string indicating the id of the record to be updated
     * @return An integer indicating success or failure
     */
    fun updateRow(
        tableName: String,
        colNames: Array<String>,
        colVals: Array<String>,
        updateID: String
    ): Int {
        val args: ContentValues = ContentValues()

        val colCount: Int = colNames.size

        for (i in 0 until colCount) {
            args.put(colNames[i], colVals[i])
        }
        // Returns the number of rows changed. updateID is bound to "_id = ?".
        if (database?.isOpen != true) openDatabase()
        return database!!.update(tableName, args, "_id = ?", arrayOf(updateID))
    }

    /**
     * Method to update a record a where clause
     *
     * @param tableName   The name of the table containing the record to be updated
     * @param sqlStmt     A string indicating the record to be updated
     * @param colNames    Array of string indicating column names
     * @param colVals     Array of strings indicating updated values
     * @return An integer indicating success or failure
     */
    fun updateWhere(
        tableName: String,
        sqlStmt: String,
        colNames: Array<String>,
        colVals: Array<String>
    ): Int {
        val args: ContentValues = ContentValues()

        val colCount: Int = colNames.size

        for (i in 0 until colCount) {
            args.put(colNames[i], colVals[i])
        }
        if (database?.isOpen != true) openDatabase()
        // sqlStmt is the where clause without the "where" keyword and takes no bound arguments.
        // Returns the number of rows changed.
        return database!!.update(tableName, args, sqlStmt, null)
    }

    private inner class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, databaseName, null, version) {
        /**
         * Tables are created through the create methods, not here.
         */
        override fun onCreate(db: SQLiteDatabase) = Unit

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            // Kotlin's when does not fall through. Only the branch for oldVersion runs, so a jump
            // across several versions applies that single step.
            when (oldVersion) {
                3 -> db.execSQL(
                    "alter table ${AnalyticsKeys.SPLASH_SCREEN} add column ${AnalyticsKeys.SPLASH_SCREEN_EXTRA_COLUMN} ${AnalyticsKeys.TEXT_TYPE} default \"\""
                )
                4 -> addRedirectLinkColumns(db)
                5 -> db.execSQL("alter table ${AnalyticsKeys.PRIMARY_SEARCH_TABLE} add column b_NSearch ${AnalyticsKeys.TEXT_TYPE} default \"\"")
                6 -> db.execSQL("alter table ${AnalyticsKeys.SECONDARY_SEARCH_TABLE} add column b_NSearch ${AnalyticsKeys.TEXT_TYPE} default \"\"")
                7 -> run {
                    db.execSQL("alter table ${AnalyticsKeys.LOCALIZED_TABLE} add column b_Name ${AnalyticsKeys.TEXT_TYPE} default \"\"")
                    db.execSQL("alter table ${AnalyticsKeys.LOCALIZED_TABLE} add column b_NSearch ${AnalyticsKeys.TEXT_TYPE} default \"\"")
                }
                8 -> run {
                    db.execSQL("alter table ${AnalyticsKeys.LOCALIZED_TABLE} add column name_cn ${AnalyticsKeys.TEXT_TYPE} default \"\"")
                    db.execSQL("alter table ${AnalyticsKeys.LOCALIZED_TABLE} add column name_tw ${AnalyticsKeys.TEXT_TYPE} default \"\"")
                    db.execSQL("alter table ${AnalyticsKeys.LOCALIZED_TABLE} add column bLineNo ${AnalyticsKeys.INTEGER_TYPE} default 0")
                }
            }
        }
    }

    private fun addRedirectLinkColumns(database: SQLiteDatabase) {
        // SQLite rejects adding a column that already exists, so each add is guarded and the step
        // can run again safely on a table that already has the column.
        if (!hasColumn(database, AnalyticsKeys.SPLASH_SCREEN, "redirect_link")) {
            database.execSQL(
                "alter table ${AnalyticsKeys.SPLASH_SCREEN} add column redirect_link ${AnalyticsKeys.TEXT_TYPE} default \"\""
            )
        }
        if (!hasColumn(database, AnalyticsKeys.ADVERTISE_IMAGE, "redirect_link")) {
            database.execSQL(
                "alter table ${AnalyticsKeys.ADVERTISE_IMAGE} add column redirect_link ${AnalyticsKeys.TEXT_TYPE} default \"\""
            )
        }
        if (!hasColumn(database, AnalyticsKeys.MOVIE, "redirect_link")) {
            database.execSQL(
                "alter table ${AnalyticsKeys.MOVIE} add column redirect_link ${AnalyticsKeys.TEXT_TYPE} default \"\""
            )
        }
    }

    private fun hasColumn(database: SQLiteDatabase, table: String, column: String): Boolean {
        // Matches by substring of the stored CREATE statement, which ALTER TABLE ADD COLUMN also
        // updates, so any text containing the name counts. The table must exist, or the empty
        // cursor makes getString throw.
        database.rawQuery(
            "select sql from sqlite_master where type='table' and name=?",
            arrayOf(table)
        ).use { cursor ->
            cursor.moveToFirst()
            return cursor.getString(cursor.getColumnIndex("sql")).contains(column)
        }
    }

    /**
     * Runs after version is set, since property initializers and init blocks run in declaration
     * order.
     */
    init {
        openHelper = DatabaseHelper(context)
    }
}
