/*
 * Receives each new Firebase Cloud Messaging registration token, hands it to
 * sendRegistrationToServer, and then announces it inside the app with a local
 * "registrationComplete" broadcast that carries the token in the "token" extra.
 */
package com.velriza.app.service

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    companion object {
        private val TAG = MyFirebaseInstanceIDService::class.java.simpleName
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sendRegistrationToServer(token)
        val registrationComplete = Intent("registrationComplete")
        registrationComplete.putExtra("token", token)
        // The local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete)
    }

    private fun sendRegistrationToServer(token: String?) {
    }

}
