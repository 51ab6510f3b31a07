/*
 * Maps a lesson record between JSON, through Gson field names, and a local SQLite table named
 * lessons reached through DatabaseHelper. Companion functions work on whole chapters: saveAll
 * replaces a chapter's rows, updateDatabaseForChapterId inserts one lesson only when it is absent,
 * and the two readers turn cursor rows back into objects. Instance methods save, update, delete
 * and getItem act on single rows keyed by id. Each call builds its own DatabaseHelper, so calls
 * share no state other than the database itself.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName
import java.util.Calendar

class LessonItem : BaseModel() {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("pic_url")
    var picUrl: String? = null

    /**
     * Links the lesson to its chapter, and is the key that the per-chapter delete and lookup
     * filter on.
     */
    @SerializedName("chapter_id")
    var chapterId: Int = 0

    companion object {
        /**
         * Replaces a chapter's stored lessons by removing that chapter's rows first, then
         * inserting each item in list order. Items are saved as given, so each row gets the item's
         * own chapterId, not the chapterId argument.
         */
        fun saveAll(context: Context?, lessonItems: List<LessonItem>, chapterId: Int) {
            deleteAll(context, chapterId)

            for (each in 0 until lessonItems.size) {
                save(context, lessonItems[each])
            }
        }

        @JvmStatic
        fun updateDatabaseForChapterId(context: Context?, chapterId: Int, lessonItem: LessonItem) {
            val lessonItems = getAllItemsByChapterId(context, chapterId)//all the item stored in db
            var isLessonStored = false
            for (each in 0 until lessonItems.size) {

                if (lessonItems[each].id == lessonItem.id && lessonItems[each].chapterId == lessonItem.chapterId) {
                    isLessonStored = true
                }

            }
            if (!isLessonStored) {// if the lesson is not stored yet we need to save it
                save(context, lessonItem)
            }


        }



        /**
         * Stores the lesson's own id, unlike the notification insert, and adds datetime_added as
         * the current time in Date's default text form. Returns the new row id, or -1 when the
         * insert fails.
         */
        fun save(context: Context?, lessonItem: LessonItem): Long {
            val databaseHelper = DatabaseHelper(context)
            val values = ContentValues()
            values.put("id", lessonItem.id)
            values.put("name", lessonItem.name)
            values.put("pic_url", lessonItem.picUrl)
            values.put("chapter_id", lessonItem.chapterId)
            values.put("datetime_added", Calendar.getInstance().time.toString())

            return databaseHelper.writableDatabaseInstance.insert("lessons", null, values)
        }

        fun deleteAll(context: Context?) {
            val db = DatabaseHelper(context)
            // The id>0 clause keeps any row whose id is zero or negative.
            db.writableDatabaseInstance.delete("lessons", "id>0", null)
            db.resetAutoIncrement("lessons")
        }

        fun deleteAll(context: Context?, chapterId: Int) {
            val db = DatabaseHelper(context)
            // The chapter id is bound as a string argument instead of being pasted into the
            // clause.
            db.writableDatabaseInstance.delete("lessons", "chapter_id=?", arrayOf(chapterId.toString() + ""))
            db.resetAutoIncrement("lessons")
        }

        fun getAllItems(context: Context?): ArrayList<LessonItem> {
            val databaseHelper = DatabaseHelper(context)

            val selectQuery = "SELECT * FROM lessons"

            val list = ArrayList<LessonItem>()
            val c = databaseHelper.readableDatabaseInstance.rawQuery(selectQuery, null)
            // moveToFirst is false when there are no rows, so an empty list comes back. The cursor
            // is closed in both cases.
            if (c.moveToFirst()) {
                do {
                    val item = LessonItem()
                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.name = c.getString(c.getColumnIndex("name"))
                    item.picUrl = c.getString(c.getColumnIndex("pic_url"))
                    item.chapterId = c.getInt(c.getColumnIndex("chapter_id"))

                    list.add(item)
                } while (c.moveToNext())
            }
            c.close()
            return list
        }

        fun getAllItemsByChapterId(context: Context?, chapterId: Int): ArrayList<LessonItem> {
            val databaseHelper = DatabaseHelper(context)

            val selectQuery = "SELECT * FROM lessons WHERE chapter_id=?"

            val list = ArrayList<LessonItem>()
            val c = databaseHelper.readableDatabaseInstance.rawQuery(selectQuery, arrayOf(chapterId.toString() + ""))
            // Uses the same column mapping as getAllItems, and datetime_added is not read back
            // here either.
            if (c.moveToFirst()) {
                do {
                    val item = LessonItem()
                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.name = c.getString(c.getColumnIndex("name"))
                    item.picUrl = c.getString(c.getColumnIndex("pic_url"))
                    item.chapterId = c.getInt(c.getColumnIndex("chapter_id"))

                    list.add(item)
                } while (c.moveToNext())
            }
            c.close()
            return list
        }
    }

    /**
     * Performs the same insert as the companion save, but takes the values from this object's own
     * fields.
     */
    fun save(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("id", id)
        values.put("name", name)
        values.put("pic_url", picUrl)
        values.put("chapter_id", chapterId)
        values.put("datetime_added", Calendar.getInstance().time.toString())

        return databaseHelper.writableDatabaseInstance.insert("lessons", null, values)
    }

    /**
     * Rewrites name, picture and chapter on the row whose id equals this object's id, leaving id
     * and datetime_added as stored. Returns the number of rows changed, which is 0 when no row has
     * that id.
     */
    fun update(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val values = ContentValues()

        values.put("name", name)
        values.put("pic_url", picUrl)
        values.put("chapter_id", chapterId)

        return databaseHelper.writableDatabaseInstance.update("lessons", values, "id=?", arrayOf(id.toString() + "")).toLong()
    }

    /**
     * Marks the row instead of removing it, by setting its deleted column to 1, and returns the
     * count of rows changed. The readers in this class do not filter on that column, so a marked
     * row is still returned by them.
     */
    fun delete(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val values = ContentValues()

        values.put("deleted", 1)

        return databaseHelper.writableDatabaseInstance.update("lessons", values, "id=?", arrayOf(id.toString() + "")).toLong()
    }

    /**
     * Looks up by the id parameter, not by this object's id. Builds a fresh LessonItem from the
     * first matching row, or returns null when none matches.
     */
    fun getItem(context: Context?, id: Int): LessonItem? {
        val databaseHelper = DatabaseHelper(context)

        val selectQuery = "SELECT * FROM lessons where id=?"

        val c = databaseHelper.readableDatabaseInstance.rawQuery(selectQuery, arrayOf(id.toString() + ""))
        var item: LessonItem? = null
        if (c.moveToFirst()) {
            item = LessonItem()
            item.id = c.getInt(c.getColumnIndex("id"))
            item.name = c.getString(c.getColumnIndex("name"))
            item.picUrl = c.getString(c.getColumnIndex("pic_url"))
            item.chapterId = c.getInt(c.getColumnIndex("chapter_id"))

        }
        c.close()
        return item
    }
}
