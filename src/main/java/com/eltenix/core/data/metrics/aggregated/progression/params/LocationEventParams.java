/*
 * Extends progression params with difficulty, source and duration for location events. These are
 * added to the inner "params" JSON object that the base class builds. merge treats zero, null and
 * false as unset, so values from the closing record fill gaps without erasing earlier ones.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import com.eltenix.core.utils.hash.UrlEncoder;

import org.json.JSONObject;

public class LocationEventParams extends ProgressionEventParams
{
    private static final long serialVersionUID = 1L;

    private int difficulty;
    private String source;
    private long duration;

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject jsonObject = super.toJSON();
        JSONObject innerObject = jsonObject.optJSONObject("params");
        // Difficulty and duration are always written, even when zero. Source is written,
        // URL-encoded, only when it is set.
        try {
            innerObject.put("difficulty", difficulty);
            innerObject.put("duration", duration);
            if (this.source != null)
                innerObject.put("source", UrlEncoder.encode(source, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void merge(ProgressionEventParams progressionEventParams) 
    {
        super.merge(progressionEventParams);

        // The argument must be a LocationEventParams. Otherwise the cast throws ClassCastException
        // after the base maps have already been merged.
        LocationEventParams params = (LocationEventParams) progressionEventParams;
        if (params == null)
            return;

        // A non-zero incoming value wins, and an incoming 0 keeps the local value. So local 3 with
        // incoming 0 stays 3, and local 0 with incoming 5 becomes 5.
        if (difficulty == 0 || params.difficulty != 0)
            difficulty = params.difficulty;

        if (source == null || params.source != null)
            source = params.source;

        if (duration == 0 || params.duration != 0)
            duration = params.duration;

        // Success is sticky: once it is true, a later false does not reset it.
        if (!isSuccess || params.isSuccess)
            isSuccess = params.isSuccess;
    }

    @Override
    public String toString() {
        return "LocationEventParams{" +
                "difficulty=" + difficulty +
                ", source='" + source + '\'' +
                ", duration=" + duration +
                ", isSuccess=" + isSuccess +
                ", resources=" + super.toString() +
                '}';
    }
}
