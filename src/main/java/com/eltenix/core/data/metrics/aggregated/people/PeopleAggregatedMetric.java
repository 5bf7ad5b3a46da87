/*
 * Collects user profile change sets with their creation times in two parallel lists, merges
 * batches by appending both lists, and renders them as a JSON array of timestamped entries.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile changes of the user, one change set per entry; an entry with no data clears the profile.
 */
public class PeopleAggregatedMetric extends AggregatedMetric<PeopleAggregatedMetric> {
    private static final long serialVersionUID = 1L;

    /**
     * changeSets and timestamps stay index-aligned: the constructor and addEntry always add to
     * both, and toJSON reads both by the same index.
     */
    private ArrayList<HashMap<String, Object>> changeSets = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();

    public PeopleAggregatedMetric(HashMap<String, Object> data) {
        super("People", "pl");
        // A null map becomes an empty one, so toJSON writes an empty data object for that entry.
        changeSets.add(data == null ? new HashMap<String, Object>() : data);
        timestamps.add(DeviceUtils.getCurrentUnixTimeInMillis());
    }

    @Override
    public boolean addEntry(PeopleAggregatedMetric entry) {
        // Merging never rejects an entry; size grows by the other metric's count, e.g. 2 plus 3
        // gives 5.
        changeSets.addAll(entry.changeSets);
        timestamps.addAll(entry.timestamps);
        return true;
    }

    @Override
    public int size() {
        return changeSets.size();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            for (int i = 0; i < changeSets.size(); i++) {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, Object> change : changeSets.get(i).entrySet())
                    data.put(change.getKey(), JSONObject.wrap(change.getValue()));
                entries.put(new JSONObject().put(TIMESTAMP_KEY, timestamps.get(i)).put("data", data));
            }
            json.put(ENTRIES_KEY, entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
