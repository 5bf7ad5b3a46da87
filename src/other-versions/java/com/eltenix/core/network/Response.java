/*
 * Holds the outcome of one request: the HTTP status code, the body text and, for requests that
 * wait for a redirect, the Location header. CoreAsyncTask uses code 0 with an empty message for
 * every failure, so 0 means no reply was read. Each construction is logged.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.log.CoreLog;

/**
 * @exclude
 * Response - object of answer from web server
 */
public class Response
{

    public static final String TAG = Response.class.getSimpleName();

    public static final int CODE_OK = 200;

    private int responseCode;
    private String responseMessage;
    private String redirectUrl;

    public Response(int responseCode, String responseMessage)
    {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        CoreLog.d("ElteNix", "Request send. Code: "+ responseCode);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    @Override
    public String toString()
    {
        return "Code: " + responseCode + " Message: " + responseMessage;
    }

    public void setRedirectUrl(String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl()
    {
        return redirectUrl;
    }
}
