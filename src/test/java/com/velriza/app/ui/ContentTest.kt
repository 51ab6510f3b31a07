/*
 * Checks ContentViewActivity on the unit What is a Cell. The lesson package is downloaded, kept
 * encrypted, unpacked for the WebView and removed on close, and the view is recorded. The tests
 * also cover the options menu's Bookmark, Download, Update and Report, failures to reach the
 * server, full screen, the badge dialog, and the end of the badge check on close. open starts the
 * screen as the chapter list would and waits for the page; choose picks a menu row by its text.
 */
package com.velriza.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import com.velriza.app.AppController
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.modal.ContentViewItem
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.ui.activity.ContentViewActivity
import com.velriza.app.ui.activity.ReportActivity
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ContentTest : AppTestBase() {
    private val dir get() = File(Environment.getExternalStorageDirectory(), "EducationApp")

    /** The unit "What is a Cell" opened from its lesson, until its page is loaded. */
    private fun open() = Robolectric.buildActivity(ContentViewActivity::class.java, Intent(app, ContentViewActivity::class.java)
        .putExtra("url", "science/cell_intro").putExtra("name", "What is a Cell").putExtra("folder_name", "cell_intro")
        .putExtra("content_id", 5001).putExtra("unit_id", 100111).putExtra("subject_id", 101).putExtra("course_id", 11)
    ).setup().also { c -> assertTrue(Ui.waitFor { loaded(c.get()) != null }) }

    /**
     * The last URL given to the page's WebView, or null before any load.
     */
    private fun loaded(screen: Activity) = shadowOf(screen.findViewById<WebView>(R.id.wv1)).lastLoadedUrl

    private fun menu(screen: Activity): ListView {
        Ui.tap(screen.findViewById(R.id.btnOptions))
        // The options button shows a popup window whose content is the menu's ListView.
        return shadowOf(app).latestPopupWindow.contentView as ListView
    }

    private fun choose(screen: Activity, item: String) = menu(screen).let { m ->
        val i = (0 until m.childCount).first { item in Ui.texts(m.getChildAt(it)) }
        // first() throws when no row shows item. The click goes through performItemClick with the
        // row's position and id, as a tap on the list would.
        m.performItemClick(m.getChildAt(i), i, m.adapter.getItemId(i))
        Ui.pass(100)
    }

    @Test
    fun aLessonIsDownloadedDecryptedAndShownAndClosingItRecordsTheView() {
        val id = registeredUser()
        prefs.putToPreference(AppController.LOGIN_USER_MOBILE_NUMBER, "9876543210")
        val screen = open()
        // The page opens from the unpacked folder cell_intro/What is a Cell/cell_intro, with
        // app_access=1 and the user id and stored mobile number in its query.
        assertEquals("file://$dir/cell_intro/What is a Cell/cell_intro/index.html?app_access=1&user_id=$id&mobile_number=9876543210", loaded(screen.get()))
        val kept = File(dir, "cell_intro.zip.zip.aes")
        // A ZIP file starts with PK, so the kept copy must not be a plain archive.
        assertFalse(String(kept.readBytes().copyOf(2)) == "PK")
        assertTrue(File(dir, "cell_intro/What is a Cell/cell_intro/index.html").readText().contains("What is a cell?"))
        Ui.tap(screen.get().findViewById(R.id.btnBack))
        screen.pause().stop().destroy()
        // Destroying the screen deletes the unpacked folder but keeps the .aes package.
        assertFalse(File(dir, "cell_intro").exists())
        assertTrue(Ui.waitFor { server.contentViews.size == 1 && server.unitViews.size == 1 })
        // One content view and one unit view reach the server, both for content 5001, and the unit
        // view is also stored locally.
        assertEquals(listOf(5001, 5001), listOf(server.contentViews[0].contentId, server.unitViews[0].contentId))
        assertEquals(listOf(100111), UnitViewItem().getAllItems(app).map { it.unitId })
        assertEquals(1, ContentViewItem.getTotalCompletedSlidesInSubject(app, id, 11, 101))
        // The kept package opens again without the server.
        server.data.getAsJsonArray("contents").remove(0)
        assertTrue(File(dir, "cell_intro.zip.zip.aes").exists())
        open()
        assertTrue(File(dir, "cell_intro/What is a Cell/cell_intro/index.html").exists())
    }

    @Test
    fun menuBookmarksDownloadsAndOpensTheStoreAndOffersNoDownloadOffline() {
        registeredUser()
        val screen = open().get()
        choose(screen, "Bookmark")
        assertTrue(Ui.waitFor { ShadowToast.showedToast("Bookmarked!") })
        assertEquals(listOf(5001 to 100111), server.bookmarks.map { it.contentId to it.unitId })
        // The kept package is deleted first, so its reappearance can only come from this Download.
        val kept = File(dir, "cell_intro.zip.zip.aes").apply { delete() }
        choose(screen, "Download")
        assertTrue(Ui.waitFor { kept.exists() && "Downloaded Successfully." in Ui.screenTexts(screen) })
        choose(screen, "Update")
        assertEquals("market://details?id=com.google.android.webview&hl=en_IN", shadowOf(app).nextStartedActivity.dataString)
        AppController.isAppModeOnline = false
        assertEquals(listOf("Bookmark", "Report", "Update"), Ui.texts(menu(screen)))
    }

    @Test
    fun reportRefusesAnEmptyMessageAndSendsOne() {
        registeredUser()
        choose(open().get(), "Report")
        val report = Ui.next() as ReportActivity
        Ui.tap(report.findViewById(R.id.btnSend))
        assertEquals("Please enter the issue to report.", ShadowToast.getTextOfLatestToast())
        report.findViewById<EditText>(R.id.etMessage).setText("Slide 2 is blank")
        Ui.tap(report.findViewById(R.id.btnSend))
        assertTrue(Ui.waitFor { report.isFinishing })
        assertEquals("Thanks for reporting the issue", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(5001 to "Slide 2 is blank"), server.reports.map { it.contentId to it.message })
    }

    @Test
    fun bookmarkAndReportSayWhenTheServerCannotBeReached() {
        registeredUser()
        val screen = open().get()
        // From here the server address is port 1 on the local host, so both requests are expected
        // to fail.
        System.setProperty("velriza.server", "http://127.0.0.1:1")
        choose(screen, "Bookmark")
        assertTrue(Ui.waitFor { "Please try again" in Ui.screenTexts(screen) })
        ShadowDialog.getLatestDialog().dismiss()
        choose(screen, "Report")
        val report = Ui.next() as ReportActivity
        report.findViewById<EditText>(R.id.etMessage).setText("Slide 2 is blank")
        Ui.tap(report.findViewById(R.id.btnSend))
        assertTrue(Ui.waitFor { "Please try again" in Ui.screenTexts(report) })
    }

    @Test
    fun fullScreenHidesTheHeaderAndGivesItBack() {
        registeredUser()
        val screen = open().get()
        // full tests the window's FLAG_FULLSCREEN bit; the icon toggles it together with the
        // header.
        val full = { screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }
        Ui.tap(screen.findViewById(R.id.ivFullScreen))
        assertTrue(full() && !screen.findViewById<View>(R.id.rlHeader).isShown)
        Ui.tap(screen.findViewById(R.id.ivFullScreen))
        assertTrue(!full() && screen.findViewById<View>(R.id.rlHeader).isShown)
    }

    @Test
    fun reachingTheNextBadgeShowsItWithConfetti() {
        val id = registeredUser()
        // 600 is recorded for unit 100112 before opening, so the next badge is reached at the
        // check after a minute.
        UnitViewItem().apply { userId = id; unitId = 100112; timeSpent = 600 }.save(app)
        val screen = open().get()
        val container = screen.findViewById<ViewGroup>(R.id.container)
        val views = container.childCount
        // The check after a minute, task by task: the confetti's frames would keep the looper
        // from ever going idle under Robolectric, so it is closed before any of them.
        val looper = shadowOf(Looper.getMainLooper())
        // Runs at most 500 main-looper tasks, one at a time, and stops running them once the
        // latest dialog has btnClose. A null latest dialog counts as not yet shown. If no badge
        // appears, the assertions below fail instead of the test hanging.
        for (i in 0 until 500) if (ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnClose) == null) looper.runOneTask()
        val badge = ShadowDialog.getLatestDialog()
        assertTrue(badge.isShowing)
        assertTrue(Ui.texts(badge.window!!.decorView).containsAll(listOf("CONGRATULATIONS!", "You have achieved Newbie badge.")))
        // The extra views in the container are the confetti.
        assertTrue(container.childCount > views)
        badge.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(badge.isShowing)
    }

    @Test
    fun closingTheLessonEndsItsMinutelyBadgeCheck() {
        registeredUser()
        val screen = open()
        // nextLevelHandler is private, so it is read by reflection. A message with what 0 pending
        // on it is the next badge check, and destroying the screen must remove it.
        val checks = ContentViewActivity::class.java.getDeclaredField("nextLevelHandler").apply { isAccessible = true }.get(screen.get()) as Handler
        assertTrue(checks.hasMessages(0)) // the pending check
        screen.pause().stop().destroy()
        assertFalse(checks.hasMessages(0))
    }
}
