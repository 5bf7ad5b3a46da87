/*
 * An open set of social network identifiers: the constants each carry a short code, and Custom
 * builds more at runtime. There is no equals or hashCode override, so two instances are equal only
 * when they are the same object. Comparing getNetworkName is the way to match a Custom value
 * against a constant.
 */
package com.eltenix.core.data.consts;

public class SocialNetwork {
    public final static SocialNetwork Vk = new SocialNetwork("vk");
    public final static SocialNetwork Twitter = new SocialNetwork("tw");
    public final static SocialNetwork Facebook = new SocialNetwork("fb");
    public final static SocialNetwork GooglePlus = new SocialNetwork("gp");
    public final static SocialNetwork WhatsApp = new SocialNetwork("wp");
    public final static SocialNetwork Viber = new SocialNetwork("vb");
    public final static SocialNetwork Evernote = new SocialNetwork("en");
    public final static SocialNetwork GoogleMail = new SocialNetwork("gm");
    public final static SocialNetwork LinkedIn = new SocialNetwork("in");
    public final static SocialNetwork Pinterest = new SocialNetwork("pi");
    public final static SocialNetwork Qzone = new SocialNetwork("qq");
    public final static SocialNetwork Reddit = new SocialNetwork("rt");
    public final static SocialNetwork Renren = new SocialNetwork("rr");
    public final static SocialNetwork Tumblr = new SocialNetwork("tb");

    private String networkName;
    private SocialNetwork(String name) {
        // A null name becomes the empty string, so getNetworkName never returns null.
        if (null != name)
            this.networkName = name;
        else
            this.networkName = "";
    }

    public static SocialNetwork Custom(String networkName) {
        // Makes a new object on each call, so Custom("vk") is a different object from Vk.
        return new SocialNetwork(networkName);
    }

    public String getNetworkName() {
        return networkName;
    }
}
