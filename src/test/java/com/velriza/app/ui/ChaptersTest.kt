/*
 * Checks ChapterSelectActivity: chapters that open into lessons and then units with minutes done
 * of total, rows rebound to another item shown closed, downloading a whole subject for offline
 * use, and the errors shown for an unknown subject or a unit without a package. expand and units
 * walk the nested RecyclerViews by tapping row headers.
 */
package com.velriza.app.ui

import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.velriza.app.AppController
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.ui.activity.ChapterSelectActivity
import com.velriza.app.ui.activity.ContentViewActivity
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ChaptersTest : AppTestBase() {
    /** ChapterSelectActivity as a tap on a subject of the Learn tab opens it. */
    private fun chapters(subjectId: Int = 101) = Ui.launch(ChapterSelectActivity::class.java,
        Intent(app, ChapterSelectActivity::class.java).putExtra("subject_id", subjectId).putExtra("course_id", 11)
            .putExtra("subject_name", "Science Basics").putExtra("board_name", "CBSE"))

    /** Taps the [header] of row [row] of [list] and answers the list that opens under it. */
    private fun expand(list: RecyclerView, row: Int, header: Int, inner: Int): RecyclerView {
        // Rows are looked up by child index, which equals the item position only while the list is
        // not scrolled. The inner list is answered once it has a row.
        Ui.waitFor { list.childCount > row }
        Ui.tap(list.getChildAt(row).findViewById(header))
        return list.getChildAt(row).findViewById<RecyclerView>(inner).also { rv -> Ui.waitFor { rv.childCount > 0 } }
    }

    private fun units(screen: ChapterSelectActivity, chapter: Int): RecyclerView {
        // chapter is the chapter row; the units always come from its first lesson.
        val lessons = expand(screen.findViewById(R.id.rv1), chapter, R.id.rlChapters, R.id.rvLessons)
        return expand(lessons, 0, R.id.rlLessons, R.id.rvUnits)
    }

    @Test
    fun chaptersOpenIntoLessonsAndUnitsWithMinutesDoneOfTotal() {
        val id = registeredUser()
        // Time already spent on two units of the first lesson: 60 shows as 1 of that unit's 3
        // minutes, and 200, more than the first unit's 2 minutes, shows as 2/2, never above the
        // total.
        UnitViewItem().apply { userId = id; unitId = 100111; timeSpent = 200 }.save(app)
        UnitViewItem().apply { userId = id; unitId = 100112; timeSpent = 60 }.save(app)
        val screen = chapters()
        val chapters = screen.findViewById<RecyclerView>(R.id.rv1)
        Ui.waitFor { chapters.childCount > 0 }
        assertEquals(listOf("Living Things", "Matter Around Us"), Ui.texts(chapters))
        val lessons = expand(chapters, 0, R.id.rlChapters, R.id.rvLessons)
        assertEquals(listOf("Cells", "Plants"), Ui.texts(lessons))
        val units = expand(lessons, 0, R.id.rlLessons, R.id.rvUnits)
        // Each unit row gives its count text, then its name.
        assertEquals(listOf("2/2", "What is a Cell", "1/3", "Parts of a Cell"), Ui.texts(units))
        Ui.tap(units.getChildAt(0))
        val lesson = shadowOf(app).nextStartedActivity
        assertEquals(ContentViewActivity::class.java.name, lesson.component!!.className)
        assertEquals(listOf("science/cell_intro", "What is a Cell", "cell_intro"), listOf("url", "name", "folder_name").map { lesson.getStringExtra(it) })
        assertEquals(listOf(5001, 100111, 101, 11), listOf("content_id", "unit_id", "subject_id", "course_id").map { lesson.getIntExtra(it, 0) })
    }

    @Test
    fun anOpenRowBoundToAnotherLessonOrChapterShowsItClosed() {
        registeredUser()
        val chapters = chapters().findViewById<RecyclerView>(R.id.rv1)
        val lessons = expand(chapters, 0, R.id.rlChapters, R.id.rvLessons)
        expand(lessons, 0, R.id.rlLessons, R.id.rvUnits)
        // As scrolling does with a row that left the screen: its holder is bound to the next item.
        for ((list, inner) in listOf(lessons to R.id.rlUnits, chapters to R.id.rlLessons)) {
            // Row 0's holder is bound to item 1 directly, after its inner list was opened. The
            // cast is needed to call bindViewHolder on an adapter of unknown holder type.
            val row = list.getChildViewHolder(list.getChildAt(0))
            @Suppress("UNCHECKED_CAST")
            (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 1)
            assertEquals(View.GONE, row.itemView.findViewById<View>(inner).visibility)
        }
    }

    @Test
    fun downloadKeepsEveryUnitOfTheSubjectOnTheDeviceForOfflineUse() {
        registeredUser()
        val screen = chapters()
        Ui.tap(screen.findViewById(R.id.btnDownload))
        assertTrue(Ui.waitFor(60) { "Downloaded Successfully." in Ui.screenTexts(screen) })
        (1..4).forEach { assertTrue(ShadowToast.showedToast("Downloading $it of 4")) }
        val dir = File(Environment.getExternalStorageDirectory(), "EducationApp")
        // Each unit of the subject is kept as one non-empty .zip.zip.aes file named after its
        // folder, four for subject 101, as the toasts counted.
        listOf("cell_intro", "cell_parts", "photosynthesis", "states").forEach { assertTrue(File(dir, "$it.zip.zip.aes").length() > 0) }
        // Offline, the lessons and units the download stored are there without the server.
        AppController.isAppModeOnline = false
        // JsonObject.add with null stores a JSON null in place of the server's units.
        server.data.add("units", null)
        // Chapter 1 is Matter Around Us; its first lesson's only unit shows 0/2, with no time
        // recorded.
        assertEquals(listOf("0/2", "Solids and Liquids"), Ui.texts(units(chapters(), 1)))
    }

    @Test
    fun chaptersAndDownloadReportTheServersRefusalAndAMissingPackage() {
        registeredUser()
        val unknown = chapters(999)
        assertTrue(Ui.waitFor { "Unknown subject" in Ui.screenTexts(unknown) }) // the chapter list's refusal
        // The first refusal's alert is dismissed, so the next check can only pass on a new message
        // from the download.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        Ui.tap(unknown.findViewById(R.id.btnDownload))
        assertTrue(Ui.waitFor { "Unknown subject" in Ui.screenTexts(unknown) })
        // A unit with content_id 0 is added to the first lesson and has no package, so downloading
        // subject 101 must now fail.
        server.data.getAsJsonArray("units").add(JsonParser.parseString("""{"id": 100113, "lesson_id": 10011, "content_id": 0, "name": "Lost"}"""))
        val screen = chapters()
        Ui.tap(screen.findViewById(R.id.btnDownload))
        assertTrue(Ui.waitFor(60) { "Download Failed." in Ui.screenTexts(screen) })
    }
}
