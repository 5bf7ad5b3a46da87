/*
 * Metric with code "pt" that carries a push registration token. MetricStorage keeps only the
 * newest metric with this code, and toJSON writes just the token.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdSendMetric extends Metric{

    public DeviceIdSendMetric(String deviceId) {
        super("DeviceId Send", "pt");
        addParameter("token", deviceId);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", getParameter("token"));
        } catch (JSONException e) {
            // A failed put leaves the returned object without the "token" key.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
