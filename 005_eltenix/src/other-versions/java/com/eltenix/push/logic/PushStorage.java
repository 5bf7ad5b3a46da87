/*
 * Serializable push display state, persisted under NAME, that holds the seen push ids and the
 * default small and large icon resource ids.
 */
package com.eltenix.push.logic;

import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable state for push display: seen push ids and default icon resource
 * ids.
 */
public class PushStorage implements Serializable {

    /**
     * Storage key used when this object is loaded through IOUtils.
     */
    public static String NAME = "PS";
    private static final long serialVersionUID = 1L;

    private ArrayList<Integer> pushIds = new ArrayList<>();
    private int smallIcon;
    private int largeIcon;

    public boolean isPushIdExist(Integer pushId) {
        // Field initializers do not run on deserialization, so the list can be null here and is
        // recreated before use.
        if(pushIds == null) {
            pushIds = new ArrayList<>();
        }
        CoreLog.d("PushSdk", "PushIds: " + pushIds.toString());
        // Compares int values rather than Integer references, so equal ids boxed separately still
        // match.
        for (Integer id : pushIds)
            if(id.intValue() == pushId.intValue())
                return true;

        return false;
    }

    public void addPushId(Integer pushId) {
        // Adds without checking for duplicates.
        pushIds.add(pushId);
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) { this.largeIcon = largeIcon; }

    public int getLargeIcon() { return largeIcon; }
}
