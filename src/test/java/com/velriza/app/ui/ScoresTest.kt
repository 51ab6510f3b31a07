/*
 * Checks the Scores tab's badges, plus the main screen's tab switching and update prompt, under
 * Robolectric. Minutes studied come from unit views saved on the device, and badge index i needs
 * (i + 1) × 10 minutes. Tapping a badge opens a dialog with a progress bar, and an earned badge
 * also plays a confetti view inside the tab's layout until the dialog closes. The tab helper
 * returns the fragment in the container, which tells which tab is shown and gives the layout the
 * confetti joins.
 */
package com.velriza.app.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.ui.activity.CreateProfileActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.fragment.HomeCartFragment
import com.velriza.app.ui.fragment.HomeLearnFragment
import com.velriza.app.ui.fragment.HomeScoresFragment
import com.velriza.app.ui.fragment.HomeSettingsFragment
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

class ScoresTest : AppTestBase() {
    private fun tab(main: AppCompatActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun profile(userId: Int) =
        post("updateUserProfile", "user_id" to userId, "name" to "Ravi", "contact" to "98765432", "age" to 13, "email" to "ravi@example.com")

    /**
     * Native graphics mode makes drawing into a Bitmap produce real pixels, which the confetti
     * colour check reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun badgesShowProgressFromMinutesStudied() {
        // Frames come as time passes, not back to back: the confetti runs until its dialog closes.
        ShadowChoreographer.setPaused(true)
        val userId = registeredUser()
        profile(userId)
        // Two views of the same unit, 900 and 600 seconds, make 1500 s, which is 25 minutes.
        for (seconds in listOf(900L, 600L)) UnitViewItem().also { it.userId = userId; it.unitId = 1; it.timeSpent = seconds }.save(app)
        val main = Ui.launch(MainActivity::class.java) as AppCompatActivity
        Ui.pass(1000)
        Ui.tap(main.findViewById(R.id.navigation_scores))
        assertTrue(Ui.waitFor { main.findViewById<RecyclerView>(R.id.rvHomeScores)?.childCount == 8 })
        val rv = main.findViewById<RecyclerView>(R.id.rvHomeScores)
        val badges = (0 until 8).map { rv.getChildAt(it) }
        assertEquals(listOf("Newbie", "Beginner", "Talented", "Intermediate", "Proficient", "Experienced", "Advanced", "Expert"),
            badges.flatMap { Ui.texts(it) })
        // Only the first two badges, at 10 and 20 minutes, show without a colour filter; the rest
        // are filtered as not earned.
        assertEquals(listOf(false, false, true, true, true, true, true, true),
            badges.map { it.findViewById<ImageView>(R.id.ivBadge).colorFilter != null })

        val container = tab(main)!!.requireView() as ViewGroup
        val views = container.childCount
        // 25 minutes studied: Beginner (20) is earned and its bar full, Talented (30) is not.
        for ((badge, earned) in listOf(1 to true, 2 to false)) {
            val score = (badge + 1) * 10
            Ui.tap(badges[badge])
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertTrue(Ui.texts(dialog.window!!.decorView).contains("Reach level $score"))
            // Progress is capped at the badge's level: 20 of 20 for Beginner, 25 of 30 for
            // Talented.
            assertEquals(minOf(25, score), dialog.findViewById<ProgressBar>(R.id.pb1).progress)
            assertEquals(!earned, dialog.findViewById<ImageView>(R.id.ivBadge).colorFilter != null)
            Ui.pass(1000)
            // An earned badge adds one confetti child to the tab's layout, after the container's
            // existing children.
            assertEquals(if (earned) views + 1 else views, container.childCount)
            if (earned) {
                val confetti = container.getChildAt(views)
                val picture = Bitmap.createBitmap(confetti.width, confetti.height, Bitmap.Config.ARGB_8888).also { confetti.draw(Canvas(it)) }
                // Collects every distinct pixel colour of the rendered confetti.
                val colours = (0 until picture.width * picture.height).map { picture.getPixel(it % picture.width, it / picture.width) }.toSet()
                assertTrue(colours.containsAll(listOf(R.color.colorPrimary, R.color.colorAccent).map { ContextCompat.getColor(app, it) }))
            }
            Ui.tap(dialog.findViewById(R.id.btnClose))
            assertFalse(dialog.isShowing)
            Ui.pass(500)
            // Closing the dialog removes the confetti again.
            assertEquals(views, container.childCount)
        }

        Ui.tap(main.findViewById(R.id.ivEdit))
        // The edit icon opens the profile wizard.
        assertEquals(CreateProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabsSwitchAndOnlyANewerVersionOffersTheUpdate() {
        profile(registeredUser())
        val update = app.getString(R.string.dialog_app_update)
        val current = Ui.launch(MainActivity::class.java) as AppCompatActivity
        // 3 s lets the version check finish. The served version does not trigger the prompt.
        Ui.pass(3000)
        assertFalse(Ui.screenTexts(current).contains(update))
        for ((item, fragment) in listOf(R.id.navigation_scores to HomeScoresFragment::class.java, R.id.navigation_cart to HomeCartFragment::class.java,
                R.id.navigation_settings to HomeSettingsFragment::class.java, R.id.navigation_learn to HomeLearnFragment::class.java)) {
            Ui.tap(current.findViewById(item))
            Ui.pass(300)
            assertEquals(fragment, tab(current)!!.javaClass)
        }
        Ui.tap(current.findViewById(R.id.navigation_cart))
        // Back from a tab other than Learn returns to Learn instead of leaving.
        current.onBackPressed()
        Ui.pass(300)
        assertEquals(HomeLearnFragment::class.java, tab(current)!!.javaClass)

        // Changing the served version code makes a fresh launch show the update prompt.
        server.data.getAsJsonObject("app_version").addProperty("version_code", 21)
        val main = Ui.launch(MainActivity::class.java)
        assertTrue(Ui.waitFor { Ui.screenTexts(main).contains(update) })
        shadowOf(app).clearNextStartedActivities()
        Ui.tap(main.findViewById(R.id.btnPositive))
        // The positive button opens the store page for the app's package id.
        assertEquals("market://details?id=com.velriza.app", shadowOf(app).nextStartedActivity.dataString)
    }
}
