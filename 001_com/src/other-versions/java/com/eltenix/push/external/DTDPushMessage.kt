/*
 * Wraps the string map of one received push message and turns its entries into typed notification
 * settings, each with a fallback when a key is missing or cannot be parsed. Most getters read a
 * single key from data on every call. getSound, getActionType and getData cache their first result
 * in fields, so later calls return that value. getActionString reads the cached action type, so it
 * returns null until getActionType has run. The object is Serializable, but the resolved sound Uri
 * is transient and is resolved again after deserialization.
 */
package com.eltenix.push.external

import android.content.ContentResolver
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.utils.ResourceUtils
import java.io.Serializable
import org.json.JSONObject

class DTDPushMessage(
    private val data: HashMap<String, String>
) : Serializable {
    /**
     * Starts false and changes only through perform(). Nothing here ever resets it.
     */
    var isPerformed = false
        private set

    private var customPayload: MutableMap<String, String>? = null

    /**
     * Transient, so a deserialized message has a null sound and getSound rebuilds it from the
     * Context.
     */
    @Transient
    private var sound: Uri? = null

    private var actionType: ActionType? = null

    /**
     * A missing key gives 0.
     */
    val badgeIconType: Int
        get() = data[MESSAGE_BADGE_ICON_TYPE]?.toInt() ?: 0

    val systemId: Int
        get() = try {
            // A missing id makes !! throw, and a non-numeric id makes valueOf throw. Both are
            // caught on the next line and give 0.
            Integer.valueOf(data[MESSAGE_ID]!!)
        } catch (e: Exception) {
            0
        }

    fun getTitle(context: Context): String? {
        // With no title key, this falls back to the app's "app_name" string resource, looked up by
        // name. It returns null if that lookup throws.
        return data[MESSAGE_TITLE] ?: try {
            context.resources.getText(
                context.resources.getIdentifier(
                    "app_name",
                    "string",
                    context.packageName
                )
            ).toString()
        } catch (e: Exception) {
            null
        }
    }

    fun getBody(): String? {
        return data[MESSAGE_BODY]
    }

    fun getLargeIcon(): String? {
        return data[MESSAGE_LARGE_ICON]
    }

    fun getGroup(): String? {
        return data[MESSAGE_GROUP]
    }

    fun getSound(context: Context): Uri? {
        // Returns the cached Uri, so the raw resource is looked up at most once per instance while
        // a result exists.
        if (sound != null) return sound

        val soundName = data[MESSAGE_SOUND] ?: return null

        val soundResId = ResourceUtils.getApplicationResourceId(
            context,
            "raw",
            soundName
        )

        sound = if (soundResId == 0 || soundName.equals("default", ignoreCase = true)) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } else {
            Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.packageName + "/" + soundResId
            )
        }
        return sound
    }

    fun getSoundName(): String? {
        return data[MESSAGE_SOUND]
    }

    fun getTag(): String? {
        return data[MESSAGE_TAG]
    }

    fun getColor(): String? {
        return data[MESSAGE_COLOR]
    }

    fun getBigPicture(): String? {
        return data[MESSAGE_BANNER]
    }

    fun getBigPictureHash(): String {
        val hash = data[MESSAGE_BANNER_CHECKSUM]
        // Returns an empty string for a missing or empty checksum, never null.
        return hash.takeIf { !it.isNullOrEmpty() } ?: ""
    }

    fun getActionType(): ActionType? {
        if (actionType != null) {
            return actionType
        }
        // Precedence is URL, then SHARE, then DEEPLINK, so a message carrying both a URL and a
        // deeplink key is treated as URL. APP is chosen when none of these keys is present.
        val type = when {
            data[ActionType.URL.getKey()] != null -> ActionType.URL
            data[ActionType.SHARE.getKey()] != null -> ActionType.SHARE
            data[ActionType.DEEPLINK.getKey()] != null -> ActionType.DEEPLINK
            else -> ActionType.APP
        }
        actionType = type
        return actionType
    }

    fun getActionString(): String? {
        // Uses only the cached field, not getActionType, so the result depends on getActionType
        // having been called first.
        return actionType?.let {
            data[it.getKey()]
        }
    }

    fun getIcon(context: Context, userIcon: Int): Int {
        var icon = userIcon

        val iconName = data[MESSAGE_ICON]
        if (iconName != null) {
            // A named drawable in the message replaces the caller's userIcon. An unknown name
            // gives whatever id the lookup returns.
            icon = ResourceUtils.getApplicationResourceId(context, "drawable", iconName)
        }

        icon = try {
            // getResourceName throws for an id that does not exist, so any icon that is not a real
            // resource becomes 0.
            val resourceName = context.resources.getResourceName(icon)
            if (resourceName == null) 0 else icon
        } catch (e: Exception) {
            0
        }
        Log.d("|ElteNix messaging|", "iconId $icon")

        // When no usable icon remains, falls back to a drawable lookup with a null name.
        return if (icon == 0) ResourceUtils.getApplicationResourceId(
            context,
            "drawable",
            null
        ) else icon
    }

    fun getLed(): Int {
        return try {
            data[MESSAGE_LED]?.let {
                // Parses the value as hex and forces the alpha byte to 0xFF, so "FF0000" gives
                // 0xFFFF0000. This return leaves getLed directly; the 0 below is reached only when
                // the key is missing.
                return Integer.valueOf(it, 16).toInt().or(-0x1000000)
            }
            0
        } catch (e: Exception) {
            e.printStackTrace()
            // Unparsable hex is logged and gives 0, the same as a missing key.
            0
        }
    }

    fun getLedOnMs(): Int {
        return try {
            // A missing or non-numeric value falls back to 1000 ms. The off duration below does
            // the same.
            Integer.valueOf(data[MESSAGE_ON_MS]!!)
        } catch (e: Exception) {
            1000
        }
    }

    fun getLedOffMs(): Int {
        return try {
            Integer.valueOf(data[MESSAGE_OFF_MS]!!)
        } catch (e: Exception) {
            1000
        }
    }

    fun getPriority(): String? {
        return data[MESSAGE_PRIORITY]
    }

    fun isHidden(): Boolean {
        // True only for "true" in any case. A missing key parses as false.
        return java.lang.Boolean.parseBoolean(data[MESSAGE_HIDDEN])
    }

    fun isBackground(): Boolean {
        // The nullable equals returns false for a missing key, so a message is foreground unless
        // it says otherwise.
        return data[ACTIVATION_MODE].equals("background", ignoreCase = true)
    }

    fun getData(): Map<String, String> {
        // The cache is reused only when it is non-empty. A message whose keys are all excluded
        // rebuilds an empty map on every call.
        if (customPayload != null && customPayload!!.size > 0) return customPayload!!

        val payload = HashMap<String, String>()
        customPayload = payload
        for ((key, value) in data) {
            if (!excludeKeys.contains(key)) {
                // Copies only keys that no dedicated getter or transport field claims, leaving the
                // sender's custom payload.
                payload[key] = value
            }
        }

        return payload
    }

    /**
     * Reparses the JSON on every call. If parsing fails partway, the error is logged and the
     * buttons already added are returned.
     */
    fun getActions(): List<DTDActionButton> {
        val actionsString = data[MESSAGE_ACTIONS]
        val actionsList: MutableList<DTDActionButton> = ArrayList()
        if (actionsString != null) {
            try {
                val json = JSONObject(actionsString)
                val array = json.optJSONArray("buttons")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val elem = array.optJSONObject(i)
                        val action = DTDActionButton(elem)
                        actionsList.add(action)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return actionsList
    }

    override fun toString(): String {
        return data.toString()
    }

    internal val allPushData: HashMap<String, String>
        //non public api; use for internal lib need only
        get() = data

    val isApiSource: Boolean
        get() = data[MESSAGE_API] == "true"

    val isVibrationEnabled: Boolean
        get() = if (data[MESSAGE_VIBRATION] != null) {
            // toBoolean accepts "true" in any case. Vibration stays on when the key is absent.
            data[MESSAGE_VIBRATION].toBoolean()
        } else {
            true
        }

    fun getChannel(): String? {
        return data[MESSAGE_CHANNEL]
    }

    val badgeCount: Int
        get() {
            // -1 stands for "no badge count sent", as distinct from an explicit 0.
            return if (data[MESSAGE_BADGES] != null) {
                Integer.parseInt(data[MESSAGE_BADGES]!!)
            } else {
                -1
            }
        }

    fun perform() {
        isPerformed = true
    }

    companion object {
        /**
         * Fixes the serialized form's version so stored instances of this class can still be read.
         */
        private const val serialVersionUID = 1L

        private const val MESSAGE_ID = "_k"
        private const val MESSAGE_TITLE = "title"
        private const val MESSAGE_BODY = "alert"
        private const val MESSAGE_ICON = "icon"
        private const val MESSAGE_LARGE_ICON = "_largeIcon"
        private const val MESSAGE_SOUND = "sound"
        private const val MESSAGE_TAG = "tag"
        private const val MESSAGE_COLOR = "color"
        private const val MESSAGE_PRIORITY = "priority"
        private const val MESSAGE_ACTIONS = "_interactive"
        private const val MESSAGE_LED = "_led"
        private const val MESSAGE_ON_MS = "_onMs"
        private const val MESSAGE_OFF_MS = "_offMs"
        private const val MESSAGE_BANNER = "_banner"
        private const val MESSAGE_BANNER_CHECKSUM = "_banner_checksum"
        private const val MESSAGE_HIDDEN = "_h"
        private const val MESSAGE_COLLAPSE = "collapse_key"
        private const val MESSAGE_API = "_api"
        private const val MESSAGE_VIBRATION = "_vibration"
        private const val MESSAGE_CHANNEL = "_channel_id"
        private const val ACTIVATION_MODE = "activationMode"
        private const val MESSAGE_BADGES = "badge"
        private const val MESSAGE_BADGE_ICON_TYPE = "_badge_icon_type"
        private const val MESSAGE_GROUP = "_group"
        /**
         * Keys hidden from getData: those read by the getters above, the collapse key, the three
         * action keys and two google transport keys.
         */
        private val excludeKeys = HashSet(
            listOf(
                MESSAGE_ID,
                MESSAGE_TITLE,
                MESSAGE_BODY,
                MESSAGE_ICON,
                MESSAGE_LARGE_ICON,
                MESSAGE_SOUND,
                MESSAGE_TAG,
                MESSAGE_COLOR,
                MESSAGE_PRIORITY,
                MESSAGE_ACTIONS,
                MESSAGE_LED,
                MESSAGE_ON_MS,
                MESSAGE_OFF_MS,
                MESSAGE_BANNER,
                MESSAGE_BANNER_CHECKSUM,
                MESSAGE_HIDDEN,
                MESSAGE_COLLAPSE,
                MESSAGE_VIBRATION,
                MESSAGE_API,
                MESSAGE_CHANNEL,
                ACTIVATION_MODE,
                MESSAGE_BADGES,
                MESSAGE_BADGE_ICON_TYPE,
                MESSAGE_GROUP,
                ActionType.URL.getKey(),
                ActionType.SHARE.getKey(),
                ActionType.DEEPLINK.getKey(),
                "google.sent_time",
                "google.message_id"
            )
        )
    }
}
