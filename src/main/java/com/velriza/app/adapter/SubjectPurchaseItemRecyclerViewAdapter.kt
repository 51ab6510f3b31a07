/*
 * Shows subjects for sale, each with its name, a price prefixed with "Rs. " and a cart icon.
 * Tapping the icon either removes the subject from the stored cart or opens the plan purchase
 * screen. The tap handler changes the item's addedToCart flag and then calls notifyDataSetChanged,
 * so the icon picked at the end of onBindViewHolder is redrawn from that flag. Where purchased is
 * 0, the flag chooses between the red close icon and the add icon; any other purchased value shows
 * the gray icon.
 */
package com.velriza.app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.modal.SubjectItem
import com.velriza.app.ui.activity.PurchaseSubscriptionPlanActivity
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils

/**
 * The context serves cart lookups, the user id, toasts and the start of the purchase activity. The
 * list's items are changed in place when the cart flag flips.
 */
class SubjectPurchaseItemRecyclerViewAdapter(
    private val context: Context,
    private val subjectItems: List<SubjectItem>
) : RecyclerView.Adapter<SubjectPurchaseItemRecyclerViewAdapter.MyViewHolder>() {

    /**
     * Only the name text is recolored from the light/dark pair; the price keeps the color set by
     * the layout.
     */
    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(
            context,
            holder.tvName,
            R.color.textColorLight,
            R.color.textColorDark
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_subject_purchase_item_layout, parent, false)
        return MyViewHolder(view)
    }

    /**
     * Each bind replaces the row's click listener, so the listener always captures the item at the
     * position being bound.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val subjectItem = subjectItems[position]
        holder.tvName.text = subjectItem.name
        holder.tvPrice.text = "Rs. " + subjectItem.price

        // Example paths: purchased 0 and addedToCart true removes the cart row; purchased 0, flag
        // false and a matching cart row shows "Subject already added"; purchased 0, flag false and
        // no cart row opens the plan screen; any nonzero purchased shows "Subject already
        // purchased".
        holder.ivAddToCart.setOnClickListener {
            if (subjectItem.purchased == 0) {
                if (subjectItem.addedToCart) {
                    // remove from the cart
                    ShoppingCartItem.deleteByContentId(
                        context,
                        AppUtils.getUserId(context),
                        subjectItem.id,
                        "subject"
                    )
                    subjectItem.addedToCart = false
                    // Every row is rebound, although only this position changed, so the icon
                    // chosen below reflects the cleared flag.
                    notifyDataSetChanged()
                } else {
                    // The in-memory flag and the stored cart can disagree, so the store is checked
                    // for this user, subject id and "subject" type before the purchase screen
                    // opens.
                    if (ShoppingCartItem.checkDuplicate(
                            context,
                            AppUtils.getUserId(context),
                            subjectItem.id,
                            "subject"
                        )
                    ) {
                        Toast.makeText(context, "Subject already added", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        if (subjectItem.purchased == 1) {
                            Toast.makeText(context, "Subject already purchased", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            // Passes the subject id and the same "subject" type string that keys
                            // the cart rows.
                            val intent =
                                Intent(context, PurchaseSubscriptionPlanActivity::class.java)
                            intent.putExtra("id", subjectItem.id)
                            intent.putExtra("type", "subject")
                            context.startActivity(intent)
                        }
                    }
                }
            } else {
                Toast.makeText(context, "Subject already purchased", Toast.LENGTH_SHORT).show()
            }
        }

        // For example, purchased 0 with addedToCart true gives the red close icon, which means a
        // tap removes the subject; purchased 1 gives the gray cart icon.
        if (subjectItem.purchased == 0) {
            if (subjectItem.addedToCart) {
                holder.ivAddToCart.setImageResource(R.drawable.ic_close_red)
            } else {
                holder.ivAddToCart.setImageResource(R.drawable.ic_add_to_cart)
            }
        } else {
            holder.ivAddToCart.setImageResource(R.drawable.ic_add_shopping_cart_gray)
        }

        setupTheme(holder)
    }

    override fun getItemCount(): Int {
        return subjectItems.size
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView = view.findViewById(R.id.tvName)
        var tvPrice: TextView = view.findViewById(R.id.tvPrice)
        var ivAddToCart: ImageView = view.findViewById(R.id.ivAddToCart)

    }
}
