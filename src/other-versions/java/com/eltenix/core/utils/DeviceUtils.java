/*
 * Static helpers for device facts: identifiers, screen size and density, device name, time and
 * time zone. The main flow is getDeviceIDs, which loads the local UDID and reads the stored
 * "current:previous" pairs of advertising ids and device ids from UsersStorage. It then requests
 * the advertising ID asynchronously and reports a current and a previous identifier to the caller,
 * updating storage when the identifier has changed. An advertising ID read while ad tracking is
 * not limited is cached in the static CurrentAdId and reused by later lookups.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.udid.UdidProvider;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorage;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Date;
import java.util.TimeZone;

/**
 * @exclude
 * DeviceUtils - class with static methods for work with data, associated with device
 */
public class DeviceUtils {

    public static final String TAG = DeviceUtils.class.getSimpleName();

    public static void getDeviceIDs(final Context context, final OnGetIds onGetIDs){
        // Without a callback nothing is computed.
        if(onGetIDs == null) return;

        final UsersStorage usersStorages = SDKClient.getInstance().getUsersStorages();
        final String currentUdid = UdidProvider.loadOrCreateUdid(context);

        String[] advertisingIds = null;
        String savedAdvertisingId = null;
        String prevAdvertisingId = null;
        // Without UsersStorage, all saved and previous ids stay null, so only the fresh ids decide
        // the result.
        if(usersStorages != null) {
            advertisingIds = getSavedAdvertisingIds(usersStorages);
            savedAdvertisingId = advertisingIds[0];
            prevAdvertisingId = advertisingIds[1];
        }

        String[] deviceIds = null;
        String savedUdid = null;
        String prevUdid = null;
        if(usersStorages != null)
        {
            deviceIds = getSavedDeviceIds(usersStorages);
            savedUdid = deviceIds[0];
            prevUdid = deviceIds[1];
        }

        final String finalSavedAdvertisingId = savedAdvertisingId;
        final String finalPrevAdvertisingId = prevAdvertisingId;
        final String finalPrevUdid = prevUdid;
        final String finalSavedUdid = savedUdid;

        // The callback below runs on the caller's thread when the advertising lookup is skipped,
        // and on an AsyncTask background thread otherwise, so onGetIds can arrive on either.
        getAdvertiserID(context, new OnGetUdid() {
            @Override
            public void onGet(String currentAdvertisingId) {

                // Order of choice: a stored advertising id is compared with the fresh one. Failing
                // that, a fresh advertising id is stored and reported with the UDID. Failing that,
                // a stored UDID is compared with the current one. Otherwise the UDID is stored and
                // reported alone.
                if(finalSavedAdvertisingId != null) {
                    compareAdvIdsAndSend(currentAdvertisingId, finalSavedAdvertisingId, finalPrevAdvertisingId, onGetIDs, true);
                } else if (currentAdvertisingId != null) {
                    if(usersStorages != null) usersStorages.setAdvertisingIds(currentAdvertisingId);
                    onGetIDs.onGetIds(currentAdvertisingId, currentUdid);
                } else if(finalSavedUdid != null) {
                    compareAdvIdsAndSend(currentUdid, finalSavedUdid, finalPrevUdid, onGetIDs, false);
                } else {
                    if(usersStorages != null) usersStorages.setDeviceIds(currentUdid);
                    onGetIDs.onGetIds(currentUdid, null);
                }
            }

            private void compareAdvIdsAndSend(String currentId, String savedId, String prevId, OnGetIds onGetIDs, boolean isAdvertising){

                // When nothing is known, the callback is never invoked.
                if(currentId == null && savedId == null && prevId == null) return;

                // Missing values fall back in order, saved to prev and then current to saved, so
                // currentId is non-null past this point.
                if(savedId == null && prevId != null) savedId = prevId;
                if(currentId == null) currentId = savedId;

                // An unchanged id is reported with its stored predecessor; an advertising id with
                // no predecessor is reported with the UDID instead.
                if(currentId.equals(savedId)){
                    if(prevId != null){
                        onGetIDs.onGetIds(currentId, prevId);
                    } else {
                        onGetIDs.onGetIds(currentId, isAdvertising ? currentUdid : null);
                    }
                } else {
                    // stored as "current:previous"
                    String toSave = currentId+":"+savedId;
                    // Example: stored "A1:A0" and fresh "A2" store "A2:A1" and report (A2, A1); A0
                    // is no longer kept.
                    if(usersStorages != null) {
                        if(isAdvertising){
                            usersStorages.setAdvertisingIds(toSave);
                        } else {
                            usersStorages.setDeviceIds(toSave);
                        }
                    }
                    onGetIDs.onGetIds(currentId, savedId);
                }
            }
        });
    }

    public static String[] getSavedAdvertisingIds(UsersStorage usersStorages) {

        String adids = usersStorages.getAdvertisingIds();
        if(adids != null) {
            // "A1:A0" gives {"A1", "A0"}, a value without ":" gives {value, null}, and no stored
            // value gives {null, null}.
            String[] advIds = adids.split(":");
            String savedAdvertisingId = (advIds.length > 0) ? advIds[0] : null;
            String prevAdvertisingId = (advIds.length > 1) ? advIds[1] : null;
            return new String[] {savedAdvertisingId, prevAdvertisingId};
        }
        return new String[] {null, null};
    }

