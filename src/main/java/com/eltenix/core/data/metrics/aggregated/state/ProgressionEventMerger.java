/*
 * Mutates the stored map in place and returns it, so the caller's map and the result are the same
 * object.
 */
package com.eltenix.core.data.metrics.aggregated.state;

import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Merges incoming progression records into the stored ones: an incoming Closing record closes
 * the last opened record of its id, and any other incoming record is added.
 */
class ProgressionEventMerger {
    /**
     * own is changed directly; incoming is only read.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> own;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming;

    ProgressionEventMerger(ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> own,
                           ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> incoming) {
        this.own = own;
        this.incoming = incoming;
    }

    ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> merge() {
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> e : incoming.entrySet()) {
            CopyOnWriteArrayList<ProgressionEventRecord> records = own.get(e.getKey());
            // An id seen only in incoming gets a new list so its records have somewhere to go.
            if (records == null) {
                records = new CopyOnWriteArrayList<>();
                own.put(e.getKey(), records);
            }
            for (ProgressionEventRecord record : e.getValue()) {
                if (record.getState() != ProgressionState.Closing) {
                    records.add(record);
                    continue;
                }
                ProgressionEventRecord opened = null;
                // Scans the whole list and keeps the last Opened record, so with A and then B
                // opened, a Closing record ends B; the Closing record itself is never stored.
                for (ProgressionEventRecord r : records)
                    if (r.getState() == ProgressionState.Opened)
                        opened = r;
                // A Closing record with no open record to end is discarded.
                if (opened != null)
                    opened.closeWith(record);
            }
            // If every incoming record for a new id was a discarded Closing record, the empty list
            // added above is removed again.
            if (records.isEmpty())
                own.remove(e.getKey());
        }
        return own;
    }
}
