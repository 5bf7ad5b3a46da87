/*
 * Links Firebase push tokens, the app's push listener and the analytics event router through one
 * shared PushClient. getInstance creates that client once, optionally building a FirebaseApp from
 * explicit options first, and initialize either reuses a stored token or asks Firebase for one,
 * which PushTokenReceiver delivers. Received and tapped pushes arrive through onPushReceived,
 * onPushClicked and setIntent. Each notifies the listener if one is set and sends an analytics
 * event when analytics is initialized, or otherwise queues the event in PushBase until
 * sendPendingTokens runs from startPushService or setIntent. Pushes seen while no listener is set
 * are stored and handed over later by setPushListener.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.analytics.internal.bridge.EventsRouter.isInit
import com.eltenix.analytics.internal.bridge.EventsRouter.sendLog
import com.eltenix.analytics.internal.bridge.EventsRouter.sendPushOpened
import com.eltenix.analytics.internal.bridge.EventsRouter.sendPushReceived
import com.eltenix.analytics.internal.bridge.EventsRouter.sendPushToken
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.platform.repository.GoogleRepository
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter.Keys
import com.eltenix.push.internal.utils.PushConverter.PushType
import com.eltenix.push.internal.utils.PushConverter.getByKey
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage

/**
 * Both factories pass the application context here, so the shared client does not hold an
 * Activity.
 */
class PushClient(var context: Context) {

    companion object {
        /**
         * Log tag used when setIntent catches an exception.
         */
        const val ElteNixTag = "|ElteNix messaging|"
        /**
         * Extra keys that setIntent reads and then removes, so handling the same Intent again
         * finds no message and reports nothing.
         */
        const val MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE"
        const val BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID"

        /**
         * Volatile because getInstance() reads this field without taking the lock.
         */
        @Volatile
        private var instance: PushClient? = null

        /**
         * The existing client, or null before DTDMessaging.initialize; creates nothing.
         */
        fun getInstance(): PushClient? = instance

        /**
         * Only the first call creates the client; later calls return the existing client and
         * ignore their context, including a client built by the five-argument overload.
         */
        fun getInstance(context: Context): PushClient {
            // Every caller takes the lock, so another thread waits until initialize() has run
            // instead of getting a client without its token and stored state.
            synchronized(PushClient::class) {
                if (instance == null) {
                    val client = PushClient(context.applicationContext)
                    instance = client
                    client.initialize()
                }
            }
            return instance!!
        }

        /**
         * Like the overload above, but builds a FirebaseApp from the given values before
         * initializing; if a client already exists, all arguments are ignored.
         */
        fun getInstance(
            context: Context,
            senderId: String,
            projectId: String,
            applicationId: String,
            apiKey: String
        ): PushClient {
            synchronized(PushClient::class) {
                if (instance == null) {
                    val client = PushClient(context.applicationContext)
                    instance = client
                    client.initPushClient(senderId, projectId, applicationId, apiKey)
                }
                return instance!!
            }
        }

        /**
         * A failed task is only logged here; onTokenTaskFailed reports it to whatever listener is
         * set at that time, which may be null if the listener is set later.
         */
        private val onTokenTaskComplete: (client: PushClient, handler: (token: String) -> Unit, task: Task<String>) -> Unit =
            { client: PushClient, handler: (token: String) -> Unit, task: Task<String> ->
                if (!task.isSuccessful) {
                    EventsRouter.sendLog(DTDLogLevel.Warning,"Fetching FCM registration token failed", null)
                } else {
                    handler(task.result)
                }
            }

        /**
         * Reads the listener when the failure arrives, so only a listener set before then hears
         * about it.
         */
        private val onTokenTaskFailed:(client:PushClient, exception: Exception)->Unit={
            client:PushClient, exception: Exception ->
            client.pushListener?.onPushServiceRegistrationFailed(exception.toString())
        }
    }

