package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

/**
 * Metric represents social networking posting.
 *
 */
public final class SocialPostMetric extends Metric {

    private static final long serialVersionUID = -2079591002431573458L;
    private String networkName;

    /**
     * Do not use this constructor as it may lead to unexpected behavior.
     * Use SocialPostMetric(SocialNetwork network, String reason) instead.
     */
    protected SocialPostMetric() {
        super("Social post", "sp");
    }

    /**
     * SocialPostMetric metric constructor.
     *
     * @param network social network name
     * @param reason  reason of post
     */
    public SocialPostMetric(SocialNetwork network, String reason) {
        super("Social post", "sp");

        networkName = network.getNetworkName();
        // network must be non-null; reason is stored as given, including null.
        addParameter("socialNetwork", network.getNetworkName());
        addParameter("postReason", reason);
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
