/*
 * Records one play session: the start time taken when the object is built, the levels it began and
 * ended on, the total gap time from being resumed, and start and end event markers. close stamps
 * the end time and level and marks the session closed. toGameSessionMetric turns a closed session
 * into a metric, and returns null until close has been called.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.simple.GameSessionMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public final class SessionData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set at construction, so building the object is the session start; resuming a closed session
     * later does not reset it.
     */
    private long startTime = DeviceUtils.getCurrentUnixTime();
    private long endTime;
    private int startLevel;
    private int endLevel;
    private long delay;

    private StartSessionEvent startSessionEvent;
    private EndSessionEvent endSessionEvent;

    public SessionData(int startLevel) {
        this.startLevel = startLevel;
        startSessionEvent = StartSessionEvent.New;
        delay = 0;
    }

    public final void close(int endLevel) {
        this.endTime = DeviceUtils.getCurrentUnixTime();
        this.endLevel = endLevel;
        endSessionEvent = EndSessionEvent.Closed;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final int getEndLevel() {
        return endLevel;
    }

    /**
     * Running total: each resume adds the gap since the previous close, so gaps of 5 and 8 give
     * 13.
     */
    public final void addDelay(long time) {
        delay += time;
    }

    public final GameSessionMetric toGameSessionMetric() {
        if (endSessionEvent == null)
            return null;
        return new GameSessionMetric(
                startTime,
                startSessionEvent,
                endTime,
                endSessionEvent,
                delay
        );
    }

    @Override
    public final String toString() {
        return "SessionData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", startLevel=" + startLevel +
                ", endLevel=" + endLevel +
                ", delay=" + delay +
                ", startSessionEvent=" + startSessionEvent +
                ", endSessionEvent=" + endSessionEvent +
                '}';
    }
}
