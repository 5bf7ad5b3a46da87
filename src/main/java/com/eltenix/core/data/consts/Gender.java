package com.eltenix.core.data.consts;

/**
 * Class with user gender values.
 */

public enum Gender {
    /** Gender is unknown
     */
    Unknown (0),
    /** Gender is Male
     */
    Male (1),
    /** Gender is Female
     */
    Female (2);

    /**
     * The field is named reasonCode, but it holds the numeric gender value, 0 to 2.
     */
    private int reasonCode;

    Gender(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
