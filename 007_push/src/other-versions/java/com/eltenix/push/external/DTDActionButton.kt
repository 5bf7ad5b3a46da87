/*
 * Builds a notification button's data from one JSON object. Id, icon, text and activation mode are
 * read straight from it. The action type depends on which action key the object contains, and the
 * value under that key becomes the action string. toString and getData expose the result.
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
    /**
     * Private, so it is read only through isBackground, toString and getData.
     */
    private var activationMode: String? = null

    /**
     * True only when the mode equals "background" in any letter case. A missing key leaves the
     * empty string that optString returns, which gives false.
     */
    val isBackground: Boolean
        get() = activationMode.equals("background", ignoreCase = true)

    init {
        try {
            // optString returns an empty string rather than null for a missing key, so these four
            // fields are never left null by this step.
            this.id = buttonObject.optString(ID)
            this.icon = buttonObject.optString(ICON)
            this.text = buttonObject.optString(TEXT)
            this.activationMode = buttonObject.optString(MODE)

            // Keys are tested in the order URL, SHARE, DEEPLINK, so an object holding both the URL
            // and SHARE keys becomes URL. An object with none of them becomes APP.
            when {
                buttonObject.has(ActionType.URL.key) -> actionType = ActionType.URL
                buttonObject.has(ActionType.SHARE.key) -> actionType = ActionType.SHARE
                buttonObject.has(ActionType.DEEPLINK.key) -> actionType = ActionType.DEEPLINK
                else -> actionType = ActionType.APP
            }

            // APP has no value to read, so actionString stays null for it. If getString throws
            // here, the catch keeps the fields already set.
            if (actionType != null && actionType != ActionType.APP) {
                actionString = buttonObject.getString(actionType!!.key)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }


    override fun toString(): String {
        return "ActionButton{" +
                "id='" + id + '\''.toString() +
                ", icon='" + icon + '\''.toString() +
                ", text='" + text + '\''.toString() +
                ", actionType=" + actionType +
                ", actionString='" + actionString + '\''.toString() +
                ", activationMode=" + activationMode +
                '}'.toString()
    }

    /**
     * Gives the action type by its name, or null, so the map holds only strings.
     */
    fun getData(): Map<String, String?> {
        return mapOf(
            "id" to id,
            "icon" to icon,
            "text" to text,
            "actionType" to actionType?.name,
            "actionString" to actionString,
            "activationMode" to activationMode
        )
    }

    companion object {

        const val ID = "id"
        const val ICON = "icon"
        const val TEXT = "text"
        const val MODE = "activationMode"
    }
}
