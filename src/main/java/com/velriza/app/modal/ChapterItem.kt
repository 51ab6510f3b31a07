/*
 * Maps rows of the SQLite chapters table to ChapterItem objects and back, and the Gson names on
 * its fields match the same columns. Each method opens its own DatabaseHelper, runs one query or
 * write, and closes any cursor it opened before returning. Reads build a new ChapterItem for each
 * row from the id, name, pic_url, subject_id and language_id columns, and inserts also write
 * datetime_added. updateDatabaseForSubjectId reads the subject's rows through getAllItems before
 * it decides whether to insert, and saveAll clears a subject through deleteAll before inserting
 * the new list.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context

import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName

import java.util.Calendar

/**
 * id is not declared here but is read and written on every instance, so it comes from BaseModel.
 * It is the key that lookups, update and delete match on.
 */
class ChapterItem : BaseModel() {

    @SerializedName("name")
    var name: String? = null

    /**
     * subjectId and languageId start at 0, so they stay 0 when the source JSON leaves them out.
     */
    @SerializedName("subject_id")
    var subjectId: Int = 0

    @SerializedName("pic_url")
    var picUrl: String? = null

    @SerializedName("language_id")
    var languageId: Int = 0


    companion object {

        /**
         * Returns every chapter row whose subject_id equals subjectId, and an empty list rather
         * than null when none match. The id goes in as a bound argument, so 7 is passed as the
         * string "7".
         */
        @JvmStatic
        fun getAllItems(context: Context?, subjectId:Int):ArrayList<ChapterItem>{

            val dbHelper = DatabaseHelper(context)
            val reqItems = ArrayList<ChapterItem>()
            val selectAllQuery = "SELECT * FROM chapters WHERE subject_id =?"
            val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf("$subjectId"))
            // moveToFirst is false on an empty result, which skips the do-while. Reading a column
            // from an empty cursor would throw.
            if (cursor.moveToFirst()) {
                do {

                    val chapterItem = ChapterItem()
                    // getColumnIndex gives -1 for an unknown column, so these names must match the
                    // table's columns exactly.
                    chapterItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                    chapterItem.name = cursor.getString(cursor.getColumnIndex("name"))
                    chapterItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                    chapterItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
                    chapterItem.languageId = cursor.getInt(cursor.getColumnIndex("language_id"))
                    reqItems.add(chapterItem)

                } while (cursor.moveToNext())
            }

            cursor.close()
            return reqItems
        }

        // Inserts the chapter only if it is not already stored for its subject
        @JvmStatic
        fun updateDatabaseForSubjectId(context: Context?, subjectId:Int, chapterItem: ChapterItem){
            // Loads the subject's rows once and scans them in memory. With no stored rows the loop
            // does nothing and the insert runs.
            val chapterItemList: ArrayList<ChapterItem> = getAllItems(context, subjectId)
            var isAlreadyStored = false
            for (i in chapterItemList.indices) {
                // A match needs both id and subjectId. The list was read for the subjectId
                // argument, so a chapterItem whose own subjectId differs from that argument never
                // matches and is inserted.
                if (chapterItemList[i].id==chapterItem.id&&chapterItemList[i].subjectId==chapterItem.subjectId){
                    // isAlreadyStored is set when a matching row is already stored; the insert below
                    // runs only while it stays false.
                    isAlreadyStored = true
                }
            }

            if (!isAlreadyStored) {
                val dbHelper = DatabaseHelper(context)
                val args = ContentValues()
                args.put("id", chapterItem.id)
                args.put("name", chapterItem.name)
                args.put("pic_url", chapterItem.picUrl)
                args.put("subject_id", chapterItem.subjectId)
                args.put("language_id", chapterItem.languageId)

                // datetime_added is stored as the text of Date.toString() for the current moment,
                // not as an epoch number.
                val calendar = Calendar.getInstance()
                val currentDate = calendar.time
                args.put("datetime_added", currentDate.toString())

                // insert returns the new row id, or -1 on failure, and that value is not used
                // here.
                dbHelper.writableDatabaseInstance.insert("chapters", null, args)
            }
        }


        /**
         * Uses the same row mapping as the per-subject overload but has no WHERE clause. It is not
         * marked JvmStatic, so Java callers reach it through Companion.
         */
        fun getAllItems(context: Context?):ArrayList<ChapterItem>{

            val dbHelper = DatabaseHelper(context)
            val reqItems = ArrayList<ChapterItem>()
            val selectAllQuery = "SELECT * FROM chapters"
            val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, null)
            if (cursor.moveToFirst()) {
                do {

                    val chapterItem = ChapterItem()
                    chapterItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                    chapterItem.name = cursor.getString(cursor.getColumnIndex("name"))
                    chapterItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
                    chapterItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
                    chapterItem.languageId = cursor.getInt(cursor.getColumnIndex("language_id"))

                    reqItems.add(chapterItem)

                } while (cursor.moveToNext())
            }

