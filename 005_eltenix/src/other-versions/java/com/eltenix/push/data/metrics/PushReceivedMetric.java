/*
 * Receipt counterpart of the open metric, with code "pr" instead of "po". It is built with the
 * push id and the current Unix time, and toJSON serializes exactly those two parameters.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushReceivedMetric extends Metric {
    public PushReceivedMetric(int pushId) {
        super("Push Received", "pr");
        addParameter("pushId", pushId);
        addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pushId", getParameter("pushId"));
            jsonObject.put("timestamp", getParameter("timestamp"));
        } catch (JSONException e) {
            // On a JSONException the object is returned anyway, possibly missing the timestamp or
            // both keys.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
