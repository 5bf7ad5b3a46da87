/*
 * Wraps the string key-value attributes of one received push message and turns selected keys into
 * the typed values a notification needs: title, sound URI, icon resource id, LED colour and
 * timings, action type, buttons and badge data. Each getter reads the shared attributes map
 * directly. Sound, action type and custom data are worked out once and kept in fields for later
 * calls. getActionString only returns a value after getActionType has run, because it reads the
 * cached action type. Reserved keys are held back from getData, so that map carries only the
 * sender's own payload.
 */
package com.eltenix.push.data;

import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eltenix.push.helper.ResourceResolver;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Representation of push message for Android
 */
public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Attribute keys that configure the notification itself; getData skips them, including the
     * three action keys taken from ActionType and the google.sent_time and google.message_id
     * metadata.
     */
    private static final HashSet<String> RESERVED_KEYS = new HashSet<>(
            Arrays.asList(
                    "_k",
                    "title",
                    "alert",
                    "icon",
                    "_largeIcon",
                    "sound",
                    "tag",
                    "color",
                    "priority",
                    "_interactive",
                    "_led",
                    "_onMs",
                    "_offMs",
                    "_banner",
                    "_banner_checksum",
                    "_h",
                    "collapse_key",
                    "_vibration",
                    "_api",
                    "_channel_id",
                    "badge",
                    "_badge_icon_type",
                    "_group",
                    ActionType.URL.getValue(),
                    ActionType.SHARE.getValue(),
                    ActionType.DEEPLINK.getValue(),
                    "google.sent_time",
                    "google.message_id"
            )
    );
    /**
     * Source of every getter; stored exactly as passed to the constructor, so later changes to the
     * caller's map show through.
     */
    private Map<String, String> attributes;
    /**
     * Filled by getData and reused only while it is non-empty.
     */
    private Map<String, String> dataCache;
    /**
     * Set by getActionType and read by getActionString.
     */
    private ActionType actionType;
    private boolean performed;
    /**
     * Transient, so it is dropped when the message is serialized into an Intent extra and rebuilt
     * by the next getSound call.
     */
    private transient Uri soundUri;

    public PushMessage(@NonNull Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * A missing key gives 0, but a non-numeric value lets parseInt throw NumberFormatException to
     * the caller.
     */
    public int getBadgeIconType() {
        if (this.attributes.get("_badge_icon_type") != null) {
            return Integer.parseInt(this.attributes.get("_badge_icon_type"));
        }
        return 0;
    }

    /**
     * A missing "_k" makes parseInt(null) throw NumberFormatException, which is caught, so absent
     * and non-numeric ids both give 0.
     */
    public int getSystemId() {
        int notificationId = 0;
        try {
            notificationId = Integer.parseInt(this.attributes.get("_k"));
        } catch (Exception e) {
        }
        return notificationId;
    }

    /**
     * Falls back to the app's "app_name" string resource, looked up by name in the app package; if
     * that lookup throws, the result stays null.
     */
    @Nullable
    public String getTitle(Context context) {
        String title = this.attributes.get("title");
        if (title == null) {
            try {
                Resources r = context.getResources();
                title = r.getText(r.getIdentifier("app_name", "string", context.getPackageName())).toString();
            } catch (Exception e) {
            }
        }
        return title;
    }

    @Nullable
    public String getBody() {
        return this.attributes.get("alert");
    }

    @Nullable
    public String getLargeIcon() {
        return this.attributes.get("_largeIcon");
    }

    @Nullable
    public String getGroup() {
        return this.attributes.get("_group");
    }

    /**
     * Once resolved, the URI is cached, so later calls ignore their context argument.
     */
    @Nullable
    public Uri getSound(Context context) {
        if (this.soundUri != null) return this.soundUri;

        String sound = this.attributes.get("sound");
        if (sound == null) return null;

        int resourceId = ResourceResolver.getResourceId(context, "raw", sound);
        if (resourceId == 0 || sound.equalsIgnoreCase("default")) {
            this.soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            this.soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
        }
        return this.soundUri;
    }

    @Nullable
    public String getSoundName() {
        return this.attributes.get("sound");
    }

    @Nullable
    public String getTag() {
        return this.attributes.get("tag");
    }

    @Nullable
    public String getColor() {
        return this.attributes.get("color");
    }

    @Nullable
    public String getBigPicture() {
        return this.attributes.get("_banner");
    }

    /**
     * Never returns null: a missing or empty checksum becomes "".
     */
    public String getBigPictureHash() {
        String bannerHash = this.attributes.get("_banner_checksum");
        if (bannerHash == null || bannerHash.equals("")) {
            return "";
        } else return bannerHash;
    }

    /**
     * When several action keys are present, URL wins over SHARE and SHARE over DEEPLINK. A found
     * type is cached; if none is present, the field stays null and the keys are checked again on
     * the next call.
     */
    @Nullable
    public ActionType getActionType() {
        if (this.actionType != null) return this.actionType;

        if (this.attributes.get(ActionType.URL.getValue()) != null) {
            this.actionType = ActionType.URL;
        } else if (this.attributes.get(ActionType.SHARE.getValue()) != null) {
            this.actionType = ActionType.SHARE;
        } else if (this.attributes.get(ActionType.DEEPLINK.getValue()) != null) {
            this.actionType = ActionType.DEEPLINK;
        }
        return this.actionType;
    }

    @Nullable
    public String getActionString() {
        // Without a prior getActionType call the field is still null, and this returns null even
        // when an action key exists.
        if (this.actionType == null) return null;

        return this.attributes.get(this.actionType.getValue());
    }

    /**
     * A named icon attribute takes priority over defaultIconId. Either id is then checked by
     * asking Resources for its name, and an id that has no name or makes the lookup throw becomes
     * 0.
     */
    public int getIcon(Context context, int defaultIconId) {
        String iconAttribute = this.attributes.get("icon");
        int iconId;
        if (iconAttribute != null) {
            iconId = ResourceResolver.getResourceId(context, "drawable", iconAttribute);
        } else {
            iconId = defaultIconId;
        }

        if (iconId != 0) {
            try {
                String iconName = context.getResources().getResourceName(iconId);
                if (iconName == null) {
                    iconId = 0;
                }
            } catch (Exception e) {
                iconId = 0;
            }
        }

        Log.d("TAG", "iconId " + iconId);

        // A zero from any earlier step falls through to ResourceResolver with a null name.
        if (iconId == 0) {
            iconId = ResourceResolver.getResourceId(context, "drawable", null);
        }

        return iconId;
    }

    public int getLed() {
        int ledInt;
        try {
            String ledString = this.attributes.get("_led");
            if (ledString == null) return 0;

            // The value is read as hex and the top byte is forced to FF for a fully opaque ARGB
            // colour, so "FF0000" becomes 0xFFFF0000. Eight-digit values above 7FFFFFFF overflow
            // parseInt and fall to 0 through the catch.
            ledInt = Integer.parseInt(ledString, 16) | 0xFF000000;
        } catch (Exception e) {
            e.printStackTrace();
            ledInt = 0;
        }
        return ledInt;
    }

    /**
     * A missing or non-numeric "_onMs" gives 1000 ms; getLedOffMs treats "_offMs" the same way.
     */
    public int getLedOnMs() {
        try {
            return Integer.parseInt(this.attributes.get("_onMs"));
        } catch (Exception e) {
            return 1000;
        }
    }

    public int getLedOffMs() {
        try {
            return Integer.parseInt(this.attributes.get("_offMs"));
        } catch (Exception e) {
            return 1000;
        }
    }

    public String getPriority() {
        return this.attributes.get("priority");
    }

    /**
     * Boolean.valueOf is true only for "true" in any case; a missing key gives false.
     */
    public boolean isHidden() {
        return Boolean.valueOf(this.attributes.get("_h"));
    }

    public Map<String, String> getData() {
        // The cache is reused only when non-empty, so a message whose keys are all reserved
        // rebuilds an empty map on every call. The returned map is the cache itself, so changes a
        // caller makes persist for later calls.
        if (this.dataCache != null && this.dataCache.size() > 0) return this.dataCache;

        this.dataCache = new HashMap<>();
        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            if (RESERVED_KEYS.contains(entry.getKey())) continue;

            this.dataCache.put(entry.getKey(), entry.getValue());
        }

        return this.dataCache;
    }

    /**
     * Expects "_interactive" to hold a JSON object whose "buttons" array lists the buttons. Each
     * entry is passed to ActionButton through optJSONObject, which yields null for entries that
     * are not objects. Any exception stops parsing and returns the buttons added so far; a missing
     * key gives an empty list.
     */
    public List<ActionButton> getActions() {
        String actionString = this.attributes.get("_interactive");
        List<ActionButton> actions = new ArrayList<>();
        if (actionString != null) {
            try {
                JSONArray buttonArray = null;
                JSONObject jsonObject = new JSONObject(actionString);
                buttonArray = jsonObject.optJSONArray("buttons");
                if (buttonArray != null) {
                    for (int index = 0; index < buttonArray.length(); index++) {
                        actions.add(new ActionButton(buttonArray.optJSONObject(index)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return actions;
    }

    @Override
    public String toString() {
        return this.attributes.toString();
    }

    /**
     * Only the exact, case-sensitive string "true" counts, unlike isHidden.
     */
    public boolean isApiSource() {
        Object isApi = this.attributes.get("_api");
        return !(isApi == null) && isApi.equals("true");
    }

    /**
     * Vibration is on when the key is absent; a present value turns it off unless it equals
     * "true", ignoring case.
     */
    public boolean isVibrationEnabled() {
        if (this.attributes.get("_vibration") != null) {
            return Boolean.valueOf(this.attributes.get("_vibration"));
        }
        return true;
    }

    public String getChannel() {
        return this.attributes.get("_channel_id");
    }

    /**
     * -1 marks an absent badge; a non-numeric value throws NumberFormatException.
     */
    public int getBadgeCount() {
        if (this.attributes.get("badge") != null) {
            return Integer.valueOf(this.attributes.get("badge"));
        }
        return -1;
    }


    /**
     * Sets a flag that is part of the serialized state; nothing in this class clears it again.
     */
    public void perform() {
        this.performed = true;
    }

    public boolean isPerformed() {
        return this.performed;
    }
}
