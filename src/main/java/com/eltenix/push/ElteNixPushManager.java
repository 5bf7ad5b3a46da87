package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.helper.RegistrationPrefs;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Static facade; every call goes through the lazily created PushManager singleton.
 */
public final class ElteNixPushManager {

    /**
     * Processes the push action carried by the Intent
     */
    public static void init(Intent intent) {
        // Same as setIntent; both feed the Intent into the pending-open queue.
        PushManager.getInstance().handleIntent(intent);
    }

    /**
     * Handles a received remote message
     */
    public static void displayPushNotification(Context context, RemoteMessage message) {
        // Only messages whose data carries a "_k" push id are handled; others are ignored.
        PushManager.getInstance().handleRemoteMessage(context, message);
    }

    /**
     * Sets the listener for push events
     */
    public static void setPushListener(PushListener pushListener) {
        PushManager.getInstance().setPushListener(pushListener);
    }

    /**
     * Call it to process the push action carried by the Intent
     */
    public static void setIntent(Intent intent) {
        PushManager.getInstance().handleIntent(intent);
    }

    /**
     * Call it to set your custom small icon for notification
     */
    public static void setCustomSmallIcon(int resourceId) {
        // Before the push storage is loaded the value is held in memory and applied once it loads.
        PushManager.getInstance().setSmallIconResId(resourceId);
    }

    /**
     * Call it to set your custom small icon color for notification
     */
    public static void setCustomSmallIconColor(int color) {
        PushManager.getInstance().setSmallIconColor(color);
    }

    /**
     * Call it to set your custom large icon for notification
     */
    public static void setCustomLargeIcon(int resourceId) {
        PushManager.getInstance().setLargeIconResId(resourceId);
    }

    public static String getDeviceId() {
        // Reads the stored registration token, which may be empty before Firebase has returned
        // one.
        return RegistrationPrefs.getRegistrationId(SDKClient.getInstance().getContext());
    }
}
