/*
 * Shows one row per subject bundle of a subscription plan, lets the user toggle each subject, and
 * reports the selection count, discount percentage and total price back through
 * OnSubjectClickListener. Rows come from the plan's courseSubjectPurchaseBundles. Prices come from
 * matching each row's subjectId against a subject's contentId in the same plan. Selection state
 * lives in each bundle item's addedToCart flag, so a toggle changes the shared plan data and then
 * rebinds the list. After each toggle the discount is recomputed before the total, since the total
 * applies that discount.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.CourseSubjectPurchaseBundleItem
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.modal.SubscriptionPlanItem
import com.velriza.app.utils.AppUtils

import java.text.DecimalFormat
import kotlin.math.max

/**
 * [RecyclerView.Adapter] that can display a [CourseSubjectPurchaseBundleItem].
 */
class CourseSubjectPurchaseBundleItemRecyclerViewAdapter(
    private val context: Context,
    private val subscriptionPlanItem: SubscriptionPlanItem,
    private val onSubjectClickListener: OnSubjectClickListener
) : RecyclerView.Adapter<CourseSubjectPurchaseBundleItemRecyclerViewAdapter.MyViewHolder>() {

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_subject_purchase_item_layout, parent, false)
        return MyViewHolder(v)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Rows are looked up by position in the plan's bundle list; when that list is null nothing
        // is bound, which matches getItemCount returning 0.
        subscriptionPlanItem.courseSubjectPurchaseBundles?.let {
            val courseSubjectPurchaseBundleItem = it[position]
            courseSubjectPurchaseBundleItem?.let { it1 ->
                holder.tvName.text = courseSubjectPurchaseBundleItem.subjectName
                // "0.#" keeps at most one decimal and drops a trailing zero, e.g. 1499.0 shows as
                // "Rs. 1499" and 1499.5 as "Rs. 1499.5".
                val formatter = DecimalFormat("0.#")
                var price: Double? = null
                // Linear scan in which the first subject whose contentId equals the row's
                // subjectId supplies the price; a null subjects list or no match leaves price
                // null.
                subscriptionPlanItem.subjects?.let { subjects ->
                    for (subject in subjects) {
                        if (subject.contentId == courseSubjectPurchaseBundleItem.subjectId) {
                            price = subject.price
                            break
                        }
                    }
                }
                if (price == null)
                    holder.tvPrice.text = "N/A"
                else
                    holder.tvPrice.text = "Rs. ${formatter.format(price)}"
                // A new listener is set on each bind and closes over this row's item and holder.
                holder.ivAddToCart.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Unselecting removes this user's matching "subject" entry from
                        // ShoppingCartItem storage. Selecting only sets the flag, and is refused
                        // with a toast when ShoppingCartItem already holds that subject for the
                        // user.
                        if (it1.addedToCart) {
                            ShoppingCartItem.deleteByContentId(
                                context,
                                AppUtils.getUserId(context),
                                it1.id,
                                "subject"
                            )
                            it1.addedToCart = false
                        } else {

                            if (ShoppingCartItem.checkDuplicate(
                                    context,
                                    AppUtils.getUserId(context),
                                    it1.id,
                                    "subject"
                                )
                            ) {
                                Toast.makeText(context, "Subject already added", Toast.LENGTH_SHORT)
                                    .show()
                            } else
                                it1.addedToCart = true
                        }
                        notifyDataSetChanged()
                        // Runs after both select and unselect, clearing any linked parent or child
                        // row that was selected.
                        unSelectConnectedSubjects(it1)
                        updateIcon(holder.ivAddToCart, it1.addedToCart)
                        // The discount is pushed before the total, and both are recomputed from
                        // every row's addedToCart flag rather than just this row's.
                        onSubjectClickListener.updateIncrementalDiscount(getIncrementalDiscount())
                        onSubjectClickListener.updateTotalAmount(getTotalAmount())
                    }
                })
                // Each branch sets both the icon and the visibility because view holders are
                // recycled and could otherwise keep the previous row's state.
                if (it1.addedToCart) {
                    holder.ivAddToCart.setImageResource(R.drawable.ic_close_red)
                } else {
                    holder.ivAddToCart.setImageResource(R.drawable.ic_add_to_cart)
                }
                // Rows without a price hide the add button, so they cannot be toggled from the
                // list.
                if (price == null) {
                    holder.ivAddToCart.visibility = View.GONE
                } else {
                    holder.ivAddToCart.visibility = View.VISIBLE
                }
            }
        }
        // Reported on every bind with the count across all rows, so the listener sees the current
        // selection after any rebind.
        onSubjectClickListener.updateTotalItemSelected(getSelectCount())
        setupTheme(holder)
    }

    private fun updateIcon(imageView: ImageView, addedToCart: Boolean) {
        if (addedToCart) {
            imageView.setImageResource(R.drawable.ic_close_red)
        } else {
            imageView.setImageResource(R.drawable.ic_add_to_cart)
        }
    }

    /**
     * Clears rows linked to the given item by parent relation: a row whose subjectId is the item's
     * parentSubjectId, or a row whose parentSubjectId is the item's subjectId. Rows sharing the
     * item's subjectId, including the item itself, are skipped, so a parent and its child do not
     * stay selected together.
     */
    private fun unSelectConnectedSubjects(courseSubjectPurchaseBundleItem: CourseSubjectPurchaseBundleItem) {
        subscriptionPlanItem.courseSubjectPurchaseBundles?.let {
            for (i in it.indices) {
                if (it[i].subjectId != courseSubjectPurchaseBundleItem.subjectId) {
                    if (it[i].subjectId == courseSubjectPurchaseBundleItem.parentSubjectId || it[i].parentSubjectId == courseSubjectPurchaseBundleItem.subjectId) {
                        if (it[i].addedToCart) {
                            it[i].addedToCart = false
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums the prices of selected rows and subtracts the incremental discount as a percentage. For
     * example, subjects priced 100 and 200 with two selected and sub2 at 10 give 300 - 30 = 270.
     * Selected rows with no matching subject or a null price add 0, and the result is clamped at 0
     * if the discount exceeds 100.
     */
    private fun getTotalAmount(): Float {
        var totalPrice = 0.0f
        val discount = if (subscriptionPlanItem.incrementalDiscountItem != null) {
            getIncrementalDiscount() ?: 0.0f
        } else {
            0f
        }
        subscriptionPlanItem.courseSubjectPurchaseBundles?.let {
            for (i in it.indices) {
                if (it[i].addedToCart) {
                    subscriptionPlanItem.subjects?.let { subjects ->
                        for (subject in subjects) {
                            if (subject.contentId == it[i].subjectId) {
                                totalPrice += subject.price?.toFloat() ?: 0.0f
                                break
                            }
                        }
                    }
                }
            }
        }
        return max(totalPrice - (((discount * totalPrice) / 100)), 0f)
    }

    private fun getSelectCount(): Int {
        var count = 0
        subscriptionPlanItem.courseSubjectPurchaseBundles?.let {
            for (i in it.indices) {
                if (it[i].addedToCart) {
                    count += 1
                }
            }
        }
        return count
    }

    /**
     * Maps the number of selected rows to a percentage taken from the first entry of
     * incrementalDiscountItem. Counts of 0 or 1 give 0, counts of 2 to 10 use sub2 to sub10, and
     * more than 10 uses subElse. Returns null when the plan has no incrementalDiscountItem.
     */
    private fun getIncrementalDiscount(): Float? {
        return subscriptionPlanItem.incrementalDiscountItem?.let {
            // The inner return exits the function directly with the chosen value.
            return when (getSelectCount()) {
                0 -> {
                    0f
                }
                1 -> {
                    0f
                }
                2 -> {
                    it[0].sub2
                }
                3 -> {
                    it[0].sub3
                }
                4 -> {
                    it[0].sub4
                }
                5 -> {
                    it[0].sub5
                }
                6 -> {
                    it[0].sub6
                }
                7 -> {
                    it[0].sub7
                }
                8 -> {
                    it[0].sub8
                }
                9 -> {
                    it[0].sub9
                }
                10 -> {
                    it[0].sub10
                }
                else -> {
                    it[0].subElse
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return subscriptionPlanItem.courseSubjectPurchaseBundles?.size ?: 0
    }

    private fun setupTheme(holder: MyViewHolder) {
    }

    /**
     * Custom view holder for each subject row in the purchase RecyclerView
     */
    class MyViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var tvName: TextView = mView.findViewById(R.id.tvName)
        var tvPrice: TextView = mView.findViewById(R.id.tvPrice)
        var ivAddToCart: ImageView = mView.findViewById(R.id.ivAddToCart)
    }

    interface OnSubjectClickListener {
        fun updateIncrementalDiscount(percent: Float?)
        fun updateTotalAmount(amount: Float?)
        fun updateTotalItemSelected(count: Int)
    }
}
