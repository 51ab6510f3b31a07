/*
 * Turns incoming Firebase messages that carry a notification payload into on-device notifications
 * through NotificationUtils. onMessageReceived filters the messages, and handleNotification acts
 * only while the app is not in the background: it plays the sound and builds an intent for
 * SplashActivity. showNotificationMessage then sets the launch flags and shows the notification.
 */
package com.velriza.app.service

import android.content.Context
import android.content.Intent

import com.velriza.app.ui.activity.SplashActivity
import com.velriza.app.utils.NotificationUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.simpleName
    }

    private var notificationUtils: NotificationUtils? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Messages without a notification payload, or whose title or body is null, are dropped
        // without any output.
        if (remoteMessage?.notification != null && remoteMessage?.notification?.title != null && remoteMessage?.notification?.body != null)
            handleNotification(
                remoteMessage?.notification?.title!!,
                remoteMessage?.notification?.body!!,
            )
    }

    private fun handleNotification(title: String, message: String?) {
        // Nothing is shown when isAppIsInBackground reports true.
        if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
            val resultIntent = Intent(applicationContext, SplashActivity::class.java)
            val notificationUtils = NotificationUtils(
                applicationContext
            )
            notificationUtils.playNotificationSound()
            showNotificationMessage(
                applicationContext,
                title,
                message!!,
                "",
                resultIntent
            )
        }
    }

    private fun showNotificationMessage(
        context: Context,
        title: String,
        message: String,
        timeStamp: String,
        intent: Intent
    ) {
        notificationUtils = NotificationUtils(context)
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK removes the
        // existing task, so tapping the notification opens SplashActivity on a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils?.showNotificationMessage(title, message, timeStamp, intent)
    }

}
