/*
 * Records receipt of a push by its numeric id under the short code pr, and serializes only pushId
 * and the timestamp parameter.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushReceivedMetric extends Metric{
    public PushReceivedMetric(int pushId) {
        super("Push Received", "pr");
        addParameter("pushId", pushId);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        // A JSONException is printed and the partly filled object is still returned.
        try {
            obj.put("pushId", getParameter("pushId"));
            obj.put("timestamp", getParameter("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
