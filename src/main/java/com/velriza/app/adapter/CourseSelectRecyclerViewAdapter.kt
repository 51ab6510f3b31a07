/*
 * Shows course items as rows with a typewriter-animated name, an icon and a lock badge; the list
 * given at construction sets both the row count and each row's contents. onCreateViewHolder
 * inflates a row and onBindViewHolder fills it, including whether the lock shows.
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
import com.velriza.app.modal.CourseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class CourseSelectRecyclerViewAdapter(private val context: Context, private val courseItems: List<CourseItem>) : RecyclerView.Adapter<CourseSelectRecyclerViewAdapter.MyViewHolder>() {

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvName, R.color.textColorLight, R.color.textColorDark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_course_select_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = courseItems[position]
        holder.tvName.animateText(item.name ?: "")
        // A null or empty icon path uses the bundled learn drawable; any other path is loaded from
        // the uploads base URL.
        if(item.picUrl != null && item.picUrl != "") {
            val url = "https://www.eduportal.example/education_app/uploads/" + item.picUrl
            AppUtils.loadImage(context, url, holder.ivIcon)
        } else {
            holder.ivIcon.setImageResource(R.drawable.learn)
        }

        // Locked unless the course is purchased or a demo
        if((item.purchased == null || item.purchased == 0) && (item.isDemo == null || item.isDemo != 1)) {
            holder.ivLock.visibility = View.VISIBLE
        } else {
            holder.ivLock.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return courseItems.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        var ivLock: ImageView = view.findViewById(R.id.ivLock)
        var tvName: TypeWriterTextView = view.findViewById(R.id.tvName)
    }
}
