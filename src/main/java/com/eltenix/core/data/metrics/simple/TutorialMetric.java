package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

/**
 * Metric represents first, second, etc. step of tutorial.
 *
 */
public final class TutorialMetric extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;
    private int step;

    /**
     * TutorialMetric metric constructor.
     *
     * @param tutorialStep this parameter may be any integer value denoting
     *                     some step of tutorial
     */
    public TutorialMetric(int tutorialStep) {
        super("Tutorial", "tr");
        // Any int is accepted, including zero and negatives.
        this.step = tutorialStep;
        addParameter("step", tutorialStep);
        // Ties this metric to the current session id.
        putSessionId();
    }

    /**
     * Obtains tutorial step.
     *
     * @return tutorial step
     */
    public int getStep() {
        return step;
    }
}
