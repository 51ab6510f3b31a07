/*
 * Covers the profile flow under Robolectric. A registered user without a profile is sent from the
 * main screen to an intro screen, then to a paged wizard. The wizard's Next button checks each
 * page and shows errors in an in-layout dialog. A user whose profile is already saved on the stub
 * server skips the wizard and sees their name and goal. opened waits for an activity of the given
 * class to be started before taking it, and dialogSays waits for the incDialog overlay to show a
 * given text.
 */
package com.velriza.app.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.ui.activity.CreateProfileActivity
import com.velriza.app.ui.activity.CreateProfileIntroActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.utils.AppUtils
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProfileTest : AppTestBase() {
    private fun <T : Activity> opened(type: Class<T>): T {
        // Peeks without consuming, so Ui.next() takes the activity only once its class matches.
        // Any other started activity queued ahead of it makes this fail.
        assertTrue(Ui.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == type.name })
        return type.cast(Ui.next())
    }

    private fun dialogSays(activity: Activity, text: String) =
        Ui.waitFor { activity.findViewById<View>(R.id.incDialog).isShown && Ui.screenTexts(activity).contains(text) }

    @Test
    fun newStudentCreatesAProfileThroughTheWizard() {
        val userId = registeredUser()
        val main = Ui.launch(MainActivity::class.java)
        val intro = opened(CreateProfileIntroActivity::class.java)
        // The intro message appears in the main screen's own dialog overlay, not in the intro
        // activity.
        assertTrue(dialogSays(main, app.getString(R.string.dialog_mobiman_into)))
        Ui.tap(intro.findViewById(R.id.btnCreateProfile))

        val wizard = opened(CreateProfileActivity::class.java)
        val next = wizard.findViewById<TextView>(R.id.tvNext)
        fun type(id: Int, text: String) = wizard.findViewById<EditText>(id).setText(text)
        // Taps Next, expects the error, then dismisses it with the positive button so the next
        // step starts with the dialog closed.
        fun refused(error: String) {
            Ui.tap(next)
            assertTrue(error, dialogSays(wizard, error))
            Ui.tap(wizard.findViewById(R.id.btnPositive))
        }
        refused("Please enter your name")
        type(R.id.etName, "Asha")
        Ui.tap(next)
        type(R.id.etContact, "1234567")
        // Seven digits are refused; the eight entered next are accepted.
        refused("Contact number should be atleast 8 digits")
        type(R.id.etContact, "98765432")
        Ui.tap(next)
        refused("Please enter age")
        type(R.id.etAge, "12a")
        refused("Please enter age")
        // A leading space is accepted, and the age is saved as the number 12.
        type(R.id.etAge, " 12")
        Ui.tap(next)
        type(R.id.etEmail, "asha@example")
        refused("Invalid Email. Please retry")
        // The pages run name, contact, age, email from index 0, so Previous from the email page
        // lands on index 2, the age page.
        Ui.tap(wizard.findViewById(R.id.tvPrev))
        assertEquals(2, wizard.findViewById<ViewPager>(R.id.vp1).currentItem)
        Ui.tap(next)
        type(R.id.etEmail, "asha@example.com")
        Ui.tap(next)

        // A valid email on the last page sends the profile to the server before FINISH appears, as
        // the check of the saved fields shows.
        assertTrue(Ui.waitFor { Ui.screenTexts(wizard).contains("Thanks for creating a profile with us. Enjoy learning!") })
        assertEquals("FINISH", next.text)
        server.profiles[userId]!!.run { assertEquals(listOf("Asha", "98765432", 12, "asha@example.com"), listOf(name, contact, age, email)) }
        val dialogs = ShadowDialog.getShownDialogs().size
        Ui.tap(next)
        assertTrue(wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size) // FINISH sends the profile no more
    }

    @Test
    fun savedProfileShowsItsNameOnScoresAndItsGoalOnLearn() {
        val userId = registeredUser()
        post("updateUserProfile", "user_id" to userId, "name" to "Ravi", "contact" to "98765432", "age" to 13, "email" to "ravi@example.com")
        post("setNewDailyGoal", "user_id" to userId, "uuid" to AppUtils.getDeviceUUID(app)!!, "new_goal" to 30)
        val main = Ui.launch(MainActivity::class.java)
        val goal = main.findViewById<TextView>(R.id.tvGoalStatus)
        // The Learn tab shows the goal saved for this device's uuid.
        assertTrue(Ui.waitFor { goal.text.endsWith("/ 30") })
        Ui.tap(main.findViewById(R.id.navigation_scores))
        assertTrue(Ui.waitFor { main.findViewById<TextView>(R.id.tvUserName)?.text?.toString() == "Ravi" })
        // Drains every started activity. None is the profile intro, so a saved profile skips the
        // wizard.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == CreateProfileIntroActivity::class.java.name })
        assertFalse(main.findViewById<View>(R.id.incDialog).isShown)
    }
}
