/*
 * Obtains a GCM registration token on the IntentService worker thread and hands it to the rest of
 * the push code. The sender ID comes from the app's gcm_defaultSenderId string resource or,
 * failing that, from the PUSH_SENDER_ID manifest metadata. With a sender ID, the token goes to any
 * registered PushListener, is stored as the device ID and is tracked as a TokenMetric. On first
 * launch, buffered events are also sent. The sentTokenToServer preference records success or
 * failure, and a local registrationComplete broadcast is sent in every case.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushCore;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.metrics.TokenMetric;
import com.eltenix.push.utils.DeviceIdHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class DTDRegistrationIntentService extends IntentService {

    public DTDRegistrationIntentService() {
        super("DTDRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String packageName = getPackageName();
            String sender = "gcm_defaultSenderId";

            Resources resources = getPackageManager().getResourcesForApplication(packageName);
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = null;
            String token;

            // getIdentifier returns 0 when no string resource with that name exists, and 0 selects
            // the metadata fallback.
            int resourceId = resources.getIdentifier(sender, "string", packageName);
            if (resourceId != 0) {
                senderId = getString(resourceId);
            } else {
                // if gcm_defaultSenderId is not defined as a string resource of the application,
                // the sender ID is loaded from the application's metadata (PUSH_SENDER_ID)
                try {
                    PackageManager packageManager = getPackageManager();
                    if (packageManager != null) {
                        ApplicationInfo ai = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = ai.metaData;
                        if (bundle != null && bundle.containsKey("PUSH_SENDER_ID"))
                            senderId = bundle.getString("PUSH_SENDER_ID");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CoreLog.d("ElteNix", "SenderID: " + senderId);
            if (senderId != null) {
                // getToken does network work and may throw. Any exception jumps to the outer
                // catch, so none of the steps below run and the flag is set to false.
                token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // The listener is null if the app has not called setPushListener yet. In that case
                // PushCore.setPushListener later rereads the stored device ID and reports it.
                PushListener pushListener = PushCore.getInstance().getPushListener();
                if (pushListener != null)
                    pushListener.onRegisteredForPushNotifications(token);

                // The stored value is what PushCore's constructor checks to decide whether this
                // service must run again.
                DeviceIdHelper.setDeviceId(this, token);
                AnalyticsTracker.track(this, new TokenMetric(token));
                // sendBufferedEvents is only called on first launch, and only after the token has
                // been stored and tracked.
                if (SDKClient.getInstance().isFirstLaunch()) {
                    SDKClient.getInstance().sendBufferedEvents();
                }

                // Remember that the generated token has been sent
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } else {
                // On this path sentTokenToServer is left unchanged.
                CoreLog.e("ElteNix", "SenderId null");
            }
        } catch (Exception e) {
            CoreLog.e("DTDRegistrationIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        // This broadcast is sent after both success and failure, so the outcome can only be read
        // from sentTokenToServer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
