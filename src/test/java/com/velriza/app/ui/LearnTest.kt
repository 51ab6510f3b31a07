/*
 * Drives the Learn tab of the main screen under Robolectric against a stub server. Each test makes
 * a registered user, usually with a filled profile, then picks a board and a course through the
 * selection screens. It then taps panels and list items and checks what is shown, which activity
 * starts with which extras, and what the server or preferences hold afterwards. The helpers share
 * the userId and main fields, so user() must run before authed or learnTab, and learnTab before
 * any helper that reads main. Lists load asynchronously, so each check first waits for a child
 * count or a shown view.
 */
package com.velriza.app.ui

import android.app.AlertDialog
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.velriza.app.AppController
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.ui.activity.BoardSelectActivity
import com.velriza.app.ui.activity.ChapterSelectActivity
import com.velriza.app.ui.activity.ContentViewActivity
import com.velriza.app.ui.activity.CoursePurchaseActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.utils.AppUtils
import com.velriza.host.Ui
import com.velriza.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LearnTest : AppTestBase() {
    /**
     * Set by user() and zero until then, so an authed call made earlier would send user id 0.
     */
    private var userId = 0
    /**
     * Assigned only by learnTab(); list, shown and tap throw UninitializedPropertyAccessException
     * before that.
     */
    private lateinit var main: MainActivity

    /** A call to the server as this device's user. */
    private fun authed(api: String, vararg fields: Pair<String, Any>) =
        post(api, "user_id" to userId, "uuid" to AppUtils.getDeviceUUID(app)!!, *fields)

    /**
     * Registers a user and fills in the profile. ProfileTest shows that, without a profile, the
     * main screen starts the profile intro activity in front of the Learn tab.
     */
    private fun user() {
        userId = registeredUser()
        post("updateUserProfile", "user_id" to userId, "name" to "Asha", "contact" to "98", "age" to 12, "email" to "a@b.in")
    }

    /** Board CBSE, course "Class 10 Demo", then the Learn tab, as a user picks them. */
    private fun learnTab() {
        AppUtils.setTimIntroduced(app)
        // Tapping CBSE starts the course picker, and tapping the course matched by "Demo" starts
        // MainActivity. Each Ui.next() takes the activity the previous tap started, so these calls
        // must stay in this order.
        Ui.tapItem(Ui.launch(BoardSelectActivity::class.java).findViewById(R.id.rvBoards), "CBSE")
        Ui.tapItem(Ui.next()!!.findViewById(R.id.rvCourses), "Demo")
        main = Ui.next() as MainActivity
        // Waits until at least one subject tile is bound. The result is not asserted here, so a
        // list that stays empty fails in the test's own assertions instead.
        Ui.waitFor { list(R.id.rvHomeLearn).childCount > 0 }
    }

    /** A user with one bookmark, on the Learn tab's bookmarks panel. */
    private fun bookmarkedLearnTab() {
        user()
        // The bookmark is put on the stub before the tab loads, so the first fetch returns it. Its
        // timestamp is stored as year-month-day with a time.
        server.bookmarks += StubServer.Bookmark(90, userId, 5001, 100111, "2025-03-04 10:00:00")
        learnTab()
        tap(R.id.btnBookmarks)
    }

    private fun list(id: Int) = main.findViewById<RecyclerView>(id)
    private fun shown(id: Int) = main.findViewById<View>(id).isShown
    private fun tap(id: Int) = Ui.tap(main.findViewById(id))
    /**
     * Takes the next activity the app recorded as started. Each call consumes one entry, so a
     * second call returns the following one or null.
     */
    private fun opened() = shadowOf(app).nextStartedActivity

    /**
     * Simulates a long press by sending raw touch events to the root view, at a point 5 px inside
     * the view's top-left corner in window coordinates.
     */
    private fun longPress(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        // The down and up events share the down time t, so they form one gesture.
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f, 0))
        // Holding for 1000 ms exceeds the platform's long-press timeout, so the long click fires
        // before the up event arrives.
        Ui.pass(1000)
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 5f, at[1] + 5f, 0))
    }

    @Test
    fun subjectsOpenTheirChapters() {
        user()
        learnTab()
        val tile = list(R.id.rvHomeLearn).getChildAt(0)
        assertEquals(listOf("Science Basics"), Ui.texts(list(R.id.rvHomeLearn)))
        assertEquals("CBSE", main.findViewById<TextView>(R.id.tvBoardName).text.toString())
        Ui.tap(tile)
        val chapters = opened()
        assertEquals(ChapterSelectActivity::class.java.name, chapters.component!!.className)
        // The extras carry the subject and course ids from the stub catalogue. getIntExtra's
        // default of 0 would show here if an extra were missing.
        assertEquals(listOf(101, 11), listOf("subject_id", "course_id").map { chapters.getIntExtra(it, 0) })
        assertEquals(listOf("Science Basics", "CBSE"), listOf("subject_name", "board_name").map { chapters.getStringExtra(it) })
    }

    @Test
    fun coursesPanelSwitchesCourseAndACourseWithoutSubjectsOffersItsPurchase() {
        user()
        learnTab()
        tap(R.id.btnCourses)
        val courses = list(R.id.rvCourses)
        // Two course rows: the demo course and the paid Class 10 course.
        Ui.waitFor { courses.childCount == 2 }
        // drop(1) skips the panel's first text, leaving the board name followed by the two course
        // names.
        assertEquals(listOf("CBSE", "Class 10 Demo", "Class 10"), Ui.texts(main.findViewById(R.id.llCourses)).drop(1))
        // Only the second course shows its lock. The first one's lock is INVISIBLE, which keeps
        // its space, rather than GONE.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), (0..1).map { courses.getChildAt(it).findViewById<View>(R.id.ivLock).visibility })
        // Choosing the course without subjects closes the panel, empties the subject list, shows
        // the no-contents view and stores 12 as the last course id.
        Ui.tap(courses.getChildAt(1))
        assertTrue(Ui.waitFor { shown(R.id.llNoContents) })
        assertFalse(shown(R.id.llCourses))
        assertEquals(0, list(R.id.rvHomeLearn).childCount)
        assertEquals(12, prefs.getIntegerFromPreference(AppController.LOGIN_USER_LAST_COURSE_ID))
        tap(R.id.llNoContents)
        val purchase = opened()
        // The empty state leads to the purchase screen for the same course id, 12.
        assertEquals(CoursePurchaseActivity::class.java.name to 12, purchase.component!!.className to purchase.getIntExtra("content_id", 0))
        tap(R.id.btnCourses)
        // From the courses panel, changing the board reopens the board picker.
        tap(R.id.tvChangeBoard)
        assertEquals(BoardSelectActivity::class.java.name, opened().component!!.className)
    }

    @Test
    fun bookmarksShowTheirDateOpenTheirLessonAndALongPressDeletesOne() {
        bookmarkedLearnTab()
        val bookmarks = list(R.id.rvBookmarks)
        Ui.waitFor { bookmarks.childCount == 1 }
        // The row shows the lesson name and the bookmark date reordered to day-month-year, with
        // the time dropped.
        assertEquals(listOf("What is a Cell", "04-03-2025"), Ui.texts(bookmarks))
        assertFalse(shown(R.id.llNoBookmarks))
        Ui.tap(bookmarks.getChildAt(0))
        val lesson = opened()
        assertEquals(ContentViewActivity::class.java.name, lesson.component!!.className)
        assertEquals(listOf("science/cell_intro", "What is a Cell", "cell_intro"), listOf("url", "name", "folder_name").map { lesson.getStringExtra(it) })
        // A long press asks before deleting, and the positive button confirms.
        longPress(bookmarks.getChildAt(0))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        Ui.tap(ask.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(Ui.waitFor { shown(R.id.llNoBookmarks) })
        assertEquals(0, bookmarks.childCount)
        // Deleting removes the bookmark on the server as well as from the list.
        assertTrue(server.bookmarks.isEmpty())
    }

    @Test
    fun notificationsAndHelpListTheirItemsOrTheirEmptyStateAndHelpOpensItsLesson() {
        user()
        learnTab()
        tap(R.id.btnNotifications)
        Ui.waitFor { list(R.id.rvNotifications).childCount == 2 }
        // drop(3) leaves only the list's last three texts: the Welcome item's title, body and
        // unformatted timestamp.
        assertEquals(listOf("Welcome", "Start with the free demo course.", "2025-01-10 09:00:00"), Ui.texts(list(R.id.rvNotifications)).drop(3))
        assertFalse(shown(R.id.llNoNotifications))
        tap(R.id.btnHelp)
        Ui.waitFor { list(R.id.rvHelp).childCount == 2 }
        assertFalse(shown(R.id.llNoHelp))
        Ui.tapItem(list(R.id.rvHelp), "Getting Started")
        val lesson = opened()
        assertEquals(ContentViewActivity::class.java.name, lesson.component!!.className)
        assertEquals(listOf("help/getting_started", "Getting Started", "getting_started"), listOf("url", "name", "folder_name").map { lesson.getStringExtra(it) })
        // After both stub lists are emptied, reopening each panel shows its empty state with no
        // rows, so each panel fetches again every time it opens.
        server.data.add("notifications", JsonArray())
        server.data.add("help", JsonArray())
        tap(R.id.btnNotifications)
        assertTrue(Ui.waitFor { shown(R.id.llNoNotifications) && list(R.id.rvNotifications).childCount == 0 })
        tap(R.id.btnHelp)
        assertTrue(Ui.waitFor { shown(R.id.llNoHelp) && list(R.id.rvHelp).childCount == 0 })
    }

    @Test
    fun dailyGoalShowsTodaysMinutesAndTheEditDialogSavesOnlyAValidGoal() {
        user()
        // A 30-minute goal and 1230 seconds of viewing are stored on the server before the tab
        // loads.
        authed("setNewDailyGoal", "new_goal" to 30)
        authed("addUnitView", "content_id" to 5001, "time_spent" to 1230)
        learnTab()
        tap(R.id.btnGoals)
        val status = main.findViewById<TextView>(R.id.tvGoalStatus)
        // 1230 s is 20.5 minutes, shown as 20 against the goal of 30.
        assertTrue(Ui.waitFor { status.text == "20 / 30" })
        tap(R.id.tvEditGoal)
        val dialog = ShadowDialog.getLatestDialog()
        val goal = dialog.findViewById<EditText>(R.id.etGoal)
        assertEquals("30", goal.text.toString())
        goal.setText("")
        goal.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        // Each refused entry keeps the dialog open and toasts the reason. The cases are: empty; 9,
        // which is below 10; 9 padded with spaces, which is checked as 9; and "1O" with a letter
        // O, which is not a number.
        for ((typed, refusal) in listOf("" to "Please enter a new goal value", "9" to "Goal cannot be less than 10 minutes",
                " 9 " to "Goal cannot be less than 10 minutes", "1O" to "Please enter a new goal value")) {
            // The empty case keeps the text cleared above instead of setting it.
            if (typed.isNotEmpty()) goal.setText(typed)
            Ui.tap(dialog.findViewById(R.id.btnSave))
            assertEquals(refusal, ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        goal.setText("20")
        Ui.tap(dialog.findViewById(R.id.btnSave))
        // A valid goal closes the dialog. With 20 minutes viewed, a goal of 20 counts as met.
        assertFalse(dialog.isShowing)
        assertTrue(Ui.waitFor { status.text == "Completed!" })
        assertEquals(20, server.profiles[userId]!!.goal)
        // Leaving for Scores and coming back checks that the met state still shows on the Learn
        // tab.
        tap(R.id.navigation_scores)
        tap(R.id.navigation_learn)
        tap(R.id.btnGoals)
        assertTrue(Ui.waitFor { main.findViewById<TextView>(R.id.tvGoalStatus).text == "Completed!" })
    }

    @Test
    fun offlineModeTakesEveryListFromTheDevice() {
        bookmarkedLearnTab()
        Ui.waitFor { list(R.id.rvBookmarks).childCount == 1 }
        tap(R.id.btnNotifications)
        Ui.waitFor { list(R.id.rvNotifications).childCount == 2 }
        tap(R.id.navigation_settings)
        // Turning the switch off puts the app in offline mode.
        tap(R.id.swAppMode)
        assertFalse(AppController.isAppModeOnline)
        // What the server says now must not reach the screen.
        server.bookmarks.clear()
        // Every list below still shows what was loaded before these were emptied, so offline mode
        // reads the lists from the device.
        listOf("boards", "subjects", "courses", "notifications").forEach { server.data.add(it, JsonArray()) }
        tap(R.id.navigation_learn)
        // The expected lists match the earlier ones, so there is no change to wait for; a fixed
        // 500 ms pass lets loading finish.
        Ui.pass(500)
        assertEquals(listOf("Science Basics"), Ui.texts(list(R.id.rvHomeLearn)))
        assertEquals("CBSE", main.findViewById<TextView>(R.id.tvBoardName).text.toString())
        tap(R.id.btnCourses)
        assertEquals(listOf("Class 10 Demo", "Class 10"), Ui.texts(list(R.id.rvCourses)))
        tap(R.id.btnBookmarks)
        assertEquals(listOf("What is a Cell"), Ui.texts(list(R.id.rvBookmarks)))
        tap(R.id.btnNotifications)
        // The filter keeps only these two titles, so other row texts don't matter, and the
        // assertion checks their order.
        assertEquals(listOf("New lesson", "Welcome"), Ui.texts(list(R.id.rvNotifications)).filter { it in listOf("New lesson", "Welcome") })
        tap(R.id.btnHelp)
        // Help was never opened online in this test, and offline it shows its empty state.
        assertTrue(shown(R.id.llNoHelp))
    }

    @Test
    fun backClosesAnOpenPanelBeforeItLeaves() {
        user()
        learnTab()
        val panels = listOf(R.id.llCourses, R.id.llBookmarks, R.id.llGoals, R.id.llNotifications, R.id.llHelp)
        // Each button opens its own panel, and back closes it without finishing the activity.
        for ((button, panel) in listOf(R.id.btnCourses, R.id.btnBookmarks, R.id.btnGoals, R.id.btnNotifications, R.id.btnHelp).zip(panels)) {
            tap(button)
            assertTrue(shown(panel))
            main.onBackPressed()
            assertFalse(panels.any { shown(it) })
            assertFalse(main.isFinishing)
        }
        // With no panel open, back finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
