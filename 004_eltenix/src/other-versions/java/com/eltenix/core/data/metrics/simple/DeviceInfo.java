/*
 * Builds the "Device Info" metric, a set of named parameters describing the device: screen, OS
 * version, hardware identifiers, manufacturer, model and time zone offset. Both constructors end
 * in addDeviceParameters; they differ only in where the advertising ID comes from, either passed
 * in or requested from DeviceUtils through a callback.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.storage.Odin1Helper;
import com.eltenix.core.storage.UdidStore;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceInfo2;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.ResultCallback;

public final class DeviceInfo extends Metric {
	private static final long serialVersionUID = 3L;
	
	public DeviceInfo(Context context, String udid) {
		super("Device Info", "di");
		
		addParameter("advertisingId", udid);
		addDeviceParameters(context);
	}

	public DeviceInfo(final Context context) {
		super("Device Info", "di");
		
		// The callback adds advertisingId only when a non-empty ID arrives, while
		// isLimitAdTrackingEnabled is added each time the callback runs.
		DeviceUtils.getAdvertiserID(context, new ResultCallback() {
			@Override
			public void onResult(String udid, boolean isLimitAdTrackingEnabled) {
				if (udid != null && !udid.equals("")){
					addParameter("advertisingId", udid);
				}
				addParameter("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled);
			}
		});
		
		addDeviceParameters(context);
	}
	
	/**
	 * Optional values are left out rather than sent empty: a null serial, an empty or failing MAC
	 * lookup, and a null or empty IMEI each drop their key.
	 */
	private void addDeviceParameters(Context context){
        String serialId = DeviceUtils.getSerialId();
        if(serialId!=null)
		addParameter("serialId", serialId);
		addParameter("deviceVersion", Build.VERSION.RELEASE);
		Point resolution = DeviceUtils.getScreenResolutionSorted(context);
		// The two coordinates are joined with an "x", e.g. a point of 720 and 1280 gives
		// "720x1280".
		addParameter("screenResolution", resolution.x + "x" + resolution.y);
		addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
		addParameter("inch", DeviceUtils.getScreenInches(context));
		addParameter("deviceOS", "Android");
		
		try {
			String macAddress = DeviceInfo2.getMacAddress(context);
			if (!macAddress.equals("")) {
				addParameter("macWifi", macAddress);
			}
		}
		catch(Exception e) {
		}

		String imei = DeviceInfo2.getPhoneDeviceId(context);

		if (imei != null && !imei.equals("")) {
			addParameter("imei", imei);
		}
		
		addParameter("androidId", DeviceUtils.getAndroidID(context));
		addParameter("odin", Odin1Helper.getOdin1(context));
		addParameter("d2dUdid", UdidStore.getUdid(context));
		addParameter("manufacturer", DeviceUtils.getManufacturer());
		addParameter("model", DeviceUtils.getModel());
		addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
	}
}
