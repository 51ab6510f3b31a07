/*
 * Board record that Gson fills from JSON and that is stored in the local "boards" table. The
 * instance methods insert, update or soft-delete a row using this object's fields and id, while
 * the companion replaces the whole table and lists its rows. Soft deletion only sets the deleted
 * column, so getAllItems hides such rows but getItem by id still returns them. Each call opens its
 * own DatabaseHelper.
 */
package com.velriza.app.modal

import android.content.ContentValues
import android.content.Context
import com.velriza.app.database.DatabaseHelper
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.Calendar

class BoardItem : BaseModel() {

    @SerializedName("name")
    var name: String? = null


    @SerializedName("pic_url")
    var picUrl: String? = null


    // Save single item to local database
    fun save(context: Context): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("name", name)
        values.put("pic_url", picUrl)
        val c = Calendar.getInstance()
        // Stores Date.toString() text in the device's time zone, not an epoch number.
        values.put("datetime_added", c.time.toString())
        return dbHelper.writableDatabaseInstance.insert("boards", null, values)
    }

    // Update single item in local database
    fun update(context: Context): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("name", name)
        values.put("pic_url", picUrl)
        // Returns the count of rows changed, which is 0 when no row has this id.
        return dbHelper.writableDatabaseInstance.update("boards", values, "id=?", arrayOf("" + id)).toLong()
    }

    // Mark single item as deleted
    fun delete(context: Context): Long {
        val dbHelper = DatabaseHelper(context)
        val values = ContentValues()
        values.put("deleted", 1)
        return dbHelper.writableDatabaseInstance.update("boards", values, "id=?", arrayOf("" + id)).toLong()
    }

    /**
     * Builds a new item from the cursor rather than using this object's fields, and returns null
     * when no row matches.
     */
    fun getItem(context: Context, id: Int): BoardItem? {
        var item: BoardItem? = null
        val dbHelper = DatabaseHelper(context)
        val c = dbHelper.readableDatabaseInstance.rawQuery("SELECT * FROM boards where id=?", arrayOf("" + id))
        if (c.moveToFirst()) {
            item = BoardItem()
            item.id = c.getInt(c.getColumnIndex("id"))
            item.name = c.getString(c.getColumnIndex("name"))
            item.picUrl = c.getString(c.getColumnIndex("pic_url"))
        }
        c.close()
        return item
    }

    companion object {

        // Replace all stored items with the given list
        fun saveAll(context: Context, boardItems: List<BoardItem>) {
            // Clearing first means an empty list leaves the table empty, and old rows that are not
            // in the list are gone.
            deleteAll(context)
            for (i in 0 until boardItems.size) {
                save(context, boardItems[i])
            }
        }

        // Save single item to local database
        fun save(context: Context, boardItem: BoardItem): Long {
            val dbHelper = DatabaseHelper(context)
            val values = ContentValues()
            // Unlike the instance save, this keeps the item's own id in the row.
            values.put("id", boardItem.id)
            values.put("name", boardItem.name)
            values.put("pic_url", boardItem.picUrl)
            val c = Calendar.getInstance()
            values.put("datetime_added", c.time.toString())
            return dbHelper.writableDatabaseInstance.insert("boards", null, values)
        }

        // Remove all items and reset the id counter
        fun deleteAll(context: Context) {
            val dbHelper = DatabaseHelper(context)
            dbHelper.writableDatabaseInstance.delete("boards", "id>0", null)
            dbHelper.resetAutoIncrement("boards")
        }

        // Retrieve items from local db
        fun getAllItems(context: Context): ArrayList<BoardItem> {
            val dbHelper = DatabaseHelper(context)
            val items = ArrayList<BoardItem>()

            // IS NOT 1 also keeps rows whose deleted value is NULL, so only rows marked 1 by
            // delete are skipped.
            val c = dbHelper.readableDatabaseInstance.rawQuery("SELECT * FROM boards where deleted IS NOT 1", null)
            if (c.moveToFirst()) {
                do {
                    val item = BoardItem()
                    item.id = c.getInt(c.getColumnIndex("id"))
                    item.name = c.getString(c.getColumnIndex("name"))
                    item.picUrl = c.getString(c.getColumnIndex("pic_url"))
                    items.add(item)
                } while (c.moveToNext())
            }
            c.close()
            return items
        }

    }
}
