package com.eltenix.push.internal.logic.notification

/**
 * Represents available action types of [DTDPushMessage]s.
 */
enum class ActionType(val key: String){

    APP("_a"),
    URL("_u"),
    SHARE("_s"),
    DEEPLINK("_d");

    companion object {
        /**
         * Returns null for an unknown key, so callers must handle that.
         */
        fun byKey(key: String) = values().find { it.key == key }
    }
}
