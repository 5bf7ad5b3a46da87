/*
 * Holds the resources earned and spent during a progression event as name-to-number maps, plus a
 * success flag, and can serialise them to JSON or merge another instance in. Subclasses such as
 * LocationEventParams call toJSON and merge first, then add their own fields.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import com.eltenix.core.data.metrics.JSONable;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressionEventParams implements JSONable, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    protected HashMap<String, Number> earned = new HashMap<String, Number>();
    protected HashMap<String, Number> spent = new HashMap<String, Number>();
    protected boolean isSuccess;

    public void setEarned(HashMap<String, Number> earned) {
        this.earned = earned;
    }

    public void setSpent(HashMap<String, Number> spent) {
        this.spent = spent;
    }

    public void setSuccess(boolean success) {
        this.isSuccess = success;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject earnedAndSpentObject = new JSONObject();
        try {
            // Null or empty maps are omitted, so an event with nothing earned or spent yields an
            // empty object.
            if (earned != null && earned.size() > 0) {
                JSONObject earnedObject = new JSONObject(earned);
                earnedAndSpentObject.put("earned", earnedObject);
            }
            if (spent != null && spent.size() > 0) {
                JSONObject spentObject = new JSONObject(spent);
                earnedAndSpentObject.put("spent", spentObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return earnedAndSpentObject;
    }

    public void merge(ProgressionEventParams params) {
        // Incoming entries overwrite existing ones with the same key rather than adding the
        // numbers, e.g. gold 5 merged with gold 3 leaves gold 3.
        earned.putAll(params.earned);
        spent.putAll(params.spent);
    }

    @Override
    public String toString() {
        return "ProgressionEventParams{" +
                "earned=" + earned +
                ", spent=" + spent +
                '}';
    }
}
