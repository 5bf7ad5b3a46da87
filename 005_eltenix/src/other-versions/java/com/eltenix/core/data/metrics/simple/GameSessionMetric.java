/*
 * Records a game session with its start time, its net length, and its start and end reason codes.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

public final class GameSessionMetric extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    public GameSessionMetric(long start, StartSessionEvent startReason, EndSessionEvent endReason) {
        // Ends the session at the current time with no pause.
        this(start, startReason, DeviceUtils.getCurrentUnixTime(), endReason, 0);
    }

    public GameSessionMetric(long start, StartSessionEvent startReason, long end, EndSessionEvent endReason, long pause) {
        super("Game Session", "gs");

        addParameter("timestamp", start);
        // Length subtracts the paused time, e.g. start 1000, end 1600 and pause 100 give 500, all
        // in the same unit.
        addParameter("length", end - start - pause);
        addParameter("startReason", startReason.getReasonCode());
        addParameter("endReason", endReason.getReasonCode());
    }
}
