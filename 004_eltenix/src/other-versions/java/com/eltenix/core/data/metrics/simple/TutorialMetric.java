/*
 * Records which tutorial step was reached, tagged with the session, and keeps the step for
 * getStep.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public final class TutorialMetric extends Metric {
	private static final long serialVersionUID = 3534202138558134410L;
	private int step;

	public TutorialMetric(int step) {
		super("Tutorial", "tr");
		this.step = step;
		addParameter("step", step);
		putSessionId();
	}

	public int getStep() {
		return step;
	}
}
