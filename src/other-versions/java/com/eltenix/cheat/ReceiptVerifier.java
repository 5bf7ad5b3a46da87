/*
 * Sends purchase receipts to a remote server for checking and maps the server's numeric reply to a
 * VerifyStatus. Both verify paths share one pipeline: a ReceiptCheckMetric becomes a JSON POST
 * body, buildRequest adds the app key and device id, and a ReceiptVerifyTask runs it. The async
 * path hands the result to a listener, while the sync path blocks on the task and parses the reply
 * itself. The static helpers keep metrics in a local "MetricsSender" list: storeOrSendMetric
 * appends to it, and sendSavedMetrics later drains it into the SDK client.
 */
package com.eltenix.cheat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.eltenix.cheat.consts.VerifyStatus;
import com.eltenix.cheat.listener.OnVerifyListener;
import com.eltenix.cheat.metrics.ReceiptCheckMetric;
import com.eltenix.cheat.network.ReceiptVerifyTask;
import com.eltenix.cheat.utils.DeviceIdUtils;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorage;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for receipt checks against the ElteNix server. Both verify methods do nothing
 * useful unless the main SDK classes are on the classpath.
 */
public class ReceiptVerifier {

	/**
	 * The single shared instance, created by getInstance on its first call and returned unchanged
	 * after that.
	 */
	private static ReceiptVerifier sInstance;

	private ReceiptVerifier() {
	}

	public static ReceiptVerifier getInstance() {
		if (sInstance == null) {
			sInstance = new ReceiptVerifier();
		}
		return sInstance;
	}

	/**
	 * Send data of purchase for verification
	 * 
	 * @param receipt
	 *            - purchase receipt
	 * @param signature
	 *            - receipt signature
	 * @param publicKey
	 *            - public key used for verification
	 * @param onVerifyListener
	 *            {@code OnVerifyListener} which will be notified when
	 *            verification status will be received
	 */
	public final void verifyReceiptAsync(String receipt, String signature,
			String publicKey, OnVerifyListener onVerifyListener) {
		// When the core class is absent the listener is never called, so callers get no result at
		// all.
		if (!isSdkPresent()) {
			return;
		}

		ReceiptCheckMetric receiptMetric = new ReceiptCheckMetric(receipt,
				signature, publicKey);
		Request request = buildRequest(receiptMetric);
		// The listener is captured by the task callback, which calls it only on an HTTP 200 reply.
		ReceiptVerifyTask task = createVerifyTask(onVerifyListener);
		task.execute(request);
	}

	/**
	 * Send data of purchase for verification
	 * 
	 * @param receipt
	 *            - purchase receipt
	 * @param signature
	 *            - receipt signature
	 * @param publicKey
	 *            - public key used for verification
	 * @return {@code VerifyStatus}
	 */
	public final VerifyStatus verifyReceipt(String receipt, String signature,
			String publicKey) {
		if (!isSdkPresent()) {
			return VerifyStatus.InternalError;
		}

		ReceiptCheckMetric receiptMetric = new ReceiptCheckMetric(receipt,
				signature, publicKey);
		Request request = buildRequest(receiptMetric);
		// No listener is needed here because the result is read back through get() below.
		ReceiptVerifyTask task = createVerifyTask(null);
		task.execute(request);
		try {
			// get() blocks the caller until the task finishes. The body is parsed whatever the
			// response code is, so a non-JSON body, an interruption or a task failure all end in
			// the catch and give InternalError.
			Response response = task.get();
			JSONObject mi = new JSONObject(response.getResponseMessage());
			VerifyStatus status = parseStatus(mi);

			return status;
		} catch (Exception ie) {
			ie.printStackTrace();
			return VerifyStatus.InternalError;
		}
	}

	private static Request buildRequest(ReceiptCheckMetric receiptMetric) {
		// "f" selects the server function, "id" carries the application key and "uid" the device
		// id, while the receipt data travels as the POST body.
		Request request = new Request(NetworkConsts.MAIN_SERVER + "/web");
		request.addParameter("f", "check_receipt_v2");
		request.addParameter("id", SDKClient.getInstance().getApplicationKey());
		request.addParameter("uid", DeviceIdUtils.getDeviceId(SDKClient.getInstance()
				.getContext()));

		JSONObject data = receiptMetric.toJson();

		String dt = data.toString();
		// getBytes() with no argument encodes using the platform default charset.
		byte[] byteData = dt.getBytes();

		request.setPostData(byteData);
		return request;
	}

