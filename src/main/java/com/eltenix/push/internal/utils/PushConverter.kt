/*
 * Turns one push interaction record into a JSON string whose field names are the names of the Keys
 * constants, and reads a single field back by key. toJson writes all seven fields and stores a
 * null buttonId as an empty string, so the ButtonId field is always present.
 */
package com.eltenix.push.internal.utils

import org.json.JSONObject

internal object PushConverter {

    enum class PushType {
        PushOpened,
        PushReceived
    }

    enum class Keys {
        Timestamp,
        PushId,
        ButtonId,
        IsApiSource,
        IsPerformed,
        IsHidden,
        PushType
    }

    fun toJson(
        timestamp: Long,
        pushId: Int,
        buttonId: String?,
        isApiSource: Boolean,
        isPerformed: Boolean,
        isHidden: Boolean,
        pushType: PushType
    ): String {
        val json = JSONObject()
        json.accumulate(Keys.Timestamp.name, timestamp)
        json.accumulate(Keys.PushType.name, pushType.name)
        json.accumulate(Keys.PushId.name, pushId)
        json.accumulate(Keys.IsApiSource.name, isApiSource)
        json.accumulate(Keys.IsPerformed.name, isPerformed)
        json.accumulate(Keys.IsHidden.name, isHidden)
        if (buttonId == null) json.accumulate(Keys.ButtonId.name, "") else json.accumulate(Keys.ButtonId.name, buttonId)
        return json.toString()
    }

    fun getByKey(keys: Keys, json: String): Any {
        val obj = JSONObject(json)
        // The whole string is parsed on each call, and org.json's get throws JSONException when
        // the key is absent.
        return obj.get(keys.name)
    }
}
