/*
 * Kinds of notification action, each tied to the JSON key that marks it.
 */
package com.eltenix.push.logic.notification;

public enum ActionType {
    URL("_u"),
    SHARE("_s"),
    DEEPLINK("_d");

    private String value;

    ActionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
