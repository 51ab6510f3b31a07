/*
 * Tests the Settings tab and the screens it opens, each as a user registered through
 * UserTestBase's setup (board 1, course 11, a filled profile). Most tests launch MainActivity,
 * reach the tab through settings(), tap rows with Ui.tap, and then check the colours, preferences,
 * dialogs, opened activities or stub-server records that follow. The theme test adds a light
 * sensor and feeds it readings. The app-mode tests take the network away through the shadow
 * ConnectivityManager and look for the offline snackbar. The vendor-code tests check the dialog's
 * validation and the stub server's user record, and one checks that an answer arriving after the
 * activity is destroyed is dropped without a crash.
 */
package com.velriza.app.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.ui.activity.CourseSelectActivity
import com.velriza.app.ui.activity.HomeScreenSettingsActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

/** The Settings tab, on a tall phone so that all its rows are on screen. */
@Config(qualifiers = "w400dp-h1000dp")
class SettingsTest : UserTestBase() {
    /**
     * Depth-first search for the first TextView whose text equals text exactly. Unlike Ui.texts it
     * does not check isShown, so it also finds hidden views.
     */
    private fun viewWithText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Auto theme starts on, so light readings pick the theme; once auto is turned off, only the
     * theme dialog's choice does.
     */
    @Test
    fun themeFollowsTheDialogAndInAutoModeTheLightSensor() {
        val main = Ui.launch(MainActivity::class.java)
        val settings = settings(main)
        val appTheme = settings.findViewById<TextView>(R.id.tvAppTheme)
        val about = settings.findViewById<TextView>(R.id.tvAbout)
        val navigation = main.findViewById<View>(R.id.navigation)
        // A theme counts only when the About text colour and the navigation bar background both
        // match it. The cast throws if the bar's background is not a ColorDrawable.
        fun dark() = about.currentTextColor == app.getColor(R.color.textColorDark) &&
            (navigation.background as ColorDrawable).color == app.getColor(R.color.textColorGray)
        fun light() = about.currentTextColor == app.getColor(R.color.textColorLight) &&
            (navigation.background as ColorDrawable).color == app.getColor(R.color.white)

        // The device's light sensor, which Robolectric's device lacks when the app starts.
        val sensors = app.getSystemService(SensorManager::class.java)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensors).addSensor(light)
        // The method is not public, so it is reached by reflection and invoked on app, which
        // therefore must be the AppController. Calling it after addSensor lets the controller find
        // the sensor and register its listener.
        AppController::class.java.getDeclaredMethod("startLightSensor").apply { isAccessible = true }.invoke(app)
        // Each call sends the same lux value seven times to every listener registered for the
        // sensor.
        fun readings(lux: Float) = repeat(7) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(lux)).build())
        }

        assertFalse(appTheme.isEnabled) // auto theme is on at first
        // Under auto theme, 0.5 lux gives the dark theme and 50 lux gives the light one.
        readings(0.5f)
        assertTrue(dark())
        readings(50f)
        assertTrue(light())

        Ui.tap(settings.findViewById(R.id.rlAutoTheme)) // auto theme off: the sensor no longer rules
        assertTrue(appTheme.isEnabled)
        // The dim reading that turned the app dark earlier now leaves it light.
        readings(0.5f)
        assertTrue(light())
        Ui.tap(appTheme)
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvDarkMode))
        assertTrue(dark())
        Ui.tap(appTheme)
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvLightMode))
        assertTrue(light())
    }

    /**
     * Covers both directions of the app mode: the snackbar's Go Online switches it back on, and a
     * chosen offline mode fills the Learn tab from local storage.
     */
    @Test
    fun snackbarGoesBackOnlineAndOfflineModeReadsTheLocalDatabase() {
        val courses = Ui.launch(CourseSelectActivity::class.java)
        val list = courses.findViewById<RecyclerView>(R.id.rvCourses)
        // Waits for exactly these two titles in this order, then taps the first one, the demo
        // course.
        Ui.waitFor { Ui.texts(list) == listOf("Class 10 Demo", "Class 10") }
        Ui.tap(list.getChildAt(0))
        val main = Ui.next()!!
        assertTrue(Ui.waitFor { "Science Basics" in Ui.texts(main.findViewById(R.id.rvHomeLearn)) })
        val mode = settings(main).findViewById<TextView>(R.id.swAppMode)

        // The network goes: within 10 s the app says so. The user had just gone offline; "Go Online" sets it back.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is kept so that it can be restored once the offline snackbar has
        // been checked.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        assertTrue(Ui.waitFor { viewWithText(main.window.decorView, "Running in Offline Mode") != null })
        Ui.tap(mode)
        assertEquals("Offline", mode.text)
        // The default is true, so a false result means the tap stored offline mode.
        assertFalse(prefs.getBoolFromPreference("isOnline", true))
        // The test fails with a NullPointerException if the snackbar has no Go Online action.
        Ui.tap(viewWithText(main.window.decorView, "Go Online")!!)
        assertTrue(AppController.isAppModeOnline)
        // The default is false here, so true must have been written by Go Online.
        assertTrue(prefs.getBoolFromPreference("isOnline", false))

        // Offline by choice, with the network back: the Learn tab reads what the database kept.
        connectivity.setActiveNetworkInfo(network)
        Ui.tap(mode)
        Ui.tap(mode)
        assertFalse(AppController.isAppModeOnline)
        // The stub server drops the subjects of course 11, the user's course. A fresh Learn tab
        // that still lists Science Basics must therefore have read it from the local database.
        server.data.getAsJsonArray("subjects").removeAll { it.asJsonObject["course_id"].asInt == 11 }
        val offline = Ui.launch(MainActivity::class.java)
        assertTrue(Ui.waitFor { "Science Basics" in Ui.texts(offline.findViewById(R.id.rvHomeLearn)) })
    }

    @Test
    fun offlineSnackbarShowsAfterAPromptPausedTheScreen() {
        // This keeps the controller rather than the activity, so the test can drive pause and
        // resume itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().resume() // a prompt came over the screen and went
        // The network is lost only after resume, so the snackbar must come from the resumed
        // screen.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(Ui.waitFor { viewWithText(main.get().window.decorView, "Running in Offline Mode") != null })
    }

    @Test
    fun pagesReportAndUpdateOpenFromSettings() {
        val settings = settings(Ui.launch(MainActivity::class.java))
        // Each triple holds a row, the heading its page shows, and the page name in the URL the
        // WebView loads from the stub server.
        for ((row, title, page) in listOf(Triple(R.id.tvAbout, "About", "about"), Triple(R.id.tvFrequentlyAskedQuestions, "FAQs", "faqs"),
                Triple(R.id.tvContactInformation, "Contact Information", "contact"))) {
            Ui.tap(settings.findViewById(row))
            val web = Ui.next()!!
            assertEquals(title, web.findViewById<TextView>(R.id.tvHeading).text)
            assertEquals("${server.baseUrl}/$page.html", shadowOf(web.findViewById<WebView>(R.id.wv1)).lastLoadedUrl)
        }
        Ui.tap(settings.findViewById(R.id.tvReportABug))
        val report = Ui.next()!!
        assertEquals("Report a bug", report.findViewById<TextView>(R.id.tvHeading).text)
        // Settings sends -1, while a missing extra would read as the default 0.
        assertEquals(-1, report.intent.getIntExtra("content_id", 0))

        Ui.tap(settings.findViewById(R.id.tvCheckPlayerUpdate))
        // The store intent is only recorded, never launched. nextStartedActivity takes it and
        // removes it from the queue.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.google.android.webview&hl=en_IN", store.dataString)
    }

    @Test
    fun homeScreenSettingsOpensPagesAndDeviceInformation() {
        val screen = Ui.launch(HomeScreenSettingsActivity::class.java)
        Ui.tap(screen.findViewById(R.id.tvFrequentlyAskedQuestions))
        val web = Ui.next()!!
        assertEquals("FAQs", web.findViewById<TextView>(R.id.tvHeading).text)
        assertEquals("${server.baseUrl}/faqs.html", shadowOf(web.findViewById<WebView>(R.id.wv1)).lastLoadedUrl)
        Ui.tap(screen.findViewById(R.id.tvDeviceInformation))
        // The activity is matched by its simple class name alone.
        assertEquals("DeviceInfoActivity", Ui.next()!!.javaClass.simpleName)
        Ui.tap(screen.findViewById(R.id.btnBack))
        // The back button finishes the settings screen itself.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun vendorCodeNeedsAllFieldsIsCheckedThenAppliedAndRoutesHome() {
        val settings = settings(Ui.launch(MainActivity::class.java))
        // Each call opens a new vendor dialog, fills its three fields and taps Apply.
        fun apply(name: String, code: String, verification: String) {
            Ui.tap(settings.findViewById(R.id.tvApplyVendorCode))
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.etVendorName).setText(name)
            dialog.findViewById<EditText>(R.id.etVendorCode).setText(code)
            dialog.findViewById<EditText>(R.id.etVerificationCode).setText(verification)
            Ui.tap(dialog.findViewById(R.id.btnApply))
        }
        // A verification code that is only a space counts as missing.
        apply("Bright Tutors", "BRIGHT2025", " ")
        alertSays("Please enter vendor name, vendor code and verification code to proceed.")
        apply("Bright Tutors", "BRIGHT2024", "4821")
        alertSays("Invalid Vendor details!")
        // A rejected code leaves the user's vendorId on the server at 0.
        assertEquals(0, server.users[userId]!!.vendorId)

        apply("Bright Tutors", "BRIGHT2025", "4821")
        // Correct details set vendorId to 7 in the stub server's user record.
        assertTrue(Ui.waitFor { server.users[userId]!!.vendorId == 7 })
        Ui.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // With CLEAR_TASK set, MainActivity starts a fresh task instead of sitting on top of the
        // old screens.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun vendorCheckAnsweredAfterTheScreenIsGoneIsDropped() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.tap(settings(screen.get()).findViewById(R.id.tvApplyVendorCode))
        val dialog = ShadowDialog.getLatestDialog()
        for ((field, text) in listOf(R.id.etVendorName to "Bright Tutors", R.id.etVendorCode to "BRIGHT2024", R.id.etVerificationCode to "4821"))
            dialog.findViewById<EditText>(field).setText(text)
        // performClick is used instead of Ui.tap, because Ui.tap lets 100 ms pass and the server's
        // answer could arrive before the screen is destroyed.
        dialog.findViewById<View>(R.id.btnApply).performClick()
        screen.pause().stop().destroy() // as when the screen turns before the answer comes
        Ui.pass(2000) // the answer must not bring the app down
    }
}
