/*
 * Wraps the string map of one incoming push and turns its reserved keys into notification
 * settings: title, text, icons, sound, LED, badge, channel, click action and action buttons.
 * Getters read the map on demand; a missing or unparsable key yields a fixed default such as 0,
 * 1000, -1 or null. getSound, getActionType and getData cache their result in fields, so later
 * calls reuse the first answer. getActionString reads that cached action type, so it only returns
 * a value after getActionType has run. Keys not in the reserved set pass through getData as the
 * app's own payload.
 */
package com.eltenix.push.data;

import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.support.ResourceLookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keys consumed by the notification itself or added by the transport; getData leaves every one
     * of these out of the custom payload.
     */
    private static final HashSet<String> RESERVED_KEYS = new HashSet<>(Arrays.asList(
            "_k", "title", "alert", "icon", "_largeIcon", "sound", "tag", "color", "priority",
            "_interactive", "_led", "_onMs", "_offMs", "_banner", "_h",
            "collapse_key", "_vibration", "_api", "_channel_id", "badge", "_badge_icon_type",
            ActionType.URL.getCode(), ActionType.SHARE.getCode(), ActionType.DEEPLINK.getCode(),
            "google.sent_time", "google.message_id"));

    private Map<String, String> data;
    private ActionType actionType;
    /**
     * Transient, so after the message is serialized into an intent and read back it is null and
     * getSound resolves it again.
     */
    private transient Uri soundUri;

    private Map<String, String> customData;

    public PushMessage(@NonNull Map<String, String> data) {
        this.data = data;
    }

	public int getBadgeIconType() {
		// A present but non-numeric value makes parseInt throw NumberFormatException; only an
		// absent key gives 0.
		if (data.get("_badge_icon_type") != null)
			return Integer.parseInt(data.get("_badge_icon_type"));

		return 0;
	}

	public int getSystemId() {
        try {
            // A missing or non-numeric "_k" is caught and gives 0, so such messages all share id 0
            // when posted.
            return Integer.parseInt(data.get("_k"));
        } catch (Exception ex) {
            return 0;
        }
    }

    @Nullable
    public String getTitle(Context context) {
        String title = data.get("title");
        // Without a "title" key, the app's "app_name" string resource is used; if that lookup
        // fails, null is returned.
        if (title == null) {
            try {
                Resources appR = context.getResources();
                title = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName())).toString();
            } catch (Exception ignored) {
            }
        }
        return title;
    }

    @Nullable
    public String getBody() {
        return data.get("alert");
    }

    @Nullable
    public String getLargeIcon() {
        return data.get("_largeIcon");
    }

    @Nullable
    public Uri getSound(Context context) {
        if (soundUri != null) {
            return soundUri;
        }
        String soundName = data.get("sound");
        if (soundName == null) {
            return null;
        }
        int resId = ResourceLookup.getResourceId(context, "raw", soundName);
        // A name with no raw resource (id 0), or the name "default" in any letter case, selects
        // the system's default notification sound.
        if (resId == 0 || soundName.equalsIgnoreCase("default")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        }
        return soundUri;
    }

    @Nullable
    public String getTag() {
        return data.get("tag");
    }

    @Nullable
    public String getColor() {
        return data.get("color");
    }

    @Nullable
    public String getBigPicture() {
        return data.get("_banner");
    }

    @Nullable
    public ActionType getActionType() {
        if (actionType != null) {
            return actionType;
        }

        // Checked in a fixed order, so a message with both URL and deeplink keys resolves to URL.
        if (data.get(ActionType.URL.getCode()) != null) {
            actionType = ActionType.URL;
        } else if (data.get(ActionType.SHARE.getCode()) != null) {
            actionType = ActionType.SHARE;
        } else if (data.get(ActionType.DEEPLINK.getCode()) != null) {
            actionType = ActionType.DEEPLINK;
        }
        return actionType;
    }

    @Nullable
    public String getActionString() {
        // Reads only the field cached by getActionType; before that call it returns null even when
        // an action key is present.
        if (actionType == null) {
            return null;
        }
        return data.get(actionType.getCode());
    }

    public int getIcon(Context context, int userIcon) {
        String iconString = data.get("icon");
        int iconId;
        if (iconString != null) {
            iconId = ResourceLookup.getResourceId(context,"drawable", iconString);
        } else {
            iconId = userIcon;
        }
        // An unknown icon name, or a userIcon of 0, falls back to a lookup with no name.
        if (iconId == 0) {
            iconId = ResourceLookup.getResourceId(context,"drawable", null);
        }
        return iconId;
    }

    public int getLed() {
        try {
            String led = data.get("_led");
            if (led == null) {
                return 0;
            }
            // The hex colour gets full alpha forced on: "ff0000" parses to 0x00ff0000 and becomes
            // 0xffff0000; a bad value is logged and gives 0.
            return 0xff000000 | Integer.parseInt(led, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public int getLedOnMs() {
        try {
            return Integer.parseInt(data.get("_onMs"));
        } catch (Exception ex) {
            // Absent or non-numeric durations fall back to 1000 ms.
            return 1000;
        }
    }

    public int getLedOffMs() {
        try {
            return Integer.parseInt(data.get("_offMs"));
        } catch (Exception ex) {
            return 1000;
        }
    }

    public String getPriority() {
        return data.get("priority");
    }

    public boolean isHidden() {
        // Boolean.valueOf gives true only for "true" in any letter case; absent or other text
        // gives false.
        return Boolean.valueOf(data.get("_h"));
    }

    public Map<String, String> getData() {
        // The cache is reused only when non-empty, so a message whose keys are all reserved
        // rebuilds the empty map on each call.
        if (customData != null && customData.size() > 0) {
            return customData;
        }
        customData = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!RESERVED_KEYS.contains(entry.getKey())) {
                customData.put(entry.getKey(), entry.getValue());
            }
        }
        return customData;
    }

    public List<ActionButton> getActions() {
        String categoryPayload = data.get("_interactive");
        List<ActionButton> actions = new ArrayList();
        if (categoryPayload != null) {
            try {
                JSONObject category = new JSONObject(categoryPayload);
                JSONArray actionButtons = category.optJSONArray("buttons");
                if (actionButtons != null) {
                    for (int i = 0; i < actionButtons.length(); i++) {
                        // Each entry of the "buttons" array becomes one ActionButton; invalid JSON
                        // is logged and yields the buttons added before the failure, or an empty
                        // list.
                        actions.add(new ActionButton(actionButtons.optJSONObject(i)));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return actions;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public boolean isApiSource() {
        Object api = data.get("_api");
        // Unlike isHidden, only the exact lower-case string "true" counts.
        return api != null && api.equals("true");
    }

    public boolean isVibrationEnabled() {
        // Vibration stays on unless "_vibration" is present and not "true".
        if (data.get("_vibration") != null)
            return Boolean.valueOf(data.get("_vibration"));

        return true;
    }

    public String getChannel() {
        return data.get("_channel_id");
    }

    public int getBadgeCount() {
        // -1 means no badge count was sent; a non-numeric value throws NumberFormatException.
        if (data.get("badge") != null)
            return Integer.valueOf(data.get("badge"));

        return -1;
    }
}
