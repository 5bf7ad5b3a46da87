/*
 * Stores push state in the app's private preferences: the messaging token, whether notifications
 * are allowed, per-push records, a queue of records to send, and the last received and last opened
 * push payloads. The token and the allowed flag are each saved with the app version, and reading
 * them after a version change returns the defaults. The last-received and last-opened payloads are
 * read once: each load clears what it read. The send queue grows through `saveTokensToSending`
 * until `clearTokensToSending` resets it.
 */
package com.eltenix.push.internal.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONArray
import org.json.JSONObject

internal object PushBase {

    //----------------------------------------------------------------------------------------
    // Push
    //----------------------------------------------------------------------------------------

    fun saveFirebaseToken(context: Context, token: String) {
        val prefs = getPreferences(context)
        val appVersion = getAppVersion(context)
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, token.trim())
        editor.putLong(PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }


    /**
     * Returns an empty string when no token is stored or the app version has changed. For example,
     * a token saved under version 41 reads as "" once the app is at 42. A token never saved gets
     * the `Long.MIN_VALUE` default, which does not match any real version.
     */
    fun loadFirebaseToken(context: Context): String {
        val prefs = getPreferences(context)
        var registrationId = prefs.getString(PROPERTY_REG_ID, "") ?: return ""

        val registeredVersion = prefs.getLong(PROPERTY_APP_VERSION, Long.MIN_VALUE)
        val currentVersion = getAppVersion(context)
        if (registeredVersion != currentVersion) {
            registrationId = ""
        }
        return registrationId
    }

    private const val PROPERTY_REG_ID = "registration_id"
    private const val PROPERTY_APP_VERSION = "app_version"

    fun saveNotificationsState(context: Context, isAllowed: Boolean) {
        val prefs = getPreferences(context)
        val appVersion = getAppVersion(context)
        val editor = prefs.edit()
        editor.putBoolean(PROPERTY_PUSH_ALLOWED, isAllowed)
        editor.putLong(PROPERTY_PUSH_ALLOWED_APP_VERSION, appVersion)
        editor.apply()
    }

    private const val PROPERTY_PUSH_ALLOWED = "pushNotificationsAllowed"
    // Kept apart from PROPERTY_APP_VERSION, so that saving the state does not make an old token current.
    private const val PROPERTY_PUSH_ALLOWED_APP_VERSION = "notifications_app_version"

    /**
     * Defaults to allowed. A stored false holds only while the app version is the same one it was
     * saved under; after an update this returns true again.
     */
    fun loadNotificationsState(context: Context): Boolean {
        val prefs = getPreferences(context)
        var pushNotificationsAllowed = prefs.getBoolean(PROPERTY_PUSH_ALLOWED, true)

        val registeredVersion = prefs.getLong(PROPERTY_PUSH_ALLOWED_APP_VERSION, Long.MIN_VALUE)
        val currentVersion = getAppVersion(context)
        if (registeredVersion != currentVersion) {
            pushNotificationsAllowed = true
        }
        return pushNotificationsAllowed
    }

    /**
     * Stores one JSON record under the push id as its key, so saving the same id again replaces
     * the earlier record.
     */
    fun saveUsedToken(
        context: Context,
        timestamp: Long,
        pushType: PushConverter.PushType,
        pushId: Int,
        isApiSource: Boolean,
        isPerformed: Boolean,
        isHidden: Boolean,
        buttonId: String?,
    ) {
        val prefs = getPreferences(context)
        val editor = prefs.edit()
        val json =
            PushConverter.toJson(timestamp, pushId, buttonId, isApiSource, isPerformed, isHidden, pushType)
        editor.putString(pushId.toString(), json)
        editor.apply()
    }

    /**
     * Returns null when the key is missing or holds an empty string. Malformed JSON throws,
     * because nothing here catches it.
     */
    fun loadUsedToken(context: Context, pushId: String): JSONObject? {
        val prefs = getPreferences(context)
        val jsonInStringFormat = prefs.getString(pushId, "")
        val jsonInFormat: JSONObject

        if (jsonInStringFormat == null) return null

        jsonInFormat = if (jsonInStringFormat.isNotEmpty()) {
            JSONObject(jsonInStringFormat)
        } else {
            return null
        }

        return jsonInFormat
    }

    /**
     * Reads the whole queue, appends one record and writes it back. Duplicates are kept, and
     * nothing limits the queue's size.
     */
    fun saveTokensToSending(
        context: Context,
        timestamp: Long,
        pushType: PushConverter.PushType,
        pushId: Int,
        isApiSource: Boolean,
        isPerformed: Boolean,
        isHidden: Boolean,
        buttonId: String?,
    ) {
        val prefs = getPreferences(context)
        val editor = prefs.edit()
        val jsonForSending =
            PushConverter.toJson(timestamp, pushId, buttonId, isApiSource, isPerformed, isHidden, pushType)
        val jsonArray = loadTokensToSending(context)
        jsonArray.put(jsonForSending)
        editor.putString("jsonForSending", jsonArray.toString())
        editor.apply()
    }

