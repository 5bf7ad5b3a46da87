package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Adds a parameter to every record of the metric; subclasses that keep records override it.
     */
    public void addRecordParameter(String key, Object value) {
    }

    /**
     * Writes the record parameters into a record's JSON, collections as arrays.
     */
    protected void putDataProperties(JSONObject json, Map<String, Object> properties) throws JSONException {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            json.put(property.getKey(), value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        }
    }

}
