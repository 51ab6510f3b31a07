/*
 * Records which slides a student has viewed in the SQLite content_view table, and counts those
 * rows to measure progress. save calls checkIfEntryExists first, so seeing the same slide of the
 * same content, course and student again adds no row. The companion counters run COUNT queries
 * filtered by student together with unit, with course and subject, or with course alone.
 * getCourseScore reaches the course count by loading the rows instead. Every method opens its own
 * DatabaseHelper and closes its cursor before returning.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context

import com.velriza.app.database.DatabaseHelper

import java.util.ArrayList
import java.util.Calendar

/**
 * Plain holder with no Gson annotations. All fields start at 0, so any field left unset before
 * save is stored, and later matched, as 0.
 */
class ContentViewItem {

    /**
     * id is the table's row key: getItem fills it, and update and delete match on it, but save
     * never sets it.
     */
    var id: Int = 0
    var studentId: Int = 0
    var courseId: Int = 0
    var subjectId: Int = 0
    var contentId: Int = 0
    var unitId: Int = 0
    /**
     * slideNo is one of the four values, with courseId, studentId and contentId, that
     * checkIfEntryExists treats as one entry.
     */
    var slideNo: Int = 0


    companion object {
        fun deleteAll(context: Context?){
            val dbHelper = DatabaseHelper(context)
            // Removes every row with a positive id, then calls resetAutoIncrement on the table
            // name.
            dbHelper.writableDatabaseInstance.delete("content_view", "id>0",null)
            dbHelper.resetAutoIncrement("content_view")
        }

        // The given id is matched against the unit_id column
        fun getTotalCompletedSlides(context: Context?, studentId:Int, unitId:Int):Int{
            val dbHelper = DatabaseHelper(context)
            var total = 0
            // A COUNT query always returns exactly one row, so moveToFirst succeeds and total is 0
            // when the student has no views in that unit.
            val selectAllQuery = "SELECT count(id) as 'total' FROM content_view where student_id=? and unit_id=?"
            val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+studentId,""+unitId))
            if (cursor.moveToFirst()) {
                // getColumnIndex finds the value by the alias total given in the query.
                total = cursor.getInt(cursor.getColumnIndex("total"))
            }
            cursor.close()
            return total
        }

        fun getTotalCompletedSlidesInSubject(context: Context?, studentId:Int, courseId:Int, subjectId:Int):Int{
            val dbHelper = DatabaseHelper(context)
            var total = 0
            // Counts rows matching all three ids. The duplicate check ignores subject_id, so two
            // saves that differ only in subjectId store one row, counted under the first subject
            // saved.
            val selectAllQuery = "SELECT count(id) as 'total' FROM content_view where student_id=? and course_id=? and subject_id=?"
            val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+studentId,""+courseId,""+subjectId))
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("total"))
            }
            cursor.close()
            return total
        }

        fun getTotalCompletedSlidesInCourse(context: Context?, studentId:Int, courseId:Int):Int{
            val dbHelper = DatabaseHelper(context)
            var total = 0
            // Example: student 5 viewed slides 1, 2 and 3 of content 9 in course 2 and then slide
            // 2 again. The repeat was not inserted, so this returns 3.
            val selectAllQuery = "SELECT count(id) as 'total' FROM content_view where student_id=? and course_id=?"
            val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+studentId,""+courseId))
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("total"))
            }
            cursor.close()
            return total
        }

    }

    // Returns -2 when the same view entry is already stored
    fun save(context: Context?): Long {
        // Starting at -2 keeps a skipped duplicate apart from -1, which is what insert itself
        // returns on failure.
        var rowId = -2L
        if(!checkIfEntryExists(context)) {
            val dbHelper = DatabaseHelper(context)
            val args = ContentValues()
            args.put("student_id", studentId)
            args.put("course_id", courseId)
            args.put("content_id", contentId)
            args.put("subject_id", subjectId)
            args.put("unit_id", unitId)
            args.put("slide_no", slideNo)

            val calendar = Calendar.getInstance()
            val currentDate = calendar.time
            args.put("datetime_added", currentDate.toString())

            // Holds the new row id, or -1 if SQLite rejects the row.
            rowId = dbHelper.writableDatabaseInstance.insert("content_view", null, args)
        }
        return rowId
    }

    /**
     * Rewrites every column of the row whose id equals this.id, setting datetime_added to the
     * current time, and returns the number of rows changed. Unlike save, it runs no duplicate
     * check.
     */
    fun update(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val args = ContentValues()
        args.put("student_id", studentId)
        args.put("course_id", courseId)
        args.put("content_id", contentId)
        args.put("subject_id", subjectId)
        args.put("unit_id", unitId)
        args.put("slide_no", slideNo)

        val calendar = Calendar.getInstance()
        val currentDate = calendar.time
        args.put("datetime_added", currentDate.toString())

        return dbHelper.writableDatabaseInstance.update("content_view", args, "id=?", arrayOf("" + id)).toLong()
    }

    /**
     * Sets the deleted column to 1 on the row with this.id instead of removing it, and returns the
     * number of rows changed.
     */
    fun delete(context: Context?): Long {
        val dbHelper = DatabaseHelper(context)
        val args = ContentValues()
        args.put("deleted", 1)

        return dbHelper.writableDatabaseInstance.update("content_view", args, "id=?", arrayOf("" + id)).toLong()
    }

    /**
     * Reads the row matching the id argument, not this.id. It returns null when none matches and
     * the first row when several do.
     */
    fun getItem(context: Context?, id: Int):ContentViewItem? {

        val dbHelper = DatabaseHelper(context)
        var contentViewItem: ContentViewItem? = null
        val selectAllQuery = "SELECT * FROM content_view where id=?"
        val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+id))
        if (cursor.moveToFirst()) {

            contentViewItem = ContentViewItem()
            contentViewItem.id = cursor.getInt(cursor.getColumnIndex("id"))
            contentViewItem.studentId = cursor.getInt(cursor.getColumnIndex("student_id"))
            contentViewItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
            contentViewItem.contentId = cursor.getInt(cursor.getColumnIndex("content_id"))
            contentViewItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
            contentViewItem.unitId = cursor.getInt(cursor.getColumnIndex("unit_id"))
            contentViewItem.slideNo = cursor.getInt(cursor.getColumnIndex("slide_no"))
        }

        cursor.close()
        return contentViewItem
    }

    /**
     * Looks for rows with the same courseId, studentId, contentId and slideNo as this object,
     * without comparing subjectId or unitId. It maps every match into a list and returns true when
     * the list holds at least one.
     */
    fun checkIfEntryExists(context: Context?):Boolean {

        val dbHelper = DatabaseHelper(context)
        var reqItems:ArrayList<ContentViewItem> = ArrayList()
        val selectAllQuery = "SELECT * FROM content_view where course_id=? and student_id=? and content_id=? and slide_no=?"
        val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+courseId,""+studentId,""+contentId,""+slideNo))
        if (cursor.moveToFirst()) {
            do {

                val contentViewItem = ContentViewItem()
                contentViewItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                contentViewItem.studentId = cursor.getInt(cursor.getColumnIndex("student_id"))
                contentViewItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
                contentViewItem.contentId = cursor.getInt(cursor.getColumnIndex("content_id"))
                contentViewItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
                contentViewItem.unitId = cursor.getInt(cursor.getColumnIndex("unit_id"))
                contentViewItem.slideNo = cursor.getInt(cursor.getColumnIndex("slide_no"))
                reqItems.add(contentViewItem)

            } while (cursor.moveToNext())
        }
        cursor.close()
        return reqItems.size>0
    }

    /**
     * Returns the rows of every student, and an empty list when the table is empty.
     */
    fun getAllItems(context: Context?):ArrayList<ContentViewItem>{

        val dbHelper = DatabaseHelper(context)
        var reqItems:ArrayList<ContentViewItem> = ArrayList()
        val selectAllQuery = "SELECT * FROM content_view"
        val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, null)
        if (cursor.moveToFirst()) {
            do {

                val contentViewItem = ContentViewItem()
                contentViewItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                contentViewItem.studentId = cursor.getInt(cursor.getColumnIndex("student_id"))
                contentViewItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
                contentViewItem.contentId = cursor.getInt(cursor.getColumnIndex("content_id"))
                contentViewItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
                contentViewItem.unitId = cursor.getInt(cursor.getColumnIndex("unit_id"))
                contentViewItem.slideNo = cursor.getInt(cursor.getColumnIndex("slide_no"))

                reqItems.add(contentViewItem)

            } while (cursor.moveToNext())
        }

        cursor.close()
        return reqItems
    }

    /**
     * Uses the arguments rather than this object's fields. It maps each row for the course and
     * student into a list and returns the list's size, the same number that
     * getTotalCompletedSlidesInCourse counts in SQL.
     */
    fun getCourseScore(context: Context?, studentId:Int,courseId:Int):Int{

        val dbHelper = DatabaseHelper(context)
        var reqItems:ArrayList<ContentViewItem> = ArrayList()
        val selectAllQuery = "SELECT * FROM content_view where course_id=? and student_id=?"
        val cursor = dbHelper.readableDatabaseInstance.rawQuery(selectAllQuery, arrayOf(""+courseId,""+studentId))
        if (cursor.moveToFirst()) {
            do {

                val contentViewItem = ContentViewItem()
                contentViewItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                contentViewItem.studentId = cursor.getInt(cursor.getColumnIndex("student_id"))
                contentViewItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
                contentViewItem.contentId = cursor.getInt(cursor.getColumnIndex("content_id"))
                contentViewItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
                contentViewItem.unitId = cursor.getInt(cursor.getColumnIndex("unit_id"))
                contentViewItem.slideNo = cursor.getInt(cursor.getColumnIndex("slide_no"))
                reqItems.add(contentViewItem)

            } while (cursor.moveToNext())
        }

        cursor.close()
        return reqItems.size
    }

}
