/*
 * Maps rows of the unit_view table to UnitViewItem objects and back through SQLite. Instance
 * methods insert, update, mark deleted and read rows, while companion functions clear the table
 * and sum time spent. Every call builds a fresh DatabaseHelper from the given Context, so nothing
 * is held between calls. update and delete match on the id field, so id must first hold the row's
 * key, either from a read or from the value save returns. The totals sum time_spent in SQL and
 * convert the seconds to whole minutes.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context

import com.velriza.app.database.DatabaseHelper

class UnitViewItem {
    /**
     * Row key. save does not set it, so after inserting it stays 0 unless the caller assigns the
     * returned id.
     */
    var id: Int = 0
    var userId: Int = 0
    var unitId: Int = 0
    //in seconds
    var timeSpent: Long = 0

    /**
     * Save Item to database
     * return id of inserted item
     */
    fun save(context: Context): Long {
        val databaseHelper = DatabaseHelper(context)
        val contentValues = ContentValues()

        contentValues.put("unit_id", unitId)
        contentValues.put("user_id", userId)
        contentValues.put("time_spent", timeSpent)

        val sqLiteDatabase = databaseHelper.writableDatabaseInstance

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return sqLiteDatabase.insert("unit_view", null, contentValues)
    }

    /**
     * Update row at ID
     * Updates everything except for ID and deleted value
     * return rows affected
     */
    fun update(context: Context): Long {
        val databaseHelper = DatabaseHelper(context)
        val contentValues = ContentValues()

        contentValues.put("unit_id", unitId)
        contentValues.put("user_id", userId)
        contentValues.put("time_spent", timeSpent)

        val sqLiteDatabase = databaseHelper.writableDatabaseInstance

        // Rewrites unit_id, user_id and time_spent of the row whose id equals this item's id;
        // returns 0 when no row has that id.
        return sqLiteDatabase.update("unit_view", contentValues, "id=?", arrayOf(id.toString())).toLong()
    }

    /**
     * Update deleted column at ID
     * return rows affected
     */
    fun delete(context: Context): Long {
        val databaseHelper = DatabaseHelper(context)
        val contentValues = ContentValues()

        // Only the deleted flag is written; the row and its other columns remain in the table.
        contentValues.put("deleted", 1)

        val sqLiteDatabase = databaseHelper.writableDatabaseInstance

        return sqLiteDatabase.update("unit_view", contentValues, "id=?", arrayOf(id.toString())).toLong()
    }

    /**
     * Returns 1 item from database
     */
    fun getItem(context: Context, id: Int): UnitViewItem? {
        val databaseHelper = DatabaseHelper(context)
        var item: UnitViewItem? = null

        val sqLiteDatabase = databaseHelper.readableDatabaseInstance

        // The id parameter is used here, not the item's own id field, so any instance can look up
        // any row.
        val cur = sqLiteDatabase.rawQuery("SELECT * FROM unit_view where id=?", arrayOf(id.toString()))

        // moveToFirst is false when no row matched, leaving item null as the result.
        if (cur.moveToFirst()) {
            item = UnitViewItem()

            item.id = cur.getInt(cur.getColumnIndex("id"))
            item.unitId = cur.getInt(cur.getColumnIndex("unit_id"))
            item.userId = cur.getInt(cur.getColumnIndex("user_id"))
            item.timeSpent = cur.getInt(cur.getColumnIndex("time_spent")).toLong()
        }

        cur.close()
        return item
    }

    /**
     * Returns all items from database
     */
    fun getAllItems(context: Context): ArrayList<UnitViewItem> {
        val databaseHelper = DatabaseHelper(context)
        val items = ArrayList<UnitViewItem>()

        val sqLiteDatabase = databaseHelper.readableDatabaseInstance

        //populate itemlist
        val cur = sqLiteDatabase.rawQuery("SELECT * FROM unit_view", null)

        // On an empty table moveToFirst fails and an empty list is returned; otherwise the
        // do-while reads every row in cursor order.
        if (cur.moveToFirst()) {

            do {
                val item = UnitViewItem()

                item.id = cur.getInt(cur.getColumnIndex("id"))
                item.unitId = cur.getInt(cur.getColumnIndex("unit_id"))
                item.userId = cur.getInt(cur.getColumnIndex("user_id"))
                item.timeSpent = cur.getInt(cur.getColumnIndex("time_spent")).toLong()

                items.add(item)
            } while (cur.moveToNext())
        }

        cur.close()
        return items
    }

    companion object {

        fun deleteAll(context: Context) {
            val databaseHelper = DatabaseHelper(context)
            val sqLiteDatabase = databaseHelper.writableDatabaseInstance

            // The filter id>0 removes every row with a positive id. This happens before
            // resetAutoIncrement is called on the same table.
            sqLiteDatabase.delete("unit_view", "id>0", null)

            databaseHelper.resetAutoIncrement("unit_view")
        }

        /**
         * Total minutes the user spent on the unit
         */
        fun getTotalCompleted(context: Context, userId: Int, unitId: Int): Int {
            val databaseHelper = DatabaseHelper(context)
            var timeSpent = 0
            val sqLiteDatabase = databaseHelper.readableDatabaseInstance

            val cur = sqLiteDatabase.rawQuery("SELECT sum(time_spent) as 'total' FROM unit_view where user_id=? and unit_id=?",
                    arrayOf(userId.toString(), unitId.toString()))

            if (cur.moveToFirst()) {
                // The SQL sum is in seconds and the next line turns it into minutes by integer
                // division, e.g. a total of 150 gives 150 / 60 = 2, dropping the remaining 30
                // seconds.
                timeSpent = cur.getInt(cur.getColumnIndex("total"))
                timeSpent /= 60
            }

            cur.close()
            return timeSpent
        }

        /**
         * Total minutes the user spent on units of the subject in the course
         */
        fun getTotalSubjectCompleted(context: Context, userId: Int, courseId: Int, subjectId: Int): Int {
            val databaseHelper = DatabaseHelper(context)
            var timeSpent = 0
            val sqLiteDatabase = databaseHelper.readableDatabaseInstance

            // Joins unit_view to units, lessons, chapters and subjects so only units under the
            // given subject of the given course are summed. The arguments are bound in the order
            // user, subject, course to match the placeholders, which differs from the parameter
            // order.
            val cur = sqLiteDatabase.rawQuery("SELECT sum(time_spent) as 'total' FROM unit_view a, units b, lessons c, chapters d, subjects e " +
                    "where a.user_id=? and a.unit_id= b.id and b.lesson_id= c.id and c.chapter_id= d.id " +
                    "and d.subject_id= e.id and e.id=? and e.course_id=?",
                    arrayOf(userId.toString(), subjectId.toString(), courseId.toString()))
            if (cur.moveToFirst()) {
                timeSpent = cur.getInt(cur.getColumnIndex("total"))
                timeSpent /= 60
            }

            cur.close()
            return timeSpent
        }

        /**
         * Total minutes the user spent on all units
         */
        @JvmStatic
        fun getAllTotalCompleted(context: Context, userId: Int): Int {
            val databaseHelper = DatabaseHelper(context)
            var timeSpent = 0
            val sqLiteDatabase = databaseHelper.readableDatabaseInstance

            // Sums every unit_view row for the user, across all units and courses.
            val cur = sqLiteDatabase.rawQuery("SELECT sum(time_spent) as 'total' FROM unit_view where user_id=?",
                    arrayOf(userId.toString()))
            if (cur.moveToFirst()) {
                // As in the other totals, seconds are truncated to whole minutes.
                timeSpent = cur.getInt(cur.getColumnIndex("total"))
                timeSpent /= 60
            }

            cur.close()
            return timeSpent
        }
    }
}
