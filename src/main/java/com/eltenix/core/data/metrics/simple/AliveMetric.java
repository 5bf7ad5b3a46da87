package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

/**
 * Heartbeat sent every alive timeout while a session runs.
 */
public class AliveMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public AliveMetric() {
        // DataStorage.addMetrics drops metrics with code "al", so heartbeats are never put back
        // into the queue.
        super("Alive", "al");
        putSessionId();
    }
}
