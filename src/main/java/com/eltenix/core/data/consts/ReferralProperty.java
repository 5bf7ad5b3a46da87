/*
 * A typed key for referral data. It has fixed constants plus Custom instances, and each wraps a
 * property name that ReferralMetric uses as a parameter key. Equality and hashing look only at
 * that name, so a Custom instance with the same name as a constant is an equal map key.
 */
package com.eltenix.core.data.consts;

public class ReferralProperty {

    public final static ReferralProperty RFReferral = new ReferralProperty("referral");
    public final static ReferralProperty RFSource = new ReferralProperty("publisher");
    public final static ReferralProperty RFMedium = new ReferralProperty("subplacement");
    public final static ReferralProperty RFContent = new ReferralProperty("subad");
    public final static ReferralProperty RFCampaign = new ReferralProperty("subcampaign");
    public final static ReferralProperty RFTerm = new ReferralProperty("subkeyword");

    private String propertyName;
    private ReferralProperty(String name) {
        // A null name becomes the empty string, so propertyName is never null after construction
        // and the null branches of equals and hashCode are not taken.
        if (null != name)
            this.propertyName = name;
        else
            this.propertyName = "";
    }

    /**
     * Accepts any string; Custom(null) gives a property with an empty name.
     */
    public static ReferralProperty Custom(String networkName) {
        return new ReferralProperty(networkName);
    }
    
    public String getPropertyName() {
    	return propertyName;
    }

    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralProperty that = (ReferralProperty) o;

        // Compares by name only; for example, Custom("publisher") equals RFSource.
        return propertyName != null ? propertyName.equals(that.propertyName) : that.propertyName == null;
    }

    @Override
    public int hashCode() {
        return propertyName != null ? propertyName.hashCode() : 0;
    }
}
