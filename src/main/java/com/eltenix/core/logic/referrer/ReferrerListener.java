/*
 * Callback for the outcome and later loss of the install referrer connection.
 */
package com.eltenix.core.logic.referrer;

public interface ReferrerListener {
    void onConnectionResult(boolean isConnected);

    void onInstallReferrerServiceDisconnected();
}
