/*
 * Bookmark record that Gson fills from JSON, with its content fields stored in same-named columns
 * of the local "bookmarks" table. The instance methods write this object's fields as a new row,
 * overwrite the row with its id, or set that row's deleted flag to 1, and getItem builds a fresh
 * item from the row with a given id. The companion replaces the whole table through saveAll and
 * reads every row back with getAllItems. That query has no deleted condition, so soft-deleted
 * bookmarks are still listed. Each method opens its own DatabaseHelper.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.Calendar
import kotlin.jvm.JvmStatic

class BookmarkItem : BaseModel() {

    @SerializedName("content_name")
    var name: String? = null

    @SerializedName("content_id")
    var contentId = 0

    @SerializedName("content_folder_name")
    var contentFolderName: String? = null

    @SerializedName("original_folder_name")
    @get:SerializedName("unit_name")
    var originalFolderName: String? = null

    @SerializedName("unit_name")
    var unitName: String? = null

    @SerializedName("no_of_slides")
    var noOfSlides = 0

    /**
     * Kept as an Int flag rather than a Boolean, and stored as that number in is_desktop_mode.
     */
    @SerializedName("is_desktop_mode")
    var isDesktopMode = 0


    // Save single item to local database
    fun save(context: Context): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("content_name", name)
        values.put("content_id", contentId)
        values.put("content_folder_name", contentFolderName)
        values.put("original_folder_name", originalFolderName)
        values.put("no_of_slides", noOfSlides)
        values.put("unit_name", unitName)
        values.put("is_desktop_mode", isDesktopMode)
        val c = Calendar.getInstance()
        values.put("datetime_added", c.time.toString())
        // Returns the new row id, or -1 if the insert fails; no id is put, so the row's id is not
        // taken from this object.
        return dbHelper.writableDatabaseInstance.insert("bookmarks", null, values)
    }

    // Update single item in local database
    fun update(context: Context): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("content_name", name)
        values.put("content_id", contentId)
        values.put("content_folder_name", contentFolderName)
        values.put("original_folder_name", originalFolderName)
        values.put("no_of_slides", noOfSlides)
        values.put("unit_name", unitName)
        values.put("is_desktop_mode", isDesktopMode)
        // Rewrites every column except datetime_added and deleted, and returns the number of rows
        // changed, which is 0 when no row has this id.
        return dbHelper.writableDatabaseInstance.update("bookmarks", values, "id=?", arrayOf("" + id)).toLong()
    }

    // Mark single item as deleted
    fun delete(context: Context): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("deleted", 1)
        // This is a soft delete, so the row stays; because getAllItems does not check deleted, the
        // row still appears there.
        return dbHelper.writableDatabaseInstance.update("bookmarks", values, "id=?", arrayOf("" + id)).toLong()
    }

    /**
     * Ignores this object's fields and returns null when no row has the id; a soft-deleted row is
     * still returned.
     */
    fun getItem(context: Context, id: Int): BookmarkItem? {
        var item: BookmarkItem? = null
        val dbHelper = DatabaseHelper(context)
        val c = dbHelper.readableDatabaseInstance.rawQuery("SELECT * FROM bookmarks where id=?", arrayOf("" + id))
        if (c.moveToFirst()) {
            item = BookmarkItem()
            item.id = c.getInt(c.getColumnIndex("id"))
            item.name = c.getString(c.getColumnIndex("content_name"))
            item.contentId = c.getInt(c.getColumnIndex("content_id"))
            item.contentFolderName = c.getString(c.getColumnIndex("content_folder_name"))
            item.originalFolderName = c.getString(c.getColumnIndex("original_folder_name"))
            item.noOfSlides = c.getInt(c.getColumnIndex("no_of_slides"))
            item.unitName = c.getString(c.getColumnIndex("unit_name"))
            // getInt reads a NULL column as 0, so an unset flag comes back as 0.
            item.isDesktopMode = c.getInt(c.getColumnIndex("is_desktop_mode"))
        }
        c.close()
        return item
    }

    companion object {

        // Replace all stored items with the given list
        @JvmStatic
        fun saveAll(context: Context, bookmarkItems: List<BookmarkItem>) {
            // Clearing first makes this a full replace, so an empty list leaves no bookmarks at
            // all.
            deleteAll(context)
            for (i in 0 until bookmarkItems.size) {
                // Each item's own id is not stored because save puts no id, so the ids read back
                // later can differ from the ones passed in.
                save(context, bookmarkItems[i])
            }
        }

        // Save single item to local database
        fun save(context: Context, bookmarkItem: BookmarkItem): Long {
            val dbHelper = DatabaseHelper(context)
            val values = ContentValues()
            values.put("content_name", bookmarkItem.name)
            values.put("content_id", bookmarkItem.contentId)
            values.put("content_folder_name", bookmarkItem.contentFolderName)
            values.put("original_folder_name", bookmarkItem.originalFolderName)
            values.put("no_of_slides", bookmarkItem.noOfSlides)
            values.put("unit_name", bookmarkItem.unitName)
            values.put("is_desktop_mode", bookmarkItem.isDesktopMode)
            val c = Calendar.getInstance()
            values.put("datetime_added", c.time.toString())
            // Writes the same columns as the instance save, but takes the values from the passed
            // item.
            return dbHelper.writableDatabaseInstance.insert("bookmarks", null, values)
        }

        // Remove all items and reset the id counter
        fun deleteAll(context: Context) {
            val dbHelper = DatabaseHelper(context)
            dbHelper.writableDatabaseInstance.delete("bookmarks", "id>0", null)
            dbHelper.resetAutoIncrement("bookmarks")
        }

        // Retrieve items from local db
        @JvmStatic
        fun getAllItems(context: Context): ArrayList<BookmarkItem> {
            val dbHelper = DatabaseHelper(context)
            val items = ArrayList<BookmarkItem>()
            val c = dbHelper.readableDatabaseInstance.rawQuery("SELECT * FROM bookmarks", null)
            if (c.moveToFirst()) {
                do {
                    val item = BookmarkItem()
                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.name = c.getString(c.getColumnIndex("content_name"))
                    item.contentId = c.getInt(c.getColumnIndex("content_id"))
                    item.contentFolderName = c.getString(c.getColumnIndex("content_folder_name"))
                    item.originalFolderName = c.getString(c.getColumnIndex("original_folder_name"))
                    item.noOfSlides = c.getInt(c.getColumnIndex("no_of_slides"))
                    item.unitName = c.getString(c.getColumnIndex("unit_name"))
                    item.isDesktopMode = c.getInt(c.getColumnIndex("is_desktop_mode"))
                    items.add(item)
                } while (c.moveToNext())
            }
            c.close()
            return items
        }
    }
}
