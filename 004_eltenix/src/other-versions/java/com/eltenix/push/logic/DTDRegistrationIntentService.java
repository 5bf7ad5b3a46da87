/*
 * Obtains a GCM registration token on the IntentService worker thread and hands it to the app and
 * the SDK. It first checks that the InstanceID and GoogleCloudMessaging classes can be loaded. It
 * then reads the sender id from a gcm_defaultSenderId string resource or, failing that, from
 * PUSH_SENDER_ID in the manifest meta-data. With a sender id it fetches the token, passes it to
 * the registered PushListener, stores it with a token metric, and sets the sentTokenToServer
 * preference; thrown failures clear that flag. A local registrationComplete broadcast follows on
 * every path except missing classes.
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
import com.eltenix.push.PushClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.metrics.TokenMetric;
import com.eltenix.push.support.MetricsStorage2;
import com.eltenix.push.support.TokenStore;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class DTDRegistrationIntentService extends IntentService {
    public DTDRegistrationIntentService() {
        super("DTDRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // A missing class ends the handler here, with no broadcast and no change to the
        // sentTokenToServer flag.
        try {
            Class instanceIDClass = Class.forName("com.google.android.gms.iid.InstanceID");
            Class googleCloudMessagingClass = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {

            String packageName = getPackageName();
            String mainKey = "gcm_defaultSenderId";
            PackageManager packageManager = getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(packageName);

            InstanceID instanceID = InstanceID.getInstance(this);

            String senderId = null;
            // getIdentifier returns 0 when no such string resource exists, which sends the lookup
            // on to the manifest meta-data.
            int resourceId = resources.getIdentifier(mainKey, "string", packageName);
            if (resourceId != 0) {
                senderId = getString(resourceId);
            } else {
                try {
                    PackageManager packManager = this.getPackageManager();
                    if (packManager != null) {
                        ApplicationInfo applicationInfo;

                        applicationInfo = packManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

                        Bundle bundle = applicationInfo.metaData;
                        if (bundle != null) {
                            if (bundle.containsKey("PUSH_SENDER_ID")) {
                                senderId = bundle.getString("PUSH_SENDER_ID");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Meta-data lookup failures are only printed; senderId stays null and the else
                    // branch below logs it.
                    e.printStackTrace();
                }
            }

            if (senderId != null) {
                // getToken is a blocking network call, which is acceptable here because
                // onHandleIntent runs off the main thread.
                String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                deliverToken(token);
                registerToken(token);
                // The flag is set only after both delivery and storage return without throwing.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } else {
                CoreLog.e("ElteNix", "SenderId null");
            }
        } catch (Exception e) {
            CoreLog.e("DTDRegistrationService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        } catch (Error e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Receivers registered for registrationComplete learn that the attempt finished, whether
        // or not it succeeded; sentTokenToServer tells which.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * If no PushListener is set, the token is dropped here; the FCM service instead keeps it on
     * PushClient.
     */
    private void deliverToken(String token) {
        PushListener listener = PushClient.getInstance().getPushListener();
        if (listener != null) {
            listener.onRegisteredForPushNotifications(token);
        }
    }

    private void registerToken(String token) {
        TokenStore.saveToken(this, token);
        MetricsStorage2.saveMetric(this, new TokenMetric(token));
        // On first launch, buffered SDK events are flushed once a token has been stored.
        if (SDKClient.getInstance().isFirstLaunch()) {
            SDKClient.getInstance().sendBufferedEvents();
        }
    }
}
