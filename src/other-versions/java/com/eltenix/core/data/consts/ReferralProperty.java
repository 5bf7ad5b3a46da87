package com.eltenix.core.data.consts;

/**
 * Class with referrer types.
 * You can create a custom parameter name if you want
 */

public class ReferralProperty {
    /** Referral referral */
    public static final ReferralProperty RFReferral = new ReferralProperty("referral");

    /** Referral source */
    public static final ReferralProperty RFSource = new ReferralProperty("publisher");

    /** Referral medium */
    public static final ReferralProperty RFMedium = new ReferralProperty("subplacement");

    /** Referral content */
    public static final ReferralProperty RFContent = new ReferralProperty("subad");

    /** Referral campaign */
    public static final ReferralProperty RFCampaign = new ReferralProperty("subcampaign");

    /** Referral term */
    public static final ReferralProperty RFTerm = new ReferralProperty("subkeyword");



    private String propertyName;

    /**
     * A null name becomes the empty string, so propertyName is never null after construction.
     */
    private ReferralProperty(String propertyName) {
        if (propertyName != null) {
            this.propertyName = propertyName;
        } else {
            this.propertyName = "";
        }
    }

    /**
     * Returns the name of the ReferralProperty
     * @return propertyName
     */

    public String getPropertyName() {
        return propertyName;
    }

    /**
     *
     * @param customPropertyName is ReferralProperty name
     * @return new ReferralProperty
     */


    public static ReferralProperty Custom(String customPropertyName) {
        // Custom properties are compared by name through equals, so Custom("publisher") is equal
        // to RFSource.
        ReferralProperty referralProperty = new ReferralProperty(customPropertyName);
        return referralProperty;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralProperty that = (ReferralProperty) o;

        // Equality and hashCode depend only on propertyName, which lets instances work as HashMap
        // keys in the utm data map.
        return propertyName != null ? propertyName.equals(that.propertyName) : that.propertyName == null;

    }

    @Override
    public int hashCode() {
        return propertyName != null ? propertyName.hashCode() : 0;
    }
}
