package com.eltenix.core.data.consts;

/**
 * Class with different reasons why the session has started
 */

public enum StartSessionEvent {
    /** Session was started first
     */
    New (1),
    /** Session was resumed
     */
    Resumed (2);

    private int reasonCode;

    StartSessionEvent(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
