package com.eltenix.core.data.consts;

/**
 * Class that creates error instances
 */

public class SdkError {
    private int errorCode;
    private String message;

    /**
     * The code and message are stored as given; no check is made on either.
     */
    public SdkError(int code, String message) {
        this.errorCode = code;
        this.message = message;
    }

    /**
     * Returns the current ErrorCode
     * @return error code
     */

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the current ErrorMessage
     * @return error message
     */

    public String getMessage() {
        return message;
    }


    @Override
    public String toString() {
        // The result looks like "Code: 5 Message: text".
        return "Code: " + errorCode +
                " Message: " + message;
    }
}
