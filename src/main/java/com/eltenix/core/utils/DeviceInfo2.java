/*
 * Reads device and network identifiers, returning an empty string or 0 instead of throwing when a
 * permission is missing. Where a system service is used, the permission is checked first with
 * checkCallingOrSelfPermission, and no state is kept between calls.
 */
package com.eltenix.core.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo2 {

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        String id = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            id = wifiManager.getConnectionInfo().getMacAddress();
            // A null address from WifiManager is mapped to an empty string, so this method never
            // returns null.
            id = id == null ? "" : id;
        }
        return id;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        return "";
    }

    public static String getNetworkOperatorName(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getNetworkOperatorName();
        }
        return "";
    }

    public static int getNetworkOperatorCode(Context context) {
        int mcc = 0;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String networkOperator = manager.getNetworkOperator();
                // The whole operator string is parsed as one integer, e.g. "25001" gives 25001; an
                // empty string gives 0, and a non-numeric or null value throws, is caught, and
                // also leaves 0.
                mcc = networkOperator.equals("") ? 0 : Integer.parseInt(networkOperator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mcc;
    }
}
