/*
 * Handles incoming GCM messages by queuing a receipt metric and then starting an asynchronous task
 * that shows the notification.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.tasks.MetricStorage;
import com.eltenix.push.tasks.NotificationTask;
import com.google.android.gms.gcm.GcmListenerService;

public class DTDGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages without the "_k" key are ignored entirely: no metric is saved and no
        // notification is shown.
        if (data.containsKey("_k")) {
            // parseInt throws on a non-numeric "_k", so such a message also produces no
            // notification.
            MetricStorage.saveMetric(this, new PushReceivedMetric(Integer.parseInt(data.getString("_k"))));
            showPushNotification(data);
        }
    }

    private void showPushNotification(Bundle bundle) {
        new NotificationTask().execute(this, bundle);
    }
}
