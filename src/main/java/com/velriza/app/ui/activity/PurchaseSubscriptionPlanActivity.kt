/*
 * Fetches the subscription plans for one course or one subject and shows them as side-by-side
 * pages in a ViewPager. onCreate reads the item id and type from the launching intent and calls at
 * most one of two near-identical fetch methods. Each method POSTs the user id and item id to its
 * own endpoint. The reply is decoded twice with the shared Gson instance: first into the
 * ServerResponseItem envelope, then its data into an array of SubscriptionPlanItem, which becomes
 * the pager adapter's list. Gson must therefore be built before either fetch runs, which onCreate
 * does.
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
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.SubscriptionPlanFragmentPagerAdapter
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.SubscriptionPlanItem
import com.velriza.app.utils.AppUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class PurchaseSubscriptionPlanActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var vpSubscriptionPlans: ViewPager

    private lateinit var gson: Gson

    /**
     * Starts empty and is replaced, not appended to, on each successful fetch; the adapter is
     * built over whichever list is current at that moment.
     */
    private var subscriptionPlanItems:List<SubscriptionPlanItem> = arrayListOf()

    private var subscriptionPlanFragmentPagerAdapter: SubscriptionPlanFragmentPagerAdapter? = null

    /**
     * Read from the "id" extra; stays 0 when the extra is absent, and that 0 is then sent as the
     * course or subject id.
     */
    private var itemId = 0
    private var itemType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // prevent screenshots and hide content in task preview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_purchase_subscription_plan)

        vpSubscriptionPlans = findViewById(R.id.vpSubscriptionPlans)

        btnBack = findViewById(R.id.btnBack)

        btnBack.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        gson = GsonBuilder()
                .create()

        itemId = intent.getIntExtra("id",0)
        itemType = intent.getStringExtra("type")

        // The type is compared exactly, so null or any other value, such as "Course", triggers no
        // fetch and the pager is left without an adapter.
        if(itemType == "course") {
            fetchSubscriptionPlans(itemId)
        } else if(itemType == "subject") {
            fetchSubjectSubscriptionPlans(itemId)
        }
    }

    private fun fetchSubscriptionPlans(courseId: Int) {
        val progress:ProgressDialog = AppUtils.showProgress(this)

        // A user id of 0 skips building and queuing the request, so no network call is made.
        if (AppUtils.getUserId(getApplicationContext()) != 0) {

            val postRequest: StringRequest = object : StringRequest(Method.POST, "https://www.learnhub.example/education_app/api/getCourseSubscriptionPlans.php",
                    Response.Listener { response ->
                        AppUtils.hideProgress(progress)
                        try {
                            val serverResponseItem = gson.fromJson(response, ServerResponseItem::class.java)

                            // success is compared with == true so that a null flag counts as
                            // failure; a reply that fails this test leaves the pager unchanged.
                            if (serverResponseItem.success == true && serverResponseItem.data != null) {
                                // data is parsed a second time as a JSON array; the spread copies
                                // that array into a read-only List for the adapter.
                                subscriptionPlanItems = listOf(*gson.fromJson(serverResponseItem.data, Array<SubscriptionPlanItem>::class.java))

                                subscriptionPlanFragmentPagerAdapter = SubscriptionPlanFragmentPagerAdapter(getSupportFragmentManager(), subscriptionPlanItems)
                                vpSubscriptionPlans.setAdapter(subscriptionPlanFragmentPagerAdapter)

                                // Padding is in pixels: with 160 on each side the current page is
                                // 320 px narrower than the pager, and because clipping to padding
                                // is turned off, the neighbouring pages show in those side strips,
                                // 80 px apart.
                                vpSubscriptionPlans.setPadding(160, 160, 160, 160)
                                vpSubscriptionPlans.setClipToPadding(false)
                                vpSubscriptionPlans.setPageMargin(80)
                            }
                        } catch (e: Exception) {

                        }
                    }, Response.ErrorListener { error ->
                AppUtils.hideProgress(progress)
                // Network or HTTP failures show a generic retry alert; both listeners hide the
                // progress dialog first.
                AppUtils.showAlert(this@PurchaseSubscriptionPlanActivity, "Error","Please try again",false)
                error.printStackTrace()
            }) {
                override fun getParams(): Map<String,String> {
                    val stringMap:MutableMap<String,String> = HashMap()
                    // Volley sends these as form fields of the POST body; the user id is read
                    // again here at send time rather than reused from the check above.
                    stringMap["id"] = AppUtils.getUserId(this@PurchaseSubscriptionPlanActivity).toString()+""
                    stringMap["courseId"] = courseId.toString()+""
                    return stringMap
                }
            }
            // add the request object to the queue to be executed
            AppController.instance?.addToRequestQueue(postRequest)
        }
    }

    /**
     * Same flow as fetchSubscriptionPlans, differing only in the endpoint and in sending the id
     * under the "subjectId" key.
     */
    private fun fetchSubjectSubscriptionPlans(subjectId: Int) {
        val progress:ProgressDialog = AppUtils.showProgress(this)

        if (AppUtils.getUserId(getApplicationContext()) != 0) {

            val postRequest: StringRequest = object : StringRequest(Method.POST, "https://www.learnhub.example/education_app/api/getSubjectSubscriptionPlans.php",
                    Response.Listener { response ->
                        AppUtils.hideProgress(progress)
                        try {
                            val serverResponseItem = gson.fromJson(response, ServerResponseItem::class.java)

                            if (serverResponseItem.success == true && serverResponseItem.data != null) {
                                subscriptionPlanItems = listOf(*gson.fromJson(serverResponseItem.data, Array<SubscriptionPlanItem>::class.java))

                                subscriptionPlanFragmentPagerAdapter = SubscriptionPlanFragmentPagerAdapter(getSupportFragmentManager(), subscriptionPlanItems)
                                vpSubscriptionPlans.setAdapter(subscriptionPlanFragmentPagerAdapter)

                                vpSubscriptionPlans.setPadding(160, 160, 160, 160)
                                vpSubscriptionPlans.setClipToPadding(false)
                                vpSubscriptionPlans.setPageMargin(80)
                            }
                        } catch (e: Exception) {

                        }
                    }, Response.ErrorListener { error ->
                AppUtils.hideProgress(progress)
                AppUtils.showAlert(this@PurchaseSubscriptionPlanActivity, "Error","Please try again",false)
                error.printStackTrace()
            }) {
                override fun getParams(): Map<String,String> {
                    val stringMap:MutableMap<String,String> = HashMap()
                    stringMap["id"] = AppUtils.getUserId(this@PurchaseSubscriptionPlanActivity).toString()+""
                    stringMap["subjectId"] = subjectId.toString()+""
                    return stringMap
                }
            }
            // add the request object to the queue to be executed
            AppController.instance?.addToRequestQueue(postRequest)
        }
    }
}