	private ReceiptVerifyTask createVerifyTask(
			final OnVerifyListener onVerifyListener) {
		ReceiptVerifyTask task = new ReceiptVerifyTask(new OnRequestSend() {
			@Override
			public void OnSend(Response response) {
				try {
					// Non-200 replies and unparseable bodies are dropped silently, and the
					// listener is not notified in either case.
					if (response.getResponseCode() == 200) {
						JSONObject mi = new JSONObject(
								response.getResponseMessage());
						if (onVerifyListener != null)
							onVerifyListener.onVerify(parseStatus(mi));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return task;
	}

	private boolean isSdkPresent() {
		if (!isMainSdkPresent()) {
			return false;
		}
		return true;
	}

	/**
	 * Probes by class name, so the check works without a compile-time reference to that class.
	 */
	private static boolean isMainSdkPresent() {
		try {
			Class.forName("com.eltenix.core.ElteNix");
		} catch (ClassNotFoundException e) {
			Log.e("ElteNix Cheat",
					"Main sdk does not found. Please, add it and try again");
			return false;
		}

		return true;
	}

    public static VerifyStatus parseStatus(JSONObject mi) {
    	// Missing or unknown codes fall back to InternalError. For example, {"status":2} gives
    	// ServerError, and {} reads as 3, giving InternalError.
    	switch (mi.optInt("status", 3)) {
		case 0:
			return VerifyStatus.Valid;
		case 1:
			return VerifyStatus.Invalid;
		case 2:
			return VerifyStatus.ServerError;
		case 3:
			return VerifyStatus.InternalError;
		default:
			return VerifyStatus.InternalError;
		}
    }
    
    public static int getMobileNetworkCode(Context context) {
        // Returns 0 when READ_PHONE_STATE is not granted or the operator string fails to parse,
        // such as an empty string. Otherwise the whole string becomes one integer, so "310260"
        // gives 310260.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int mcc = 0;
            try {
                    mcc = Integer.parseInt(telephonyManager.getNetworkOperator());
            } catch (Exception ex) {
            }
            return mcc;
        }
        return 0;
    }
    
    public static boolean isAirPresent() {
    	boolean result = false;
    	try {
			// True only if this class can be loaded. Any exception, not just
			// ClassNotFoundException, yields false.
			Class.forName("com.adobe.fre.FREContext");
			return true;
		} catch (Exception e) {}
    	
        return result;
    }
    
	@SuppressWarnings("unchecked")
	public static void sendSavedMetrics(Context context) {
    	// While user storage is null, saved metrics stay untouched in storage until a later call.
    	if (SDKClient.getInstance().getUsersStorages() == null) return;

    	ArrayList<Metric> metrics = (ArrayList<Metric>) IOUtils.loadStorage(context, ArrayList.class, "MetricsSender");
    	if (metrics.size() > 0) {
    		// The storage is emptied before the loop, so metrics re-stored during it are kept.
    		IOUtils.saveStorage(context, new ArrayList<Metric>(), "MetricsSender");
    		for (Metric metric : metrics) {
	    		try {
	    			SDKClient sdkClient = SDKClient.getInstance();
	    			// Each metric is re-checked. If the client is still not ready,
	    			// storeOrSendMetric either sends it or puts it back into storage.
	    			if (sdkClient.getContext() == null || sdkClient.getUsersStorages() == null) {
	    				storeOrSendMetric(context, metric);
	    			} else {
	    				sdkClient.addMetric(sdkClient.getUsersStorages().getCurrentUser(), metric);
	    			}
	           	} catch (Exception e) {
	           		e.printStackTrace();
	        	}
    		}


			// Buffered events are flushed once, after every drained metric has been added.
			SDKClient.getInstance().sendBufferedEvents();
    	}
	}
    
    @SuppressWarnings("unchecked")
	public static void storeOrSendMetric(Context context, Metric metric) {
		SDKClient sdkClient = SDKClient.getInstance();
		UsersStorage usersStorage = sdkClient.getUsersStorages();
		// Only "pt" metrics with initialized user storage are sent at once. Every other metric
		// goes through a load, append and save of the stored list, so earlier entries are kept.
		if (usersStorage != null && usersStorage.isInitialized() && metric.getMetricCode().equals("pt")) {
			sdkClient.addMetric(usersStorage.getCurrentUser(), metric);
			sdkClient.sendBufferedEvents();
		} else {
			ArrayList<Metric> metrics = (ArrayList<Metric>) IOUtils.loadStorage(context, ArrayList.class, "MetricsSender");
			metrics.add(metric);
			IOUtils.saveStorage(context, metrics, "MetricsSender");
		}
    }
}
