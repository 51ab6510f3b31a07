/*
 * Checks, on the Settings tab, the device information screen and the two account actions that end
 * in a countdown: change of device and deletion. Each action asks to PROCEED, then shows a
 * 30-second countdown whose positive button reads CANCEL with the seconds left. Only when it runs
 * out is the request sent, after which the app restarts at registration. The last test checks that
 * backing out or leaving stops a countdown, and that a failed send is reported.
 */
package com.velriza.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.velriza.app.R
import com.velriza.app.ui.activity.AutoRegisterActivity
import com.velriza.app.ui.activity.ChangeDeviceActivity
import com.velriza.app.ui.activity.DeleteMyAccountActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.activity.SplashActivity
import com.velriza.app.utils.AppUtils
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Device information, change of device and deletion of the account, from the Settings tab of a tall phone. */
@Config(qualifiers = "w400dp-h1000dp")
class AccountTest : UserTestBase() {
    /** The main screen and its Settings tab. */
    private fun settings() = Ui.launch(MainActivity::class.java).let { it to settings(it) }

    /**
     * Looked up anew on each call, so once PROCEED opens the countdown, alert() answers that
     * dialog and no longer the confirmation.
     */
    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** After a change of device or deletion: the app, its data cleared, starts again at registration. */
    private fun restartsAtRegistration() {
        // User id 0 means the stored user was cleared. The splash screen follows, then
        // AutoRegisterActivity after it.
        assertEquals(0, AppUtils.getUserId(app))
        Ui.pass(1000)
        assertEquals(SplashActivity::class.java, Ui.next()!!.javaClass)
        Ui.pass(2000)
        assertEquals(AutoRegisterActivity::class.java, Ui.next()!!.javaClass)
    }

    @Test
    fun deviceInformationShowsCopiesAndSharesTheIds() {
        val (_, settings) = settings()
        Ui.tap(settings.findViewById(R.id.tvDeviceInformation))
        val info = Ui.next()!!
        val uuid = AppUtils.getDeviceUUID(app)!!
        assertTrue(Ui.screenTexts(info).containsAll(listOf(uuid, AppUtils.getDeviceName())))
        Ui.tap(info.findViewById(R.id.ivCopyUUID))
        assertEquals(uuid, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Device UUID copied to clipboard", ShadowToast.getTextOfLatestToast())
        // ivShareIMEI shares AppUtils.getDeviceName() as the EXTRA_TEXT of an ACTION_SEND intent.
        Ui.tap(info.findViewById(R.id.ivShareIMEI))
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(AppUtils.getDeviceName(), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun changeDeviceNeedsBothIdsConfirmsCountsDownAndMovesTheAccount() {
        val (main, settings) = settings()
        Ui.tap(settings.findViewById(R.id.tvChangeDevice))
        val change = Ui.next()!!
        val button = change.findViewById<View>(R.id.btnChangeDevice)
        // The UUID field is checked before the IMEI field: with both empty, only the UUID message
        // shows.
        Ui.tap(button)
        assertEquals("Please enter the Device UUID", ShadowToast.getTextOfLatestToast())
        change.findViewById<EditText>(R.id.etDeviceUUID).setText("new-phone-uuid")
        Ui.tap(button)
        assertEquals("Please enter the Device IMEI", ShadowToast.getTextOfLatestToast())
        change.findViewById<EditText>(R.id.etDeviceIMEI).setText("Pixel 9")
        Ui.tap(button)
        Ui.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE)) // PROCEED
        val waiting = alert()
        Ui.pass(1000)
        // One second into the countdown it reads 29, so it starts at 30. The 30_000 after it
        // carries it past zero, when the change is sent.
        assertEquals("CANCEL (29)", waiting.getButton(AlertDialog.BUTTON_POSITIVE).text)
        Ui.pass(30_000)
        alertSays("Device changed successfully.")
        assertEquals("new-phone-uuid", server.users[userId]!!.uuid)
        Ui.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(change.isFinishing)
        returnResult(change, main)
        restartsAtRegistration()
    }

    @Test
    fun deleteAccountCanBeCancelledDuringTheCountdownElseDeletesIt() {
        val (main, settings) = settings()
        fun startDeleting(): Activity {
            Ui.tap(settings.findViewById(R.id.tvDeleteMyAccount))
            val delete = Ui.next()!!
            Ui.tap(delete.findViewById(R.id.tvDeleteMyAccount))
            assertEquals("Are you sure you want to delete the account?", shadowOf(alert()).message)
            Ui.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE)) // PROCEED
            return delete
        }
        val cancelled = startDeleting()
        // Five seconds in, the button reads CANCEL (25). Tapping it must close the screen and keep
        // both the server's user and the stored user id, even after the full countdown would have
        // ended.
        Ui.pass(5000)
        Ui.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE)) // CANCEL (25)
        assertTrue(cancelled.isFinishing)
        Ui.pass(30_000)
        returnResult(cancelled, main)
        assertTrue(userId in server.users)
        assertEquals(userId, AppUtils.getUserId(app))

        val delete = startDeleting()
        // 31_000 is past the 30-second countdown, so this time the deletion is sent.
        Ui.pass(31_000)
        alertSays("Account deleted successfully.")
        assertFalse(userId in server.users)
        Ui.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        returnResult(delete, main)
        restartsAtRegistration()
    }

    /** Back on a countdown, or leaving its screen, sends nothing; a send that cannot reach the server says so. */
    @Test
    fun countdownsStopOnBackOrLeavingAndAFailedSendSaysSo() {
        // Both fields are filled so the change passes its checks and its countdown starts.
        val change = Ui.launch(ChangeDeviceActivity::class.java)
        change.findViewById<EditText>(R.id.etDeviceUUID).setText("new-phone-uuid")
        change.findViewById<EditText>(R.id.etDeviceIMEI).setText("Pixel 9")
        val delete = Ui.launch(DeleteMyAccountActivity::class.java)
        // A separate delete screen built through a controller, so it can be paused, stopped and
        // destroyed in the middle of its countdown.
        val left = Robolectric.buildActivity(DeleteMyAccountActivity::class.java).setup()
        fun countdown(screen: Activity) {
            Ui.tap(screen.findViewById(if (screen is ChangeDeviceActivity) R.id.btnChangeDevice else R.id.tvDeleteMyAccount))
            Ui.tap(alert().getButton(AlertDialog.BUTTON_POSITIVE)) // PROCEED
        }
        countdown(change)
        alert().onBackPressed()
        countdown(delete)
        alert().onBackPressed()
        countdown(left.get())
        left.pause().stop().destroy()
        Ui.pass(31_000)
        // The server's user still has this device's UUID. None of the three countdowns sent a
        // change, and the user was not deleted, else ?. would give null.
        assertEquals(AppUtils.getDeviceUUID(app), server.users[userId]?.uuid)
        // From here the server address is port 1 on the local host, where the sends after a full
        // countdown are expected to fail with Please try again.
        System.setProperty("velriza.server", "http://127.0.0.1:1")
        // The screens left by Back are reused, and each countdown runs out this time.
        for (screen in listOf(change, delete)) {
            countdown(screen)
            Ui.pass(31_000)
            alertSays("Please try again")
            alert().dismiss()
        }
    }
}
