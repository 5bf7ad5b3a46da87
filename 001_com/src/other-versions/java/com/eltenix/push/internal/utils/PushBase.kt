/*
 * Keeps push-related state in the app's private SharedPreferences file, reached through
 * getPreferences. The registration token and the notifications-allowed flag are each stored with
 * the version code from getAppVersion. Their loaders fall back to a default when the stored
 * version differs from the current one, so an app update discards both. Per-push records built by
 * PushConverter.toJson are stored either under the push id as the key or appended to a JSON array
 * queued for sending, which clearTokensToSending resets. The last received and last opened push
 * payloads can be read once, since each loader resets its keys after reading.
 */
package com.eltenix.push.internal.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import org.json.JSONArray
import org.json.JSONObject

internal object PushBase {

    /** Firebase Registration Id */

    fun saveFirebaseToken(context: Context, regId: String) {
        val preference = getPreferences(context)
        val appVersion = getAppVersion(context)
        with(preference.edit())
        {
            putString("registration_id", regId.trim())
            // The version code is stored beside the token so that loadFirebaseToken can reject a
            // token saved by another build.
            putLong("app_version", appVersion)
            apply()
        }
    }

    /**
     * Returns the token only when it was saved under the current version code. For example, a
     * token saved at version 12 and read at version 13 yields an empty string, and so does a
     * missing token.
     */
    fun loadFirebaseToken(context: Context): String {
        val preference = getPreferences(context)
        val registrationID = preference.getString("registration_id", "")
        if (registrationID != null) {
            // With Long.MIN_VALUE as the default, a token that has no saved version fails the
            // comparison and the result is an empty string.
            val registeredVersion = preference.getLong("app_version", Long.MIN_VALUE)
            val currentVersion = getAppVersion(context)
            return if (registeredVersion != currentVersion)
                ""
            else
                registrationID
        } else {
            return ""
        }
    }

    /** Notifications state */

    fun saveNotificationsState(context: Context, isAllowed: Boolean) {
        val preference = getPreferences(context)
        val appVersion = getAppVersion(context)
        with(preference.edit())
        {
            putBoolean("pushNotificationsAllowed", isAllowed)
            putLong("notifications_app_version", appVersion)
            apply()
        }
    }

    /**
     * Defaults to allowed: when no state is saved, or the state was saved under another version
     * code, the result is true whatever the stored flag says.
     */
    fun loadNotificationsState(context: Context): Boolean {
        val preference = getPreferences(context)
        val state = preference.getBoolean("pushNotificationsAllowed", true)
        val registeredVersion = preference.getLong("notifications_app_version", Long.MIN_VALUE)
        val currentVersion = getAppVersion(context)
        return if (registeredVersion != currentVersion)
            true
        else
            state
    }

    /** Push Token */

    fun saveUsedToken(
        context: Context,
        timestamp: Long,
        pushType: PushConverter.PushType,
        pushId: Int,
        isApiSource: Boolean,
        isPerformed: Boolean,
        isHidden: Boolean,
        buttonId: String?
    ) {
        val prefs = getPreferences(context).edit()
        val json = PushConverter.toJson(timestamp, pushId, buttonId, isApiSource, isPerformed, isHidden, pushType)
        // Each record sits under its push id as a key, in the same file as the other keys here, so
        // a later call with the same id replaces it.
        prefs.putString(pushId.toString(), json)
        prefs.apply()
    }

    fun loadUsedToken(context: Context, pushId: String): JSONObject? {
        val result = getPreferences(context).getString(pushId, "") ?: return null
        // A missing key gives an empty string, which becomes null. A stored non-empty string that
        // is not a JSON object makes the JSONObject constructor throw, and nothing here catches
        // it.
        return if (result.isEmpty()) null else JSONObject(result)
    }

    /** Sending Tokens */

