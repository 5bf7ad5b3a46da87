/*
 * Parses one notification action button from JSON: id, icon, text and activation mode as strings.
 * It adds at most one action kind, chosen by which code key is present, checking URL first, then
 * share, then deeplink. The value under that key becomes the action string.
 */
package com.eltenix.push.logic.notification;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ActionButton {
    private String id;
    private String icon;
    private String text;
    private ActionType actionType;
    private String actionString;
    private String activationMode;

    public ActionButton(JSONObject obj) {
        try {
            // optString gives an empty string, not null, for an absent key, so isBackground can
            // call equalsIgnoreCase without the key present.
            id = obj.optString("id");
            icon = obj.optString("icon");
            text = obj.optString("text");
            activationMode = obj.optString("activationMode");

            // If several codes are present, the earlier check wins: an object with both _u and _d
            // becomes URL.
            if (obj.has(ActionType.URL.getCode())) {
                actionType = ActionType.URL;
            } else if (obj.has(ActionType.SHARE.getCode())) {
                actionType = ActionType.SHARE;
            } else if (obj.has(ActionType.DEEPLINK.getCode())) {
                actionType = ActionType.DEEPLINK;
            }

            if (actionType != null) {
                actionString = obj.getString(actionType.getCode());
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
        // The match ignores case, so "Background" counts; any other value, including empty,
        // returns false.
        return activationMode.equalsIgnoreCase("background");
    }

    @Override
    public String toString() {
        return "ActionButton{" +
                "id='" + id + '\'' +
                ", icon='" + icon + '\'' +
                ", text='" + text + '\'' +
                ", actionType=" + actionType +
                ", actionString='" + actionString + '\'' +
                ", activationMode=" + activationMode +
                '}';
    }
}
