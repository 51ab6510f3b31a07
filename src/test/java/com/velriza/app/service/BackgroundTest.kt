/*
 * Checks the app's background behaviour: the mode the app sends to MusicPlayService as it enters
 * and leaves the foreground, tracks following one another, and a single EventBus report when the
 * network or airplane mode goes off. Robolectric only queues the service starts the app asks for,
 * so the music tests hand them to the service themselves.
 */
package com.velriza.app.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.velriza.app.AppTestBase
import com.velriza.app.ui.activity.CreateProfileIntroActivity
import com.velriza.host.Ui
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BackgroundTest : AppTestBase() {
    @Test
    fun musicPlaysQuietlyAndPausesWhileTheAppIsInTheBackground() {
        // Reset first, so the foreground and background changes below start from zero started
        // activities.
        newProcessLifecycle()
        // Sixty-second tracks, so no track ends during the test and players keeps the one player
        // checked below.
        val players = mediaPlayers(60_000)
        val started = shadowOf(app)
        // peek leaves this start queued, so the first deliver() passes it on too. deliver() throws
        // unless the app queued at least one start since its previous call, because last() needs
        // one.
        val play = started.peekNextStartedService()!!
        assertEquals(MusicPlayService::class.java.name, play.component!!.className)
        val music = Robolectric.buildService(MusicPlayService::class.java, play).create()
        /** Hands every start the app asked for to the service, as the system would; answers the last one's mode. */
        fun deliver() = generateSequence { started.nextStartedService }.toList().onEach { music.withIntent(it).startCommand(0, 1) }
            .last().getStringExtra("mode")
        assertEquals("PLAY", deliver())
        val notifications = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(music.get()).lastForegroundNotification
        assertSame(notification, shadowOf(notifications).getNotification(101))
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel(notification.channelId).importance)
        val tracks = (1..5).map { app.resources.getIdentifier("back_music_$it", "raw", app.packageName) }
        players.single().run {
            assertTrue(isReallyPlaying)
            assertTrue(sourceResId in tracks)
            assertEquals(0.05f, leftVolume, 1e-6f)
            assertEquals(0.05f, rightVolume, 1e-6f)
        }

        val screen = Robolectric.buildActivity(CreateProfileIntroActivity::class.java).setup()
        assertEquals("PLAY", deliver())
        assertEquals(1, players.size)
        screen.pause().stop()
        // androidx's ProcessLifecycleOwner reports the process stopped only 700 ms after its last
        // activity stops, so PAUSE is not expected right at stop().
        Ui.pass(1000)
        assertEquals("PAUSE", deliver())
        assertFalse(players.any { it.isReallyPlaying })
        screen.restart().resume()
        assertEquals("PLAY", deliver())
        assertTrue(players.last().isReallyPlaying)
    }

    @Test
    fun musicGoesOnTrackAfterTrack() {
        val players = mediaPlayers(1000)
        Robolectric.buildService(MusicPlayService::class.java, Intent(app, MusicPlayService::class.java).putExtra("mode", "PLAY"))
            .create().startCommand(0, 1)
        // With 1000 ms tracks, 3500 ms is enough for at least three tracks to begin, hence more
        // than two players.
        Ui.pass(3500)
        assertTrue(players.size > 2 && players.last().isReallyPlaying) // a new track after each one ends
    }

    class Messages {
        val posted = mutableListOf<String>()

        @Subscribe
        fun onMessage(message: String) {
            posted += message
        }
    }

    /**
     * Asserts that nothing is posted during the first 10_000 while still online, then runs
     * goOffline and answers everything posted in the next 30_000. Callers expect exactly one
     * message, so a repeated report fails them.
     */
    private fun reportedOnce(goOffline: () -> Unit): List<String> {
        val messages = Messages()
        EventBus.getDefault().register(messages)
        try {
            Ui.pass(10_000)
            assertEquals(emptyList<String>(), messages.posted)
            goOffline()
            Ui.pass(30_000)
            return messages.posted
        } finally {
            EventBus.getDefault().unregister(messages)
        }
    }

    @Test
    fun lostNetworkIsReportedOnce() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertEquals(listOf("Running in Offline Mode"), reportedOnce { shadowOf(connectivity).setActiveNetworkInfo(null) })
    }

    @Test
    fun airplaneModeIsReportedOnce() {
        assertEquals(listOf("Airplane Mode"), reportedOnce { Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1) })
    }
}
