/*
 * Asks the main server which worker node to use, and posts batches of metrics to that node; both
 * are signed requests run through CoreAsyncTask. requestWorkerServer builds its POST body from any
 * saved NetworkStorage state and turns the JSON reply into a NetworkStorage. The listener always
 * receives a non-null storage, even when the reply is empty or not valid JSON. sendMetrics waits
 * for the device IDs, then posts a MetricsStorage to the active node. When no node is set, or the
 * reply is not 200, the batch goes back to SDKClient to be saved.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.RequestBodyBuilder;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.NetworkListener;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceIdCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsSender {

    private static String TAG = MetricsSender.class.getSimpleName();

    public static void requestWorkerServer(final Context context, final NetworkListener listener) {
        // Earlier saved settings, which may be null. They feed the request body and are the base
        // object that status 0 and status 2 replies update.
        final NetworkStorage localStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.STORAGE_NAME, true);

        final Request request = new Request(NetworkConsts.MAIN_SERVER + "/web");
        request.addParameter("f", "get_worker_server_url_v3");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.setNeedSigned(true);

        // With nothing stored, the body is built from a null saved state.
        JSONObject root = new RequestBodyBuilder(context, localStorage != null ? localStorage.getSavedState() : null).build();
        request.setPostData(root.toString().getBytes());

        CoreAsyncTask core = new CoreAsyncTask(new OnRequestSend() {
            @Override
            public final void OnSend(Response response) {
                NetworkStorage s = null;
                try {
                    String result = response.getResponseMessage();
                    if (result != null && !result.equals("")) {
                        JSONObject jObject = new JSONObject(response.getResponseMessage());
                        // A reply with no "result" field gets status -1. That sends it to the else
                        // branch, which builds a storage from the whole reply.
                        int status = jObject.optInt("result", -1);
                        String worker = jObject.optString("worker");
                        int timeForRequest = jObject.optInt("timeForRequest");
                        int countForRequest = jObject.optInt("countForRequest");
                        int eventParamsCount = jObject.optInt("eventParamsCount");

                        // The optInt/optString reads above turn missing fields into 0 and "", so
                        // those values overwrite the storage whatever the status.
                        if (status >= 0) {
                            // Status 0 keeps the saved storage. Status 1 builds a new one from the
                            // reply. Status 2 keeps the saved one but clears its active node and
                            // settings. Any other non-negative status leaves s null, so it falls
                            // back to a fresh storage below.
                            switch (status) {
                                case 0: {
                                    s = localStorage;
                                }
                                break;
                                case 1: {
                                    s = new NetworkStorage(jObject);
                                }
                                break;
                                case 2: {
                                    s = localStorage;

                                    if (s != null) {
                                        s.resetActiveNode();
                                        s.resetSettings();
                                    }
                                }
                                break;
                            }

                            // This covers status 0 or 2 with no saved storage, and any unhandled
                            // status.
                            if (s == null) {
                                s = new NetworkStorage();
                            }

                            s.setWorker(worker);
                            s.setTimeForRequest(timeForRequest);
                            s.setCountForRequest(countForRequest);
                            s.setEventParamsCount(eventParamsCount);

                            s.setUseCustomUdid(jObject.optBoolean("useCustomUDID", false));
                        } else {
                            s = new NetworkStorage(jObject);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON fails in the JSONObject constructor, before s
                    // is assigned. It is logged and ends up as an empty storage below.
                    CoreLog.e("ElteNix", "", e);
                }

                // Without this, an empty reply would reach the listener as null.
                if (s == null) {
                    s = new NetworkStorage();
                }
                if (listener != null) {
                    listener.onResult(s);
                }
            }
        });
        core.execute(request);

    }

    /**
     * Send metrics to current active node
     */
    public static void sendMetrics(final Context context, final String activeNode, final MetricsStorage metricsStorage) {
        // With one attempt, the batch is posted once and nothing follows a success.
        sendMetricsAttempt(context, activeNode, metricsStorage, 1);
    }

    /**
     * Sending metric
     */
    static void sendMetricsAttempt(final Context context, final String activeNode, final MetricsStorage metricsStorage, final int attemptNum) {
        // attemptNum counts posts still to make. For example, 3 posts the batch, and each 200
        // reply posts it again with 2, then 1, then stops. A failure at any step saves the batch
        // instead. A null or empty storage sends and saves nothing.
        if (metricsStorage != null && metricsStorage.size() != 0) {
            // With no node to post to, the batch is kept for a later send instead of being
            // dropped.
            if (activeNode == null || activeNode.isEmpty()) {
                CoreLog.i(TAG, "Not active node server. Save ...");
                SDKClient.getInstance().saveToDataStorage(metricsStorage);
                return;
            }

            // The request is built inside the callback because its "uid" parameter is known only
            // once the device IDs resolve.
            DeviceUtils.getDeviceIDs(context, new DeviceIdCallback() {
                @Override
                public void onDeviceIds(String uid, String prev) {
                    final Request request = new Request(activeNode + "/core");
                    request.addParameter("uid", uid);
                    if (prev != null)
                        request.addParameter("prev", prev);
                    boolean sendCustomUserId = SDKClient.getInstance().getNetworkStorage().isCustomUserIdEnabled();
                    String metricsUserId = metricsStorage.getUserId(), metricsOldUserId = metricsStorage.getPrevUserId();
                    // A batch with no user id of its own is sent under the device uid.
                    if (metricsUserId == null || metricsUserId.isEmpty())
                        metricsUserId = uid;
                    if (sendCustomUserId){
                        request.addParameter("cuid", metricsUserId);
                        // "pcuid" is added only when it adds something. A previous id of "a" with
                        // a current id of "a" sends no pcuid.
                        if (metricsOldUserId != null && !metricsOldUserId.equals("") && !metricsOldUserId.equals(metricsUserId)){
                            request.addParameter("pcuid", metricsOldUserId);
                        }
                    }
                    request.addParameter("id", SDKClient.getInstance().getApplicationKey());
                    request.setNeedSigned(true);
                    request.setPostData(metricsStorage.toJSON().toString().getBytes());

                    CoreAsyncTask core = new CoreAsyncTask(new OnRequestSend() {
                        @Override
                        public void OnSend(Response response) {
                            // Only a 200 counts as delivered. Any other code, including server
                            // errors, hands the batch to the data storage.
                            if (response.getResponseCode() == 200){
                                if (attemptNum > 1) {
                                    MetricsSender.sendMetricsAttempt(context, activeNode, metricsStorage, (attemptNum - 1));
                                }
                            } else {
                                CoreLog.i(TAG, "Sending metrics failed " + attemptNum + " time(s):  " + response + "  Save metrics");
                                CoreLog.i(TAG, "Bad connection");
                                SDKClient.getInstance().saveToDataStorage(metricsStorage);
                            }
                        }
                    });
                    core.execute(request);

                }
            });
        }
    }

}
