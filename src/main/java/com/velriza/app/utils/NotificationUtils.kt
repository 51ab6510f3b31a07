/*
 * Posts the app's local notifications. A caller builds NotificationUtils with a context, may play
 * the default notification sound, then calls showNotificationMessage. That call creates the
 * channel on Android O and later, wraps the tap intent in an immutable PendingIntent and posts
 * under one fixed id. The companion's background check reads the process lifecycle, so it works
 * without an instance.
 */
package com.velriza.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.velriza.app.R

class NotificationUtils(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "notifications"
        private const val CHANNEL_NAME = "Notifications"

        /**
         * Not 101, which MusicPlayService uses for its foreground notification.
         */
        private const val NOTIFICATION_ID = 100

        /**
         * True while no activity of the app is started, read from the process-wide lifecycle.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            // ProcessLifecycleOwner reaches STARTED when the first activity starts. It drops below
            // STARTED only shortly after the last activity stops, so the answer can briefly lag a
            // screen change.
            return !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
    }

    fun playNotificationSound() {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // getRingtone can return null, hence the safe call; any other failure is only logged,
            // so a missing sound never blocks the caller.
            RingtoneManager.getRingtone(context, uri)?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a notification that opens [intent] when tapped. [timeStamp] is shown as the sub-text
     * when not blank.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes nothing but its name and
            // description, so repeating this on every post is harmless.
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, a later call swaps the extras into the same
        // PendingIntent whenever the intents are equal apart from their extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.arc_logo)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        if (timeStamp.isNotBlank()) {
            builder.setSubText(timeStamp)
        }
        // The constant id makes each new message replace the one already shown instead of
        // stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}
