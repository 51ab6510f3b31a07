/*
 * Shows bookmark items as rows of custom_bookmark_item_layout. RecyclerView calls
 * onCreateViewHolder to inflate a row, and MyViewHolder caches its two text views.
 * onBindViewHolder then fills the name and formatted date for each position and recolors both
 * texts through ThemeUtils. The list passed in is only read, never changed, so getItemCount and
 * binding see the same items.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.BookmarkItem
import com.velriza.app.utils.DateUtils
import com.velriza.app.utils.ThemeUtils

class HomeBookmarkItemRecyclerViewAdapter(
    private val context: Context,
    private val bookmarkItems: List<BookmarkItem>
) : RecyclerView.Adapter<HomeBookmarkItemRecyclerViewAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looked up once per holder, so each bind reuses these references instead of searching the
         * row again.
         */
        var tvName: TextView = view.findViewById(R.id.tvName)
        var tvDateTime: TextView = view.findViewById(R.id.tvDateTime)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.custom_bookmark_item_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bookmarkItem = bookmarkItems[position]

        holder.tvName.text = bookmarkItem.unitName

        // Only a non-blank createdAt is passed to the date parser. A null or whitespace-only value
        // skips the call and clears the date a recycled holder may still show.
        if (bookmarkItem.createdAt != null && bookmarkItem.createdAt?.trim() != "")
            holder.tvDateTime.text = DateUtils.parseDateToddMMyyyy(bookmarkItem.createdAt)
        else
            holder.tvDateTime.text = ""

        // Runs on every bind, so a recycled row gets both text colors set again along with its new
        // text.
        setupTheme(holder)
    }

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvName, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(context, holder.tvDateTime, R.color.textColorLight, R.color.textColorDark)
    }

    override fun getItemCount() = bookmarkItems.size
}
