/*
 * Fetches the signed-in Facebook user's Graph API profile and delivers it as a JSONObject to a
 * callback. The Facebook SDK is reached only by reflection, so it needs no compile-time
 * dependency. If the SDK class is missing or there is no current access token, the exception is
 * swallowed and the callback is never called.
 */
package com.eltenix.core.utils.profile;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class FacebookProfileFetcher {
    private static FacebookProfileFetcher instance;

    public static FacebookProfileFetcher getInstance() {
        if (instance == null)
            instance = new FacebookProfileFetcher();
        return instance;
    }

    public void fetchProfile(final ProfileCallback callback) {
        try {
            Class<?> clazz = Class.forName("com.facebook.AccessToken");
            Method currentAccessToken = clazz.getMethod("getCurrentAccessToken");
            Object accessTokenObj = currentAccessToken.invoke(null);

            String userId = (String) accessTokenObj.getClass().getMethod("getUserId").invoke(accessTokenObj);
            String token = (String) accessTokenObj.getClass().getMethod("getToken").invoke(accessTokenObj);
            String url = String.format("https://graph.facebook.com/v2.7/%s/?access_token=%s", userId, token);
            Request request = new Request(url);
            (new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    try {
                        callback.onProfileReceived(new JSONObject(response.getResponseMessage()));
                    }
                    catch (Exception e) {
                        CoreLog.e(CoreLog.TAG, e.toString());
                    }
                }
            })).execute(request);
        }
        catch (Exception ignored) {
        }
    }
}
