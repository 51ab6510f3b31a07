/*
 * Shows notifications as rows of custom_notification_item_layout, each with an optional image, a
 * heading, a description and a date. onBindViewHolder shows and loads the image when imgPath is
 * non-blank and removes it otherwise. It then copies the three text fields as they are. setupTheme
 * recolors all three text views on every bind.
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
import com.velriza.app.modal.NotificationItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class HomeNotificationItemRecyclerViewAdapter(
    private val context: Context,
    private val notificationItems: List<NotificationItem>
) : RecyclerView.Adapter<HomeNotificationItemRecyclerViewAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        var tvHeading: TextView = view.findViewById(R.id.tvHeading)
        var tvDescription: TextView = view.findViewById(R.id.tvDescription)
        var tvDateTime: TextView = view.findViewById(R.id.tvDateTime)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.custom_notification_item_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val notificationItem = notificationItems[position]

        // Unlike the other home lists, imgPath is passed to loadImage as it is, with no uploads
        // base URL in front. VISIBLE is reset because a recycled holder may have been set to GONE.
        if (notificationItem.imgPath != null && notificationItem.imgPath?.trim() != "") {
            holder.ivIcon.visibility = View.VISIBLE
            AppUtils.loadImage(context,
                notificationItem.imgPath,
                holder.ivIcon)
        } else
            holder.ivIcon.visibility = View.GONE

        holder.tvHeading.text = notificationItem.heading
        holder.tvDescription.text = notificationItem.description
        // dateTime is shown exactly as stored and is not reformatted through DateUtils as bookmark
        // dates are.
        holder.tvDateTime.text = notificationItem.dateTime

        setupTheme(holder)
    }

    /**
     * Covers each of the three text views, so none keeps a color from an earlier bind.
     */
    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvHeading, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(context, holder.tvDescription, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(context, holder.tvDateTime, R.color.textColorLight, R.color.textColorDark)
    }

    override fun getItemCount() = notificationItems.size
}
