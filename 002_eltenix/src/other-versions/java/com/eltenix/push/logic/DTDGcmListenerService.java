/*
 * Handles incoming GCM messages, but only those that carry a "_k" push id. For each one it records
 * a delivered metric with the parsed id and then passes the whole data bundle to PushDataSender.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.push.data.metrics.PushDeliveredMetric;
import com.eltenix.push.utils.PushDataSender;
import com.google.android.gms.gcm.GcmListenerService;

public class DTDGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data.containsKey("_k")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric _k, and nothing here
            // catches it.
            AnalyticsTracker.track(this, new PushDeliveredMetric(Integer.parseInt(data.getString("_k"))));

            new PushDataSender().execute(this, data);
        }
    }
}
