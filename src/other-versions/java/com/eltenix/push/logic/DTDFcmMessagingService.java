/*
 * Receives FCM messages. Data payloads with a _k key are recorded as received and rendered through
 * NotificationTask; any other message goes to the FirebaseMessagingService default handling.
 */
package com.eltenix.push.logic;

import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.support.MetricsStorage2;
import com.eltenix.push.support.NotificationTask;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DTDFcmMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        if (data.containsKey("_k")) {
            // _k must parse as an int; otherwise NumberFormatException stops handling before the
            // task starts.
            MetricsStorage2.saveMetric(this, new PushReceivedMetric(Integer.parseInt(data.get("_k"))));
            runDataTask(data);
        } else {
            super.onMessageReceived(message);
        }
    }

    private void runDataTask(Map<String, String> bundle) {
        // NotificationTask gets the data map here, whereas the GCM listener passes a Bundle.
        new NotificationTask().execute(this, bundle);
    }
}
