/*
 * Builds a metric recording that a push was opened, keyed by push id and optionally by the tapped
 * button, and serializes it as pushId, the timestamp parameter and the button value.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushOpenMetric extends Metric {
    public PushOpenMetric(int id, String button) {
        super("Push Open", "po");
        addParameter("pushId", id);
        // A null or empty button name is never added, so no button parameter exists for it.
        if (button != null && !button.equalsIgnoreCase("")) {
            addParameter("button", button);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("pushId", getParameter("pushId"));
            obj.put("timestamp", getParameter("timestamp"));
            addValueIfConsist("button", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
