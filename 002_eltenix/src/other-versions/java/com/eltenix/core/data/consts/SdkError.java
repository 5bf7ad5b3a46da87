package com.eltenix.core.data.consts;

/**
 * Contains a code of SDK error and an error message
 */
public class SdkError {
    private int code;
    private String message;

    /**
     * Both fields are set only here and have no setters, so code and message stay fixed for the
     * life of the object.
     */
    public SdkError(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Return error code
     * @return code
     */
    public int getErrorCode(){
        return code;
    }

    /**
     * Return error message
     * @return message
     */
    public String getMessage(){
        return message;
    }

    @Override
    public String toString() {
        return "Code: " + code + " Message: " + message;
    }
}
