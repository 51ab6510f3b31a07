/*
 * Shows subjects as rows of custom_learn_icon_layout, each with a name, an icon and a progress
 * bar. On each bind the bar's range comes from UnitItem's total minutes for the subject. Its fill
 * comes from UnitViewItem's completed total for the current user, course and subject. Both values
 * are looked up again every time a row is bound. The icon follows the same remote-or-bundled
 * choice as the course list, and the name is recolored through ThemeUtils.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.SubjectItem
import com.velriza.app.modal.UnitItem
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class HomeLearnRecyclerViewAdapter(
    private val context: Context,
    private val subjectItems: List<SubjectItem>
) : RecyclerView.Adapter<HomeLearnRecyclerViewAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        var tvName: TextView = view.findViewById(R.id.tvName)
        var pb1: ProgressBar = view.findViewById(R.id.pb1)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.custom_learn_icon_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val subjectItem = subjectItems[position]

        holder.tvName.text = subjectItem.name

        // This total becomes the bar's maximum. For example, 120 gives a full bar at 120 completed
        // and a quarter bar at 30.
        var maxCount = UnitItem.getTotalMinsInSubject(context, subjectItem.id)

        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current max. Setting progress first against a recycled holder's smaller max would cut it
        // short.
        holder.pb1.max = maxCount

        holder.pb1.progress = UnitViewItem.getTotalSubjectCompleted(context,
            AppUtils.getUserId(context), subjectItem.courseId, subjectItem.id)

        // Only null and the exact empty string fall back to the learn drawable; any other value is
        // appended to the uploads base URL.
        if (subjectItem.picUrl != null && subjectItem.picUrl != "") {
            AppUtils.loadImage(context, "http://www.learnportal.example/education_app/uploads/"
                    + subjectItem.picUrl, holder.ivIcon)
        } else
            holder.ivIcon.setImageResource(R.drawable.learn)

        setupTheme(holder)
    }

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvName, R.color.textColorLight, R.color.textColorDark)
    }

    override fun getItemCount() = subjectItems.size
}
