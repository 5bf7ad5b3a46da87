/*
 * Fetches per-app network settings from a load balancer and uploads queued metrics to the worker
 * server those settings name. requestNetworkStorage waits for the advertising id lookup, posts
 * device and SDK info to the balancer's web endpoint, and hands the resulting NetworkStorage to a
 * callback on the main thread. sendMetrics resolves the device ids, wraps the queued metric
 * storages in a UserStorage and uploads them one request at a time. Storages that are not
 * delivered go back to the active user's pending queue through UsersStorages; when no worker is
 * known, all of them do. The balancer address and URL suffix are static state shared by every
 * request built here.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.NetworkStorageCallback;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.sdkinfo.SdkInfo;
import com.eltenix.core.utils.AdvertisingIdCallback;
import com.eltenix.core.utils.IdsCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.metrics.UserStorage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequests {
    public static final String TAG = ServerRequests.class.getSimpleName();

    /**
     * Null or empty makes getWebUrl fall back to its built-in balancer address.
     */
    private static String balancerUrl = "";
    /**
     * Appended after both the balancer and the worker address; null is treated as empty.
     */
    private static String urlSuffix = "";

    /**
     * The advertising id and tracking flag given to the callback are not used here; the lookup
     * only has to finish before the worker request is built.
     */
    static void requestNetworkStorage(final Context context, final NetworkStorageCallback callback) {
        DeviceUtils.getAdvertiserID(context,
                new AdvertisingIdCallback() {
                    @Override
                    public void onAdvertisingIdReceived(String adId, boolean trackingEnable) {
                        fetchWorkerServerUrl(context, callback);
                    }
                });
    }

    static void setBalancerUrl(String url) {
        balancerUrl = url;
    }

    static void setUrlSuffix(String suffix) {
        urlSuffix = suffix;
    }

    /**
     * For balancer B and suffix S the result is B, then S, then /web; with no balancer set, the
     * default address replaces B, and a null suffix adds nothing.
     */
    public static String getWebUrl() {
        String server;
        if (balancerUrl == null || balancerUrl.length() == 0) {
            server = "https://balancer.eltenix.com";
        } else {
            server = balancerUrl;
        }
        return (server + (urlSuffix == null ? "" : urlSuffix)) + "/web";
    }

    private static void fetchWorkerServerUrl(final Context context, final NetworkStorageCallback callback) {
        // The saved settings, possibly null, supply the config version sent to the server and are
        // the fallback when the reply is empty or unparsable or asks to keep them.
        final NetworkStorage storage = IOUtils.loadStorage(context,
                NetworkStorage.class, NetworkStorage.NAME, true);
        Request request = new Request(getWebUrl());
        request.addParameter("f", "get_worker_server_url_v3");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.setNeedSigned(true);
        request.setPostData(new SdkInfo(context, storage != null ? storage.getConfigVersion() : null)
                .toJson().toString().getBytes());
        new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response serverResponse) {
                NetworkStorage newStorage = null;
                try {
                    String response = serverResponse.getResponseMessage();
                    // An empty or null body leaves newStorage null, so the saved settings are
                    // passed on below.
                    if (!(response == null || response.equals(""))) {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Missing numeric fields read as 0 and a missing worker as an empty
                        // string, except result, which defaults to -1 and so takes the negative
                        // branch.
                        int responseCode = jsonResponse.optInt("result", -1);
                        String worker = jsonResponse.optString("worker");
                        int requestTime = jsonResponse.optInt("timeForRequest");
                        int sendCount = jsonResponse.optInt("countForRequest");
                        int customEventParams = jsonResponse.optInt("eventParamsCount");
                        if (responseCode < 0) {
                            // A negative result is taken as is, without the worker settings below
                            newStorage = new NetworkStorage(jsonResponse);
                        } else {
                            // Result 0 keeps the saved settings, 1 rebuilds them from the reply,
                            // and 2 keeps them but clears excluded keys and config version; any
                            // other value, or 0 or 2 with nothing saved, starts from defaults. The
                            // worker settings below are then written into that object, which for 0
                            // and 2 is the loaded instance itself.
                            if (responseCode == 0) {
                                newStorage = storage;
                            } else if (responseCode == 1) {
                                newStorage = new NetworkStorage(jsonResponse);
                            } else if (responseCode == 2 && storage != null) {
                                newStorage = storage;
                                newStorage.clearExcludedKeys();
                                newStorage.clearConfigVersion();
                            }
                            if (newStorage == null) {
                                newStorage = new NetworkStorage();
                            }
                            newStorage.setWorker(worker);
                            newStorage.setRequestTime(requestTime);
                            newStorage.setSendCount(sendCount);
                            newStorage.setCustomEventParamsCount(customEventParams);
                            newStorage.setUseCustomUdid(jsonResponse.optBoolean("useCustomUDID", false));
                        }
                    }
                } catch (JSONException e) {
                    CoreLog.e("ElteNix", "", e);
                }
                // When nothing was chosen, for example after a JSONException while parsing, the
                // callback gets the saved settings, or a default NetworkStorage if none were
                // saved.
                NetworkStorage result = newStorage;
                if (newStorage == null) {
                    newStorage = new NetworkStorage();
                    result = storage != null ? storage : newStorage;
                }
                if (callback != null) {
                    ServerRequests.notifyOnMainThread(context, callback, result);
                }
            }
        }).execute(request);
    }

    /**
     * Posting to the main looper makes onStorageReady run on the main thread, whichever thread
     * CoreAsyncTask calls OnSend on.
     */
    private static void notifyOnMainThread(Context context, final NetworkStorageCallback callback,
                                           final NetworkStorage storage) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onStorageReady(storage);
            }
        });
    }

    static void sendMetrics(final Context context, final NetworkStorage storage,
                  final ArrayList<MetricsStorage> metricsStorages) {
        // Without a worker address there is nowhere to upload, so everything is queued for a later
        // attempt.
        if (storage == null || storage.getWorker().length() == 0) {
            CoreLog.i(TAG, "Not active node server. Save ...");
            saveMetricsForRetry(metricsStorages);
            return;
        }
        DeviceUtils.getDeviceIDs(context, new IdsCallback() {
            @Override
            public void onIdsResolved(String allUdids, String prevAllUdids) {
                UserStorage userStorage = new UserStorage();
                // The resolved id strings become the uid and prev parameters of every upload in
                // this batch.
                userStorage.setUserId(allUdids);
                userStorage.setPrevUserId(prevAllUdids);
                userStorage.setNetworkStorage(storage);
                userStorage.setMetricsStorages(metricsStorages);
                userStorage.mergeEmptyStorages();
                userStorage.propagateUserIds();
                ServerRequests.sendMetricStorage(userStorage);
            }
        });
    }

    /**
     * Each success recursively sends the next popped storage, and the chain ends when
     * popFirstStorage returns null. On the first failure, the failed storage is put back at index
     * 0 of the list from getMetricsStorages, so it stays first, and that list is queued for retry;
     * nothing after it is sent in this run.
     */
    private static void sendMetricStorage(final UserStorage userStorage) {
        MetricsStorage metricsStorage = userStorage.popFirstStorage();
        NetworkStorage networkStorage = userStorage.getNetworkStorage();
        if (metricsStorage != null) {
            boolean useCustom = networkStorage.isUseCustomUdid();
            String data = metricsStorage.toJSON().toString();
            Request request = new Request(getServerUrl(networkStorage) + "/core");
            request.addParameter("id", SDKClient.getInstance().getApplicationKey());
            request.addParameter("uid", userStorage.getUserId());
            request.addParameter("prev", userStorage.getPrevUserId());
            // cuid and pcuid carry the ids held in the metrics storage itself and are sent only
            // when the server settings turned on useCustomUDID.
            if (useCustom) {
                request.addParameter("cuid", metricsStorage.getUserId());
                request.addParameter("pcuid", metricsStorage.getPrevUserId());
            }
            request.setNeedSigned(true);
            request.setPostData(data.getBytes());
            new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    if (response.getResponseCode() == Response.CODE_OK) {
                        CoreLog.i("ElteNix", "Metric storage has been send successfully");
                        ServerRequests.sendMetricStorage(userStorage);
                        return;
                    }
                    ArrayList<MetricsStorage> metrics = userStorage.getMetricsStorages();
                    metrics.add(0, metricsStorage);
                    ServerRequests.saveMetricsForRetry(metrics);
                }
            }).execute(request);
        }
    }

    private static String getServerUrl(NetworkStorage storage) {
        // The caller appends /core, so worker W and suffix S give W, then S, then /core.
        return storage.getWorker() + (urlSuffix == null ? "" : urlSuffix);
    }

    /**
     * Returned storages join the active user's pending queue through addPendingMetrics, and every
     * failure path also asks for a push token refresh.
     */
    private static void saveMetricsForRetry(ArrayList<MetricsStorage> metricsStorages) {
        SDKClient.getInstance().getUsersStorages().addPendingMetrics(metricsStorages);
        SDKClient.getInstance().refreshPushToken();
    }
}
