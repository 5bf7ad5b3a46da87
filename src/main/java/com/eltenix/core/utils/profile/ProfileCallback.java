/*
 * Receives a profile as a JSON object.
 */
package com.eltenix.core.utils.profile;

import org.json.JSONObject;

public interface ProfileCallback {
    void onProfileReceived(JSONObject profile);
}
