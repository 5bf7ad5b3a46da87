/*
 * Action button of a push notification built from its JSON description. The constructor reads id,
 * icon, text and activation mode, then picks an action type from whichever action key is present
 * and stores that key's string as the action target. PushClickReceiver and
 * NotificationConfigurator read these values to build and handle the button.
 */
package com.eltenix.push.logic.notification;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionButton {
    private String id;
    private String icon;
    private String text;
    private ActionType actionType;
    private String actionString;
    private String activationMode;

    public ActionButton(JSONObject json) {
        try {
            id = json.optString("id");
            icon = json.optString("icon");
            text = json.optString("text");
            activationMode = json.optString("activationMode");

            // Keys are checked in order URL, SHARE, DEEPLINK; if several are present the first
            // found wins.
            if (json.has(ActionType.URL.getValue())) {
                actionType = ActionType.URL;
            } else if (json.has(ActionType.SHARE.getValue())) {
                actionType = ActionType.SHARE;
            } else if (json.has(ActionType.DEEPLINK.getValue())) {
                actionType = ActionType.DEEPLINK;
            }

            // With none of the keys, actionType and actionString both stay null.
            if (actionType != null) {
                actionString = json.getString(actionType.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getActionString() {
        return actionString;
    }

    public boolean isBackground() {
        // optString returns "" for a missing key, so a button without activationMode is not
        // background; the match ignores case.
        return activationMode.equalsIgnoreCase("background");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ActionButton{");
        sb.append("id='").append(id).append('\'');
        sb.append(", icon='").append(icon).append('\'');
        sb.append(", text='").append(text).append('\'');
        sb.append(", actionType=").append(actionType);
        sb.append(", actionString='").append(actionString).append('\'');
        sb.append(", activationMode=").append(activationMode);
        sb.append('}');
        return sb.toString();
    }
}
