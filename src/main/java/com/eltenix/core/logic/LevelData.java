/*
 * Holds a serializable snapshot of one game level: the level number, four per-currency maps
 * (balance, spent, earned, bought), and a new flag with the time and session ID at which it was
 * set. The add methods accumulate amounts per currency, and copy starts a fresh LevelData that
 * keeps the level, the maps and the save times. setNew reads the session ID through SDKClient's
 * data storage, so that storage must be reachable whenever a level is marked new.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Storage for information about certain level of user game process.
 *
 */
public class LevelData implements Serializable {
    private static final long serialVersionUID = 5L;

    private int level;
    private long timestamp;
    private boolean newFlag;

    private HashMap<String, Integer> balance;
    private HashMap<String, Integer> spent;
    private HashMap<String, Integer> earned;
    private HashMap<String, Integer> bought;

    private long lastUpdate;
    private long lastSave;
    private long creationSessionId;

    public LevelData() {
        level = 1;
        newFlag = false;
        timestamp = 0;

        balance = new HashMap<>();
        spent = new HashMap<>();
        earned = new HashMap<>();
        bought = new HashMap<>();
    }

    public LevelData(int level, boolean isNew) {
        // this() runs first so the maps exist and the defaults are set before setNew runs.
        this();
        this.level = level;
        setNew(isNew);
    }

    public void setNew(boolean isNew) {
        // Once the flag is true, every later call returns here. The flag therefore cannot be
        // cleared, and the timestamp and session ID keep the values from the first true call.
        // Passing false while the flag is false changes nothing.
        if (this.newFlag) return;

        this.newFlag = isNew;
        if (this.newFlag) {
            timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
            creationSessionId = SDKClient.getInstance().getUsersStorages()
                    .getDataStorage().getSessionId();
        }
    }

    void addSpent(String currency, int sum) {
        // Amounts add up per currency: spent {"gold"=5} followed by addSpent("gold", 3) gives 8,
        // and an unseen currency is stored as given. Negative sums subtract, and int overflow
        // wraps.
        if (spent.containsKey(currency)) {
            Integer storedAmount = spent.get(currency);
            spent.put(currency, storedAmount + sum);
        } else {
            spent.put(currency, sum);
        }
    }

    void addEarned(String currency, int sum) {
        if (earned.containsKey(currency)) {
            Integer storedAmount = earned.get(currency);
            earned.put(currency, storedAmount + sum);
        } else {
            earned.put(currency, sum);
        }
    }

    void addBought(String currency, int sum) {
        if (bought.containsKey(currency)) {
            Integer storedAmount = bought.get(currency);
            bought.put(currency, storedAmount + sum);
        } else {
            bought.put(currency, sum);
        }
    }

    void setBalance(HashMap<String, Integer> balance) {
        // A null map is ignored. A non-null map is kept by reference, so later changes made by the
        // caller show up here.
        if (balance != null) {
            this.balance = balance;
        }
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
     * The copy is not new, has timestamp 0 and has creationSessionId 0. Its maps are shallow
     * HashMap clones, and because Integer values are immutable, later adds to either object do not
     * affect the other.
     */
    LevelData copy() {
        LevelData newLevelData = new LevelData();
        newLevelData.level = this.level;
        newLevelData.newFlag = false;
        newLevelData.timestamp = 0;
        newLevelData.balance = (HashMap<String, Integer>) this.balance.clone();
        newLevelData.earned = (HashMap<String, Integer>) this.earned.clone();
        newLevelData.spent = (HashMap<String, Integer>) this.spent.clone();
        newLevelData.bought = (HashMap<String, Integer>) this.bought.clone();
        newLevelData.lastUpdate = this.lastUpdate;
        newLevelData.lastSave = this.lastSave;
        return newLevelData;
    }

    long getCreationSessionId() {
        return creationSessionId;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\nLevel: ").append(level);
        stringBuilder.append("\nTimestamp: ").append(timestamp);
        stringBuilder.append("\nIsNew: ").append(newFlag);
        stringBuilder.append("\nBalance: ").append(balance.toString());
        stringBuilder.append("\nSpent: ").append(spent.toString());
        stringBuilder.append("\nEarned: ").append(earned.toString());
        stringBuilder.append("\nBought: ").append(bought.toString());
        return stringBuilder.toString();
    }

    void resetMaps() {
        // The maps are cleared in place, so a balance map passed in through setBalance is emptied
        // for its other holders as well.
        balance.clear();
        earned.clear();
        spent.clear();
        bought.clear();
    }
}
