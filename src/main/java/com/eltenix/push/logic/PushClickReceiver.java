/*
 * Broadcast receiver for clicks on a push notification or one of its action buttons. It reads the
 * serialized PushMessage and optional button id from the intent, finds the matching ActionButton,
 * and opens the app unless that button is marked as a background action. It then reports the open
 * to PushManager, cancels the notification by its system id and closes the system dialogs.
 */
package com.eltenix.push.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.eltenix.push.PushManager;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;

public class PushClickReceiver extends BroadcastReceiver {

    public static final String TAG = "ActionButtonService";
    /**
     * Must match the action NotificationConfigurator sets on the button intents, and the package
     * is set there so the broadcast stays in-app.
     */
    public static final String ACTION_CLICK = "com.eltenix.android.push.CLICKED";

    private void launchApp(Context context, PushMessage message, ActionButton button) {
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing launcher activity at the top instead of
            // stacking a new copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String deepLink = resolveDeepLink(message, button);
            if (deepLink != null) {
                launchIntent.setData(Uri.parse(deepLink));
            }
            context.startActivity(launchIntent);
        }
    }

    /**
     * A clicked button decides alone: a button whose action is not DEEPLINK yields null even when
     * the message itself has a deep link; only body clicks fall back to the message's action.
     */
    private String resolveDeepLink(PushMessage message, ActionButton button) {
        if (button != null) {
            if (button.getActionType() == ActionType.DEEPLINK) {
                return button.getActionString();
            }
        } else {
            if (message.getActionType() == ActionType.DEEPLINK) {
                return message.getActionString();
            }
        }
        return null;
    }

    /**
     * Linear search by id; a null id or no match returns null, which callers treat as a click on
     * the notification body.
     */
    private ActionButton findButtonById(PushMessage message, String buttonId) {
        if (buttonId == null) {
            return null;
        }
        for (ActionButton b : message.getActions()) {
            if (b.getId().equals(buttonId)) {
                return b;
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = null;
        // Any failure reading the extra leaves message null, and the receiver then does nothing.
        try {
            message = (PushMessage) intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
        } catch (Exception e) {
        }

        if (message != null) {
            int id = message.getSystemId();
            String buttonId = intent.getStringExtra("com.eltenix.android.BUTTON_ID");
            ActionButton actionButton = findButtonById(message, buttonId);
            // Body clicks and foreground buttons open the app; background buttons only record the
            // open and dismiss the notification.
            if (actionButton == null || !actionButton.isBackground()) {
                launchApp(context, message, actionButton);
            }
            PushManager.getInstance().onPushOpened(context, message, buttonId);
            // Cancelling by the system id removes the notification explicitly, which a button
            // click's auto-cancel would not cover.
            NotificationManagerCompat.from(context).cancel(id);
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

}
