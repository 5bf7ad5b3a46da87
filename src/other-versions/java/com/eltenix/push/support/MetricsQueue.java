/*
 * Holds metrics in a local storage named "MetricsSender" until the SDK client can accept them.
 * enqueue adds a metric to the stored list and keeps at most one "pt" entry. Once the client's
 * user storages exist, flush passes every stored metric to the client at the current level and
 * then saves the list back empty.
 */
package com.eltenix.push.support;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class MetricsQueue {

    public static void flush(Context context) {
        SDKClient client = SDKClient.getInstance();
        // Without user storages there is no level to file metrics under, so the queue stays as it
        // is for a later flush.
        if (null == client.getUsersStorages()) return;

        ArrayList<Metric> metrics = IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);
        if (metrics.size() > 0) {
            int level = client.getUsersStorages().getCurrentLevel();
            for (Metric m : metrics) {
                client.addMetric(level, m);
            }

            metrics.clear();
            IOUtils.saveStorage(context, metrics, "MetricsSender", false);
        }
    }

    public static void enqueue(Context context, Metric metric) {
        ArrayList<Metric> metrics = IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);

        // only the latest push token metric is kept
        if (metric.getMetricCode().equals("pt")) {
            ArrayList<Metric> removeItems = new ArrayList<>();
            for (Metric item : metrics) {
                if (item.getMetricCode().equals("pt")) {
                    removeItems.add(item);
                }
            }

            metrics.removeAll(removeItems);
        }

        metrics.add(metric);
        IOUtils.saveStorage(context, metrics, "MetricsSender", false);
    }
}
