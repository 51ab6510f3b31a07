/*
 * Plays quiet background music as a started, unbound service, driven by a "mode" string extra on
 * each start intent that matches a BackgroundMusicState name. onCreate makes it a foreground
 * service before any command is handled. PLAY builds a player for a random track through
 * setupPlayer, and a completion listener repeats that step for every following track. PAUSE and
 * RESUME act only on whatever player currently exists. All of this shares the single mediaPlayer
 * field, which onDestroy releases.
 */
package com.velriza.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.velriza.app.AppController
import com.velriza.app.R

class MusicPlayService : Service() {

    /**
     * Null until the first PLAY, then replaced by a new player each time a track ends.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Returning null means clients cannot bind to the service; it is driven only through start
     * intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        startForeground()
    }

    private fun setupPlayer() {
        // The player of the previous track is released before the next one is made.
        mediaPlayer?.release()
        // Picks one of the raw tracks back_music_1..back_music_5 at random.
        val rand = (1..5).shuffled().last()
        val fileName = "back_music_$rand"
        // getIdentifier returns 0 when no raw resource has that name.
        var resourceId: Int = resources.getIdentifier(fileName, "raw", applicationContext.packageName)
        mediaPlayer = MediaPlayer.create(applicationContext, resourceId)
        // 0.05f is 5% of full volume on both the left and right channels.
        mediaPlayer?.setVolume(0.05f, 0.05f)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives a null string, and the nullable equals returns
        // false for it, so such a start matches no branch and simply returns START_STICKY.
        if (intent?.getStringExtra("mode")
                .equals(AppController.Companion.BackgroundMusicState.PLAY.name)
        ) {
            try {
                // A PLAY while music is already playing returns early, so the current track is
                // neither restarted nor doubled.
                if ((mediaPlayer?.isPlaying) ?: false) {
                    return START_NOT_STICKY
                }
                setupPlayer()
                mediaPlayer?.start()
                mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(player: MediaPlayer?) {
                        setupPlayer()
                        // setupPlayer replaces the player, so the listener registers itself again
                        // on the new one. Without this the chain would stop after the second
                        // track.
                        mediaPlayer?.setOnCompletionListener(this)
                        mediaPlayer?.start()
                    }
                })
            } catch (e: Exception) {
            }
        } else if (intent?.getStringExtra("mode")
                .equals(AppController.Companion.BackgroundMusicState.PAUSE.name)
        ) {
            try {
                // Pausing keeps the same player, so RESUME continues from the same position;
                // before the first PLAY both calls do nothing.
                mediaPlayer?.pause()
            } catch (e: Exception) {
            }
        } else if (intent?.getStringExtra("mode")
                .equals(AppController.Companion.BackgroundMusicState.RESUME.name)
        ) {
            try {
                mediaPlayer?.start()
            } catch (e: Exception) {
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // arrives with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }

    private fun startForeground() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from Android O, so no channel is created below
                // it.
                createNotificationChannel("my_service", "My Background Service")
            } else {
                ""
            }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.arc_logo)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        startForeground(101, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_LOW shows this channel's notifications to the user without a sound.
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.BLUE
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not create a second one, so repeated
        // service starts are harmless here.
        service.createNotificationChannel(chan)
        return channelId
    }

}
