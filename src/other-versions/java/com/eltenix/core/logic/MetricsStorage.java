/*
 * Holds one user's unsent metrics and currency totals, grouped by level in a map keyed by the
 * level's decimal string. toJSON writes them out under the same keys. Each metric is checked with
 * the shared network storage's allow rule before it is added to its level's UserMetrics. setLevel
 * always makes sure a bucket for the next level exists as well, because spent, earned and bought
 * currency is credited to level + 1. Other storages can supply levels above a given number, or
 * their people data, for copying or merging.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable{

	/**
	 * Changing this value makes instances serialized earlier unreadable by Java deserialization.
	 */
	private static final long serialVersionUID = 5L;
    public static final String NAME = "MetricsStorage";

    /**
     * Keys are String.valueOf(level); every access below builds its key the same way, so "3" and
     * level 3 always match.
     */
    private HashMap<String,UserMetrics> levelMetrics = new HashMap<String, UserMetrics>();
    private String userId;
    private String prevUserId;

    /**
     * Leaves buckets for levels 1 and 2 in place.
     */
    public MetricsStorage(){
        setLevel(1, null, false);
    }
     /**
      * this() has already created levels 1 and 2, so MetricsStorage(5) holds buckets 1, 2, 5 and
      * 6.
      */
     public MetricsStorage(int level){
         this();
         setLevel(level, null, false);
     }

    synchronized boolean addMetric(int level, Metric metric) {
        return addMetricWithProgress(level,metric,null);
    }

    /**
     * Progress names are encoded and attached as an inProgress parameter (to the record for
     * aggregated metrics) before the allow check, so a metric that is then rejected has still been
     * changed.
     */
    synchronized boolean addMetricWithProgress(int level, Metric metric, ArrayList<String> name) {
        if (metric == null){
            return false;
        }

        if (name != null && name.size() > 0) {
            ArrayList<String> progressNames = new ArrayList<>();
            for (String val : name) {
                progressNames.add(StringEncoder.encode(val, "UTF-8"));
            }

            if (metric instanceof AggregatedMetric)
                ((AggregatedMetric) metric).addRecordParameter("inProgress", progressNames);
            else
                metric.addParameter("inProgress", progressNames);
        }

        // A disallowed metric returns false without adding it or writing to the log.
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        if (networkStorage == null || !networkStorage.isMetricAllowed(metric)) return false;

        String sLevel = String.valueOf(level);
        // Creates the level's bucket on demand, so metrics can be added for levels that setLevel
        // never created.
        if (levelMetrics.get(sLevel) == null) {
            levelMetrics.put(String.valueOf(level), new UserMetrics(level, false, null));
        }

        boolean added = levelMetrics.get(sLevel).addMetric(metric);

        boolean isCustomEvent = (metric instanceof CustomEvent);
        if(added) {
            CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + (isCustomEvent ? " '" + ((CustomEvent) metric).getEventName() + "'" : ""));
        }else{
            CoreLog.i("ElteNix","Failed add "+metric.getMetricName() + " event");
        }
        return added;
    }

    /**
     * True as soon as any level's UserMetrics reports the given metric code.
     */
    boolean containsMetric(String metricCode){
        Iterator<Map.Entry<String, UserMetrics>> locMetricsIterator = levelMetrics.entrySet().iterator();

        while(locMetricsIterator.hasNext()){
            Map.Entry<String,UserMetrics> locMetric = locMetricsIterator.next();
            if(locMetric.getValue().containsMetric(metricCode)){ return true;}
        }
        return false;
    }

    /**
     * Empty levels are skipped. Simple metrics are grouped into one array per metric code, while
     * each aggregated metric adds its "entries" value only if its code is not already present. On
     * any exception the error is logged and the partly built result is returned.
     */
    public JSONObject toJSON(  ) {
        JSONObject result = new JSONObject();

        try{
            for (HashMap.Entry<String, UserMetrics> locM : levelMetrics.entrySet()) {
                LevelData levelData = locM.getValue().getLevelData();
                ArrayList<Metric> simpleMetrics = locM.getValue().getSimpleMetrics();
                HashMap<String, AggregatedMetric> aggregatedMetrics = locM.getValue().getAggregatedMetrics();

                if(locM.getValue().size() == 0)  continue;

                JSONObject currentLocation = new JSONObject();

                writeLevelData(currentLocation, levelData);

                JSONObject events = new JSONObject();
                if (simpleMetrics.size() > 0) {
                    for (Metric metric : simpleMetrics){
                        if(!events.has(metric.getMetricCode())){
                            events.put(metric.getMetricCode(), new JSONArray());
                        }
                        events.getJSONArray(metric.getMetricCode()).put(metric.toJSON());
                    }
                }

                if(aggregatedMetrics.size() > 0){
                    for (Map.Entry<String,AggregatedMetric> metricEntry : aggregatedMetrics.entrySet()){
                        AggregatedMetric metric = metricEntry.getValue();
                        if(!events.has(metric.getMetricCode())){
                            events.put(metric.getMetricCode(), metric.toJSON().get("entries"));
                        }
                    }
                }


                if(events.length() > 0){
                    currentLocation.put("events", events);
                }

                if(currentLocation.length() >0){
                    result.put(String.valueOf(locM.getKey()), currentLocation);
                }
            }
        }catch (Exception e){
            CoreLog.e(NAME, "", e);
        }
        return result;
    }

    /**
     * A timestamp of 0 means no level data to write, so the whole block is omitted; a session id
     * of 0 is left out, and currency names are encoded before use as keys.
     */
    private void writeLevelData( JSONObject currentLevel, LevelData levelData ) throws Exception {
        if (levelData.getTimestamp() == 0)
            return;

        currentLevel.put("timestamp", levelData.getTimestamp());
        if (levelData.getSessionId() != 0)
            currentLevel.put("sessionId", levelData.getSessionId());

        if (levelData.getBalance().size() > 0) {
            JSONObject balance = new JSONObject();
            for (HashMap.Entry<String, Integer> balanceVal : levelData.getBalance().entrySet())
                balance.put(StringEncoder.encode(balanceVal.getKey(), "UTF-8"), balanceVal.getValue());

            currentLevel.put("balance", balance);
        }
        if (levelData.getEarned().size() > 0) {
            JSONObject balance = new JSONObject();
            for (HashMap.Entry<String, Integer> balanceVal : levelData.getEarned().entrySet())
                balance.put(StringEncoder.encode(balanceVal.getKey(), "UTF-8"), balanceVal.getValue());

            currentLevel.put("earned", balance);
        }
        if (levelData.getSpent().size() > 0) {
            JSONObject balance = new JSONObject();
            for (HashMap.Entry<String, Integer> balanceVal : levelData.getSpent().entrySet())
                balance.put(StringEncoder.encode(balanceVal.getKey(), "UTF-8"), balanceVal.getValue());

            currentLevel.put("spent", balance);
        }
        if (levelData.getBought().size() > 0) {
            JSONObject balance = new JSONObject();
            for (HashMap.Entry<String, Integer> balanceVal : levelData.getBought().entrySet())
                balance.put(StringEncoder.encode(balanceVal.getKey(), "UTF-8"), balanceVal.getValue());

            currentLevel.put("bought", balance);
        }
    }

    /**
     * Total of the sizes of all level buckets; on an exception the error is logged and the partial
     * sum is returned.
     */
    public synchronized int size(  ) {
        int result =0;
        try{
            Iterator<Map.Entry<String, UserMetrics>> iMetricsMetrics = levelMetrics.entrySet().iterator();
            while(iMetricsMetrics.hasNext()){
                Map.Entry<String,UserMetrics> locPair = iMetricsMetrics.next();
                result += locPair.getValue().size();
            }
        }catch (Exception e){
            CoreLog.e("ElteNix","",e);
        }

        return result;
    }

    /**
     * setLevel(3, balances, true) makes sure buckets 3 and 4 exist; if 3 already exists, only its
     * new flag and balance are replaced, and its metrics stay.
     */
    public void setLevel(int newLevel, HashMap<String, Integer> levelData, boolean isNewLevel){
        String sCurrentLevel 	=String.valueOf(newLevel);
        String sNextLevel 		=String.valueOf(newLevel +1);

        if(!levelMetrics.containsKey(sCurrentLevel)){
            levelMetrics.put(sCurrentLevel, new UserMetrics( newLevel, isNewLevel, levelData ));
        }else{
            levelMetrics.get(sCurrentLevel).getLevelData().setNew(isNewLevel);
            levelMetrics.get(sCurrentLevel).getLevelData().setBalance(levelData);
        }

        if(!levelMetrics.containsKey(sNextLevel)){
            levelMetrics.put(sNextLevel, new UserMetrics( newLevel +1,false,null ));
        }
    }

    /**
     * Credits the bucket for level + 1, so that bucket must already exist, as setLevel(level)
     * guarantees; the same holds for addEarned and addBought.
     */
    void addSpent    (int level , int price, String currencyName){

        String sNextLevel 		=String.valueOf(level +1);
        levelMetrics.get(sNextLevel).addSpent(currencyName,price);
    }

    void addEarned   (int level , int price, String currencyName){

        String sNextLevel 		=String.valueOf(level +1);
        levelMetrics.get(sNextLevel).addEarned(currencyName,price);
    }

    void addBought   (int level , int price, String currencyName){

        String sNextLevel 		=String.valueOf(level +1);
        levelMetrics.get(sNextLevel).addBought(currencyName,price);
    }

    /**
     * Each bucket of the other storage whose level is above levelNumber is copied in under the
     * same key, replacing this storage's bucket; lower levels are left as they are.
     */
    void copyLevelsAbove(int levelNumber, MetricsStorage metricsStorage){
        for(Map.Entry<String,UserMetrics> locMetrics : metricsStorage.levelMetrics.entrySet()){
            int level = locMetrics.getValue().getLevelData().getLevel();

            if(level > levelNumber){
                UserMetrics localMetricsMetric =locMetrics.getValue().copy();

                levelMetrics.put(locMetrics.getKey(), localMetricsMetric);
            }
        }
    }

    @Override
    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + levelMetrics +
                '}';
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return this.prevUserId;
    }

    /**
     * Moves the "pl" people metric level by level: it is removed from the source, then added here
     * when this level has none, or merged into the one already here. Missing levels are created,
     * and the method returns at once when the source holds no "pl" metric.
     */
    public void absorbPeopleData(MetricsStorage sourceStorage) {
        if (sourceStorage.containsMetric("pl") == false) return;

        for (Map.Entry<String, UserMetrics> storage : sourceStorage.levelMetrics.entrySet()) {
            String lvl = storage.getKey();
            UserMetrics metrics = storage.getValue();

            PeopleMetric peopleMetric = (PeopleMetric)metrics.getAggregatedMetrics().get("pl");
            if (peopleMetric == null) continue;

            metrics.getAggregatedMetrics().remove("pl");

            UserMetrics localStorage = levelMetrics.get(lvl);
            if (localStorage == null) {
                localStorage = new UserMetrics(metrics.getLevelData().getLevel(), false, null);
                levelMetrics.put(lvl, localStorage);
            }

            if (localStorage.getAggregatedMetrics().containsKey("pl") == false) {
                localStorage.addMetric(peopleMetric);
                continue;
            }

            PeopleMetric p2Metric = (PeopleMetric)localStorage.getAggregatedMetrics().get("pl");
            p2Metric.merge(peopleMetric);
        }
    }

    /**
     * Calls flush on every level bucket and keeps the buckets themselves in the map.
     */
    void flushLevels() {
        for (UserMetrics m: levelMetrics.values()) {
            m.flush();
        }
    }
}
