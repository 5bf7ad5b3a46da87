/*
 * Records a player's gender as the reason code of the given Gender value and serializes that code
 * under the gender key.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This metric save Gender
 * 
 */
public final class GenderMetric extends Metric {
	public static final String GENDER_KEY = "gender";

	public GenderMetric(Gender gender) {
		super("Gender", "gr");
		// Only the code is kept, not the Gender itself, and a null gender throws here.
		this.addParameter(GENDER_KEY, gender.getReasonCode());
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put(GENDER_KEY, getParameter(GENDER_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
