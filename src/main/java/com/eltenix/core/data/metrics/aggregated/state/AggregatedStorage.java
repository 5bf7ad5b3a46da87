/*
 * Holds progression event records keyed by event id, each id mapping to a list of records in
 * Opened, Closing or Closed state. Incoming storages are merged through ProgressionEventMerger,
 * which ends open records with incoming Closing ones. Only closed records count toward size and
 * are written by toJSON, which removes what it writes, so serialising also drains the storage.
 * extractClosedEvents moves closed records into a new storage and removeOpenedRecords drops
 * unfinished ones; both prune ids left with no records.
 */
package com.eltenix.core.data.metrics.aggregated.state;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventRecord;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregatedStorage extends AggregatedMetric
{
    public static final long serialVersionUID = 1L;

    /**
     * The concurrent map and copy-on-write lists let loops remove entries while iterating without
     * ConcurrentModificationException; list iterators walk a snapshot.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> entries;

    public AggregatedStorage() {
        // Builds an empty container: with null params the constructor returns before creating any
        // record.
        this(null, null, null);
    }

    public AggregatedStorage(String eventId, ProgressionEventParams params, ProgressionState eventState)
    {
        super("Progression Event", "pe");
        entries = new ConcurrentHashMap<>();

        if (params == null)
            return;

        ProgressionEventRecord record = new ProgressionEventRecord(params, eventState);
        // Each record is tagged with the session id current at creation time, read from the SDK
        // data storage.
        record.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
        CopyOnWriteArrayList<ProgressionEventRecord> records = new CopyOnWriteArrayList<>();
        records.add(record);
        entries.put(eventId, records);
    }

    @Override
    public boolean addEntry(Metric newValue) {
        // Casts without checking, so any Metric that is not an AggregatedStorage throws
        // ClassCastException.
        return mergeEvents((AggregatedStorage) newValue);
    }

    public boolean mergeEvents(AggregatedStorage eventMetric)
    {
        ProgressionEventMerger merger = new ProgressionEventMerger(this.entries, eventMetric.entries);
        // The merger mutates and returns this same map, so the reassignment keeps the instance.
        this.entries = merger.merge();
        return true;
    }

    @Override
    public int size() {
        // Counts closed records only; e.g. an id with one Opened and two Closed records adds 2.
        int i = 0;
        for (CopyOnWriteArrayList<ProgressionEventRecord> recordList : entries.values())
            for (ProgressionEventRecord r : recordList)
                if (r.isClosed())
                    i++;
        return i;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray eventsArray = new JSONArray();
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> entryIterator = entries.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> e = entryIterator.next();

                CopyOnWriteArrayList<ProgressionEventRecord> records = e.getValue();
                writeClosedRecords(eventsArray, e.getKey(), records);

                // An id whose records were all closed and written is dropped, so a second toJSON
                // with no new data yields an empty entries array.
                if (records.size() == 0)
                    entryIterator.remove();
            }

            jsonObject.put("entries", eventsArray);
         } catch (Exception e) {
        	e.printStackTrace();
        }
        return jsonObject;
    }

    private void writeClosedRecords(JSONArray eventsArray, String key, CopyOnWriteArrayList<ProgressionEventRecord> records) throws JSONException 
    {
        // Closed records are gathered first and removed with one removeAll after the loop, which
        // copies the backing array once instead of once per record.
        List<ProgressionEventRecord> removedEntities = new ArrayList<>();
        for (ProgressionEventRecord record : records) {
            if (record.isClosed()) {
                JSONObject jsonObject = record.toJSON();
                // The event id is URL-encoded as UTF-8 before it becomes the record's id.
                jsonObject.put("id", UrlEncoder.encode(key, "UTF-8"));
                jsonObject.put("timestamp", record.getTimestampStart());
                // Adds the record's own parameters, including the session id set in the
                // constructor, through the inherited putDataProperties.
                putDataProperties(jsonObject, record.getRecordParameters());
                eventsArray.put(jsonObject);
                removedEntities.add(record);
            }
        }
        records.removeAll(removedEntities);
    }

    /**
     * Lists each id that has at least one Opened record; the break keeps each id to a single
     * appearance.
     */
    public ArrayList<String> getOpenedEventIds()
    {
        ArrayList<String> eventIds = new ArrayList<>();
        for (Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> e : entries.entrySet())
            for (ProgressionEventRecord record : e.getValue())
                if (record.getState() == ProgressionState.Opened)
                {
                    eventIds.add(e.getKey());
                    break;
                }
        return eventIds;
    }

    /**
     * Drops every Opened record, keeps Closing and Closed ones, and removes ids left empty.
     */
    public void removeOpenedRecords()
    {
        Iterator<Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> entryIterator = entries.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> e = entryIterator.next();
            CopyOnWriteArrayList<ProgressionEventRecord> recordList = e.getValue();
            List<ProgressionEventRecord> removedList = new ArrayList<>();
            for (ProgressionEventRecord record : recordList) {
                if (record.getState() == ProgressionState.Opened)
                    removedList.add(record);
            }
            recordList.removeAll(removedList);
            if (recordList.size() == 0)
                entryIterator.remove();
        }
    }

    /**
     * Moves closed records into a new storage and removes them here, leaving open ones; returns
     * null when nothing was closed, so callers must check for null.
     */
    public AggregatedStorage extractClosedEvents()
    {
        AggregatedStorage result = new AggregatedStorage();
        try {
            Iterator<Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> entryIterator = entries.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> e = entryIterator.next();
                CopyOnWriteArrayList<ProgressionEventRecord> recordList = e.getValue();
                String key = e.getKey();

                List<ProgressionEventRecord> closedRecords = new ArrayList<>();
                for (ProgressionEventRecord evRecord : recordList) {
                    if (evRecord.isClosed()) {
                        // The target list for an id is created on the first closed record found
                        // for it.
                        if (result.entries.get(key) == null)
                            result.entries.put(key, new CopyOnWriteArrayList<ProgressionEventRecord>());
                        result.entries.get(key).add(evRecord);
                        closedRecords.add(evRecord);
                    }
                }
                recordList.removeAll(closedRecords);
                if (recordList.size() == 0)
                    entryIterator.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result.entries.size() > 0)
            return result;
        else
            return null;
    }
}
