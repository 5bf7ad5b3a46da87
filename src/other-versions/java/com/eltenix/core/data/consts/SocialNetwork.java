package com.eltenix.core.data.consts;

/**
 * Class with social network types.
 * You can create a custom parameter name if you want
 */

public class SocialNetwork {
    /** Social network VK */
    public static final SocialNetwork Vk = new SocialNetwork("vk");

    /** Social network Twitter */
    public static final SocialNetwork Twitter = new SocialNetwork("tw");

    /** Social network Facebook */
    public static final SocialNetwork Facebook = new SocialNetwork("fb");

    /** Social network GooglePlus */
    public static final SocialNetwork GooglePlus = new SocialNetwork("gp");

    /** Social network WhatsApp */
    public static final SocialNetwork WhatsApp = new SocialNetwork("wp");

    /** Social network Viber */
    public static final SocialNetwork Viber = new SocialNetwork("vb");

    /** Social network Evernote */
    public static final SocialNetwork Evernote = new SocialNetwork("en");

    /** Social network GoogleMail */
    public static final SocialNetwork GoogleMail = new SocialNetwork("gm");

    /** Social network LinkedIn */
    public static final SocialNetwork LinkedIn = new SocialNetwork("in");

    /** Social network Pinterest */
    public static final SocialNetwork Pinterest = new SocialNetwork("pi");

    /** Social network Qzone */
    public static final SocialNetwork Qzone = new SocialNetwork("qq");

    /** Social network Reddit */
    public static final SocialNetwork Reddit = new SocialNetwork("rt");

    /** Social network Renren */
    public static final SocialNetwork Renren = new SocialNetwork("rr");

    /** Social network Tumblr */
    public static final SocialNetwork Tumblr = new SocialNetwork("tb");

    private String networkName;

    /**
     * A null name becomes the empty string, so getNetworkName never returns null.
     */
    private SocialNetwork(String networkName) {
        if (networkName != null) {
            this.networkName = networkName;
        } else {
            this.networkName = "";
        }
    }

    /**
     * Returns the name of the SocialNetwork
     * @return networkName
     */

    public String getNetworkName() {
        return networkName;
    }

    /**
     *
     * @param customNetworkName is network name
     * @return new SocialNetwork
     */

    public static SocialNetwork Custom(String customNetworkName) {
        // Creates a new instance on every call. SocialNetwork does not override equals, so two
        // customs with the same name are still different objects.
        SocialNetwork socialNetwork = new SocialNetwork(customNetworkName);
        return socialNetwork;
    }
}
