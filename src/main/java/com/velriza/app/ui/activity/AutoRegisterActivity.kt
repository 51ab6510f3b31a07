/*
 * Registers the device automatically as soon as the activity is created. It animates welcome and
 * status texts while posting the device UUID and device name with Volley through AppController's
 * request queue. The flags typingDone and registrationDone gate showProceed, so the OK animation
 * appears only after both the welcome typing and a successful registration have happened, in
 * either order. A successful response stores the first returned user's id, username and mobile
 * number in SharedPrefUtils under LOGIN_USER_* keys. Tapping OK opens BoardSelectActivity.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.modal.AppUserItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class AutoRegisterActivity : AppCompatActivity() {

    private lateinit var gson: Gson
    /**
     * Set once when the welcome text finishes typing and never reset.
     */
    private var typingDone: Boolean = false
    /**
     * Set once after the user details are stored and never reset.
     */
    private var registrationDone: Boolean = false

    private lateinit var twTvMessage: TypeWriterTextView
    private lateinit var twTvInfo: TypeWriterTextView
    private lateinit var lvOk: LottieAnimationView
    private lateinit var pb1: ProgressBar
    private lateinit var incDialog: View

    override fun onPause() {
        super.onPause()
        // The view is looked up through the included incDialog layout rather than through the
        // twTvMessage field.
        val tvFromAnotherView: TypeWriterTextView = incDialog.findViewById(R.id.twTvMessage)
        tvFromAnotherView.cancel(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks the screen in the recent-apps view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_auto_register)
        gson = GsonBuilder().create()
        // The lateinit views must be bound first, because setupValues, initListeners and
        // autoRegisterUser all use them.
        initViews()
        setupValues()
        initListeners()
        autoRegisterUser()
    }

    private fun initViews() {
        twTvMessage = findViewById(R.id.twTvMessage)
        twTvInfo = findViewById(R.id.twTvInfo)
        lvOk = findViewById(R.id.lvOk)
        pb1 = findViewById(R.id.pb1)
        incDialog = findViewById(R.id.incDialog)
    }

    private fun setupValues() {
        twTvMessage.animateText(
            getString(R.string.dialog_welcome),
            object : TypeWriterTextView.OnAnimationListener {
                override fun onAnimationStart() {
                }

                override fun onAnimationComplete() {
                    typingDone = true
                    // Example: the server answers first, so registrationDone is true but
                    // showProceed did nothing then. Now typingDone becomes true, and this call
                    // shows the OK button.
                    showProceed()
                }

                override fun onInterrupt() {
                }
            },
            true
        )
        // This text is later replaced by the error text or by the "click OK" prompt.
        twTvInfo.animateText(getString(R.string.dialog_device_registration))
    }

    private fun showProceed() {
        // Whichever of the two events comes second passes this check.
        if (typingDone && registrationDone) {
            lvOk.visibility = View.VISIBLE
            lvOk.playAnimation()
            twTvInfo.animateText(getString(R.string.dialog_click_ok_to_continue))
            pb1.visibility = View.GONE
        }
    }

    private fun initListeners() {
        lvOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val boardSelectIntent =
                    Intent(this@AutoRegisterActivity, BoardSelectActivity::class.java)
                // This activity is not finished here, so Back returns to it.
                startActivity(boardSelectIntent)
            }
        })
    }

    private fun autoRegisterUser() {
        val deviceId = AppUtils.getDeviceUUID(this)
        // If either value is null or blank, an error is shown and no request is sent.
        if (deviceId.isNullOrBlank() || AppUtils.getDeviceName().isNullOrBlank()) {
            twTvInfo.animateText(getString(R.string.dialog_error))
            pb1.visibility = View.GONE
        } else {
            pb1.visibility = View.VISIBLE
            // getParams is overridden below, so Volley sends the values form-encoded in the POST
            // body.
            var postRequest = object : StringRequest(
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/autoRegisterUser.php",
                object : Response.Listener<String> {
                    override fun onResponse(response: String?) {
                        try {
                            // A body that does not parse as JSON throws and ends in the catch
                            // below.
                            val serverResponseItem =
                                gson.fromJson<ServerResponseItem>(
                                    response,
                                    ServerResponseItem::class.java
                                )
                            Log.i(
                                "serverresponseTest",
                                serverResponseItem.toString()
                            )
                            // A nullable success counts as failure when it is null.
                            if (serverResponseItem.success == true) {
                                var appUserItems: List<AppUserItem>
                                if (serverResponseItem.data != null) {
                                    // data is parsed a second time, as a JSON array of users, and
                                    // only the first element is used.
                                    appUserItems = gson.fromJson(
                                        serverResponseItem.data,
                                        Array<AppUserItem>::class.java
                                    ).asList()
                                    if (appUserItems.isNotEmpty()) {
                                        //PutValues to shared preferences.
                                        SharedPrefUtils.getInstance(this@AutoRegisterActivity)
                                            ?.putToPreference(
                                                "LOGIN_USER_ID", appUserItems[0].id
                                            )
                                        SharedPrefUtils.getInstance(this@AutoRegisterActivity)
                                            ?.putToPreference(
                                                "LOGIN_USER_USER_NAME", appUserItems?.get(0)?.username
                                            )
                                        SharedPrefUtils.getInstance(this@AutoRegisterActivity)
                                            ?.putToPreference(
                                                "LOGIN_USER_MOBILE_NUMBER",
                                                appUserItems?.get(0)?.mobileNumber
                                            )
                                        registrationDone = true
                                        showProceed()
                                    } else {
                                        // The four error alerts differ only in their trailing
                                        // dots: an empty user list, missing data, an unsuccessful
                                        // response, and a thrown exception.
                                        AppUtils.showAlert(
                                            this@AutoRegisterActivity,
                                            "Error",
                                            "Please try again..",
                                            true
                                        )
                                    }
                                } else {
                                    AppUtils.showAlert(
                                        this@AutoRegisterActivity,
                                        "Error",
                                        "Please try again...",
                                        true
                                    )
                                }

                            } else {
                                AppUtils.showAlert(
                                    this@AutoRegisterActivity,
                                    "Error",
                                    "Please try again....",
                                    true
                                )
                            }
                        } catch (e: Exception) {
                            AppUtils.showAlert(
                                this@AutoRegisterActivity,
                                "Error",
                                "Please try again",
                                true
                            )
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // Only this path hides the progress bar when the request fails.
                        pb1.visibility = View.GONE
                        AppUtils.showAlert(this@AutoRegisterActivity, "Error", "Please try again", false)
                        error.printStackTrace()
                    }
                }
            ) {
                override fun getParams(): Map<String, String>? {
                    val params: MutableMap<String, String> = HashMap()
                    // The UUID is read again when Volley builds the body; it was checked as
                    // non-blank before the request was created.
                    params["uuid"] = AppUtils.getDeviceUUID(this@AutoRegisterActivity)!!
                    // The "imei" key carries the device name, and a null name is sent as an empty
                    // string.
                    params["imei"] = AppUtils.getDeviceName() ?: ""
                    return params
                }
            }

            // If AppController.instance is null, the request is never queued and the
            // spinner stays visible.
            AppController.instance?.addToRequestQueue(postRequest)
        }
    }

}
