/*
 * Carries out the action attached to an opened push notification by starting an activity.
 * handleAction uses the clicked button's action, or the message's own action when no button was
 * clicked. performAction then sends URL to a view intent and SHARE to a plain-text send intent.
 * Any other action does nothing.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;

public class PushActionHandler {

    private final Context context;

    PushActionHandler(Context context) {
        this.context = context;
    }

    void handleAction(PushMessage message, ActionButton button) {
        if (button != null) {
            performAction(context, button.getActionType(), button.getActionString());
        } else {
            performAction(context, message.getActionType(), message.getActionString());
        }
    }

    private void performAction(Context context, ActionType action, String actionString) {
        // A null action type does nothing, and so does a null action string, because each helper
        // checks it.
        if (action == null) return;

        // An exception from starting the activity, such as no app able to handle the intent, is
        // printed and swallowed, so opening a push does not throw to the caller.
        try {
            switch (action) {
                case URL:
                    openUrl(context, actionString);
                    break;
                case SHARE:
                    shareText(context, actionString);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openUrl(Context context, String url) {
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the stored context may not be an Activity, and Android
            // requires that flag to start an activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    private void shareText(Context context, String text) {
        if (text != null) {
            Intent sendIntent = new Intent();
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            context.startActivity(sendIntent);
        }
    }
}
