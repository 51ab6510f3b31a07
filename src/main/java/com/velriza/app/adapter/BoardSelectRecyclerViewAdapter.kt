/*
 * Shows a list of board items in a RecyclerView, each row with a typewriter-animated name and an
 * icon. The adapter reads the list passed in at construction and never changes it, so the row
 * count and contents follow that list. onCreateViewHolder inflates a row and onBindViewHolder
 * fills it for a position.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.modal.BoardItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class BoardSelectRecyclerViewAdapter(private val context: Context, private val boardItems: List<BoardItem>) : RecyclerView.Adapter<BoardSelectRecyclerViewAdapter.MyViewHolder>() {

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvName, R.color.textColorLight, R.color.textColorDark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_board_select_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item: BoardItem = boardItems[position]
        // A null name is animated as empty text rather than skipped, so a recycled row never keeps
        // the previous board's name.
        holder.tvName.animateText(item.name ?: "")
        // A null or empty icon path falls back to the bundled learn drawable; any other value is
        // appended to the uploads base URL and loaded through AppUtils.loadImage.
        if(item.picUrl != null && item.picUrl != "") {
            val url = "https://www.eduportal.example/education_app/uploads/" + item.picUrl
            AppUtils.loadImage(context, url, holder.ivIcon)
        } else {
            holder.ivIcon.setImageResource(R.drawable.learn)
        }
    }

    override fun getItemCount(): Int {
        return boardItems.size
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        var tvName: TypeWriterTextView = view.findViewById(R.id.tvName)
    }
}
