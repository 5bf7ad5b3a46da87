/*
 * The referral event, with code "rf". The constructor copies each entry into the parameter map
 * under its property's name. toJSON then writes only the six standard referral keys plus the
 * timestamp, so entries made with Custom properties are stored but never serialised.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReferralMetric extends Metric {
	private static final long serialVersionUID = 0L;
	public static final String METRIC_NAME = "Referral";
	
	public ReferralMetric(HashMap<ReferralProperty, String> utmData) {
		super(METRIC_NAME, "rf");
    	// Entries with null values are skipped and string values are URL-encoded by addParameter.
    	// A null utmData throws NullPointerException here.
    	for (Map.Entry<ReferralProperty, String> entry : utmData.entrySet()) {
    		addParameter(entry.getKey().getPropertyName(), entry.getValue());
		}
	}

	@Override
	public JSONObject toJSON(){
        JSONObject value = new JSONObject();
		try {
			// This fixed key list replaces the base class loop. For example, an entry under
			// Custom("gclid") stays in the map but is left out of the JSON.
			addValueIfConsist(ReferralProperty.RFReferral.getPropertyName(), value);
			addValueIfConsist(ReferralProperty.RFSource.getPropertyName(), value);
			addValueIfConsist(ReferralProperty.RFCampaign.getPropertyName(), value);
			addValueIfConsist(ReferralProperty.RFContent.getPropertyName(), value);
			addValueIfConsist(ReferralProperty.RFMedium.getPropertyName(), value);
			addValueIfConsist(ReferralProperty.RFTerm.getPropertyName(), value);

			// The Metric constructor always sets the timestamp, so it is added here in every case.
			value.put(TIMESTAMP_KEY, getParameter(TIMESTAMP_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return value;
	}
}
