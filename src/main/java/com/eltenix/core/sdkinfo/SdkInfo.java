/*
 * Gathers the app version, the SDK version and an optional config version into a map, then copies
 * it into a JSONObject when toJson is called.
 */
package com.eltenix.core.sdkinfo;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkInfo {

    private HashMap<String, Object> params;

    public SdkInfo(Context context, String configVersion) {
        params = new HashMap<String, Object>();
        params.put("appVersion", AppUtils.getAppVersion(context));
        params.put("sdkVersion", ElteNix.getSdkVersion());
        // A null or empty config version leaves the key out entirely rather than sending an empty
        // value.
        if (configVersion != null && !configVersion.equals(""))
        	params.put("configVersion", configVersion);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // org.json's put removes the key when the value is null, so a null appVersion is
                // simply missing. An exception stops the copy, and the partial object is returned.
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
