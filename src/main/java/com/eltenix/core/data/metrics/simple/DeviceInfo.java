/*
 * Builds a "di" metric of device facts. Both constructors end in collectDeviceInfo, which runs a
 * fixed series of add helpers. Most lookups sit in their own try/catch and log failures through
 * CoreLog, so a failed lookup drops only its own key and the rest are still recorded. The
 * advertising ID is either passed in by the caller or delivered by DeviceUtils.getAdvertiserID
 * through a callback.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.identity.OdinIdProvider;
import com.eltenix.core.identity.UdidStorage;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AdvertisingIdCallback;
import com.eltenix.core.utils.DeviceInfo2;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.RootDetector;
import com.eltenix.core.utils.log.CoreLog;

/**
 * Metric which contains information about user device information.
 *
 */
public final class DeviceInfo extends Metric {

    private static final long serialVersionUID = 3L;

    /**
     * DeviceInfo metric constructor.
     *
     * @param advertisingId advertising tracking ID
     * @param ctx           instance of Context object
     */
    public DeviceInfo(Context ctx, String advertisingId) {
        super("Device Info", "di");

        // The caller's value is stored as given, with no null or empty check, and
        // isLimitAdTrackingEnabled is never set on this path.
        addParameter("advertisingId", advertisingId);

        collectDeviceInfo(ctx);
    }

    /**
     * DeviceInfo metric constructor.
     *
     * @param ctx Instance of Context object.
     */
    public DeviceInfo(final Context ctx) {
        super("Device Info", "di");

        // The callback adds advertisingId only when it is non-null and non-empty, but it records
        // isLimitAdTrackingEnabled on every call. When these keys land relative to the device keys
        // depends on when getAdvertiserID invokes the callback.
        AdvertisingIdCallback callback = new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdReceived(String id, boolean optOutEnabled) {
                if (id != null && !id.equals("")) {
                    addParameter("advertisingId", id);
                }
                addParameter("isLimitAdTrackingEnabled", optOutEnabled);
            }
        };

        DeviceUtils.getAdvertiserID(ctx, callback);

        collectDeviceInfo(ctx);

    }

    /**
     * Save device info to this metrics.
     *
     * @param ctx instance of Context object
     */
    private void collectDeviceInfo(Context ctx) {

        // Each helper writes its own distinct keys and none reads another's result, so reordering
        // these calls changes only the order in which keys are added.
        addSerialId();

        addParameter("deviceVersion", Build.VERSION.RELEASE);

        addScreenInfo(ctx);

        addParameter("deviceOS", "Android");

        //Detecting if device is rooted
        addRootStatus();

        //Device Mac Address

        addMacAddress(ctx);

        //Device IMEI

        addImei(ctx);

        //Device ID
        addIds(ctx);

        addParameter("manufacturer", DeviceUtils.getManufacturer());
        addParameter("model", DeviceUtils.getModel());

        addParameter("timeZoneOffset",DeviceUtils.getTimeZoneOffset());

    }

    private void addSerialId(){
        try {

            String serialId = DeviceUtils.getSerialId();
            if (serialId != null)
                addParameter("serialId", serialId);

        } catch (Exception e) {

            CoreLog.e("ElteNix", String.format("Get serial number failed, message %s", e.getMessage()), e);

        }
    }

    private void addScreenInfo(Context ctx){
        //Device resolution
        try {

            // Formatted as x then y, so Point(1080, 1920) becomes "1080x1920".
            Point screenSize = DeviceUtils.getScreenResolutionSorted(ctx);
            addParameter("screenResolution", screenSize.x + "x" + screenSize.y);

        } catch (Exception e) {

            CoreLog.e("ElteNix", String.format("Get device resolution failed, message %s", e.getMessage()), e);

        }

        //Screen DPI
        try {

            addParameter("screenDpi", DeviceUtils.getScreenDpi(ctx));

        } catch (Exception e) {

            CoreLog.e("ElteNix", String.format("Get device resolution failed, message %s", e.getMessage()), e);

        }

        //Screen size in inches
        try {

            addParameter("inch", DeviceUtils.getScreenInches(ctx));

        } catch (Exception e) {

            CoreLog.e("ElteNix", String.format("Get device resolution failed, message %s", e.getMessage()), e);

        }

    }

    private void addRootStatus(){
        try {
            // The boolean is sent as an int, so a rooted device gives isRooted = 1 and any other
            // device gives 0.
            int isRooted = RootDetector.isDeviceRooted() ? 1 : 0;
            addParameter("isRooted", isRooted);
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get is device rooted failed, message %s", e.getMessage()), e);
        }
    }

    private void addMacAddress(Context ctx){
        try {
            String mac = DeviceInfo2.getMacAddress(ctx);

            // A null MAC throws in equals and is caught and logged, so macWifi is left out for
            // both null and empty results.
            if (!mac.equals(""))
                addParameter("macWifi", mac);
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get mac address failed, message %s", e.getMessage()), e);
        }
    }

    private void addImei(Context ctx){
        try {
            String imei = DeviceInfo2.getImei(ctx);
            // An IMEI that is null or empty is not added.
            if (imei != null && !imei.equals(""))
                addParameter("imei", imei);
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get IMEI failed, message %s", e.getMessage()), e);
        }
    }

    private void addIds(Context ctx){

        // Separate try blocks let each ID be recorded even if another lookup throws; values are
        // added as returned, with no empty check.
        try {
            addParameter("androidId", DeviceUtils.getAndroidID(ctx));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get ID failed, message %s", e.getMessage()), e);
        }

        try {
            addParameter("odin", OdinIdProvider.getOdinId(ctx));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get ID failed, message %s", e.getMessage()), e);
        }

        try {
            addParameter("d2dUdid", UdidStorage.getUdid(ctx));
        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get ID failed, message %s", e.getMessage()), e);
        }
    }

}
