/*
 * Tracks the current play session across nested start and end calls, and queues finished sessions
 * for persistence. startSession first checks whether the most recently finished session ended
 * within the allowed gap. If so, it reopens that session instead of creating a new one. Each
 * remaining finished session is then wrapped in a MetricsStorage with the current and previous
 * user ids and saved through MetricsPersister. openCount pairs starts with ends: endSession closes
 * the session each time, but moves it to the finished list only when the count returns to zero.
 */
package com.eltenix.core.logic.session;

import android.content.Context;

import com.eltenix.core.logic.MetricsPersister;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SessionManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private SessionData currentSession;
    private ArrayList<SessionData> finishedSessions = new ArrayList<SessionData>();

    private int openCount = 0;
    private String userId;
    private String prevUserId;

    public final void startSession(int level) {
        CoreLog.d("ElteNix", "Session size: " + finishedSessions.size() + " Opened: " + openCount);
        //
        //  New session detection
        //
        if (finishedSessions.size() > 0) {
            SessionData lastSession = finishedSessions.get(finishedSessions.size() - 1);
            // Gap since the last finished session closed. For example, an end time of 100 and a
            // current time of 112 give 12; with the fallback limit of 20, that session is reopened
            // and 12 is added to its delay.
            long delay = DeviceUtils.getCurrentUnixTime() - lastSession.getEndTime();
            CoreLog.d("ElteNix", "Delay: " + delay);

            NetworkStorage ns = SDKClient.getInstance().getNetworkStorage();
            long sessionDelay;
            if (ns == null) {
                // Fallback limit, used when no network storage is available yet.
                sessionDelay = 20;
            } else {
                sessionDelay = ns.getSessionDelay();
            }

            if (delay <= sessionDelay) {
                // Taken off the list so the resumed session is not saved below as finished.
                finishedSessions.remove(finishedSessions.size() - 1);
                currentSession = lastSession;
                currentSession.addDelay(delay);
            }
        }

        if (this.currentSession == null) {
            CoreLog.d("ElteNix", "Start new session on user " + userId);
            currentSession = new SessionData(level);
        } else {
            CoreLog.d("ElteNix", "Resume session on user " + userId);
        }

        //
        //  Send finished sessions
        //
        Iterator<SessionData> i = finishedSessions.iterator();
        Context context = SDKClient.getInstance().getContext();
        // Like the check above, this allows for no network storage yet; the node is then null.
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        String activeNode = networkStorage != null ? networkStorage.getActiveNode() : null;
        while (i.hasNext()) {
            SessionData sessionData = i.next();
            MetricsStorage ms = new MetricsStorage(sessionData.getEndLevel());
            ms.setPrevUserId(prevUserId);
            ms.setUserId(userId);
            // Only sessions closed by endSession are ever added to this list, so the metric here
            // is never the null returned for an unclosed session.
            ms.addMetric(sessionData.getEndLevel(), sessionData.toGameSessionMetric());
            MetricsPersister.save(context, activeNode, ms);
            // Removing through the iterator, rather than the list, avoids a
            // ConcurrentModificationException and leaves the list empty once every session is
            // saved.
            i.remove();
        }
        openCount++;
    }

    public final void endSession(int level) {
        if (currentSession == null)
            return;
        CoreLog.d("ElteNix", "Opened sessions: " + openCount);
        openCount--;
        currentSession.close(level);
        // Nested starts share one session. For example, two starts followed by one end leave the
        // count at 1, so the session stays current even though close has already stamped its end.
        if (openCount == 0) {
            finishedSessions.add(currentSession);
            currentSession = null;
        }
        CoreLog.d("ElteNix", "End session on user " + userId);
    }

    public final SessionData getCurrentSession() {
        return this.currentSession;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setPrevUserId(String userId) {
        prevUserId = userId;
    }

    public final String getPrevUserId() {
        return prevUserId;
    }

    public final String getUserId() {
        return userId;
    }
}
