/*
 * Records reaching a tutorial step, with the construction time as its timestamp. The step is kept
 * both as a metric parameter and in a field that getStep returns.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

public final class TutorialMetric extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    private int mStep;

    public TutorialMetric(int step) {
        super("Tutorial", "tr");
        mStep = step;
        addParameter("step", step);
        addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    public int getStep() {
        return mStep;
    }
}
