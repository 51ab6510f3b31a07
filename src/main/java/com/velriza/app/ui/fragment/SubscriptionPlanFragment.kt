/*
 * Shows one subscription plan taken from the fragment arguments and turns the select button into
 * shopping cart writes, then closes the host activity with RESULT_OK. onCreateView binds the plan
 * to the views and hands it to the subject bundle adapter. The adapter reports back through
 * updateTotalItemSelected, updateTotalAmount and updateIncrementalDiscount. The courseSelected
 * flag, changed only by updateTotalItemSelected, decides whether a click adds the whole plan as
 * one cart row or adds one subject row for each bundle marked addedToCart. Both paths run
 * ShoppingCartItem.checkDuplicate before saving.
 */
package com.velriza.app.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.velriza.app.R
import com.velriza.app.adapter.CourseSubjectPurchaseBundleItemRecyclerViewAdapter
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.modal.SubscriptionPlanItem
import com.velriza.app.utils.AppUtils

import java.text.DecimalFormat

class SubscriptionPlanFragment : Fragment(),
    CourseSubjectPurchaseBundleItemRecyclerViewAdapter.OnSubjectClickListener {
    /**
     * Assigned in onCreateView, so the click handler and the adapter callbacks rely on the view
     * having been created first.
     */
    private lateinit var subscriptionPlanItem: SubscriptionPlanItem
    private lateinit var ivPlanLogo: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvCourseName: TextView
    private lateinit var tvBoardName: TextView
    private lateinit var tvPrice: TextView
    private lateinit var tvIncrementalDiscount: TextView
    private lateinit var btnSelect: Button
    private lateinit var rvSubjects: RecyclerView
    private lateinit var courseSubjectPurchaseBundleItemRecyclerViewAdapter: CourseSubjectPurchaseBundleItemRecyclerViewAdapter
    /**
     * True means whole-plan mode. It starts true, so a click before any adapter callback adds the
     * plan itself, and it turns false once the adapter reports a nonzero selection count.
     */
    private var courseSelected: Boolean = true

    companion object {

        // creates the fragment with the plan passed as its "data" argument
        fun getInstance(subscriptionPlanItem: SubscriptionPlanItem): SubscriptionPlanFragment {
            val subscriptionPlanFragment = SubscriptionPlanFragment()
            val args = Bundle()
            // The key "data" must match the one read back in onCreateView.
            args.putParcelable("data", subscriptionPlanItem)
            subscriptionPlanFragment.arguments = args
            return subscriptionPlanFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // manager attaches the view.
        val view =
            inflater.inflate(R.layout.fragment_subscription_plan, container, false)
        // A missing argument falls back to an empty SubscriptionPlanItem, so the lateinit field is
        // always set and later reads see that item's defaults.
        subscriptionPlanItem = arguments?.getParcelable<SubscriptionPlanItem>("data") ?: SubscriptionPlanItem()
        ivPlanLogo = view.findViewById(R.id.ivPlanLogo)
        tvName = view.findViewById(R.id.tvName)
        tvCourseName = view.findViewById(R.id.tvCourseName)
        tvBoardName = view.findViewById(R.id.tvBoardName)
        tvPrice = view.findViewById(R.id.tvPrice)
        tvIncrementalDiscount = view.findViewById(R.id.tvIncrementalDiscount)
        btnSelect = view.findViewById(R.id.btnSelect)
        rvSubjects = view.findViewById(R.id.rvSubjects)
        // Built after the views are looked up, so any callback the adapter makes to this fragment
        // finds btnSelect and tvIncrementalDiscount already assigned.
        courseSubjectPurchaseBundleItemRecyclerViewAdapter =
            CourseSubjectPurchaseBundleItemRecyclerViewAdapter(
                requireContext(),
                subscriptionPlanItem,
                this
            )
        AppUtils.setupLinearRecyclerView(
            requireContext(), courseSubjectPurchaseBundleItemRecyclerViewAdapter,
            rvSubjects, false
        )
        // bind data to views
        tvName.text = subscriptionPlanItem.name
        tvCourseName.text = subscriptionPlanItem.contentName
        tvBoardName.text = subscriptionPlanItem.boardName
        // toInt truncates rather than rounds, so a price of 499.99 is shown as Rs. 499.
        tvPrice.text = "Rs. ${
            (subscriptionPlanItem.price?.toInt())
        }"
        // picUrl is appended to a fixed uploads base path, so it is expected to be a relative file
        // path.
        AppUtils.loadImage(
            view.context,
            "http://www.coursehub.example/education_app/uploads/" + subscriptionPlanItem.picUrl,
            ivPlanLogo
        )
        btnSelect.setOnClickListener {
            // This is the same object as the field, not a copy.
            val tempSubscriptionPlanItem = subscriptionPlanItem
            if (courseSelected) {
                // The duplicate check keys on user id, content id and type, and a null type is
                // passed as an empty string.
                if (ShoppingCartItem.checkDuplicate(
                        requireContext(),
                        AppUtils.getUserId(requireContext()),
                        tempSubscriptionPlanItem.contentId,
                        tempSubscriptionPlanItem.type ?: ""
                    )
                ) {
                    Toast.makeText(
                        requireContext(),
                        "Course already added",
                        Toast.LENGTH_SHORT
                    ).show()
                    // A duplicate still closes the activity with RESULT_OK, so the caller cannot
                    // tell from the result code whether anything was saved.
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                } else {
                    val shoppingCartItem = ShoppingCartItem()
                    // For example, parent Physics and content Mechanics give "Physics: Mechanics",
                    // while a null or blank parent leaves just the content name.
                    shoppingCartItem.contentName =
                        if (tempSubscriptionPlanItem.contentParentName.isNullOrBlank())
                            tempSubscriptionPlanItem.contentName
                        else
                            "${tempSubscriptionPlanItem.contentParentName}: ${tempSubscriptionPlanItem.contentName}"
                    // A missing plan price is stored as 0.0.
                    shoppingCartItem.price = tempSubscriptionPlanItem.price ?: 0.0
                    shoppingCartItem.contentType = tempSubscriptionPlanItem.type
                    shoppingCartItem.courseName = tempSubscriptionPlanItem.courseName
                    shoppingCartItem.boardName = tempSubscriptionPlanItem.boardName
                    shoppingCartItem.contentId = tempSubscriptionPlanItem.contentId
                    shoppingCartItem.subscriptionPlanId = tempSubscriptionPlanItem.id
                    shoppingCartItem.subscriptionPlanName = tempSubscriptionPlanItem.name
                    shoppingCartItem.studentId = AppUtils.getUserId(requireContext())
                    // For a course plan the course id is the content id itself, and the subject
                    // branch below overrides it.
                    shoppingCartItem.courseId = tempSubscriptionPlanItem.contentId
                    // A subject plan's content is a subject of its parent content, the course; the cart
                    // totals count subject rows by course and subject id.
                    if (tempSubscriptionPlanItem.type == "subject") {
                        shoppingCartItem.courseId = tempSubscriptionPlanItem.contentParentId
                        shoppingCartItem.subjectId = tempSubscriptionPlanItem.contentId
                    }
                    // Only the first incremental discount entry is used, and a null or empty list
                    // stores 0.
                    shoppingCartItem.incrementalDiscountId =
                        tempSubscriptionPlanItem.incrementalDiscountItem?.getOrNull(0)?.id ?: 0
                    ShoppingCartItem.save(requireContext(), shoppingCartItem)
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }
            } else {
                // If the plan has no bundle list, this whole block is skipped, so setResult and
                // finish are not reached and the activity stays open.
                tempSubscriptionPlanItem.courseSubjectPurchaseBundles?.let { courseSubjectPurchaseBundles ->
                    courseSubjectPurchaseBundles.indices.forEach { position ->
                        if (courseSubjectPurchaseBundles[position].addedToCart) {
                            // Unlike the whole-plan check, this one also passes the bundle's
                            // course id, and null ids become 0.
                            if (ShoppingCartItem.checkDuplicate(
                                    requireContext(),
                                    AppUtils.getUserId(requireContext()),
                                    courseSubjectPurchaseBundles[position].subjectId
                                        ?: 0,
                                    "subject",
                                    courseSubjectPurchaseBundles[position].courseId
                                        ?: 0
                                )
                            ) {
                                // A duplicate only shows a toast, and the loop goes on to save the
                                // other selected subjects.
                                Toast.makeText(
                                    requireContext(),
                                    "${courseSubjectPurchaseBundles[position].courseName ?: ""}: ${courseSubjectPurchaseBundles[position].subjectName} already added",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                val shoppingCartItem = ShoppingCartItem()
                                shoppingCartItem.contentName =
                                    "${courseSubjectPurchaseBundles[position].courseName ?: ""}: ${courseSubjectPurchaseBundles[position].subjectName}"
                                // price of the first plan subject matching the selected bundle's subject
                                val price = tempSubscriptionPlanItem.subjects?.firstNotNullOfOrNull { subjectItem ->
                                    if (subjectItem.contentId == courseSubjectPurchaseBundles[position].subjectId) {
                                        shoppingCartItem.price = subjectItem.price ?: 0.0
                                        subjectItem.price ?: 0.0
                                    } else return@firstNotNullOfOrNull null
                                }

                                // With no matching plan subject, the row is not saved, "Unable to
                                // add" is shown, and the loop continues.
                                if (price != null) {
                                    shoppingCartItem.contentType = "subject"
                                    //contentId is the courseId for course shopping and subjectId for subject shopping
                                    shoppingCartItem.contentId =
                                        courseSubjectPurchaseBundles[position].subjectId
                                            ?: 0
                                    shoppingCartItem.subscriptionPlanId = tempSubscriptionPlanItem.id
                                    shoppingCartItem.subscriptionPlanName =
                                        tempSubscriptionPlanItem.name
                                    // The course name comes from the plan, while contentName above
                                    // uses the bundle's course name.
                                    shoppingCartItem.courseName = tempSubscriptionPlanItem.courseName
                                    shoppingCartItem.boardName = tempSubscriptionPlanItem.boardName
                                    shoppingCartItem.studentId = AppUtils.getUserId(requireContext())
                                    shoppingCartItem.courseId =
                                        courseSubjectPurchaseBundles[position].courseId
                                            ?: 0
                                    shoppingCartItem.subjectId =
                                        courseSubjectPurchaseBundles[position].subjectId
                                            ?: 0
                                    // Same first-entry rule as the whole-plan path, with 0 for a
                                    // null or empty list.
                                    shoppingCartItem.incrementalDiscountId =
                                        tempSubscriptionPlanItem.incrementalDiscountItem?.let {
                                            it.getOrNull(0)?.id ?: 0
                                        } ?: 0
                                    ShoppingCartItem.save(requireContext(), shoppingCartItem)
                                } else
                                    Toast.makeText(
                                        requireContext(),
                                        "Unable to add",
                                        Toast.LENGTH_LONG
                                    ).show()
                            }
                        }
                    }
                    // The activity finishes after the loop however many rows were saved, skipped
                    // as duplicates or rejected.
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }
            }
        }
        return view
    }

    /**
     * The pattern "0.#" keeps at most one fraction digit, so 1250.75 shows as 1250.8 and 1200.0 as
     * 1200.
     */
    override fun updateTotalAmount(amount: Float?) {
        btnSelect.text = "SELECT (INR ${
            DecimalFormat("0.#").format(amount)
        })"
    }

    /**
     * A count of 0 returns to whole-plan mode and restores the label. A nonzero count keeps
     * whatever text updateTotalAmount last set.
     */
    override fun updateTotalItemSelected(count: Int) {
        if (count == 0) {
            courseSelected = true
            btnSelect.text = "SELECT COURSE"
        } else {
            courseSelected = false
        }
    }

    /**
     * A positive percent such as 12.5 shows "You got 12.5% discount!!". Zero, a negative value or
     * null show "Happy Learning". The view is made visible in every case.
     */
    override fun updateIncrementalDiscount(percent: Float?) {
        percent?.let {
            if (it > 0) {
                tvIncrementalDiscount.visibility = View.VISIBLE
                tvIncrementalDiscount.text =
                    "You got ${DecimalFormat("0.#").format(it)}% discount!!"
            } else {
                tvIncrementalDiscount.text = "Happy Learning"
                tvIncrementalDiscount.visibility = View.VISIBLE
            }
        } ?: run {
            tvIncrementalDiscount.text = "Happy Learning"
            tvIncrementalDiscount.visibility = View.VISIBLE
        }
    }

}
