/*
 * Runs the home learning screen: a grid of subjects for the last chosen course, plus five panels
 * (courses, bookmarks, daily goal, notifications, help) that animated buttons open one at a time.
 * In online mode with a network available, each list comes from a POST request on the app
 * controller's shared queue. The response's data field is parsed with Gson, most lists are also
 * saved locally, and a new adapter is bound; otherwise stored copies are read, and help has none.
 * The last course and board ids in shared preferences choose which courses, subjects and board
 * name appear. Goal progress combines the profile's daily target with today's completed minutes.
 */
package com.velriza.app.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.HomeBookmarkItemRecyclerViewAdapter
import com.velriza.app.adapter.HomeCourseItemRecyclerViewAdapter
import com.velriza.app.adapter.HomeHelpItemRecyclerViewAdapter
import com.velriza.app.adapter.HomeLearnRecyclerViewAdapter
import com.velriza.app.adapter.HomeNotificationItemRecyclerViewAdapter
import com.velriza.app.listener.RecyclerTouchListener
import com.velriza.app.modal.BoardItem
import com.velriza.app.modal.BookmarkItem
import com.velriza.app.modal.CourseItem
import com.velriza.app.modal.HelpItem
import com.velriza.app.modal.NotificationItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.SubjectItem
import com.velriza.app.ui.activity.BoardSelectActivity
import com.velriza.app.ui.activity.ChapterSelectActivity
import com.velriza.app.ui.activity.ContentViewActivity
import com.velriza.app.ui.activity.CoursePurchaseActivity
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.NetworkUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class HomeLearnFragment : BaseFragment() {
    /**
     * Created in onCreateView and used to parse every response envelope and data array; only the
     * today's-minutes response is read with JSONObject instead.
     */
    private lateinit var gson: Gson
    private lateinit var rvHomeLearn: RecyclerView
    private lateinit var rvCourses: RecyclerView
    private lateinit var rvBookmarks: RecyclerView
    private lateinit var rvNotifications: RecyclerView
    private lateinit var rvHelp: RecyclerView
    private lateinit var llNoCourses: LinearLayout
    private lateinit var llNoContents: LinearLayout
    private lateinit var llCourses: RelativeLayout
    private lateinit var llBookmarks: LinearLayout
    private lateinit var llGoals: LinearLayout
    private lateinit var llHelp: LinearLayout
    private lateinit var llNoBookmarks: LinearLayout
    private lateinit var llNoNotifications: LinearLayout
    private lateinit var llNoHelp: LinearLayout
    private lateinit var llGoals2: LinearLayout
    private lateinit var rlCourseSelectTop: RelativeLayout
    private lateinit var tvGoalLabel: TextView
    private lateinit var tvGoalStatus: TextView
    private lateinit var tvEditGoal: TextView
    private lateinit var tvBoardName: TextView
    private lateinit var tvBoardName2: TextView
    private lateinit var tvChangeBoard: TextView
    private lateinit var btnCourses: LottieAnimationView
    private lateinit var btnBookmarks: LottieAnimationView
    private lateinit var btnGoals: LottieAnimationView
    private lateinit var btnNotifications: LottieAnimationView
    private lateinit var btnHelp: LottieAnimationView
    private lateinit var llNotifications: LinearLayout
    private lateinit var llMain: LinearLayout
    private lateinit var tvMoreSubjects: TextView
    /**
     * Replaced as a whole on every fetch; click handlers index it by adapter position, so
     * loadLessons must run after each replacement to keep positions matching.
     */
    private var subjectItems: List<SubjectItem> = ArrayList()
    private var boardItems: List<BoardItem> = ArrayList()
    private var courseItems: List<CourseItem> = ArrayList()
    /**
     * Mutable because empty or unsuccessful bookmark responses clear it in place instead of
     * assigning a new list.
     */
    private var bookmarkItems: MutableList<BookmarkItem> = ArrayList()
    private var notificationItems: List<NotificationItem> = ArrayList()
    private var helpItems: List<HelpItem> = ArrayList()
    /**
     * Rebuilt by each load method rather than updated, and null until the first load, which is why
     * refreshSubjects checks it.
     */
    private var homeLearnRecyclerViewAdapter: HomeLearnRecyclerViewAdapter? = null
    private var homeCourseItemRecyclerViewAdapter: HomeCourseItemRecyclerViewAdapter? = null
    private var homeBookmarkItemRecyclerViewAdapter: HomeBookmarkItemRecyclerViewAdapter? = null
    private var homeNotificationItemRecyclerViewAdapter: HomeNotificationItemRecyclerViewAdapter? =
        null
    private var homeHelpItemRecyclerViewAdapter: HomeHelpItemRecyclerViewAdapter? = null
    /**
     * -1 means not yet known; setGoalStatus shows a dash for it instead of a number.
     */
    private var goal = -1
    /**
     * Minutes done today, with -1 meaning unknown; it is compared against goal to pick the status
     * text.
     */
    private var goalAchieved = -1
    /**
     * The host activity, told when a purchase started from this screen comes back with RESULT_OK.
     */
    private var purchaseCourse: PurchaseCourse? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Order matters: views are bound first because the listeners and request callbacks below
        // write to lateinit view fields, and touching one before initViews throws.
        val view = inflater.inflate(R.layout.fragment_home_learn, container, false)
        gson = GsonBuilder().create()
        initViews(view)
        initListeners()
        // Resets the lists so the empty-state checks start from no items.
        prepareData()
        fetchAllCourses()
        // Looks up the stored last course; if no course id is saved or it is not found, the lookup
        // can give null, and then id 0 and a non-demo flag are used.
        val lastCourseItem = CourseItem.getItem(
            requireContext(),
            SharedPrefUtils.getInstance(requireActivity())
                ?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID") ?: 0
        )
        // The demo flag is true only when isDemo is exactly 1; any other value loads the course as
        // a normal one.
        fetchAllSubjects(
            lastCourseItem?.id ?: 0,
            lastCourseItem?.isDemo == 1
        )
        fetchBoardItem(
            SharedPrefUtils.getInstance(requireActivity())
                ?.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID", 0) ?: 0
        )
        // Both values come from the app controller, so the status label is filled before the goal
        // panel asks the server for fresh minutes.
        setGoal(AppController.appUserProfileItem.dailyTaskTarget)
        setGoalAchieved(AppController.goalAchieved)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView. The nullable cast throws ClassCastException if the
        // host activity exists but does not implement PurchaseCourse.
        purchaseCourse = activity as PurchaseCourse?
    }

    /**
     * Must run before anything else reads a view field; every lateinit view used later is assigned
     * here.
     */
    private fun initViews(view: View) {
        llMain = view.findViewById(R.id.llMain)
        rvHomeLearn = view.findViewById(R.id.rvHomeLearn)
        rvCourses = view.findViewById(R.id.rvCourses)
        rvBookmarks = view.findViewById(R.id.rvBookmarks)
        rvNotifications = view.findViewById(R.id.rvNotifications)
        rvHelp = view.findViewById(R.id.rvHelp)
        llCourses = view.findViewById(R.id.llCourses)
        llNoCourses = view.findViewById(R.id.llNoCourses)
        llBookmarks = view.findViewById(R.id.llBookmarks)
        llNoBookmarks = view.findViewById(R.id.llNoBookmarks)
        llNoContents = view.findViewById(R.id.llNoContents)
        llGoals = view.findViewById(R.id.llGoals)
        llGoals2 = view.findViewById(R.id.llGoals2)
        rlCourseSelectTop = view.findViewById(R.id.rlCourseSelectTop)
        tvGoalLabel = view.findViewById(R.id.tvGoalLabel)
        tvGoalStatus = view.findViewById(R.id.tvGoalStatus)
        tvEditGoal = view.findViewById(R.id.tvEditGoal)
        tvBoardName = view.findViewById(R.id.tvBoardName)
        tvBoardName2 = view.findViewById(R.id.tvBoardName2)
        llNotifications = view.findViewById(R.id.llNotifications)
        llHelp = view.findViewById(R.id.llHelp)
        llNoNotifications = view.findViewById(R.id.llNoNotifications)
        llNoHelp = view.findViewById(R.id.llNoHelp)
        btnCourses = view.findViewById(R.id.btnCourses)
        btnBookmarks = view.findViewById(R.id.btnBookmarks)
        btnGoals = view.findViewById(R.id.btnGoals)
        btnNotifications = view.findViewById(R.id.btnNotifications)
        btnHelp = view.findViewById(R.id.btnHelp)
        tvMoreSubjects = view.findViewById(R.id.tvMoreSubjects)
        tvChangeBoard = view.findViewById(R.id.tvChangeBoard)
    }

    /**
     * Assigns fresh empty lists rather than clearing, so no adapter built earlier shares the new
     * lists.
     */
    private fun prepareData() {
        subjectItems = ArrayList()
        courseItems = ArrayList()
        boardItems = ArrayList()
    }

    /**
     * Reloads bookmarks when the bookmark panel opens or after a deletion. Online, it replaces the
     * list from the server and saves it; offline, it shows the saved copy.
     */
    private fun fetchAllBookmarks() {
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(
                requireContext()
            )
        ) {
            // The spinner is hidden first thing in the success callback; the error listener also
            // receives it.
            val pb = AppUtils.showProgress(activity)
            val stringRequest: StringRequest = FetchAllBookmarksRequest(
                this@HomeLearnFragment,
                pb,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getMyBookmarksWithUnit.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        val serverResponseItem =
                            gson.fromJson(response, ServerResponseItem::class.java)
                        // Three outcomes: success with data replaces the list, success without
                        // data clears it, and an unsuccessful response clears it too. In every
                        // case the saved copy is overwritten.
                        if (serverResponseItem.success == true) {
                            if (serverResponseItem.data != null) {
                                bookmarkItems = gson.fromJson(
                                    serverResponseItem.data,
                                    Array<BookmarkItem>::class.java
                                ).toList().toMutableList()
                            } else {
                                bookmarkItems.clear()
                            }
                            // Saving even an empty list keeps the offline copy in step, so a
                            // bookmark deleted on the server also disappears offline.
                            BookmarkItem.saveAll(requireActivity(), bookmarkItems)
                            loadBookmarks()
                        } else {
                            bookmarkItems.clear()
                            BookmarkItem.saveAll(requireActivity(), bookmarkItems)
                            loadBookmarks()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Runs after the try block, so the placeholder follows whatever bookmarkItems
                    // holds even when parsing threw and the list was left as it was.
                    loadNoBookmarks()
                },
                FetchAllBookmarksErrorListener(
                    pb
                )
            )
            AppController.instance?.addToRequestQueue(stringRequest)
        } else {
            // Reads the saved bookmarks that were written by the last successful online fetch.
            bookmarkItems = BookmarkItem.getAllItems(requireActivity())
            loadBookmarks()
        }
    }

    /**
     * Reloads notifications each time the notification panel opens, with the same online and
     * offline split as bookmarks.
     */
    private fun fetchAllNotifications() {
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(
                requireContext()
            )
        ) {
            val pb = AppUtils.showProgress(requireActivity())
            val stringRequest: StringRequest = FetchAllNotificationsRequest(
                this@HomeLearnFragment,
                pb,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getMyNotifications.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        val serverResponseItem =
                            gson.fromJson(response, ServerResponseItem::class.java)
                        // Throwing here only jumps to the catch below. The list keeps its previous
                        // contents, so the placeholder reflects what was shown before.
                        if (serverResponseItem.success != true) {
                            throw VolleyError(serverResponseItem.message)
                        }
                        if (serverResponseItem.data == null) {
                            throw VolleyError(serverResponseItem.message)
                        }
                        notificationItems = gson.fromJson(
                            serverResponseItem.data,
                            Array<NotificationItem>::class.java
                        ).toList()
                        // Saved before display so the offline branch shows the same items next
                        // time.
                        NotificationItem.saveAll(requireActivity(), notificationItems)
                        loadNotifications()
                        loadNoNotifications()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        loadNoNotifications()
                    }
                }, FetchAllNotificationsErrorListener(pb)
            )
            AppController.instance?.addToRequestQueue(stringRequest)
        } else {
            // Offline shows saved items but leaves the placeholder's visibility as it was.
            notificationItems = NotificationItem.getAllItems(requireActivity())
            loadNotifications()
        }
    }

    /**
     * Loads help entries when the help panel opens. Help items are never saved locally, so offline
     * there is nothing to show.
     */
    private fun fetchAllHelp() {
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(
                requireContext()
            )
        ) {
            val pb = AppUtils.showProgress(requireActivity())
            val stringRequest: StringRequest = FetchAllHelpRequest(
                this@HomeLearnFragment,
                pb,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getHelpItems.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        val serverResponseItem =
                            gson.fromJson(response, ServerResponseItem::class.java)
                        if (serverResponseItem.success != true) {
                            throw VolleyError(serverResponseItem.message)
                        }
                        if (serverResponseItem.data == null) {
                            throw VolleyError(serverResponseItem.message)
                        }
                        // Kept only in memory; the help click handler reads content fields from
                        // this list by position.
                        helpItems = gson.fromJson(
                            serverResponseItem.data,
                            Array<HelpItem>::class.java
                        ).toList()
                        loadHelp()
                        loadNoHelp()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        loadNoHelp()
                    }
                },
                FetchAllHelpErrorListener(pb)
            )
            AppController.instance?.addToRequestQueue(stringRequest)
        } else {
            // Offline, the placeholder depends on the in-memory list: empty on a first open, or
            // the last fetched entries if an earlier online fetch succeeded.
            loadNoHelp()
        }
    }

    /**
     * Fills the course panel for the board stored as the last board id.
     */
    private fun fetchAllCourses() {
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(
                requireContext()
            )
        ) {
            val pb = AppUtils.showProgress(requireActivity())
            val stringRequest: StringRequest = FetchAllCoursesRequest(
                this@HomeLearnFragment,
                pb,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getAllMyCoursesByBoardId.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        val serverResponseItem =
                            gson.fromJson(response, ServerResponseItem::class.java)
                        if (serverResponseItem.success != true) {
                            throw VolleyError(serverResponseItem.message)
                        }
                        if (serverResponseItem.data == null) {
                            throw VolleyError(serverResponseItem.message)
                        }
                        courseItems = gson.fromJson(
                            serverResponseItem.data,
                            Array<CourseItem>::class.java
                        ).toList()
                        // Saved under the same board id that the offline branch reads with, so
                        // both paths agree on which board's courses are meant.
                        CourseItem.saveAll(
                            requireActivity(),
                            courseItems,
                            SharedPrefUtils.getInstance(requireActivity())
                                ?.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID", 0) ?: 0
                        )
                        loadCourses()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // On failure courseItems is not replaced, so the placeholder shows only if
                        // no courses were loaded before.
                        loadNoCourses()
                    }
                }, FetchAllCoursesErrorListener(pb)
            )
            AppController.instance?.addToRequestQueue(stringRequest)
        } else {
            // Offline reads the courses saved for the stored board; with no saved board id, 0 is
            // used.
            courseItems = CourseItem.getAllItemsByBoardId(
                requireActivity(),
                SharedPrefUtils.getInstance(requireActivity())
                    ?.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID", 0) ?: 0
            )
            loadCourses()
            loadNoCourses()
        }
    }

    /**
     * Loads the subject grid for one course. It runs at startup for the stored course and again
     * whenever a course is tapped.
     */
    private fun fetchAllSubjects(courseId: Int, isDemoCourse: Boolean = false) {
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(
                requireContext()
            )
        ) {
            // Cleared before the request, so an unsuccessful response leaves the grid empty with
            // the placeholder, not showing the previous course's subjects.
            subjectItems = ArrayList()
            val pb = AppUtils.showProgress(requireActivity())
            val stringRequest: StringRequest = FetchAllSubjectsRequest(
                this@HomeLearnFragment,
                courseId,
                pb,
                isDemoCourse,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getAllSubjectsCheckDemo.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        val serverResponseItem =
                            gson.fromJson(response, ServerResponseItem::class.java)
                        if (serverResponseItem.success == true && serverResponseItem.data != null) {
                            subjectItems = gson.fromJson(
                                serverResponseItem.data,
                                Array<SubjectItem>::class.java
                            ).toList()
                            // For a demo course every subject is marked purchased with an expiry
                            // of -1 before saving, so the stored copies read offline carry the
                            // same values.
                            if (isDemoCourse) {
                                for (subjectItem in subjectItems) {
                                    subjectItem.purchased = 1
                                    subjectItem.expiryTimeStamp = -1L
                                }
                            }
                            // Stored per course id, matching the offline lookup below.
                            SubjectItem.saveAll(requireActivity(), subjectItems, courseId)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Runs after the try block, so parse errors still refresh the grid and its
                    // placeholder from the current list.
                    loadNoLessons()
                    loadLessons()
                }, FetchAllSubjectsErrorListener(pb)
            )
            AppController.instance?.addToRequestQueue(stringRequest)
        } else {
            // Offline reads the subjects saved for this course; demo markings were applied before
            // saving.
            subjectItems = SubjectItem.getAllItemsByCourseId(
                requireActivity(),
                courseId
            )
            loadLessons()
            loadNoLessons()
        }
    }

    /**
     * Fills both board-name labels for the given board id. The subject click handler passes the
     * label's text on as the board name.
     */
    private fun fetchBoardItem(boardId: Int) {
        if (AppController.isAppModeOnline && NetworkUtils.isNetworkAvailable(
                requireContext()
            )
        ) {
            subjectItems = ArrayList()
            val pb = AppUtils.showProgress(requireActivity())
            val stringRequest: StringRequest = FetchBoardItemRequest(
                this@HomeLearnFragment,
                boardId,
                pb,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getBoardItem.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        val serverResponseItem =
                            gson.fromJson(response, ServerResponseItem::class.java)
                        if (serverResponseItem.success == true && serverResponseItem.data != null) {
                            boardItems = gson.fromJson(
                                serverResponseItem.data,
                                Array<BoardItem>::class.java
                            ).toList()
                            // An empty board list leaves the labels as they were.
                            if (boardItems.size != 0) {
                                tvBoardName.text = boardItems[0].name
                                tvBoardName2.text = boardItems[0].name
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    loadNoLessons()
                    loadLessons()
                }, FetchBoardItemErrorListener(pb)
            )
            AppController.instance?.addToRequestQueue(stringRequest)
        } else {
            // Offline scans the saved boards for the stored last board id; the first match wins,
            // and with no match both labels are set to an empty string.
            var boardName: String? = null
            for (boardItem in BoardItem.getAllItems(
                requireContext()
            )) {
                val prefs = SharedPrefUtils.getInstance(requireContext())
                // If preferences are unavailable, no board matches and the name stays null.
                if (prefs != null && boardItem.id == prefs.getIntegerFromPreference("LOGIN_USER_LAST_BOARD_ID")) {
                    boardName = boardItem.name
                    break
                }
            }
            val name = boardName ?: ""
            tvBoardName2.text = name
            tvBoardName.text = name
        }
    }

    /**
     * Each load method builds a new adapter over the current list and hands it to the shared grid
     * setup. The last argument differs per list: 3 here, 2 for subjects, and 1 for bookmarks,
     * notifications and help.
     */
    private fun loadCourses() {
        homeCourseItemRecyclerViewAdapter =
            HomeCourseItemRecyclerViewAdapter(requireActivity(), courseItems)
        AppUtils.setupGridRecyclerView(
            activity,
            homeCourseItemRecyclerViewAdapter,
            rvCourses,
            3
        )
    }

    /**
     * Must follow every change of subjectItems so the adapter and the click handler index the same
     * list.
     */
    private fun loadLessons() {
        homeLearnRecyclerViewAdapter =
            HomeLearnRecyclerViewAdapter(requireActivity(), subjectItems)
        AppUtils.setupGridRecyclerView(
            activity,
            homeLearnRecyclerViewAdapter,
            rvHomeLearn,
            2
        )
    }

    /**
     * Wraps the current bookmark list; deletions and reloads call this again through
     * fetchAllBookmarks.
     */
    private fun loadBookmarks() {
        homeBookmarkItemRecyclerViewAdapter =
            HomeBookmarkItemRecyclerViewAdapter(requireActivity(), bookmarkItems)
        AppUtils.setupGridRecyclerView(
            activity,
            homeBookmarkItemRecyclerViewAdapter,
            rvBookmarks,
            1
        )
    }

    /**
     * Called on fetch, on offline load and on refresh events, always from the current
     * notificationItems.
     */
    private fun loadNotifications() {
        homeNotificationItemRecyclerViewAdapter = HomeNotificationItemRecyclerViewAdapter(
            requireActivity(), notificationItems
        )
        AppUtils.setupGridRecyclerView(
            activity,
            homeNotificationItemRecyclerViewAdapter, rvNotifications, 1
        )
    }

    /**
     * Help is the only list not rebuilt by the refresh event handler.
     */
    private fun loadHelp() {
        homeHelpItemRecyclerViewAdapter =
            HomeHelpItemRecyclerViewAdapter(
                requireActivity(), helpItems
            )
        AppUtils.setupGridRecyclerView(
            activity,
            homeHelpItemRecyclerViewAdapter, rvHelp, 1
        )
    }

    /**
     * Each placeholder check shows its empty-state view only when its list has no items. GONE also
     * removes the view from layout, so the list takes the space.
     */
    private fun loadNoCourses() {
        if (courseItems.isEmpty()) {
            llNoCourses.visibility = View.VISIBLE
        } else {
            llNoCourses.visibility = View.GONE
        }
    }

    /**
     * This placeholder is also clickable and starts the purchase flow through browseSubjects.
     */
    private fun loadNoLessons() {
        if (subjectItems.isEmpty()) {
            llNoContents.visibility = View.VISIBLE
        } else {
            llNoContents.visibility = View.GONE
        }
    }

    private fun loadNoBookmarks() {
        if (bookmarkItems.isEmpty()) {
            llNoBookmarks.visibility = View.VISIBLE
        } else {
            llNoBookmarks.visibility = View.GONE
        }
    }

    private fun loadNoNotifications() {
        if (notificationItems.isEmpty()) {
            llNoNotifications.visibility = View.VISIBLE
        } else {
            llNoNotifications.visibility = View.GONE
        }
    }

    private fun loadNoHelp() {
        if (helpItems.isEmpty()) {
            llNoHelp.visibility = View.VISIBLE
        } else {
            llNoHelp.visibility = View.GONE
        }
    }

    /**
     * Wires every tap target. It is called after initViews, since it reads those views.
     */
    private fun initListeners() {
        // An empty subject grid offers purchase of the current course.
        llNoContents.setOnClickListener { v: View? -> browseSubjects() }
        // A tap on an open panel's own background closes all panels; item taps are handled by the
        // touch listeners below.
        llCourses.setOnClickListener { v: View? -> hideAllPanels() }
        llBookmarks.setOnClickListener { v: View? -> hideAllPanels() }
        llGoals.setOnClickListener { v: View? -> hideAllPanels() }
        llNotifications.setOnClickListener { v: View? -> hideAllPanels() }
        llHelp.setOnClickListener { v: View? -> hideAllPanels() }
        // Each button toggles its panel, so only one panel is open at a time.
        btnCourses.setOnClickListener { v: View? -> toggleCoursePanel() }
        btnBookmarks.setOnClickListener { v: View? -> toggleBookmarkPanel() }
        btnGoals.setOnClickListener { v: View? -> toggleGoalPanel() }
        btnNotifications.setOnClickListener { v: View? -> toggleNotificationPanel() }
        btnHelp.setOnClickListener { v: View? -> toggleHelpPanel() }
        // Opened without a request code, so onActivityResult never sees its result here.
        tvChangeBoard.setOnClickListener {
            val intent =
                Intent(requireActivity(), BoardSelectActivity::class.java)
            startActivity(intent)
        }
        rvCourses.addOnItemTouchListener(
            RecyclerTouchListener(
                requireActivity(),
                rvHomeLearn,
                object : RecyclerTouchListener.ClickListener {
                    // Tapping a course makes it the current one and loads its subjects.
                    override fun onClick(view: View, position: Int) {
                        // Saved before the fetch so browseSubjects and the next launch use this
                        // course.
                        SharedPrefUtils.getInstance(requireActivity())
                            ?.putToPreference("LOGIN_USER_LAST_COURSE_ID", courseItems[position].id)
                        fetchAllSubjects(
                            courseItems[position].id,
                            courseItems[position].isDemo == 1
                        )
                        hideAllPanels()
                    }

                    override fun onLongClick(view: View, position: Int) {}
                })
        )
        rvHomeLearn.addOnItemTouchListener(
            RecyclerTouchListener(
                requireActivity(),
                rvHomeLearn,
                object : RecyclerTouchListener.ClickListener {
                    // Opens chapter selection for the tapped subject; position indexes
                    // subjectItems, which the current adapter was built from.
                    override fun onClick(view: View, position: Int) {
                        val i = Intent(requireActivity(), ChapterSelectActivity::class.java)
                        i.putExtra("subject_id", subjectItems[position].id)
                        i.putExtra("course_id", subjectItems[position].courseId)
                        i.putExtra("subject_name", subjectItems[position].name)
                        // Taken from the label, so it is empty if no board name has been loaded
                        // yet.
                        i.putExtra("board_name", tvBoardName.text.toString())
                        startActivity(i)
                    }

                    override fun onLongClick(view: View, position: Int) {}
                })
        )
        rvHelp.addOnItemTouchListener(
            RecyclerTouchListener(
                requireActivity(),
                rvHelp,
                object : RecyclerTouchListener.ClickListener {
                    // Opens the content viewer with the help entry's folder, slide count and
                    // display mode; a desktop-mode flag is true only when the value is exactly 1.
                    override fun onClick(view: View, position: Int) {
                        val i = Intent(requireActivity(), ContentViewActivity::class.java)
                        i.putExtra("url", helpItems[position].contentFolderName)
                        i.putExtra("slides", helpItems[position].noOfSlides)
                        i.putExtra("content_id", helpItems[position].contentId)
                        i.putExtra("unit_id", helpItems[position].contentId)
                        i.putExtra("name", helpItems[position].name)
                        i.putExtra("folder_name", helpItems[position].originalFolderName)
                        i.putExtra("is_desktop_mode", helpItems[position].isDesktopMode == 1)
                        requireActivity().startActivity(i)
                    }

                    override fun onLongClick(view: View, position: Int) {
                        // do nothing
                    }
                })
        )
        rvBookmarks.addOnItemTouchListener(
            RecyclerTouchListener(
                requireActivity(),
                rvBookmarks,
                object : RecyclerTouchListener.ClickListener {
                    // Same content viewer launch as help, fed from the tapped bookmark.
                    override fun onClick(view: View, position: Int) {
                        val i = Intent(requireActivity(), ContentViewActivity::class.java)
                        i.putExtra("url", bookmarkItems[position].contentFolderName)
                        i.putExtra("slides", bookmarkItems[position].noOfSlides)
                        i.putExtra("content_id", bookmarkItems[position].contentId)
                        i.putExtra("unit_id", bookmarkItems[position].contentId)
                        i.putExtra("name", bookmarkItems[position].name)
                        i.putExtra("folder_name", bookmarkItems[position].originalFolderName)
                        i.putExtra("is_desktop_mode", bookmarkItems[position].isDesktopMode == 1)
                        requireActivity().startActivity(i)
                    }

                    // A long press asks to delete the bookmark by its server id rather than by
                    // position.
                    override fun onLongClick(view: View, position: Int) {
                        showDeleteBookmarkAlert(bookmarkItems[position].id)
                    }
                })
        )
        // Shares the purchase flow with the empty subject placeholder.
        tvMoreSubjects.setOnClickListener { v: View? -> browseSubjects() }
        tvEditGoal.setOnClickListener { v: View? -> showEditGoalDialog() }
    }

    /**
     * Starts the purchase screen for the stored last course, looked up in the loaded course list.
     */
    private fun browseSubjects() {
        val intent = Intent(requireActivity(), CoursePurchaseActivity::class.java)
        var purchaseCourseIndex = -1
        for (i in courseItems.indices) {
            // The loop does not stop at a match, so with duplicate ids the last one wins. If
            // preferences are unavailable the right side is null and nothing matches.
            if (courseItems[i].id == SharedPrefUtils.getInstance(requireActivity())
                    ?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID")
            ) {
                purchaseCourseIndex = i
            }
        }
        if (purchaseCourseIndex == -1) {
            // Shown when the stored course is not among the loaded courses, for example before the
            // course list arrives.
            Toast.makeText(requireActivity(), "Invalid action", Toast.LENGTH_SHORT).show()
        } else {
            intent.putExtra("content_id", courseItems[purchaseCourseIndex].id)
            // The purchase screen is opened with no coupon and zero discounts.
            intent.putExtra("coupon_code", "")
            intent.putExtra("coupon_discount", 0.0)
            intent.putExtra("incremental_discount", 0.0)
            // The REQ_PURCHASE request code lets onActivityResult tell this result apart and
            // notify the host activity.
            startActivityForResult(intent, REQ_PURCHASE)
        }
    }

    /**
     * Lets the user set a daily goal in minutes.
     */
    private fun showEditGoalDialog() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps are disabled, so only Cancel or a valid Save closes it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog_edit_goal)
        val tvCancel = dialog.findViewById<TextView>(R.id.btnCancel)
        val tvOk = dialog.findViewById<TextView>(R.id.btnSave)
        val etGoal = dialog.findViewById<EditText>(R.id.etGoal)
        // Pre-filled with the current goal, which shows -1 while the goal is unknown.
        etGoal.setText(goal.toString())
        tvOk.setOnClickListener {
            // Characters up to and including space are trimmed, so input made only of whitespace
            // or control characters counts as empty, and so does text that is not a whole number
            // within Int range.
            val newGoal = etGoal.text.toString().trim { it <= ' ' }.toIntOrNull()
            if (newGoal != null) {
                // Minimum of 10: "25" is sent to the server, "5" shows the toast, and "abc" or a
                // blank field gives null and the other toast.
                if (newGoal >= 10) {
                    setNewGoal(newGoal)
                    // The dialog closes as soon as the request is queued, before the server
                    // answers.
                    dialog.dismiss()
                } else {
                    Toast.makeText(
                        requireActivity(),
                        "Goal cannot be less than 10 minutes",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    requireActivity(),
                    "Please enter a new goal value",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        tvCancel.setOnClickListener(EditGoalDialogClickListener(dialog))
        dialog.show()
    }

    /**
     * Sends the new daily goal to the server; local state changes only on a response.
     */
    private fun setNewGoal(goal: Int) {
        val pb = AppUtils.showProgress(requireActivity())
        val stringRequest: StringRequest = SetNewGoalRequest(
            this@HomeLearnFragment,
            goal,
            pb,
            Request.Method.POST,
            "https://www.learnhub.example/education_app/api/setNewDailyGoal.php",
            { response ->
                AppUtils.hideProgress(pb)
                try {
                    // Runs on any success response, and updates both the label and the cached
                    // profile target, so the next onCreateView starts from the new goal.
                    setGoal(goal)
                    AppController.appUserProfileItem.dailyTaskTarget = goal
                } catch (e: Exception) {
                }
            },
            SetNewGoalErrorListener(pb)
        )
        AppController.instance?.addToRequestQueue(stringRequest)
    }

    /**
     * Each toggle follows the same pattern. If its panel is open, it closes everything. Otherwise
     * it closes all panels, opens its own and highlights its button.
     */
    private fun toggleCoursePanel() {
        if (llCourses.visibility == View.VISIBLE) {
            hideAllPanels()
        } else {
            hideAllPanels()
            llCourses.visibility = View.VISIBLE
            btnCourses.setBackgroundColor(Color.parseColor("#88bdcbce"))
        }
    }

    private fun toggleBookmarkPanel() {
        if (llBookmarks.visibility == View.VISIBLE) {
            hideAllPanels()
        } else {
            hideAllPanels()
            llBookmarks.visibility = View.VISIBLE
            btnBookmarks.setBackgroundColor(Color.parseColor("#88bdcbce"))
            // Bookmarks are refetched on every open, so changes made elsewhere show up.
            fetchAllBookmarks()
        }
    }

    private fun toggleGoalPanel() {
        if (llGoals.visibility == View.VISIBLE) {
            hideAllPanels()
        } else {
            hideAllPanels()
            llGoals.visibility = View.VISIBLE
            btnGoals.setBackgroundColor(Color.parseColor("#88bdcbce"))
            // Reading this property sends the today's-minutes request; the returned value is not
            // used.
            todaysTaskCompletedCount
        }
    }

    private fun toggleNotificationPanel() {
        if (llNotifications.visibility == View.VISIBLE) {
            hideAllPanels()
        } else {
            hideAllPanels()
            llNotifications.visibility = View.VISIBLE
            btnNotifications.setBackgroundColor(Color.parseColor("#88bdcbce"))
            fetchAllNotifications()
        }
    }

    private fun toggleHelpPanel() {
        if (llHelp.visibility == View.VISIBLE) {
            hideAllPanels()
        } else {
            hideAllPanels()
            llHelp.visibility = View.VISIBLE
            btnHelp.setBackgroundColor(Color.parseColor("#88bdcbce"))
            fetchAllHelp()
        }
    }

    /**
     * Public, so the hosting screen can close the panels. Buttons get the same color with zero
     * alpha, which makes their background transparent.
     */
    fun hideAllPanels() {
        llCourses.visibility = View.GONE
        llBookmarks.visibility = View.GONE
        llGoals.visibility = View.GONE
        llNotifications.visibility = View.GONE
        llHelp.visibility = View.GONE
        btnCourses.setBackgroundColor(Color.parseColor("#00bdcbce"))
        btnBookmarks.setBackgroundColor(Color.parseColor("#00bdcbce"))
        btnGoals.setBackgroundColor(Color.parseColor("#00bdcbce"))
        btnNotifications.setBackgroundColor(Color.parseColor("#00bdcbce"))
        btnHelp.setBackgroundColor(Color.parseColor("#00bdcbce"))
    }

    /**
     * True when any of the five panels is visible.
     */
    val isShowingPanels: Boolean
        get() = (llCourses.visibility == View.VISIBLE || llBookmarks.visibility == View.VISIBLE ||
                llGoals.visibility == View.VISIBLE || llNotifications.visibility == View.VISIBLE ||
                llHelp.visibility == View.VISIBLE)

    /**
     * Public, so the goal label can be updated from outside as well as after a save.
     */
    fun setGoal(goal: Int) {
        this.goal = goal
        setGoalStatus()
    }

    private fun setGoalAchieved(goalAchieved: Int) {
        this.goalAchieved = goalAchieved
        setGoalStatus()
    }

    /**
     * Examples: goal 30 with achieved -1 gives "- / 30"; goal -1 gives "- / -" whatever achieved
     * is; 12 of 30 gives "12 / 30"; 30 or more of 30 gives "Completed!".
     */
    private fun setGoalStatus() {
        if (goal == -1 || goalAchieved == -1) {
            if (goal == -1 || goalAchieved != -1) {
                tvGoalStatus.text = "- / -"
            } else {
                tvGoalStatus.text = "- / $goal"
            }
        } else {
            if (goalAchieved < goal) {
                tvGoalStatus.text = "$goalAchieved / $goal"
            } else {
                tvGoalStatus.text = "Completed!"
            }
        }
    }

    // Requests today's completed task time; the server reports seconds, stored as minutes
    private val todaysTaskCompletedCount: Unit?
        get() {
            // Runs on every read of the property, so each goal-panel opening issues a new request.
            val pb = AppUtils.showProgress(activity)
            val stringRequest: StringRequest = TodaysTaskCompletedCountRequest(
                this@HomeLearnFragment,
                pb,
                Request.Method.POST,
                "https://www.learnhub.example/education_app/api/getTodaysTaskCompletedMins.php",
                { response ->
                    AppUtils.hideProgress(pb)
                    try {
                        // Reads total from the first element of data and divides by 60 with
                        // integer division, so 1799 gives 29 and 3600 gives 60.
                        AppController.goalAchieved =
                            JSONObject(response).getJSONArray("data").getJSONObject(
                                0
                            ).getInt(
                                "total"
                            ) / 60
                        try {
                            setGoalAchieved(AppController.goalAchieved)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        // Any parse failure records 0, but the label is not refreshed here, so it
                        // keeps its previous text.
                        AppController.goalAchieved = 0
                    }
                },
                TodaysTaskCompletedCountErrorListener(pb)
            )
            // The getter's value is whatever the queue call returns, or null when the app
            // controller has no instance.
            return AppController.instance?.addToRequestQueue(stringRequest)
        }

    override fun onStart() {
        super.onStart()
        // Registration here is undone in onStop, so events are delivered while the fragment is
        // started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any posted Int event, whatever its value, rebuilds the course, subject, bookmark and
     * notification lists from the data already in memory and reapplies the theme; nothing is
     * refetched.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: Int?) {
        // ASYNC delivery runs on a background thread, so the fragment must still be attached
        // before requireActivity is called and the UI work is posted to the main thread.
        if (isAdded) {
            requireActivity().runOnUiThread {
                setupTheme()
                loadCourses()
                loadLessons()
                loadBookmarks()
                loadNotifications()
            }
        }
    }

    /**
     * Confirms before deleting; only Yes sends the delete request.
     */
    private fun showDeleteBookmarkAlert(bookmarkId: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Confirm")
        builder.setMessage("Are you sure you want to delete the bookmark")
        builder.setPositiveButton("Yes") { dialog, which -> deleteBookmark(bookmarkId) }
        builder.setNegativeButton("No", DeleteBookmarkAlertClickListener)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Deletes one bookmark by id on the server, then reloads the bookmark list.
     */
    private fun deleteBookmark(bookmarkId: Int) {
        val pb = AppUtils.showProgress(activity)
        val stringRequest: StringRequest = DeleteBookmarkRequest(
            this, bookmarkId,
            pb,
            Request.Method.POST,
            "https://www.learnhub.example/education_app/api/deleteBookmark.php",
            { response ->
                AppUtils.hideProgress(pb)
                // Any response triggers a full refetch, so the panel shows the server's list and
                // the saved copy is overwritten.
                fetchAllBookmarks()
            },
            DeleteBookmarkErrorListener(
                pb
            )
        )
        AppController.instance?.addToRequestQueue(stringRequest)
    }

    /**
     * Reapplied on every resume so a theme change made on another screen shows when returning.
     */
    override fun onResume() {
        super.onResume()
        setupTheme()
    }

    /**
     * Each call passes the view and two alternative resources; ThemeUtils picks one for the
     * current theme. The same call runs from the refresh event handler.
     */
    private fun setupTheme() {
        ThemeUtils.changeBackgroundResource(
            requireActivity(),
            llMain, R.drawable.rounded_background, R.drawable.rounded_background_dark
        )
        ThemeUtils.changeBackgroundResource(requireActivity(), rlCourseSelectTop, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(requireActivity(), rvCourses, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(requireActivity(), rvBookmarks, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(requireActivity(), rvHelp, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(requireActivity(), llGoals2, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(requireActivity(), llHelp, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(requireActivity(), rvNotifications, R.color.white, R.color.black)
        ThemeUtils.changeTextColor(
            requireActivity(),
            tvGoalLabel, R.color.textColorLight, R.color.textColorDark
        )
        ThemeUtils.changeTextColor(
            requireActivity(),
            tvGoalStatus, R.color.textColorLight, R.color.textColorDark
        )
        ThemeUtils.changeTextColor(
            requireActivity(),
            tvEditGoal, R.color.colorAccent, R.color.textColorDark
        )
        ThemeUtils.changeTextColor(
            requireActivity(),
            tvBoardName, R.color.colorAccent, R.color.textColorDark
        )
        ThemeUtils.changeTextColor(
            requireActivity(),
            tvBoardName2, R.color.colorAccent, R.color.textColorDark
        )
    }

    /**
     * Only a successful result for REQ_PURCHASE reaches the host; canceled results and other
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_PURCHASE) {
                purchaseCourse?.onCoursePurchased()
            }
        }
    }

    /**
     * Redraws the existing subject adapter from its current list without a new fetch; it does
     * nothing before the first loadLessons.
     */
    fun refreshSubjects() {
        if (homeLearnRecyclerViewAdapter != null) {
            homeLearnRecyclerViewAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Implemented by the host activity, which onCreate casts and keeps in purchaseCourse.
     */
    interface PurchaseCourse {
        fun onCoursePurchased()
    }

    companion object {
        /**
         * Request code for the purchase screen, matched in onActivityResult.
         */
        const val REQ_PURCHASE = 101
        /**
         * Creates the fragment with an empty arguments bundle; nothing reads arguments here.
         */
        fun getInstance(): HomeLearnFragment {
            val fragment = HomeLearnFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
