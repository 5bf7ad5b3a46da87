/*
 * Static helpers that read device and carrier identifiers through Android system services. Each
 * helper first checks that the app holds the needed permission: ACCESS_WIFI_STATE for the MAC
 * address and READ_PHONE_STATE for the others. When the permission is missing, a helper returns an
 * empty string, or 0 for the operator code.
 */
package com.eltenix.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo2 {
	/**
	 * Returns mac address
	 */
	public static String getMacAddress(Context context) {
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String res = wifiManager.getConnectionInfo().getMacAddress();
			// A null MAC from the connection info becomes an empty string, so this path never
			// returns null.
			return res != null ? res : "";
		}
		return "";
	}
	
	public static String getPhoneDeviceId(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			String res = telephonyManager.getDeviceId();
			return res; 
		} else {
			return "";
		}
	}
	
	public static String getOperatorName(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String res = telephonyManager.getNetworkOperatorName();
			return res;
		} else {
			return "";
		}
	}
	
	public static int getOperatorCode(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int result = 0;
			try {
				// getNetworkOperator returns the MCC and MNC digits, so a value such as "12345"
				// parses to 12345 and any leading zero is lost. An empty or non-numeric string
				// throws, and result stays at 0.
				result = Integer.parseInt(telephonyManager.getNetworkOperator());
			} catch (Exception e) {
				// not a numeric operator code, fall back to 0
			}
			return result;
		} else {
			return 0;
		}
	}
	

}
