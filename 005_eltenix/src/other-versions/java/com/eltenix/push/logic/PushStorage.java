package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable state for push display: seen push ids, a saved bundle and default icon resource
 * ids.
 */
public class PushStorage implements Serializable {

    /**
     * Storage name used to load and save this object.
     */
    public static String NAME = "PS";
    private static final long serialVersionUID = 1L;

    private ArrayList<Integer> pushIds = new ArrayList<>();
    /**
     * The bundle is stored as JSON text so the object stays serializable.
     */
    private String savedBundleJson;
    private int smallIcon;
    private int largeIcon;

    /**
     * A null bundle leaves any previously saved value in place.
     */
    public void setSavedBundle(Bundle savedBundle) {
        if(savedBundle != null) {
            JSONObject savedBundleJson = new JSONObject();
            try {
                Set<String> keySet = savedBundle.keySet();
                Iterator<String> it = keySet.iterator();
                String key = null;
                Object obj = null;
                while (it.hasNext()) {
                    key = it.next();
                    obj = savedBundle.get(key);

                    // Null keys and values are dropped; a failed put keeps the entries added so
                    // far.
                    if (key != null && obj != null)
                        savedBundleJson.put(key, obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.savedBundleJson = savedBundleJson.toString();
        }
    }

    /**
     * Every value comes back as a string, whatever its original type; for example an int 5 returns
     * as "5".
     */
    public Bundle getSavedBundle() {
        if (savedBundleJson == null)
            return null;

        Bundle savedBundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(savedBundleJson);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = jsonObject.get(key);
                    savedBundle.putString(key, value.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Unparsable JSON yields an empty bundle rather than null.
            e.printStackTrace();
        }

        return savedBundle;
    }

    public void clearSavedBundle () {
        savedBundleJson = null;
    }

    public boolean isPushIdExist(Integer pushId) {
        // The list can be null after deserializing older data, so it is recreated here.
        if(pushIds == null) {
            pushIds = new ArrayList<>();
        }
        CoreLog.d("PushSdk", "PushIds: " + pushIds.toString());
        // Compares by int value; this check is a linear scan over all stored ids.
        for (Integer id : pushIds)
            if(id.intValue() == pushId.intValue())
                return true;

        return false;
    }

    /**
     * Assumes isPushIdExist has run first, since pushIds may otherwise be null; duplicates are not
     * rejected.
     */
    public void addPushId(Integer pushId) {
        pushIds.add(pushId);
    }

    /**
     * Zero means no default small icon is set.
     */
    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) { this.largeIcon = largeIcon; }

    public int getLargeIcon() { return largeIcon; }
}
