/*
 * Maps subject data from JSON using Gson SerializedName keys and caches it in the local subjects
 * SQLite table. The companion does the bulk work: saveAll replaces one course's rows, the getAll
 * functions read rows sorted by pos, and deleteExpiredSubjects drops rows whose expiry has passed.
 * The instance methods save, update and delete act on a single row keyed by this item's id. Every
 * call builds its own DatabaseHelper and closes any cursor it opens before returning.
 * expiry_timestamp is compared in Unix seconds, and -1 means it never expires.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context

import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName

import java.util.Calendar

import kotlin.jvm.JvmStatic

class SubjectItem : BaseModel() {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("pic_url")
    var picUrl: String? = null

    @SerializedName("course_id")
    var courseId = 0

    @SerializedName("price")
    var price = 0.0

    /**
     * Comes only from JSON; nothing here stores it in or reads it from the subjects table.
     */
    @SerializedName("purchased")
    var purchased = 0

    /**
     * Sort key for every query here; it can be null and is passed to ContentValues as is.
     */
    @SerializedName("pos")
    var pos: Int? = null

    @SerializedName("expiry_timestamp")
    var expiryTimeStamp: Long? = null //Unix Timestamp

    /**
     * Not annotated and never stored, so it exists only on in-memory items.
     */
    var addedToCart: Boolean = false

    companion object {
        /**
         * Clears the rows for courseId, then inserts each item in list order with its id kept.
         * Rows take each item's own courseId, not this parameter, so an item carrying another
         * course is not removed by the next saveAll for this courseId. An empty list only clears
         * the course.
         */
        @JvmStatic
        fun saveAll(context: Context?, subjectItems: List<SubjectItem>, courseId: Int) {
            deleteAll(context, courseId)
            for (i in 0 until subjectItems.size) {
                val subjectItem = subjectItems.get(i)
                save(context, subjectItem)
            }
        }

        /**
         * Unlike the instance save, this writes the item's id, so the row keeps that id. It
         * returns the new row id, or -1 if the insert fails.
         */
        fun save(context: Context?, subjectItem: SubjectItem): Long {
            val dbHelper = DatabaseHelper(context)
            val values = ContentValues()
            values.put("id", subjectItem.id)
            values.put("name", subjectItem.name)
            values.put("pic_url", subjectItem.picUrl)
            values.put("course_id", subjectItem.courseId)
            values.put("price", subjectItem.price)
            values.put("pos", subjectItem.pos)
            values.put("expiry_timestamp", subjectItem.expiryTimeStamp)
            values.put("datetime_added", Calendar.getInstance().getTime().toString())
            val db = dbHelper.writableDatabaseInstance
            // Inserting Row
            return db.insert("subjects", null, values)
        }

        /**
         * Empties the whole table for all courses and then calls resetAutoIncrement on the helper.
         */
        fun deleteAll(context: Context?) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabaseInstance
            db.delete("subjects", "id>0", null)
            dbHelper.resetAutoIncrement("subjects")
        }

        /**
         * Deletes rows whose expiry is at or before the current time in seconds, except rows set
         * to -1. Example: at time 150, rows at 100 and 150 go, while 200 and -1 stay. A NULL
         * expiry makes the comparison NULL, so those rows also stay.
         */
        fun deleteExpiredSubjects(context: Context?) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabaseInstance
            db.delete("subjects", "expiry_timestamp" +
                    "<=" + ((System.currentTimeMillis() / 1000)) +
                    " and not " + "expiry_timestamp" + " = -1", null)
        }

        /**
         * Removes only the rows of one course, then resets through the helper just as the full
         * deleteAll does.
         */
        fun deleteAll(context: Context?, courseId: Int) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabaseInstance
            db.delete("subjects", "course_id" + "=?", arrayOf<String?>("" + courseId))
            dbHelper.resetAutoIncrement("subjects")
        }

        /**
         * Covers every course, sorted by pos. Unlike getAllItemsByCourseId, it does not copy the
         * id column.
         */
        fun getAllItems(context: Context?): ArrayList<SubjectItem> {
            val dbHelper = DatabaseHelper(context)
            val subjectItems: ArrayList<SubjectItem> = ArrayList<SubjectItem>()
            val cursor = dbHelper.readableDatabaseInstance
                .rawQuery("SELECT * FROM subjects ORDER BY pos", null)
            if (cursor.moveToFirst()) {
                do {
                    val subjectItem = SubjectItem()
                    subjectItem.name = cursor.getString(cursor.getColumnIndex("name"))
                    subjectItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
                    subjectItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                    subjectItem.price = cursor.getDouble(cursor.getColumnIndex("price"))
                    subjectItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
                    subjectItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
                    subjectItems.add(subjectItem)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return subjectItems
        }

        /**
         * Filters to one course and fills in id; the result is empty when the course has no rows.
         */
        @JvmStatic
        fun getAllItemsByCourseId(context: Context?, courseId: Int): ArrayList<SubjectItem> {
            val dbHelper = DatabaseHelper(context)
            val subjectItems: ArrayList<SubjectItem> = ArrayList<SubjectItem>()
            val cursor = dbHelper.readableDatabaseInstance.rawQuery(
                "SELECT * FROM subjects WHERE course_id=?  ORDER BY pos",
                arrayOf<String?>("" + courseId))
            if (cursor.moveToFirst()) {
                do {
                    val subjectItem = SubjectItem()
                    subjectItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                    subjectItem.name = cursor.getString(cursor.getColumnIndex("name"))
                    subjectItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
                    subjectItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                    subjectItem.price = cursor.getDouble(cursor.getColumnIndex("price"))
                    subjectItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
                    subjectItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
                    subjectItems.add(subjectItem)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return subjectItems
        }
    }

    /**
     * Leaves id out, so the table picks the row id. It returns that row id, or -1 if the insert
     * fails.
     */
    fun save(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("name", this.name)
        values.put("pic_url", this.picUrl)
        values.put("course_id", this.courseId)
        values.put("price", this.price)
        values.put("pos", this.pos)
        values.put("expiry_timestamp", this.expiryTimeStamp)
        values.put("datetime_added", Calendar.getInstance().getTime().toString())
        val db = dbHelper.writableDatabaseInstance
        // Inserting Row
        return db.insert("subjects", null, values)
    }

    /**
     * Rewrites every stored field except datetime_added on the row matching this.id. It returns
     * the number of rows changed, 0 when no row has that id.
     */
    fun update(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("name", this.name)
        values.put("pic_url", this.picUrl)
        values.put("course_id", this.courseId)
        values.put("price", this.price)
        values.put("pos", this.pos)
        values.put("expiry_timestamp", this.expiryTimeStamp)
        val db = dbHelper.writableDatabaseInstance
        return db.update("subjects", values, "id=?", arrayOf<String?>("" + this.id)).toLong()
    }

    /**
     * Keeps the row and only sets its deleted column to 1, returning how many rows changed; the
     * read queries here do not filter on deleted.
     */
    fun delete(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("deleted", 1)
        val db = dbHelper.writableDatabaseInstance
        return db.update("subjects", values, "id=?", arrayOf<String?>("" + this.id)).toLong()
    }

    /**
     * Looks up the id argument, not this.id, and uses no other state of the receiver. It returns
     * null when no row matches.
     */
    fun getItem(context: Context?, id: Int): SubjectItem? {
        val dbHelper = DatabaseHelper(context)
        var subjectItem: SubjectItem? = null
        val cursor = dbHelper.readableDatabaseInstance
            .rawQuery("SELECT * FROM subjects where id=? " +
                    " ORDER BY pos", arrayOf<String?>("" + id))
        if (cursor.moveToFirst()) {
            subjectItem = SubjectItem()
            subjectItem.id = cursor.getInt(cursor.getColumnIndex("id"))
            subjectItem.name = cursor.getString(cursor.getColumnIndex("name"))
            subjectItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
            subjectItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
            subjectItem.price = cursor.getDouble(cursor.getColumnIndex("price"))
            subjectItem.pos = cursor.getInt(cursor.getColumnIndex("pos"))
            subjectItem.expiryTimeStamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"))
        }
        cursor.close()
        return subjectItem
    }
}
