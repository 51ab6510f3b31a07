/*
 * Maps courses between their Gson-parsed JSON form and the local "courses" SQLite table through
 * DatabaseHelper. Each method opens its own DatabaseHelper, then builds ContentValues or runs a
 * cursor query, copying the same set of fields in both directions. The instance delete only sets
 * the deleted column to 1, and every read filters with deleted IS NOT 1 to hide those rows.
 * deleteAll and deleteExpiredCourses remove rows outright instead. saveAll is the bulk path: it
 * clears one board's rows, then inserts each item with its id kept.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName
import java.util.Calendar

/**
 * The JSON keys and the table's column names are the same strings, so each field's SerializedName
 * also names its column.
 */
class CourseItem : BaseModel() {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("pic_url")
    var picUrl: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("purchased")
    var purchased: Int? = null

    @SerializedName("price")
    var price: Int? = null

    @SerializedName("board_id")
    var boardId: Int? = null

    @SerializedName("is_demo")
    var isDemo: Int? = null

    @SerializedName("pos")
    var pos: Int? = null

    /**
     * Read back with getLong and compared by deleteExpiredCourses against the current time in
     * whole seconds.
     */
    @SerializedName("expiry_timestamp")
    var expiryTimeStamp: Long? = null

    /**
     * Inserts this course as a new row without putting an id value, so the id column gets the
     * table's default, and stamps the insert time. It returns the new row ID from
     * SQLiteDatabase.insert, or -1 on error.
     */
    fun save(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val contentValues = ContentValues()
        contentValues.put("name", name)
        contentValues.put("pic_url", picUrl)
        contentValues.put("description", description)
        contentValues.put("purchased", purchased)
        contentValues.put("price", price)
        contentValues.put("board_id", boardId)
        contentValues.put("is_demo", isDemo)
        contentValues.put("pos", pos)
        contentValues.put("expiry_timestamp", expiryTimeStamp)
        val calendar = Calendar.getInstance()
        // datetime_added holds the Date's default text form in the device time zone, not a number
        // of milliseconds.
        contentValues.put("datetime_added", calendar.time.toString())
        val rowId = databaseHelper.writableDatabaseInstance.insert("courses", null, contentValues)
        return rowId
    }

    /**
     * Overwrites every mapped column except datetime_added on the row whose id matches this
     * object's id. The result is the count of rows changed, widened to Long: 0 when no row has
     * that id.
     */
    fun update(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val contentValues = ContentValues()
        contentValues.put("name", name)
        contentValues.put("description", description)
        contentValues.put("purchased", purchased)
        contentValues.put("price", price)
        contentValues.put("pic_url", picUrl)
        contentValues.put("board_id", boardId)
        contentValues.put("is_demo", isDemo)
        contentValues.put("pos", pos)
        contentValues.put("expiry_timestamp", expiryTimeStamp)
        val rowId = databaseHelper.writableDatabaseInstance.update(
            "courses",
            contentValues, "id=?", arrayOf("" + id.toString())).toLong()
        return rowId
    }

    // Soft delete: only flags the row as deleted
    fun delete(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val contentValues = ContentValues()
        // Only the deleted column changes, so the row stays in the table until deleteAll removes
        // its board's rows. The return value is the count of rows changed.
        contentValues.put("deleted", 1)
        val rowId = databaseHelper.writableDatabaseInstance.update(
            "courses",
            contentValues, "id=?", arrayOf("" + id.toString())).toLong()
        return rowId
    }

    /**
     * Runs the same query and mapping as the companion getItem. The receiver's own fields are
     * neither read nor changed, and a fresh object or null is returned.
     */
    fun getItem(context: Context?, id: Int): CourseItem? {
        val databaseHelper = DatabaseHelper(context)
        var courseItem: CourseItem? = null
        // deleted IS NOT 1 also matches NULL, so rows written by either save, which never set
        // deleted, stay visible.
        val cursor = databaseHelper.readableDatabaseInstance.rawQuery(
            "SELECT * FROM courses where id=? and deleted IS NOT 1 order by pos",
            arrayOf("" + id.toString())
        )
        // When no row matches, or the only match is soft-deleted, courseItem stays null.
        if (cursor.moveToFirst()) {
            courseItem = CourseItem()
            courseItem.id = cursor.getInt(cursor.getColumnIndex("id"))
            courseItem.name = cursor.getString(cursor.getColumnIndex("name"))
            courseItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
            courseItem.description = cursor.getString(cursor.getColumnIndex("description"))
            // getInt and getLong read a NULL column as 0, so a missing value comes back as 0
            // rather than null.
            courseItem.purchased = cursor.getInt(cursor.getColumnIndex("purchased"))
            courseItem.price = cursor.getInt(cursor.getColumnIndex("price"))
            courseItem.boardId = cursor.getInt(cursor.getColumnIndex("board_id"))
            courseItem.isDemo = cursor.getInt(cursor.getColumnIndex("is_demo"))
            courseItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
            courseItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
        }
        cursor.close()
        return courseItem
    }

