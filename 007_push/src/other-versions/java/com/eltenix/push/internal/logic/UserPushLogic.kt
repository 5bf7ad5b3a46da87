/*
 * Tracks whether pushes are enabled, the device push token and one listener, and reports token
 * changes and opened or received pushes to the analytics router. initUserPushLogic loads the
 * persisted enabled flag, and startPushService asks the push service for a Firebase token, then
 * sends the token with that flag. Opened-push intents go to the system push logic when the router
 * is ready. Otherwise they are queued in PushBase and sent by sendSavedTokens, which does nothing
 * until the router is initialised. setPushListener replays the known token and the last stored
 * received and opened pushes, so a listener set late still gets them.
 */
package com.eltenix.push.internal.logic

import android.Manifest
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
import com.eltenix.push.internal.utils.PushConverter.PushType.PushOpened
import com.eltenix.push.internal.utils.PushConverter.PushType.PushReceived
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class UserPushLogic(
    private val context: Context,
    private val pushService: PushService,
    private val systemPushLogic: ISystemPushLogic
) : IUserPushLogic {
    /**
     * Stays null until setPushListener is called, so any earlier token result or registration
     * failure reaches no listener.
     */
    private var pushListener: DTDPushListener? = null
    /**
     * Set by the Firebase token callback or by the setter; while it is null, pushIsAllowed saves
     * the new state but reports nothing.
     */
    private var devicePushToken: String? = null
    /**
     * Starts as true and is replaced by the persisted value only when initUserPushLogic passes all
     * of its checks.
     */
    private var pushEnabled = true

    override fun getDevicePushToken() = devicePushToken
    override fun setDevicePushToken(devicePushToken: String?) {
        this.devicePushToken = devicePushToken
    }

    override fun initUserPushLogic(runByAnalytics: Boolean) {
        // When analytics started this module, the router must already be initialised; otherwise
        // the call only logs an error and pushEnabled keeps its current value.
        if (!EventsRouter.isInit && runByAnalytics) {
            EventsRouter.sendLog(
                DTDLogLevel.Error,
                "Do not use DTDMessaging module before initialize DTDAnalytics!",
                null
            )
            return
        }

        // If the Google services check fails, the persisted enabled state is not loaded.
        if (!pushService.checkGoogleServices()) return

        // The runtime notification permission exists only from API 33; a missing permission is
        // logged as a warning and initialisation still continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val postNotificationPermission = context.checkCallingOrSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!postNotificationPermission) {
                EventsRouter.sendLog(
                    DTDLogLevel.Warning,
                    "Notifications don't work. Permission android.permission.POST_NOTIFICATIONS is not granted.",
                    null
                )
            }
        }

        pushEnabled = PushBase.loadNotificationsState(context)
    }

    override fun getPushState(): Boolean = pushEnabled

    override fun pushIsAllowed(isAllowed: Boolean) {
        // Acts only on a change: if the flag is already true and true is passed, nothing is saved
        // or sent.
        if (pushEnabled != isAllowed) {
            pushEnabled = isAllowed
            PushBase.saveNotificationsState(context, isAllowed)
            val token = getDevicePushToken()
            if (token != null) {
                EventsRouter.sendPushToken(token, pushEnabled)
                // The local copy lets the null check smart-cast the mutable property; the listener
                // hears of success only when pushes are being enabled.
                val pushListener = pushListener
                if (pushEnabled && pushListener != null) {
                    pushListener.onPushServiceRegistrationSuccessful(token)
                }
            }
        }
    }

    override fun startPushService() {
        // The result is destructured into token and error, and each is handled on its own, so one
        // call can report both.
        pushService.obtainFireBaseToken { (token, error) ->
            if (token != null) {
                this.devicePushToken = token
                EventsRouter.sendPushToken(token, pushEnabled)
                pushListener?.onPushServiceRegistrationSuccessful(token)
            }
            if (error != null) {
                pushListener?.onPushServiceRegistrationFailed(error)
            }
        }

        // Runs right after the token is requested, not inside the callback, so it flushes only
        // events that were queued before.
        sendSavedTokens()
    }

    override fun setIntent(intent: Intent) {
        try {
            val message = DTDPushMessage(intent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE) as HashMap<String, String>)
            val buttonId: String? = intent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)
            // Removing the extras keeps a second call with the same intent from reporting the open
            // again; the missing extra then ends in the catch block and is logged.
            intent.removeExtra(ConfigData.MESSAGE_BUNDLE)
            intent.removeExtra(ConfigData.BUTTON_ID_BUNDLE)
            if (EventsRouter.isInit) {
                systemPushLogic.checkSavedData(context, message, buttonId)
            } else {
                // Before the router is ready, the open is queued as PushOpened with the current
                // time, for sendSavedTokens to send later.
                PushBase.saveTokensToSending(
                    context,
                    System.currentTimeMillis(),
                    PushOpened,
                    message.systemId,
                    message.isApiSource,
                    message.isPerformed,
                    message.isHidden,
                    buttonId
                )
            }
            // Runs in both branches; while the router is not ready it returns at once, so the
            // queued entry is kept.
            sendSavedTokens()
        } catch (ex: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, ConfigData.elteNixTag, ex)
        }
    }

    override fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener
        systemPushLogic.setPushListener(pushListener)
        val token = getDevicePushToken()
        // An empty token is treated like no token and is not reported.
        if (token != null && token.isNotEmpty()) {
            pushListener.onPushServiceRegistrationSuccessful(token)
        }
        val lastPushReceived = PushBase.loadLastPushReceived(context)
        if (lastPushReceived.message.isNotEmpty()) {
            pushListener.onPushNotificationReceived(lastPushReceived.message)
        }
        val lastPushOpen = PushBase.loadLastPushOpen(context)
        if (lastPushOpen.message.isNotEmpty()) {
            val message = DTDPushMessage(HashMap(lastPushOpen.message))
            lastPushOpen.actionType?.let {
                // Maps the stored action key back to the enum; an unknown key leaves actionType
                // null.
                message.actionType = ActionType.values().firstOrNull { a ->
                    a.key == it
                }
            }
            pushListener.onPushNotificationOpened(
                message,
                systemPushLogic.getClickedButton(
                    message,
                    lastPushOpen.actionId
                )
            )
        }
    }

    /**
     * Returns the options even when they are null, so the caller can tell that setup failed; on
     * null the listener is told and a debug log is written.
     */
    override fun initFirebaseOptions(firebaseData: FirebaseData): FirebaseOptions? {
        val options = pushService.loadFirebaseOptions(firebaseData)
        options?.let {
            try {
                // The IllegalStateException is swallowed, so a Firebase app that already exists
                // does not stop the push setup.
                FirebaseApp.initializeApp(context, it)
            } catch (ignore: IllegalStateException) {
            }
        } ?: run {
            val message = "FirebaseOptions is not correct. Push notification can't work."
            pushListener?.onPushServiceRegistrationFailed(message)
            EventsRouter.sendLog(DTDLogLevel.Debug, message, null)
        }
        return options
    }

    /**
     * Sends the queued events once analytics is initialised, then clears the queue; before that
     * the queue is kept.
     */
    fun sendSavedTokens() {
        if (!EventsRouter.isInit) return
        // Each queue entry is a string whose fields are read by key through PushConverter.
        val tokens = PushBase.loadTokensToSending(context)
        for (i in 0 until tokens.length()) {
            val data = tokens.get(i) as String
            val type = PushConverter.getByKey(PushConverter.Keys.PushType, data)
            // The casts expect every entry to hold a Long timestamp and an Int push id; a bad
            // entry throws and the clear below is never reached.
            val time = PushConverter.getByKey(PushConverter.Keys.Timestamp, data) as Long
            val id = PushConverter.getByKey(PushConverter.Keys.PushId, data) as Int
            if (type == PushOpened.name) {
                val isApi = PushConverter.getByKey(PushConverter.Keys.IsApiSource, data) as Boolean
                val isPerf = PushConverter.getByKey(PushConverter.Keys.IsPerformed, data) as Boolean
                val isHidden = PushConverter.getByKey(PushConverter.Keys.IsHidden, data) as Boolean
                val buttonId =
                    (PushConverter.getByKey(PushConverter.Keys.ButtonId, data) as String?).let {
                        // An empty stored button id means no button, so "" becomes null and "b1"
                        // stays "b1".
                        if (it == "") null else it
                    }
                EventsRouter.sendPushOpened(time, id, buttonId)
                // Records the open as used, with the time of sending rather than the original open
                // time.
                PushBase.saveUsedToken(
                    context,
                    System.currentTimeMillis(),
                    PushOpened,
                    id,
                    isApi,
                    isPerf,
                    isHidden,
                    buttonId
                )
            } else if (type == PushReceived.name) {
                EventsRouter.sendPushReceived(time, id)
            }
        }
        // Clears the whole queue after the loop, which drops entries whose type is neither
        // PushOpened nor PushReceived.
        PushBase.clearTokensToSending(context)
    }
}
