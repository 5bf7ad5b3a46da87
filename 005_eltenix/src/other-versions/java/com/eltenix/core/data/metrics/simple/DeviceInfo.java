/*
 * Builds the device-info metric by adding device, screen and identifier values as parameters on
 * the Metric base. The two constructors set the advertising id in different ways, and both then
 * run collectDeviceInfo for the remaining values.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.udid.OdinProvider;
import com.eltenix.core.udid.UdidProvider;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.OnGetUdid;
import com.eltenix.core.utils.PhoneInfoUtils;

public final class DeviceInfo extends Metric {

    private static final long serialVersionUID = 3L;

    public DeviceInfo(Context context) {
        super("Device Info", "di");
        // The advertising id arrives through the OnGetUdid callback and is added only when it is
        // non-null and non-empty. The second constructor instead adds the supplied id without any
        // check.
        DeviceUtils.getAdvertiserID(context, new OnGetUdid() {
            @Override
            public void onGet(String value) {
                if (value != null && !value.equals("")) {
                    addParameter("advertisingId", value);
                }
            }
        });
        collectDeviceInfo(context);
    }

    public DeviceInfo(Context context, String advertisingId) {
        super("Device Info", "di");
        addParameter("advertisingId", advertisingId);
        collectDeviceInfo(context);
    }

    private void collectDeviceInfo(Context context) {
        String serialId = DeviceUtils.getSerialId();
        if (serialId != null) {
            addParameter("serialId", serialId);
        }
        addParameter("deviceVersion", Build.VERSION.RELEASE);
        Point sizePoint = DeviceUtils.getScreenResolutionSorted(context);
        // Formatted as x then y from the sorted point, e.g. x=720 and y=1280 give "720x1280".
        addParameter("screenResolution", sizePoint.x + "x" + sizePoint.y);
        addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
        addParameter("inch", DeviceUtils.getScreenInches(context));
        addParameter("deviceOS", "Android");
        // Exceptions from reading the Wi-Fi MAC are ignored so that the rest of the collection
        // continues, and an empty result is not added.
        try {
            String wifiMac = PhoneInfoUtils.getWifiMac(context);
            if (!wifiMac.equals(""))
                addParameter("macWifi", wifiMac);
        } catch (Exception e) {
        }

        // The IMEI is added only when it is non-null and non-empty, whereas serialId above only
        // needs to be non-null.
        String imei = PhoneInfoUtils.getImei(context);
        if (imei != null && !imei.equals("")) {
            addParameter("imei", imei);
        }
        addParameter("androidId", DeviceUtils.getAndroidID(context));
        addParameter("odin", OdinProvider.getOdin(context));
        addParameter("d2dUdid", UdidProvider.loadOrCreateUdid(context));
        addParameter("manufacturer", DeviceUtils.getManufacturer());
        addParameter("model", DeviceUtils.getModel());
        addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
    }
}
