/*
 * Tracks per-level resource totals keyed by resource name: a balance map and running sums spent,
 * earned and bought. A level can be marked new once, which stamps the time and the current session
 * ID; copy() produces a fresh, non-new snapshot of the counters, and clearAll() empties them.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable {
    private static final long serialVersionUID = 5L;
    private static final String TAG = LevelData.class.getSimpleName();
    private int level;
    /**
     * Sticky: once true, setNew ignores all further calls.
     */
    private boolean newFlag = false;
    private long timestamp = 0;
    private HashMap<String, Integer> balance;
    private HashMap<String, Integer> spent;
    private HashMap<String, Integer> earned;
    private HashMap<String, Integer> bought;
    private long spanStart;
    private long spanEnd;
    private long sessionId;

    public LevelData() {
        this.level = 1;
        balance = new HashMap<String, Integer>();
        spent = new HashMap<String, Integer>();
        earned = new HashMap<String, Integer>();
        bought = new HashMap<String, Integer>();
    }

    public LevelData(int id, boolean isNew) {
        this();
        this.level = id;
        setNew(isNew);
    }

    /**
     * For example, setNew(true) then setNew(false) leaves the flag true and keeps the first
     * timestamp; setNew(false) on a fresh object changes nothing.
     */
    public void setNew(boolean isNew) {
        if (newFlag) return;
        this.newFlag = isNew;
        if (isNew) {
            timestamp = DeviceUtils.getCurrentUnixTime();
            this.sessionId = SDKClient.getInstance().getUsersStorages().getCurrentUserData().getSessionId();
        }
    }

    /**
     * Adds to the existing total for the name or starts it at value, e.g. 5 then 3 gives 8; sums
     * wrap on int overflow.
     */
    void addSpent(String name, int value) {
        if (spent.containsKey(name)) {
            Integer val = spent.get(name);
            spent.put(name, val + value);
        } else
            spent.put(name, value);
    }

    /**
     * Same accumulation as addSpent, for earned amounts.
     */
    void addEarned(String name, int value) {
        if (earned.containsKey(name)) {
            Integer val = earned.get(name);
            earned.put(name, val + value);
        } else
            earned.put(name, value);
    }

    /**
     * Same accumulation, for bought amounts.
     */
    void addBought(String name, int value) {
        if (bought.containsKey(name)) {
            Integer val = bought.get(name);
            bought.put(name, val + value);
        } else
            bought.put(name, value);
    }

    /**
     * Keeps the caller's map itself rather than a copy, and ignores null, so balance never becomes
     * null.
     */
    void setBalance(HashMap<String, Integer> balance) {
        if (balance != null)
            this.balance = balance;
    }

    public int getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isNew() {
        return newFlag;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("\nLevel: ").append(level);
        str.append("\nTimestanp: ").append(timestamp);
        str.append("\nIsNew: ").append(newFlag);
        str.append("\nBalance: ").append(balance.toString());
        str.append("\nSpent: ").append(spent.toString());
        str.append("\nEarned: ").append(earned.toString());
        str.append("\nBought: ").append(bought.toString());
        return str.toString();
    }

    /**
     * These getters hand out the live maps, so changes made by callers alter this level's data.
     */
    HashMap<String, Integer> getBalance() {
        return balance;
    }

    HashMap<String, Integer> getEarned() {
        return earned;
    }

    HashMap<String, Integer> getSpent() {
        return spent;
    }

    HashMap<String, Integer> getBought() {
        return bought;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Clones each map, so the copy's counters change independently; the copy is not new, has
     * timestamp 0, and its sessionId stays 0.
     */
    LevelData copy() {
        LevelData lvlData = new LevelData();
        lvlData.level = level;
        lvlData.newFlag = false;
        lvlData.timestamp = 0;
        lvlData.balance = (HashMap<String, Integer>) balance.clone();
        lvlData.earned = (HashMap<String, Integer>) earned.clone();
        lvlData.spent = (HashMap<String, Integer>) spent.clone();
        lvlData.bought = (HashMap<String, Integer>) bought.clone();
        lvlData.spanStart = spanStart;
        lvlData.spanEnd = spanEnd;
        return lvlData;
    }

    long getSessionId() {
        return sessionId;
    }

    /**
     * Empties the four maps but keeps the level, new flag, timestamp and session ID.
     */
    void clearAll() {
        balance.clear();
        earned.clear();
        spent.clear();
        bought.clear();
    }
}
