/*
 * Checks SDK start-up arguments in order and returns false at the first failure. It rejects an
 * already initialised config, an API level below Ice Cream Sandwich, a null context, and a null or
 * empty application or secret key. Each failure except the first is logged.
 */
package com.eltenix.core.logic.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class SdkInitValidator {

    public boolean validate(Context context, String applicationKey, String secretKey, SdkConfig config) {

        // Validate initialization
        if (config != null && config.isInitialized()) return false;

        // Validate API version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.e("ElteNix", "Device api < ICE_CREAM_SANDWICH, sdk take off");
            return false;
        }

        if (context == null) {
            Log.e("ElteNix", "Context is null");
            return false;
        }

        // Only the exact empty string is rejected; a key of spaces passes.
        if (applicationKey == null || applicationKey.equals("")) {
            Log.e("ElteNix", "Application key is null or empty");
            return false;
        }

        if (secretKey == null || secretKey.equals("")) {
            Log.e("ElteNix", "Secret key is null or empty");
            return false;
        }

        return true;
    }
}
