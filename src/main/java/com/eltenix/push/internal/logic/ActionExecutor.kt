/*
 * Turns the action of a tapped push, or of the tapped button on it, into an activity start.
 * executeAction picks which action applies and passes it to dispatchAction, which builds and
 * starts a view intent for URL actions or a plain-text send intent for SHARE actions.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType

internal class ActionExecutor(val context: Context) {

    /**
     * A clicked button's action fully replaces the message's own action, even when the button's
     * type or string is null.
     */
    fun executeAction(pushMessage: DTDPushMessage, actionButton: DTDActionButton?) {
        if (actionButton != null)  {
            dispatchAction(context, actionButton.actionType, actionButton.actionString)
        } else {
            dispatchAction(context, pushMessage.actionType, pushMessage.actionString)
        }
    }

    fun dispatchAction(context: Context, type: ActionType?, actionString: String?) {
        // A missing type or a missing action string means there is nothing to start, so the method
        // returns quietly.
        if (type == null) return
        try {
            when (type) {
                ActionType.URL -> {
                    var url = actionString ?: return
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        url = "http://$url"
                    }
                    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // NEW_TASK is needed because the context here can be a receiver's context
                    // rather than an activity.
                    viewIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(viewIntent)
                }
                ActionType.SHARE -> {
                    actionString ?: return
                    val shareIntent = Intent()
                    shareIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_TEXT, actionString)
                    shareIntent.type = "text/plain"
                    context.startActivity(shareIntent)
                }
                else -> {}
            }
        } catch (e: Exception) {
            // Failures such as no installed app able to handle the intent are printed and not
            // thrown, so the click handling that follows still runs.
            e.printStackTrace()
        }
    }
}
