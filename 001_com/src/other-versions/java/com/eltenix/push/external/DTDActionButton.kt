/*
 * Parses one notification action button from a JSON object into mutable fields, and exposes them
 * as a string map or as debug text. The action type comes from whichever key is present, checked
 * in the order URL, SHARE, DEEPLINK, with APP as the fallback. Only a non-APP type reads an action
 * string, taken from that same key.
 */
package com.eltenix.push.external

import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONException
import org.json.JSONObject

class DTDActionButton {
    var id: String? = null
    var icon: String? = null
    var text: String? = null
    var actionType: ActionType? = null
    var actionString: String? = null
    private var activationMode: String? = null
    /**
     * True only when the activation mode is "background" in any letter case. A missing mode never
     * matches.
     */
    val isBackground: Boolean
        get() = "background".equals(activationMode, ignoreCase = true)

    internal constructor(buttonObject: JSONObject) {
        try {
            // optString yields an empty string rather than null for a missing key, so these four
            // fields are non-null after parsing.
            id = buttonObject.optString(ID)
            icon = buttonObject.optString(ICON)
            text = buttonObject.optString(TEXT)
            activationMode = buttonObject.optString(MODE)

            // Order matters here: an object carrying both the URL and DEEPLINK keys resolves to
            // URL.
            actionType = when {
                buttonObject.has(ActionType.URL.key) -> ActionType.URL
                buttonObject.has(ActionType.SHARE.key) -> ActionType.SHARE
                buttonObject.has(ActionType.DEEPLINK.key) -> ActionType.DEEPLINK
                else -> ActionType.APP
            }
            if (actionType != null && actionType != ActionType.APP) {
                actionString = buttonObject.getString(actionType!!.key)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun getData(): Map<String, String?> {
        return mapOf("id" to id,
            "icon" to icon,
            "text" to text,
            "actionType" to actionType?.name,
            "actionString" to actionString,
            "activationMode" to activationMode)
    }

    override fun toString(): String {
        return "ActionButton{" +
                "id='" + id + '\'' +
                ", icon='" + icon + '\'' +
                ", text='" + text + '\'' +
                ", actionType=" + actionType +
                ", actionString='" + actionString + '\'' +
                ", activationMode=" + activationMode +
                '}'
    }

    companion object {
        const val ID = "id"
        const val ICON = "icon"
        const val TEXT = "text"
        const val MODE = "activationMode"
    }
}