    fun saveTokensToSending(
        context: Context,
        timestamp: Long,
        pushType: PushConverter.PushType,
        pushId: Int,
        isApiSource: Boolean,
        isPerformed: Boolean,
        isHidden: Boolean,
        buttonId: String?
    ) {
        val prefs = getPreferences(context).edit()
        val json = PushConverter.toJson(timestamp, pushId, buttonId, isApiSource, isPerformed, isHidden, pushType)
        // Read-modify-write: the current queue is loaded, the new record is appended as a string
        // element and the whole array is written back, so a queue of two records becomes three.
        val arr = loadTokensToSending(context)
        arr.put(json)
        prefs.putString("jsonForSending", arr.toString())
        prefs.apply()
    }

    fun loadTokensToSending(context: Context): JSONArray {
        // A missing key yields an empty array through the "[]" default.
        val s = getPreferences(context).getString("jsonForSending", "[]") ?: return JSONArray()
        return JSONArray(s)
    }

    fun saveLastPushReceived(map: Map<String, String>, context: Context) {
        try {
            val prefs = getPreferences(context).edit()
            val json = JSONObject()
            for (i in map) {
                // On a fresh object, accumulate acts like put here because the map's keys are
                // unique.
                json.accumulate(i.key, i.value)
            }
            prefs.putString("lastPushReceived", json.toString())
            prefs.apply()
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "saveLastPushReceived", e)
        }
    }

    fun loadLastPushReceived(context: Context): PushReceived {
        return try {
            val prop = getPreferences(context)
            val json = prop.getString("lastPushReceived", "{}") ?: return PushReceived(emptyMap())
            val keysMap = JSONObject(json)
            val map = mutableMapOf<String, String>()
            for (key in keysMap.keys()) {
                map[key] = keysMap.getString(key)
            }

            // Reading consumes the value: the key is reset to an empty object, so a second call
            // returns an empty map until saveLastPushReceived runs again.
            val prefs = getPreferences(context).edit()
            prefs.putString("lastPushReceived", "{}")
            prefs.apply()

            PushReceived(map)
        } catch (e: Exception) {
            // When parsing fails, the error is logged and an empty payload is returned, and the
            // stored value is left unchanged because the reset comes after the parse.
            EventsRouter.sendLog(DTDLogLevel.Error, "loadLastPushReceived", e)
            PushReceived(emptyMap())
        }
    }

    fun saveLastPushOpen(map: Map<String, String>, actionId: String?, context: Context) {
        try {
            val prefs = getPreferences(context).edit()
            val json = JSONObject()
            for (i in map) {
                json.accumulate(i.key, i.value)
            }
            prefs.putString("lastPushOpen", json.toString())
            // Passing null to putString removes the key, so the loader's null default then
            // applies.
            prefs.putString("actionId", actionId)
            prefs.apply()
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "saveLastDTDMessage", e)
        }
    }

    fun loadLastPushOpen(context: Context): PushOpen {
        try {
            val preferences = getPreferences(context)
            val json = preferences.getString("lastPushOpen", "{}") ?: return PushOpen(emptyMap(), null)
            val actionId = preferences.getString("actionId", null)
            val keysMap = JSONObject(json)
            val map = mutableMapOf<String, String>()
            for (key in keysMap.keys()) {
                map[key] = keysMap.getString(key)
            }
            // Both keys are reset after reading, so the opened-push data can be read once, like
            // the received payload.
            val prefs = getPreferences(context).edit()
            prefs.putString("lastPushOpen", "{}")
            prefs.putString("actionId", null)
            prefs.apply()
            return PushOpen(map, actionId)
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "loadLastDTDMessage", e)
        }
        return PushOpen(emptyMap(), null)
    }

    fun clearTokensToSending(context: Context) {
        val prefs = getPreferences(context).edit()
        prefs.putString("jsonForSending", "[]")
        prefs.apply()
    }


    /**
     * The package name serves as the preferences file name, so every key in this object shares one
     * private file.
     */
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun getAppVersion(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is available from API 28 (P), and older releases use the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode
            else
                packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package cannot be found, the version is 0, and stored values are then checked
            // against 0.
            0L
        }
    }
}
