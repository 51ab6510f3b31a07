/*
 * Lets the user delete their account after two confirmations and a 30-second countdown that can be
 * cancelled. Tapping the delete row opens a confirm dialog, and PROCEED opens a waiting dialog. A
 * runnable on the handler then ticks once per second, rewriting that dialog's button label, and
 * after its last tick it dismisses the dialog and sends the delete request. The handler, the wait
 * counter and countdownTask link the dialog to the runnable: cancelling removes the runnable and
 * resets wait, and onDestroy clears the handler. The contact and FAQ rows open WebActivity pages.
 */
package com.velriza.app.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.SharedPrefUtils
import com.google.gson.Gson

class DeleteMyAccountActivity : AppCompatActivity() {
    
    /**
     * Parses the delete response into ServerResponseItem and is created in onCreate before any
     * request can be sent.
     */
    private lateinit var gson: Gson
    private lateinit var btnBack: ImageView
    private lateinit var tvContactInformation: TextView
    private lateinit var tvFrequentlyAskedQuestions: TextView
    private lateinit var tvDeleteMyAccount: TextView
    
    /**
     * Counts the ticks of the current countdown; the runnable goes on posting itself while it is
     * 30 or less, and both cancel paths reset it to 0 so a later PROCEED starts from the full 30.
     */
    var wait = 0
    /**
     * Keeps the pending countdown runnable so CANCEL can remove it from handler before it fires again.
     */
    private var countdownTask: Runnable? = null
    /**
     * Handler created on the main thread, so the countdown runnable and its button updates run on
     * the UI thread.
     */
    private val handler = Handler()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this screen and hides its content
        // in the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_delete_my_account)
        
        gson = Gson()
        btnBack = findViewById(R.id.btnBack)
        tvContactInformation = findViewById(R.id.tvContactInformation)
        tvFrequentlyAskedQuestions = findViewById(R.id.tvFrequentlyAskedQuestions)
        tvDeleteMyAccount = findViewById(R.id.tvDeleteMyAccount)
        
        // Passes a title and url extra to WebActivity, the same keys HomeScreenSettingsActivity
        // uses for its links.
        tvContactInformation.setOnClickListener {
            val intent = Intent(this@DeleteMyAccountActivity, WebActivity::class.java)
            intent.putExtra("title", "Contact Information")
            intent.putExtra("url", "http://www.learnhub.example/contact.html")
            startActivity(intent)
        }
        
        tvFrequentlyAskedQuestions.setOnClickListener {
            val intent = Intent(this@DeleteMyAccountActivity, WebActivity::class.java)
            intent.putExtra("title", "FAQs")
            intent.putExtra("url", "http://www.learnhub.example/faqs.html")
            startActivity(intent)
        }
        
        tvDeleteMyAccount.setOnClickListener {
            // Only opens a dialog; nothing is sent until the countdown started from it runs out.
            showConfirmAlert("Confirm", "Are you sure you want to delete the account?")
        }
        
        btnBack.setOnClickListener {
            finish()
        }
    }
    
    /**
     * Posts the auth parameters to the delete endpoint. On success it clears every stored
     * preference, sets RESULT_OK for the caller and shows a success alert. A server-side refusal
     * or a parse failure shows the exception message, and a network or HTTP error shows a generic
     * retry message.
     */
    private fun deleteMyAccount() {
        val postRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.learnhub.example/education_app/api/deleteAppUserAccount.php",
            Response.Listener { response ->
                try {
                    val serverResponseItem = gson.fromJson(response, ServerResponseItem::class.java)
                    if (serverResponseItem.success == true) {
                        setResult(RESULT_OK)
                        
                        val mSharedPrefUtils = SharedPrefUtils.getInstance(this@DeleteMyAccountActivity)
                        mSharedPrefUtils?.deleteAllPrefs()
                        
                        AppUtils.showAlert(this@DeleteMyAccountActivity, "Success", "Account deleted successfully.", true)
                    } else {
                        // A server refusal is thrown here so that it goes through the same catch
                        // and alert as a parse failure, using the server's message as the alert
                        // text.
                        throw VolleyError(serverResponseItem.message)
                    }
                } catch (e: Exception) {
                    AppUtils.showAlert(this@DeleteMyAccountActivity, "Error", e.message, false)
                    e.printStackTrace()
                }
                
            },
            Response.ErrorListener {
                AppUtils.showAlert(this@DeleteMyAccountActivity, "Error", "Please try again", false)
            }
        ) {
            // Volley form-encodes this map as the POST body; a new HashMap is filled so the
            // request's map is a mutable map separate from the one AppUtils returns.
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.putAll(AppUtils.getAuthParams(this@DeleteMyAccountActivity))
                return params
            }
            
        }
        
        // If AppController.instance is null the safe call skips queueing, and the request is never
        // sent and no alert is shown.
        AppController.instance?.addToRequestQueue(postRequest)
    }
    
    private fun showConfirmAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // PROCEED starts the cancellable countdown rather than deleting right away.
        builder.setPositiveButton("PROCEED") { dialog, which ->
            showCancelAlert("Waiting", "Click on CANCEL if you want to stop this operation.")
        }
        builder.setNegativeButton("CANCEL") { dialog, which ->
            dialog.dismiss()
        }
        
        val alertDialog = builder.create()
        alertDialog.show()
    }
    
    private fun showCancelAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // Clicking a dialog button dismisses the dialog without calling the cancel listener, so
        // this handler stops the countdown itself and also leaves the screen.
        builder.setPositiveButton("CANCEL (30)") { dialog, which ->
            countdownTask?.let { handler.removeCallbacks(it) }
            wait = 0
            finish()
        }
        // Back or a tap outside stops the countdown as well, so nothing is sent.
        builder.setOnCancelListener {
            countdownTask?.let { handler.removeCallbacks(it) }
            wait = 0
        }
        
        val alertDialog = builder.create()
        alertDialog.show()
        
        // Counts down 30 seconds on the button, then deletes the account
        val runnable = object : Runnable {
            override fun run() {
                // Trace: the first run comes 1 s after show, making wait 1 and the label "CANCEL
                // (29)". At wait 30 the label reads "CANCEL (0)" and one more tick is posted. At
                // wait 31 the else branch deletes, about 31 seconds after PROCEED.
                wait++
                if (wait <= 30) {
                    val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.text = "CANCEL (" + (30 - wait) + ")"
                    handler.postDelayed(this, 1000)
                } else {
                    alertDialog.dismiss()
                    deleteMyAccount()
                }
            }
        }
        countdownTask = runnable
        
        handler.postDelayed(runnable, 1000)
    }

    override fun onDestroy() {
        // Passing null removes every pending callback, so finishing the activity mid-countdown
        // stops the deletion request from being sent.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
