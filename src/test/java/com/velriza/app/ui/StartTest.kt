/*
 * Tests the start-up path of an app with no registered user or only a bare one: splash, automatic
 * registration, board choice, course choice and MainActivity. It also covers the splash greeting,
 * the pruning of expired stored content and the routing by saved ids. Each test builds its own
 * state through AppTestBase (registeredUser, prefs, the stub server's users and purchases) and
 * then follows the screens with Ui.next. Failure cases point the server setting at a closed port,
 * or change the stored device id, and expect a specific alert.
 */
package com.velriza.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velriza.app.AppController
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.custom.TypeWriterTextView
import com.velriza.app.modal.CourseItem
import com.velriza.app.modal.SubjectItem
import com.velriza.app.ui.activity.AutoRegisterActivity
import com.velriza.app.ui.activity.BoardSelectActivity
import com.velriza.app.ui.activity.CoursePurchaseActivity
import com.velriza.app.ui.activity.CourseSelectActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.activity.SplashActivity
import com.velriza.app.utils.AppUtils
import com.velriza.host.Ui
import com.velriza.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.TimeZone

class StartTest : AppTestBase() {
    private fun string(id: Int) = app.getString(id)
    /**
     * Waits until the in-layout dialog view is shown and text appears anywhere on screen,
     * including in a showing dialog window.
     */
    private fun dialogShows(activity: android.app.Activity, text: String) =
        Ui.waitFor { activity.findViewById<View>(R.id.incDialog).isShown && Ui.screenTexts(activity).contains(text) }

    @Test
    fun newUserRegistersThenChoosesBoardAndCourse() {
        val start = SystemClock.uptimeMillis()
        val splash = Ui.launch(SplashActivity::class.java)
        // The wait runs up to 1.9 s after launch. Splash must not have started anything yet, and
        // after 300 ms more (2.2 s) it must have started the registration screen.
        Ui.pass(start + 1900 - SystemClock.uptimeMillis())
        assertTrue(!splash.isFinishing && shadowOf(app).peekNextStartedActivity() == null)
        Ui.pass(300)

        val register = Ui.next() as AutoRegisterActivity
        val ok = register.findViewById<View>(R.id.lvOk)
        assertTrue(Ui.waitFor { ok.isShown })
        assertTrue(Ui.waitFor { Ui.screenTexts(register).contains(string(R.string.dialog_click_ok_to_continue)) })
        assertTrue(Ui.screenTexts(register).contains(string(R.string.dialog_welcome)))
        // single() requires that exactly one user was created on the server.
        val user = server.users.values.single()
        assertEquals(listOf(AppUtils.getDeviceUUID(app), AppUtils.getDeviceName()), listOf(user.uuid, user.imei))
        // The saved login has the server's id, a user name of learner followed by that id, and an
        // empty mobile number.
        assertEquals(listOf(user.id, "learner${user.id}", ""), listOf(prefs.getIntegerFromPreference(AppController.LOGIN_USER_ID, 0),
            prefs.getStringFromPreference(AppController.LOGIN_USER_USER_NAME, null), prefs.getStringFromPreference(AppController.LOGIN_USER_MOBILE_NUMBER, null)))
        Ui.tap(ok)

        val boards = Ui.next() as BoardSelectActivity
        assertTrue(dialogShows(boards, string(R.string.dialog_tim_intro)))
        Ui.tap(boards.findViewById(R.id.btnPositive))
        Ui.tapItem(boards.findViewById(R.id.rvBoards), "ICSE")
        // Choosing ICSE stores board id 2.
        assertEquals(2, prefs.getIntegerFromPreference(AppController.LOGIN_USER_LAST_BOARD_ID, 0))

        val courses = Ui.next() as CourseSelectActivity
        assertTrue(Ui.waitFor { Ui.screenTexts(courses).containsAll(listOf("ICSE", "Class 9")) })
        Ui.tapItem(courses.findViewById(R.id.rvCourses), "Class 9")
        assertEquals(21, prefs.getIntegerFromPreference(AppController.LOGIN_USER_LAST_COURSE_ID, 0))
        val main = Ui.next() as MainActivity
        assertEquals(21, main.intent.getIntExtra("content_id", 0))
        // The sequence drains the started-activity queue until it returns null and passes if
        // CoursePurchaseActivity is among the queued starts.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component!!.className == CoursePurchaseActivity::class.java.name })
    }

    @Test
    fun typingCancelledOnceTypesTheNextText() {
        val view = TypeWriterTextView(app)
        view.animateText("Hi")
        // After a cancel, a new animateText must still type its whole text within 1 s.
        view.cancel()
        view.animateText("Hello")
        Ui.pass(1000)
        assertEquals("Hello", view.text.toString())
    }

