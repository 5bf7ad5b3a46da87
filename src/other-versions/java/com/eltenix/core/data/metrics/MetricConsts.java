/*
 * Short codes that name each metric type. Constructors pass one as the metricCode of a Metric, as
 * ReferralMetric does with Referral. fastSendMetrics lists the codes for which Metric.isFastSend
 * returns true.
 */
package com.eltenix.core.data.metrics;

public class MetricConsts {

    public static final String GameSession = "gs";
    public static final String Tutorial = "tr";
    public static final String SocialConnect = "sc";
    public static final String SocialPost = "sp";
    public static final String RealPayment = "rp";
    public static final String InGamePurchase = "ip";
    public static final String CurrencyAccrual = "ca";
    public static final String CustomEvent = "ce";
    public static final String UserInfo = "ui";
    public static final String DeviceInfo = "di";
    public static final String ApplicationInfo = "ai";
    public static final String Age = "ag";
    public static final String Cheater = "ch";
    public static final String Gender = "gr";
    public static final String Location = "cr";
    public static final String PushOpened = "po";
    public static final String PushReceived = "pr";
    public static final String PushToken = "pt";
    public static final String SelfInfo = "si";
    public static final String ApplicationsList = "al";
    public static final String BannerShow = "bs";
    public static final String BannerClick = "bc";
    public static final String FacebookInfo = "fb";
    public static final String Install = "it";
    public static final String People = "pl";
    public static final String Referral = "rf";
    public static final String ProgressionEvent = "pe";

    /**
     * Sized for exactly the five codes the static block assigns. Adding a sixth assignment without
     * enlarging the array makes class initialization fail with an out-of-bounds index, and a
     * larger size without an assignment leaves a null slot. Order does not matter, since only
     * contains is used.
     */
    public static final String[] fastSendMetrics = new String[5];

    static {
        fastSendMetrics[0] = RealPayment;
        fastSendMetrics[1] = GameSession;
        fastSendMetrics[2] = PushOpened;
        fastSendMetrics[3] = PushReceived;
        fastSendMetrics[4] = PushToken;
    }

}
