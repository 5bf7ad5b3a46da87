/*
 * Keeps collected analytics metrics grouped by player level, each level held as a UserMetrics
 * entry under its level number as a string key, and turns them into one JSON object per level. New
 * metrics pass through addMetricWithProgress, which asks the SDK's NetworkStorage whether the
 * metric is allowed before storing it and counting it in eventCount. setLevel keeps a level and
 * the level after it present, and currency amounts are booked on that next level. toJSON,
 * copyLevelsAbove and absorbPeopleData read or move whole levels between storages, for example
 * when two users' data are merged.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleAggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable {

    private static final long serialVersionUID = 5L;
    public static final String NAME = "MetricsStorage";

    /**
     * Keyed by String.valueOf(level), so "1", "2" and so on; the same key form must be used for
     * every lookup.
     */
    private HashMap<String, UserMetrics> userMetrics;
    /**
     * Counts successfully added metrics plus each setLevel call with isNewLevel true; size()
     * reports it.
     */
    private int eventCount;

    private String userId;
    private String prevUserId;

    /**
     * setLevel(1, ...) leaves levels "1" and "2" in the map, so a fresh storage already has two
     * levels.
     */
    public MetricsStorage() {
        userMetrics = new HashMap<>();
        eventCount = 0;
        setLevel(1, null, false);
    }

    public MetricsStorage(int userLevel) {
        userMetrics = new HashMap<>();
        eventCount = 0;
        setLevel(1, null, false);
        // With userLevel 5 the map ends up holding "1", "2", "5" and "6".
        setLevel(userLevel, null, false);
    }

    /**
     * Writes nothing unless the level has a non-zero timestamp; each currency map is written only
     * when non-empty, with its keys URL-encoded as UTF-8 so that arbitrary currency names become
     * safe JSON keys.
     */
    private void putLevelData(JSONObject json, LevelData ld) throws Exception {
        if (ld.getTimestamp() != 0) {
            json.put("timestamp", ld.getTimestamp());
            if (ld.getCreationSessionId() != 0) {
                json.put("sessionId", ld.getCreationSessionId());
            }
            if (ld.getBalance().size() > 0) {
                JSONObject jsonLevelData = new JSONObject();
                for (Map.Entry<String, Integer> entry : ld.getBalance().entrySet()) {
                    jsonLevelData.put(UrlEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                json.put("balance", jsonLevelData);
            }
            if (ld.getEarned().size() > 0) {
                JSONObject jsonLevelData = new JSONObject();
                for (Map.Entry<String, Integer> entry : ld.getEarned().entrySet()) {
                    jsonLevelData.put(UrlEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                json.put("earned", jsonLevelData);
            }
            if (ld.getSpent().size() > 0) {
                JSONObject jsonLevelData = new JSONObject();
                for (Map.Entry<String, Integer> entry : ld.getSpent().entrySet()) {
                    jsonLevelData.put(UrlEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                json.put("spent", jsonLevelData);
            }
            if (ld.getBought().size() > 0) {
                JSONObject jsonLevelData = new JSONObject();
                for (Map.Entry<String, Integer> entry : ld.getBought().entrySet()) {
                    jsonLevelData.put(UrlEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                json.put("bought", jsonLevelData);
            }
        }
    }

    // add metric into storage
    synchronized boolean addMetric(int userLevel, Metric metric) {
        return addMetricWithProgress(userLevel, metric, null);
    }

    /**
     * Returns false when the metric is null, when the SDK has no NetworkStorage yet, or when that
     * storage excludes the metric; otherwise returns what the level's UserMetrics.addMetric
     * reports.
     */
    synchronized boolean addMetricWithProgress(int userLevel, Metric metric, ArrayList<String> progress) {

        if (metric == null || userMetrics == null) {
            // if metric = null or userMetrics = null
            return false;
        }

        // The encoded progress list is attached before the allow check, so a metric that is then
        // rejected still carries the "inProgress" parameter.
        if (progress != null && progress.size() > 0) {
            ArrayList<String> encodedProgress = new ArrayList<>();
            for (String eventId : progress) {
                encodedProgress.add(UrlEncoder.encode(eventId, "UTF-8"));
            }
            // Aggregated metrics take the list as a record parameter and the others as a plain
            // parameter.
            if (metric instanceof AggregatedMetric) {
                ((AggregatedMetric) metric).addRecordParameter("inProgress", encodedProgress);
            } else {
                metric.addParameter("inProgress", encodedProgress);
            }
        }

        SDKClient sdkClient = SDKClient.getInstance();
        NetworkStorage ns;
        if ((ns = sdkClient.getNetworkStorage()) != null) {
            if (!ns.isMetricAllowed(metric)) {
                return false;
            }
        } else {
            return false;
        }

        String levelKey = String.valueOf(userLevel);
        boolean addResult;

        // A level not yet created by setLevel is created here with no level data, so metrics for
        // any level number are accepted.
        if (userMetrics.get(levelKey) == null) {
            // if userLevel don't exists
            userMetrics.put(String.valueOf(userLevel), new UserMetrics(userLevel, false, null));
        }

        // add metric into userLevel list
        addResult = userMetrics.get(levelKey).addMetric(metric);

        boolean customEvent = metric instanceof CustomEvent;
        if (addResult) {
            CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + (customEvent ? (" '" + ((CustomEvent) metric).getEventName() + "'") : ""));
        } else {
            CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
        }


        // Only stored metrics are counted, so size() never includes rejected or failed adds.
        if (addResult) {
            // if add result is true, increase events counter
            eventCount++;
        }

        return addResult;
    }

    /**
     * True when any level holds a metric with this code; used by absorbPeopleData to skip a
     * storage with no "pl" data.
     */
    boolean containsMetricCode(String code){
        for (Map.Entry<String, UserMetrics> entry : userMetrics.entrySet()) {
            if (entry.getValue().hasMetric(code)){
                return true;
            }
        }

        return false;
    }

    // get JSON object from storage
    public JSONObject toJSON() {
        JSONObject storageJSON = new JSONObject();

        try {
            for (Map.Entry<String, UserMetrics> entry : userMetrics.entrySet()) {
                LevelData levelData = entry.getValue().getLevelData();
                ArrayList<Metric> simpleMetrics = entry.getValue().getSimpleMetrics();
                HashMap<String, AggregatedMetric> aggregatedMetrics = entry.getValue().getAggregatedMetrics();
                // Levels without metrics are skipped even when they carry level data such as a
                // balance.
                if (entry.getValue().countMetrics() == 0) continue;

                JSONObject levelJson = new JSONObject();
                putLevelData(levelJson, levelData);

                JSONObject events = new JSONObject();
                // simple metrics
                if (simpleMetrics.size() > 0) {
                    // Simple metrics are grouped by metric code, and each code maps to an array of
                    // the metrics' own JSON.
                    for (Metric simpleMetric : simpleMetrics) {
                        if (!events.has(simpleMetric.getMetricCode())) {
                            events.put(simpleMetric.getMetricCode(), new JSONArray());
                        }
                        events.getJSONArray(simpleMetric.getMetricCode()).put(simpleMetric.toJSON());
                    }
                }
                // aggregate metrics
                if (aggregatedMetrics.size() > 0) {
                    for (Map.Entry<String, AggregatedMetric> aggregatedEntry : aggregatedMetrics.entrySet()) {
                        // An aggregated metric is only written when no simple metric already used
                        // its code, and then only the "entries" part of its JSON is kept.
                        if (!events.has(aggregatedEntry.getValue().getMetricCode())) {
                            events.put(aggregatedEntry.getValue().getMetricCode(), aggregatedEntry.getValue().toJSON().get("entries"));
                        }
                    }
                }

                if (events.length() > 0) {
                    levelJson.put("events", events);
                }

                // Guards against putting an empty object for the level.
                if (levelJson.length() > 0) {
                    storageJSON.put(String.valueOf(entry.getKey()), levelJson);
                }
            }
        } catch (Exception ex) {
            CoreLog.e(NAME, "", ex);
        }

        return storageJSON;
    }

    public synchronized int size() {
        return eventCount;
    }

    /**
     * Creates or updates the level and always makes sure the next level exists. For example
     * setLevel(3, stock, true) sets level 3's balance to stock, marks it new, adds level "4" if
     * absent and raises eventCount by one.
     */
    public void setLevel(int levelNumber, HashMap<String, Integer> stock, boolean isNewLevel) {
        String key = String.valueOf(levelNumber);
        String nextLevel = String.valueOf(levelNumber + 1);

        if (!userMetrics.containsKey(key)) {
            userMetrics.put(key, new UserMetrics(levelNumber, isNewLevel, stock));
        } else {
            // For an existing level only the new flag and the balance are replaced; its metrics
            // stay.
            userMetrics.get(key).getLevelData().setNew(isNewLevel);
            userMetrics.get(key).getLevelData().setBalance(stock);
        }

        //create next level
        if (!userMetrics.containsKey(nextLevel)) {
            userMetrics.put(nextLevel, new UserMetrics(levelNumber + 1, false, null));
        }

        if (isNewLevel) eventCount++;
    }

    /**
     * Amounts for level N are recorded on level N + 1, so level 2 receives what was spent while on
     * level 1. The key is expected to exist already, which setLevel(userLevel, ...) provides.
     */
    void addSpent(int userLevel, int amount, String currency) {
        String levelKey = String.valueOf(userLevel + 1);
        userMetrics.get(levelKey).addSpent(currency, amount);
    }

    void addEarned(int userLevel, int amount, String currency) {
        String levelKey = String.valueOf(userLevel + 1);
        userMetrics.get(levelKey).addEarned(currency, amount);
    }

    void addBought(int userLevel, int amount, String currency) {
        String levelKey = String.valueOf(userLevel + 1);
        userMetrics.get(levelKey).addBought(currency, amount);
    }

    /**
     * Copies every level numbered strictly above level from the other storage into this one, using
     * copyLevelOnly, and replaces any level here with the same key.
     */
    void copyLevelsAbove(int level, MetricsStorage metricsStorage) {

        for (Map.Entry<String, UserMetrics> entry : metricsStorage.userMetrics.entrySet()) {

            if (entry.getValue().getLevelData().getLevel() > level) {
                UserMetrics metrics = entry.getValue().copyLevelOnly();

                this.userMetrics.put(entry.getKey(), metrics);
            }
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MetricsStorage{");
        sb.append("userMetrics=").append(userMetrics);
        sb.append('}');
        return sb.toString();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    /**
     * Moves the "pl" aggregated metric of each level of mergedStorage into the level with the same
     * key here, creating the level when missing. The source loses its "pl" entries, and when this
     * storage already has one the two are combined through addEntry. This path goes straight to
     * UserMetrics.addMetric, so it does no NetworkStorage check and does not change eventCount.
     */
    public void absorbPeopleData(MetricsStorage mergedStorage) {
        if (!mergedStorage.containsMetricCode("pl")) {
            return;
        }

        for (Map.Entry<String, UserMetrics> entry : mergedStorage.userMetrics.entrySet()) {
            String levelKey = entry.getKey();
            UserMetrics userMetrics = entry.getValue();
            HashMap<String, AggregatedMetric> aggregatedMetrics = userMetrics.getAggregatedMetrics();
            PeopleAggregatedMetric people = (PeopleAggregatedMetric) aggregatedMetrics.get("pl");

            if (people == null) {
                continue;
            } else {
                userMetrics.getAggregatedMetrics().remove("pl");
            }

            UserMetrics localUserMetrics = this.userMetrics.get(levelKey);
            if (localUserMetrics == null) {
                localUserMetrics = new UserMetrics(userMetrics.getLevelData().getLevel(), false, null);
                this.userMetrics.put(levelKey, localUserMetrics);
            }

            if (!localUserMetrics.getAggregatedMetrics().containsKey("pl")) {
                localUserMetrics.addMetric(people);
            } else {
                PeopleAggregatedMetric localPeople = (PeopleAggregatedMetric)localUserMetrics.getAggregatedMetrics().get("pl");
                localPeople.addEntry(people);
            }
        }
    }

    /**
     * Calls clearLevelData on every level; the level keys themselves stay in the map.
     */
    void resetAll() {
        for (UserMetrics userMetric : userMetrics.values()) {
            userMetric.clearLevelData();
        }
    }

}
