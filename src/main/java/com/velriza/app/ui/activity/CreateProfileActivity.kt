/*
 * Runs a step-by-step profile form in a pager that the user cannot swipe, so moving between pages
 * happens only through the Next and Prev labels. Next asks the current page's fragment to
 * validate. Any message it returns is shown in an included dialog with an error animation;
 * otherwise the pager advances. setButtons then updates the labels and, on reaching the last page,
 * posts the profile with Volley and reports the outcome to that page's fragment through updateUI.
 * A later Next press on "FINISH" returns RESULT_OK, and the progress bar tracks the page index
 * plus one.
 */
package com.velriza.app.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.CreateProfileFragmentPagerAdapter
import com.velriza.app.custom.NonSwipeableViewPager
import com.velriza.app.ui.fragment.BaseFragment
import com.velriza.app.ui.fragment.CreateProfileAgeFragment
import com.velriza.app.ui.fragment.CreateProfileContactFragment
import com.velriza.app.ui.fragment.CreateProfileEmailFragment
import com.velriza.app.ui.fragment.CreateProfileNameFragment
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.DialogUtils

class CreateProfileActivity : AppCompatActivity() {

    private lateinit var createProfileFragmentPagerAdapter: CreateProfileFragmentPagerAdapter
    private lateinit var vp1: NonSwipeableViewPager
    private lateinit var btnBack: ImageButton
    private var pb1: ProgressBar? = null
    private lateinit var tvNext: TextView
    private lateinit var tvPrev: TextView
    private lateinit var incDialog: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this screen out of screenshots and non-secure displays while profile
        // data is on it.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_create_profile)

        supportActionBar?.hide()

        createProfileFragmentPagerAdapter = CreateProfileFragmentPagerAdapter(supportFragmentManager)
        btnBack = findViewById(R.id.btnBack)
        pb1 = findViewById(R.id.pb1)
        pb1?.max = 5
        vp1 = findViewById(R.id.vp1)
        // Up to five pages on each side stay alive, so fragments are not torn down as the user
        // moves back and forth and their entered values stay in their views.
        vp1.setOffscreenPageLimit(5)
        tvPrev = findViewById(R.id.tvPrev)
        tvNext = findViewById(R.id.tvNext)
        incDialog = findViewById(R.id.incDialog)

        vp1.adapter = createProfileFragmentPagerAdapter

        btnBack.setOnClickListener {
            finish()
        }

        tvNext.setOnClickListener {

            // The label is compared ignoring case. setButtons writes "FINISH" only on the last
            // page, so this branch is reached only there, after the save has been started.
            if (tvNext.text.toString().equals("finish", true)) {
                // finish up the activity

                setResult(Activity.RESULT_OK)
                finish()
                return@setOnClickListener
            }

            // Pages 0 to 3 are each checked by their own fragment's validate, where an empty
            // string means valid; any other page index passes with no check.
            var validated = true

            if (vp1.currentItem == 0) {

                val msg =
                        (createProfileFragmentPagerAdapter.fragments[0] as CreateProfileNameFragment).validate()
                if (msg != "") {
                    validated = false
                    showErrorInfo(msg)
                }


            } else if (vp1.currentItem == 1) {

                // Validate contact

                val msg =
                        (createProfileFragmentPagerAdapter.fragments[1] as CreateProfileContactFragment).validate()
                if (msg != "") {
                    validated = false
                    showErrorInfo(msg)
                }

            } else if (vp1.currentItem == 2) {

                // Validate age

                val msg =
                        (createProfileFragmentPagerAdapter.fragments[2] as CreateProfileAgeFragment).validate()
                if (msg != "") {
                    validated = false
                    showErrorInfo(msg)
                }
            } else if (vp1.currentItem == 3) {

                // Validate email address

                val msg =
                        (createProfileFragmentPagerAdapter.fragments[3] as CreateProfileEmailFragment).validate()
                if (msg != "") {
                    validated = false
                    showErrorInfo(msg)

                }
            }

            if (validated) {
                // Validated Successfully
                if (vp1.currentItem < createProfileFragmentPagerAdapter.fragments.size - 1) {
                    vp1.currentItem = vp1.currentItem + 1
                }
                setButtons()
            }

            // This runs even when validation failed, keeping the bar at index plus one; for
            // example, index 2 shows 3 of 5.
            pb1?.progress = vp1.currentItem + 1

        }

