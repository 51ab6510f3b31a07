/*
 * Asks the user for a device UUID and IMEI and sends them, with the auth params, in a POST to the
 * change-device endpoint. Each field must be non-blank. The user then confirms in one dialog, and
 * a second dialog counts down 30 seconds with a CANCEL button. The countdown, the handler, the
 * wait counter and countdownTask are shared state: the cancel paths remove the pending tick, and
 * onDestroy clears the handler. On success the activity sets RESULT_OK and shows a success alert.
 * On a server error, a parse error or a network error it shows an error alert.
 */
package com.velriza.app.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.google.gson.Gson

class ChangeDeviceActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnChangeDevice: Button
    private lateinit var etDeviceUUID: EditText
    private lateinit var etDeviceIMEI: EditText
    private lateinit var gson: Gson

    // seconds elapsed in the cancel countdown
    var wait = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_change_device)

        gson = Gson()

        btnBack = findViewById(R.id.btnBack)
        btnChangeDevice = findViewById(R.id.btnChangeDevice)
        etDeviceUUID = findViewById(R.id.etDeviceUUID)
        etDeviceIMEI = findViewById(R.id.etDeviceIMEI)

        btnBack.setOnClickListener {
            finish()
        }

        btnChangeDevice.setOnClickListener {
            // Trimming every character up to the space character makes input of only whitespace
            // count as empty. The request itself sends the untrimmed text.
            if (TextUtils.isEmpty(etDeviceUUID.text.toString().trim { it <= ' ' })) {
                Toast.makeText(this, "Please enter the Device UUID", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etDeviceIMEI.text.toString().trim { it <= ' ' })) {
                Toast.makeText(this, "Please enter the Device IMEI", Toast.LENGTH_SHORT).show()
            } else {
                showConfirmAlert("Alert", "Please Re-confirm the details entered. This action is irreversible and if wrongly entered, the account might become unusable. (Note: Please prefer to copy and paste the UUID and IMEI from other device). Do you want to continue?")
            }
        }
    }

    private fun changeDevice() {
        val changeDeviceReq: StringRequest = object : StringRequest(
            Method.POST, "https://www.eduapp.example/education_app/api/changeDevice.php",
            Response.Listener<String> { response: String? ->
                try {
                    val baseResponse: ServerResponseItem = gson.fromJson(response, ServerResponseItem::class.java)
                    if (baseResponse.success == true) {
                        // Set before the alert, so a caller that started this activity for a
                        // result gets RESULT_OK once it finishes.
                        setResult(Activity.RESULT_OK)
                        AppUtils.showAlert(this@ChangeDeviceActivity, "Success", "Device changed successfully.", true)
                    } else {
                        // Thrown so the catch below shows the server's message. Parse failures
                        // land in the same catch.
                        throw VolleyError(baseResponse.message)
                    }
                }
                catch (e: Exception) {
                    // e.message may be null, for example when the server sent no message.
                    AppUtils.showAlert(this@ChangeDeviceActivity, "Error", e.message, false)

                    e.printStackTrace()
                }
            },
            Response.ErrorListener { volleyError ->
                AppUtils.showAlert(this@ChangeDeviceActivity, "Error", "Please try again", false)
            }) {
            // Volley calls this when it builds the request body, so the fields are read at send
            // time, after the countdown, not when PROCEED was pressed.
            override fun getParams(): Map<String, String> {
                //add auth params
                val params = HashMap<String, String>()
                params.putAll(AppUtils.getAuthParams(this@ChangeDeviceActivity))

                //add other parameters
                params["device_uuid"] = etDeviceUUID.text.toString()
                params["device_imei"] = etDeviceIMEI.text.toString()

                return params
            }
        }

        // If instance is null, nothing is sent and no alert appears.
        AppController.instance?.addToRequestQueue(changeDeviceReq)
    }

    private fun showConfirmAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)

        // add the buttons
        builder.setPositiveButton("PROCEED") { _, _ ->
            showCancelAlert("Waiting", "Click on CANCEL if you want to stop this operation.")
        }
        // Closes the dialog without starting the countdown.
        builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Shows the countdown dialog. When it runs out, changeDevice() is called unless CANCEL was
     * pressed or the dialog was closed.
     */
    private fun showCancelAlert(title: String, message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)

        // add the buttons
        alertDialogBuilder.setPositiveButton("CANCEL (30)") { _, _ ->
            countdownTask?.let { handler.removeCallbacks(it) }
            // Removes the pending tick so changeDevice never runs, and resets the counter, before
            // leaving the screen.
            wait = 0
            finish()
        }
        // Back or a tap outside stops the countdown as well, so nothing is sent.
        alertDialogBuilder.setOnCancelListener {
            // Same as the CANCEL button, but the activity stays open so the user can edit the
            // fields.
            countdownTask?.let { handler.removeCallbacks(it) }
            wait = 0
        }

        // create the alert dialog
        val alertDialog: AlertDialog = alertDialogBuilder.create()

        // show the alert dialog
        alertDialog.show()

        // One tick per second. Tick 1 sets wait=1 and the label to "CANCEL (29)". Tick 30 sets
        // wait=30 and the label to "CANCEL (0)" and still reschedules. Tick 31, about 31 s after
        // show, dismisses the dialog and sends the request.
        val runnable = object : Runnable {
            override fun run() {
                wait++
                if (wait <= 30) {
                    // getButton returns the button only after show(), which has already happened
                    // when the first tick runs.
                    val button: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    button.text = "CANCEL (${30 - wait})"
                    handler.postDelayed(this, 1000)
                } else {
                    alertDialog.dismiss()
                    changeDevice()
                }
            }
        }
        // Kept so that both cancel paths can remove the exact runnable that is pending.
        countdownTask = runnable
        // The first tick is delayed, so the "CANCEL (30)" label set above stays for the first
        // second.
        handler.postDelayed(runnable, 1000)
    }

    /**
     * Created with the activity on the main thread, so the ticks run on the UI thread and may
     * touch the dialog.
     */
    private val handler = Handler()

    private var countdownTask: Runnable? = null

    override fun onDestroy() {
        // Drops any pending tick so the countdown cannot call changeDevice or touch a dialog after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
