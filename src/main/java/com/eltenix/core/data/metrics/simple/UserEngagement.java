/*
 * Records a session-tagged engagement metric whose length parameter is the given time delta.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class UserEngagement extends Metric{

	public UserEngagement(long timeDelta) {
			super("UserEngagement", "ue");
			putSessionId();
			addParameter("length", timeDelta);
	}

}
