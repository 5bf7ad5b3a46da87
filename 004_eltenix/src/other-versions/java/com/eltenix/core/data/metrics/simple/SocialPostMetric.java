/*
 * Records a post to a social network with its reason, tagged with the session, and keeps the
 * network name readable through getNetworkName.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

public final class SocialPostMetric extends Metric {
	private static final long serialVersionUID = -2079591002431573458L;
	private String networkName;
	
	/**
	 * Adds no parameters and no session ID, and leaves networkName null.
	 */
	protected SocialPostMetric() {
		super("Social post", "sp");
	}
	/**
	 * reason is sent unchanged as postReason.
	 */
	public SocialPostMetric(SocialNetwork network, String reason) {
		super("Social post", "sp");
		networkName = network.getNetworkName();
		addParameter("socialNetwork", network.getNetworkName());
		addParameter("postReason", reason);
		putSessionId();
	}
	
	public String getNetworkName() {
		return networkName;
	}
}
