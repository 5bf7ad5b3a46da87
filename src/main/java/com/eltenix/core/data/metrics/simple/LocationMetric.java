/*
 * Records a latitude and longitude pair as two base-metric parameters and writes both back into
 * one JSON object.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationMetric extends Metric {
	public LocationMetric(double latitude, double longitude) {
		super("Location", "cr");
		this.addParameter("latitude", latitude);
		this.addParameter("longitude", longitude);
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			// The fields are added one at a time, so if put rejects a NaN or infinite longitude,
			// the result keeps only the latitude.
			result.put("latitude", getParameter("latitude"));
			result.put("longitude", getParameter("longitude"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
