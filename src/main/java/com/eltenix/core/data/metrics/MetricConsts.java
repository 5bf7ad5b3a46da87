/*
 * Defines the short string codes that tag each kind of metric, plus the list of codes whose
 * metrics are marked for sending to the server right away.
 */
package com.eltenix.core.data.metrics;

/**
 * Set of constants that represent the codes of all the Metrics
 *<p>
 */
public class MetricConsts {

    /**
     * The twenty-four codes in this class are distinct two-letter strings, so a code on its own
     * tells the metric kinds apart; a new code must not repeat an existing one.
     */
    public static final String GameSession = "gs";

    public static final String Tutorial = "tr";

    public static final String SocialConnect = "sc";

    public static final String SocialPost = "sp";

    /**
     * Also in fastSendMetrics, which refers to it by name and so follows any change to its value.
     */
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

    /**
     * Codes of the Metrics that should be sent to the server immediately
     */
    public static final String[] fastSendMetrics = {RealPayment, GameSession};
}
