/*
 * Fetches worker server settings from the main server and uploads queued metric batches to that
 * worker, one request at a time. requestWorkerServer posts device and cached request info, then
 * turns the JSON reply into a NetworkStorage and passes it to the callback. sendStorages needs a
 * NetworkStorage with a non-empty worker URL; it resolves device IDs, queues the batches in a
 * RequestAssistance and starts a chain in which each successful send starts the next. If no worker
 * is set, or a send gets a non-200 reply, the batches are handed back to the users' storages.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.InfoRequest;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.NetworkCallback;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceIdsListener;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.request.RequestAssistance;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerServerSync {

	public static final String logTag = WorkerServerSync.class.getSimpleName();

	public static void requestWorkerServer(final Context context,final NetworkCallback callback){

		final NetworkStorage localStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.STORAGE_NAME, true);

		Request wwwRequest = new Request(NetworkConsts.MAIN_SERVER + "/web");
		wwwRequest.addParameter("f", "get_worker_server_url_v3");
		wwwRequest.addParameter("id", SDKClient.getInstance().getApplicationKey());
		wwwRequest.setNeedSigned(true);
		// Cached request info from an earlier reply goes into the post body when a local storage
		// exists; otherwise null is passed.
		final InfoRequest infoRequest = new InfoRequest(context, localStorage != null ? localStorage.getRequestInfo() : null);
		wwwRequest.setPostData(infoRequest.toJson().toString().getBytes());

		(new CoreAsyncTask(new OnRequestSend() {

			@Override
			public void OnSend(Response response) {
				NetworkStorage storage = null;
				try {
					String str = response.getResponseMessage();
					if (str != null && !str.equals("")) {
                        String workerBased = "worker";
                        int timeBased = 0, countBased = 0,  paramBased = 0;
                        JSONObject jsonObject = new JSONObject(response.getResponseMessage());
						// A missing "result" gives -1, which skips the switch and builds the
						// storage straight from the reply.
						int result = jsonObject.optInt("result", -1);
						String worker = jsonObject.optString(workerBased);

                        
                        if (jsonObject.has("timeForRequest")) {
                            timeBased = jsonObject.optInt("timeForRequest");
                        }

                        if (jsonObject.has("countForRequest")) {
                            countBased = jsonObject.optInt("countForRequest");
                        }

                        if (jsonObject.has("eventParamsCount")) {
                            paramBased = jsonObject.optInt("eventParamsCount");
                        }

						// Code 0 keeps the cached storage and code 1 builds a new one from the
						// reply. Code 2 keeps the cached storage but clears its worker and request
						// limits. Other non-negative codes end up with a new empty storage. After
						// the switch, the reply's worker, limits and custom-UDID flag always
						// overwrite the result. So with code 0 and a reply that lacks "worker" and
						// "timeForRequest", the worker still becomes "" and the time limit becomes
						// 0.
						if (result >= 0) {
							switch (result) {
								case 0: {
									storage = localStorage;
									break;
								}
								case 1: {
									storage = new NetworkStorage(jsonObject);
									break;
								}
								case 2: {
									storage = localStorage;
									if (storage != null) {
										storage.resetWorker();
										storage.resetRequestLimits();
									}
									break;
								}
							}

							if (storage == null)
								storage = new NetworkStorage();

							storage.setWorker(worker);
							storage.setTimeForRequest(timeBased);
							storage.setCountForRequest(countBased);
							storage.setEventParamsCount(paramBased);
                            storage.setUseCustomUDID(jsonObject.optBoolean("useCustomUDID",false));
						} else {
							storage = new NetworkStorage(jsonObject);
						}
					}
				} catch (JSONException e) {
					CoreLog.e("ElteNix", "", e);
				}

				// The callback never gets null: an empty reply or a parse failure yields a default
				// NetworkStorage.
				if (storage == null)
					storage = new NetworkStorage();

				if(callback != null){
					callback.onReceived(storage);
				}
			}
		})).execute(wwwRequest);
	}
	
	public static void sendStorages(final Context context, final NetworkStorage networkStorage, final ArrayList<MetricsStorage> metricsStorages){

		// Without a worker URL there is nowhere to send, so the batches are kept for a later
		// attempt.
		if (networkStorage == null || networkStorage.getWorker().length() == 0) {
			CoreLog.i(logTag, "Not active node server. Save ...");
			saveStorages(metricsStorages);
			return;
		}

		DeviceUtils.getDeviceIDs(context, new DeviceIdsListener() {

			@Override
			public void onDeviceIds( String udid, String prevUdid) {

				RequestAssistance requestAssistance = new RequestAssistance();
				requestAssistance.setUid(udid);
				requestAssistance.setPrev(prevUdid);
				requestAssistance.setNetworkStorage(networkStorage);
				requestAssistance.setStorages(metricsStorages);
				// The batches are prepared and the position is reset before the first nextStorage
				// call in sendMetricStorage.
				requestAssistance.prepareStorages();
				requestAssistance.resetPosition();

				sendMetricStorage(requestAssistance);
			}
		});
    }
	
	private static void sendMetricStorage( final RequestAssistance requestAssistance) {
	
		// A null from nextStorage means the queue is used up, which ends the send chain without
		// any callback.
		final MetricsStorage metricsStorage = requestAssistance.nextStorage();
		final NetworkStorage networkStorage = requestAssistance.getNetworkStorage();
		if (metricsStorage != null) {
		    
		    final boolean isUseCUID = networkStorage.isUseCustomUDID();

			String post = metricsStorage.toJSON().toString();
			
			Request request = new Request(networkStorage.getWorker() + "/core");
            request.addParameter("id", SDKClient.getInstance().getApplicationKey());
			request.addParameter("uid", requestAssistance.getUid());
			request.addParameter("prev", requestAssistance.getPrev());

			//custom UDID
			if(isUseCUID){
			    request.addParameter("cuid", metricsStorage.getUserId());
			    request.addParameter("pcuid", metricsStorage.getPrevUserId());
			}
			
			request.setNeedSigned(true);
			request.setPostData(post.getBytes());
			
			
			CoreAsyncTask task = new CoreAsyncTask(new OnRequestSend() {

				@Override
				public void OnSend(Response response) {
					// Only 200 counts as success. The next send starts from inside this callback,
					// so there is never more than one request in flight.
					if (response.getResponseCode() == 200) {
						CoreLog.i("ElteNix", "Metric storage has been send successfully");

						sendMetricStorage(requestAssistance);
					} else {
						// метрики не отправились
						// добавляем неотправленную метрику и загружаем все метрики для вставки в начало
						ArrayList<MetricsStorage> metricsStorages = requestAssistance.getStorages();
						// The failed batch is put at index 0 so that it stays ahead of the others
						// when they are restored.
						metricsStorages.add(0, metricsStorage);
						saveStorages(metricsStorages);
					}
				}
			});
			task.execute(request);
		}
	}
	
    private static void saveStorages(ArrayList<MetricsStorage> metricsStorages){
		SDKClient.getInstance().getUsersStorages().restoreMetrics(metricsStorages);
	}
}
