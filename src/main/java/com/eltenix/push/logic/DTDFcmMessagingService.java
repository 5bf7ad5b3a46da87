/*
 * Firebase messaging service that takes new registration tokens and incoming data messages. A new
 * token is handed to the app's PushListener, or kept on PushManager when no listener is set, then
 * saved to preferences and queued as a DeviceTokenMetric before metrics are sent. A data message
 * carrying an "_k" key is counted as received and turned into a notification by a NotificationTask
 * off this call; any other message goes to the Firebase base handling.
 */
package com.eltenix.push.logic;

import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.metrics.DeviceTokenMetric;
import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.helper.MetricsStorage2;
import com.eltenix.push.helper.NotificationTask;
import com.eltenix.push.helper.RegistrationPrefs;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DTDFcmMessagingService extends FirebaseMessagingService {

    /**
     * The listener takes precedence; setToken is only used when no listener has been registered
     * yet.
     */
    private void dispatchNewToken(String token) {
        PushListener pushListener = PushManager.getInstance().getPushListener();
        if (pushListener != null) {
            pushListener.onRegisteredForPushNotifications(token);
        } else {
            PushManager.getInstance().setToken(token);
        }
    }

    /**
     * The order matters: the metric is stored before obtainPushMetrics is called, so the new token
     * is part of that batch.
     */
    private void persistTokenAndReport(String token) {
        RegistrationPrefs.saveRegistrationId(this, token);
        MetricsStorage2.saveMetric(this, new DeviceTokenMetric(token));
        SDKClient.getInstance().obtainPushMetrics();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        dispatchNewToken(token);
        persistTokenAndReport(token);
    }

    private void processDataMessage(Map<String, String> data) {
        // NotificationTask receives the service as its context together with the raw data map.
        AsyncTask task = new NotificationTask();
        task.execute(this, data);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only messages with "_k" are treated as this SDK's pushes; "_k" must parse as an int or
        // parseInt throws before any metric is saved.
        if (data.containsKey("_k")) {
            MetricsStorage2.saveMetric(this, new PushReceivedMetric(Integer.parseInt(data.get("_k"))));
            SDKClient.getInstance().obtainPushMetrics();
            processDataMessage(data);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }
}
