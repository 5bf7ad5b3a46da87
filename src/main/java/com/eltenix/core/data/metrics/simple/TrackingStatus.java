/*
 * Builds a "ts" metric with a single isTrackingAllowed flag taken from the constructor argument.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class TrackingStatus extends Metric {

    public TrackingStatus(boolean trackingStatus) {
        super("Tracking Status", "ts");
        addParameter("isTrackingAllowed", trackingStatus);
    }

}
