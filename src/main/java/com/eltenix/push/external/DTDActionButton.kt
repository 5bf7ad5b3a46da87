/*
 * Parses one notification action button from a JSON object: the init block reads id, icon, text
 * and activation mode, then picks the action type by which action key is present and, unless it is
 * APP, reads that key's value into actionString.
 */
package com.eltenix.push.external

import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONException
import org.json.JSONObject

class DTDActionButton(buttonObject: JSONObject) {
    var id: String? = null
    var icon: String? = null
    var text: String? = null
    var actionType: ActionType? = null
    var actionString: String? = null
    private var activationMode: String? = null
    val isBackground: Boolean
        get() = activationMode.equals("background", ignoreCase = true)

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

    /**
     * Uses the same keys as the JSON input, plus the action type's enum name.
     */
    val data: Map<String, String?>
        get() = mapOf(
            ID to id,
            ICON to icon,
            TEXT to text,
            "actionType" to actionType?.name,
            "actionString" to actionString,
            MODE to activationMode
        )

    init {
        try {
            id = buttonObject.optString(ID)
            icon = buttonObject.optString(ICON)
            text = buttonObject.optString(TEXT)
            activationMode = buttonObject.optString(MODE)
            // Order decides ties: an object with both the URL and SHARE keys becomes URL; no
            // action key gives APP and leaves actionString null.
            actionType =
                when {
                    buttonObject.has(ActionType.URL.key) -> ActionType.URL
                    buttonObject.has(ActionType.SHARE.key) -> ActionType.SHARE
                    buttonObject.has(ActionType.DEEPLINK.key) -> ActionType.DEEPLINK
                    else -> ActionType.APP
                }
            actionType?.let {
                if (it != ActionType.APP) {
                    actionString = buttonObject.getString(it.key)
                }
            }
        } catch (e: JSONException) {
            // A failing getString is only logged; actionType stays set while actionString remains
            // null.
            e.printStackTrace()
        }
    }

    companion object {
        const val ID = "id"
        const val ICON = "icon"
        const val TEXT = "text"
        const val MODE = "activationMode"
    }
}
