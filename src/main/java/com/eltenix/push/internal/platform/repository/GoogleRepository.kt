/*
 * Wraps Play services and Firebase calls so that failures come back as result values or
 * EventsRouter logs rather than thrown exceptions. checkPlayServices reports availability.
 * fetchToken initializes the default Firebase app and delivers the messaging token through a
 * callback. loadFirebaseOptions builds options from explicit ids, or returns null if that fails.
 */
package com.eltenix.push.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

internal class GoogleRepository(private val context: Context) {
    private val sourceType = "Native"

    fun checkPlayServices(): GoogleServicesResult {
        return try {
            val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            // Any status other than SUCCESS is reported with its numeric code in the message and
            // with no exception.
            if (status == ConnectionResult.SUCCESS) GoogleServicesResult.PlayServicesAvailable
            else GoogleServicesResult.PlayServicesNotFound("This device is not supported. Code: $status", null)
        } catch (e: Exception) {
            GoogleServicesResult.PlayServicesNotFound("checkPlayServices:", e)
        }
    }

    /**
     * Calls onResult once: immediately with a fixed message if no token task is obtained,
     * otherwise later from the task's completion listener.
     */
    fun fetchToken(onResult: (FirebaseTokenResult) -> Unit) {
        val tokenTask = try {
            if (sourceType == "Native") {
                FirebaseApp.initializeApp(context)
            }

            FirebaseMessaging.getInstance().token
        } catch (e: Exception) {
            if (sourceType == "Native")
                EventsRouter.sendLog(
                    level = DTDLogLevel.Error,
                    message = "Firebase token registration error:",
                    throwable = e
                )
            null
        }

        // The task is null only when initialization or getInstance threw; the caught exception was
        // logged and is not passed on to the caller.
        if (tokenTask == null) {
            onResult.invoke(FirebaseTokenResult.ExceptionMessage("Firebase token not found"))
        } else {
            tokenTask
                .addOnCompleteListener {
                    // On failure or cancellation, the exception text is forwarded, and the early
                    // return avoids reading it.result, which throws for a failed task.
                    if (!it.isSuccessful) {
                        EventsRouter.sendLog(
                            level = DTDLogLevel.Warning,
                            message = "Fetching FCM registration token failed",
                            throwable = null
                        )
                        onResult.invoke(FirebaseTokenResult.ExceptionMessage(it.exception.toString()))
                        return@addOnCompleteListener
                    }
                    onResult.invoke(FirebaseTokenResult.Token(token = it.result))
                }
                .addOnFailureListener {
                    it.toString()
                }
        }
    }

    fun loadFirebaseOptions(
        senderId: String,
        projectId: String,
        applicationId: String,
        apiKey: String
    ): FirebaseOptions? {
        return try {
            FirebaseOptions.Builder()
                .setGcmSenderId(senderId)
                .setProjectId(projectId)
                .setApplicationId(applicationId)
                .setApiKey(apiKey)
                .build()
        } catch (e: Exception) {
            // Reached when build() throws for the given values; the error is logged and callers
            // receive null.
            EventsRouter.sendLog(
                level = DTDLogLevel.Error,
                message = "FirebaseOptionsLoader",
                throwable = e
            )
            null
        }
    }
}
