/*
 * Holds fixed network strings for the SDK: path segments for core, web and ads requests, a server
 * function name, ad-related identifiers, and the main server address, which alone is not final and
 * so can be reassigned at runtime.
 */
package com.eltenix.core.data.consts;

public final class NetworkConsts {
    public static final String CORE        = "/core";
    public static final String WEB         = "/web";

    /**
     * Main server hosts
     */
    public static String MAIN_SERVER       = "https://sdknode-1.stats-server.example:8090";

    /**
     * Main server functions
     */
    public static final String NODE_FUCTION = "get_worker_server_url_v3";

    /**
     * Each ad constant is a distinct eight-character hex string.
     */
    public static final String ADS_WITH_BANNER =        "f08f604b";
    public static final String ADS_WITHOUT_BANNER =     "fa2011bc";
    public static final String ADS_PLACES =             "cfc5d862";
    public static final String ADS_SHOW =               "328cc432";
    public static final String ADS_CLICK =              "bd03d987";
    public static final String ADS_INSTALL =            "9abe8fb1";

    // Ads server paths
    public static final String AD          = "/ads";

}
