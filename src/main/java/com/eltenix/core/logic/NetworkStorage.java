/*
 * Holds the configuration the server sends to the SDK: the worker, send batch size and interval,
 * session timings and a table of excluded metrics. The JSON constructor reads it, and
 * isMetricAllowed is then asked for each metric before MetricsStorage stores it. An "exclude"
 * value of "all" blocks every metric, while an object maps a metric code to the values that are
 * blocked for that code. The getters turn the send interval and the alive timeout into
 * milliseconds.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkStorage implements Serializable {
    private static final long serialVersionUID = 5L;

    public static final String NAME = NetworkStorage.class.getSimpleName();
    public static final int DEFAULT_COUNT = 10;

    public static final int MAX_ATTEMPTS = 1;

    /**
     * These field defaults apply only to the no-argument constructor; the JSON constructor
     * overwrites most of them.
     */
    private long requestTime = 120;
    private int sendCount = DEFAULT_COUNT;
    private int customEventParamsCount = 20;
    private String worker = "";
    /**
     * Maps a metric code to its excluded values, and an empty list blocks the whole code. A null
     * map makes isMetricAllowed reject every metric.
     */
    private HashMap<String, ArrayList<Object>> excludedKeys;
    private String configVersion;

    private boolean useCustomUdid;

    private long sessionDelay = 10L;
    private long sessionTimeout = 600;
    private long aliveTimeout = 300;
    private boolean excludeAll;

    public NetworkStorage() {
        excludedKeys = new HashMap<>();
    }

    public NetworkStorage(JSONObject json) {
        if (json != null) {
            worker = json.optString("worker");
            // optInt and optLong give 0 for a missing key, so a reply without these keys sets the
            // count, interval, parameter count and delay to 0 rather than keeping the field
            // defaults.
            sendCount = json.optInt("countForRequest");
            requestTime = json.optLong("timeForRequest");
            customEventParamsCount = json.optInt("eventParamsCount");
            sessionDelay = json.optLong("sessionDelay");
            json.optLong("serverTime");

            // Any other exclude value, such as another string or an array, leaves excludedKeys
            // null, which makes isMetricAllowed reject every metric.
            Object exclude = json.opt("exclude");
            if (exclude != null) {
                if (exclude instanceof String && exclude.equals("all")) {
                    excludeAll = true;
                } else if (exclude instanceof JSONObject) {
                    excludedKeys = new HashMap<>();

                    JSONObject eMap = (JSONObject) exclude;
                    Iterator<String> it = eMap.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONArray values = eMap.optJSONArray(key);
                        ArrayList<Object> excluded = new ArrayList<>();
                        // A key whose value is not an array excludes every metric of that code.
                        for (int i = 0; values != null && i < values.length(); i++) {
                            excluded.add(values.opt(i));
                        }
                        excludedKeys.put(key, excluded);
                    }
                }
            } else {
                excludedKeys = new HashMap<>();
            }

            configVersion = json.optString("configVersion");
            useCustomUdid = json.optBoolean("useCustomUDID");
            // Unlike the keys above, these two fall back to 600 and 300 when absent.
            sessionTimeout = json.optLong("sessionTimeout", 600);
            aliveTimeout = json.optLong("aliveTimeout", 300);
        } else {
            if (excludedKeys == null) excludedKeys = new HashMap<>();
        }
    }

    /**
     * Rejects when excludeAll is set or the map is null, allows codes with no entry, and rejects
     * codes whose list is empty. Otherwise the metric's own value is compared with the list. For
     * example, a CustomEvent whose code maps to ["a", "b"] is rejected when named "a" and allowed
     * when named "c".
     */
    boolean isMetricAllowed(Metric metric) {
        if (excludeAll || excludedKeys == null) {
            return false;
        } else {
            ArrayList<Object> values;

            try {
                values = excludedKeys.get(metric.getMetricCode());

                if (values == null) return true;
                int size = values.size();
                if (size == 0) return false;
            } catch (Exception ex) {
                // A failure while looking up the code counts as a rejection.
                return false;
            }

            try {
                if (metric instanceof CustomEvent) {
                    String name = ((CustomEvent) metric).getEventName();
                    for (Object value : values) {
                        if (value.equals(name)) return false;
                    }
                    return true;
                } else if (metric instanceof TutorialMetric) {
                    int tutorialStep = ((TutorialMetric) metric).getStep();
                    for (Object step : values) {
                        // Each entry is cast to Integer and unboxed for the comparison; an entry
                        // of another type throws, and the outer catch then allows the metric.
                        Integer s = (Integer) step;
                        if (s == tutorialStep) return false;
                    }
                    return true;
                } else if (metric instanceof InGamePurchaseMetric) {
                    String purchaseId = ((InGamePurchaseMetric) metric).getPurchaseId();
                    for (Object id : values) {
                        if (id.equals(purchaseId)) return false;
                    }
                    return true;
                } else if (metric instanceof SocialConnectMetric) {
                    String networkName = ((SocialConnectMetric) metric).getNetworkName();
                    if (networkName != null) {
                        for (Object name : values) {
                            if (name.equals(networkName)) return false;
                        }
                        return true;
                    } else {
                        return true;
                    }
                } else if (metric instanceof SocialPostMetric) {
                    // A social post with a null network name, or with no match, falls through to
                    // the final return and is allowed.
                    String networkName = ((SocialPostMetric) metric).getNetworkName();
                    if (networkName != null) {
                        for (Object name : values) {
                            if (name.equals(networkName)) return false;
                        }
                    }
                }
            } catch (Exception ex) {
                return true;
            }
        }

        // Metric types without their own check are allowed whenever their code has a non-empty
        // list.
        return true;
    }

    long getSendInterval() {
        // Seconds to milliseconds: the default 120 gives 120000.
        return requestTime * 1000;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getCustomEventParamsCount() {
        return customEventParamsCount;
    }

    String getWorker() {
        return worker;
    }

    String getConfigVersion() {
        return configVersion;
    }

    void clearExcludedKeys() {
        if (excludedKeys != null) excludedKeys.clear();
    }

    void setWorker(String worker) {
        this.worker = worker;
    }

    void setRequestTime(int requestTime) {
        this.requestTime = requestTime;
    }

    void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    void setCustomEventParamsCount(int customEventParamsCount) {
        this.customEventParamsCount = customEventParamsCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nNetworkStorage:");
        sb.append("\nWorker: ").append(worker);
        return sb.toString();
    }

    void clearConfigVersion() {
        // A null version stays null, while any other value becomes an empty string.
        if (configVersion != null) { configVersion = ""; }
    }

    boolean isUseCustomUdid() {
        return useCustomUdid;
    }

    void setUseCustomUdid(boolean useCustomUdid) {
        this.useCustomUdid = useCustomUdid;
    }

    /**
     * Returned as configured, unlike getAliveTimeout, which is scaled by 1000.
     */
    long getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * True only when the "pl" list contains key. A null map is replaced by an empty one here, and
     * the method then returns false.
     */
    public boolean isProfileKeyExcluded(String key) {
        if (excludedKeys != null) {
            ArrayList<Object> values = excludedKeys.get("pl");
            if (values != null) {
                return values.contains(key);
            }
        } else {
            this.excludedKeys = new HashMap<>();
        }
        return false;
    }

    public long getSessionDelay() {
        return sessionDelay;
    }

    public long getAliveTimeout() {
        // The default of 300 gives 300000 milliseconds.
        return aliveTimeout * 1000;
    }
}
