/*
 * Models one unit of lesson content both as JSON and Parcel data and as a row of the local units
 * table reached through DatabaseHelper. Instance methods insert, update or soft-delete the row
 * with this item's id. Companion functions replace a lesson's units, insert one only when it is
 * missing, read rows back into items, and total slides or minutes for a unit or a subject. No
 * connection is kept between calls: each query or write creates its own DatabaseHelper. The read
 * queries do not test the deleted column, so soft-deleted rows still come back.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.velriza.app.database.DatabaseHelper
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Calendar

class UnitItem : BaseModel(), Parcelable {

    @SerializedName("content_id")
    var contentId: Int = 0
    @SerializedName("content_folder_name")
    var contentFolderName: String? = null
    @SerializedName("original_folder_name")
    var originalFolderName: String? = null
    @SerializedName("lesson_id")
    var lessonId: Int = 0
    @SerializedName("subject_id")
    var subjectId: Int = 0
    @SerializedName("chapter_id")
    var chapterId: Int = 0
    @SerializedName("language_id")
    var languageId: Int = 0
    @SerializedName("name")
    var name: String? = null
    @SerializedName("title")
    var title: String? = null
    @SerializedName("pic_url")
    var picUrl: String? = null
    @SerializedName("mins")
    var mins: Int = 0
    @SerializedName("no_of_slides")
    var noOfSlides: Int = 0
    @SerializedName("subject_name")
    var subjectName: String? = null
    @SerializedName("chapter_name")
    var chapterName: String? = null
    @SerializedName("chapter_pic_url")
    var chapterPicUrl: String? = null
    @SerializedName("lesson_name")
    var lessonName: String? = null
    @SerializedName("lesson_pic_url")
    var lessonPicUrl: String? = null
    /**
     * Stored as an integer in is_desktop_mode and copied to and from the database unchanged.
     */
    @SerializedName("is_desktop_mode")
    var isDesktopMode: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Same layout as SubscriptionPlanItem: a marker 1, then the whole item as Gson JSON.
     * createFromParcel below returns null when it reads a marker of 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeString(Gson().toJson(this))
    }

    /**
     * Inserts a new row that carries this item's own id and returns SQLiteDatabase.insert's
     * result: the new row id, or -1 if the insert fails.
     */
    fun save(context: Context?): Long {

        val helper = DatabaseHelper(context)

        val values = ContentValues()
        values.put("id", id)
        values.put("name", name)
        values.put("lesson_id", lessonId)
        values.put("title", title)
        values.put("pic_url", picUrl)
        values.put("content_id", contentId)
        values.put("content_folder_name", contentFolderName)
        values.put("original_folder_name", originalFolderName)
        values.put("no_of_slides",noOfSlides)
        values.put("mins",mins)
        values.put("is_desktop_mode",isDesktopMode)


        val c = Calendar.getInstance()

        // datetime_added stores the current time as Date.toString text, not as a number of
        // milliseconds.
        values.put("datetime_added", c.time.toString())

        return helper.writableDatabaseInstance.insert("units", null, values)
    }

    /**
     * Rewrites every mapped column except id and datetime_added on the row whose id equals this
     * item's id. It returns the number of rows changed, so 0 means there was no such row.
     */
    fun update(context: Context?): Long {

        val helper = DatabaseHelper(context)

        val values = ContentValues()
        values.put("name",name)
        values.put("lesson_id", lessonId)
        values.put("title", title)
        values.put("pic_url",picUrl)
        values.put("content_id", contentId)
        values.put("content_folder_name", contentFolderName)
        values.put("original_folder_name", originalFolderName)
        values.put("no_of_slides",noOfSlides)
        values.put("mins",mins)
        values.put("is_desktop_mode",isDesktopMode)

        return helper.writableDatabaseInstance.update("units", values, "id=?", arrayOf(id.toString())).toLong()
    }

    /**
     * Soft delete: sets deleted to 1 on this item's row and leaves the row in place. Returns the
     * number of rows changed.
     */
    fun delete(context: Context?):Long {

        val helper = DatabaseHelper(context)

        val values = ContentValues()
        values.put("deleted", 1)

        return helper.writableDatabaseInstance.update("units", values, "id=?", arrayOf(id.toString())).toLong()

    }

    /**
     * Builds "completed/total" for the unitId argument rather than this item's id. For example, 3
     * completed slides of a 12-slide unit gives "3/12", and a unit with no row shows 0 as its
     * total.
     */
    fun getUnitStatus(context: Context?,studentId: Int,unitId: Int):String
    {
        var totalSlides=getTotalSlides(context,unitId)
        var totalCompletedSlides=ContentViewItem.getTotalCompletedSlides(context,studentId,unitId)

        return ""+totalCompletedSlides+"/"+totalSlides
    }

    /**
     * Reads the unit with the given id into a new item, ignoring this instance's fields, and
     * returns null when no row matches.
     */
    fun getItem(context: Context?, id: Int): UnitItem? {
        val helper = DatabaseHelper(context)
        var item: UnitItem? = null

        val c = helper.readableDatabaseInstance.rawQuery("SELECT * FROM units where id=?", arrayOf(id.toString()))
        if (c.moveToFirst()) {
            item = UnitItem()
            item.id = c.getInt(c.getColumnIndex("id"))
            item.name = c.getString(c.getColumnIndex("name"))
            item.lessonId = c.getInt(c.getColumnIndex("lesson_id"))
            item.title = c.getString(c.getColumnIndex("title"))
            item.picUrl = c.getString(c.getColumnIndex("pic_url"))
            item.contentId = c.getInt(c.getColumnIndex("content_id"))
            item.contentFolderName = c.getString(c.getColumnIndex("content_folder_name"))
            item.originalFolderName = c.getString(c.getColumnIndex("original_folder_name"))
            item.noOfSlides=c.getInt(c.getColumnIndex("no_of_slides"))
            item.mins=c.getInt(c.getColumnIndex("mins"))
            item.isDesktopMode=c.getInt(c.getColumnIndex("is_desktop_mode"))
        }

        c.close()
        return item

    }

    class Creator : Parcelable.Creator<UnitItem> {
        /**
         * A marker of 0 gives null. Any other value reads the next string and parses it as a
         * UnitItem with Gson.
         */
        override fun createFromParcel(`in`: Parcel): UnitItem? {
            return if (`in`.readInt() != 0) Gson().fromJson(`in`.readString(), UnitItem::class.java) else null
        }

        override fun newArray(size: Int): Array<UnitItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * Inserts unitItem unless some row stored under lessonId matches it on id, lesson_id and
         * content_id together. The rows come from the lessonId argument but are compared with
         * unitItem.lessonId, so if the two differ nothing matches and the insert runs. Example: a
         * stored row with id 7, lesson 5 and content 30, against an incoming item with 7, 5 and
         * 31, differs in content_id, so the item is inserted.
         */
        @JvmStatic
        fun updateDatabaseForLessonId(context: Context?,lessonId:Int,unitItem: UnitItem):Unit{

            val allUnitsForLessonId=UnitItem.getAllItemsByLessonId(context,lessonId)
            var hasId=false

            // The loop does not stop at a match. Later rows can only set hasId to true again, so
            // the outcome is the same.
            for(i in allUnitsForLessonId.indices)
            {
                if(allUnitsForLessonId[i].id==unitItem.id && allUnitsForLessonId[i].lessonId==unitItem.lessonId&&allUnitsForLessonId[i].contentId==unitItem.contentId)
                {
                    hasId=true
                }
            }

            if(!hasId)
            {
                //if unit id not found in database then insert into database
                val helper=DatabaseHelper(context)

                val values=ContentValues()
                values.put("id",unitItem.id)
                values.put("name",unitItem.name)
                values.put("lesson_id", unitItem.lessonId)
                values.put("title", unitItem.title)
                values.put("pic_url", unitItem.picUrl)
                values.put("content_id", unitItem.contentId)
                values.put("content_folder_name", unitItem.contentFolderName)
                values.put("original_folder_name", unitItem.originalFolderName)
                values.put("no_of_slides",unitItem.noOfSlides)
                values.put("mins",unitItem.mins)
                values.put("is_desktop_mode",unitItem.isDesktopMode)

                val c=Calendar.getInstance()

                values.put("datetime_added",c.time.toString())

                helper.writableDatabaseInstance.insert("units",null,values)

            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UnitItem> = Creator()

        /**
         * Replaces a lesson's units. It first deletes every row whose lesson_id equals the
         * argument, then inserts each item with its own lessonId, which this function does not
         * check against the argument. An empty list just clears the lesson.
         */
        fun saveAll(context: Context?, unitItems: List<UnitItem>, lessonId: Int) {

            UnitItem.deleteAll(context,lessonId)

            for (i in unitItems.indices) {
                UnitItem.save(context, unitItems[i])
            }
        }

        /**
         * Writes the same columns as the instance save, taken from unitItem instead of this.
         * Returns the new row id, or -1.
         */
        fun save(context: Context?, unitItem: UnitItem): Long {

            val helper = DatabaseHelper(context)

            val values = ContentValues()
            values.put("id", unitItem.id)
            values.put("name", unitItem.name)
            values.put("lesson_id", unitItem.lessonId)
            values.put("title", unitItem.title)
            values.put("pic_url", unitItem.picUrl)
            values.put("content_id", unitItem.contentId)
            values.put("content_folder_name", unitItem.contentFolderName)
            values.put("original_folder_name", unitItem.originalFolderName)
            values.put("no_of_slides",unitItem.noOfSlides)
            values.put("mins",unitItem.mins)
            values.put("is_desktop_mode",unitItem.isDesktopMode)


            val c = Calendar.getInstance()

            values.put("datetime_added", c.time.toString())

            return helper.writableDatabaseInstance.insert("units", null, values)
        }

        /**
         * The id>0 condition removes rows with positive ids only, so any row with id 0 or below is
         * kept.
         */
        fun deleteAll(context: Context?) {

            val helper = DatabaseHelper(context)

            helper.writableDatabaseInstance.delete("units", "id>0", null)

            helper.resetAutoIncrement("units")
        }

        /**
         * Removes only the given lesson's rows, but still calls resetAutoIncrement on the whole
         * units table afterwards.
         */
        fun deleteAll(context: Context?, lessonId: Int) {

            val helper = DatabaseHelper(context)

            helper.writableDatabaseInstance.delete("units", "lesson_id=?", arrayOf(lessonId.toString()))

            helper.resetAutoIncrement("units")
        }

        /**
         * Returns every row of units, soft-deleted ones included, in the order SQLite hands them
         * back. An empty table gives an empty list.
         */
        fun getAllItems(context: Context?): ArrayList<UnitItem> {
            val helper = DatabaseHelper(context)
            val items = ArrayList<UnitItem>()

            val c = helper.readableDatabaseInstance.rawQuery("SELECT * FROM units", null)

            // moveToFirst is false on an empty result, which skips the do-while. Without this
            // check, the first getInt would read from a position before the first row.
            if (c.moveToFirst()) {
                do {
                    val item = UnitItem()

                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.name = c.getString(c.getColumnIndex("name"))
                    item.lessonId = c.getInt(c.getColumnIndex("lesson_id"))
                    item.title = c.getString(c.getColumnIndex("title"))
                    item.picUrl = c.getString(c.getColumnIndex("pic_url"))
                    item.contentId = c.getInt(c.getColumnIndex("content_id"))
                    item.contentFolderName = c.getString(c.getColumnIndex("content_folder_name"))
                    item.originalFolderName = c.getString(c.getColumnIndex("original_folder_name"))
                    item.noOfSlides=c.getInt(c.getColumnIndex("no_of_slides"))
                    item.mins=c.getInt(c.getColumnIndex("mins"))
                    item.isDesktopMode=c.getInt(c.getColumnIndex("is_desktop_mode"))

                    items.add(item)

                } while (c.moveToNext())
            }

            c.close()
            return items

        }

        /**
         * Same mapping as getAllItems, limited to rows whose lesson_id equals the argument. A
         * lesson with no units gives an empty list.
         */
        fun getAllItemsByLessonId(context: Context?, lessonId: Int): ArrayList<UnitItem> {
            val helper = DatabaseHelper(context)
            val items = ArrayList<UnitItem>()

            val c = helper.readableDatabaseInstance.rawQuery("SELECT * FROM units WHERE lesson_id=?", arrayOf(lessonId.toString()))

            if (c.moveToFirst()) {
                do {
                    val item = UnitItem()
                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.name = c.getString(c.getColumnIndex("name"))
                    item.lessonId = c.getInt(c.getColumnIndex("lesson_id"))
                    item.title = c.getString(c.getColumnIndex("title"))
                    item.picUrl = c.getString(c.getColumnIndex("pic_url"))
                    item.contentId = c.getInt(c.getColumnIndex("content_id"))
                    item.contentFolderName = c.getString(c.getColumnIndex("content_folder_name"))
                    item.originalFolderName = c.getString(c.getColumnIndex("original_folder_name"))
                    item.noOfSlides=c.getInt(c.getColumnIndex("no_of_slides"))
                    item.mins=c.getInt(c.getColumnIndex("mins"))
                    item.isDesktopMode=c.getInt(c.getColumnIndex("is_desktop_mode"))


                    items.add(item)

                } while (c.moveToNext())
            }

            c.close()
            return items
        }

        /**
         * Returns no_of_slides from the unit row with this id, or 0 when no row matches.
         */
        fun getTotalSlides(context: Context?, unitId: Int): Int {
            val helper = DatabaseHelper(context)
            var totalSlides = 0

            val c = helper.readableDatabaseInstance.rawQuery("SELECT * FROM units where id=?", arrayOf(unitId.toString()))

            if (c.moveToFirst()) {
                totalSlides = c.getInt(c.getColumnIndex("no_of_slides"))
            }

            c.close()
            return totalSlides
        }

        /**
         * Returns mins from the unit row with this id, or 0 when no row matches.
         */
        fun getTotalMins(context: Context?, unitId: Int): Int {
            val helper = DatabaseHelper(context)
            var totalMins = 0

            val c = helper.readableDatabaseInstance.rawQuery("SELECT * FROM units where id=?", arrayOf(unitId.toString()))

            if (c.moveToFirst()) {
                totalMins = c.getInt(c.getColumnIndex("mins"))
            }

            c.close()
            return totalMins
        }

        /**
         * Sums no_of_slides over units joined through lessons, chapters and subjects, keeping rows
         * whose subjects id equals the argument. An aggregate without GROUP BY always yields one
         * row. So moveToFirst succeeds even with no matches, and the total is then NULL.
         */
        fun getTotalSlidesInSubject(context: Context?, subjectId: Int): Int {
            val helper = DatabaseHelper(context)
            var totalSlides = 0

            // Because of the chain of joins, a unit counts only if its lesson, that lesson's
            // chapter, the chapter's subject and the subject's course all exist. For example,
            // units of 10 and 15 slides under the subject give 25.
            val c = helper.readableDatabaseInstance.rawQuery("SELECT sum(no_of_slides) as 'total' FROM units a, lessons b, chapters c, subjects d, courses e where a.lesson_id= b.id and b.chapter_id=c.id and c.subject_id= d.id and d.course_id=e.id and d.id=?", arrayOf(subjectId.toString()))

            if (c.moveToFirst()) {
                totalSlides = c.getInt(c.getColumnIndex("total"))
            }

            c.close()
            return totalSlides
        }

        /**
         * Uses the same joins as getTotalSlidesInSubject but sums mins instead, so units of 12 and
         * 8 minutes under the subject give 20. As there, the no-match case yields one row with a
         * NULL total.
         */
        fun getTotalMinsInSubject(context: Context?, subjectId: Int): Int {
            val helper = DatabaseHelper(context)
            var totalMins = 0

            val c = helper.readableDatabaseInstance.rawQuery("SELECT sum(mins) as 'total' FROM units a, lessons b, chapters c, subjects d, courses e where a.lesson_id= b.id and b.chapter_id=c.id and c.subject_id= d.id and d.course_id=e.id and d.id=?", arrayOf(subjectId.toString()))

            if (c.moveToFirst()) {
                totalMins = c.getInt(c.getColumnIndex("total"))
            }

            c.close()
            return totalMins
        }
    }
}