    internal var pushListener: DTDPushListener? = null
    /**
     * Starts true until initialize loads the stored state; every token report to analytics carries
     * this flag.
     */
    internal var notificationsAllowed: Boolean = true
    /**
     * Null until initialize loads a stored token or PushTokenReceiver sets a new one; while it is
     * null, startPushService sends no token.
     */
    var devicePushToken: String? = null

    /**
     * On first creation pushListener is still null, so a failed Play services check here is not
     * reported to any listener.
     */
    private fun initialize() {
        // Only logs; setup continues even when analytics is not initialized.
        if (!isInit()) {
            sendLog(DTDLogLevel.Error,"Do not use DTDMessaging module before initialize DTDAnalytics!", null)
        }
        if (PushUtils.checkPlayServices(context, pushListener)) {
            notificationsAllowed =
                PushBase.loadNotificationsState(context)
            val lastPushToken = PushBase.loadFirebaseToken(context)
            // A stored non-empty token is reused without asking Firebase and is not sent here;
            // startPushService sends it.
            if (lastPushToken.isNotEmpty()) {
                devicePushToken = lastPushToken
            } else {
                requestPushToken(PushTokenReceiver(this))
            }
        } else {
            sendLog(DTDLogLevel.Debug,"Play services not exist.", null)
        }
    }

    // Sends push events that were queued while analytics was not initialized.
    private fun sendPendingTokens() {
        // The queue is kept until analytics is initialized, so nothing queued is lost.
        if (!isInit()) return
        // Each entry is a string decoded key by key with getByKey. Opened entries replay their
        // stored timestamp and are then recorded as used, while received entries only replay
        // sendPushReceived.
        val queue = PushBase.loadTokensToSending(context)
        if (queue.length() > 0) {
            for (i in 0 until queue.length()) {
                val entry = queue[i] as String
                val pushType = getByKey(Keys.PushType, entry)
                val timestamp = getByKey(Keys.Timestamp, entry) as Long
                val pushId = getByKey(Keys.PushId, entry) as Int
                if (pushType == PushType.PushOpened.name) {
                    val buttonId = getByKey(Keys.ButtonId, entry) as String?
                    val isApiSource = getByKey(Keys.IsApiSource, entry) as Boolean
                    val isPerformed = getByKey(Keys.IsPerformed, entry) as Boolean
                    val isHidden = getByKey(Keys.IsHidden, entry) as Boolean
                    sendPushOpened(timestamp, pushId, buttonId)
                    // Recording the open lets handlePushOpened skip a later tap on the same push;
                    // the saved time is now, not the queued timestamp.
                    PushBase.saveUsedToken(
                        this.context,
                        System.currentTimeMillis(),
                        PushType.PushOpened,
                        pushId,
                        isApiSource,
                        isPerformed,
                        isHidden,
                        buttonId
                    )
                } else if (pushType == PushType.PushReceived.name) {
                    sendPushReceived(timestamp, pushId)
                }
            }
        }

        // Runs even when the array is empty, so queued events are delivered at most once.
        PushBase.clearTokensToSending(context)
    }


    /**
     * If getToken returns null, no listener is attached and sendToken is never called. sendToken
     * runs only for a successful task.
     */
    fun requestPushToken(sendToken: (token: String) -> Unit) {
        val task = PushUtils.getToken(context) ?: return
        // Both listeners are attached; only the failure listener reports a failed registration.
        task.addOnCompleteListener { onTokenTaskComplete(this, sendToken, it)}
        task.addOnFailureListener { onTokenTaskFailed(this, it)}
    }

