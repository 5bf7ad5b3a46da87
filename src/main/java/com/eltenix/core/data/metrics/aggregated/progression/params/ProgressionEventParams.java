/*
 * Base parameters for a progression event: maps of resources earned and spent, keyed by name, plus
 * a success flag. toJSON renders the maps as "earned" and "spent" objects with URL-encoded keys,
 * next to a "params" object that subclasses extend. merge combines two parameter sets when an
 * event is closed.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import com.eltenix.core.data.metrics.JSONable;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class ProgressionEventParams implements JSONable, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    protected HashMap<String, Number> earned;
    protected HashMap<String, Number> spent;
    protected boolean isSuccess;

    public ProgressionEventParams() {
        earned = new HashMap<>();
        spent = new HashMap<>();
    }

    /**
     * The setters store the given maps by reference rather than copying them.
     */
    public void setEarned(HashMap<String, Number> earned) {
        this.earned = earned;
    }

    public void setSpent(HashMap<String, Number> spent) {
        this.spent = spent;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Null or empty maps are left out entirely rather than written as empty objects.
            if (earned != null && earned.size() > 0) {
                JSONObject earnedJSON = new JSONObject();
                Iterator<Entry<String, Number>> earnedIterator = earned.entrySet().iterator();
                while (earnedIterator.hasNext()) {
                    Map.Entry<String, Number> e = earnedIterator.next();
                    earnedJSON.put(UrlEncoder.encode(e.getKey(), "UTF-8"), e.getValue());
                }
                jsonObject.put("earned", earnedJSON);
            }

            if (spent != null && spent.size() > 0) {
                JSONObject spentJSON = new JSONObject();
                Iterator<Entry<String, Number>> spentIterator = spent.entrySet().iterator();
                while (spentIterator.hasNext()) {
                    Map.Entry<String, Number> e = spentIterator.next();
                    spentJSON.put(UrlEncoder.encode(e.getKey(), "UTF-8"), e.getValue());
                }
                jsonObject.put("spent", spentJSON);
            }

            // Subclasses and ProgressionEventRecord read this inner object back with optJSONObject
            // and add their own fields to it.
            JSONObject paramsJSON = new JSONObject();
            paramsJSON.put("success", isSuccess);
            jsonObject.put("params", paramsJSON);

        } catch (Exception e) {
        	e.printStackTrace();
        }
        return jsonObject;
    }

    public void merge(ProgressionEventParams progressionEventParams) {
        // Values are overwritten, not summed: earned {gold: 5} merged with {gold: 3} becomes
        // {gold: 3}. Keys present on only one side are kept. The success flag is not merged here;
        // LocationEventParams handles it.
        earned.putAll(progressionEventParams.earned);
        spent.putAll(progressionEventParams.spent);
    }

    @Override
    public String toString() {
        return "ProgressionEventParams{" +
                "earned=" + earned +
                ", spent=" + spent +
                '}';
    }
}
