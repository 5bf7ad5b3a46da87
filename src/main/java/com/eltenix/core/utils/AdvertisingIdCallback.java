/*
 * Receives the advertising id and the limit-ad-tracking flag.
 */
package com.eltenix.core.utils;

public interface AdvertisingIdCallback {
    void onAdvertisingIdReceived(String adId, boolean isLimitAdTrackingEnabled);
}
