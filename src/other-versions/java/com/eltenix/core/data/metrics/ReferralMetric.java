/*
 * Builds a Referral metric from a map of ReferralProperty to value, storing each value under the
 * property's name, and writes only the six built-in keys plus timestamp.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReferralMetric extends Metric  {

    public ReferralMetric(HashMap<ReferralProperty, String> utmData) {
        super("Referral", MetricConsts.Referral);

        // A null map throws here. Values for custom properties are stored, but toJSON below never
        // writes them.
        for (Map.Entry<ReferralProperty, String> entry : utmData.entrySet()) {
            // addParameter URL-encodes the value once.
            addParameter(entry.getKey().getPropertyName(), entry.getValue());
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            addValueIfConsist(ReferralProperty.RFReferral.getPropertyName(), jsonObject);
            addValueIfConsist(ReferralProperty.RFSource.getPropertyName(), jsonObject);
            addValueIfConsist(ReferralProperty.RFCampaign.getPropertyName(), jsonObject);
            addValueIfConsist(ReferralProperty.RFContent.getPropertyName(), jsonObject);
            addValueIfConsist(ReferralProperty.RFMedium.getPropertyName(), jsonObject);
            addValueIfConsist(ReferralProperty.RFTerm.getPropertyName(), jsonObject);
            // The constructor never sets a timestamp parameter, so this puts null unless a caller
            // added one, and org.json removes a key that is put with null.
            jsonObject.put(Metric.TIMESTAMP_KEY, getParameter(Metric.TIMESTAMP_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
