/*
 * Keeps open timed events grouped by event name, each name holding records keyed by ids 0 to 99.
 * addTimedEvent starts a record and returns its id, endCustomEvent ends and removes it and returns
 * it, and updateDurations adds a finished session's overlap to every open record. When all 100 ids
 * of a name are in use, the id of the earliest-started record is reused and that record replaced.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Storage module that handles Timed Events
 *<p>
 */
public final class TimedEventsStorage implements Serializable {

    private static final long serialVersionUID = 5L;
    public static final String NAME = TimedEventsStorage.class.getSimpleName();


    /**
     * Event name to (id to open record); ids are unique only within one name.
     */
    private HashMap<String, HashMap<Integer, CustomEventRecord>> recordsByName;

    public TimedEventsStorage(){
        recordsByName = new HashMap<>();
    }

    public final int addTimedEvent(String eventName, CustomEventParams startEventParams){

        HashMap<Integer, CustomEventRecord> events = recordsByName.get(eventName);
        if(events == null){
            events = new HashMap<>();
            events.put(0, new CustomEventRecord(startEventParams, true));
            recordsByName.put(eventName, events);
            return 0;
        }

        int id = getFreeId(events);
        // -1 means no id was found, and nothing is stored.
        if(id < 0 || id >= 100){
            return -1;
        }
        events.put(id, new CustomEventRecord(startEventParams, true));
        return id;
    }

    /**
     * Returns null when the name or id has no record.
     */
    public final CustomEventRecord endCustomEvent(String eventName, int id, CustomEventParams endEventParams){

        CustomEventRecord record = null;

        HashMap<Integer, CustomEventRecord> events;
        if((events = recordsByName.get(eventName)) != null){
            record = events.get(id);
            if(record != null){
                record.endEvent(endEventParams);
            }
            // An emptied inner map is kept, so the next event of that name takes its id from
            // getFreeId, which then returns 0.
            events.remove(id);
        }

        return record;
    }

    public final void updateDurations(long sessionStartTime, long sessionEndTime) {
        // Any exception is printed and the remaining records are skipped.
        try {
            if (recordsByName != null && recordsByName.size() > 0) {
                for (HashMap<Integer, CustomEventRecord> events : recordsByName.values()) {
                    for (CustomEventRecord record : events.values()) {
                        record.updateDuration(sessionStartTime, sessionEndTime);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the first unused id below 100, or else the id of the oldest record
    public final int getFreeId(HashMap<Integer, CustomEventRecord> events){

        // Starting at the current time means only records started strictly earlier can be picked;
        // if all 100 started at this same second, -1 is returned.
        int oldestId = -1;
        long oldestTime = DeviceUtils.getCurrentUnixTime();

        for (int i = 0; i< 100; i++){
            CustomEventRecord rec = events.get(i);
            // Lowest free id wins; e.g. with 0, 1 and 3 taken it returns 2.
            if(rec == null) return i;

            if(oldestTime > rec.getStartTime()){
                oldestTime = rec.getStartTime();
                oldestId = i;
            }
        }
        return oldestId;
    }
}
