/*
 * Contract for objects that can render themselves as a JSONObject.
 */
package com.eltenix.core.data.metrics;

import org.json.JSONObject;

public interface JSONable {
    JSONObject toJSON();
}
