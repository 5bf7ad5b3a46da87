/*
 * Collects referral parameters into a map keyed by ReferralProperty, translating five fixed string
 * keys case-insensitively.
 */
package com.eltenix.core.utils.ue4;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;

public class ReferrerWrapper {

    private static final String SOURCE = "source";
    private static final String MEDIUM = "medium";
    private static final String CONTENT = "content";
    private static final String CAMPAIGN = "campaign";
    private static final String TERM = "term";

    private HashMap<ReferralProperty, String> map = new HashMap<>();

    public void addProperty(String key, String value) {
        // Keys match ignoring case, so "Source" and "SOURCE" both land on RFSource; unrecognised
        // keys are dropped, a repeated key overwrites the earlier value, and a null key throws
        // NullPointerException.
        if (key.equalsIgnoreCase(SOURCE))
            map.put(ReferralProperty.RFSource, value);
        else if (key.equalsIgnoreCase(MEDIUM))
            map.put(ReferralProperty.RFMedium, value);
        else if (key.equalsIgnoreCase(CONTENT))
            map.put(ReferralProperty.RFContent, value);
        else if (key.equalsIgnoreCase(CAMPAIGN))
            map.put(ReferralProperty.RFCampaign, value);
        else if (key.equalsIgnoreCase(TERM))
            map.put(ReferralProperty.RFTerm, value);
    }

    /**
     * Returns the field itself, so changes made by the caller show up in later reads.
     */
    public HashMap<ReferralProperty, String> getMap() {
        return map;
    }
}
