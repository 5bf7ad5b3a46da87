package com.eltenix.core.data.consts;

/**
 * Class that handles the API connection endpoints
 */

public final class NetworkConsts {

    /** A part of address for root endpoint
     */
    public static final String WEB = "/web";

    /** A part of address for core endpoint
     */
    public static final String CORE = "/core";

    /** A string constant representing the address of the main server
     */
    public static String MAIN_SERVER = "https://balancer.eltenix.com";

    /** A link to balancer resource function
     *
     */
    public static final String NODE_FUCTION = "get_worker_server_url_v3";

    /** Ad server connection constants
     */
    public static final String ADS_SERVER = "http://192.168.0.89:8099";
    /**
     * These short hex strings are used as-is as identifiers for ad endpoints.
     */
    public static final String ADS_WITH_BANNER = "f08f604b";
    public static final String ADS_WITHOUT_BANNER = "fa2011bc";
    public static final String ADS_PLACES = "cfc5d862";
    public static final String ADS_SHOW = "328cc432";
    public static final String ADS_CLICK = "bd03d987";
    public static final String ADS_INSTALL = "9abe8fb1";

    /** A part of address for ad endpoint
     */
    public static final String AD = "/ads";

}
