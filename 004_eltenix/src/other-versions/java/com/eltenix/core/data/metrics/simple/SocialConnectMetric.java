/*
 * Records a connection to a social network, tagged with the session, and keeps the network name
 * for getNetworkName.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

public final class SocialConnectMetric extends Metric {
	private static final long serialVersionUID = 2933114927260304069L;
	private String networkName;

	public SocialConnectMetric(SocialNetwork network) {
		super("Social connect", "sc");
		// Stored separately so callers can read the network without going through the parameters.
		networkName = network.getNetworkName();
		addParameter("socialNetwork", network.getNetworkName());
		putSessionId();
	}
	
	public String getNetworkName() {
		return networkName;
	}
}
