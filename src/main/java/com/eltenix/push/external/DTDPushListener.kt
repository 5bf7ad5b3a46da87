/*
 * Callbacks for push registration results, received messages, and opened notifications with the
 * tapped button or null.
 */
package com.eltenix.push.external

interface DTDPushListener {
    fun onPushServiceRegistrationSuccessful(deviceId: String)

    fun onPushServiceRegistrationFailed(error: String)

    fun onPushNotificationReceived(message: Map<String, String>?)

    fun onPushNotificationOpened(pushMessage: DTDPushMessage, actionButton: DTDActionButton?)
}
