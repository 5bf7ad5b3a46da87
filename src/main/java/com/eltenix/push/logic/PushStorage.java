/*
 * Serializable holder for push state: ids of pushes already clicked, icon resource ids and color
 * for notifications, and a pair of queues of stored messages and their button ids. Messages and
 * action ids are enqueued together and dequeued in arrival order, first in first out. A Bundle is
 * kept as a JSON string so the object stays serializable. Each queue method first recreates a null
 * list, so fields absent after deserialization do not cause a null dereference.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushStorage implements Serializable {

    public static final String NAME = "PS";

    private static final long serialVersionUID = 1L;
    /**
     * Push ids already clicked, kept without duplicates by addPushId.
     */
    private ArrayList<Integer> clickedPushes;
    private int smallIcon;
    private int largeIcon;
    private int smallIconColor;
    /**
     * Both queues add at the front and remove from the back, so the oldest entry comes out first;
     * index i of one matches index i of the other.
     */
    private LinkedList<PushMessage> savedPushes;
    private LinkedList<String> savedActionIds;
    /**
     * Bundle is Parcelable rather than Serializable, so its contents are held as a JSON string.
     */
    private String savedBundleJson;

    public PushStorage() {
        clickedPushes = new ArrayList<Integer>();
        savedPushes = new LinkedList<PushMessage>();
        savedActionIds = new LinkedList<String>();
    }

    private void initPushQueue() {
        if (savedPushes == null) {
            savedPushes = new LinkedList<PushMessage>();
        }
    }

    private void initActionIdQueue() {
        if (savedActionIds == null) {
            savedActionIds = new LinkedList<String>();
        }
    }

    public void pushMessage(PushMessage pushMessage) {
        initPushQueue();
        savedPushes.addFirst(pushMessage);
    }

    /**
     * A null id is stored as "" so this queue stays the same length as the message queue.
     */
    public void pushActionId(String buttonId) {
        initActionIdQueue();
        if (buttonId != null) {
            savedActionIds.addFirst(buttonId);
        } else {
            savedActionIds.addFirst("");
        }
    }

    public PushMessage popMessage() {
        initPushQueue();
        // removeLast throws NoSuchElementException on an empty queue; check hasStoredNotifications
        // first.
        return savedPushes.removeLast();
    }

    public String popActionId() {
        initActionIdQueue();
        return savedActionIds.removeLast();
    }

    /**
     * Only the action-id queue is checked, which relies on pushMessage and pushActionId always
     * being called in pairs.
     */
    public boolean hasStoredNotifications() {
        initActionIdQueue();
        return savedActionIds.size() > 0;
    }

    /**
     * A null bundle leaves any previously saved value in place; null keys and values are skipped,
     * and an exception stops the loop but keeps the entries read so far.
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
     * Every value comes back as a String, e.g. an int 5 is restored as "5"; a value that fails to
     * read is skipped.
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
            e.printStackTrace();
        }

        return savedBundle;
    }

    public void clearSavedBundle () {
        savedBundleJson = null;
    }

    /**
     * Compares by int value rather than Integer identity, so ids above the Integer cache range
     * still match.
     */
    public boolean isPushIdExist(Integer pushId) {
        if (clickedPushes == null) {
            clickedPushes = new ArrayList<Integer>();
        }

        // Logs the whole clicked-id list on every lookup.
        CoreLog.d("ElteNix", "PushIds: " + clickedPushes.toString());

        for (Integer id : clickedPushes) {
            if (id.intValue() == pushId.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adding an id that is already present does nothing.
     */
    public void addPushId(Integer pushId) {
        if (isPushIdExist(pushId)) {
            return;
        }

        clickedPushes.add(pushId);
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setSmallIconColor(int smallIconColor) {
        this.smallIconColor = smallIconColor;
    }

    public int getSmallIconColor() {
        return smallIconColor;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    @Override
    public String toString() {
        return "PushStorage{" +
                ", clickedPushes=" + clickedPushes +
                ", smallIcon=" + smallIcon +
                ", smallIconColor=" + smallIconColor +
                ", largeIcon=" + largeIcon +
                ", savedPush=" + savedPushes +
                '}';
    }
}
