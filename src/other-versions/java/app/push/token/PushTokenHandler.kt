/*
 * Handles a newly issued push token: persists it, caches it on the client, sends it with the
 * current enabled flag, then notifies the listener.
 */
package app.push.token

import com.eltenix.push.internal.logic.PushClient
import com.eltenix.push.internal.utils.PushBase

internal class PushTokenHandler(private val client: PushClient) : (String) -> Unit {

    override fun invoke(token: String) {
        PushBase.saveFirebaseToken(client.context, token)
        client.devicePushToken = token
        client.sendPushToken(token, client.pushEnabled)
        client.pushListener?.onPushServiceRegistrationSuccessful(token)
    }

}
