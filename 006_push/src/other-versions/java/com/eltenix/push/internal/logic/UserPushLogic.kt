/*
 * Tracks whether the user allows push notifications, the device's Firebase token and the app's
 * listener, and routes push-opened and push-received events to EventsRouter. initUserPushLogic
 * restores the enabled flag and any stored token from PushBase. startPushService then either
 * requests a token or resends the stored one. setIntent handles an opened push right away when the
 * router is initialised and otherwise queues it in PushBase. flushTokensToSending sends that queue
 * once the router is initialised, and setPushListener replays the stored token and the last
 * received and opened pushes to a listener attached later.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.services.PushService
import com.eltenix.push.internal.utils.ConfigData
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter
import com.eltenix.push.internal.utils.PushConverter.Keys
import com.eltenix.push.internal.utils.PushConverter.PushType
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

internal class UserPushLogic(
    private val context: Context,
    private val pushService: PushService,
    private val systemPushLogic: ISystemPushLogic
) : IUserPushLogic {

    /**
     * Stays null until a non-empty stored token is loaded or Firebase returns one;
     * startPushService treats null as the signal to request a new token.
     */
    override var devicePushToken: String? = null
    override val pushState: Boolean
        get() = pushEnabled

    /**
     * Defaults to true until initUserPushLogic loads the persisted state, so pushState reads true
     * before init or when init returns early.
     */
    private var pushEnabled = true
    private var pushListener: DTDPushListener? = null

    override fun initUserPushLogic(runByAnalytics: Boolean) {
        // The missing-analytics check aborts only when runByAnalytics is true; with false, init
        // goes on without an initialised router.
        if (!EventsRouter.isInit() && runByAnalytics) {
            EventsRouter.sendLog(
                DTDLogLevel.Error,
                "Do not use DTDMessaging module before initialize DTDAnalytics!",
                null
            )
            return
        }

        // Without Google services nothing is loaded, so pushEnabled keeps its default and
        // devicePushToken stays null.
        if (!pushService.checkGoogleServices()) {
            return
        }
        // The permission check only runs on API 33 and above, and a missing permission only logs a
        // warning; the stored state is still loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission =
                context.checkCallingOrSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                EventsRouter.sendLog(
                    DTDLogLevel.Warning,
                    "Notifications don't work. Permission ${android.Manifest.permission.POST_NOTIFICATIONS} is not granted.",
                    null
                )
            }
        }
        pushEnabled = PushBase.loadNotificationsState(context)
        val pushToken = PushBase.loadFirebaseToken(context)
        // An empty stored value counts as no token, so startPushService will ask Firebase for one.
        if (pushToken.isNotEmpty())
            devicePushToken = pushToken
    }

    override fun pushIsAllowed(isAllowed: Boolean) {
        // An unchanged value returns early, so calling pushIsAllowed(true) twice saves and sends
        // the token only once.
        if (pushEnabled == isAllowed) return

        pushEnabled = isAllowed
        PushBase.saveNotificationsState(context, pushEnabled)
        // With no token yet, only the flag is saved; the router learns the new state when
        // startPushService later sends a token together with pushEnabled.
        devicePushToken?.let {
            EventsRouter.sendPushToken(it, pushEnabled)
            if (pushEnabled) {
                // The listener hears about registration only when pushes are re-enabled, not when
                // they are disabled.
                pushListener?.onPushServiceRegistrationSuccessful(it)
            }
        }
    }

    override fun startPushService() {
        if (devicePushToken == null) {
            // The callback gets a pair whose first item is the token and whose second is an error;
            // each one is handled on its own, so both may fire.
            pushService.obtainFireBaseToken {
                it.first?.let { token ->
                    devicePushToken = token
                    PushBase.saveFirebaseToken(context, token)
                    EventsRouter.sendPushToken(token, pushEnabled)
                    pushListener?.onPushServiceRegistrationSuccessful(token)
                }
                it.second?.let { e ->
                    pushListener?.onPushServiceRegistrationFailed(e)
                }
            }
        } else {
            devicePushToken?.let {
                EventsRouter.sendPushToken(it, pushEnabled)
            }
        }
        // This runs straight away, not inside the token callback, so queued events are sent even
        // while the token request is still pending.
        flushTokensToSending()
    }

    override fun setIntent(intent: Intent) {
        try {
            val bundle = intent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE)
            val dtdPushMessage = DTDPushMessage(bundle as HashMap<String, String>)
            val pushButtonId = intent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)

            // Removing the extras means a second setIntent with the same Intent finds no bundle;
            // the cast then throws, and the catch below logs it, so the open is not counted twice.
            intent.removeExtra(ConfigData.MESSAGE_BUNDLE)
            intent.removeExtra(ConfigData.BUTTON_ID_BUNDLE)

            if (EventsRouter.isInit()) {
                systemPushLogic.checkSavedData(context, dtdPushMessage, pushButtonId)
            } else {
                // Before analytics is ready, the open is queued with the current time and sent
                // later by flushTokensToSending.
                PushBase.saveTokensToSending(
                    applicationContext = context,
                    timestamp = System.currentTimeMillis(),
                    pushType = PushType.PushOpened,
                    messageId = dtdPushMessage.systemId,
                    isApiSource = dtdPushMessage.isApiSource,
                    isPerformed = dtdPushMessage.isPerformed,
                    isHidden = dtdPushMessage.isHidden,
                    buttonId = pushButtonId
                )
            }

            // When the router is not initialised, the flush returns at once and the entry queued
            // above waits for a later call.
            flushTokensToSending()
        } catch (e: Exception) {
            // Any failure here, including a missing or wrong-typed bundle, is logged and not
            // rethrown.
            EventsRouter.sendLog(DTDLogLevel.Error, ConfigData.elteNixTag, e)
        }
    }

    override fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener
        systemPushLogic.setPushListener(pushListener)

        // A listener attached after the token is known still receives the registration callback.
        devicePushToken?.let {
            if (it.isNotEmpty()) pushListener.onPushServiceRegistrationSuccessful(it)
        }

        val pushReceived = PushBase.loadLastPushReceived(context)
        // An empty stored message means no push has been stored, so the callback is skipped.
        if (pushReceived.message.isNotEmpty()) {
            pushListener.onPushNotificationReceived(pushReceived.message)
        }

        val pushOpen = PushBase.loadLastPushOpen(context)
        if (pushOpen.message.isNotEmpty()) {
            val buttonId = pushOpen.actionId
            val pushMessage = DTDPushMessage(HashMap(pushOpen.message))
            // The action type is restored from its stored key; a key that matches no ActionType
            // sets it to null.
            pushOpen.actionType?.let {
                pushMessage.actionType = ActionType.byKey(it)
            }
            val button = systemPushLogic.getClickedButton(pushMessage, buttonId)
            pushListener.onPushNotificationOpened(pushMessage, button)
        }
    }

    /**
     * Returns the options even when Firebase was not initialised; null means they failed to load,
     * and the listener, if already set, is told.
     */
    override fun initFirebaseOptions(firebaseData: FirebaseData): FirebaseOptions? {
        val options = pushService.loadFirebaseOptions(firebaseData)
        if (options == null) {
            val error = "FirebaseOptions is not correct. Push notification can't work."
            pushListener?.onPushServiceRegistrationFailed(error)
            EventsRouter.sendLog(DTDLogLevel.Debug, error, null)
        } else {
            try {
                FirebaseApp.initializeApp(context, options)
            } catch (e: IllegalStateException) {
                // initialization failure is ignored
            }
        }
        return options
    }

    /**
     * Sends the queued events once analytics is ready, then clears the queue; before that the
     * queue is kept.
     */
    private fun flushTokensToSending() {
        // Each queued entry is a string; PushConverter reads its fields by key, and entries of any
        // other push type are skipped but still cleared.
        if (!EventsRouter.isInit()) return
        val jsonArray = PushBase.loadTokensToSending(context)
        var i = 0
        val arrayLen = jsonArray.length()
        while (i < arrayLen) {
            val entry = jsonArray.get(i)
            val pushType = PushConverter.getByKey(Keys.PushType, entry as String)
            val timestamp = PushConverter.getByKey(Keys.Timestamp, entry) as Long
            val messageId = PushConverter.getByKey(Keys.PushId, entry) as Int
            if (pushType == PushType.PushOpened.name) {
                val buttonId = PushConverter.getByKey(Keys.ButtonId, entry) as String?
                val isApiSource = PushConverter.getByKey(Keys.IsApiSource, entry) as Boolean
                val isPerformed = PushConverter.getByKey(Keys.IsPerformed, entry) as Boolean
                val isHidden = PushConverter.getByKey(Keys.IsHidden, entry) as Boolean
                EventsRouter.sendPushOpened(timestamp, messageId, buttonId)
                // Besides being sent, each opened event is recorded with the current time through
                // saveUsedToken.
                PushBase.saveUsedToken(
                    context,
                    System.currentTimeMillis(),
                    PushType.PushOpened,
                    messageId,
                    isApiSource,
                    isPerformed,
                    isHidden,
                    buttonId
                )
            } else if (pushType == PushType.PushReceived.name) {
                EventsRouter.sendPushReceived(timestamp, messageId)
            }
            i++
        }
        // The queue is cleared only after the loop has processed every entry.
        PushBase.clearTokensToSending(context)
    }
}
