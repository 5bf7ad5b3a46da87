package com.eltenix.core.logic.internal;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds work submitted before start and runs it then, in submission order; after start, work
 * runs at once.
 */
public class EventQueue {

    private ArrayList<Runnable> tasks;
    private boolean started;

    public EventQueue() {
        tasks = new ArrayList<>();
    }

    /**
     * Each task is removed only after it runs, so a task that throws stays at the head of the list
     * along with everything after it.
     */
    public void start() {
        // Set before draining, so a task that posts more work runs it at once instead of adding to
        // the list being iterated, which would throw ConcurrentModificationException.
        started = true;
        Iterator<Runnable> it = tasks.iterator();
        while (it.hasNext()) {
            Runnable task = it.next();
            task.run();
            it.remove();
        }
    }

    public void post(Runnable task) {
        // Null tasks are dropped instead of being queued.
        if (task == null) return;
        if (started) {
            task.run();
        } else {
            tasks.add(task);
        }
    }
}
