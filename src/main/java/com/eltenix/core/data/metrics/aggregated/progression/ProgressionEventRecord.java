/*
 * Tracks one progression event from start to close. The constructor stamps the start time.
 * closeWith marks the record Closed, merges the closing record's params into this one and stamps
 * the end time. toJSON serialises the params and, when they carry no duration of their own, fills
 * in the elapsed time between the two stamps.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.state.ProgressionState;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressionEventRecord implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private ProgressionState state;
    private ProgressionEventParams params;
    private long timestampStart;
    private long timestampEnd;
    private HashMap<String, Object> recordParameters;


    /**
     * The params object is kept by reference, not copied, so a later closeWith merge also changes
     * the caller's object.
     */
    public ProgressionEventRecord(ProgressionEventParams params, ProgressionState eventState)
    {
        state = eventState;
        this.params = params;
        timestampStart = DeviceUtils.getCurrentUnixTime();
    }

    public boolean isClosed() {
        return state == ProgressionState.Closed;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    public JSONObject toJSON()
    {
        JSONObject jsonObject = params.toJSON();
        // Until closeWith runs, timestampEnd is 0, so dur is negative and no duration is added. A
        // record started at 100 and closed at 160 gives 60, in whatever units DeviceUtils returns.
        long dur = timestampEnd - timestampStart;
        JSONObject paramsJSON = jsonObject.optJSONObject("params");

        // A non-zero duration already in params wins. LocationEventParams writes 0 when no
        // duration is set, which lets the computed value replace it.
        if (paramsJSON.optLong("duration", 0L) == 0L && dur > 0)
            try {
                paramsJSON.put("duration", dur);
            }
            catch (Exception e) {}

        return jsonObject;
    }

    public void closeWith(ProgressionEventRecord eventRecord) 
    {
        state = ProgressionState.Closed;
        params.merge(eventRecord.params);
        timestampEnd = DeviceUtils.getCurrentUnixTime();
    }

    public ProgressionState getState() {
        return state;
    }

    public void copyFrom(ProgressionEventRecord newValue)
    {
        state = newValue.state;
        params = newValue.params;
        timestampStart = newValue.timestampStart;
    }

    @Override
    public String toString() {
        return "ProgressionEventRecord{" +
                "eventState=" + state +
                ", params=" + params +
                ", timestampStart=" + timestampStart +
                ", timestampEnd=" + timestampEnd +
                '}';
    }

    public void addRecordParameter(String key, Object value)
    {
        if (recordParameters == null)
            recordParameters = new HashMap<>();
        recordParameters.put(key, value);
    }

    public HashMap<String, Object> getRecordParameters()
    {
        if (recordParameters == null)
            recordParameters = new HashMap<>();
        return recordParameters;
    }
}
