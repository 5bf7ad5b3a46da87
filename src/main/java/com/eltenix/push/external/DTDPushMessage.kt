/*
 * Wraps a raw key-value push payload and turns its service keys into typed notification settings
 * such as title, icon, sound, LED, badge, priority and action buttons. The action type is resolved
 * in init and cached; the sound Uri and the custom payload are also cached after their first
 * computation. Several getters fall back to fixed defaults when a key is missing or unparsable.
 * getData returns every key not in excludeKeys, while allPushData exposes the whole map. The sound
 * field is transient, so after deserialization it is resolved again on demand.
 */
package com.eltenix.push.external

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.utils.ConfigData
import com.eltenix.push.internal.utils.ResourceUtils
import java.io.Serializable
import org.json.JSONObject

class DTDPushMessage(private val data: HashMap<String, String>) : Serializable {

    /**
     * Cached by getActionType; because it is internal, code in this module can overwrite it, and
     * actionString then reads the new type's key.
     */
    internal var actionType: ActionType? = null

    init {
        // Resolved at once, so callers reading actionType see the message's action.
        getActionType()
    }

    /**
     * Keys are checked in the order URL, SHARE, DEEPLINK, falling back to APP, so a payload
     * holding both a deeplink and a URL key resolves to URL.
     */
    fun getActionType(): ActionType? {
        actionType?.let { return it }
        actionType = when {
            data[ActionType.URL.key]      != null -> ActionType.URL
            data[ActionType.SHARE.key]    != null -> ActionType.SHARE
            data[ActionType.DEEPLINK.key] != null -> ActionType.DEEPLINK
            else                                  -> ActionType.APP
        }
        return actionType
    }

    /**
     * Set only through perform(); nothing in this class resets it.
     */
    var isPerformed: Boolean = false
        private set

    @Transient
    private var sound: Uri? = null
    private var customPayload: HashMap<String, String>? = null

    /**
     * The payload title wins; otherwise the app_name string resource is looked up by name, and any
     * failure in that lookup yields null.
     */
    fun getTitle(context: Context): String? {
        return data[MESSAGE_TITLE] ?: try {
            val resources = context.resources
            resources.getText(resources.getIdentifier("app_name", "string", context.packageName)).toString()
        } catch (e: Exception) {
            null
        }
    }

    val body: String?
        get() = data[MESSAGE_BODY]

    val largeIcon: String?
        get() = data[MESSAGE_LARGE_ICON]

    val badgeIconType: Int
        get() {
            val badgeIconType = data[MESSAGE_BADGE_ICON_TYPE]
            // A missing key gives 0; a non-numeric value makes toInt throw, as nothing here
            // catches it.
            return badgeIconType?.toInt() ?: 0
        }

    val group: String?
        get() = data[MESSAGE_GROUP]