        tvPrev.setOnClickListener {

            if (vp1.currentItem > 0) {
                vp1.currentItem = vp1.currentItem - 1
            } else {
                // setButtons hides Prev on index 0, so this branch only keeps the pager on the
                // first page.
                vp1.currentItem = 0
            }

            setButtons()

            pb1?.progress = vp1.currentItem + 1

        }

        pb1?.progress = vp1.currentItem + 1


    }

    private fun showErrorInfo(error: String) {
        incDialog.visibility = View.VISIBLE
        incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter).setAnimation("monk_error.json")
        incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter).playAnimation()
        DialogUtils.showDialogBox(incDialog, error)
    }

    private fun setButtons() {

        if (vp1.currentItem == 0) tvPrev.visibility = View.GONE
        else tvPrev.visibility = View.VISIBLE

        // Arriving on the last page is what sends the profile, so each arrival sends one request.
        // Prev is hidden so the user cannot step back from the saved state.
        if (vp1.currentItem == createProfileFragmentPagerAdapter.fragments.size - 1) {

            //save the profile on the server

            saveProfile()
            tvNext.text = "FINISH"
            tvPrev.visibility = View.GONE

        } else tvNext.text = "NEXT"
    }

    private fun saveProfile() {

        // The progress dialog is hidden in both listeners, or at once when the stored user id is
        // 0.
        val progressDialog = AppUtils.showProgress(this)

        // The request is only sent for a non-zero user id; otherwise the progress dialog is hidden again.
        if (AppUtils.getUserId(applicationContext) != 0) {

            val profileUpdateRequest = object: StringRequest(
                    Request.Method.POST,
                    "https://www.learnhub.example/education_app/api/updateUserProfile.php",
                    Response.Listener { response ->

                        AppUtils.hideProgress(progressDialog)

                        // The profile is marked as saved in app-wide state before the current
                        // fragment is told of success through updateUI(true).
                        AppController.profileSaved = 1

                        (createProfileFragmentPagerAdapter.fragments[vp1.currentItem] as BaseFragment).updateUI(true)

                    },
                    Response.ErrorListener { error ->
                        AppUtils.hideProgress(progressDialog)
                        // On failure the user sees an alert, and the current page's fragment gets
                        // updateUI(false).
                        AppUtils.showAlert(this, "Error", "Please try again", false)
                        error.printStackTrace()
                        (createProfileFragmentPagerAdapter.fragments[vp1.currentItem] as BaseFragment).updateUI(false)
                    }
            )
            {
                override fun getParams(): Map<String, String>
                {
                    val params = java.util.HashMap<String, String>()
                    // Volley calls getParams when it builds the form body, so the values sent are
                    // those held in AppController at that moment.
                    params["user_id"] = "" + AppUtils.getUserId(this@CreateProfileActivity).toString()
                    params["name"] = AppController.profileUsername
                    params["contact"] = AppController.profileUserContact
                    params["age"] = (AppController.profileUserAge).toString()
                    params["email"] = AppController.profileEmail
                    return params
                }
            }

            AppController.instance?.addToRequestQueue(profileUpdateRequest)
        } else AppUtils.hideProgress(progressDialog)

    }

    override fun onBackPressed() {
        // Back steps to the previous page only between the first and last pages. On the first page
        // it leaves as usual, and on the last page, where the profile was already sent, it leaves
        // instead of reopening the form.
        if (vp1.currentItem != 0 && vp1.currentItem != createProfileFragmentPagerAdapter.fragments.size - 1) {
            vp1.currentItem = vp1.currentItem - 1
            setButtons()
        } else super.onBackPressed()

    }

}
