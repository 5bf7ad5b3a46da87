package com.eltenix.push.internal.logic

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DTDFcmMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Every new token is stored, sent and told to the listener, as for the first token, so
        // that pushes keep reaching the device after the token changes.
        PushTokenReceiver(PushClient.getInstance(this)).invoke(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only messages carrying the "_k" key are turned into notifications here. All other
        // messages go to the base service.
        if (remoteMessage.data.containsKey("_k")) {
            val dataMap = remoteMessage.data
            val maker = NotificationMaker(this, dataMap)
            maker.execute()
        } else super.onMessageReceived(remoteMessage)
    }
}
