/*
 * Offers a static facade over the PushClient singleton. initialize creates the client from a
 * context. Every other member except processPushNotification fetches the client without a context,
 * and if none exists yet it logs an error and returns null or does nothing.
 * processPushNotification uses the context lookup instead, so it can display a message even before
 * initialize is called.
 */
package com.eltenix.push.external

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.push.internal.logic.PushClient
import com.google.firebase.messaging.RemoteMessage

object DTDMessaging {
    fun initialize(context: Context) {

        PushClient.getInstance(context)
    }

    fun startPushService() {
        val client = PushClient.getInstance()
        if (client == null) {
            logNotInitialized("pushNotificationsEnabled")
        } else {
            client.startPushService()
        }
    }

    /**
     * Reads the client's current push state, or null before initialization. Assigning null is
     * ignored.
     */
    var pushNotificationsAllowed: Boolean?
        get() {
            val client = PushClient.getInstance()
            if (client == null) {
                logNotInitialized("setPushListener")
            } else {
                return client.getPushState()
            }
            return null
        }
        set(value) {
            val client = PushClient.getInstance()
            if (client == null) {
                logNotInitialized("pushNotificationsAllowed")
            } else if (value != null) {
                client.pushIsAllowed(value)
            }
        }

    fun setPushListener(pushListener: DTDPushListener) {
        val client = PushClient.getInstance()
        if (client == null) {
            logNotInitialized("setPushListener")
        } else {
            client.setPushListener(pushListener)
        }
    }

    /**
     * Returns the device push token held by the client, which the token handler stores when a
     * token arrives.
     */
    fun getToken(): String? {
        val client = PushClient.getInstance()
        if (client == null) {
            logNotInitialized("deviceId")
        } else {
            return client.devicePushToken
        }
        return null
    }

    fun processPushNotification(context: Context, remoteMessage: RemoteMessage) {
        PushClient.getInstance(context)
            .displayPushNotification(context, remoteMessage)
    }

    fun setIntent(intent: Intent) {

        val client = PushClient.getInstance()
        if (client == null) {
            logNotInitialized("setIntent")
        } else {
            client.setIntent(intent)
        }
    }

    private fun logNotInitialized(methodName: String) {
        Log.e("|ElteNix messaging|", "In the $methodName method an error has occurred: The PUSH is not initialized yet!")
    }
}
