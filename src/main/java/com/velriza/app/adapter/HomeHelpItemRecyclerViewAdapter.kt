/*
 * Shows help items as rows of custom_help_item_layout, each with an optional icon and a heading.
 * onBindViewHolder reads the item at the position and either shows and loads the icon or removes
 * it from the layout. It then sets the heading text and recolors it through ThemeUtils.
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
import com.velriza.app.modal.HelpItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class HomeHelpItemRecyclerViewAdapter(
    private val context: Context,
    private val helpItems: List<HelpItem>
) : RecyclerView.Adapter<HomeHelpItemRecyclerViewAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        /**
         * The field named tvName is bound to the view with id tvHeading.
         */
        var tvName: TextView = view.findViewById(R.id.tvHeading)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.custom_help_item_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val helpItem = helpItems[position]

        // A blank picUrl uses GONE, so the heading takes the icon's space. The other branch sets
        // VISIBLE first because a recycled holder may have been hidden by an earlier bind.
        if (helpItem.picUrl != null && helpItem.picUrl?.trim() != "") {
            holder.ivIcon.visibility = View.VISIBLE
            AppUtils.loadImage(context,
                "http://www.learnportal.example/education_app/uploads/" + helpItem.picUrl,
                holder.ivIcon)
        } else
            holder.ivIcon.visibility = View.GONE

        holder.tvName.text = helpItem.name

        setupTheme(holder)
    }

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvName, R.color.textColorLight, R.color.textColorDark)
    }

    override fun getItemCount() = helpItems.size
}
