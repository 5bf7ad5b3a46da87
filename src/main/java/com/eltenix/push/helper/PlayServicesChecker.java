/*
 * Reports whether Google Play services are usable on the device and returns true only for
 * ConnectionResult.SUCCESS. Any other result code, any exception and any Error is logged, passed
 * to the optional listener as a registration failure and turned into false. Callers therefore get
 * a boolean instead of a crash.
 */
package com.eltenix.push.helper;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    public static boolean checkPlayServices(Context context, PushListener pushListener) {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                CoreLog.i("ElteNix", "This device is not supported. Code: " + resultCode);
                if (pushListener != null)
                    pushListener.onFailedToRegisteredForPushNotifications("This device is not supported. Code: " + resultCode);
                return false;
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Google play services not available");
            // The exception message can be null and is passed on as it is.
            if (pushListener != null) pushListener.onFailedToRegisteredForPushNotifications(e.getMessage());
            return false;
        }catch (Error e){
            e.printStackTrace();
            if (pushListener != null) pushListener.onFailedToRegisteredForPushNotifications(e.getMessage());
            return false;
        }
    }

}
