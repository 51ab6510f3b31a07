package com.velriza.app.ui

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.velriza.app.AppTestBase
import com.velriza.app.R
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.fragment.HomeSettingsFragment
import com.velriza.host.Ui
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Tests of a registered user with a profile, on a device that already granted storage access. */
abstract class UserTestBase : AppTestBase() {
    var userId = 0

    @Before
    fun signUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        userId = registeredUser(1, 11)
        post("updateUserProfile", "user_id" to userId, "name" to "Asha", "contact" to "98765432", "age" to 12, "email" to "a@b.in")
    }

    /** The child of [group] (a list's item, a pager's page) that shows [text], once it does. */
    fun item(group: ViewGroup, text: String): View {
        Ui.waitFor { (0 until group.childCount).any { text in Ui.texts(group.getChildAt(it)) } }
        return (0 until group.childCount).map { group.getChildAt(it) }.first { text in Ui.texts(it) }
    }

    /** Hands [child]'s result back to [parent], as the system does when [child] finishes. */
    fun returnResult(child: Activity, parent: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    fun alertSays(message: String) =
        assertTrue(Ui.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == message })

    /** [main]'s Settings tab. */
    fun settings(main: Activity): View {
        Ui.tap(main.findViewById(R.id.navigation_settings))
        Ui.waitFor { main.findViewById<View>(R.id.tvAppTheme) != null }
        return (main as MainActivity).supportFragmentManager.fragments.first { it is HomeSettingsFragment }.requireView()
    }
}
