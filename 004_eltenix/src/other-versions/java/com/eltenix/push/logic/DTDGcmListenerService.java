/*
 * Handles incoming GCM messages. Only bundles carrying the _k key are treated as pushes: a
 * received metric is stored first, then a NotificationTask is started with the service and the
 * bundle.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.support.MetricsStorage2;
import com.eltenix.push.support.NotificationTask;
import com.google.android.gms.gcm.GcmListenerService;

public class DTDGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data.containsKey("_k")) {
            saveMetric(data);
            runDataTask(data);
        }
    }

    private void saveMetric(Bundle data) {
        // Integer.parseInt throws NumberFormatException if _k is not a decimal integer, and that
        // happens before the notification task runs.
        int pushId = Integer.parseInt(data.getString("_k"));
        PushReceivedMetric metric = new PushReceivedMetric(pushId);
        MetricsStorage2.saveMetric(this, metric);
    }

    private void runDataTask(Bundle bundle) {
        new NotificationTask().execute(this, bundle);
    }
}
