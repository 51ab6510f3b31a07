/*
 * Shows the shopping cart items, each with a delete button. A delete removes the item from local
 * storage by id, then from the in-memory list, redraws the list, and finally calls onDelete on the
 * owning fragment. The list passed in is mutated in place, so the caller's list shrinks too.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velriza.app.R
import com.velriza.app.modal.ShoppingCartItem

class ShoppingCartItemRecyclerViewAdapter(
    fragment: Fragment,
    private val context: Context,
    private val shoppingCartItems: MutableList<ShoppingCartItem>
) :
    RecyclerView.Adapter<ShoppingCartItemRecyclerViewAdapter.MyViewHolder>() {


    /**
     * The cast runs when the adapter is constructed. A fragment that does not implement
     * RefreshLayout throws ClassCastException then, not at the first delete.
     */
    private val refreshLayout: ShoppingCartItemRecyclerViewAdapter.RefreshLayout =
        fragment as ShoppingCartItemRecyclerViewAdapter.RefreshLayout

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView = view.findViewById(R.id.tvName)
        var tvBoardName: TextView = view.findViewById(R.id.tvBoardName)
        var tvType: TextView = view.findViewById(R.id.tvType)
        var tvPrice: TextView = view.findViewById(R.id.tvPrice)
        var tvSubscriptionName: TextView = view.findViewById(R.id.tvSubscriptionName)
        var ivDelete: ImageView = view.findViewById(R.id.ivDelete)
    }

    private fun setupTheme(holder: MyViewHolder) {

    }

    /**
     * onDelete is called only after the item has been removed from both storage and the list, so
     * getItemCount already reflects the removal.
     */
    interface RefreshLayout {
        fun onDelete()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_shopping_cart_item_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val shoppingCartItem = shoppingCartItems[position]

        holder.tvName.text = shoppingCartItem.contentName
        holder.tvBoardName.text = shoppingCartItem.boardName
        holder.tvType.text = shoppingCartItem.contentType
        // Each label adds a fixed prefix to the value as it is stored. For example, a price of 499
        // shows as "Rs. 499".
        holder.tvSubscriptionName.text = "Subscription: " + shoppingCartItem.subscriptionPlanName
        holder.tvPrice.text = "Rs. " + shoppingCartItem.price

        // remove deletes the first element equal to the bound item. notifyDataSetChanged then
        // redraws every row, because no position is tracked.
        holder.ivDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ShoppingCartItem.delete(context, shoppingCartItem.id)
                shoppingCartItems.remove(shoppingCartItem)
                notifyDataSetChanged()
                refreshLayout.onDelete()
            }
        })

        setupTheme(holder)
    }

    override fun getItemCount() = shoppingCartItems.size
}
