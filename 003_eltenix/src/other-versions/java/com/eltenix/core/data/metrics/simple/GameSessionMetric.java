package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

/**
 * Metric representing start and end of user application session.
 *
 */
public final class GameSessionMetric extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    /**
     * GameSessionMetric metric constructor.
     *
     * @param sessionStart  time in unix milliseconds when session started
     * @param startReason   event which caused session start
     * @param endReason     event which caused session end
     */
    public GameSessionMetric(long sessionStart, StartSessionEvent startReason,
                             EndSessionEvent endReason) {
        // Ends the session at the current time with nothing subtracted.
        this(sessionStart, startReason, DeviceUtils.getCurrentUnixTimeInMillis(), endReason, 0);
    }

    /**
     * GameSessionMetric metric constructor.
     *
     * @param sessionStart    time in unix milliseconds when session started
     * @param startReason     event reason, which caused session start
     * @param sessionEnd      time in unix milliseconds when session ended
     * @param endReason       event reason, which caused session end
     * @param sessionLength   time subtracted from the session length
     */
    public GameSessionMetric(long sessionStart, StartSessionEvent startReason,
                             long sessionEnd, EndSessionEvent endReason, long sessionLength) {

        super("Game Session", "gs");

        // Length is end minus start minus sessionLength, for example 10000 - 2000 - 3000 gives
        // 5000 ms. Nothing stops the result from being negative.
        addParameter("length", sessionEnd - sessionStart - sessionLength);
        // Both reasons must be non-null or this throws NullPointerException.
        addParameter("startReason", startReason.getReasonCode());
        addParameter("endReason", endReason.getReasonCode());
    }

}
