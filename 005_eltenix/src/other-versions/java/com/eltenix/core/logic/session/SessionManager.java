/*
 * Tracks nested opens and closes of a user's session and turns finished sessions into metrics.
 * startSession increments openCount and endSession decrements it; a session is moved to
 * closedSessions only when the count returns to zero. The next startSession either resumes that
 * last closed session, when the gap since its end is within the session timeout, or starts a fresh
 * one. Every session still in the closed list is then sent to SDKClient as a metric and the list
 * is emptied.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @exclude
 * SessionManager - object, that manage with user sessions
 */
public class SessionManager implements Serializable
{
	private static final long serialVersionUID = 3L;
	
	private SessionData currentSession;
	/**
	 * Sessions whose open count reached zero, waiting to be resumed or reported on the next start.
	 */
	private CopyOnWriteArrayList<SessionData> closedSessions;
	/**
	 * Number of startSession calls not yet matched by endSession.
	 */
	private int openCount;
	private String userId;
	private String prevUserId;

	public SessionManager()
	{
		super();
		closedSessions = new CopyOnWriteArrayList<SessionData>();
		reset();
	}
	
	public void startSession(int level)
	{
		if(closedSessions == null) {
			closedSessions = new CopyOnWriteArrayList<SessionData>();
		}

		CoreLog.d("ElteNix", "Session size: " + closedSessions.size()+ " Opened: "+openCount);
		
		if(closedSessions.size() > 0)
		{
			SessionData lastSession = closedSessions.get(closedSessions.size() - 1);
			long delay = DeviceUtils.getCurrentUnixTime() - lastSession.getEndTime();

			CoreLog.d("ElteNix", "Last session: " + lastSession.toString());
			
			NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
			// Timeout in seconds, used when no NetworkStorage is available.
			long timeout = 20;
			if(networkStorage != null)
			{
				timeout = networkStorage.getSessionTimeout();
			}
			
			// a session reopened within the timeout continues the last closed one
			if(delay <= timeout)
			{
				// Example: the last session ended at 1000 and the timeout is 20. A start at 1015
				// gives a delay of 15, so that session is resumed and its delay grows by 15. A
				// start at 1030 gives 30, which exceeds 20, so it stays in the list and is
				// reported below.
				closedSessions.remove(closedSessions.size() - 1);
				
				currentSession = lastSession;
				currentSession.addDelay(delay);
				CoreLog.d("ElteNix", "Delay after: " + currentSession.getDelay());
			}
		}
		
		// currentSession is still set here when an earlier start has no matching end, so nested
		// starts share one session.
		if(currentSession == null)
		{
			CoreLog.d("ElteNix", "Start new session on user "+userId);
			currentSession = new SessionData(level);
		}else
		{
			CoreLog.d("ElteNix", "Resume session on user "+userId);
		}
		
		// Removal goes through a separate list because a CopyOnWriteArrayList iterator does not
		// support remove.
		Iterator<SessionData> iterator = closedSessions.iterator();
		ArrayList<SessionData> temp = new ArrayList<SessionData>();
		while(iterator.hasNext()){
			SessionData sessionData = iterator.next();
			// Sessions with no positive duration are dropped without a metric.
			if(sessionData.getDuration() > 0)
			{
				SDKClient.getInstance().addMetric(sessionData.getEndLevel(), sessionData.toGameSessionMetric());
			}
			temp.add(sessionData);
		}
		closedSessions.removeAll(temp);
		openCount++;
	}
	
	public void endSession(int level)
	{
		CoreLog.d("ElteNix", "Current session: " + currentSession);
		if(currentSession == null) return;

		CoreLog.d("ElteNix", "Opened sessions: " + openCount);
				
		openCount -= 1;
		currentSession.endSession(level);
		// Only the outermost endSession closes the session; inner ones just refresh its end time
		// and end level.
		if(openCount == 0) {
			closedSessions.add(currentSession);
			currentSession = null;
		}
		CoreLog.d("ElteNix", "End session on user "+userId);
	}	
	
	/**
	 * Clears only the counter; currentSession and closedSessions are kept.
	 */
	public void reset()
	{
		openCount = 0;
	}

	public SessionData getCurrentSession() {
		return currentSession;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setPrevUserId(String prevUserId)
	{
		this.prevUserId = prevUserId;
	}

	public boolean hasOpenSessions() {
		return openCount > 0;
	}

	public String getPrevUserId() {
		return prevUserId;
	}

	public String getUserId() {
		return userId;
	}
}
