/*
 * Handles clicks on push notifications and their action buttons. The broadcast carries the
 * serialized PushMessage and, for a button, its id. The receiver finds the matching button and
 * launches the app unless that button is in background mode. It then reports the click to
 * PushClient, cancels the notification by its system id and closes the notification shade.
 */
package com.eltenix.push.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;

import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;

public class PushClickReceiver extends BroadcastReceiver {
    /**
     * This is the intent action that NotificationConfigurator puts on each button's PendingIntent.
     */
    public static final String ACTION_CLICK = "com.eltenix.android.push.CLICKED";
    public static final String TAG = "ActionButtonService";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = null;
        // Any failure reading or casting the extra leaves message null, and the broadcast is then
        // ignored.
        try {
            message = (PushMessage) intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
        } catch (Exception e) {}

        if (message != null) {
            int id = message.getSystemId();
            String buttonId = intent.getStringExtra("com.eltenix.android.BUTTON_ID");
            ActionButton button = findButton(message, buttonId);

            // The app opens for a body tap with no button, and for any button not in background
            // mode.
            if (!(button != null && button.isBackground())) {
                launchApp(context, message, button);
            }

            // buttonId may be null here, for a tap that names no button.
            PushClient.getInstance().handleMessage(context, message, buttonId);
            NotificationManagerCompat.from(context).cancel(id);
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    private void launchApp(Context context, PushMessage message, ActionButton button) {
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null if the package has no launcher activity; then
        // nothing is launched.
        Intent pI = pm.getLaunchIntentForPackage(context.getPackageName());
        if (pI == null) return;

        // SINGLE_TOP with CLEAR_TOP reuses a running instance of the launch activity instead of
        // stacking a new one.
        pI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A deep link becomes the intent data; without one, the plain launcher activity is
        // started.
        String deepLink = resolveDeepLink(message, button);

        if (deepLink != null) {
            pI.setData(Uri.parse(deepLink));
        }
        context.startActivity(pI);
    }

    /**
     * A found button decides alone: a button whose type is not DEEPLINK yields null, even if the
     * message itself has a deep link.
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

    private ActionButton findButton(PushMessage message, String buttonId) {
        if (buttonId == null) {
            return null;
        }

        // Matching is linear on id; an unknown id returns null, so launch and deep link treat it
        // like a body tap.
        for (ActionButton button : message.getActions()) {
            if (button.getId().equals(buttonId)) {
                return button;
            }
        }

        return null;
    }
}
