/*
 * Action kinds for buttons and messages, each tied to the JSON key that marks it.
 */
package com.eltenix.push.logic.notification;

public enum ActionType {
    URL("_u"),
    SHARE("_s"),
    DEEPLINK("_d");

    private String code;

    ActionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
