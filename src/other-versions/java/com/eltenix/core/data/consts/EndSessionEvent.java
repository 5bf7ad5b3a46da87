package com.eltenix.core.data.consts;

/**
 * Class with different reasons why the session has ended.
 */

public enum EndSessionEvent {
    /** Session was suspended
     */
    Suspended (1),
    /** Session was closed
     */
    Closed (2),
    /** Session was terminated
     */
    Terminated (3);

    /**
     * The reason codes 1 to 3 are fixed per constant, so reordering the constants does not change
     * the codes.
     */
    private int reasonCode;

    EndSessionEvent(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