    public static String[] getSavedDeviceIds(UsersStorage usersStorages) {

        String udids = usersStorages.getDeviceIds();
        if(udids != null) {
            // Same parsing as getSavedAdvertisingIds, applied to the device-id pair.
            String[] devIds = udids.split(":");
            String savedUdid = (devIds.length > 0) ? devIds[0] : null;
            String prevUdid = (devIds.length > 1) ? devIds[1] : null;
            return new String[] {savedUdid, prevUdid};
        }
        return new String[] {null, null};
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void getAdvertiserID(final Context context, final OnGetUdid onUdidGet) {
        requestAdvertiserId(context, onUdidGet);
    }

    /**
     * Set only by a lookup in requestAdvertiserId with ad tracking not limited; otherwise it stays
     * null.
     */
    public static String CurrentAdId = null;
    public static String getAdvertiserID() {
        return CurrentAdId;
    }

    private static void requestAdvertiserId(final Context context, final OnGetUdid onUdidGet)
    {
        // Before API 14 no lookup is made and the callback receives null at once, on the calling
        // thread.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if(onUdidGet != null) {
                onUdidGet.onGet(null);
            }
            return;
        }

        try {
            // Checks for Google Play Services at run time, so a missing library leads to a null
            // result rather than a crash.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            CoreLog.e("ElteNix","AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
            if(onUdidGet != null) {
                onUdidGet.onGet(null);
            }
            return;
        }

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String res = null;

                // A cached id is delivered without a new lookup; with a null callback the cache is
                // skipped and a lookup runs anyway.
                if(CurrentAdId != null && onUdidGet != null){
                    onUdidGet.onGet(CurrentAdId);
                    return null;
                }

                try {
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // With ad tracking limited, the id is neither read nor cached and the callback
                    // receives null.
                    if (adInfo.isLimitAdTrackingEnabled() == false) {
                        res = adInfo.getId();
                        CurrentAdId = res;
                    }

                    if(onUdidGet != null) {
                        onUdidGet.onGet(res);
                    }
                } catch (Exception e) {
                    CoreLog.e("ElteNix","Error while get AdvertiserID : " + e.getMessage());

                    if(onUdidGet != null) {
                        onUdidGet.onGet(null);
                    }
                } catch (Error er) {
                    // Errors such as linkage failures are caught as well, so any failure ends in a
                    // null result for the callback.
                    CoreLog.e("ElteNix","Error while get AdvertiserID");

                    if(onUdidGet != null) {
                        onUdidGet.onGet(null);
                    }
                }

                return res;
            }
        };
        task.execute();
    }

    public static int getDeviceOrientation(Context context){
        return context.getResources().getConfiguration().orientation;
    }

	public static long getCurrentUnixTime()
	{
		// Whole seconds since the epoch; the session start, end and delay values are all in this
		// unit.
		return System.currentTimeMillis() / 1000;
	}
	
	public static int getScreenDpi(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Density 1.0 corresponds to 160 dpi, so density 2.0 gives 320.
	    return (int)((metrics.density) * 160f);
	}
	
	public static Point getScreenResolutionSorted(Context context){
		Point res = getScreenResolution(context);

		// Orders the values as (longer, shorter), so (1080, 1920) becomes (1920, 1080) whatever
		// the orientation.
		return new Point(Math.max(res.x, res.y), Math.min(res.x, res.y));
	}

	public static Point getScreenResolution(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

        // From API 17, getRealSize gives the full display including system bars; older versions
        // fall back to getMetrics, which can leave those areas out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            return size;
        }

        return getRealScreenResolution(context);
	}

    public static Point getRealScreenResolution(Context context){

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        return new Point(width, height);
    }
	
	public static float getScaledDensity(Context context)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return displayMetrics.scaledDensity;
	}
	
	public static double getScreenInches(Context context)
	{		
		Point screenSize = getScreenResolution(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		// Example: 1080 x 1920 pixels at 480 dpi on both axes give 2.25 and 4.0 inches, and the
		// diagonal sqrt(2.25² + 4²) is about 4.589 before MathUtils.round with 2.
		double x = (double) screenSize.x / dm.xdpi;
		double y = (double) screenSize.y / dm.ydpi;
		
		return MathUtils.round(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)), 2);
	}
		
	public static String getManufacturer(){
        return Build.MANUFACTURER;
    }
    
    public static String getModel(){
        return Build.MODEL;
    }
    
    public static String getDeviceName(){
        String manufacturer = getManufacturer();
        String model = getModel();
        // Avoids repeating the maker: manufacturer "abc" gives "Abc X1" both for model "abc X1"
        // and for model "X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private static String capitalize(String s) {
        // Null or empty input yields an empty string; only the first character is ever changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 
    
    public static String getSerialId(){
        return Build.SERIAL;
    }

    public static String getDeviceId(final Context context){
        // Same UDID source that getDeviceIDs uses.
        return UdidProvider.loadOrCreateUdid(context);
    }

    public static int getTimeZoneOffset(){
        final TimeZone tz = TimeZone.getDefault();
        final Date now = new Date();
        // Offset in seconds at the current instant, so daylight saving is included; UTC+3 gives
        // 10800.
        return tz.getOffset(now.getTime())/1000;
    }
}
