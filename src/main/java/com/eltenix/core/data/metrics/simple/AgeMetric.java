/*
 * Records a player's age as a single integer parameter on the base metric and serializes it back
 * as an object with one age field.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgeMetric extends Metric {
	public static final String AGE_KEY = "age";

	public AgeMetric(int age) {
		super("Age", "ag");
		this.addParameter(AGE_KEY, age);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put(AGE_KEY, getParameter(AGE_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
