/*
 * Records a connection to a social network together with the time of construction. The network
 * name is stored both as a metric parameter and in a field that getNetworkName returns.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

public final class SocialConnectMetric extends Metric {

    private static final long serialVersionUID = 2933114927260304069L;

    private String mNetworkName;

    public SocialConnectMetric(SocialNetwork network) {
        super("Social connect", "sc");

        mNetworkName = network.getNetworkName();
        addParameter("socialNetwork", network.getNetworkName());
        addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    public String getNetworkName() {
        return mNetworkName;
    }
}
