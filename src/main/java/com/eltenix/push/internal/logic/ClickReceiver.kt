/*
 * Handles the broadcast sent when a push notification or one of its buttons is tapped. It rebuilds
 * the message from the intent's serialized map, finds the tapped button by id, and on Android
 * versions before S opens the app itself unless the message or button is marked background. It
 * then runs the action through ActionExecutor, reports the click to PushClient, removes the
 * notification and, before S, closes the notification shade. Any exception is logged through
 * EventsRouter instead of being thrown.
 */
package com.eltenix.push.internal.logic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType

class ClickReceiver : BroadcastReceiver() {
    @Suppress("UNCHECKED_CAST")
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Without a message bundle there is nothing to act on, so the broadcast is ignored.
            val messageBundle = intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE") ?: return
            val pushMessage = DTDPushMessage(messageBundle as HashMap<String, String>)
            val systemId = pushMessage.systemId
            val buttonId = intent.getStringExtra("com.eltenix.android.BUTTON_ID")
            val actionButton = getClickedButton(pushMessage, buttonId)
            // When a button was tapped, only the button's background flag decides whether the app
            // opens, not the message's flag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (actionButton == null) {
                    if (!pushMessage.isBackground) launchApp(context, pushMessage, actionButton)
                } else if (!actionButton.isBackground) {
                    launchApp(context, pushMessage, actionButton)
                }
            }
            ActionExecutor(context).executeAction(pushMessage, actionButton)
            // The raw button id is reported even when it matched no button in the message.
            PushClient.getInstance(context).onPushClicked(pushMessage, buttonId)
            //Remove from statusBar
            val notificationManager = NotificationManagerCompat.from(context)
            // The notification is cancelled by the message's systemId, which has to match the id
            // it was posted with.
            notificationManager.cancel(systemId)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Closing the system dialogs collapses the notification shade so that the opened
                // app can be seen.
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "onReceive", e)
        }
    }

    fun launchApp(context: Context, pushMessage: DTDPushMessage, actionButton: DTDActionButton?) {
        // When the package has no launch activity, nothing is started and the deep link is
        // dropped.
        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val deepLink = getDeepLink(pushMessage, actionButton)
            // A deep link is passed to the launched activity as the intent's data URI.
            deepLink?.let { launchIntent.data = Uri.parse(it) }
            context.startActivity(launchIntent)
        }
    }

    companion object {
        const val ACTION_CLICK = "com.eltenix.android.push.CLICKED"

        /**
         * A tapped button always decides on its own: a button of any other type gives null and
         * does not fall back to the message's deep link.
         */
        internal fun getDeepLink(pushMessage: DTDPushMessage, actionButton: DTDActionButton?): String? {
            if (actionButton != null) {
                if (actionButton.actionType == ActionType.DEEPLINK) return actionButton.actionString
            } else if (pushMessage.actionType == ActionType.DEEPLINK) {
                return pushMessage.actionString
            }
            return null
        }

        internal fun getClickedButton(pushMessage: DTDPushMessage, buttonId: String?): DTDActionButton? {
            if (buttonId == null) return null
            // When several buttons share the same id, the first one in the actions list wins.
            for (actionButton in pushMessage.actions) if (actionButton.id == buttonId) return actionButton
            return null
        }
    }
}