    @Test
    fun registrationFailureAsksToTryAgain() {
        // Nothing listens on port 1 of the loopback address, so every request fails.
        System.setProperty("velriza.server", "http://127.0.0.1:1")
        val register = Ui.launch(AutoRegisterActivity::class.java)
        assertTrue(Ui.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals("Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        Ui.pass(3000)
        assertFalse(register.findViewById<View>(R.id.lvOk).isShown)
        // After a failed registration, OK never appears and no user id is stored, so the default 0
        // is read.
        assertEquals(0, prefs.getIntegerFromPreference(AppController.LOGIN_USER_ID, 0))
    }

    @Test
    fun splashGreetsByHourDropsExpiredContentAndRoutesBySavedIds() {
        val zone = TimeZone.getDefault()
        try {
            // This gives the minutes since midnight UTC.
            val nowMin = (System.currentTimeMillis() / 60_000 % 1440).toInt()
            for ((hour, greeting) in listOf(3 to "Good Day", 4 to "Good Morning", 11 to "Good Morning", 12 to "Good Noon",
                    13 to "Good Noon", 14 to "Good Afternoon", 17 to "Good Afternoon", 18 to "Good Evening", 23 to "Good Evening")) {
                // This picks a zone offset that makes local time hour:30; the :30 keeps the time
                // away from hour boundaries. For example, with nowMin 600 and hour 3: 210-600 =
                // -390, then (-390 % 1440 + 1440) % 1440 = 1050, which gives GMT+17:30, and 10:00
                // UTC is 03:30 there.
                val offset = ((hour * 60 + 30 - nowMin) % 1440 + 1440) % 1440
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+%02d:%02d".format(offset / 60, offset % 60)))
                assertEquals("hour $hour", listOf(greeting), Ui.screenTexts(Ui.launch(SplashActivity::class.java)))
            }
        } finally {
            TimeZone.setDefault(zone)
        }

        val now = System.currentTimeMillis() / 1000
        // Item 1 expired 5 s ago, item 2 has no expiry, and item 3 expires in 500 s.
        for ((id, expiry) in listOf(1 to now - 5, 2 to null, 3 to now + 500)) {
            CourseItem.save(app, CourseItem().also { it.id = id; it.boardId = 1; it.expiryTimeStamp = expiry })
        }
        // For subjects, -1 marks no expiry, where courses use null.
        for ((id, expiry) in listOf(1 to now - 5, 2 to -1L, 3 to now + 500)) {
            SubjectItem.save(app, SubjectItem().also { it.id = id; it.courseId = 1; it.expiryTimeStamp = expiry })
        }
        registeredUser(boardId = 0, courseId = 0)
        for ((board, course) in listOf(0 to 0, 1 to 0, 0 to 11, 1 to 11)) {
            // Only a nonzero board and a nonzero course both route to MainActivity; any zero
            // routes to board choice.
            val next = if (board != 0 && course != 0) MainActivity::class.java else BoardSelectActivity::class.java
            prefs.putToPreference(AppController.LOGIN_USER_LAST_BOARD_ID, board)
            prefs.putToPreference(AppController.LOGIN_USER_LAST_COURSE_ID, course)
            Ui.launch(SplashActivity::class.java)
            Ui.pass(2000)
            assertEquals("board $board course $course", next.name, shadowOf(app).nextStartedActivity.component!!.className)
            // Clearing the queue makes each round read only the start made by its own splash.
            shadowOf(app).clearNextStartedActivities()
        }
        // Launching splash removed the expired item 1 from both stores.
        assertEquals(listOf(2, 3), CourseItem.getAllItems(app).map { it.id }.sorted())
        assertEquals(listOf(2, 3), SubjectItem.getAllItemsByCourseId(app, 1).map { it.id }.sorted())
    }

    @Test
    fun boardsIntroOnceHelpAndOfflineList() {
        registeredUser(boardId = 0, courseId = 0)
        val first = Ui.launch(BoardSelectActivity::class.java)
        assertTrue(dialogShows(first, string(R.string.dialog_tim_intro)))
        Ui.tapItem(first.findViewById(R.id.rvBoards))

        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val offline = Ui.launch(BoardSelectActivity::class.java)
        // The second launch shows no intro dialog, and without a network it still lists both
        // boards.
        Ui.pass(3000)
        assertFalse(offline.findViewById<View>(R.id.incDialog).isShown)
        assertTrue(Ui.screenTexts(offline).containsAll(listOf("CBSE", "ICSE")))
        Ui.tap(offline.findViewById(R.id.lvHelp))
        assertTrue(dialogShows(offline, string(R.string.dialog_help_board)))
        assertTrue(offline.findViewById<View>(R.id.btnNegative).isShown)
    }

    @Test
    fun coursesShowLocksAndABoughtOneOpensWithoutPurchase() {
        val userId = registeredUser(boardId = 1, courseId = 0)
        for (bought in listOf(false, true)) {
            // The second round adds a purchase of course 12 for this user.
            if (bought) server.purchases += StubServer.Purchase(userId, "course", 12, null)
            val rv = Ui.launch(CourseSelectActivity::class.java).findViewById<RecyclerView>(R.id.rvCourses)
            assertTrue(Ui.waitFor { rv.childCount == 2 && Ui.texts(rv.getChildAt(1)) == listOf("Class 10") })
            // The first course is never locked, and the second is locked only while it is not
            // bought.
            assertEquals(listOf(false, !bought), (0..1).map { rv.getChildAt(it).findViewById<View>(R.id.ivLock).isShown })
            if (bought) {
                // Clearing the queue leaves Ui.next to open the start caused by this tap.
                shadowOf(app).clearNextStartedActivities()
                Ui.tap(rv.getChildAt(1))
                assertFalse(Ui.next()!!.intent.hasExtra("new_purchase"))
                assertEquals(12, prefs.getIntegerFromPreference(AppController.LOGIN_USER_LAST_COURSE_ID, 0))
            }
        }
    }

    @Test
    fun boardsAndCoursesSayWhenTheServerRefusesOrCannotBeReached() {
        registeredUser(boardId = 1, courseId = 0)
        // The server's stored device id no longer matches this device, so it refuses the user.
        server.users.values.single().uuid = "another-phone" // the account moved to another device
        for (message in listOf("This account is active on another device.", "Please try again")) {
            if (message == "Please try again") System.setProperty("velriza.server", "http://127.0.0.1:1")
            for (screen in listOf(BoardSelectActivity::class.java, CourseSelectActivity::class.java)) {
                Ui.launch(screen)
                assertTrue(Ui.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message } == message })
                // Dismissing the dialog stops a dialog from the previous screen, still showing the
                // same message, from satisfying the next wait.
                ShadowAlertDialog.getLatestAlertDialog().dismiss()
            }
        }
    }
}
