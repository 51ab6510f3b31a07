/*
 * Checks the local table classes on a fresh app from AppTestBase. It covers saveAll replacing one
 * parent's rows, the expiry purge of courses and subjects, the sums that walk unit to lesson to
 * chapter to subject, and Parcel round trips. Each test writes rows through the model classes and
 * reads them back with their own query helpers.
 */
package com.velriza.app.modal

import android.os.Parcel
import android.os.Parcelable
import com.velriza.app.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

/** The local tables' rules that the Learn tab, the chapters and the lessons rest on, online and offline. */
class ModelTablesTest : AppTestBase() {
    /** Saves ids 1, 2 under parent 7, 3 under 8, then 4 under 7 again: 7 keeps only 4, 8 keeps 3. */
    private fun replacesByParent(save: (Int, List<Int>) -> Unit, read: (Int) -> List<Int>) {
        save(7, listOf(1, 2))
        save(8, listOf(3))
        save(7, listOf(4))
        // Reading both parents shows the replace is scoped. A whole-table replace would leave 8
        // empty, and an append would give 7 the ids [1, 2, 4].
        assertEquals(listOf(listOf(4), listOf(3)), listOf(read(7), read(8)))
    }

    @Test
    fun saveAllReplacesTheRowsOfItsParentOnly() {
        // The last argument of saveAll is the parent whose rows are replaced; each table is read
        // back by its own parent column.
        replacesByParent({ p, ids -> CourseItem.saveAll(app, ids.map { CourseItem().apply { id = it; boardId = p } }, p) },
            { p -> CourseItem.getAllItemsByBoardId(app, p).map { it.id } })
        replacesByParent({ p, ids -> SubjectItem.saveAll(app, ids.map { SubjectItem().apply { id = it; courseId = p } }, p) },
            { p -> SubjectItem.getAllItemsByCourseId(app, p).map { it.id } })
        replacesByParent({ p, ids -> ChapterItem.saveAll(app, ids.map { ChapterItem().apply { id = it; subjectId = p } }, p) },
            { p -> ChapterItem.getAllItems(app, p).map { it.id } })
        replacesByParent({ p, ids -> LessonItem.saveAll(app, ids.map { LessonItem().apply { id = it; chapterId = p } }, p) },
            { p -> LessonItem.getAllItemsByChapterId(app, p).map { it.id } })
        replacesByParent({ p, ids -> UnitItem.saveAll(app, ids.map { UnitItem().apply { id = it; lessonId = p } }, p) },
            { p -> UnitItem.getAllItemsByLessonId(app, p).map { it.id } })
        // Bookmarks and notifications are replaced whole.
        BookmarkItem.saveAll(app, listOf("a", "b").map { BookmarkItem().apply { unitName = it } })
        BookmarkItem.saveAll(app, listOf(BookmarkItem().apply { unitName = "c" }))
        assertEquals(listOf("c"), BookmarkItem.getAllItems(app).map { it.unitName })
        NotificationItem.saveAll(app, listOf("a", "b").map { NotificationItem().apply { heading = it } })
        NotificationItem.saveAll(app, listOf(NotificationItem().apply { heading = "c" }))
        assertEquals(listOf("c"), NotificationItem.getAllItems(app).map { it.heading })
    }

    @Test
    fun expiredCoursesAndSubjectsArePurgedAndTheRestKept() {
        val now = System.currentTimeMillis() / 1000
        // Expiries are epoch seconds. Ids 1, 2 and 3 expire 5 s ago, never (null) and 999 s ahead,
        // so only id 1 is purged.
        CourseItem.saveAll(app, listOf(now - 5, null, now + 999).mapIndexed { i, t -> CourseItem().apply { id = i + 1; boardId = 1; expiryTimeStamp = t } }, 1)
        CourseItem.deleteExpiredCourses(app)
        assertEquals(listOf(2, 3), CourseItem.getAllItemsByBoardId(app, 1).map { it.id }.sorted())
        // For subjects, the -1 expiry on id 2 survives just like null on id 3, so it counts as
        // having no expiry.
        SubjectItem.saveAll(app, listOf(now - 5, -1L, null, now + 999).mapIndexed { i, t -> SubjectItem().apply { id = i + 1; courseId = 1; expiryTimeStamp = t } }, 1)
        SubjectItem.deleteExpiredSubjects(app)
        assertEquals(listOf(2, 3, 4), SubjectItem.getAllItemsByCourseId(app, 1).map { it.id }.sorted())
    }

