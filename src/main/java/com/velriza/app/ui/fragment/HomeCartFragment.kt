/*
 * Shows the locally stored shopping cart in a list, re-prices it against subscription plans
 * fetched from the server, and computes the amount payable after per-plan incremental discounts
 * and an optional coupon. onCreateView loads the items and starts the plan fetch. The plan
 * response runs checkAndUpdateCart and then calculateTotal, which writes the result into the
 * proceed button. One list object is shared with the adapter, so in-place sorting, price changes
 * and clearing all reach the screen. Coupon entry goes through a dialog, then clearCouponCode,
 * then a server request whose answer sets the coupon fields and runs calculateTotal again.
 */
package com.velriza.app.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.ShoppingCartItemRecyclerViewAdapter
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.modal.CouponCodeItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.modal.SubscriptionPlanItem
import com.velriza.app.ui.activity.PurchaseActivity
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.DialogUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.text.DecimalFormat
import kotlin.math.max

/**
 * Implements the adapter's RefreshLayout callback, so the adapter can call onDelete and have
 * visibility and totals worked out again.
 */
class HomeCartFragment : BaseFragment(), ShoppingCartItemRecyclerViewAdapter.RefreshLayout {

    /**
     * Assigned once in onCreateView, before the adapter is built with this same instance. Changes
     * made later in place (sort, price updates, clear) are what the adapter shows. Assigning a new
     * list afterwards would leave the adapter on the old one.
     */
    private var shoppingCartItems = ArrayList<ShoppingCartItem>()
    private lateinit var rvCart: RecyclerView
    private lateinit var btnProceed: Button
    private lateinit var llNoContents: LinearLayout
    private lateinit var gson: Gson
    private lateinit var incDialog: View
    private lateinit var separatorOne: View
    private lateinit var separatorTwo: View
    private lateinit var tvIncrementalDiscount: TextView
    private lateinit var tvCoupon: TextView
    private lateinit var tvCouponDiscount: TextView
    /**
     * Nullable, so every notify call goes through a safe call.
     */
    private var shoppingCartItemRecyclerViewAdapter: ShoppingCartItemRecyclerViewAdapter? = null
    /**
     * Empty until the plan request succeeds. While it is empty, calculateTotal adds nothing for
     * subject items, because subject prices only reach the total through a matching plan bundle.
     */
    private var subscriptionPlanItems: List<SubscriptionPlanItem> = emptyList()
    /**
     * Request code for the purchase screen, checked again in onActivityResult.
     */
    private val REQ_PURCHASE = 999

    /**
     * Payable amount after incremental discounts and coupon. Only calculateTotal sets it, and the
     * button label shows it.
     */
    private var cartTotal = 0.0

    /**
     * Set from the server's first coupon item in applyCouponCode. Reset to 0.0 by clearCouponCode.
     */
    private var couponCodeDiscount = 0.0

    /**
     * Null or blank means no coupon. calculateTotal then hides the coupon line.
     */
    private var couponCodeApplied: String? = null

