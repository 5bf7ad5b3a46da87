/*
 * Persists metrics in a list stored under "MetricsSender" until the SDK client can take them.
 * saveMetric appends to the stored list and replaces any earlier token metric. sendSavedMetrics
 * hands every stored metric to the client at its current level, then saves the list back empty.
 */
package com.eltenix.push.tasks;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class MetricStorage {

    public static void sendSavedMetrics(Context context) {
        SDKClient client = SDKClient.getInstance();
        // Without user storages there is no level to file metrics under, so saved metrics stay on
        // disk for a later call.
        if (client.getUsersStorages() == null) {
            return;
        }

        ArrayList<Metric> savedMetrics = IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);
        if (savedMetrics.size() > 0) {
            int level = client.getUsersStorages().getCurrentLevel();
            for (Metric metric : savedMetrics) {
                client.addMetric(level, metric);
            }
            // Cleared only after every metric has been passed to the client.
            savedMetrics.clear();
            IOUtils.saveStorage(context, savedMetrics, "MetricsSender", false);
        }
    }

    public static void saveMetric(Context context, Metric metric) {
        ArrayList<Metric> savedMetrics = IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);
        // Only the latest token metric is kept
        if (metric.getMetricCode().equals("pt")) {
            ArrayList<Metric> toDelete = new ArrayList<>();
            for (Metric saved : savedMetrics) {
                if (saved.getMetricCode().equals("pt")) {
                    toDelete.add(saved);
                }
            }
            // Example: a stored list [pr, pt, po] plus a new pt becomes [pr, po, pt].
            savedMetrics.removeAll(toDelete);
        }
        savedMetrics.add(metric);
        IOUtils.saveStorage(context, savedMetrics, "MetricsSender", false);
    }
}
