/*
 * Checks push handling: the main screen uploading the Firebase token, a foreground push ringing
 * and posting a notification, incomplete or background pushes doing neither, and a new token going
 * out as a local broadcast. It also holds newProcessLifecycle and mediaPlayers, which the music
 * tests use as well.
 */
package com.velriza.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.RingtoneManager
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velriza.app.AppController
import com.velriza.app.AppTestBase
import com.velriza.app.ui.activity.CreateProfileIntroActivity
import com.velriza.app.ui.activity.MainActivity
import com.velriza.app.ui.activity.SplashActivity
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Robolectric keeps androidx's process-wide ProcessLifecycleOwner from earlier tests: set it up afresh for this app. */
fun AppTestBase.newProcessLifecycle() {
    val owner = ProcessLifecycleOwner.get()
    val type = owner.javaClass
    // set writes a private field of the owner by reflection. The values below are those a newly
    // created ProcessLifecycleOwner holds: no started or resumed activities, and pause and stop
    // already sent.
    fun set(field: String, value: Any) = type.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    set("startedCounter", 0); set("resumedCounter", 0); set("pauseSent", true); set("stopSent", true)
    set("registry", LifecycleRegistry(owner))
    // Attaching registers the owner's activity callbacks on this app. The method is internal to
    // the library, so it is reached by reflection.
    type.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
    // The app itself observes the process lifecycle.
    owner.lifecycle.addObserver(app)
}

/** The media players the app creates from now on, each reporting a sound of [durationMs]. */
fun mediaPlayers(durationMs: Int) = mutableListOf<ShadowMediaPlayer>().also { players ->
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
    // Both settings are static in ShadowMediaPlayer, so each call replaces the last: only the
    // newest list grows. Every data source from then on reports durationMs with no preparation
    // delay.
    ShadowMediaPlayer.setCreateListener { _, player -> players += player }
}

class PushTest : AppTestBase() {
    @Test
    fun mainActivitySendsThePushTokenToTheServer() {
        val userId = registeredUser()
        Ui.launch(MainActivity::class.java)
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertTrue(Ui.waitFor { server.fcmIds[userId] == token })
    }

    @Test
    fun pushInTheForegroundRingsAndPostsANotificationThatOpensTheApp() {
        newProcessLifecycle()
        val players = mediaPlayers(1000)
        // The messaging service is found through the app's manifest by its MESSAGING_EVENT action.
        // single() fails unless exactly one is declared.
        val declared = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        val messaging = Robolectric.buildService(Class.forName(declared.single().serviceInfo.name).asSubclass(FirebaseMessagingService::class.java)).create().get()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)

        // The ring stream is set to a nonzero volume before the push that is expected to ring.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val screen = Robolectric.buildActivity(CreateProfileIntroActivity::class.java).setup()
        // A title without a body, a body without a title, and neither: none of them may post
        // anything.
        for (incomplete in listOf(RemoteMessage("New lesson", null), RemoteMessage(null, "Chapter 2 is ready"), RemoteMessage(null, null))) {
            messaging.onMessageReceived(incomplete)
        }
        assertEquals(0, notifications.size())
        messaging.onMessageReceived(RemoteMessage("New lesson", "Chapter 2 is ready"))
        Ui.pass(100)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), players.single().sourceUri)
        assertTrue(players.single().isReallyPlaying)
        val posted = notifications.allNotifications.single()
        assertEquals("New lesson", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Chapter 2 is ready", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // The notifications are cleared and the screen is stopped. Once the process lifecycle's
        // 700 ms delay has passed the app is in the background, where the next push posts nothing
        // and makes no player, so players stays at one.
        manager.cancelAll()
        screen.pause().stop()
        Ui.pass(1000)
        messaging.onMessageReceived(RemoteMessage("New lesson", "Chapter 3 is ready"))
        assertEquals(0, notifications.size())
        assertEquals(1, players.size)
    }

    @Test
    fun newTokenIsBroadcastAsRegistrationComplete() {
        val tokens = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                tokens += intent.getStringExtra("token")
            }
        }, IntentFilter(AppController.REGISTRATION_COMPLETE))
        // getServiceInfo throws if MyFirebaseInstanceIDService is missing from the manifest, so
        // this checks that it is declared.
        app.packageManager.getServiceInfo(ComponentName(app, MyFirebaseInstanceIDService::class.java), 0)
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onNewToken("token-2")
        Ui.pass(100)
        assertEquals(listOf("token-2"), tokens)
    }
}
