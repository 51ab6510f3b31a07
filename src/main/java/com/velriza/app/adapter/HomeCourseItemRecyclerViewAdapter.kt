/*
 * Shows course items as rows of custom_course_item, each with a name, an icon and a lock marker.
 * onBindViewHolder takes the item at the position, picks a remote or bundled icon, and sets the
 * lock's visibility from the purchase and demo fields. It then recolors the name through
 * ThemeUtils. Every branch sets the icon and the lock, so a recycled holder never keeps the last
 * item's state.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.CourseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class HomeCourseItemRecyclerViewAdapter(
    private val context: Context,
    private val courseItems: List<CourseItem>
) : RecyclerView.Adapter<HomeCourseItemRecyclerViewAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        var tvName: TextView = view.findViewById(R.id.tvName)
        var ivLock: ImageView = view.findViewById(R.id.ivLock)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.custom_course_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val courseItem = courseItems[position]

        holder.tvName.text = courseItem.name

        // Only null and the exact empty string fall back to the learn drawable. A value of spaces
        // is still appended to the uploads base URL and loaded.
        if (courseItem.picUrl != null && courseItem.picUrl != "") {
            AppUtils.loadImage(context,
                "http://www.learnportal.example/education_app/uploads/" + courseItem.picUrl,
                holder.ivIcon)
        } else
            holder.ivIcon.setImageResource(R.drawable.learn)

        // Locked unless purchased or offered as a demo
        if (courseItem.purchased != null && courseItem.purchased != 0)
            // Any non-zero purchased value counts as bought, for example 1 or 2. Null and 0 fall
            // through to the demo check, and INVISIBLE keeps the lock's space in the layout.
            holder.ivLock.visibility = View.INVISIBLE
        else {
            // Only isDemo equal to 1 hides the lock; any other value shows it.
            if (courseItem.isDemo == 1)
                holder.ivLock.visibility = View.INVISIBLE
            else
                holder.ivLock.visibility = View.VISIBLE
        }

        setupTheme(holder)
    }

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvName, R.color.textColorLight, R.color.textColorDark)
    }

    override fun getItemCount() = courseItems.size
}