    companion object {
        // Replaces all stored courses of the board with the given list
        @JvmStatic
        fun saveAll(context: Context?, courseItems: List<CourseItem>, boardId: Int) {
            // Clearing first means the board ends up holding exactly the given list. An empty list
            // just removes the board's rows, and the results of the individual inserts are
            // discarded.
            deleteAll(context, boardId)
            for (i in courseItems.indices) {
                save(context, courseItems[i])
            }
        }

        /**
         * Returns the course with this id unless it is soft-deleted, else null. It closes the
         * cursor but not the helper.
         */
        fun getItem(context: Context?, id: Int): CourseItem? {
            val databaseHelper = DatabaseHelper(context)
            var courseItem: CourseItem? = null
            val cursor = databaseHelper.readableDatabaseInstance.rawQuery(
                "SELECT * FROM courses where id=? and deleted IS NOT 1 order by pos",
                arrayOf("" + id.toString())
            )
            if (cursor.moveToFirst()) {
                courseItem = CourseItem()
                courseItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                courseItem.name = cursor.getString(cursor.getColumnIndex("name"))
                courseItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                courseItem.description = cursor.getString(cursor.getColumnIndex("description"))
                courseItem.purchased = cursor.getInt(cursor.getColumnIndex("purchased"))
                courseItem.price = cursor.getInt(cursor.getColumnIndex("price"))
                courseItem.boardId = cursor.getInt(cursor.getColumnIndex("board_id"))
                courseItem.isDemo = cursor.getInt(cursor.getColumnIndex("is_demo"))
                courseItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
                courseItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
            }
            cursor.close()
            return courseItem
        }

        /**
         * Unlike the instance save, this copies the item's id into the row, so the ids from the
         * JSON are stored. Later update, delete and getItem calls can then find the rows by those
         * ids.
         */
        fun save(context: Context?, courseItem: CourseItem): Long {
            val databaseHelper = DatabaseHelper(context)
            val contentValues = ContentValues()
            contentValues.put("id", courseItem.id)
            contentValues.put("name", courseItem.name)
            contentValues.put("pic_url", courseItem.picUrl)
            contentValues.put("description", courseItem.description)
            contentValues.put("purchased", courseItem.purchased)
            contentValues.put("price", courseItem.price)
            contentValues.put("board_id", courseItem.boardId)
            contentValues.put("is_demo", courseItem.isDemo)
            contentValues.put("pos", courseItem.pos)
            contentValues.put("expiry_timestamp", courseItem.expiryTimeStamp)
            val calendar = Calendar.getInstance()
            contentValues.put("datetime_added", calendar.time.toString())
            val rowId = databaseHelper.writableDatabaseInstance.insert("courses", null, contentValues)
            return rowId
        }

        /**
         * Hard-deletes every row of the board, soft-deleted ones included, then calls
         * resetAutoIncrement on the table.
         */
        fun deleteAll(context: Context?, boardId: Int) {
            val databaseHelper = DatabaseHelper(context)
            databaseHelper.writableDatabaseInstance.delete(
                "courses",
                "board_id=?", arrayOf("" + boardId.toString())
            )
            databaseHelper.resetAutoIncrement("courses")
        }

        // Expiry timestamps are stored in seconds
        fun deleteExpiredCourses(context: Context?) {
            val databaseHelper = DatabaseHelper(context)
            // The cutoff is the current time in whole seconds by integer division. For example,
            // 5,000,999 ms gives 5000, so rows with expiry 5000 or less go. A NULL expiry makes
            // the comparison NULL, so those rows are kept. The number is concatenated into the
            // clause, which is why no bind arguments are passed.
            databaseHelper.writableDatabaseInstance.delete(
                "courses",
                "expiry_timestamp<=" + System.currentTimeMillis() / 1000, null
            )
        }

        @JvmStatic
        fun getAllItems(context: Context?): ArrayList<CourseItem> {
            val databaseHelper = DatabaseHelper(context)
            val items = ArrayList<CourseItem>()
            val cursor = databaseHelper.readableDatabaseInstance.rawQuery(
                "SELECT * FROM courses WHERE deleted IS NOT 1 ORDER BY pos",
                null
            )
            // The moveToFirst check guards the do-while, so an empty result returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    val courseItem = CourseItem()
                    courseItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                    courseItem.name = cursor.getString(cursor.getColumnIndex("name"))
                    courseItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                    courseItem.description = cursor.getString(cursor.getColumnIndex("description"))
                    courseItem.purchased = cursor.getInt(cursor.getColumnIndex("purchased"))
                    courseItem.price = cursor.getInt(cursor.getColumnIndex("price"))
                    courseItem.boardId = cursor.getInt(cursor.getColumnIndex("board_id"))
                    courseItem.isDemo = cursor.getInt(cursor.getColumnIndex("is_demo"))
                    courseItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
                    courseItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
                    items.add(courseItem)
                } while (cursor.moveToNext())
            }
            cursor.close()
            databaseHelper.close()
            return items
        }

        @JvmStatic
        fun getAllItemsByBoardId(context: Context?, boardId: Int): ArrayList<CourseItem> {
            val databaseHelper = DatabaseHelper(context)
            val items = ArrayList<CourseItem>()
            val cursor = databaseHelper.readableDatabaseInstance.rawQuery(
                "SELECT * FROM courses WHERE board_id=? AND deleted IS NOT 1 ORDER BY pos",
                arrayOf("" + boardId.toString())
            )
            if (cursor.moveToFirst()) {
                do {
                    val courseItem = CourseItem()
                    courseItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                    courseItem.name = cursor.getString(cursor.getColumnIndex("name"))
                    courseItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                    courseItem.description = cursor.getString(cursor.getColumnIndex("description"))
                    courseItem.purchased = cursor.getInt(cursor.getColumnIndex("purchased"))
                    courseItem.price = cursor.getInt(cursor.getColumnIndex("price"))
                    courseItem.boardId = cursor.getInt(cursor.getColumnIndex("board_id"))
                    courseItem.isDemo = cursor.getInt(cursor.getColumnIndex("is_demo"))
                    courseItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
                    courseItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
                    items.add(courseItem)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return items
        }
    }
}
