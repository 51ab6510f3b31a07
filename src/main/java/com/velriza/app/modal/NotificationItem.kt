/*
 * Stores notification records from the server in a local SQLite table named notifications and
 * reads them back. Gson fills the fields from JSON, with pic_url landing in imgPath. saveAll then
 * clears the table and inserts each item, and getAllItems rebuilds the list from cursor rows.
 * Unlike lessons, inserts leave id out, so the stored id is whatever the table supplies rather
 * than the server's id; the per-row update, soft delete and lookup use that stored id.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName
import java.util.Calendar

class NotificationItem : BaseModel() {

    @SerializedName("heading")
    var heading: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("pic_url")
    var imgPath: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("content_id")
    var contentId: Int = 0

    /**
     * Read-only alias for the inherited createdAt; the readers below do not assign it.
     */
    val dateTime: String? get() = createdAt

    companion object {

        @JvmStatic
        fun getAllItems(context: Context?): ArrayList<NotificationItem> {

            val databaseHelper = DatabaseHelper(context)

            val selectQuery = "SELECT * FROM notifications"

            val list = ArrayList<NotificationItem>()
            val c = databaseHelper.readableDatabaseInstance.rawQuery(selectQuery, null)
            if (c.moveToFirst()) {
                do {
                    val item = NotificationItem()
                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.heading = c.getString(c.getColumnIndex("heading"))
                    item.description = c.getString(c.getColumnIndex("description"))
                    item.imgPath = c.getString(c.getColumnIndex("pic_url"))
                    item.url = c.getString(c.getColumnIndex("url"))
                    item.contentId = c.getInt(c.getColumnIndex("content_id"))

                    list.add(item)
                } while (c.moveToNext())
            }
            c.close()
            return list
        }

        @JvmStatic
        fun saveAll(context: Context?, notificationItems: List<NotificationItem>) {
            deleteAll(context)

            for (each in 0 until notificationItems.size) {
                save(context, notificationItems[each])
            }
        }

        /**
         * Omits id and stamps datetime_added with the current time as text. Returns the new row
         * id, or -1 on failure.
         */
        fun save(context: Context?, notificationItem: NotificationItem): Long {
            val databaseHelper = DatabaseHelper(context)
            val values = ContentValues()
            values.put("heading", notificationItem.heading)
            values.put("description", notificationItem.description)
            values.put("pic_url", notificationItem.imgPath)
            values.put("url", notificationItem.url)
            values.put("content_id", notificationItem.contentId)
            values.put("datetime_added", Calendar.getInstance().time.toString())

            return databaseHelper.writableDatabaseInstance.insert("notifications", null, values)
        }

        fun deleteAll(context: Context?) {
            val db = DatabaseHelper(context)
            // Only rows with a positive id are removed; resetAutoIncrement is then called for this
            // table.
            db.writableDatabaseInstance.delete("notifications", "id>0", null)
            db.resetAutoIncrement("notifications")
        }
    }

    fun save(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("heading", heading)
        values.put("description", description)
        values.put("pic_url", imgPath)
        values.put("url", url)
        values.put("content_id", contentId)
        values.put("datetime_added", Calendar.getInstance().time.toString())

        return databaseHelper.writableDatabaseInstance.insert("notifications", null, values)
    }

    /**
     * Rewrites every content column of the row whose id equals this object's id, and returns the
     * number of rows changed.
     */
    fun update(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("heading", heading)
        values.put("description", description)
        values.put("pic_url", imgPath)
        values.put("url", url)
        values.put("content_id", contentId)

        return databaseHelper.writableDatabaseInstance.update("notifications", values, "id=?", arrayOf(id.toString() + "")).toLong()
    }

    /**
     * Sets deleted to 1 while keeping the row, and returns the number of rows changed.
     */
    fun delete(context: Context?): Long {
        val databaseHelper = DatabaseHelper(context)
        val values = ContentValues()

        values.put("deleted", 1)

        return databaseHelper.writableDatabaseInstance.update("notifications", values, "id=?", arrayOf(id.toString() + "")).toLong()
    }

    /**
     * Uses the id parameter and ignores this object's fields. Returns null when no row matches.
     */
    fun getItem(context: Context?, id: Int): NotificationItem? {
        val databaseHelper = DatabaseHelper(context)

        val selectQuery = "SELECT * FROM notifications where id=?"

        val c = databaseHelper.readableDatabaseInstance.rawQuery(selectQuery, arrayOf(id.toString() + ""))
        var item: NotificationItem? = null
        if (c.moveToFirst()) {
            item = NotificationItem()
            item.id = c.getInt(c.getColumnIndex("id"))
            item.heading = c.getString(c.getColumnIndex("heading"))
            item.description = c.getString(c.getColumnIndex("description"))
            item.imgPath = c.getString(c.getColumnIndex("pic_url"))
            item.url = c.getString(c.getColumnIndex("url"))
            item.contentId = c.getInt(c.getColumnIndex("content_id"))

        }
        c.close()
        return item
    }
}
