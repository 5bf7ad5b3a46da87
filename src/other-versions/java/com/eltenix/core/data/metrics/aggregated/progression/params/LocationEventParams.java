/*
 * Extends the progression params with difficulty, source, duration and success for a location
 * event. toJSON takes the earned and spent object from the parent and adds these fields under
 * "params". merge combines two events field by field.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import org.json.JSONObject;

public class LocationEventParams extends ProgressionEventParams {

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
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();

        JSONObject locationParams = new JSONObject();
        try {
            locationParams.put("difficulty", difficulty);
            locationParams.put("source", source);
            locationParams.put("duration", duration);
            locationParams.put("success", isSuccess);
            result.put("params", locationParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void merge(ProgressionEventParams params) {
        super.merge(params);
        // The cast throws ClassCastException for a different subclass, and by then the parent
        // merge has already run.
        LocationEventParams locationEventParams = (LocationEventParams) params;
        if (locationEventParams != null) {

            // Each field takes the incoming value unless that value is the default while this one
            // is set. For example, difficulty 3 merged with 0 stays 3, and merged with 5 becomes
            // 5.
            if (this.difficulty == 0 || locationEventParams.difficulty != 0) {
                this.difficulty = locationEventParams.difficulty;
            }
            if (this.source == null || locationEventParams.source != null) {
                this.source = locationEventParams.source;
            }
            if (this.duration == 0 || locationEventParams.duration != 0) {
                this.duration = locationEventParams.duration;
            }
            // For success this makes true sticky: true merged with false stays true, and false
            // merged with true becomes true.
            if (!this.isSuccess || locationEventParams.isSuccess) {
                this.isSuccess = locationEventParams.isSuccess;
            }
        }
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
