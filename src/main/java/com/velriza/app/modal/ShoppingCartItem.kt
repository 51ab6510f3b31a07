/*
 * Keeps the student's shopping cart in the local shopping_cart SQLite table, with the class as a
 * Serializable row holder and its companion doing the database work. Each companion function
 * builds its own DatabaseHelper from the given Context, runs one insert, delete or query, and
 * returns, so no connection or cursor is shared between calls. Callers check an item with
 * checkDuplicate, add it with save, list it with getAllItems, and remove it by row id, by content
 * or all at once. Column names are written inline and must match the table DatabaseHelper creates.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.velriza.app.database.DatabaseHelper

import java.io.Serializable
import java.util.Calendar

import kotlin.jvm.JvmStatic

class ShoppingCartItem : Serializable {
    /**
     * Row id assigned by the table; save never writes it, so it only means something on items read
     * back by getAllItems.
     */
    var id: Int = 0

    var contentId: Int = 0

    /**
     * checkDuplicate compares this case-insensitively with "course", and a course row keeps the
     * course's own id in contentId.
     */
    var contentType: String?= null
    var courseId: Int = 0
    var courseName: String? = null
    var subjectId: Int = 0
    var studentId: Int = 0
    var contentName: String? = null
    var boardName: String?= null
    /**
     * Written to and read from the content_price column.
     */
    var price: Double = 0.0
    var incrementalDiscountId: Int = 0
    var subscriptionPlanId: Int = 0
    var subscriptionPlanName: String?= null

    companion object {
        /**
         * Inserts one row from the item's fields plus a datetime_added stamp. Returns
         * SQLiteDatabase.insert's result: the new row id, or -1 if the insert fails. The id is
         * left out so the table assigns it, and no duplicate check is made here, so callers that
         * must avoid repeats call checkDuplicate first.
         */
        @JvmStatic
        fun save(context: Context?, shoppingCartItem: ShoppingCartItem): Long {
            val dbHelper = DatabaseHelper(context)
            val values = ContentValues()
            values.put("content_id", shoppingCartItem.contentId)
            values.put("course_id", shoppingCartItem.courseId)
            values.put("subject_id", shoppingCartItem.subjectId)
            values.put("student_id", shoppingCartItem.studentId)
            values.put("content_name", shoppingCartItem.contentName)
            values.put("course_name", shoppingCartItem.courseName)
            values.put("board_name", shoppingCartItem.boardName)
            values.put("content_type", shoppingCartItem.contentType)
            values.put("content_price", shoppingCartItem.price)
            values.put("subscription_plan_id", shoppingCartItem.subscriptionPlanId)
            values.put("subscription_plan_name", shoppingCartItem.subscriptionPlanName)
            values.put("incremental_discount_id", shoppingCartItem.incrementalDiscountId)
            // Stored as Date.toString text in the device's default time zone, not as a number.
            values.put("datetime_added", Calendar.getInstance().getTime().toString())
            val db = dbHelper.writableDatabaseInstance
            // Inserting Row
            return db.insert("shopping_cart", null, values)
        }

        /**
         * Returns how many rows were removed, which is 0 when no row has that id.
         */
        fun delete(context: Context?, id: Int): Long {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabaseInstance
            return db.delete("shopping_cart", "id=?", arrayOf<String?>("" + id)).toLong()
        }

        /**
         * All three values must match together; the count returned can be above one if the same
         * item was saved more than once.
         */
        fun deleteByContentId(context: Context?, studentId: Int, contentId: Int, contentType: String): Long {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabaseInstance
            return db.delete(
                "shopping_cart",
                "student_id=? and content_id=? and content_type=?",
                arrayOf<String?>("" + studentId, "" + contentId, "" + contentType)
            ).toLong()
        }

        /**
         * Clears every row with a positive id for all students, then calls resetAutoIncrement on
         * the helper for the same table.
         */
        @JvmStatic
        fun deleteAll(context: Context?) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabaseInstance
            db.delete("shopping_cart", "id>0", null)
            dbHelper.resetAutoIncrement("shopping_cart")
        }

        /**
         * A course is checked only against its own row. Any other type is first checked against a
         * course row whose content_id equals courseId, so a subject counts as present when its
         * whole course is in the cart. Example: studentId 5, subject 12 of course 3 queries
         * content_id 3 with type course, and only if that finds nothing queries content_id 12 with
         * type subject. With the default courseId of 0, the first query only matches a course
         * saved with content id 0.
         */
        @JvmStatic
        fun checkDuplicate(context: Context?, studentId: Int, contentId: Int, contentType: String, courseId: Int = 0): Boolean {
            val dbHelper = DatabaseHelper(context)
            var cursor: Cursor? = null
            var exist = false
            if (contentType.equals("course", ignoreCase = true)) {
                cursor = dbHelper.readableDatabaseInstance
                    .rawQuery(
                        "SELECT * FROM shopping_cart where student_id=? and content_id=? and content_type=?",
                        arrayOf<String?>("" + studentId, "" + contentId, contentType)
                    )
                if (cursor != null) {
                    exist = cursor.moveToFirst()
                }
                cursor?.close()
                return (exist)
            } else {
                // First check whether the whole course is already in the cart
                cursor = dbHelper.readableDatabaseInstance
                    .rawQuery(
                        "SELECT * FROM shopping_cart where student_id=? and content_id=? and content_type=\"course\"",
                        arrayOf<String?>("" + studentId, "" + courseId)
                    )
                if (cursor != null) {
                    exist = cursor.moveToFirst()
                }
                cursor?.close()
                // A hit on the parent course returns at once, so the item's own row is not
                // queried.
                if (exist) {
                    return true
                }

                // Then check for the item itself
                cursor = dbHelper.readableDatabaseInstance
                    .rawQuery(
                        "SELECT * FROM shopping_cart where student_id=? and content_id=? and content_type=?",
                        arrayOf<String?>("" + studentId, "" + contentId, contentType)
                    )
                if (cursor != null) {
                    exist = cursor.moveToFirst()
                }
                cursor?.close()
                return (exist)
            }
        }

        /**
         * Reads every row for all students, with no ORDER BY, so the query fixes no order.
         * datetime_added is not read back, and an empty table gives an empty list.
         */
        @JvmStatic
        fun getAllItems(context: Context?): ArrayList<ShoppingCartItem> {
            val dbHelper = DatabaseHelper(context)
            val items: ArrayList<ShoppingCartItem> = ArrayList<ShoppingCartItem>()
            val cursor = dbHelper.readableDatabaseInstance
                .rawQuery("SELECT * FROM shopping_cart", null)
            if (cursor.moveToFirst()) {
                do {
                    val cartItem = ShoppingCartItem()
                    cartItem.id = cursor.getInt(cursor.getColumnIndex("id"))
                    cartItem.contentId = cursor.getInt(cursor.getColumnIndex("content_id"))
                    cartItem.courseId = cursor.getInt(cursor.getColumnIndex("course_id"))
                    cartItem.subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
                    cartItem.studentId = cursor.getInt(cursor.getColumnIndex("student_id"))
                    cartItem.contentName = cursor.getString(cursor.getColumnIndex("content_name"))
                    cartItem.courseName = cursor.getString(cursor.getColumnIndex("course_name"))
                    cartItem.boardName = cursor.getString(cursor.getColumnIndex("board_name"))
                    cartItem.contentType = cursor.getString(cursor.getColumnIndex("content_type"))
                    cartItem.price = cursor.getDouble(cursor.getColumnIndex("content_price"))
                    cartItem.subscriptionPlanId = cursor.getInt(cursor.getColumnIndex("subscription_plan_id"))
                    cartItem.incrementalDiscountId = cursor.getInt(cursor.getColumnIndex("incremental_discount_id"))
                    cartItem.subscriptionPlanName = cursor.getString(cursor.getColumnIndex("subscription_plan_name"))
                    items.add(cartItem)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return items
        }
    }
}
