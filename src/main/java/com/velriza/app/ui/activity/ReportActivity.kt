/*
 * Sends a free-text report about one content item and closes once the server confirms it. onCreate
 * wires the views, titles the screen from the "title" extra and keeps the "content_id" extra.
 * sendReport posts that id together with the auth params and the typed message. While the activity
 * is resumed it is registered on the default EventBus, and any Int event re-applies the light or
 * dark colours through setupTheme.
 */
package com.velriza.app.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReportActivity : AppCompatActivity() {

    private lateinit var btnSend:Button
    private lateinit var btnBack:ImageButton
    private lateinit var etMessage:EditText
    /**
     * Defaults to 0 when the launching intent carries no "content_id"; the report is then still
     * sent with id 0.
     */
    private var contentId = 0
    private lateinit var tvHeading:TextView
    private lateinit var llMain:LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // prevent screenshots and hide content in task preview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_report)

        btnSend = findViewById(R.id.btnSend)
        btnBack = findViewById(R.id.btnBack)
        etMessage = findViewById(R.id.etMessage)
        tvHeading = findViewById(R.id.tvHeading)
        llMain = findViewById(R.id.llMain)

        tvHeading.text = intent.getStringExtra("title")

        contentId = intent.getIntExtra("content_id", 0)

        btnSend.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // isEmpty only checks length, so a message made only of spaces passes and is sent
                // as typed.
                if (!TextUtils.isEmpty(etMessage.text.toString())) {
                    sendReport(contentId, etMessage.text.toString())
                }else{
                    Toast.makeText(this@ReportActivity, "Please enter the issue to report.", Toast.LENGTH_SHORT).show()
                }
            }
        })

        btnBack.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Applied here and again in onResume, so the colours are set before first display and
        // refreshed each time the screen returns.
        setupTheme()
    }

    private fun sendReport(contentId: Int, message: String) {

        val postRequest: StringRequest = object : StringRequest(Method.POST, "https://www.learnhub.example/education_app/api/addReport.php",
                Response.Listener { response ->
                    try {
                        val serverResponseItem: ServerResponseItem = Gson().fromJson(response, ServerResponseItem::class.java)
                        // A report counts as sent only when success is true and data is non-null.
                        // Any other reply is thrown with the server's message, shown by the
                        // catch, and the screen stays open.
                        if (serverResponseItem.success == true) {
                            if (serverResponseItem.data != null) {
                                Toast.makeText(this@ReportActivity, "Thanks for reporting the issue", Toast.LENGTH_LONG).show()
                                finish()

                            } else {
                                throw VolleyError(serverResponseItem.message)
                            }
                        } else {
                            throw VolleyError(serverResponseItem.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The alert shows the exception's message, which for the thrown
                        // VolleyError is the server's own message text.
                        AppUtils.showAlert(this@ReportActivity, "Error", e.message, false)
                    }
                }, Response.ErrorListener { error ->
                    error.printStackTrace()
                    // Transport or HTTP errors get a fixed retry alert instead, and the typed
                    // message stays in the field.
                    AppUtils.showAlert(this@ReportActivity, "Error", "Please try again", false)
                }) {


            override fun getParams(): Map<String, String> {
                // The auth params are copied into a new HashMap so that adding the two report
                // fields does not change the map AppUtils returned; a key named content_id or
                // message in that map would be overwritten here.
                val stringMap: MutableMap<String, String> = HashMap(AppUtils.getAuthParams(this@ReportActivity))
                stringMap["content_id"] = contentId.toString()+""
                stringMap["message"] = message+""
                return stringMap
            }
        }
        // add the request object to the queue to be executed
        AppController.instance?.addToRequestQueue(postRequest)
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with onPause so the subscriber is on the bus only while resumed;
        // registering the same object twice would make EventBus throw.
        EventBus.getDefault().register(this)
        setupTheme()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event:Int?) {
        // ThreadMode.MAIN already delivers on the main thread, so runOnUiThread runs setupTheme
        // immediately there.
        runOnUiThread(Runnable {
            setupTheme()
        })
    }

    private fun setupTheme() {
        // Each call passes a light and a dark resource and leaves the choice to ThemeUtils; only
        // llMain's background and the heading's text colour are themed here.
        ThemeUtils.changeBackgroundResource(this,llMain, R.drawable.rounded_background, R.drawable.rounded_background_dark)
        ThemeUtils.changeTextColor(this,tvHeading, R.color.textColorLight,R.color.textColorDark)
    }
}
