/*
 * Wraps the Play services availability check and the Firebase token request, so that failures
 * become listener callbacks, log entries or a null result instead of thrown exceptions.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter.sendLog
import com.eltenix.push.external.DTDPushListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

internal object PushUtils {

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code, Exception or Error is
     * reported to the listener when it is non-null and gives false; only an Error is also logged.
     */
    internal fun checkPlayServices(context: Context, pushListener: DTDPushListener?): Boolean{
        try {
            val api = GoogleApiAvailability.getInstance()
            val resultCode = api.isGooglePlayServicesAvailable(context)
            if (resultCode != ConnectionResult.SUCCESS) {
                pushListener?.onPushServiceRegistrationFailed("This device is not supported. Code: $resultCode")
            }
            else return true
        }
        catch (e: Exception){
            pushListener?.onPushServiceRegistrationFailed(e.toString())
        }
        catch (e: Error){
            sendLog(DTDLogLevel.Error, "checkPlayServices", e)
            pushListener?.onPushServiceRegistrationFailed(e.toString())
        }
        return false
    }

    /**
     * Any exception is logged and turned into null, which makes requestPushToken return without
     * attaching callbacks.
     */
    internal fun getToken(context: Context): Task<String>? {
        return try {
            // The default FirebaseApp is always initialized before the token is requested.
            FirebaseApp.initializeApp(context)
            FirebaseMessaging.getInstance().token
        } catch (e: Exception) {
            sendLog(DTDLogLevel.Error, "Firebase token registration error:", e)
            null
        }
    }
}
