/*
 * Displays achievement badges, each in colour when earned and in grayscale otherwise. Progress is
 * read once at construction: the last course id from shared preferences decides whether the user's
 * completed-unit total is loaded from UnitViewItem. Each bound row compares its badge's score with
 * that total, so the list reflects progress as of when the adapter was created.
 */
package com.velriza.app.adapter

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.AchievementBadgeItem
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils

import java.util.ArrayList

class HomeBadgeRecyclerViewAdapter(
    val context: Context,
    private val achievementBadgeItems: ArrayList<AchievementBadgeItem>
) : RecyclerView.Adapter<HomeBadgeRecyclerViewAdapter.MyViewHolder>() {

    /**
     * Falls back to 0 when the preferences instance is null.
     */
    private val lastCourseId =
        SharedPrefUtils.getInstance(context)?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID", 0)
            ?: 0
    private var total: Int = 0

    /**
     * With no last course id, total stays 0 and every badge with a positive score is shown as not
     * earned.
     */
    init {
        if (lastCourseId != 0) {
            total = UnitViewItem.getAllTotalCompleted(context, AppUtils.getUserId(context))
        }
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_badge_icon_layout, parent, false)
        return MyViewHolder(v)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val achievementBadgeItem = achievementBadgeItems[position]
        holder.ivBadge.setImageResource(achievementBadgeItem.resId)
        // Badges not yet earned are shown in grayscale
        if (achievementBadgeItem.score > total) {
            val matrix = ColorMatrix()
            // Saturation 0 removes all colour while keeping brightness.
            matrix.setSaturation(0f)
            val filter = ColorMatrixColorFilter(matrix)
            holder.ivBadge.colorFilter = filter
        } else
            holder.ivBadge.setColorFilter(null)
        holder.tvName.text = achievementBadgeItem.name
    }

    override fun getItemCount(): Int {
        return achievementBadgeItems.size
    }

    /**
     * Custom view holder for each view in the badge RecyclerView
     */
    class MyViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var ivBadge: ImageView = mView.findViewById(R.id.ivBadge)
        var tvName: TextView = mView.findViewById(R.id.tvBadgeName)
    }
}
