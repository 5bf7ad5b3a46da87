/*
 * Records one game session as its length plus the codes for why it started and ended; the short
 * constructor ends the session now with no time deducted.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

public final class GameSessionMetric extends Metric {
	private static final long serialVersionUID = 3534202138558134410L;
	
	public GameSessionMetric(long startTS, StartSessionEvent startReason, EndSessionEvent endReason) {
		this(startTS, startReason, DeviceUtils.getCurrentUnixTime(), endReason, 0);
	}

	public GameSessionMetric(long startTS, StartSessionEvent startReason, long endTS, EndSessionEvent endReason, long metricsTime) {
		super("Game Session", "gs");
		// Length is the span minus metricsTime, e.g. start 1000, end 1600 and metricsTime 100 give
		// 500.
		addParameter("length", endTS - startTS - metricsTime);
		addParameter("startReason", startReason.getReasonCode());
		addParameter("endReason", endReason.getReasonCode());
	}
}
