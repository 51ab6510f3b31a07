/*
 * Shows the courses for the board chosen earlier, taken from the server when online and from a
 * local cache otherwise. fetchCourses fills courseItems and calls loadCourses, and the touch
 * listener reads the same list by position. A tap stores the course id as the last course and
 * opens MainActivity, adding purchase details for a course that is not purchased and not a demo,
 * then closes this screen. The board id kept under LOGIN_USER_LAST_BOARD_ID is read both as the
 * cache key and as the request parameter.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.CourseSelectRecyclerViewAdapter
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.listener.RecyclerTouchListener
import com.velriza.app.modal.CourseItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.DialogUtils
import com.velriza.app.utils.NetworkUtils
import com.velriza.app.utils.SharedPrefUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.Serializable

class CourseSelectActivity : AppCompatActivity() {
    private lateinit var incDialog: View

    private lateinit var rvCourses: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var tvInfo: TypeWriterTextView
    private lateinit var lvHelp: LottieAnimationView

    private lateinit var gson: Gson
    private var courseItems: List<CourseItem> = ArrayList()
    private var courseSelectRecyclerViewAdapter: CourseSelectRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_course_select)

        tvInfo = findViewById(R.id.tvInfo)
        // Without a "board_name" extra, tvInfo is left as the layout defines it.
        if (intent.hasExtra("board_name")) {
            tvInfo.animateText(intent.getStringExtra("board_name") ?: "")
        }

        gson = GsonBuilder().create()

        rvCourses = findViewById(R.id.rvCourses)
        btnBack = findViewById(R.id.btnBack)

        lvHelp = findViewById(R.id.lvHelp)
        incDialog = findViewById(R.id.incDialog)
        // The help dialog include is reused here without its character animation, which is hidden
        // once at start.
        val lvCharacter = incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter)
        lvCharacter.visibility = View.GONE

        // The grid is set up with no adapter so the layout exists before any data arrives;
        // loadCourses later only swaps the adapter in.
        AppUtils.setupGridRecyclerView(this, null, rvCourses, 1)

        rvCourses.addOnItemTouchListener(
            RecyclerTouchListener(
                this,
                rvCourses,
                object : RecyclerTouchListener.ClickListener {
                    override fun onClick(
                        view: View?,
                        position: Int
                    ) {
                        // The tapped course id is stored under LOGIN_USER_LAST_COURSE_ID before
                        // MainActivity starts.
                        SharedPrefUtils.getInstance(this@CourseSelectActivity)
                            ?.putToPreference("LOGIN_USER_LAST_COURSE_ID", courseItems.get(position).id)
                        val intent = Intent(this@CourseSelectActivity, MainActivity::class.java)
                        // Purchase extras are added only when purchased is null and isDemo is
                        // exactly 0. Example: purchased null with isDemo 1, or any course with
                        // purchased set, opens MainActivity with no extras.
                        if (courseItems[position].purchased == null) {
                            if (courseItems[position].isDemo != null && courseItems[position].isDemo == 0) {
                                intent.putExtra("new_purchase", "course")
                                intent.putExtra("content_id", courseItems[position].id)
                                intent.putExtra("content_type", "course")
                                intent.putExtra("content_name", courseItems[position].name)
                                intent.putExtra(
                                    "content_details",
                                    courseItems[position].description
                                )
                                // The cast makes the call use the Serializable overload of
                                // putExtra, which also accepts a null price.
                                intent.putExtra("content_price", courseItems[position].price as Serializable?)
                            }
                        }
                        startActivity(intent)
                        // Finishing removes this screen from the back stack, so pressing back in
                        // MainActivity does not return here.
                        finish()
                    }

                    override fun onLongClick(view: View?, position: Int) {
                    }
                })
        )
        lvHelp.setOnClickListener {
            incDialog.visibility = View.VISIBLE
            DialogUtils.showDialogBox(
                incDialog,
                "Here you need to select class you are studying.",
                true
            )
        }
        btnBack.setOnClickListener { finish() }
        fetchCourses()
    }

    private fun fetchCourses() {
        // When app mode is offline or there is no network, the cached list for the last board id
        // (0 if unset) is shown and no request is sent.
        if (!AppController.isAppModeOnline || !NetworkUtils.isNetworkAvailable(this)) {
            courseItems = CourseItem.getAllItemsByBoardId(
                this,
                SharedPrefUtils.getInstance(this)?.getIntegerFromPreference(
                    "LOGIN_USER_LAST_BOARD_ID",
                    0
                ) ?: 0
            )
            loadCourses()
            return
        }
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST, "https://www.learnhub.example/education_app/api/getAllMyCoursesByBoardId.php",
            Response.Listener { response: String ->
                try {
                    val res: ServerResponseItem = gson.fromJson(
                        response, ServerResponseItem::class.java
                    )
                    // A successful reply with null data changes nothing and shows no alert.
                    if (res.success == true) {
                        if (res.data != null) {
                            courseItems = listOf(
                                *gson.fromJson(
                                    res.data,
                                    Array<CourseItem>::class.java
                                )
                            )
                            // The list is saved under the same board id that the offline path
                            // reads, so a later offline visit shows this reply.
                            CourseItem.saveAll(
                                this,
                                courseItems,
                                SharedPrefUtils.getInstance(this)?.getIntegerFromPreference(
                                    "LOGIN_USER_LAST_BOARD_ID",
                                    0
                                ) ?: 0
                            )
                            loadCourses()
                        }
                    } else {
                        throw VolleyError(res.message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtils.showAlert(this, "Error", e.message, false)
                }
            },
            Response.ErrorListener {
                // No progress dialog is used on this screen, so a network error only shows the
                // alert and the error itself is not logged.
                AppUtils.showAlert(this, "Error", "Please try again", false)
            }) {
            override fun getParams(): MutableMap<String, String>? {
                val params: MutableMap<String, String> =
                    HashMap(AppUtils.getAuthParams(this@CourseSelectActivity))
                // board_id is read from the same preference that serves as the cache key, so the
                // request and the cache refer to the same board.
                params.put(
                    "board_id",
                    SharedPrefUtils.getInstance(this@CourseSelectActivity)?.getIntegerFromPreference(
                        "LOGIN_USER_LAST_BOARD_ID",
                        0
                    ).toString() + ""
                )
                return params
            }
        }
        AppController.instance?.addToRequestQueue(stringRequest)
    }

    override fun onPause() {
        super.onPause()
        // This runs on every pause, even if the help dialog was never opened, because incDialog is
        // bound in onCreate.
        incDialog.findViewById<TypeWriterTextView>(R.id.twTvMessage).cancel(true)
    }

    private fun loadCourses() {
        // Each load wraps the current courseItems in a new adapter. The click listener indexes
        // courseItems by position, so the adapter must always be built from this same list.
        courseSelectRecyclerViewAdapter = CourseSelectRecyclerViewAdapter(this, courseItems)
        rvCourses.adapter = courseSelectRecyclerViewAdapter
    }
}
