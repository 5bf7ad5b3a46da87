/*
 * Holds the status code and body text of one finished request, plus an optional redirect URL;
 * CoreAsyncTask uses code 0 with an empty message for local failures.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.log.CoreLog;

public class Response {

    public static final String TAG = "Response";
    /**
     * Compare getResponseCode against this value to detect HTTP success.
     */
    public static final int CODE_OK = 200;

    private int responseCode;
    private String responseMessage;
    private String redirectUrl;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        CoreLog.d("ElteNix", "Request send. Code: " + responseCode);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public String toString() {
        return "Code: " + responseCode + " Message: " + responseMessage;
    }

    /**
     * CoreAsyncTask sets this only when the request waited for a redirect, so it stays null
     * otherwise.
     */
    public void setRedirectUrl(String redirectUrl){
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl(){
        return redirectUrl;
    }

}
