/*
 * Shows a course's subscription plans as swipeable pages with matching tabs. onCreate builds the
 * views, links the TabLayout to the ViewPager, reads the course id from the "content_id" extra and
 * then calls fetchSubscriptionPlans. That method POSTs the user id and course id through the
 * shared Volley queue. On a successful response whose data field is set, it parses the plans,
 * builds the pager adapter and sets padding and margin so that neighbouring pages peek in at the
 * edges. The progress dialog is hidden on every path: a response, a network error, or no user.
 */
package com.velriza.app.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.SubscriptionPlanFragmentPagerAdapter
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.SubscriptionPlanItem
import com.velriza.app.utils.AppUtils
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class CoursePurchaseActivity : AppCompatActivity() {
    private lateinit var vpSubscriptionPlans: ViewPager
    private var subscriptionPlanItems: List<SubscriptionPlanItem> = ArrayList()
    private lateinit var tabLayout: TabLayout
    private var itemId: Int = 0
    private lateinit var gson: Gson
    private lateinit var btnBack: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and screen recording of this window, and is set before
        // the content is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_course_purchase)

        vpSubscriptionPlans = findViewById<ViewPager>(R.id.vpSubscriptionPlans)

        btnBack = findViewById<ImageButton>(R.id.btnBack)

        tabLayout = findViewById(R.id.tl1)
        // The tabs are built from the adapter's page titles; the adapter is only attached after
        // the network response, and the TabLayout then refills its tabs.
        tabLayout.setupWithViewPager(vpSubscriptionPlans)

        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        gson = GsonBuilder().create()

        // Defaults to 0 when the extra is missing, and that 0 is sent unchanged as courseId.
        itemId = intent.getIntExtra("content_id", 0)

    fetchSubscriptionPlans(itemId)
    }

    /**
     * Assigned only inside a successful response, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var subscriptionPlanFragmentPagerAdapter: SubscriptionPlanFragmentPagerAdapter

    private fun fetchSubscriptionPlans(courseId: Int) {
        val loading: ProgressDialog = AppUtils.showProgress(this)
        // With a user id of 0, no request is queued and the progress dialog is hidden again.
        if (AppUtils.getUserId(applicationContext) != 0) {
           val stringRequest: StringRequest = object :
                StringRequest(Method.POST, "https://www.learning-app.example/education_app/api/getCourseSubscriptionPlans.php", object :
                    Response.Listener<String?> {
                    override fun onResponse(s: String?) {
                        AppUtils.hideProgress(loading)

                        try {
                            // A null or malformed body throws here, because a null result cannot
                            // be held in the non-null type. It then lands in the catch, which
                            // shows the retry alert.
                            val serverResponseItem: ServerResponseItem = gson.fromJson(s, ServerResponseItem::class.java)
                            // If success is false or null, or data is null, nothing is shown and
                            // no alert appears, so the pager stays empty.
                            if (serverResponseItem.success == true) {
                                if (serverResponseItem.data != null) {
                                    // The data field is itself parsed again as a JSON array of
                                    // plans; an empty array gives an adapter with no pages.
                                    subscriptionPlanItems = gson.fromJson(
                                        serverResponseItem.data,
                                        Array<SubscriptionPlanItem>::class.java
                                    ).toList()
                                    subscriptionPlanFragmentPagerAdapter =
                                        SubscriptionPlanFragmentPagerAdapter(
                                            supportFragmentManager, subscriptionPlanItems
                                        )
                                    vpSubscriptionPlans.setAdapter(subscriptionPlanFragmentPagerAdapter)
                                    // Padding of 40dp at the sides and 20dp at the top and bottom,
                                    // with clipToPadding off, lets the adjacent pages show past
                                    // the current one. The page margin of 80 is in raw pixels, not
                                    // dp.
                                    vpSubscriptionPlans.setPadding(
                                        AppUtils.convertDpToPixel(40f, this@CoursePurchaseActivity), AppUtils.convertDpToPixel(20f,this@CoursePurchaseActivity),
                                        AppUtils.convertDpToPixel(40f,this@CoursePurchaseActivity), AppUtils.convertDpToPixel(20f,this@CoursePurchaseActivity)
                                    )
                                    vpSubscriptionPlans.setClipToPadding(false)
                                    vpSubscriptionPlans.setPageMargin(80)
                                }
                            }
                        } catch (e: Exception) {
                            AppUtils.showAlert(this@CoursePurchaseActivity, "Error", "Please try again", false)
                        }
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(volleyError: VolleyError) {
                        AppUtils.hideProgress(loading)
                        // Covers network failures and error HTTP statuses; the dialog was already
                        // hidden on the line above.
                        AppUtils.showAlert(this@CoursePurchaseActivity, "Error", "Please try again", false)
                        volleyError.printStackTrace()
                    }
                }) {
                // Volley form-encodes this map as the POST body. The user id is read again at send
                // time rather than reusing the earlier check.
                override fun getParams(): MutableMap<String, String>? {
                    val params: MutableMap<String, String> = HashMap()
                    params["id"] = AppUtils.getUserId(this@CoursePurchaseActivity).toString() + ""
                    params["courseId"] = courseId.toString() + ""
                    return params
                }
            }
            AppController.instance?.addToRequestQueue(stringRequest)
        } else AppUtils.hideProgress(loading)
    }
}
