/*
 * Collects device information for the SDK: screen size, density and diagonal, build fields, time
 * zone offset, the Android and advertising ids, and a resolved pair of ids. getDeviceIDs reads
 * stored "current:previous" strings for the advertising id and the udid from UsersStorages and
 * looks up the advertising id on a background task. It then picks which id to report and rewrites
 * the stored pair when the id changed. The advertising id and its limit-tracking flag are cached
 * in static fields after a successful lookup, so later requests are answered without calling Play
 * Services.
 */
package com.eltenix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.identity.UdidStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.TimeZone;

public class DeviceUtils {

    public static final String TAG = "DeviceUtils";
    /**
     * Public and mutable; it is null until the first successful lookup and is reused by
     * requestAdvertiserId after that.
     */
    public static String CurrentAdId = null;
    /**
     * Meaningful only once CurrentAdId is set; the two fields are written together.
     */
    private static boolean adLimitTrackingEnabled = false;

    /**
     * The callback runs on the AsyncTask worker thread, or on the caller's thread when Play
     * Services is absent. A null callback skips all work, including storage writes.
     */
    public static void getDeviceIDs(Context context, final IdsCallback callback) {
        if (callback == null) {
            return;
        }

        final UsersStorages usersStorages = SDKClient.getInstance().getUsersStorages();
        String downloadedAdId = null;
        String previousAdId = null;
        String downloadedUdid = null;
        String previousUdid = null;
        // Read synchronously before the lookup and captured by the inner callback below.
        String udid = UdidStorage.getUdid(context);

        // Without UsersStorages, no stored ids are known and nothing is written back, so only
        // fresh ids are reported.
        if (usersStorages != null) {
            final String[] adIds = getSavedAdvertisingIds(usersStorages);
            downloadedAdId = adIds[0];
            previousAdId = adIds[1];
            final String[] udidParts = getSavedUdidParts(usersStorages);
            downloadedUdid = udidParts[0];
            previousUdid = udidParts[1];
        }
        final String savedAdId = downloadedAdId;
        final String savedPreviousAdId = previousAdId;
        final String savedCurrentUdid = downloadedUdid;
        final String savedPreviousUdid = previousUdid;

        getAdvertiserID(context, new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdReceived(String adId, boolean limitAdTracking) {
                // Decision order: a stored advertising id wins, then a usable fresh advertising
                // id, then a stored udid, then the current udid with no second id.
                if (savedAdId != null) {
                    checkChangesIds(adId, savedAdId, savedPreviousAdId, callback, true, limitAdTracking);
                } else if (adId != null && !limitAdTracking) {
                    if (usersStorages != null) {
                        usersStorages.setSavedAdvertisingId(adId);
                    }
                    callback.onIdsResolved(adId, udid);
                } else if (savedCurrentUdid != null) {
                    checkChangesIds(udid, savedCurrentUdid, savedPreviousUdid, callback, false, limitAdTracking);
                } else {
                    if (usersStorages != null) {
                        usersStorages.setSavedUdids(udid);
                    }
                    // Example: with no storage entries and no ad id, this reports (udid, null) and
                    // stores the udid on its own.
                    callback.onIdsResolved(udid, null);
                }
            }

            // Compares the current id with the stored "id:previous" pair and stores a new pair when it changed
            private void checkChangesIds(String freshId, String savedId, String savedPreviousId, IdsCallback callback, boolean isAdvertisingId, boolean limitAdTracking) {
                // When the fresh, stored and previous ids are all null, nothing is reported.
                if (freshId != null || savedPreviousId != null || savedId != null) {
                    if (savedId == null && savedPreviousId != null) {
                        savedId = savedPreviousId;
                    }
                    // With no fresh id, or with limit tracking on for an ad id, the stored id is
                    // reused, so the stored pair stays unchanged.
                    if (freshId == null || (limitAdTracking && isAdvertisingId)) {
                        freshId = savedId;
                    }
                    // Example: stored "A:B" with fresh A reports (A, B); stored "A" alone reports
                    // (A, udid) for ad ids or (A, null) for udids.
                    if (freshId != null && freshId.equals(savedId)) {
                        if (savedPreviousId != null) {
                            callback.onIdsResolved(freshId, savedPreviousId);
                        } else {
                            callback.onIdsResolved(freshId, isAdvertisingId ? udid : null);
                        }
                    } else {
                        // Example: stored "A:B" with fresh C stores "C:A" and reports (C, A), so
                        // the older B is dropped.
                        String udids = freshId + ":" + savedId;
                        if (usersStorages != null) {
                            if (isAdvertisingId) {
                                usersStorages.setSavedAdvertisingId(udids);
                            } else {
                                usersStorages.setSavedUdids(udids);
                            }
                        }
                        callback.onIdsResolved(freshId, savedId);
                    }
                }
            }
        });
    }

    public static String[] getSavedAdvertisingIds(UsersStorages usersStorages) {
        String adIDs = usersStorages.getSavedAdvertisingId();
        if (adIDs != null) {
            String[] ids = adIDs.split(":");
            // Returns [current, previous]: "A:B" gives [A, B] and "A" gives [A, null], and any
            // parts past the second are ignored.
            return new String[]{ids.length > 0 ? ids[0] : null, ids.length > 1 ? ids[1] : null};
        } else {
            return new String[]{null, null};
        }
    }

    /**
     * Splits the stored udid pair the same way getSavedAdvertisingIds splits the ad id pair.
     */
    private static String[] getSavedUdidParts(UsersStorages usersStorages) {
        String savedCurrentUdid = null;
        String savedPreviousUdid = null;
        String udids = usersStorages.getSavedUdids();
        if (udids != null) {
            String[] ids = udids.split(":");
            savedCurrentUdid = ids.length > 0 ? ids[0] : null;
            savedPreviousUdid = ids.length > 1 ? ids[1] : null;
        }
        return new String[]{savedCurrentUdid, savedPreviousUdid};
    }


    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void getAdvertiserID(Context context, AdvertisingIdCallback callback) {
        requestAdvertiserId(context, callback);
    }

    /**
     * Returns only the cached id, which is null until an asynchronous lookup has completed.
     */
    public static String getAdvertiserID() {
        return CurrentAdId;
    }

    private static void requestAdvertiserId(final Context context, final AdvertisingIdCallback callback) {
        try {
            // Checks that the Play Services class is on the classpath before using it; without it
            // the callback gets (null, false) synchronously on the calling thread.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException ex) {
            CoreLog.e("ElteNix", "AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
            if (callback != null) {
                callback.onAdvertisingIdReceived(null, false);
            }
            return;
        }

        AsyncTask<Void, Void, String> idTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The cache check runs on the worker thread, and with a null callback it falls
                // through and fetches again.
                if (CurrentAdId != null && callback != null) {
                    callback.onAdvertisingIdReceived(CurrentAdId, DeviceUtils.adLimitTrackingEnabled);
                    return null;
                }

                String adID = null;
                try {
                    // getAdvertisingIdInfo blocks and is not allowed on the main thread, which is
                    // why it runs inside the AsyncTask.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    adID = adInfo.getId();
                    CurrentAdId = adID;
                    DeviceUtils.adLimitTrackingEnabled = limitAdTracking;
                    if (callback != null) {
                        callback.onAdvertisingIdReceived(adID, limitAdTracking);
                    }
                } catch (Exception e) {
                    CoreLog.e("ElteNix", "Error while get AdvertiserID : " + e.getMessage());
                    if (callback != null) {
                        callback.onAdvertisingIdReceived(null, false);
                    }
                } catch (Error e) {
                    CoreLog.e("ElteNix", "Error while get AdvertiserID");
                    if (callback != null) {
                        callback.onAdvertisingIdReceived(null, false);
                    }
                }
                return adID;
            }
        };
        // On current Android, execute() runs tasks one after another on a single shared background
        // thread.
        idTask.execute();
    }

    public static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getCurrentUnixTimeInMillis() {
        return System.currentTimeMillis();
    }


    public static int getScreenDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density is a scale relative to 160 dpi, so for example a density of 2.75 gives 440.
        return (int) (metrics.density * 160f);
    }

    public static Point getScreenResolutionSorted(Context context) {
        Point size = getDisplaySize(context);
        // Returns (long side, short side) whatever the orientation, so 1080x2340 gives (2340,
        // 1080).
        return new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));
    }

    @SuppressLint("NewApi")
    private static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRealSize includes the system bars, while the older fallback reports only the app's
        // usable area from DisplayMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            return size;
        } else {

            return getDisplayMetricsSize(context);
        }
    }

    private static Point getDisplayMetricsSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static double getScreenInches(Context context) {
        Point point = getDisplaySize(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Each side in inches is its pixel count divided by that axis's physical dpi; at 420 dpi,
        // 1080 and 2340 give about 2.57 and 5.57, a diagonal of about 6.136 before
        // DoubleRounder.round(…, 2).
        double x = (double) point.x / dm.xdpi, y = (double) point.y / dm.ydpi;

        return DoubleRounder.round(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)), 2);
    }


    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getSerialId() {
        return Build.SERIAL;
    }


    public static String getDeviceId(Context context) {
        // Uses the same udid source that getDeviceIDs uses.
        return UdidStorage.getUdid(context);
    }

    public static int getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // getOffset returns milliseconds at the current instant, including daylight saving, so
        // dividing by 1000 gives seconds; UTC+3 gives 10800.
        return timeZone.getOffset(new Date().getTime()) / 1000;
    }
}
