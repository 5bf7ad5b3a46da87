package com.eltenix.push.external

import android.content.Context
import android.content.Intent
import com.eltenix.push.internal.core.Core
import com.eltenix.push.internal.logic.DTDFcmMessagingService
import com.google.firebase.messaging.RemoteMessage

object DTDMessaging {
    fun initialize(context: Context) {
        // Must run before the other calls here, which all go through Core.pushProxy.
        Core.initialize(context)
    }

    fun startPushService() {
        Core.pushProxy.startPushService()
    }

    fun setPushNotificationsAllowed(allowed: Boolean?) {
        // Null is accepted and passed through unchanged.
        Core.pushProxy.pushNotificationsAllowed = allowed
    }

    fun getPushNotificationsAllowed(): Boolean? {
        return Core.pushProxy.pushNotificationsAllowed
    }

    fun setPushListener(pushListener: DTDPushListener) {
        Core.pushProxy.pushListener = pushListener
    }

    val token: String?
        get() = Core.pushProxy.token


    /**
     * Processes a push notification from Firebase Cloud Messaging(FCM).
     *
     * @param context       The context in which the push notification was received.
     * @param remoteMessage The [RemoteMessage] received from FCM.
     */
    fun processPushNotification(context: Context, remoteMessage: RemoteMessage) {
        // Lets an app with its own FCM service hand messages over for display.
        DTDFcmMessagingService.displayPushNotification(context, remoteMessage)
    }

    /**
     * Passes the given intent to the push proxy.
     *
     * @param intent Intent to hand over
     */
    fun setIntent(intent: Intent) {
        Core.pushProxy.intent = intent
    }
}
