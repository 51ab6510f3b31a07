/*
 * Lists the units of one subject, each with its name, a "completed/total" minutes label and a
 * logo. Tapping a unit opens ContentViewActivity. Progress is read on each bind from UnitViewItem
 * and UnitItem lookups by user and unit id, so rebinding a row refreshes its label. The course and
 * subject ids given at construction do not affect what is displayed; they only travel in the
 * intent with the unit's own fields.
 */
package com.velriza.app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.ContentViewItem
import com.velriza.app.modal.UnitItem
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.ui.activity.ContentViewActivity
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

class UnitsRecyclerViewAdapter(
    private val context: Context,
    private val unitItems: List<UnitItem>,
    private val courseId: Int,
    private val subjectId: Int
) : RecyclerView.Adapter<UnitsRecyclerViewAdapter.MyViewHolder>() {

    /**
     * Applies light/dark color pairs to the status and name text and to the row background.
     */
    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvStatus, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(
            context,
            holder.tvUnitName,
            R.color.textColorLight,
            R.color.textColorDark
        )
        ThemeUtils.changeBackgroundResource(context, holder.rlUnits, R.color.white, R.color.black)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_unit_select_recycler_view_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val unitItem = unitItems[position]
        ContentViewItem().getAllItems(context)
        holder.tvUnitName.text = unitItem.name
        // Completed minutes are capped at the total. For example, 45 completed of 30 shows
        // "30/30", and 10 of 30 shows "10/30".
        var totalCompleted = UnitViewItem.getTotalCompleted(context, AppUtils.getUserId(context), unitItem.id)
        val totalMins = UnitItem.getTotalMins(context, unitItem.id)
        if (totalCompleted > totalMins) {
            totalCompleted = totalMins
        }
        holder.tvStatus.text = "" + totalCompleted + "/" + totalMins
        // A null or empty picUrl falls back to the bundled drawable. Otherwise the file name is
        // appended to the fixed uploads base URL. Setting the fallback also clears any image left
        // on a recycled row.
        if (unitItem.picUrl != null && "" != unitItem.picUrl) {
            AppUtils.loadImage(
                context,
                "http://www.courseware.example/education_app/uploads/" + unitItem.picUrl,
                holder.ivUnitLogo
            )
        } else {
            holder.ivUnitLogo.setImageResource(R.drawable.learn)
        }

        // The receiving activity reads these keys. "is_desktop_mode" is true only when the unit's
        // value is exactly 1; any other value gives false.
        holder.rlUnits.setOnClickListener {
            val intent = Intent(context, ContentViewActivity::class.java)
            intent.putExtra("url", unitItem.contentFolderName)
            intent.putExtra("slides", unitItem.noOfSlides)
            intent.putExtra("content_id", unitItem.contentId)
            intent.putExtra("course_id", courseId)
            intent.putExtra("subject_id", subjectId)
            intent.putExtra("unit_id", unitItem.id)
            intent.putExtra("name", unitItem.name)
            intent.putExtra("folder_name", unitItem.originalFolderName)
            intent.putExtra("is_desktop_mode", unitItem.isDesktopMode == 1)
            context.startActivity(intent)
        }
        setupTheme(holder)
    }

    override fun getItemCount(): Int {
        return unitItems.size
    }

    /**
     * Finds the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivUnitLogo: ImageView = view.findViewById(R.id.ivUnitLogo)
        var tvUnitName: TextView = view.findViewById(R.id.tvUnitName)
        var tvStatus: TextView = view.findViewById(R.id.tvStatus)
        var rlUnits: RelativeLayout = view.findViewById(R.id.rlUnits)

    }
}
