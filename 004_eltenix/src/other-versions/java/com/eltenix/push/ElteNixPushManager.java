package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.support.TokenStore;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The ElteNix push notification interface
 */
public final class ElteNixPushManager {
    /**
     * Set the Intent received by push
     *
     * @param intent The intent
     */
    public static void init(Intent intent) {
        // Does the same as setIntent: both pass the intent to PushClient.handleIntent.
        PushClient.getInstance().handleIntent(intent);
    }

    /**
     * Passes a received Firebase message and its context to PushClient.handleRemoteMessage.
     */
    public static void displayPushNotification(Context context, RemoteMessage message) {
        PushClient.getInstance().handleRemoteMessage(context, message);
    }

    /**
     * You receive a token to push notification. You can send messages to this token.
     *
     * @param push the listener for push events
     */
    public static void setPushListener(PushListener push) {
        PushClient.getInstance().setPushListener(push);
    }

    /**
     * Set the Intent received by push
     *
     * @param intent Push intent, usually MainActivity.
     */
    public static void setIntent(Intent intent) {
        PushClient.getInstance().handleIntent(intent);
    }

    /**
     * Get push token
     *
     * @return Token string
     */
    public static String getDeviceId() {
        // This is the push token stored by TokenStore, not a hardware id. It is read with the
        // context held by SDKClient.
        return TokenStore.getToken(SDKClient.getInstance().getContext());
    }

    /**
     * Set custom small icon of push, the given id should be drawable resource of small icon
     *
     * @param smallIcon The small icon resource id.
     */
    public static void setCustomSmallIcon(int smallIcon) {
        // The id must name a drawable resource.
        PushClient.getInstance().setCustomSmallIcon(smallIcon);
    }

    /**
     * Set custom large icon of push, the given id should be drawable resource of large icon
     *
     * @param largeIcon The large icon resource id.
     */
    public static void setCustomLargeIcon(int largeIcon) {
        PushClient.getInstance().setCustomLargeIcon(largeIcon);
    }
}
