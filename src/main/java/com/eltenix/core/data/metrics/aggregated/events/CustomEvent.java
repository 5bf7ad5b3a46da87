/*
 * Groups custom event records by event name, each name mapping to a list of EventRecord. The
 * public constructor creates one untimed record from the supplied parameters, tagged with the
 * current session id from the SDK client. addEntry merges other events' lists in,
 * addRecordParameter stamps a key onto every record, and toJSON serializes each name with its
 * records.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_NAME = "Custom Event";
    private static final String DEFAULT_TYPE = "ce";

    private HashMap<String, ArrayList<EventRecord>> entries;
    private String eventName;

    public CustomEvent(String eventName, CustomEventParams params) {
        // The public path always passes false, so records made here are untimed.
        this(eventName, params, false);
    }

    private CustomEvent(String eventName, CustomEventParams params, boolean isTimed) {
        super(DEFAULT_NAME, DEFAULT_TYPE);

        this.eventName = eventName;

        EventRecord record = new EventRecord(params, isTimed);
        // The session id is read through SDKClient.getInstance() and its user and data storages,
        // so that chain must be available when an event is constructed.
        record.addParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());

        this.entries = new HashMap<>();
        this.entries.put(eventName, new ArrayList<EventRecord>());
        this.entries.get(eventName).add(record);
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public boolean addEntry(CustomEvent metric) {
        if (metric != null) {
            for (Map.Entry<String, ArrayList<EventRecord>> entry : metric.entries.entrySet()) {
                // An unseen name takes the other event's list object itself rather than a copy, so
                // both events then share that list.
                if (this.entries.get(entry.getKey()) == null) {
                    this.entries.put(entry.getKey(), entry.getValue());
                }
                else {
                    this.entries.get(entry.getKey()).addAll(entry.getValue());
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void addRecordParameter(String key, Object value) {
        // Reaches every record under every name and replaces any earlier value stored under the
        // same key.
        for (ArrayList<EventRecord> list : entries.values()) {
            for (EventRecord record : list) {
                record.addParameter(key, value);
            }
        }
    }

    @Override
    public int size() {
        int totalSize = 0;
        for(ArrayList listArray : entries.values()) {
            totalSize += listArray.size();
        }
        return totalSize;
    }


    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray names = new JSONArray();
            for(Map.Entry<String, ArrayList<EventRecord>> entry : entries.entrySet()){
                JSONObject name = new JSONObject();
                // Event names go through UrlEncoder with UTF-8, and each record's JSON is then
                // combined with its parameter map through putDataProperties.
                name.put("name", UrlEncoder.encode(entry.getKey(), "UTF-8"));
                JSONArray subElements = new JSONArray();

                for(EventRecord eventRecord : entry.getValue()){
                    JSONObject jsonRecord = eventRecord.toJSON();
                    putDataProperties(jsonRecord, eventRecord.getParameters());
                    subElements.put(jsonRecord);
                }
                name.put("entries", subElements);
                names.put(name);
            }
            // This is the only put on json, so an exception above yields an empty object.
            json.put("entries", names);
        }catch (Exception e){ e.printStackTrace();}
        return json;
    }
}
