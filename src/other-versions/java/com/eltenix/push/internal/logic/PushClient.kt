/*
 * Coordinates push messaging for the analytics SDK. One shared client, obtained through
 * getInstance, holds the device token, the user's opt-in flag and an optional listener. It routes
 * token, receipt and open events straight to EventsRouter, or, while analytics is not initialised,
 * into a queue persisted by PushBase that flushPendingTokens replays later. Opens are deduplicated
 * through stored used-token records in handlePushOpened. While no listener is attached, the last
 * received and opened messages are saved so that setPushListener can hand them to a listener added
 * later.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter
import com.eltenix.push.internal.utils.PushOpen
import com.eltenix.push.internal.utils.PushReceived
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage

internal class PushClient(context: Context) {
    var context: Context = context
    private var pushListener: DTDPushListener? = null
    /**
     * Starts as true and is replaced by the saved state in setupPushToken.
     */
    private var pushEnabled: Boolean = true
    /**
     * Stays null until setupPushToken finds a saved token or the requestToken handler runs; while
     * null, token reporting and listener replay are skipped.
     */
    var devicePushToken: String? = null

    /**
     * Reports the known token with the current opt-in flag, then drains the queue; the drain
     * happens even when no token is known yet.
     */
    fun startPushService() {
        devicePushToken?.let {
            EventsRouter.sendPushToken(it, pushEnabled)
        }
        flushPendingTokens()
    }

    fun pushIsAllowed(isAllowed: Boolean) {
        // Only a real change is saved and re-reported, so repeating the same value resends
        // nothing; the listener hears of success only when switching to enabled with a known
        // token.
        if (pushEnabled != isAllowed) {
            pushEnabled = isAllowed
            PushBase.saveNotificationsState(context, isAllowed)
            devicePushToken?.let { pushToken ->
                EventsRouter.sendPushToken(pushToken, pushEnabled)
                pushListener?.let {
                    if (pushEnabled) it.onPushServiceRegistrationSuccessful(pushToken)
                }
            }
        }
    }

    fun getPushState(): Boolean {
        return pushEnabled
    }

    fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener

        // All replay below depends on a token being known: with a null token, the newly set
        // listener receives nothing here.
        devicePushToken?.let {
            pushListener.let { listener ->
                if (it.isNotEmpty() && listener != null) {
                    listener.onPushServiceRegistrationSuccessful(it)
                }
                val lastReceivedPush: PushReceived =
                    PushBase.loadLastPushReceived(context)
                val lastOpenedPush: PushOpen =
                    PushBase.loadLastPushOpen(context)
                pushListener.let {
                    if (!lastReceivedPush.message.isEmpty() && it != null) {
                        it.onPushNotificationReceived(lastReceivedPush.message)
                    }
                }
                // The opened message is rebuilt from the stored map, and its button is looked up
                // by the stored action id, giving null when none matches.
                if (!lastOpenedPush.message.isEmpty()) {
                    val pushMessage = DTDPushMessage(HashMap(lastOpenedPush.message))
                    pushListener?.onPushNotificationOpened(
                        pushMessage,
                        findActionButton(pushMessage, lastOpenedPush.actionId)
                    )
                }
            }
        }
    }

    fun displayPushNotification(context: Context, remoteMessage: RemoteMessage) {
        val messageData = remoteMessage.data
        // Only payloads carrying the "_k" key are turned into notifications; any other data
        // message is ignored.
        if (messageData["_k"] != null) {
            NotificationMaker(context.applicationContext, messageData).execute()
        }
    }

    fun displayPushNotification(context: Context, messageData: Map<String, String>) {
        // Same rule as the RemoteMessage overload, for a raw data map.
        if (messageData["_k"] != null) {
            NotificationMaker(context.applicationContext, messageData).execute()
        }
    }

    fun setIntent(intent: Intent) {
        try {
            // A missing or non-map extra throws here; the catch below logs it and leaves the
            // intent's extras in place.
            val pushMessage = DTDPushMessage(intent.getSerializableExtra(MESSAGE_BUNDLE) as HashMap<String, String>)
            val buttonId = intent.getStringExtra(BUTTON_ID_BUNDLE)
            // Removing the extras means a second call with the same intent finds no message and
            // reports no second open.
            intent.removeExtra(MESSAGE_BUNDLE)
            intent.removeExtra(BUTTON_ID_BUNDLE)

            // Before analytics is ready, the open is queued with its flags and button id so
            // flushPendingTokens can send it later.
            if (EventsRouter.isInit()) {
                handlePushOpened(context, pushMessage, buttonId)
            } else {
                PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, pushMessage.systemId,
                    pushMessage.isApiSource, pushMessage.isPerformed, pushMessage.isHidden, buttonId)
            }
            // Once analytics is initialised this also sends earlier queued events; otherwise it
            // returns at once.
            flushPendingTokens()
        } catch (ex: Exception) {
            Log.e(ElteNixTag, ex.toString())
        }
    }

    fun onPushReceived(message: DTDPushMessage) {
        // The listener is told first, whether or not analytics is initialised.
        pushListener?.onPushNotificationReceived(message.data)

        if (EventsRouter.isInit()) {
            EventsRouter.sendPushReceived(System.currentTimeMillis(), message.systemId)
        } else {
            PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushReceived,
                message.systemId, message.isApiSource, message.isPerformed, message.isHidden, message.actionString)
        }

        // Without a listener the full payload is kept, so setPushListener can replay it.
        if (pushListener == null) {
            PushBase.saveLastPushReceived(message.getAllPushData(), context)
        }
    }

    fun onPushClicked(message: DTDPushMessage, actionId: String?) {
        val actionButton: DTDActionButton? = findActionButton(message, actionId)

        // The listener is notified here and perform() is called before handlePushOpened, which
        // checks isPerformed before notifying the listener itself.
        pushListener?.let {
            it.onPushNotificationOpened(message, actionButton)
            message.perform()
        }

        if (EventsRouter.isInit()) {
            handlePushOpened(context, message, actionId)
        } else {
            PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened,
                message.systemId, message.isApiSource, message.isPerformed, message.isHidden, actionId)
        }

        if (pushListener == null) {
            PushBase.saveLastPushOpen(message.getAllPushData(), actionId, context)
        }
    }

    fun setupPushToken() {
        // A missing analytics init is only logged; token setup still goes on.
        if (!EventsRouter.isInit()) {
            EventsRouter.sendLog(DTDLogLevel.Error, "Do not use DTDMessaging module before initialize DTDAnalytics!", null)
        }

        // On the first getInstance call no listener has been set yet, so checkPlayServices
        // receives null.
        if (PushUtils.checkPlayServices(context, pushListener)) {
            pushEnabled = PushBase.loadNotificationsState(context)
            val savedToken = PushBase.loadFirebaseToken(context)

            // A saved token is not re-reported here; startPushService sends it.
            if (savedToken.isNotEmpty()) {
                devicePushToken = savedToken
            } else {
                // No stored token yet: fetch one and report it
                requestToken { token ->
                    devicePushToken = token
                    sendPushToken(token, pushEnabled)
                }
            }
        } else {
            EventsRouter.sendLog(DTDLogLevel.Debug, "Play services not exist.", null)
        }
    }

    private fun sendPushToken(token: String, isAllowed: Boolean) {
        EventsRouter.sendPushToken(token, isAllowed)
    }

    fun flushPendingTokens() {
        // The queue is kept until analytics is initialised, so nothing queued is lost.
        if (!EventsRouter.isInit()) return
        val tokens = PushBase.loadTokensToSending(context)
        // Each entry is a serialized string that PushConverter decodes key by key; the casts
        // expect the stored types exactly.
        for (i in 0 until tokens.length()) {
            val token = tokens.get(i) as String

            val pushType = PushConverter.getByKey(PushConverter.Keys.PushType, token)
            val timestamp: Long = PushConverter.getByKey(PushConverter.Keys.Timestamp, token) as Long
            val pushId: Int = PushConverter.getByKey(PushConverter.Keys.PushId, token) as Int
            // Opened events are re-sent and recorded as used; received events are re-sent likewise.
            // Any entry of another type is still dropped by the clear below.
            if (pushType == PushConverter.PushType.PushOpened.name) {
                val buttonId: String? = PushConverter.getByKey(PushConverter.Keys.ButtonId, token) as String?
                val isApi: Boolean = PushConverter.getByKey(PushConverter.Keys.IsApiSource, token) as Boolean
                val isPerformed: Boolean =
                    PushConverter.getByKey(PushConverter.Keys.IsPerformed, token) as Boolean
                val isHidden: Boolean = PushConverter.getByKey(PushConverter.Keys.IsHidden, token) as Boolean

                EventsRouter.sendPushOpened(timestamp, pushId, buttonId)
                // Replayed opens are recorded as used, so a later handlePushOpened for the same
                // push id is skipped unless the message is API-sourced.
                PushBase.saveUsedToken(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, pushId, isApi, isPerformed, isHidden, buttonId)
            } else if (pushType == PushConverter.PushType.PushReceived.name) {
                EventsRouter.sendPushReceived(timestamp, pushId)
            }
        }
        // The queue is cleared after every pass, so nothing is sent twice.
        PushBase.clearTokensToSending(context)
    }

    /**
     * Asynchronous: the handler runs only on success, with task.result; a failure logs a warning
     * here and reaches the listener through the failure listener.
     */
    fun requestToken(handler: (String) -> Unit) {
        val result = PushUtils.getToken(context)
        result
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // The failure listener below tells the push listener.
                    EventsRouter.sendLog(DTDLogLevel.Warning, "Fetching FCM registration token failed.", null)
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                handler(task.result)
            }
            .addOnFailureListener { pushListener?.onPushServiceRegistrationFailed(it.toString()) }
    }

    /**
     * Returns the first button whose id equals actionId, or null when actionId is null or nothing
     * matches; for example, "b2" against ids "a1" and "b2" returns the second button.
     */
    fun findActionButton(message: DTDPushMessage, actionId: String?): DTDActionButton? {
        var actionButton: DTDActionButton? = null

        if (actionId != null) {
            for (button in message.actions) {
                if (button.id == actionId) {
                    actionButton = button
                    break
                }
            }
        }
        return actionButton
    }

    fun handlePushOpened(context: Context, message: DTDPushMessage, actionId: String?) {
        val pushId = message.systemId
        val actionButton: DTDActionButton? = findActionButton(message, actionId)

        // An existing record for this push id means it was already opened.
        val usedToken = PushBase.loadUsedToken(
            context,
            pushId.toString()
        )
        // API-sourced messages bypass the duplicate check and are processed again.
        if (usedToken != null && !message.isApiSource) {
            EventsRouter.sendLog(DTDLogLevel.Info, "You have already clicked on this push. Skipped...", null)
        } else {
            // The listener is notified only for messages not yet performed and not hidden, and
            // only when one is attached.
            if (!message.isPerformed) {
                if (pushListener != null && !message.isHidden) {
                    pushListener?.onPushNotificationOpened(message, actionButton)
                    message.perform()
                }
            }

            // Hidden messages skip the action but are still reported and recorded below.
            if (!message.isHidden) {
                ActionExecutor(context).executeAction(message, actionButton)
            }

            EventsRouter.sendPushOpened(System.currentTimeMillis(), message.systemId, actionId)
            // Records the push id with its flags, so a later open of the same non-API push is
            // skipped.
            PushBase.saveUsedToken(
                context,
                System.currentTimeMillis(),
                PushConverter.PushType.PushOpened,
                pushId,
                message.isApiSource,
                message.isPerformed,
                message.isHidden,
                actionId
            )
        }
    }

    companion object {
        const val ElteNixTag = "|ElteNix messaging|"
        const val MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE"
        const val BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID"
        /**
         * Volatile so that the unlocked read in getInstance sees an instance published inside the
         * lock.
         */
        @Volatile
        var instance: PushClient? = null

        /**
         * Double-checked locking: the client is built from the application context and finishes
         * setupPushToken before it is published, so callers never receive it before token setup.
         */
        fun getInstance(context: Context): PushClient {
            if (instance == null) {
                synchronized(PushClient::class) {
                    if (instance == null) {
                        val client = PushClient(context.applicationContext)
                        client.setupPushToken()
                        instance = client
                    }
                }
            }

            return instance!!
        }

        /**
         * Always locks; if an instance already exists, the Firebase arguments are ignored and no
         * initialisation happens.
         */
        fun getInstance(
            context: Context,
            senderId: String,
            projectId: String,
            applicationId: String,
            apiKey: String
        ): PushClient {
            synchronized(PushClient::class) {
                if (null == instance) {
                    // Unlike the other overload, the instance is published before initPushClient
                    // runs.
                    instance = PushClient(context.applicationContext)
                    instance!!.initPushClient(senderId, projectId, applicationId, apiKey)
                }

                return instance!!
            }
        }
    }

    fun initPushClient(
        senderId: String,
        projectId: String,
        applicationId: String,
        apiKey: String
    ) {
        // A null result means the options could not be built from the given values.
        val options = FirebaseOptionsLoader.loadOptions(
            senderId,
            projectId,
            applicationId,
            apiKey
        )

        if (null != options) {
            try {
                // FirebaseApp.initializeApp throws IllegalStateException when an app of that name
                // already exists; swallowing it lets setupPushToken run against the existing app.
                FirebaseApp.initializeApp(context, options)
            } catch (e: IllegalStateException) {
                /* ignore exception */
            }

            setupPushToken()
        } else {
            val message = "FirebaseOptions is not correct. Push notification can't work."
            // Called during getInstance, so usually no listener is attached yet and only the debug
            // log records the failure.
            pushListener?.onPushServiceRegistrationFailed(message)
            EventsRouter.sendLog(DTDLogLevel.Debug, message, null)
        }
    }
}
