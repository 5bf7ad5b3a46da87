/*
 * Builds a "Device Info" metric (short key "di") by reading device identifiers and hardware and OS
 * attributes once, at construction, and storing each as a named parameter through the Metric base
 * class. toJSON later reads those parameters back into a JSONObject. The two constructors differ
 * only in the advertising id: one records the value passed in, while the other asks
 * DeviceUtils.getAdvertiserID for it and adds it inside the callback, so it reaches toJSON only if
 * that callback has run first.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.extensions.udids.UdidProvider;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.OnGetUdid;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends Metric {
	private static final long serialVersionUID = 3L;

	/**
	 * Records advertisingId exactly as given, with no null or empty check, unlike the other
	 * constructor.
	 */
	public DeviceInfo(Context context, String advertisingId) {
		super("Device Info", "di");
		addParameter("advertisingId", advertisingId);
		collectDeviceParameters(context);
	}

	public DeviceInfo(Context context) {
		super("Device Info", "di");
		DeviceUtils.getAdvertiserID(context, new OnGetUdid() {
			@Override
			public final void onGet(String udid) {
				// A null or empty id from the callback is dropped, so the parameter may be absent
				// from the metric.
				if (udid != null && !udid.equals(""))
					addParameter("advertisingId", udid);
			}
		});
		collectDeviceParameters(context);
	}

	private void collectDeviceParameters(Context context){
		String serialId = DeviceUtils.getSerialId();
		// The serial id is optional; only a non-null value is stored.
		if (serialId != null)
			addParameter("serialId", serialId);
		addParameter("deviceVersion", Build.VERSION.RELEASE);
		Point screenResolution = DeviceUtils.getScreenResolutionSorted(context);
		// Stored as width-by-height text taken from the returned Point, e.g. x = 1080 and y = 1920
		// give "1080x1920".
		addParameter("screenResolution", screenResolution.x + "x" + screenResolution.y);
		addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
		addParameter("inch", DeviceUtils.getScreenInches(context));
		addParameter("deviceOS", "Android");
		try {
			String mac = "";
			// Any exception while reading Wi-Fi info is swallowed so the remaining parameters are
			// still collected. An empty MAC is not added.
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				String wifiMac = wm.getConnectionInfo().getMacAddress();
				mac = wifiMac != null ? wifiMac : "";
			}
			if (!mac.equals("")) {
				addParameter("macWifi", mac);
			}
		} catch (Exception e) {
		}

		// Starts empty so that, when the permission is denied, the check below skips the imei
		// parameter.
		String imei = "";
		// The device id is read only when READ_PHONE_STATE is granted. A null or empty value, or
		// one the system refuses to apps, is not added.
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				imei = tMgr.getDeviceId();
			} catch (SecurityException e) {
			}
		}
		if (imei != null && !imei.equals("")) {
			addParameter("imei", imei);
		}

		// Android id, odin and d2dUdid are added without the null checks used for the serial id
		// and imei.
		String androidId = DeviceUtils.getAndroidID(context);
		addParameter("androidId", androidId);

		String odin = AnalyticsTracker.getOdin(context);
		addParameter("odin", odin);

		String udid = UdidProvider.getUdid(context);
		addParameter("d2dUdid", udid);

		addParameter("manufacturer", DeviceUtils.getManufacturer());
		addParameter("model", DeviceUtils.getModel());
		addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
	}

	@Override
	public final JSONObject toJSON() {
		// Five core parameters are put directly and the rest through addValueIfConsist. A
		// JSONException stops the sequence, so the returned object keeps only the keys put before
		// the failure.
		JSONObject json = new JSONObject();

		try {
			json.put("deviceVersion", getParameter("deviceVersion"));
			json.put("screenResolution", getParameter("screenResolution"));
            json.put("screenDpi", getParameter("screenDpi"));
            json.put("androidId", getParameter("androidId"));
            json.put("deviceOS", getParameter("deviceOS"));

            addValueIfConsist("macWifi", json);
            addValueIfConsist("imei", json);
            addValueIfConsist("advertisingId", json);
            addValueIfConsist("odin", json);
            addValueIfConsist("openUdid", json);
            addValueIfConsist("d2dUdid", json);
            addValueIfConsist("serialId", json);
            addValueIfConsist("inch", json);
            addValueIfConsist("timeZoneOffset", json);
            addValueIfConsist("manufacturer", json);
            addValueIfConsist("model", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
