/*
 * Lists the subjects of one course for purchase and marks each one with whether it is already in
 * the user's shopping cart. onCreate reads the course id and calls fetchSubjects. fetchSubjects
 * posts the request, parses the reply into subjectItems, sets each cart flag and calls
 * loadSubjects to bind a new adapter. onResume repeats the cart check and the rebuild on the same
 * list, so cart changes made elsewhere show on return. On first launch onResume runs before the
 * reply arrives and binds the still empty list.
 */
package com.velriza.app.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.SubjectPurchaseItemRecyclerViewAdapter
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.modal.SubjectItem
import com.velriza.app.utils.AppUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class CoursePurchaseSubjectActivity : AppCompatActivity() {
    private lateinit var rvSubjects: RecyclerView
    private lateinit var btnBack: ImageButton

    private lateinit var gson: Gson
    var courseId: Int = 0
    private var subjectItems: List<SubjectItem> = ArrayList()
    private var subjectPurchaseItemRecyclerViewAdapter: SubjectPurchaseItemRecyclerViewAdapter? =
        null

    private var btnAddToCart: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the window secure, so the system blocks screenshots and hides its content on
        // non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_course_purchase_subject)

        gson = GsonBuilder().create()
        // Without a "course_id" extra the id stays 0, and getParams then posts 0 as course_id.
        courseId = intent.getIntExtra("course_id", 0)

        rvSubjects = findViewById(R.id.rvSubjects)
        btnBack = findViewById(R.id.btnBack)


        btnBack.setOnClickListener {
            finish()
        }

        fetchSubjects()
    }

    private fun fetchSubjects() {
        // Both the success and the error listener hide this dialog first, so it is dismissed
        // whatever the reply is.
        val pb: ProgressDialog = AppUtils.showProgress(this)
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST, "https://www.learnhub.example/education_app/api/getAllSubjectsForPurchase.php",
            Response.Listener { response: String ->
                AppUtils.hideProgress(pb)
                try {
                    val res: ServerResponseItem = gson.fromJson(
                        response,
                        ServerResponseItem::class.java
                    )
                    if (res.success == true) {
                        // Success with no data is treated as a failure. The catch below shows
                        // it, and the list on screen stays as it was.
                        if (res.data == null) throw VolleyError(res.message)
                        // res.data is parsed a second time as an array of SubjectItem, and this
                        // new list replaces the previous one instead of changing it.
                        subjectItems = listOf(
                            *gson.fromJson(
                                res.data,
                                Array<SubjectItem>::class.java
                            )
                        )
                        // Each subject is looked up in the local cart by the current user id, its
                        // own id and the type "subject", so the flag follows the stored cart
                        // rather than the server reply.
                        for (i in subjectItems.indices) {
                            subjectItems[i].addedToCart = (
                                ShoppingCartItem.checkDuplicate(
                                    this,
                                    AppUtils.getUserId(this),
                                    subjectItems[i].id,
                                    "subject"
                                )
                            )
                        }
                        loadSubjects()
                    } else {
                        throw VolleyError(res.message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtils.showAlert(this, "Error", e.message, false)
                }
            },
            Response.ErrorListener { error: VolleyError ->
                AppUtils.hideProgress(pb)
                AppUtils.showAlert(this, "Error", "Please try again", false)
                error.printStackTrace()
            }) {
            override fun getParams(): MutableMap<String, String> {
                // The auth parameters are copied into a new HashMap, so adding course_id leaves
                // the map from getAuthParams unchanged.
                val params: MutableMap<String, String> =
                    HashMap(AppUtils.getAuthParams(this@CoursePurchaseSubjectActivity))
                params.put("course_id", courseId.toString() + "")
                return params
            }
        }
        AppController.instance?.addToRequestQueue(stringRequest)
    }

    override fun onResume() {
        super.onResume()
        // Same check as in fetchSubjects, repeated because the cart may change while this screen
        // is not visible.
        for (i in subjectItems.indices) {
            subjectItems[i].addedToCart = (
                ShoppingCartItem.checkDuplicate(
                    this,
                    AppUtils.getUserId(this),
                    subjectItems[i].id,
                    "subject"
                )
            )
        }
        loadSubjects()
    }

    private fun loadSubjects() {
        // A new adapter is built on every call, and the grid setup is run again with it rather
        // than the old adapter being updated.
        subjectPurchaseItemRecyclerViewAdapter =
            SubjectPurchaseItemRecyclerViewAdapter(this, subjectItems)
        AppUtils.setupGridRecyclerView(
            this,
            subjectPurchaseItemRecyclerViewAdapter, rvSubjects, 1
        )
    }
}