    fun loadTokensToSending(context: Context): JSONArray {
        val prefs = getPreferences(context)
        val jsonForSendingInStringFormat = prefs.getString("jsonForSending", "[]") ?: return JSONArray()
        return JSONArray(jsonForSendingInStringFormat)
    }

    /**
     * Keeps only the latest payload, overwriting any earlier one. Failures are logged and not
     * thrown.
     */
    fun saveLastPushReceived(map: Map<String, String?>, context: Context) {
        try {
            val prefs = getPreferences(context)
            val editor = prefs.edit()
            val json = JSONObject()
            for ((key, value) in map) {
                json.accumulate(key, value)
            }
            editor.putString("lastPushReceived", json.toString())
            editor.apply()
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "saveLastPushReceived", e)
        }
    }

    /**
     * Reads the stored payload, then resets it to "{}", so a second call returns an empty map. If
     * parsing fails, the error is logged, an empty map comes back, and the stored value is left in
     * place.
     */
    fun loadLastPushReceived(context: Context): PushReceived {
        try {
            val prefs = getPreferences(context)
            val lastPushReceived = prefs.getString("lastPushReceived", "{}")
            if(lastPushReceived == null) return PushReceived(emptyMap())
            val lastPushReceivedJSON = JSONObject(lastPushReceived)
            val map = mutableMapOf<String, String>()
            val names: Iterator<String> = lastPushReceivedJSON.keys()
            while (names.hasNext()) {
                val key = names.next()
                // `getString` turns non-string JSON values into their text form, so every map
                // value is a string.
                val value = lastPushReceivedJSON.getString(key)
                map[key] = value
            }

            val editor = getPreferences(context).edit()
            editor.putString("lastPushReceived", "{}")
            editor.apply()

            return PushReceived(map)
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "loadLastPushReceived", e)
        }
        return PushReceived(emptyMap())
    }

    /**
     * Stores the payload together with the action id and action type, so all three can be read
     * back as one unit. A null `actionId` removes that key.
     */
    fun saveLastPushOpen(
        map: Map<String, String?>,
        actionId: String?,
        actionType: ActionType,
        context: Context,
    ) {
        try {
            val prefs = getPreferences(context)
            val editor = prefs.edit()
            val json = JSONObject()
            for ((key, value) in map) {
                json.accumulate(key, value)
            }
            editor.putString("lastPushOpen", json.toString())
            editor.putString("actionId", actionId)
            editor.putString("actionType", actionType.key)
            editor.apply()
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "saveLastDTDMessage", e)
        }
    }

    /**
     * Read-once like `loadLastPushReceived`. It clears the payload, the action id and the action
     * type together, so an old action cannot pair with a later payload.
     */
    fun loadLastPushOpen(context: Context): PushOpen {
        try {
            val prefs = getPreferences(context)
            val lastPushOpen = prefs.getString("lastPushOpen", "{}")
            if(lastPushOpen == null) return PushOpen(emptyMap(), null, null)
            val actionId = prefs.getString("actionId", null)
            val actionType = prefs.getString("actionType", null)

            val lastPushOpenJSON = JSONObject(lastPushOpen)
            val map = mutableMapOf<String, String>()
            val names: Iterator<String> = lastPushOpenJSON.keys()
            while (names.hasNext()) {
                val key = names.next()
                val value = lastPushOpenJSON.getString(key)
                map[key] = value
            }

            val editor = getPreferences(context).edit()
            editor.putString("lastPushOpen", "{}")
            editor.putString("actionId", null)
            editor.putString("actionType", null)
            editor.apply()

            return PushOpen(map, actionId, actionType)
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "loadLastDTDMessage", e)
        }
        return PushOpen(emptyMap(), null, null)
    }

    /**
     * Every key in this object lives in one preferences file named after the package.
     */
    fun getPreferences(context: Context): SharedPreferences = context.getSharedPreferences(
        context.packageName,
        Context.MODE_PRIVATE
    )

    /**
     * Empties the send queue. Records saved before this call are lost unless they have already
     * been read.
     */
    fun clearTokensToSending(context: Context) {
        val prefs = getPreferences(context)
        val editor = prefs.edit()
        editor.putString("jsonForSending", "[]")
        editor.apply()
    }

    /**
     * Uses `longVersionCode` on API 28 and above and the int `versionCode` below that. An unknown
     * package gives 0, and a token saved and loaded under 0 still counts as current.
     */
    fun getAppVersion(context: Context): Long {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return 0L
        }
    }

}
