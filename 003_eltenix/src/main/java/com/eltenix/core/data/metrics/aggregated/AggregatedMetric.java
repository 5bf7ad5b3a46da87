package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

/**
 * Aggregated Metric class for delayed sending and compressing entries and repeating events
 *<p>
 */
public class AggregatedMetric<T extends Metric> extends Metric {

    /**
     * Key used by subclasses for the array of aggregated entries in their JSON.
     */
    public static final String ENTRIES_KEY = "entries";

    protected AggregatedMetric(String name, String metricCode) {
        super(name, metricCode);
    }

    /**
     * Default does not merge anything and reports false; aggregating subclasses override it.
     */
    public boolean addEntry(T entry){
        return false;
    }

    public int size(){
        return 0;
    }

}
