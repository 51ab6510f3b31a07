/*
 * Shows the boards as a one-column list and opens CourseSelectActivity for the board the user
 * taps. fetchBoards takes the list from the server when the app is in online mode and a network is
 * available, and saves it. Otherwise it reads the stored list. In both cases it replaces
 * boardItems and then calls loadBoards. The tap handler indexes that same list by row position,
 * which is why the list and the adapter are always set together.
 */
package com.velriza.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.BoardSelectRecyclerViewAdapter
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.listener.RecyclerTouchListener
import com.velriza.app.modal.BoardItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.DialogUtils
import com.velriza.app.utils.NetworkUtils
import com.velriza.app.utils.SharedPrefUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class BoardSelectActivity : AppCompatActivity() {

    private lateinit var incDialog: View
    private lateinit var rvBoards: RecyclerView
    private lateinit var tvInfo: TypeWriterTextView
    private lateinit var gson: Gson
    /**
     * Replaced, never mutated, by fetchBoards. Until then it is empty, so no rows exist to be
     * tapped.
     */
    private var boardItems: List<BoardItem> = ArrayList()
    private lateinit var boardSelectRecyclerViewAdapter: BoardSelectRecyclerViewAdapter
    private lateinit var lvHelp: LottieAnimationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_board_select)

        gson = GsonBuilder().create()

        rvBoards = findViewById(R.id.rvBoards)
        tvInfo = findViewById(R.id.tvInfo)
        lvHelp = findViewById(R.id.lvHelp)
        incDialog = findViewById(R.id.incDialog)

        incDialog.findViewById<LottieAnimationView>(R.id.lvCharacter).visibility = View.GONE

        //load grid/table view
        val noOfColumns = 1
        AppUtils.setupGridRecyclerView(this, null, rvBoards, noOfColumns)

        //add item touch listener to the recycler view
        val listener: RecyclerTouchListener.ClickListener = object : RecyclerTouchListener.ClickListener {
            override fun onClick(view: View, position: Int) {
                // The position indexes boardItems directly. This works because loadBoards built
                // the adapter from this exact list, so row N is boardItems[N].
                SharedPrefUtils.getInstance(this@BoardSelectActivity)?.putToPreference("LOGIN_USER_LAST_BOARD_ID", boardItems[position].id)

                val intent = Intent(this@BoardSelectActivity, CourseSelectActivity::class.java)
                intent.putExtra("board_name", boardItems[position].name)
                startActivity(intent)
            }

            override fun onLongClick(view: View, position: Int) {}
        }

        rvBoards.addOnItemTouchListener(RecyclerTouchListener(this, rvBoards, listener))

        tvInfo.animateText("Select Board")

        // setTimIntroduced runs at the end of onCreate, after this check. So the intro is shown on
        // the visit that finds the flag unset, and the flag is marked afterwards.
        if (!AppUtils.getTimIntroduced(this)) {
            incDialog.visibility = View.VISIBLE

            DialogUtils.showDialogBox(incDialog, getString(R.string.dialog_tim_intro))
        }

        lvHelp.setOnClickListener {
            incDialog.visibility = View.VISIBLE

            DialogUtils.showDialogBox(incDialog, getString(R.string.dialog_help_board), true)
        }

        //fetch all boards
        fetchBoards()

        AppUtils.setTimIntroduced(this)
    }

    private fun fetchBoards() {
        // Both conditions must hold. If either fails, the stored list is used, and it comes back
        // empty if nothing was saved before.
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(this)) {
            val getAllBoardsReq: StringRequest = object : StringRequest(
                Method.POST, "https://www.eduapp.example/education_app/api/getAllBoards.php",
                Response.Listener<String> { response: String? ->
                    try {
                        val baseResponse: ServerResponseItem = gson.fromJson(response, ServerResponseItem::class.java)
                        // Compared with true so that a missing success field counts as failure and
                        // goes to the else branch.
                        if (baseResponse.success == true) {
                            //parse into a list of boards
                            if (baseResponse.data != null) {
                                val results: Array<BoardItem> = gson.fromJson(baseResponse.data, Array<BoardItem>::class.java)
                                boardItems = results.toList()

                                // Saved before binding, so the stored copy matches what is about
                                // to be shown.
                                BoardItem.saveAll(this@BoardSelectActivity, boardItems) //save boards

                                loadBoards() //bind cards to the grid/table view
                            }
                        } else {
                            // Thrown to reach the catch below, which shows the server's message.
                            throw VolleyError(baseResponse.message)
                        }
                    } catch (e: Exception) {
                        // This catch also covers JSON parse failures from either fromJson call,
                        // not only the thrown VolleyError. e.message may be null.
                        e.printStackTrace()
                        AppUtils.showAlert(this@BoardSelectActivity, "Error", e.message, false)
                    }
                },
                Response.ErrorListener { AppUtils.showAlert(this@BoardSelectActivity, "Error", "Please try again", false) }) {
                // Sent as the POST form body. Only the auth params are sent, copied into a new
                // HashMap.
                override fun getParams(): Map<String, String>? {
                    //add auth params
                    return HashMap(AppUtils.getAuthParams(this@BoardSelectActivity))
                }
            }

            // Volley delivers the listener callbacks on the main thread later. If instance is
            // null, no request is queued and the list stays unbound.
            AppController.instance?.addToRequestQueue(getAllBoardsReq)
        } else {
            boardItems = BoardItem.getAllItems(this@BoardSelectActivity)

            loadBoards() //bind cards to the grid/table view
        }
    }

    /**
     * Cancels the dialog's typewriter animation so it stops while the screen is not in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()

        //halt typing animation
        incDialog.findViewById<TypeWriterTextView>(R.id.twTvMessage).cancel(true)
    }

    /**
     * Builds a new adapter on every call rather than updating the old one.
     */
    private fun loadBoards() {
        boardSelectRecyclerViewAdapter = BoardSelectRecyclerViewAdapter(this, boardItems)
        rvBoards.adapter = boardSelectRecyclerViewAdapter
    }

}
