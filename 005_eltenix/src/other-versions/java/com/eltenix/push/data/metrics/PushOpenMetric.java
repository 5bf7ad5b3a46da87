/*
 * Records that a push notification was opened. The metric carries the push id and the device's
 * current Unix time, and toJSON copies both into a JSON object.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushOpenMetric extends Metric {
    public PushOpenMetric(int pushId) {
        super("Push Open", "po");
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
            // A failed put is only printed, and the object is still returned with whatever keys
            // were added before the failure.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
