/*
 * Intro screen for buying a single course: it shows the name and details passed in the intent and
 * offers two routes. "Proceed" asks ShoppingCartItem whether this user already has this content id
 * and type. If so, it shows a toast and closes; if not, it opens PurchaseSubscriptionPlanActivity
 * with the id and the type "course". "View subjects" opens CoursePurchaseSubjectActivity for a
 * result under REQ_PURCHASE. An OK result from it is passed on to this screen's caller, and this
 * screen then closes.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velriza.app.R
import com.velriza.app.modal.ShoppingCartItem
import com.velriza.app.utils.AppUtils

class CoursePurchaseIntroActivity : AppCompatActivity() {
    private lateinit var tvHeading: TextView
    private lateinit var tvCourseDetails: TextView
    private lateinit var btnAddToCart: Button
    private lateinit var btnBack: ImageButton
    private lateinit var tvViewSubjects: TextView
    private var contentId: Int = 0
    private var contentType: String = ""
    private var contentName: String = ""
    private var contentDetails: String = ""

    companion object {
        /**
         * Request code that tags the result coming back from the subject screen in
         * onActivityResult.
         */
        const val REQ_PURCHASE: Int = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_course_purchase_intro)

        contentId = intent.getIntExtra("content_id", 0)
        // The !! throws if the extra is missing, so callers must supply content_type, content_name
        // and content_details.
        contentType = intent.getStringExtra("content_type")!!
        contentName = intent.getStringExtra("content_name")!!
        contentDetails = intent.getStringExtra("content_details")!!

        tvHeading = findViewById<TextView>(R.id.tvHeading)
        tvCourseDetails = findViewById<TextView>(R.id.tvCourseDetails)
        btnAddToCart = findViewById<Button>(R.id.btnAddToCart)
        btnBack = findViewById<ImageButton>(R.id.btnBack)
        tvViewSubjects = findViewById<TextView>(R.id.tvViewSubjects)

        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        tvHeading.text = "Purchase $contentName"
        tvCourseDetails.text = contentDetails

        btnAddToCart.setText("Proceed")
        btnAddToCart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The duplicate check uses the content type from the extras, while the plan screen
                // below always receives "course".
                if (ShoppingCartItem.checkDuplicate(
                        this@CoursePurchaseIntroActivity,
                        AppUtils.getUserId(this@CoursePurchaseIntroActivity), contentId, contentType
                    )
                ) {
                    Toast.makeText(
                        this@CoursePurchaseIntroActivity, "Course already added", Toast.LENGTH_SHORT
                    ).show()

                    // Closes without setting a result, so the caller receives RESULT_CANCELED.
                    finish()
                } else {
                    val intent: Intent = Intent(
                        this@CoursePurchaseIntroActivity, PurchaseSubscriptionPlanActivity::class.java
                    )
                    intent.putExtra("id", contentId)
                    intent.putExtra("type", "course")
                    // Started without a result request, so this screen stays underneath and
                    // nothing returns here from this path.
                    startActivity(intent)
                }
            }
        })
        tvViewSubjects.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent: Intent =
                    Intent(this@CoursePurchaseIntroActivity, CoursePurchaseSubjectActivity::class.java)
                intent.putExtra("course_id", contentId)
                startActivityForResult(intent, REQ_PURCHASE)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both conditions must hold; any other result, such as backing out of the subject screen,
        // keeps this screen open.
        if (resultCode == RESULT_OK && requestCode == REQ_PURCHASE) {
            // Forwards only the OK code to the screen that opened this one; the returned data
            // intent is not passed on.
            setResult(RESULT_OK)
            finish()
        }
    }
}
