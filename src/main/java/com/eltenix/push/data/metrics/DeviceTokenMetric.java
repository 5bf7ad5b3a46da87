/*
 * Metric that records a device push token under one "token" parameter and serializes just that
 * value to JSON.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceTokenMetric extends Metric {
	private static final long serialVersionUID = 1L;

	public DeviceTokenMetric(String token) {
        // Passes a display name and a short code to the Metric base before adding the token
        // parameter.
        super("DeviceId Send", "pt");

        this.addParameter("token", token);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();

        // On a JSONException the trace is printed and the partly filled object is still returned.
        try {
        	object.put("token", this.getParameter("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
