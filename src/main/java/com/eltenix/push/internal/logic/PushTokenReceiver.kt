/*
 * Takes a newly issued Firebase token, stores it, caches it on the client, sends it to analytics
 * with the current allow flag and tells the listener if one is set.
 */
package com.eltenix.push.internal.logic

import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.utils.PushBase

class PushTokenReceiver(val client: PushClient) : (String) -> Unit{
    override fun invoke(token: String) {
        PushBase.saveFirebaseToken(client.context, token)
        client.devicePushToken = token
        EventsRouter.sendPushToken(token, client.notificationsAllowed)
        client.pushListener?.onPushServiceRegistrationSuccessful(token)
    }
}
