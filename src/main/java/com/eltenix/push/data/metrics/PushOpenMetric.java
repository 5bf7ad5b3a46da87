/*
 * Metric for a push being opened, optionally by an action button, serialized as push id, timestamp
 * and, when present, the button id.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushOpenMetric extends Metric {

    public PushOpenMetric(int pushId, String buttonId) {
        super("Push Open", "po");

        addParameter("pushId", pushId);
        // A null or empty button id is not stored, so taps on the notification body carry no
        // "button" parameter.
        if (buttonId != null && !buttonId.equalsIgnoreCase("")) {
            addParameter("button", buttonId);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();

        try {
            object.put("pushId", getParameter("pushId"));
            // This constructor does not add "timestamp"; the value put here is whatever
            // getParameter returns for that key.
            object.put("timestamp", getParameter("timestamp"));
            // The button id goes through addValueIfConsist because the constructor may have left
            // it out.
            addValueIfConsist("button", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

}
