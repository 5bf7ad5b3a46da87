package com.eltenix.push.logic;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Serializable store of clicked push ids, icon settings and queued messages with their action ids.
 */
public class PushStorage implements Serializable {

    public static final String NAME = "PS";

    private static final long serialVersionUID = 1L;
    private ArrayList<Integer> clickedPushes;
    private int smallIcon;
    private int largeIcon;
    private int smallIconColor;
    private LinkedList<PushMessage> savedPushes;
    private LinkedList<String> savedActionIds;

    public PushStorage() {
        clickedPushes = new ArrayList<Integer>();
        savedPushes = new LinkedList<PushMessage>();
        savedActionIds = new LinkedList<String>();
    }

    /**
     * Lists can be null after deserializing older data, so every access starts them lazily.
     */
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

    /**
     * Queues are FIFO: items are added at the front and taken from the back.
     */
    public void pushMessage(PushMessage pushMessage) {
        initPushQueue();
        savedPushes.addFirst(pushMessage);
    }

    /**
     * A null button id is stored as "" so the two queues stay aligned one to one.
     */
    public void pushActionId(String buttonId) {
        initActionIdQueue();
        if (buttonId != null) {
            savedActionIds.addFirst(buttonId);
        } else {
            savedActionIds.addFirst("");
        }
    }

    /**
     * Throws NoSuchElementException when the queue is empty.
     */
    public PushMessage popMessage() {
        initPushQueue();
        return savedPushes.removeLast();
    }

    public String popActionId() {
        initActionIdQueue();
        return savedActionIds.removeLast();
    }

    /**
     * Checks only the action id queue; it is valid only while both queues are pushed and popped in
     * pairs.
     */
    public boolean hasStoredNotifications() {
        initActionIdQueue();
        return savedActionIds.size() > 0;
    }

    /**
     * Compares by int value, not by Integer reference.
     */
    public boolean isPushIdExist(Integer pushId) {
        if (clickedPushes == null) {
            clickedPushes = new ArrayList<Integer>();
        }

        CoreLog.d("ElteNix", "PushIds: " + clickedPushes.toString());

        for (Integer id : clickedPushes) {
            if (id.intValue() == pushId.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps ids unique; a repeated id is ignored.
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
