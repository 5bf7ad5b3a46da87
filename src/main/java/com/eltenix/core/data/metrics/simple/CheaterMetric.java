/*
 * Records whether a player is flagged as a cheater and serializes the flag as one field.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This metric saves whether a player is a cheater or not
 * 
 */
public final class CheaterMetric extends Metric {
	public CheaterMetric(boolean isCheater) {
		super("Cheater", "ch");
		this.addParameter("cheater", isCheater);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			// The stored Boolean is written as 1 or 0 rather than as true or false.
			result.put(
					"cheater",
					((Boolean) getParameter("cheater")).booleanValue() ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