    /**
     * Reports an open at most once per push id unless the message comes from the API source. It
     * notifies the listener, sends the analytics event and records the push as used.
     */
    fun handlePushOpened(context: Context, message: DTDPushMessage, buttonId: String?) {
        val pushId = message.systemId.toString()
        val pushButton = findActionButton(message, buttonId)

        // Example: a second tap on a non-API push whose systemId is 42 finds a used record for
        // "42" and returns before any event is sent.
        val usedToken = PushBase.loadUsedToken(context, pushId)
        if (usedToken != null && !message.isApiSource) {
            sendLog(DTDLogLevel.Info,"You have already clicked on this push. Skipped...", null)
            return
        }

        // The listener is called here only for a visible message that is not yet performed and
        // only when a listener is set.
        if (!message.isPerformed && this.pushListener != null && !message.isHidden) {
            this.pushListener!!.onPushNotificationOpened(message, pushButton)
            message.perform()
        }

        // The message's or button's action is run by ClickReceiver when the notification is
        // tapped, so it is not run a second time here.

        sendPushOpened(
            System.currentTimeMillis(),
            message.systemId,
            buttonId
        )


        PushBase.saveUsedToken(
            context,
            System.currentTimeMillis(),
            PushType.PushOpened,
            message.systemId,
            message.isApiSource,
            message.isPerformed,
            message.isHidden,
            buttonId
        )
    }

    /**
     * Returns null for a tap on the notification body (null id) and also when no action has the
     * given id.
     */
    private fun findActionButton(message: DTDPushMessage, buttonId: String?): DTDActionButton? {
        if (buttonId == null) return null
        return message.actions.find { it.id == buttonId }
    }

    fun getPushState(): Boolean {
        return notificationsAllowed
    }

    /**
     * Hands a cached non-empty token to the new listener at once, then delivers the stored last
     * received and last opened pushes.
     */
    fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener
        val pushToken = devicePushToken
        if (!pushToken.isNullOrEmpty() && this.pushListener != null) this.pushListener!!.onPushServiceRegistrationSuccessful(
            pushToken
        )

        // Pushes that arrived or were opened while no listener was set are replayed here. Loading
        // clears the stored copies, so a later call does not replay them again.
        val lastReceived = PushBase.loadLastPushReceived(context)
        val lastOpen = PushBase.loadLastPushOpen(context)

        if (this.pushListener != null && lastReceived.message.isNotEmpty()) {
            this.pushListener!!.onPushNotificationReceived(lastReceived.message)
        }

