/*
 * Holds one occurrence of a custom event: its start time, optional end time and duration, the
 * event parameters and a separate free-form parameter map. toJSON writes the times under t1, t2
 * and d. When parameters exist it adds a p group holding them under t1, plus, for timed records, a
 * second set under t2 whose keys are aligned with the first. toJsonParams does the per-type
 * conversion for both sets.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class EventRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private long startTime;
    private long endTime;
    private CustomEventParams params;
    private CustomEventParams lastParams;
    private HashMap<String, Object> parameters;
    private boolean isTimed;
    private int duration;
    private int recordId;

    EventRecord(CustomEventParams params, boolean isTimed) {
        this.params = params;
        // The start time is taken when the record is built, in milliseconds from DeviceUtils.
        this.startTime = DeviceUtils.getCurrentUnixTimeInMillis();
        this.isTimed = isTimed;
        parameters = new HashMap<>();
    }

    /**
     * Values stored here go into parameters, kept apart from params; a repeated key replaces the
     * earlier value.
     */
    public void addParameter(String key, Object val){
        if (parameters == null) parameters = new HashMap<>();
        parameters.put(key, val);
    }

    HashMap<String, Object> getParameters() {
        // Recreates the map when it is null, so callers always receive a usable map.
        if (parameters == null) parameters = new HashMap<>();
        return parameters;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("t1", startTime);
            // End time and duration are written only when nonzero, so a record that never set them
            // carries just t1.
            if (endTime != 0) json.put("t2", endTime);
            if (duration != 0) json.put("d", duration);
            // A null or empty params skips the whole p group.
            if (params != null && params.getTotalCount() > 0) {
                JSONObject jParamGroup = new JSONObject();

                jParamGroup.put("t1", toJsonParams(params));

                // For timed records, lastParams is created on demand and reshaped to the key set
                // of params, with missing keys defaulting to 0, an empty string or 0L. For
                // example, params with numbers a and b and no lastParams yields a lastParams of
                // a=0 and b=0, which is written under t2.
                if (isTimed) {
                    if (lastParams == null) {
                        lastParams = new CustomEventParams();
                    }

                    // Give lastParams the same keys as params
                    for(String key : params.getNumbers().keySet()) {
                        if (!lastParams.getNumbers().containsKey(key)) {
                            lastParams.getNumbers().put(key, 0);
                        }
                    }

                    for(String key : params.getStrings().keySet()) {
                        if (!lastParams.getStrings().containsKey(key)) {
                            lastParams.getStrings().put(key, "");
                        }
                    }

                    for(String key : params.getDates().keySet()) {
                        if (!lastParams.getDates().containsKey(key)) {
                            lastParams.getDates().put(key, 0L);
                        }
                    }

                    for(String key : lastParams.getNumbers().keySet()) {
                        if (!params.getNumbers().containsKey(key)) {
                            lastParams.getNumbers().remove(key);
                        }
                    }

                    for(String key : lastParams.getStrings().keySet()) {
                        if (!params.getStrings().containsKey(key)) {
                            lastParams.getStrings().remove(key);
                        }
                    }

                    for(String key : lastParams.getDates().keySet()) {
                        if (!params.getDates().containsKey(key)) {
                            lastParams.getDates().remove(key);
                        }
                    }
                }

                if (lastParams != null && lastParams.getTotalCount() > 0) {
                    jParamGroup.put("t2", toJsonParams(lastParams));
                }

                if (jParamGroup.length() > 0) {
                    json.put("p", jParamGroup);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds an object with up to three sub-objects: every number under double whatever its boxed
     * type, strings under string, and dates under date as epoch milliseconds. Empty maps are
     * omitted, so an empty set yields {}.
     */
    private JSONObject toJsonParams(CustomEventParams params) {
        JSONObject jParams = new JSONObject();
        HashMap<String, Number> numbers = params.getNumbers();
        if (numbers.size() > 0) {
            JSONObject jDoubles = new JSONObject();
            for (Map.Entry<String, Number> entry : numbers.entrySet()) {
                // A failing put is printed and skipped, so the remaining numbers are still
                // written.
                try {
                    jDoubles.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                jParams.put("double", jDoubles);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> strings = params.getStrings();
        if (strings.size() > 0) {
            JSONObject jString = new JSONObject();
            // Here one try wraps the whole loop, so a failure stops the remaining strings but
            // keeps those already put.
            try {
                for (Map.Entry<String, String> entry : strings.entrySet()) {
                    jString.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jParams.put("string", jString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Long> dates = params.getDates();
        if (dates.size() > 0) {
            JSONObject jDates = new JSONObject();
            try {
                for (Map.Entry<String, Long> entry : dates.entrySet()) {
                    jDates.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jParams.put("date", jDates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jParams;
    }

    @Override
    public String toString() {
        return "Record Id: " + recordId + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + isTimed;
    }
}
