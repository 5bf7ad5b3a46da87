package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stores metric related structs that are not processed instantly.
 */
public class UserMetrics implements Serializable {
    /**
     * Instances are serialized, so the version must change whenever the fields change in
     * incompatible ways.
     */
    private static final long serialVersionUID = 5L;

    private LevelData levelData;
    /**
     * Stores metrics that don't imply summing them up. For each new event the metric will be
     * added to the bottom of the list.
     */
    private ArrayList<Metric> simpleMetrics;
    /**
     * Keyed by metric code; each code holds one aggregated metric that gathers later entries.
     */
    private HashMap<String, AggregatedMetric> aggregatedMetrics;

    /**
     * Used internally for copies.
     */
    private UserMetrics() {
    }

    /**
     * Constructor that initializes all collections and a <code>LevelData</code> object.
     *
     * @param levelId is current user level
     * @param newLevel flag passed to the level data.
     * @param balance resources passed to the level data.
     */
    UserMetrics(int levelId, boolean newLevel, HashMap<String, Integer> balance) {
        levelData = new LevelData(levelId, newLevel);
        levelData.setBalance(balance);

        simpleMetrics = new ArrayList<>();
        aggregatedMetrics = new HashMap<>();
    }

    /**
     * Removes metrics by its code.
     * @param id is a metric code.
     */
    private void removeSimpleMetricsByCode(String id) {
        Iterator<Metric> it = simpleMetrics.iterator();

        while (it.hasNext()) {
            Metric metric = it.next();

            // Exact, case-sensitive match, while hasMetric compares ignoring case.
            if (metric.getMetricCode().equals(id)) {
                it.remove();
            }
        }
    }

    LevelData getLevelData() {
        return levelData;
    }

    ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    /**
     * Tells if the metric has already been tracked.
     *
     * @param metricCode the metric name.
     * @return true for the metric that has already been tracked for the user.
     */
    boolean hasMetric(String metricCode) {
        for (Metric metric : simpleMetrics) {
            if (metric.getMetricCode().equalsIgnoreCase(metricCode)) {
                return true;
            }
        }

        // Aggregated metrics are found by map key, also ignoring case.
        for (String metric : aggregatedMetrics.keySet()) {
            if (metric.equalsIgnoreCase(metricCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a metric of common type to the ArrayList instance. Separates aggregated and simple metrics.
     * <p>
     * Simple metrics with the codes pt, ui, di and ai replace earlier ones with the same code.
     *
     * @param metric the metric to be added.
     * @return the result of adding the metric.
     */
    boolean addMetric(Metric metric) {
        if (metric instanceof AggregatedMetric) {
            String metricCode = metric.getMetricCode();
            AggregatedMetric aggregatedMetric = (AggregatedMetric) metric;

            if (aggregatedMetrics.containsKey(metricCode)) {
                // A second metric with an existing code is merged into the stored one rather than
                // stored separately, and the merge result is returned.
                return aggregatedMetrics.get(metricCode).addEntry(aggregatedMetric);
            }

            aggregatedMetrics.put(metricCode, aggregatedMetric);
            return true;
        }

        // Null can happen after deserializing older data, so the list is recreated on demand.
        if (simpleMetrics == null) {
            simpleMetrics = new ArrayList<>();
        }

        String code = metric.getMetricCode();
        // These codes keep only their latest value: e.g. adding "ui" twice leaves one "ui" metric,
        // the newer one.
        if (code != null && (code.equals("pt") || code.equals("ui") || code.equals("di") || code.equals("ai"))) {
            if (simpleMetrics.size() > 0) {
                removeSimpleMetricsByCode(code);
            }
        }
        return simpleMetrics.add(metric);
    }

    /**
     * Returns a number of metrics tracked for the user.
     *
     * @return a number of metrics of the current user.
     */
    int countMetrics() {
        // Counts each aggregated entry and adds one for level data that has a timestamp; e.g. 3
        // simple metrics, one aggregated metric with 2 entries and a timestamped level give 6.
        int result = simpleMetrics.size();

        for (AggregatedMetric entry : aggregatedMetrics.values()) {
            result += entry.size();
        }

        if (levelData.getTimestamp() > 0) {
            result += 1;
        }

        return result;
    }

    void addEarned(String resource, int quantity) {
        levelData.addEarned(resource, quantity);
    }

    void addSpent(String resource, int quantity) {
        levelData.addSpent(resource, quantity);
    }

    void addBought(String resource, int quantity) {
        levelData.addBought(resource, quantity);
    }

    @Override
    public String toString() {
        return "UserMetrics{" +
                "levelData=" + levelData +
                ", simpleMetrics=" + simpleMetrics +
                ", aggregatedMetrics=" + aggregatedMetrics +
                '}';
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        UserMetrics object = new UserMetrics();
        // The level data is shared with the original, while the lists and maps are new containers
        // holding the same metric objects.
        object.levelData = levelData;
        object.simpleMetrics = new ArrayList<>();
        object.simpleMetrics.addAll(simpleMetrics);

        object.aggregatedMetrics = new HashMap<>();
        object.aggregatedMetrics.putAll(aggregatedMetrics);
        return object;
    }

    /**
     * Copies only the level data, with empty metric collections, so the copy shares no metrics
     * with this one.
     */
    UserMetrics copyLevelOnly() {
        UserMetrics object = new UserMetrics();
        object.levelData = levelData.copy();
        object.simpleMetrics = new ArrayList<>();
        object.aggregatedMetrics = new HashMap<>();
        return object;
    }

    void clearLevelData() {
        // Keeps the level object and only resets its maps.
        if (levelData != null) {
            levelData.resetMaps();
        }
    }
}
