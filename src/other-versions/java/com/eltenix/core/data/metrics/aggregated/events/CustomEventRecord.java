/*
 * Holds one occurrence of a custom event: start time, end time, accumulated duration and the
 * parameter sets given at start and at end, and turns them into a compact JSON object. A timed
 * record gathers its duration in pieces: updateDuration adds the part of each finished session the
 * event overlapped, and endEvent adds the part of the current session, whose start comes from
 * SDKClient. Before writing parameters, toJSONString reshapes the end set so it has exactly the
 * keys of the start set.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEventRecord implements Serializable {

    /**
     * Time when User started the Event, as Unix time
     */
    private long startTime;

    /**
     * Time when User ended the timed-Event, as Unix time
     */
    private long endTime;

    /**
     * Duration of a timed event
     */
    private int duration;

    /**
     * Only timed records react to endEvent and have their end parameters aligned in toJSONString.
     */
    private boolean isTimed;

    private CustomEventParams params;

    /**
     * Stays null until endEvent runs on a timed record; toJSONString may create, fill and trim it.
     */
    private CustomEventParams resumeParams;

    private int id;

    /**
     * The start time is read here, so the record marks the moment it is built; end time and
     * duration start at zero.
     */
    public CustomEventRecord(CustomEventParams params, boolean isTimed) {
        this.params = params;
        this.startTime = DeviceUtils.getCurrentUnixTime();
        this.isTimed = isTimed;
    }

    /**
     * Adds the overlap from the later of event start and session start up to session end; e.g.
     * session 100 to 400, event started at 250 adds 150, event started at 50 adds 300.
     */
    public final void updateDuration(long sessionStartTime, long sessionEndTime) {
        if (startTime > sessionStartTime) {
            duration += sessionEndTime - startTime;
        } else {
            duration += sessionEndTime - sessionStartTime;
        }
    }

    public final void endEvent(CustomEventParams resumeParams) {
        // Untimed records ignore the call, so their end time stays 0 and end params stay null.
        if(!isTimed) return;

        endTime = DeviceUtils.getCurrentUnixTime();
        this.resumeParams = resumeParams;

        // Only the current session's share is added here; earlier sessions are left to
        // updateDuration.
        long sessionStartTime = SDKClient.getInstance().getStartTime();

        // Counts from the later of session start and event start; e.g. session start 1000, event
        // start 900, now 1300 adds 300.
        if(startTime < sessionStartTime){
            duration += DeviceUtils.getCurrentUnixTime() - sessionStartTime;
        } else {
            duration += DeviceUtils.getCurrentUnixTime() - startTime;
        }
    }

    public final JSONObject toJSONString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("t1", startTime);
            // endTime stays 0 unless endEvent ran on a timed record, so open or untimed records
            // have no t2.
            if (endTime != 0) {
                jsonObject.put("t2", endTime);
            }

            if(duration != 0) {
                jsonObject.put("d",duration);
            }

            // End params are only written under p, so with null or empty start params no p key
            // appears at all.
            if(params != null
                    && params.getParamsCount() > 0) {
                JSONObject paramsObject = new JSONObject();

                JSONObject paramsValue = paramsToJSON(params);

                paramsObject.put("t1",paramsValue);

                // Forces the end set to hold exactly the start set's keys: missing ones get 0, ""
                // or 0L, extra ones are dropped; e.g. start {level:1, mode:"a"} and end {level:3,
                // score:9} give end {level:3, mode:""}. This changes the stored resumeParams
                // itself.
                if (isTimed) {
                    // If null, init empty object instead
                    if (resumeParams == null) {
                        // A timed record not yet ended gets an empty set here, which the loops
                        // below fill with defaults.
                        resumeParams = new CustomEventParams();
                    }


                    for (String key : params.getNumberParams().keySet()) {
                        if (!resumeParams.getNumberParams().containsKey(key)) {
                            resumeParams.getNumberParams().put(key, 0);
                        }
                    }

                    for (String key : params.getStringParams().keySet()) {
                        if (!resumeParams.getStringParams().containsKey(key)) {
                            resumeParams.getStringParams().put(key, "");
                        }
                    }

                    for (String key : params.getDateParams().keySet()) {
                        if (!resumeParams.getDateParams().containsKey(key)) {
                            resumeParams.getDateParams().put(key, 0L);
                        }
                    }


                    // remove all resume params that are missing from the start params

                    resumeParams.getNumberParams().keySet().retainAll(params.getNumberParams().keySet());

                    resumeParams.getStringParams().keySet().retainAll(params.getStringParams().keySet());

                    resumeParams.getDateParams().keySet().retainAll(params.getDateParams().keySet());
                }

                // For untimed records resumeParams is still null here, so only t1 params are
                // written.
                if (resumeParams != null
                        && resumeParams.getParamsCount() > 0) {
                    JSONObject resumeParamsValue = paramsToJSON(resumeParams);
                    paramsObject.put("t2", resumeParamsValue);
                }

                if(paramsObject.length() >0) {
                    jsonObject.put("p", paramsObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Groups parameters by type under double, string and date, leaving out any type with no
     * entries. A failing number entry is skipped alone, but in the string and date groups one
     * failure ends that group's loop, keeping entries already put.
     */
    private static JSONObject paramsToJSON(CustomEventParams value) {
        JSONObject jsonObject = new JSONObject();
        HashMap<String,Number> numberParams;

        if ((numberParams = value.getNumberParams()).size() > 0) {
            JSONObject doubleParams = new JSONObject();

            for (Map.Entry<String, Number> dEntry : numberParams.entrySet()) {
                try {
                    doubleParams.put(dEntry.getKey(), dEntry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Numbers of any subtype are stored as given under this key, without conversion.
                jsonObject.put("double", doubleParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 2. STRING TYPE
        HashMap<String,String> stringParams;
        if ((stringParams = value.getStringParams()).size() > 0) {
            JSONObject strParams = new JSONObject();

            try {
                for (Map.Entry<String, String> dEntry : stringParams.entrySet()) {
                    strParams.put(dEntry.getKey(), dEntry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("string", strParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 3. DATE TYPE
        HashMap<String,Long> dateParams;
        if ((dateParams = value.getDateParams()).size() > 0) {
            JSONObject dtParams = new JSONObject();

            try {
                for (Map.Entry<String, Long> dEntry : dateParams.entrySet()) {
                    dtParams.put(dEntry.getKey(), dEntry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put("date",dtParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    public final boolean isTimed() {
        return isTimed;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setId(int id){
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final long getEndTime() {
        return endTime;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        // Parameters are not included.
        result.append("Record Id: " + id + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + isTimed);
        return result.toString();
    }


}
