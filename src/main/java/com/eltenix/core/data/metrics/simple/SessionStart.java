/*
 * Creates a metric named SessionStart under key ss, adding no parameters.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class SessionStart extends Metric{
	private static final long serialVersionUID = 1L;
	
	public SessionStart(long sessionId) {
		super("SessionStart", "ss");
	}
}