            cursor.close()
            return reqItems
        }


        /**
         * Writes the item's id explicitly and returns insert's result, which is the new row id or
         * -1 if SQLite rejects the row, for example on a constraint violation.
         */
        fun save(context: Context?, chapterItem: ChapterItem):Long{
            val dbHelper = DatabaseHelper(context)
            val args = ContentValues()
            args.put("id", chapterItem.id)
            args.put("name", chapterItem.name)
            args.put("pic_url", chapterItem.picUrl)
            args.put("subject_id", chapterItem.subjectId)
            args.put("language_id", chapterItem.languageId)

            val calendar = Calendar.getInstance()
            val currentDate = calendar.time
            args.put("datetime_added", currentDate.toString())

            return dbHelper.writableDatabaseInstance.insert("chapters", null, args)
        }

        @JvmStatic
        fun saveAll(context: Context?,chapterItems:List<ChapterItem>, subjectId:Int){
            // Deleting first makes saveAll a replace for that subject: with 3 stored rows and 2
            // given items, the table ends with just those 2. The subjectId argument, not each
            // item's subjectId, picks what is deleted.
            deleteAll(context, subjectId)
            for(i in chapterItems.indices){
                save(context, chapterItems[i] )
            }
        }

        fun deleteAll(context: Context?){
            val dbHelper = DatabaseHelper(context)
            // The clause id>0 removes every row with a positive id, and resetAutoIncrement is then
            // called with the table name.
            dbHelper.writableDatabaseInstance.delete("chapters", "id>0",null)
            dbHelper.resetAutoIncrement("chapters")
        }

        fun deleteAll(context: Context?, subjectId: Int){
            val dbHelper = DatabaseHelper(context)
            dbHelper.writableDatabaseInstance.delete("chapters", "subject_id=?",arrayOf("$subjectId"))
            dbHelper.resetAutoIncrement("chapters")
        }

    }


    /**
     * Unlike the companion save, this puts no id, so the table decides the row's id. The returned
     * row id is not copied back into this object.
     */
    fun save(context: Context?):Long{
        val dbHelper = DatabaseHelper(context)
        val args = ContentValues()
        args.put("name", name)
        args.put("pic_url", picUrl)
        args.put("subject_id", subjectId)
        args.put("language_id", languageId)

        val calendar = Calendar.getInstance()
        val currentDate = calendar.time
        args.put("datetime_added", currentDate.toString())

        return dbHelper.writableDatabaseInstance.insert("chapters", null, args)
    }


    /**
     * Rewrites name, pic_url, subject_id and language_id of the row whose id equals this.id,
     * leaving datetime_added as it was. It returns the number of rows changed, which is 0 when no
     * row has that id.
     */
    fun update(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val args = ContentValues()
        args.put("name", name)
        args.put("pic_url", picUrl)
        args.put("subject_id", subjectId)
        args.put("language_id", languageId)

        return dbHelper.writableDatabaseInstance.update("chapters", args, "id=?", arrayOf("" + id)).toLong()
    }

    /**
     * Marks the row by setting its deleted column to 1 rather than removing it, and returns the
     * number of rows changed.
     */
    fun delete(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val args = ContentValues()
        args.put("deleted", 1)

        return dbHelper.writableDatabaseInstance.update("chapters", args, "id=?", arrayOf("" + id)).toLong()
    }

    /**
     * Reads the row matching the id argument, not this.id. It returns null when no row has that id
     * and only the first row if several do.
     */
    fun getItem(context: Context?, id: Int):ChapterItem? {

        val dbHelper = DatabaseHelper(context)
        var chapterItem: ChapterItem? = null
        val selectAllQuery = "SELECT * FROM chapters where id=?"
        val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+id))
        if (cursor.moveToFirst()) {

            chapterItem = ChapterItem()
            chapterItem.id = cursor.getInt(cursor.getColumnIndex("id"))
            chapterItem.name = cursor.getString(cursor.getColumnIndex("name"))
            chapterItem.picUrl = cursor.getString(cursor.getColumnIndex("pic_url"))
            chapterItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
            chapterItem.languageId = cursor.getInt(cursor.getColumnIndex("language_id"))
        }

        cursor.close()
        return chapterItem
    }

}
