/*
 * Keeps Metric objects in a locally saved list under the "MetricsSender" storage name and later
 * hands them to the SDK client. saveMetric appends to that list. sendStoredMetrics drains the list
 * into SDKClient and saves the emptied list, so each stored metric is forwarded once.
 */
package com.eltenix.push.helper;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class MetricsStorage2 {

    public static void sendStoredMetrics(Context context) {
        SDKClient sdkClient = SDKClient.getInstance();
        // Without user storages the metrics stay saved for a later call.
        if (sdkClient.getUsersStorages() == null) return;
        ArrayList<Metric> storedMetrics =
                IOUtils.loadStorage(context, ArrayList.class,
                        "MetricsSender", false);
        if (storedMetrics.size() > 0) {
            for (Metric metric : storedMetrics) {
                sdkClient.addMetric(metric);
            }
            storedMetrics.clear();
            IOUtils.saveStorage(context, storedMetrics,
                    "MetricsSender", false);
        }
    }

    public static void saveMetric(Context context, Metric metric) {
        ArrayList<Metric> storedMetrics = IOUtils.loadStorage(context, ArrayList.class,
                "MetricsSender", false);
        // A new "pt" metric replaces every stored "pt" entry and every entry with a null code.
        // Matches are collected first, because removing inside the for-each loop would throw
        // ConcurrentModificationException.
        if (metric.getMetricCode().equals("pt")) {
            ArrayList<Metric> toDelete = new ArrayList<>();
            for (Metric m : storedMetrics) {
                String code = m.getMetricCode();
                if (code == null || code.equals("pt")) {
                    toDelete.add(m);
                }
            }
            storedMetrics.removeAll(toDelete);
        }
        storedMetrics.add(metric);
        IOUtils.saveStorage(context, storedMetrics, "MetricsSender", false);
    }
}
