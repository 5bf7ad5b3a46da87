/*
 * Serializable state holding push ids already clicked, default small and large icon resource ids,
 * and two queues of saved messages and action ids. pushMessage and pushActionId add at the head
 * and the pop methods remove from the tail, so both queues are first in, first out. Each list is
 * re-created when found null before use.
 */
package com.eltenix.push.logic;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

public class PushStorage implements Serializable{

    private static final long serialVersionUID = 1L;
    public static final String NAME = "PS";

    private ArrayList<Integer> clickedPushIds = new ArrayList<Integer>();
    private int smallIcon;
    private int largeIcon;

    private LinkedList<PushMessage> savedPushes = new LinkedList<PushMessage>();
    private LinkedList<String> actionIds = new LinkedList<String>();

    public void pushMessage(PushMessage pm){
        initSavedPushes();
        savedPushes.addFirst(pm);
    }

    public void pushActionId(String id){
        initActionIds();
        // A null id is stored as an empty string, so popActionId never returns null for a queued
        // entry.
        if (id != null) {
            actionIds.addFirst(id);
        } else {
            actionIds.addFirst("");
        }
    }

    public PushMessage popMessage(){
        initSavedPushes();
        // removeLast throws NoSuchElementException on an empty queue; after pushMessage(a) then
        // pushMessage(b), the first pop returns a.
        return savedPushes.removeLast();
    }

    public String popActionId(){
        initActionIds();
        // Same order and empty-queue rule as popMessage; hasStoredNotifications can be checked
        // first.
        return actionIds.removeLast();
    }

    public boolean isPushIdExist(Integer id) {
        if (clickedPushIds == null) {
            clickedPushIds = new ArrayList<Integer>();
        }
        CoreLog.d("ElteNix","PushIds: " + clickedPushIds.toString());
        // A linear scan compares int values, so separately boxed equal Integers match; a null id
        // throws NullPointerException.
        for (Integer value: clickedPushIds) {
            if (value.intValue() == id.intValue()) {
                return true;
            }
        }
        return false;
    }

    public void addPushId(Integer id) {
        // Keeps clickedPushIds free of duplicates; isPushIdExist also guarantees the list is
        // non-null before the add.
        if (!isPushIdExist(id)) {
            clickedPushIds.add(id);
        }
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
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
                ", clickedPushes=" + clickedPushIds +
                ", smallIcon=" + smallIcon +
                ", largeIcon=" + largeIcon +
                ", savedPush=" + savedPushes +
                '}';
    }

    /**
     * Only the action id queue is counted, not savedPushes.
     */
    public boolean hasStoredNotifications () {
        initActionIds();
        return actionIds.size() > 0;
    }

    private void initSavedPushes(){
        if (savedPushes == null)
            savedPushes = new LinkedList<PushMessage>();
    }

    private void initActionIds(){
        if (actionIds == null)
            actionIds = new LinkedList<String>();
    }
}