    /**
     * Copy of the last computed incremental discount amount, sent to the purchase screen.
     */
    private var incrementalDiscount = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.fragment_home_cart, container, false)
        gson = GsonBuilder().create()
        rvCart = view.findViewById(R.id.rvCart)
        btnProceed = view.findViewById(R.id.btnProceed)
        llNoContents = view.findViewById(R.id.llNoContents)
        tvCoupon = view.findViewById(R.id.tvCoupon)
        incDialog = view.findViewById(R.id.incDialog)
        separatorOne = view.findViewById(R.id.vw2)
        separatorTwo = view.findViewById(R.id.vw3)
        tvIncrementalDiscount = view.findViewById(R.id.tvIncrementalDiscount)
        tvCouponDiscount = view.findViewById(R.id.tvCouponDiscount)
        // The stored cart is read once per view creation. Later edits reach this list only through
        // the shared adapter instance.
        shoppingCartItems = ShoppingCartItem.getAllItems(requireActivity())

        shoppingCartItemRecyclerViewAdapter = ShoppingCartItemRecyclerViewAdapter(
            this,
            requireActivity(),
            shoppingCartItems
        )

        AppUtils.setupGridRecyclerView(
            activity,
            shoppingCartItemRecyclerViewAdapter,
            rvCart,
            1
        )

        // Sets the first visibility from whether the cart is empty. Unlike onDelete, this leaves
        // the separators and the incremental discount text as the layout defines them.
        if (shoppingCartItems.size == 0) {
            btnProceed.visibility = View.GONE
            llNoContents.visibility = View.VISIBLE
            tvCoupon.visibility = View.GONE
        } else {
            btnProceed.visibility = View.VISIBLE
            llNoContents.visibility = View.GONE
            tvCoupon.visibility = View.VISIBLE
        }

        btnProceed.setOnClickListener {

            val intent = Intent(activity, PurchaseActivity::class.java)
            // The ArrayList goes in as a Serializable extra, so the items must serialize for the
            // start to succeed.
            intent.putExtra("data", shoppingCartItems)
            // With no coupon, an empty string is sent instead of null.
            intent.putExtra("coupon_code", couponCodeApplied ?: "")
            intent.putExtra("coupon_discount", couponCodeDiscount)
            intent.putExtra("incremental_discount", incrementalDiscount)

            // Started for a result, so onActivityResult can empty the cart after a successful
            // purchase.
            startActivityForResult(intent, REQ_PURCHASE)
        }

        tvCoupon.setOnClickListener {
            showCouponCodeDialog()
        }

        // Runs on every view creation. Totals stay unset until this response arrives or another
        // path calls calculateTotal.
        fetchSubscriptionPlans()


        return view
    }

    private fun fetchSubscriptionPlans() {
        // A request is sent only for a non-zero user id. Otherwise no plans are fetched and no
        // progress is shown.
        if (AppUtils.getUserId(requireContext()) != 0) {
            // Progress is hidden in both the success and the error listener.
            val pb = AppUtils.showProgress(requireContext())
            val stringRequest: StringRequest =
                object : StringRequest(Method.POST, "https://www.learning-app.example/education_app/api/getAllSubscriptionPlans.php", object :
                    Response.Listener<String?> {
                    override fun onResponse(response: String?) {
                        AppUtils.hideProgress(pb)
                        try {
                            val serverResponseItem =
                                gson.fromJson<ServerResponseItem>(
                                    response,
                                    ServerResponseItem::class.java
                                )
                            // A null success flag counts as failure. That path and a null data
                            // field show nothing to the user.
                            if (serverResponseItem.success == true) {

                                if (serverResponseItem.data != null) {
                                    // The data field is parsed a second time as an array of plans.
                                    // A null result fails at the non-null assertion and ends in
                                    // the catch block.
                                    val subscriptionPlans = gson.fromJson<Array<SubscriptionPlanItem>>(
                                        serverResponseItem.data,
                                        Array<SubscriptionPlanItem>::class.java
                                    )
                                    subscriptionPlanItems = subscriptionPlans!!.toList()

                                    // Prices must be refreshed before the total is computed, so
                                    // that calculateTotal uses the server's current prices.
                                    val status = checkAndUpdateCart()
                                    // A non-blank status means at least one item price changed.
                                    // The dialog lists one line per changed item and the list is
                                    // redrawn.
                                    if (status.isNotBlank()) {
                                        showErrorInfo(status, "little_girl_jumping_loader.json")
                                        shoppingCartItemRecyclerViewAdapter?.notifyDataSetChanged()
                                    }

                                    // Runs whether or not any price changed, because this is the
                                    // first total computed once the plans are known.
                                    calculateTotal()
                                }

                            }
                        } catch (e: Exception) {
                            // Parse errors are only printed. No alert is shown and the total stays
                            // as it was.
                            e.printStackTrace()
                        }
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        AppUtils.hideProgress(pb)
                        // An error that comes after this screen is gone has nowhere to show.
                        if (!isAdded) return
                        AppUtils.showAlert(
                            requireActivity(),
                            "Error",
                            "Please try again",
                            false
                        )
                        error?.printStackTrace()
                    }
                }) {
                    // Sent as a POST form body. The user id goes under the key "id" here, while
                    // the coupon request uses "user_id".
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        params["id"] = "${AppUtils.getUserId(requireActivity())}"
                        return params
                    }
                }

            AppController.instance?.addToRequestQueue(stringRequest)
        }

    }

    /**
     * Returns one line per item whose price changed, or an empty string when nothing changed. Each
     * cart item is compared only with the plan whose id equals its subscriptionPlanId. Items that
     * match no plan keep their stored price.
     */
    private fun checkAndUpdateCart(): String {

        val statusBuilder = StringBuilder()

        for (planCursor in subscriptionPlanItems.indices) {
            for (cartItemCursor in shoppingCartItems.indices) {
                if (subscriptionPlanItems[planCursor].id == shoppingCartItems[cartItemCursor].subscriptionPlanId) {
                    // The course branch needs both a matching plan contentId and a course type. A
                    // course item whose contentId differs drops into the else branch, where the
                    // subject check skips it, so its price stays.
                    if (subscriptionPlanItems[planCursor].contentId == shoppingCartItems[cartItemCursor].contentId && shoppingCartItems[cartItemCursor].contentType.equals(
                            "course",
                            true
                        )
                    ) {
                        if (subscriptionPlanItems[planCursor].price != shoppingCartItems[cartItemCursor].price) {
                            // A null plan price becomes 0.0. Example: cart price 499.0 and plan
                            // price 549.0 give a cart price of 549.0 and one status line.
                            shoppingCartItems[cartItemCursor].price =
                                subscriptionPlanItems[planCursor].price ?: 0.0
                            statusBuilder.append("${shoppingCartItems[cartItemCursor].contentName} price has been updated.")
                            statusBuilder.appendLine()
                        }
                    } else {
                        subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.let {
                            for (bundleCursor in it.indices) {
                                // A bundle applies only when its course id and subject id both
                                // equal the item's and the item is a subject. Every other bundle
                                // is skipped.
                                if (subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.get(
                                        bundleCursor
                                    )?.courseId != shoppingCartItems[cartItemCursor].courseId ||
                                    subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.get(
                                        bundleCursor
                                    )?.subjectId != shoppingCartItems[cartItemCursor].subjectId ||
                                    !shoppingCartItems[cartItemCursor].contentType.equals(
                                        "subject",
                                        true
                                    )
                                ) {
                                    continue
                                }

                                // Stays null when none of the plan's subjects matches the bundle's
                                // subject id, and then the item is left unchanged. A matching
                                // subject with a null price gives 0f, which sets the cart price to
                                // 0.
                                var price: Float? = null

                                subscriptionPlanItems[planCursor].subjects?.let {
                                    for (subjectItem in it) {
                                        if (subjectItem.contentId == subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.get(
                                                bundleCursor
                                            )?.subjectId
                                        ) {
                                            price = subjectItem.price?.toFloat() ?: 0f
                                            // The first matching subject wins. Later subjects with
                                            // the same contentId are ignored.
                                            break
                                        }
                                    }
                                }

                                // The comparison is done in Float, so Double prices differing only
                                // beyond Float precision count as equal. The cart takes the same
                                // subject price it was compared with.
                                if (price != null && price != shoppingCartItems[cartItemCursor].price.toFloat()) {
                                    shoppingCartItems[cartItemCursor].price = price.toDouble()
                                    // A missing bundle course name shows up as the text "null" in
                                    // the message.
                                    statusBuilder.append("${subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.get(bundleCursor)?.courseName} ${shoppingCartItems[cartItemCursor].contentName} price has been updated.")
                                    statusBuilder.appendLine()
                                }

                            }
                        }
                    }
                }
            }
        }

        return statusBuilder.toString()
    }

    /**
     * Course items add their price directly. Subject items are grouped per plan, and their summed
     * price is reduced by the plan's incremental percentage for that group size before it is
     * added. Sets cartTotal, incrementalDiscount, both discount labels and the button text. It can
     * run before plans arrive and runs again after every delete or coupon change.
     */
    private fun calculateTotal() {

        // Sort cart items
        if (shoppingCartItems.size > 1)
            // Sorts in place the list the adapter shows, and the adapter is told, so items with the
            // same course id sit next to each other on screen.
            shoppingCartItems.sortBy { entry ->
                entry.courseId
            }
        // Notified even when no sort happened, so price changes made just before also get redrawn.
        shoppingCartItemRecyclerViewAdapter?.notifyDataSetChanged()

        var price = 0.0
        var currentCourseSelectedSubjectsCount = 0
        var currentCourseSelectedSubjectsDiscount = 0.0
        var totalDiscountInAmount = 0.0
        // These four lists are parallel: index i in each describes the same subject cart item.
        val selectedCoursesId: MutableList<Int> = mutableListOf()
        val selectedSubjectsId: MutableList<Int> = mutableListOf()
        val selectedSubscriptionPlans: MutableList<Int> = mutableListOf()
        val prices: MutableList<Double> = mutableListOf()

        for (cartCursor in shoppingCartItems.indices) {
            // The match ignores case, as in checkAndUpdateCart, so "Course" counts as a course too.
            // Any other value goes down the subject path.
            if (shoppingCartItems[cartCursor].contentType.equals("course", true)) {
                price += shoppingCartItems[cartCursor].price
            } else {
                selectedCoursesId.add(shoppingCartItems[cartCursor].courseId)
                selectedSubjectsId.add(shoppingCartItems[cartCursor].subjectId)
                prices.add(shoppingCartItems[cartCursor].price)
                selectedSubscriptionPlans.add(shoppingCartItems[cartCursor].subscriptionPlanId)
            }
        }

        // Each plan counts the subject items that belong to it on its own. The two accumulators
        // are reset at the end of every plan pass.
        for (planCursor in subscriptionPlanItems.indices) {
            for (subjectCursor in selectedCoursesId.indices) {
                // A plan without bundles ends its inner loop at once, so its count stays 0 and it
                // adds nothing.
                if (subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles == null) break

                subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.let {

                    for (i in it.indices) {
                        // All three ids must match: subject, course and the item's plan id. The
                        // same subject under another plan is not counted here.
                        if (subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.get(i)?.subjectId == selectedSubjectsId[subjectCursor] &&
                            subscriptionPlanItems[planCursor].courseSubjectPurchaseBundles?.get(i)?.courseId == selectedCoursesId[subjectCursor] &&
                            subscriptionPlanItems[planCursor].id == selectedSubscriptionPlans[subjectCursor]
                        ) {
                            // The break stops the bundle search, so a cart item is counted once
                            // per plan even if several bundles match it.
                            currentCourseSelectedSubjectsCount++
                            currentCourseSelectedSubjectsDiscount += prices[subjectCursor]
                            break
                        }
                    }
                }

            }
            // Subject items that no plan matched never reach this branch, so they add nothing to
            // price.
            if (currentCourseSelectedSubjectsCount > 0) {
                if (subscriptionPlanItems[planCursor].incrementalDiscountItem != null) {

                    // Only the first entry of incrementalDiscountItem is read. The value is used
                    // as a percentage chosen by group size: one item gets none, 2 to 10 use sub2
                    // to sub10, and more than 10 use subElse.
                    val discount = when (currentCourseSelectedSubjectsCount) {
                        0, 1 -> null
                        2 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub2
                        3 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub3
                        4 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub4
                        5 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub5
                        6 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub6
                        7 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub7
                        8 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub8
                        9 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub9
                        10 -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.sub10
                        else -> subscriptionPlanItems[planCursor].incrementalDiscountItem?.get(0)?.subElse
                    }

                    // Example: three subjects at 200, 300 and 500 give a group sum of 1000. With
                    // sub3 = 10, the discount grows by 100 and the group adds 900 to price.
                    discount?.let {
                        // Each plan's discount is added, so after the loop it holds the sum over
                        // all plans. That value is what the purchase screen receives as
                        // incremental_discount.
                        totalDiscountInAmount +=
                            (it * currentCourseSelectedSubjectsDiscount) / 100.0
                        // Clamped at zero, so a percentage above 100 makes the group free instead
                        // of negative. Example: 120 percent of 1000 leaves 0, not -200.
                        currentCourseSelectedSubjectsDiscount = max(
                            currentCourseSelectedSubjectsDiscount - (it * currentCourseSelectedSubjectsDiscount) / 100.0,
                            0.0
                        )
                    }

                }


                price += currentCourseSelectedSubjectsDiscount


            }

            // Only a negative percentage could push the running amount below zero. This keeps the
            // reported discount at zero or more.
            totalDiscountInAmount = max(totalDiscountInAmount, 0.0)

            // Reset so the next plan starts its own group count and sum.
            currentCourseSelectedSubjectsCount = 0
            currentCourseSelectedSubjectsDiscount = 0.0
        }

        cartTotal = price

        if (totalDiscountInAmount > 0.0) {
            // "0.#" prints at most one decimal place: 100.0 shows as "100" and 99.5 as "99.5".
            val formatter = DecimalFormat("0.#")
            tvIncrementalDiscount.text = "You got INR ${formatter.format(totalDiscountInAmount)} discount!!"
        } else {
            tvIncrementalDiscount.text = "Happy Learning"
        }

        incrementalDiscount = totalDiscountInAmount

        // The coupon line is shown whenever a code is stored, even when its discount is zero or
        // negative.
        if (!couponCodeApplied.isNullOrBlank()) {
            tvCouponDiscount.visibility = View.VISIBLE
            val formatter = DecimalFormat("0.#")
            val couponDiscount = max(couponCodeDiscount, 0.0)
            if (couponDiscount > 0.0) {

                // Example: a total of 900 with a coupon of 100 shows the applied text and leaves
                // 800. A coupon of 1000 shows "Not Applicable", and the total is clamped to 0.
                if (cartTotal - couponCodeDiscount > 0.0) {
                    tvCouponDiscount.text = "Hooray!! Coupon Discount INR${formatter.format(couponDiscount)} applied!!"
                } else {
                    tvCouponDiscount.text = "Not Applicable"
                }
                cartTotal = max(cartTotal - couponCodeDiscount, 0.0)
            } else {
                tvCouponDiscount.text = "Not Applicable"
            }

        } else {
            tvCouponDiscount.visibility = View.GONE
        }

        // toInt drops the fraction, so 899.9 is shown as 899.
        btnProceed.text = "Proceed (Rs. ${cartTotal.toInt()})"
    }

    /**
     * Shows the shared incDialog overlay with a Lottie animation from assets. By default it uses
     * the error animation, and callers pass another name for informational messages.
     */
    private fun showErrorInfo(
        error: String,
        assetFileName: String = "monk_error.json"
    ) {
        incDialog.visibility = View.VISIBLE
        incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter).setAnimation(assetFileName)
        incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter).playAnimation()
        DialogUtils.showDialogBox(incDialog, error)
    }

    /**
     * Adapter callback. It sets visibility from the current list size first, then calls
     * calculateTotal, which also sets the coupon line's visibility and the button text.
     */
    override fun onDelete() {
        if (shoppingCartItems.size == 0) {
            btnProceed.visibility = View.GONE
            llNoContents.visibility = View.VISIBLE
            tvCoupon.visibility = View.GONE
            tvCouponDiscount.visibility = View.GONE
            separatorTwo.visibility = View.GONE
            separatorOne.visibility = View.GONE
            tvIncrementalDiscount.visibility = View.GONE
        } else {
            btnProceed.visibility = View.VISIBLE
            llNoContents.visibility = View.GONE
            tvCoupon.visibility = View.VISIBLE
            // The coupon line comes back only when the stored discount is positive.
            if (couponCodeDiscount > 0.0) {
                tvCouponDiscount.visibility = View.VISIBLE
            }
            separatorTwo.visibility = View.VISIBLE
            separatorOne.visibility = View.VISIBLE
            tvIncrementalDiscount.visibility = View.VISIBLE
        }
        calculateTotal()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code leaves the cart as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_PURCHASE) {

            // The stored items and the in-memory list are both emptied, so the cart stays empty if
            // the view is built again.
            ShoppingCartItem.deleteAll(activity)
            shoppingCartItems.clear()
            shoppingCartItemRecyclerViewAdapter?.notifyDataSetChanged()
            // The label is blanked here because calculateTotal is not run again after clearing.
            btnProceed.text = ""
            btnProceed.visibility = View.GONE
            llNoContents.visibility = View.VISIBLE
            tvCoupon.visibility = View.GONE
            tvCouponDiscount.visibility = View.GONE
            separatorTwo.visibility = View.GONE
            separatorOne.visibility = View.GONE
            tvIncrementalDiscount.visibility = View.GONE
        }
    }

    private fun showCouponCodeDialog() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only the Cancel or Apply buttons close it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_coupon_code)
        val etCouponCode = dialog.findViewById(R.id.etCouponCode) as EditText
        val btnCancel = dialog.findViewById(R.id.btnCancel) as TextView
        val btnApply = dialog.findViewById(R.id.btnApply) as TextView

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnApply.setOnClickListener {
            // Blank input shows an error, closes the dialog and sends no request.
            if (etCouponCode.text.toString().isBlank()) {
                showErrorInfo("Please enter coupon code to proceed.")
                dialog.dismiss()
            } else {
                // The old coupon is removed and the total recomputed before the request. A
                // rejected new code therefore leaves no coupon applied.
                clearCouponCode()
                applyCouponCode(etCouponCode.text.toString())
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * Sends nothing when the user id is 0. A coupon is accepted only with a success flag, non-null
     * data and a non-empty array, and the first item's discountAmount is used.
     */
    private fun applyCouponCode(couponCode: String) {
        if (AppUtils.getUserId(requireContext()) != 0) {
            val pb = AppUtils.showProgress(requireContext())
            val stringRequest: StringRequest =
                object : StringRequest(Method.POST, "https://www.learning-app.example/education_app/api/applyCouponCode.php", object :
                    Response.Listener<String?> {
                    override fun onResponse(response: String?) {
                        AppUtils.hideProgress(pb)
                        try {

                            val serverResponseItem =
                                gson.fromJson<ServerResponseItem>(
                                    response,
                                    ServerResponseItem::class.java
                                )

                            if (serverResponseItem.success == true) {

                                if (serverResponseItem.data != null) {

                                    val couponCodeItems =
                                        gson.fromJson<Array<CouponCodeItem>>(
                                            serverResponseItem.data,
                                            Array<CouponCodeItem>::class.java
                                        )

                                    // A null parse result throws here, and the catch block shows
                                    // the generic error.
                                    val list = couponCodeItems!!.toList()

                                    if (list.isNotEmpty()) {

                                        // Both coupon fields are set together before
                                        // calculateTotal, which reads them to adjust cartTotal and
                                        // the coupon label.
                                        couponCodeApplied = couponCode
                                        couponCodeDiscount = list[0].discountAmount

                                        calculateTotal()

                                    } else {
                                        // A server message is preferred whenever one is present.
                                        // The fixed text appears only when the message is null.
                                        showErrorInfo(serverResponseItem.message ?: "Invalid coupon code. Please try again.")
                                    }

                                } else {
                                    showErrorInfo(serverResponseItem.message ?: "Invalid coupon code. Please try again.")
                                }

                            } else {
                                showErrorInfo(serverResponseItem.message ?: "Invalid coupon code. Please try again.")
                            }

                        } catch (e: Exception) {
                            // Any exception during parsing or applying ends in this generic
                            // message. The progress was already hidden above.
                            showErrorInfo("An error occurred. Please try again.")
                        }
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        AppUtils.hideProgress(pb)
                        showErrorInfo("An error occurred. Please try again.")
                        error?.printStackTrace()
                    }
                }) {
                    // The entered code is sent exactly as typed, without trimming, next to the
                    // user id.
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        params["user_id"] = "${AppUtils.getUserId(requireActivity())}"
                        params["coupon_code"] = couponCode
                        return params
                    }
                }

            AppController.instance?.addToRequestQueue(stringRequest)
        }
    }

    /**
     * Resets both coupon fields and recomputes, so the label and button lose the coupon at once.
     */
    private fun clearCouponCode() {
        couponCodeDiscount = 0.0
        couponCodeApplied = null
        calculateTotal()
    }

    override fun onPause() {
        super.onPause()
        // Cancels the typewriter message inside the shared overlay when the fragment pauses.
        incDialog.findViewById<TypeWriterTextView>(R.id.twTvMessage).cancel(true)
    }

    companion object {
        /**
         * Builds the fragment with an empty arguments bundle, because the fragment reads no
         * arguments.
         */
        fun getInstance(): HomeCartFragment {
            val fragment = HomeCartFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
