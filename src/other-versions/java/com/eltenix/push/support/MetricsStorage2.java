/*
 * Keeps metrics in the "MetricsSender" local storage and moves them into the SDKClient singleton
 * once user storages are available. saveMetric appends one metric per call, keeping at most one
 * "pt" metric. restoreSavedMetrics drains the whole list into the client and writes back an empty
 * list so each metric is handed over once.
 */
package com.eltenix.push.support;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class MetricsStorage2 {


    public static void restoreSavedMetrics(Context context){
        SDKClient clientState = SDKClient.getInstance();
        // While the client has no user storages, the metrics stay on disk for a later call.
        if(clientState.getUsersStorages() == null)
            return;

        ArrayList<Metric> metrics = IOUtils.loadStorage(context, ArrayList.class, "MetricsSender", false);
        if(metrics.size() > 0) {
            for(Metric metric: metrics)
                clientState.addMetric(metric);
            // Clearing and saving after the hand-off stops the same metrics from being added again
            // on the next restore.
            metrics.clear();
            IOUtils.saveStorage(context,metrics, "MetricsSender", false);
        }
    }

    public static void saveMetric(Context context, Metric metric){

        ArrayList<Metric> metrics = IOUtils.loadStorage(context, ArrayList.class, "MetricsSender",false);
        // A new "pt" metric replaces any stored "pt" entries, so only the latest one survives.
        if(metric.getMetricCode().equals("pt")){
            ArrayList<Metric> _metrics = new ArrayList();
            for(Metric _metric: metrics){
                if(_metric.getMetricCode().equals("pt")){
                    _metrics.add(_metric);
                }
            }
            metrics.removeAll(_metrics);
        }
        metrics.add(metric);
        IOUtils.saveStorage(context, metrics, "MetricsSender",false);
    }

}
