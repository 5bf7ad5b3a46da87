/*
 * Keeps push-module state in the app's private SharedPreferences file named after the package,
 * with all values stored under fixed keys or under push ids. The notification-permission flag is
 * saved together with the app version code, so it only counts for the build that wrote it. Push
 * records are written either under their own id or appended to a JSON array queue;
 * loadTokensToSending reads the queue and clearTokensToSending empties it once it has been
 * handled. The last received and last opened push are one-shot snapshots: each load returns the
 * saved data and then resets it, so a second load returns an empty message.
 */
package com.eltenix.push.internal.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONArray
import org.json.JSONObject

internal object PushBase {

    // Shared Preferences information
    private const val pushNotificationsAllowed = "pushNotificationsAllowed"
    /**
     * Key of the queue, which is stored as the string form of a JSON array of PushConverter
     * records.
     */
    private const val jsonForSending = "jsonForSending"
    private const val actionIdKey = "actionId"
    private const val actionTypeKey = "actionType"
    private const val lastPushOpen = "lastPushOpen"
    private const val lastPushReceived = "lastPushReceived"
    /**
     * Holds the version code saved alongside pushNotificationsAllowed, so an app update can reset
     * the flag.
     */
    private const val appVersion = "app_version"

    /**
     * Save notifications state
     * @param context Application Context
     * @param isAllowed Boolean state of notifications
     */
    fun saveNotificationsState(context: Context, isAllowed: Boolean) {
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // The current version code is stored here so that loadNotificationsState can tell whether
        // the saved flag was written by this build.
        val currentAppVersionCode = getAppVersionCode(context)
        val ed = sPref.edit()
        ed.putBoolean(pushNotificationsAllowed, isAllowed)
        ed.putLong(appVersion, currentAppVersionCode)
        ed.apply()
    }

    /**
     * Load saved value of user notifications state
     * @param context Application Context
     */
    fun loadNotificationsState(context: Context): Boolean {
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val result = sPref.getBoolean(pushNotificationsAllowed, true)
        val prevAppVersionCode = sPref.getLong(appVersion, Long.MIN_VALUE)
        val currentAppVersionCode = getAppVersionCode(context)
        // A stored flag only applies to the same version code. If the flag was saved as false at
        // version 5 and the app is now 6, this returns true. If nothing was ever saved, the stored
        // version reads as Long.MIN_VALUE and this also returns true.
        if (prevAppVersionCode != currentAppVersionCode) return true
        return result
    }

