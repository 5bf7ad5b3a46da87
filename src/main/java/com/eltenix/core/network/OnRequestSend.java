package com.eltenix.core.network;

/**
 * Told of the server's response once a request has been sent.
 */
public interface OnRequestSend {
    void OnSend(Response response);
}
