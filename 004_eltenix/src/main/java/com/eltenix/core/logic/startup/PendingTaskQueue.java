package com.eltenix.core.logic.startup;

import com.eltenix.core.logic.SDKClient;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds work submitted before the SDK client is initialized and runs it later, in submission
 * order.
 */
public class PendingTaskQueue {

    private ArrayList<Runnable> tasks;

    public PendingTaskQueue() {
        tasks = new ArrayList<>();
    }

    /**
     * Each task is removed only after it runs, so a task that throws stays at the head of the list
     * along with everything after it.
     */
    public void runPendingTasks() {
        Iterator<Runnable> it = tasks.iterator();
        while (it.hasNext()) {
            Runnable task = it.next();
            task.run();
            it.remove();
        }
    }

    public void runOrQueue(Runnable task) {
        // Null tasks are dropped instead of being queued.
        if (task == null) return;
        if (SDKClient.getInstance().isInitialized()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }
}
