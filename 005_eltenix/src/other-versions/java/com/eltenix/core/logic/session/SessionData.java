/*
 * Records one play session for storage: its start and end times in Unix seconds, the levels at
 * start and end, and an accumulated delay. The constructor stamps the start and endSession stamps
 * the end. A SessionManager can reopen an ended session and pass the gap to addDelay, so that
 * getDuration leaves that gap out. toGameSessionMetric yields a metric only once endSession has
 * run.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.simple.GameSessionMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * @exclude
 * SessionData is class for saving in storage object
 */
public class SessionData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long startTime;
	private long endTime;
	private int startLevel;
	private int endLevel;
	/**
	 * Seconds of gaps between a close and a resume, summed by addDelay and subtracted by
	 * getDuration.
	 */
	private long delay;
	
	private StartSessionEvent startEvent;
	private EndSessionEvent endEvent;

	public SessionData(int level)
	{
		startTime = DeviceUtils.getCurrentUnixTime();
		startLevel = level;
		startEvent = StartSessionEvent.New;
		delay = 0;
	}
	
	public void endSession(int endLevel)
	{
		this.endTime = DeviceUtils.getCurrentUnixTime();
		this.endLevel = endLevel;
		endEvent = EndSessionEvent.Closed;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public int getEndLevel()
	{
		return endLevel;
	}
	
	public void addDelay(long delay)
	{
		this.delay += delay;
	}
	public GameSessionMetric toGameSessionMetric()
	{
		// endEvent is set only by endSession, so an unfinished session yields no metric.
		if (endEvent == null)
		{
			return null;
		}
		return new GameSessionMetric(startTime, startEvent, endTime, endEvent, delay);
	}

	@Override
	public String toString()
	{
		return "SessionData{" +
				"startTime=" + startTime +
				", endTime=" + endTime +
				", startLevel=" + startLevel +
				", endLevel=" + endLevel +
				", delay=" + delay +
				", startSessionEvent=" + startEvent +
				", endSessionEvent=" + endEvent +
				'}';
	}

	public long getDelay()
	{
		return delay;
	}
	
	/**
	 * Example: started at 1000, ended at 1100, resumed 10 s later and ended at 1200 gives 1200 -
	 * 1000 - 10 = 190. Before endSession, endTime is 0 and the result is negative.
	 */
	public long getDuration()
	{
		return endTime - startTime - delay;
	}
}
