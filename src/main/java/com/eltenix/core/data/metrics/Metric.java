/*
 * The base event record sent by the SDK: a name, a short code, and a parameter map that subclasses
 * fill through addParameter and that toJSON flattens into a JSONObject. Each instance gets a
 * timestamp when it is built. String values are URL-encoded as they are added, and null values are
 * dropped, so the map never holds null. isFastSend checks whether the code is in
 * MetricConsts.fastSendMetrics.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metric implements JSONable, Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Metric.class.getSimpleName();

	protected String name;
	private String metricCode;
	/**
	 * The keys are the JSON field names. The values are encoded strings, numbers, collections or
	 * other objects, as added.
	 */
	private HashMap<String,Object> parameters;
	protected static final String TIMESTAMP_KEY = "timestamp";

	//session
	public static final transient String IN_PROGRESS_KEY = "inProgress";
	
	
	protected Metric(){
		parameters = new HashMap<String, Object>();
		// This runs before the two-argument constructor sets the name and code, so every subclass
		// instance has a timestamp from the start.
		addParameter(TIMESTAMP_KEY, DeviceUtils.getCurrentUnixTimeInMillis());
	}
	
	protected Metric(String metricName, String metricCode) {
		this();
		this.name = metricName;
		this.metricCode = metricCode;
	}
	
	public void addParameter(String key, Object value) {
		// A null value is ignored: an existing entry under the same key is kept, not removed.
		if (value == null) return;
    	if (value instanceof String) {
			try {
				// If encoding throws, the exception is printed and the raw string is stored
				// instead.
				value = UrlEncoder.encode(value.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
 		}
        try {
			parameters.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getParameter(String key){
		return parameters.get(key);
	}
	
	public String getMetricCode(){
		return metricCode;
	}
	
	public String getMetricName() {
		return name;
	}

	protected boolean addValueIfConsist(String key, JSONObject json) throws JSONException {
		Object p =  parameters.get(key);
		if (p != null){
		 	// A Collection becomes a JSONArray so lists are written as JSON arrays. Any other
		 	// value goes to put as it is; for example, the timestamp stays a number.
		 	if ( p instanceof Collection<?>){
		 		Collection<?> pl = (Collection<?>) p;
		 		JSONArray array = new JSONArray(pl); 
		 		json.put(key, array);
		 	}else {
		 		json.put(key, p);
		 	}
		 	// Returns whether the key was present; toJSON ignores this result.
		 	return true;
		}else
			return false;
	}
	
	@Override
	public JSONObject toJSON(){
		JSONObject value = new JSONObject();
		try {
			// An exception from any put ends the loop, and the partly filled object is still
			// returned.
			for (Map.Entry<String,Object> entry : parameters.entrySet()) {
		    	addValueIfConsist(entry.getKey(), value);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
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
		// Builds a list from the array on each call and matches metricCode with equals.
		return Arrays.asList(MetricConsts.fastSendMetrics).contains(metricCode);
	}

	protected void putSessionId() {
		// Reads the session id from the client's data storage at call time. If it is null,
		// addParameter drops it and no sessionId key is added.
		addParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
	}

}