    fun getSound(context: Context): Uri? {
        sound?.let { return it }
        // No sound key returns null without caching, so the lookup repeats on each call.
        val sound = data[MESSAGE_SOUND] ?: return null

        //check the resource availability on the client
        val soundResId = ResourceUtils.getApplicationResourceId(context, "raw", sound)
        // The default notification sound is used when the name is "default" in any case or no raw
        // resource of that name exists (id 0); otherwise the Uri points at the raw resource id.
        this.sound = if (soundResId == 0 || sound.equals("default", ignoreCase = true)) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } else {
            Uri.parse("android.resource://${context.packageName}/$soundResId")
        }
        return this.sound
    }

    val soundName: String?
        get() = data[MESSAGE_SOUND]

    val tag: String?
        get() = data[MESSAGE_TAG]

    val color: String?
        get() = data[MESSAGE_COLOR]

    val bigPicture: String?
        get() = data[MESSAGE_BANNER]

    val bigPictureHash: String
        get() {
            val checksum = data[MESSAGE_BANNER_CHECKSUM]
            // Missing and empty checksums both give an empty string, so callers never get null.
            return if (checksum == null || checksum == "") "" else checksum
        }

    /**
     * Null when the message holds no value under its action type's key.
     */
    val actionString: String?
        get() = actionType?.let { data[it.key] }

    /**
     * defaultDrawable is used only when the payload has no icon key; a named icon that cannot be
     * found ends up as 0 and then takes the ResourceUtils fallback with a null name.
     */
    fun getIcon(context: Context, defaultDrawable: Int): Int {
        var iconId = defaultDrawable
        val iconName = data[MESSAGE_ICON]
        if (iconName != null) {
            iconId = ResourceUtils.getApplicationResourceId(context, "drawable", iconName)
        }
        var iconResourceName: String? = null
        try {
            // getResourceName throws for ids with no resource, including 0; the catch leaves the
            // name null, which forces the fallback below.
            iconResourceName = context.resources.getResourceName(iconId)
        } catch (ignored: Exception) {
        }
        if (iconResourceName == null) {
            iconId = 0
        }
        Log.d(ConfigData.elteNixTag, "iconId $iconId")
        if (iconId == 0) {
            iconId = ResourceUtils.getApplicationResourceId(context, "drawable", null)
        }
        return iconId
    }

    val led: Int
        get() {
            // The value is parsed as hex and its top eight bits are set: "FF0000" gives 0xFF0000
            // or 0xFF000000 = 0xFFFF0000; a missing key or non-hex text gives 0.
            return try {
                val color = data[MESSAGE_LED] ?: return 0
                (-0x1000000 or color.toInt(16))
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
        }

    val ledOnMs: Int
        get() {
            // A missing key fails at !! and a non-numeric value fails at toInt; both are caught
            // and give 1000, as in ledOffMs.
            return try {
                data[MESSAGE_ON_MS]!!.toInt()
            } catch (e: Exception) {
                1000
            }
        }

    val ledOffMs: Int
        get() {
            return try {
                data[MESSAGE_OFF_MS]!!.toInt()
            } catch (e: Exception) {
                1000
            }
        }

    val systemId: Int
        get() {
            // A missing or non-numeric value gives 0.
            return try {
                data[MESSAGE_ID]!!.toInt()
            } catch (e: Exception) {
                0
            }
        }

    val priority: String?
        get() = data[MESSAGE_PRIORITY]

    /**
     * true only for "true" in any case; a missing key gives false.
     */
    val isHidden: Boolean
        get() = data[MESSAGE_HIDDEN].toBoolean()

    val isBackground: Boolean
        get() = data[ACTIVATION_MODE].equals("background", ignoreCase = true)

    // custom payload: all push data except the known service keys
    fun getData(): Map<String, String> {
        // The cache is rebuilt whenever it is null or empty, so a payload with only service keys
        // is filtered again on every call.
        if (customPayload == null || customPayload!!.size <= 0) {
            val customPayload = HashMap<String, String>()
            for ((key, value) in data) {
                if (!excludeKeys.contains(key)) {
                    customPayload[key] = value
                }
            }
            this.customPayload = customPayload
        }

        return customPayload!!
    }

    /**
     * The value must be a JSON object whose "buttons" array holds button objects; a missing key,
     * missing array or parse error gives an empty list, and a fresh list is built on every read.
     */
    val actions: List<DTDActionButton>
        get() {
            val actions = data[MESSAGE_ACTIONS]
            val result = ArrayList<DTDActionButton>()
            if (actions != null) {
                try {
                    val actionButtonsObject = JSONObject(actions)
                    val actionButtons = actionButtonsObject.optJSONArray("buttons")
                    if (actionButtons != null) {
                        for (i in 0 until actionButtons.length())
                            result.add(DTDActionButton(actionButtons.optJSONObject(i)))
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return result
        }

    override fun toString(): String {
        return data.toString()
    }
    /**
     * Exact, case-sensitive match on "true", unlike isHidden.
     */
    val isApiSource: Boolean
        get() = data[MESSAGE_API] == "true"

    /**
     * An absent key means enabled; any present value other than "true" in any case disables
     * vibration.
     */
    val isVibrationEnabled: Boolean
        get() = data[MESSAGE_VIBRATION]?.toBoolean() ?: true

    val channel: String?
        get() = data[MESSAGE_CHANNEL]

    val badgeCount: Int
        get() {
            val count = data[MESSAGE_BADGES]
            // A missing key gives -1, distinct from an explicit 0; a non-numeric value throws from
            // toInt.
            return count?.toInt() ?: -1
        }

    fun perform() {
        isPerformed = true
    }

    /**
     * Returns the backing map itself, service keys included.
     */
    val allPushData: HashMap<String, String>
        get() = data

    companion object {
        private const val serialVersionUID: Long = 1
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
         * Keys that getData drops, including the three action keys and the two google.* keys;
         * every other key passes through as custom payload.
         */
        private val excludeKeys: HashSet<String> = HashSet(
            listOf(
                MESSAGE_ID, MESSAGE_TITLE, MESSAGE_BODY,
                MESSAGE_ICON, MESSAGE_LARGE_ICON, MESSAGE_SOUND, MESSAGE_TAG, MESSAGE_COLOR,
                MESSAGE_PRIORITY, MESSAGE_ACTIONS, MESSAGE_LED, MESSAGE_ON_MS,
                MESSAGE_OFF_MS, MESSAGE_BANNER, MESSAGE_BANNER_CHECKSUM, MESSAGE_HIDDEN, MESSAGE_COLLAPSE,
                MESSAGE_VIBRATION, MESSAGE_API, MESSAGE_CHANNEL, ACTIVATION_MODE,
                MESSAGE_BADGES, MESSAGE_BADGE_ICON_TYPE, MESSAGE_GROUP,
                ActionType.URL.key, ActionType.SHARE.key, ActionType.DEEPLINK.key,
                "google.sent_time", "google.message_id",
            )
        )
    }

}
