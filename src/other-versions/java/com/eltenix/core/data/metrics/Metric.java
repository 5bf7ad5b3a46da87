/*
 * Holds one analytics metric as a display name, a short type code and a map of parameters, and
 * turns it into JSON. addParameter drops null values and runs String values through TextEncoder
 * with UTF-8 before storing them. toJSON copies every stored entry through addValueIfConsist.
 * Subclasses such as ReferralMetric override toJSON to write only chosen keys, and isFastSend
 * checks the code against MetricConsts.fastSendMetrics.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.text.TextEncoder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metric implements JSONable, Serializable {

    protected final static String TIMESTAMP_KEY = "timestamp";

    public transient static final String IN_PROGRESS_KEY  = "inProgress";

    public final static String TAG = Metric.class.getSimpleName();

    private static final long serialVersionUID = 1L;
    protected String name;
    private HashMap<String, Object> parameters;
    private String metricCode;

    /**
     * Leaves name and metricCode null, so getMetricCode returns null and isFastSend returns false.
     */
    protected Metric() {
        parameters = new HashMap<>();
    }

    protected Metric(String name, String metricCode) {
        this.name = name;
        this.metricCode = metricCode;
        this.parameters = new HashMap<>();
    }

    public void addParameter(String key, Object value) {
        if (value == null) {
            return;
        }
        // If encoding throws, value keeps its old contents and the unencoded string is stored.
        if (value instanceof String) {
            try {
                value = TextEncoder.encode(value.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            parameters.put(key, value);
        } catch (Exception ignored) {

        }
    }

    public Object getParameter(String key) {
        if (parameters.containsKey(key)) {
            return parameters.get(key);
        } else {
            return null;
        }
    }

    public String getMetricCode() {
        return metricCode;
    }

    public String getMetricName() {
        return name;
    }

    protected boolean addValueIfConsist(String key, JSONObject json)
            throws JSONException {
        // addParameter never stores null, so false here means the key was never added.
        Object v = parameters.get(key);
        if (v != null) {
            // Collections are wrapped in a JSONArray so they are written as a JSON array; other
            // values are put as they are.
            if (v instanceof Collection) {
                json.put(key, new JSONArray((Collection)v));
            } else {
                json.put(key, v);
            }
            return true;
        }
        return false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // An exception on one entry ends the loop, and the object filled so far is still
            // returned.
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                addValueIfConsist(param.getKey(), jsonObject);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Metric{" +
                "name='" + name + '\'' +
                ", code='" + metricCode + '\'' +
                ", parameters=" + parameters +
                '}';
    }

    public boolean isFastSend() {
        // For example, a metric with code "rp" gives true and one with "ce" gives false.
        return Arrays.asList(MetricConsts.fastSendMetrics).contains(metricCode);
    }
}