    /**
     * Save push token information in storage
     * @param context   Application Context
     * @param timestamp time in milliseconds
     * @param pushType  type of push
     * @param pushId    id of the push, used as storage key
     */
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
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        // The key is the push id in decimal, so push 42 is stored under "42" in the same file as
        // the fixed keys. A later save with the same id overwrites the earlier record.
        ed.putString(
            pushId.toString(),
            PushConverter.toJson(
                timestamp,
                pushId,
                buttonId,
                isApiSource,
                isPerformed,
                isHidden,
                pushType
            )
        )
        ed.apply()
    }

    /**
     * Load saved pushId from storage
     * @param context    Application Context
     * @param pushId id of the push
     * @return saved JSON or null if nothing is saved
     */
    fun loadUsedToken(context: Context, pushId: String): JSONObject? {
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // A missing key yields the "" default, which the next check turns into null. A stored
        // value that is not valid JSON makes JSONObject throw, and the exception is not caught
        // here.
        val savedJson = sPref.getString(pushId, "") ?: return null
        return if (savedJson.isEmpty())
            null
        else
            JSONObject(savedJson)
    }

    /**
     * Save push information in storage for sending
     * @param context   Application Context
     * @param pushId    id of the push
     */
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
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        val currentJson = PushConverter.toJson(
            timestamp,
            pushId,
            buttonId,
            isApiSource,
            isPerformed,
            isHidden,
            pushType
        )
        // This is a read-modify-write: the whole array is loaded, the new record is appended and
        // the array is written back. Records build up until clearTokensToSending is called.
        val savedJson = loadTokensToSending(context)
        savedJson.put(currentJson)
        ed.putString(jsonForSending, savedJson.toString())
        ed.apply()
    }

    /**
     * Load saved push ids from storage
     * @param context Application Context
     * @return saved JSON array
     */
    fun loadTokensToSending(context: Context): JSONArray {
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // The "[]" default gives an empty array when nothing is queued yet.
        return JSONArray(sPref.getString(jsonForSending, "[]") ?: return JSONArray())
    }

    /**
     * Save last Push Received
     *
     */
    fun saveLastPushReceived(map: Map<String, String>, context: Context) {
        try {
            val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val ed = sPref.edit()
            val json = JSONObject()
            for (entry in map.entries)
                // Map keys are unique, so each key ends up with a single string value rather than
                // an array.
                json.accumulate(entry.key, entry.value)

            ed.putString(lastPushReceived, json.toString())
            ed.apply()
        } catch (e: Exception) {
            // Failures are only logged, and any previously saved snapshot stays in place.
            EventsRouter.sendLog(DTDLogLevel.Error, "saveLastPushReceived", e)
        }
    }

    /**
     * Load last Push Received if exists.
     *
     */
    internal fun loadLastPushReceived(context: Context): PushReceived {
        try {
            val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            // The "{}" default makes an absent snapshot parse to an empty message.
            val jsonString = sPref.getString(lastPushReceived, "{}") ?: return PushReceived(message = emptyMap())
            val jsonObject = JSONObject(jsonString)

            val resultMap = mutableMapOf<String, String>()
            val keys: Iterator<String> = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // All values were saved as strings, so getString returns them unchanged.
                val value = jsonObject.getString(key)
                resultMap[key] = value
            }
            // The snapshot is reset only after it has parsed, so each saved push is returned once.
            val ed = sPref.edit()
            ed.putString(lastPushReceived, "{}")
            ed.apply()
            return PushReceived(message = resultMap)
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "loadLastPushReceived", e)
            // If parsing fails, the reset above is skipped and the stored value stays in place.
            return PushReceived(message = emptyMap())
        }
    }

    /**
     * Save last Push Open
     *
     */
    fun saveLastPushOpen(map: Map<String, String>,actionId:String?,actionType:ActionType, context: Context) {
        try {
            val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val ed = sPref.edit()
            val json = JSONObject()
            for (entry in map.entries)
                json.accumulate(entry.key, entry.value)

            ed.putString(lastPushOpen, json.toString())
            // On SharedPreferences, putString with null removes the key, so a null actionId reads
            // back as null.
            ed.putString(actionIdKey,actionId)
            // The action type is stored as its key string, and loadLastPushOpen returns that
            // string rather than an ActionType.
            ed.putString(actionTypeKey,actionType.getKey())
            ed.apply()
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "saveLastDTDMessage", e)
        }
    }

    /**
     * Load last Push Open if exists.
     *
     */
    internal fun loadLastPushOpen(context: Context): PushOpen {
        try {
            val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val jsonString = sPref.getString(lastPushOpen, "{}")
                ?: return PushOpen(message = emptyMap(), actionId = null, actionType = null)
            // Both action values are read before the clearing step below removes them.
            val actionId: String? = sPref.getString(actionIdKey, null)
            val actionType: String? = sPref.getString(actionTypeKey, null)
            val jsonObject = JSONObject(jsonString)

            val resultMap = mutableMapOf<String, String>()
            val keys: Iterator<String> = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                resultMap[key] = value
            }
            val ed = sPref.edit()
            ed.putString(lastPushOpen, "{}")
            // Putting null removes these keys, so the next load sees null for both action values.
            ed.putString(actionIdKey,null)
            ed.putString(actionTypeKey,null)
            ed.apply()
            return PushOpen(message = resultMap, actionId = actionId, actionType = actionType)
        } catch (e: Exception) {
            EventsRouter.sendLog(DTDLogLevel.Error, "loadLastDTDMessage", e)
            return PushOpen(message = emptyMap(), actionId = null, actionType = null)
        }
    }

    /**
     * Removes all saved push ids from storage
     * @param context Application Context
     */
    fun clearTokensToSending(context: Context) {
        val sPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        // The queue is reset to "[]" rather than removed; loadTokensToSending then returns an
        // empty array either way.
        ed.putString(jsonForSending, "[]")
        ed.apply()
    }

    /**
     * Returns application version code
     * @param context Application Context
     */
    private fun getAppVersionCode(context: Context): Long {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // API 28 and later expose the long version code; earlier releases only have the int
            // versionCode, which is widened here.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode
            else
                pInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            // When the package cannot be found, 0 is used, and loadNotificationsState compares
            // that 0 against the stored version.
            return 0
        }
    }
}
