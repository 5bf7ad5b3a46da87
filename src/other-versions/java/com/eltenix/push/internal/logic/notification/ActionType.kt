/*
 * Lists the notification action types, each paired with a short string key.
 */
package com.eltenix.push.internal.logic.notification

enum class ActionType(val key: String) {
    APP("_a"),
    URL("_u"),
    SHARE("_s"),
    DEEPLINK("_d");
}
