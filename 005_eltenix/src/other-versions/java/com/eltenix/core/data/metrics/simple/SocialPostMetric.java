/*
 * Records a post to a social network with its reason and the time of construction, and keeps the
 * network name in a field that getNetworkName returns.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

public final class SocialPostMetric extends Metric {

    private static final long serialVersionUID = -2079591002431573458L;

    private String mNetworkName;

    /**
     * Leaves the network name null and adds no parameters.
     */
    protected SocialPostMetric() {
        super("Social post", "sp");
    }

    public SocialPostMetric(SocialNetwork network, String reason) {
        super("Social post", "sp");
        mNetworkName = network.getNetworkName();
        addParameter("socialNetwork", network.getNetworkName());
        addParameter("postReason", reason);
        addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    public String getNetworkName() {
        return mNetworkName;
    }
}
