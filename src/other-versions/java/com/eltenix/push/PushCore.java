/*
 * Holds central push state in a lazily created singleton: the app's PushListener, the device token
 * and any click extras not yet delivered. Construction fetches the context from SDKClient. If Play
 * Services are usable, it either starts DTDRegistrationIntentService when no token is stored or
 * tracks the stored token. handleClickIntent records each push id once, tracks and flushes a click
 * metric, and hands the extras to dispatchExtras. That method delivers them to the listener or
 * parks them until setPushListener is called.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.metrics.PushClickMetric;
import com.eltenix.push.data.metrics.TokenMetric;
import com.eltenix.push.logic.DTDRegistrationIntentService;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.utils.DeviceIdHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;

public final class PushCore {

    private static PushCore instance;

    private PushListener pushListener;
    private ArrayList<String> ignoreExtras;
    private Context context;
    private String deviceId;
    private Bundle pendingExtras;

    /**
     * The first call runs the constructor, which may start token registration. Later calls return
     * the same object.
     */
    public static PushCore getInstance() {
        if (instance == null)
            instance = new PushCore();

        return instance;
    }

    public PushCore() {
        refreshContext();

        // These keys are removed before extras reach the listener. Besides the push id, title,
        // alert, color, _onMs and _offMs are values that NotificationBuilder reads.
        ignoreExtras = new ArrayList<String>();
        ignoreExtras.add("_k");
        ignoreExtras.add("color");
        ignoreExtras.add("_onMs");
        ignoreExtras.add("_offMs");
        ignoreExtras.add("title");
        ignoreExtras.add("collapse_key");
        ignoreExtras.add("from");
        ignoreExtras.add("alert");

        // Without a context from SDKClient, neither Play Services nor the stored token can be
        // checked, so registration is skipped.
        if (context != null) {
            if (checkPlayServices()) {
                deviceId = DeviceIdHelper.getDeviceId(context);
                CoreLog.d("ElteNix", "deviceID: " + deviceId);

                // An empty stored ID means there is no token yet, so the background service
                // registers one. Otherwise the existing token is tracked again on each
                // construction.
                if (deviceId.isEmpty()) {
                    Intent intent = new Intent(context, DTDRegistrationIntentService.class);
                    context.startService(intent);
                } else {
                    AnalyticsTracker.track(context, new TokenMetric(deviceId));
                }
            }
        }
    }

    /**
     * Exceptions from SDKClient are swallowed, which leaves the previous context in place (null at
     * first).
     */
    private void refreshContext() {
        try {
            context = SDKClient.getInstance().getContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Intents without extras or without _k are ignored. A push id already in PushStorage is logged
     * and skipped, so reopening the same notification does not report a second click.
     */
    public final void handleClickIntent(Intent intent) {
        refreshContext();

        int pid;
        Bundle extras = intent.getExtras();
        if (extras  != null) {
            if (extras.containsKey("_k")) {
                try {
                    // A non-numeric _k, for example "abc", ends handling before storage is
                    // touched.
                    pid = Integer.parseInt(extras.getString("_k"));
                } catch (NumberFormatException e) {
                    CoreLog.e("ElteNix", "Invalid push id. Skipped...");
                    return;
                }

                // This local variable shadows the field and is fetched from SDKClient again.
                final Context context = SDKClient.getInstance().getContext();
                if (context != null) {
                    PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);

                    // The click is tracked and flushed before the id is stored.
                    if (!storage.isPushIdExist(pid)) {
                        AnalyticsTracker.track(context, new PushClickMetric(pid));
                        AnalyticsTracker.flush(context);
                        dispatchExtras(extras);
                        storage.addPushId(pid);
                    } else {
                        CoreLog.i("ElteNix", "You have already clicked on this push. Skipped...");
                    }

                    // Storage is saved after both branches, including the skip case.
                    IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
                }
            }
        }
    }

    /**
     * With a listener, every key not in ignoreExtras is copied into a map, the map is delivered
     * and pendingExtras is cleared. Without a listener, the whole bundle is kept, and a later
     * click replaces any earlier pending bundle.
     */
    private void dispatchExtras(Bundle extras) {
        if (pushListener != null) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            for (String key : extras.keySet()) {
                if (!ignoreExtras.contains(key)) {
                    Object object = extras.get(key);
                    values.put(key, object);
                }
            }

            pushListener.onPushNotificationsReceived(values);
            pendingExtras = null;
        } else {
            pendingExtras = extras;
        }
    }

    /**
     * Returns false only when Play Services reports a code other than SUCCESS. If the check itself
     * throws, it returns true, so registration still proceeds.
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                CoreLog.i("ElteNix", "This device is not supported. Code: " + resultCode);
                return false;
            }
            return true;
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Google play services not available");
            return true;
        }
    }

    public final void setPushListener(PushListener listener) {
        pushListener = listener;
        // Read again, as a background registration may have stored the token since construction.
        if (context != null) deviceId = DeviceIdHelper.getDeviceId(context);

        // A stored token is reported on every call, so setting a listener twice reports it twice.
        if (deviceId != null && deviceId.length() > 0 && pushListener != null)
            pushListener.onRegisteredForPushNotifications(deviceId);

        // Parked extras are delivered after the token, so the listener sees registration first.
        if (pendingExtras != null)
            dispatchExtras(pendingExtras);
    }

    public final PushListener getPushListener() {
        return pushListener;
    }
}