    @Test
    fun minutesAddUpByUnitSubjectAndUser() {
        // Course 1 has subjects 10 (units 1 and 2, 2 + 3 minutes) and 11 (unit 3, 4 minutes).
        CourseItem.saveAll(app, listOf(CourseItem().apply { id = 1; boardId = 1 }), 1)
        SubjectItem.saveAll(app, listOf(10, 11).map { s -> SubjectItem().apply { id = s; courseId = 1 } }, 1)
        for (s in listOf(10, 11)) {
            // Chapter and lesson ids derive from the subject: subject 10 leads to lesson 1000 and
            // subject 11 to lesson 1100, the parents of the units below.
            ChapterItem.saveAll(app, listOf(ChapterItem().apply { id = s * 10; subjectId = s }), s)
            LessonItem.saveAll(app, listOf(LessonItem().apply { id = s * 100; chapterId = s * 10 }), s * 10)
        }
        UnitItem.saveAll(app, listOf(1 to 2, 2 to 3).map { (u, m) -> UnitItem().apply { id = u; lessonId = 1000; mins = m; noOfSlides = m } }, 1000)
        UnitItem.saveAll(app, listOf(UnitItem().apply { id = 3; lessonId = 1100; mins = 4 }), 1100)
        // Subject 10 sums units 1 and 2: 2 + 3 = 5 minutes, and also 5 slides, since noOfSlides
        // mirrors mins there. Subject 11 holds only unit 3, with 4 minutes.
        assertEquals(listOf(5, 5, 4), listOf(UnitItem.getTotalMinsInSubject(app, 10), UnitItem.getTotalSlidesInSubject(app, 10), UnitItem.getTotalMinsInSubject(app, 11)))
        for ((user, unit, seconds) in listOf(Triple(7, 1, 90L), Triple(7, 1, 60L), Triple(7, 3, 120L), Triple(8, 1, 600L))) {
            UnitViewItem().apply { userId = user; unitId = unit; timeSpent = seconds }.save(app)
        }
        assertEquals(3, UnitItem.getTotalMins(app, 2))
        // These values match whole minutes of user 7's rows. Unit 1 totals 90 + 60 = 150 s, which
        // is 2, and all three rows total 270 s, which truncates to 4. User 8's 600 s must not leak
        // in.
        assertEquals(2, UnitViewItem.getTotalCompleted(app, 7, 1))
        assertEquals(2, UnitViewItem.getTotalSubjectCompleted(app, 7, 1, 10))
        assertEquals(4, UnitViewItem.getAllTotalCompleted(app, 7))
        // A deleted course is no longer read.
        CourseItem.getItem(app, 1)!!.delete(app)
        // After delete, both the single lookup and the board listing come back empty.
        assertEquals(listOf(null, emptyList<CourseItem>()), listOf(CourseItem.getItem(app, 1), CourseItem.getAllItemsByBoardId(app, 1)))
    }

    @Test
    fun parcelledItemsKeepTheirFields() {
        // Rewinding to position 0 lets the creator read from the start. The pooled Parcel is
        // recycled only after the copy is built.
        fun <T : Parcelable> roundTrip(item: T, creator: Parcelable.Creator<T>): T = Parcel.obtain().run {
            item.writeToParcel(this, 0)
            setDataPosition(0)
            creator.createFromParcel(this).also { recycle() }
        }
        val unit = roundTrip(UnitItem().apply { id = 5; name = "Cells"; contentFolderName = "cells"; noOfSlides = 12 }, UnitItem.CREATOR)
        assertEquals(listOf(5, "Cells", "cells", 12), listOf(unit.id, unit.name, unit.contentFolderName, unit.noOfSlides))
        val plan = roundTrip(SubscriptionPlanItem().apply { contentId = 21; name = "Yearly"; price = 499.0 }, SubscriptionPlanItem.CREATOR)
        assertEquals(listOf(21, "Yearly", 499.0), listOf(plan.contentId, plan.name, plan.price))
    }
}
