/*
 * Metric for a push being delivered to the device, serialized as its push id and a timestamp.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushReceivedMetric extends Metric {

    public PushReceivedMetric(int pushId) {
        super("Push Received", "pr");

        addParameter("pushId", pushId);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();

        try {
            object.put("pushId", getParameter("pushId"));
            // As with the open metric, "timestamp" is not added in this constructor, only read
            // back.
            object.put("timestamp", getParameter("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
