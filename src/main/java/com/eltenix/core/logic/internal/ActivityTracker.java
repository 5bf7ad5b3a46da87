/*
 * Opens and closes SDK sessions from activity lifecycle callbacks. A session starts when the
 * tracker is constructed, and again on the first activity start after a session has ended. It ends
 * once every tracked activity is stopped. Activities are tracked by hashCode in a map of active
 * flags, and destroyed ones are removed from it.
 */
package com.eltenix.core.logic.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * True while the next onActivityStarted should open a session.
     */
    private boolean sessionStartPending = true;
    private HashMap<Integer, Boolean> activityStates;

    public ActivityTracker() {
        activityStates = new HashMap<>();
        startSession();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Creation also marks the activity active, so a created but not yet stopped activity keeps
        // the session open.
        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // store activity state
        activityStates.put(activity.hashCode(), true);

        // execute startSession
        if (sessionStartPending) startSession();
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
        // set state
        sessionStartPending = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // store activity state
        activityStates.put(activity.hashCode(), false);

        // With two activities, stopping one keeps the session open and stopping the second ends
        // it.
        if (areAllActivitiesStopped()) endSession();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove from map
        activityStates.remove(activity.hashCode());
    }

    /**
     * Clearing the pending flag here keeps later activity starts from opening another session
     * until endSession runs.
     */
    private void startSession() {
        SDKClient.getInstance().startSession();
        sessionStartPending = false;
    }

    private void endSession() {
        SDKClient.getInstance().endSession();
        sessionStartPending = true;
    }

    /**
     * Returns true for an empty map.
     */
    private boolean areAllActivitiesStopped() {
        for (boolean isActive : activityStates.values()) {
            if (isActive) return false;
        }
        return true;
    }
}
