package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

/**
 * Metric representing connection to some social network.
 *
 */
public final class SocialConnectMetric extends Metric {

    private static final long serialVersionUID = 2933114927260304069L;
    private String networkName;

    /**
     * SocialConnectMetric metric constructor.
     *
     * @param network social network name
     */
    public SocialConnectMetric(SocialNetwork network) {
        super("Social connect", "sc");
        // The name is kept in a field so getNetworkName works without reading the parameters back.
        this.networkName = network.getNetworkName();
        addParameter("socialNetwork", network.getNetworkName());
        // Ties this metric to the current session id.
        putSessionId();
    }

    /**
     * Obtains social network name.
     *
     * @return social network name
     */
    public String getNetworkName() {
        return networkName;
    }
}
