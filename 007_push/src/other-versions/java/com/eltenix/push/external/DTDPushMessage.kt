/*
 * Wraps a received push payload, a map of string keys to string values, and reads notification
 * settings from it with a fallback for each absent or unparsable value. Three results are cached
 * in fields after their first computation: the sound URI, the action type and the custom payload.
 * getActionString reads the cached action type, so it returns null until getActionType or an
 * outside assignment has set it. getData returns only the keys that are not in excludeKeys, and
 * getActions builds DTDActionButton objects from a JSON string in the payload. The class is
 * Serializable, but the sound URI is transient and is rebuilt after deserialization.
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

class DTDPushMessage
/**
 * Creates a new message object based on the push payload.
 */
(data: HashMap<String, String>) : Serializable {
    private val data: HashMap<String, String>
    @Transient
    private var sound: Uri? = null
    internal var actionType: ActionType? = null
    private var customPayload: Map<String, String>? = null
    // Set only by perform(). Nothing here reads it back.
    var isPerformed: Boolean = false
        private set

    init {
        this.data = data
    }

    fun getBadgeIconType(): Int {
        var badgeIconType = 0
        if (data[MESSAGE_BADGE_ICON_TYPE] != null) {
            badgeIconType = Integer.parseInt(data[MESSAGE_BADGE_ICON_TYPE]!!)
        }
        return badgeIconType
    }

    // A missing key makes the !! throw and a non-numeric value makes parseInt throw; both are
    // caught, so the result is 0.
    fun getSystemId(): Int {
        return try {
            Integer.parseInt(data[MESSAGE_ID]!!)
        } catch (e: Exception) {
            0
        }

    }

    // Without a "title" key, the app's "app_name" string resource is used. If that lookup fails
    // the result stays null.
    fun getTitle(context: Context): String? {
        var title: String? = data[MESSAGE_TITLE]
        if (title == null) {
            try {
                title = context.resources
                    .getText(context.resources.getIdentifier("app_name", "string", context.packageName))
                    .toString()
            } catch (e: Exception) {
                //nop
            }

        }
        return title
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
        if (sound != null) {
            return sound
        }

        // This local shadows the field: it holds the raw sound name, while the field stores the
        // resolved URI.
        val sound = data[MESSAGE_SOUND] ?: return null

        val resId = ResourceUtils.getApplicationResourceId(context, "raw", sound)

        // The resource lookup runs before the "default" test. A name with no raw resource (id 0)
        // and the literal "default" both fall back to the system notification sound. Otherwise an
        // android.resource URI is built from the package and the id.
        if (resId == 0 || sound.equals("default", ignoreCase = true)) {
            this.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } else {
            this.sound = Uri.parse("android.resource://" + context.packageName + "/" + resId.toString())
        }

        return this.sound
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
        // An absent key and an empty value both give an empty string, so callers never get null.
        return if (hash == null || hash == "") "" else hash
    }

    fun getActionType(): ActionType? {
        if (actionType != null) {
            return actionType
        }

        when {
            data[ActionType.URL.key] != null -> actionType = ActionType.URL
            data[ActionType.SHARE.key] != null -> actionType = ActionType.SHARE
            data[ActionType.DEEPLINK.key] != null -> actionType = ActionType.DEEPLINK
            else -> actionType = ActionType.APP
        }
        return actionType
    }

    fun getActionString(): String? {
        return if (actionType == null) {
            null
        } else {
            // When actionType is APP, this reads the payload under APP's key.
            data[actionType!!.key]
        }

    }

    fun getIcon(context: Context, userIcon: Int): Int {
        var iconId = userIcon
        // A non-null "icon" name replaces the caller's icon with the drawable found under that
        // name.
        if (data[MESSAGE_ICON] != null) {
            iconId = ResourceUtils.getApplicationResourceId(context, "drawable", data[MESSAGE_ICON])
        }

        // getResourceName throws for an id the app's resources do not hold. That case, like 0,
        // falls back to the lookup with a null name.
        val resourceEntryName: String? = try {
            context.resources.getResourceName(iconId)
        } catch (e: Exception) {
            null
        }

        if (resourceEntryName == null) {
            iconId = 0
        }
        Log.d(ConfigData.elteNixTag, "iconId $iconId")
        if (iconId == 0) {
            iconId = ResourceUtils.getApplicationResourceId(context, "drawable", null)
        }
        return iconId
    }

    fun getLed(): Int {
        try {
            if (data[MESSAGE_LED] == null) {
                return 0
            }
            // The value is parsed as hexadecimal, so "00FF00" gives 65280. It is then OR'd with
            // the constant to set its high bits. A missing key gives 0, and so does an unparsable
            // value, after its stack trace is printed.
            val ledColor = Integer.parseInt(data[MESSAGE_LED]!! , 16)
            return -16777216 or ledColor
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }

    fun getLedOnMs(): Int {
        return try {
            // The LED on and off durations default to 1000 when the key is missing or not a
            // number.
            Integer.parseInt(data[MESSAGE_ON_MS]!!)
        } catch (e: Exception) {
            1000
        }

    }

    fun getLedOffMs(): Int {
        return try {
            Integer.parseInt(data[MESSAGE_OFF_MS]!!)
        } catch (e: Exception) {
            1000
        }

    }

    fun getPriority(): String? {
        return data[MESSAGE_PRIORITY]
    }

    fun isHidden(): Boolean {
        // Boolean.valueOf is true only for "true" in any case. A null or any other text gives
        // false.
        return java.lang.Boolean.valueOf(data[MESSAGE_HIDDEN])
    }

    fun isBackground(): Boolean {
        return data[ACTIVATION_MODE].equals("background", ignoreCase = true)
    }

    fun getData(): Map<String, String> {
        // The cache is used only when it is non-empty. A payload whose keys are all excluded gives
        // an empty map, which is rebuilt on every call.
        if (customPayload != null && customPayload!!.isNotEmpty()) {
            return customPayload!!
        }

        val customPayload = HashMap<String, String>()
        this.customPayload = customPayload
        val iterator = data.entries.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Known keys are skipped. For example,
            // {"title":"Hi","promo":"x","google.sent_time":"1"} yields {"promo":"x"}.
            if (!excludeKeys.contains(next.key))
                customPayload[next.key] = next.value
        }

        return customPayload
    }

    fun getActions(): List<DTDActionButton> {
        val actionsString = data[MESSAGE_ACTIONS]
        val actionButtonList = ArrayList<DTDActionButton>()

        if (actionsString != null) {
            try {
                // The payload value must be a JSON object whose "buttons" array holds one object
                // per button. A missing array gives an empty list.
                val buttonsArray = JSONObject(actionsString).optJSONArray("buttons")
                buttonsArray?.let {
                    for (i in 0 until buttonsArray.length()) {
                        val buttonObj = buttonsArray.optJSONObject(i)
                        actionButtonList.add(DTDActionButton(buttonObj))
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return actionButtonList
    }

    override fun toString(): String {
        return data.toString()
    }

    // Exposes the payload map itself, including the excluded keys, without copying it.
    val allPushData: HashMap<String, String>
        get() = data

    fun isApiSource(): Boolean {
        // Only the exact lowercase string "true" counts.
        return data[MESSAGE_API] != null && data[MESSAGE_API] == "true"
    }

    fun isVibrationEnabled(): Boolean {
        // Vibration defaults to on when the key is absent. When present, only "true" in any case
        // enables it.
        return if (data[MESSAGE_VIBRATION] != null) {
            data[MESSAGE_VIBRATION].toBoolean()
        } else {
            true
        }
    }

    val channel: String?
        get() = data[MESSAGE_CHANNEL]

    val badgeCount: Int
        get() = if (data[MESSAGE_BADGES] != null) {
            data[MESSAGE_BADGES]!!.toInt()
        } else {
            -1
        }



    fun perform() {
        isPerformed = true
    }

    companion object {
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
         * These keys feed the notification itself or the transport, so getData leaves them out and
         * returns only the app's own payload.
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
                ActionType.URL.key,
                ActionType.SHARE.key,
                ActionType.DEEPLINK.key,
                "google.sent_time",
                "google.message_id"
            )
        )
    }


}