        if (lastOpen.message.isNotEmpty()) {
            // The stored map is copied into a new HashMap to rebuild the message, and its stored
            // action-type key is turned back into an ActionType.
            val message = DTDPushMessage(HashMap(lastOpen.message))
            if (lastOpen.actionType != null) message.actionType = ActionType.byKey(lastOpen.actionType)
            val button: DTDActionButton? = this.findActionButton(message, lastOpen.actionId)
            this.pushListener?.onPushNotificationOpened(message, button)
        }
    }

    /**
     * With invalid options it reports the failure and returns before initialize, so no token is
     * loaded or requested. When called from the factory the listener is still null, so only the
     * log sees it.
     */
    fun initPushClient(senderId: String, projectId: String, applicationId: String, apiKey: String) {
        val firebaseOptions = GoogleRepository(context).loadFirebaseOptions(
            senderId,
            projectId,
            applicationId,
            apiKey
        )
        if (firebaseOptions == null) {
            val error = "FirebaseOptions is not correct. Push notification can't work."
            pushListener?.onPushServiceRegistrationFailed(error)
            sendLog(DTDLogLevel.Debug,error, null)
            return
        }

        // FirebaseApp throws IllegalStateException when a default app already exists; that case is
        // ignored so the existing app is kept and setup continues.
        try {
            FirebaseApp.initializeApp(context, firebaseOptions)
        } catch (exception: IllegalStateException) {
        }

        initialize()
    }

    /**
     * Meant to run once analytics is ready: it sends the cached token with the allow flag and then
     * flushes events queued before initialization.
     */
    fun startPushService() {
        val pushToken = devicePushToken
        if (pushToken != null) {
            sendPushToken(
                pushToken,
                notificationsAllowed
            )
        }
        sendPendingTokens()
    }

    /**
     * Acts only on a change. It persists the flag and resends the token with the new value. The
     * listener hears of a successful registration only when pushes are turned back on.
     */
    fun pushIsAllowed(isAllowed: Boolean) {
        if (notificationsAllowed != isAllowed) {
            notificationsAllowed = isAllowed
            PushBase.saveNotificationsState(context, isAllowed)
            val pushToken = devicePushToken
            if (pushToken != null) {
                sendPushToken(
                    pushToken,
                    notificationsAllowed
                )
                if (notificationsAllowed) {
                    pushListener?.onPushServiceRegistrationSuccessful(pushToken)
                }
            }
        }
    }

    /**
     * Only data carrying the "_k" key produces a notification; any other message is ignored.
     */
    fun displayPushNotification(context: Context, remoteMessage: RemoteMessage) {
        val messageData = remoteMessage.data
        if (messageData["_k"] != null) {
            NotificationMaker(context.applicationContext, messageData).execute()
        }
    }

    fun displayPushNotification(context: Context, messageData: Map<String, String>) {
        if (messageData["_k"] != null) {
            NotificationMaker(context.applicationContext, messageData).execute()
        }
    }

    /**
     * A missing or wrongly typed message extra makes the cast throw, which is logged, so nothing
     * is reported. After handling or queuing the open, any queued events are flushed if analytics
     * is now initialized.
     */
    fun setIntent(intent: Intent) {
        try {
            val map = intent.getSerializableExtra(
                MESSAGE_BUNDLE
            ) as HashMap<String, String>
            val message = DTDPushMessage(map)
            val buttonId = intent.getStringExtra(
                BUTTON_ID_BUNDLE
            )
            intent.removeExtra(MESSAGE_BUNDLE)
            intent.removeExtra(BUTTON_ID_BUNDLE)
            if (isInit()) {
                handlePushOpened(context, message, buttonId)
            } else {
                PushBase.saveTokensToSending(
                    context,
                    System.currentTimeMillis(),
                    PushType.PushOpened,
                    message.systemId,
                    message.isApiSource,
                    message.isPerformed,
                    message.isHidden,
                    buttonId
                )
            }
            sendPendingTokens()
        } catch (e: Exception) {
            Log.e(ElteNixTag, e.toString())
        }
    }

    /**
     * The listener gets the raw push data first. The event is sent or queued depending on
     * analytics, and without a listener the data is stored for setPushListener.
     */
    fun onPushReceived(message: DTDPushMessage) {
        if (pushListener != null) pushListener!!.onPushNotificationReceived(message.allPushData)
        if (isInit()) {
            sendPushReceived(
                System.currentTimeMillis(),
                message.systemId
            )
        } else {
            // actionString fills the button slot, which sendPendingTokens does not read for
            // received entries.
            PushBase.saveTokensToSending(
                context,
                System.currentTimeMillis(),
                PushType.PushReceived,
                message.systemId,
                message.isApiSource,
                message.isPerformed,
                message.isHidden,
                message.actionString
            )
        }
        if (pushListener == null) {
            PushBase.saveLastPushReceived(message.allPushData, context)
        }
    }

    /**
     * When a listener is set it is notified and perform() runs before handlePushOpened.
     * handlePushOpened's own listener call still depends on the message's performed and hidden
     * state.
     */
    fun onPushClicked(message: DTDPushMessage, buttonId: String?) {
        val pushButton = findActionButton(message, buttonId)
        if (pushListener != null) {
            pushListener!!.onPushNotificationOpened(message, pushButton)
            message.perform()
        }

        if (isInit()) {
            handlePushOpened(context, message, buttonId)
        } else {
            PushBase.saveTokensToSending(
                context,
                System.currentTimeMillis(),
                PushType.PushOpened,
                message.systemId,
                message.isApiSource,
                message.isPerformed,
                message.isHidden,
                buttonId
            )
        }

        if (pushListener == null) {
            val data = message.allPushData
            // Without a listener the open is stored with its button id, and APP is used when the
            // message has no action type.
            PushBase.saveLastPushOpen(
                data,
                buttonId,
                message.actionType ?: ActionType.APP,
                context
            )
        }
    }
}
