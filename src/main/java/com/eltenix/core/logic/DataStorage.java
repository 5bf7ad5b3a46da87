/*
 * Holds serializable per-user state: a queue of pending metrics, tutorial steps already sent, paid
 * transaction IDs, aggregated event storage, player preferences and session fields. Metrics enter
 * one at a time through addMetric, leave all at once through drainMetrics, and can be put back at
 * the front with addMetrics. Several accessors recreate a collection when it is null, because
 * fields absent from a serialized stream come back null after defaultReadObject.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.state.AggregatedStorage;
import com.eltenix.core.logic.people.PlayerPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Storage for application data.
 *
 */
public class DataStorage implements Serializable {

    /**
     * Stored instances deserialize only while this value matches; changing it makes reading older
     * saved data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Name of this class.
     */
    public static final String NAME = DataStorage.class.getSimpleName();

    private int level = 1;
    private String userId = "";
    private String udid;

    /**
     * The tutorial steps already sent.
     */
    private ArrayList<Integer> reachedLevels;

    private long sessionStart;
    private ArrayList<MetricsStorage> metricsQueue;
    private PlayerPreferences playerPreferences;
    private ArrayList<String> payingRecords;
    private AggregatedStorage aggregatedStorage;
    private long sessionId;
    private long lastPlayTime;
    private long sessionEnd;
    private boolean trackingAllowed;

    private String savedUdids;
    private String savedAdvertisingId;

    public DataStorage() {
        metricsQueue = new ArrayList<>();
        payingRecords = new ArrayList<>();
        reachedLevels = new ArrayList<>();
        playerPreferences = new PlayerPreferences();
        aggregatedStorage = new AggregatedStorage();
    }

    /**
     * Drops nulls and "al" metrics, then inserts the rest at index 0 in their given order. For
     * example, queue [C] plus batch [A, null, B] gives [A, B, C]. The 100-entry cap from addMetric
     * is not applied here.
     */
    void addMetrics(ArrayList<MetricsStorage> metrics) {
        ArrayList<MetricsStorage> filteredMetrics = new ArrayList<>();
        for (MetricsStorage metric : metrics) {
            // aggregated metrics ("al") are not put back into the queue
            if (metric != null && !metric.containsMetricCode("al")) {
                filteredMetrics.add(metric);
            }
        }
        metricsQueue.addAll(0, filteredMetrics);
    }

    /**
     * Removes a single entry before appending. A queue at 100 entries therefore stays at 100,
     * losing its oldest metric, while a queue already above 100 keeps growing by one.
     */
    synchronized void addMetric(MetricsStorage metric) {
        if (metricsQueue.size() >= 100) {
            removeOldestMetric();
        }
        metricsQueue.add(metric);
    }

    private void removeOldestMetric() {
        if (metricsQueue.size() != 0) {
            metricsQueue.remove(0);
        }
    }

    void handleReferral(ReferralMetric metric) {}

    void addTutorialStep(int step) {
        reachedLevels.add(step);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns 1 only when preferences exist and report ready, otherwise 0.
     */
    int getPlayerPrefsCount() {
        return playerPreferences != null && playerPreferences.isReady() ? 1 : 0;
    }

    long getSessionStart() {
        return sessionStart;
    }

    public boolean isPaying() {
        // True once registerTransaction has stored any transaction ID.
        return payingRecords.size() != 0;
    }

    boolean registerTransaction(String transactionId) {

        // Returns true if this transaction was already recorded, false on its first payment; each
        // transaction is stored once.
        if (payingRecords.contains(transactionId)) {
            return true;
        } else {
            payingRecords.add(transactionId);
            return false;
        }

    }

    boolean hasTutorialStep(int step) {

        // A null list is replaced with an empty one, so the answer is false and later calls to
        // addTutorialStep have a list to write to.
        if (reachedLevels == null) {
            reachedLevels = new ArrayList<>();
            return false;
        }

        for (Integer doneStep : reachedLevels) {
            // Each Integer is unboxed and compared by value.
            if (doneStep == step) {
                return true;
            }
        }
        return false;
    }

    public String getUserId() {
        return userId;
    }

    String getUdid() {
        return udid;
    }

    public String getSavedUdids() {
        return savedUdids;
    }

    public String getSavedAdvertisingId() {
        return savedAdvertisingId;
    }

    public PlayerPreferences getPlayerPreferences() {
        // Preferences are created on first access when missing, so callers never receive null.
        if (this.playerPreferences == null)
            this.playerPreferences = new PlayerPreferences();
        return this.playerPreferences;
    }

    ArrayList<MetricsStorage> drainMetrics() {

        // The copy goes to the caller and the field gets a fresh list, so metrics added later go
        // into the new queue and never into the returned one.
        ArrayList<MetricsStorage> metricsCopy = new ArrayList<>(metricsQueue);
        metricsQueue = new ArrayList<>();

        return metricsCopy;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUdid(String udid) {
        this.udid = udid;
    }


    void setSessionStart(long startTime) {
        sessionStart = startTime;
    }


    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {

        try {
            // Read errors are printed and passed on, so no partly filled object is returned.
            in.defaultReadObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public String toString() {
        return "Level: " + level + " UserId: " + userId;
    }

    /**
     * Each aggregated accessor below first recreates the storage when it is null, then delegates
     * to AggregatedStorage.
     */
    boolean addAggregatedEntry(AggregatedStorage entry) {
        if (aggregatedStorage == null) {
            aggregatedStorage = new AggregatedStorage();
        }
        return aggregatedStorage.addEntry(entry);
    }

    int getAggregatedCount() {
        if (aggregatedStorage == null) {
            aggregatedStorage = new AggregatedStorage();
        }
        return aggregatedStorage.size();
    }

    void clearAggregated() {
        if (aggregatedStorage == null) {
            aggregatedStorage = new AggregatedStorage();
        }
        aggregatedStorage.removeOpenedRecords();
    }

    AggregatedStorage takeAggregated() {
        if (aggregatedStorage == null) {
            aggregatedStorage = new AggregatedStorage();
        }
        return aggregatedStorage.extractClosedEvents();
    }

    ArrayList<String> getAggregatedNames() {
        if (aggregatedStorage == null) {
            aggregatedStorage = new AggregatedStorage();
        }
        return aggregatedStorage.getOpenedEventIds();
    }

    void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    long getSessionEnd() {
        return sessionEnd;
    }

    void setSessionEnd(long sessionEnd) {
        this.sessionEnd = sessionEnd;
    }

    long getLastPlayTime() {
        return lastPlayTime;
    }

    void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    boolean isTrackingAllowed() {
        return trackingAllowed;
    }

    void setTrackingAllowed(boolean trackingAllowed) {
        this.trackingAllowed = trackingAllowed;
    }
}
