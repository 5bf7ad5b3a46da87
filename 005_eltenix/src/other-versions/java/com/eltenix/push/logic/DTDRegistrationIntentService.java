/*
 * Obtains a GCM registration token on the IntentService worker thread. The sender id comes from
 * the string resource "gcm_defaultSenderId" or, if that resource is absent, from the
 * "PUSH_SENDER_ID" manifest metadata. With a sender id, the token is fetched, passed to the
 * PushListener, stored and queued as a metric, and the "sentTokenToServer" preference is set to
 * true. A caught exception or error sets it to false. Every run that passes the class check ends
 * with a local "registrationComplete" broadcast.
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

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushListener;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.metrics.DeviceIdSendMetric;
import com.eltenix.push.tasks.MetricStorage;
import com.eltenix.push.tasks.TokenStorage;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class DTDRegistrationIntentService extends IntentService {

    public DTDRegistrationIntentService() {
        super("DTDRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;

        // Play Services GCM classes are optional at runtime
        try {
            // If either class is missing, the service returns before touching preferences or
            // sending the completion broadcast.
            Class.forName("com.google.android.gms.iid.InstanceID");
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            String packageName = getPackageName();
            String gcmSenderId = "gcm_defaultSenderId";

            PackageManager packageManager = getPackageManager();
            Resources apkResources = packageManager.getResourcesForApplication(packageName);

            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = null;
            // getIdentifier returns 0 when the app has no string resource with that name, and 0
            // selects the metadata fallback below.
            int type = apkResources.getIdentifier(gcmSenderId, "string", packageName);
            if (type != 0) {
                senderId = getString(type);
            } else {
                try {
                    PackageManager pm = getPackageManager();
                    if (pm != null) {
                        ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        Bundle applicationMetadata = info.metaData;
                        if (applicationMetadata != null && applicationMetadata.containsKey("PUSH_SENDER_ID")) {
                            // Bundle.getString yields null when the stored value is not a string,
                            // which leaves senderId null.
                            senderId = applicationMetadata.getString("PUSH_SENDER_ID");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (senderId != null) {
                // getToken blocks on network work, which onHandleIntent allows because it runs off
                // the main thread.
                token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                notifyPushListener(token);
                saveTokenAndSendMetric(token);
                // Reached only if the listener call and storage steps return normally; if either
                // throws, the catch below writes false instead.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } else {
                // Without a sender id the preference is left unchanged, and the completion
                // broadcast is still sent.
                CoreLog.e("PushSdk", "SenderId null");
            }
        } catch(Exception e) {
            CoreLog.e("DTDRegistrationIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        } catch(Error e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent after success and failure alike, so a receiver has to read the preference to learn
        // the outcome.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void notifyPushListener(String token) {
        PushListener pushListener = PushManager.getInstance().getPushListener();
        // With no listener registered, the token is still stored and queued by the next step.
        if(pushListener != null)
            pushListener.onRegisteredForPushNotifications(token);
    }

    private void saveTokenAndSendMetric(String token) {
        TokenStorage.saveToken(this, token);
        MetricStorage.saveMetric(this, new DeviceIdSendMetric(token));
        // On first launch, buffered events are flushed right after the token metric is queued.
        if(SDKClient.getInstance().isFirstLaunch()) {
            SDKClient.getInstance().sendBufferedEvents();
        }
    }
}
