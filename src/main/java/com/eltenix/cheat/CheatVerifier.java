/*
 * Checks in-app purchase receipts against a server and exposes clock and installer checks. Both
 * receipt paths first confirm that the core SDK class can be loaded. They then wrap receipt,
 * signature and public key into a ReceiptPayload, post it as JSON to the main server's /web
 * endpoint, and run the request on a RequestTask. The async path passes the parsed VerifyStatus to
 * a listener when the task completes, while the blocking path waits on the task and parses the
 * reply itself. Time checks are forwarded to the TimeChecker singleton.
 */
package com.eltenix.cheat;

import android.util.Log;

import com.eltenix.cheat.model.ReceiptPayload;
import com.eltenix.cheat.consts.VerifyStatus;
import com.eltenix.cheat.identity.TimeChecker;
import com.eltenix.cheat.identity.UdidProvider;
import com.eltenix.cheat.listener.OnTimeVerifyListener;
import com.eltenix.cheat.listener.OnVerifyListener;
import com.eltenix.cheat.network.RequestTask;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.AppUtils;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CheatVerifier {
    /**
     * Created on the first getInstance call and then shared by every later caller in the process.
     */
    private static CheatVerifier instance;

    public static CheatVerifier getInstance() {
        if (instance == null) {
            instance = new CheatVerifier();
        }
        return instance;
    }

    private CheatVerifier(){}

    /**
     * Returns without ever calling the listener when the core SDK is missing. Otherwise the
     * listener fires later, on the main thread, and only if the server answers with code 200 and a
     * JSON body.
     */
    public void verifyPaymentAsync(String receipt, String signature, String publicKey, OnVerifyListener onVerifyListener) {
        if(!isSdkPresent()){
            return;
        }

        ReceiptPayload receiptPayload = new ReceiptPayload(receipt, signature, publicKey);
        Request request = buildRequest(receiptPayload);

        RequestTask asyncTask = createTask(onVerifyListener);
        asyncTask.execute(request);
    }

    /**
     * Blocks the calling thread until the background request finishes. Unlike the async path, the
     * response code is not checked here and the body is parsed whatever it is. An empty body from
     * a failed request throws a JSONException and yields InternalError, while a reply such as
     * {"status":1} yields Invalid.
     */
    public VerifyStatus verifyPayment(String receipt, String signature, String publicKey) {
        if(!isSdkPresent()){
            return VerifyStatus.InternalError;
        }

        ReceiptPayload receiptPayload = new ReceiptPayload(receipt, signature, publicKey);
        Request request = buildRequest(receiptPayload);

        RequestTask asyncTask = createTask(null);
        asyncTask.execute(request);

        try {
            Response response = asyncTask.get();
            return parseStatus(new JSONObject(response.getResponseMessage()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return VerifyStatus.InternalError;
    }

    /**
     * The app's key and the device id from UdidProvider go in as query parameters, and the payload
     * JSON becomes the body bytes in the platform default charset.
     */
    private Request buildRequest(ReceiptPayload receiptPayload) {
        Request request = new Request(NetworkConsts.MAIN_SERVER + "/web");
        request.addParameter("f", "check_receipt_v2");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.addParameter("uid", UdidProvider.getUdid(SDKClient.getInstance().getContext()));

        String receiptPayloadString = receiptPayload.toJson().toString();
        request.setPostData(receiptPayloadString.getBytes());
        return request;
    }

    /**
     * A null listener still gives a working task; the blocking path then reads the result only
     * through get().
     */
    private RequestTask createTask(final OnVerifyListener onVerifyListener) {
        return new RequestTask(new OnRequestSend(){

            @Override
            public void OnSend(Response response) {
                try {
                    // Non-200 replies, including the code 0 that RequestTask reports for failed
                    // connections, are dropped without notifying the listener.
                    if (response.getResponseCode() == 200) {
                        JSONObject result = new JSONObject(response.getResponseMessage());

                        if (onVerifyListener != null) {
                            onVerifyListener.onVerify(parseStatus(result));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isSdkPresent() {
        if (!isMainSdkFound()) {
            return false;
        }

        return true;
    }

    /**
     * Probes for the core SDK's entry class by reflection. When the class cannot be loaded it logs
     * an error and returns false, which makes both verify methods stop early.
     */
    public boolean isMainSdkFound() {
        try {
            Class.forName("com.eltenix.core.ElteNix");
        } catch (ClassNotFoundException e) {
            Log.e("ElteNix Cheat", "Main sdk does not found. Please, add it and try again");
            return false;
        }

        return true;
    }

    /**
     * Maps status 0 to Valid, 1 to Invalid and 2 to ServerError. A missing status field defaults
     * to 3, so, like any other value, it becomes InternalError.
     */
    public VerifyStatus parseStatus(JSONObject result) {
        int status = result.optInt("status", 3);

        switch (status) {
            case 0:
                return VerifyStatus.Valid;
            case 1:
                return VerifyStatus.Invalid;
            case 2:
                return VerifyStatus.ServerError;
            default:
                return VerifyStatus.InternalError;
        }
    }

    public void verifyTime(OnTimeVerifyListener onTimeVerifyListener) {
        TimeChecker.getInstance().verifyTime(onTimeVerifyListener);
    }

    /**
     * The installation source needs SDKClient's Context, so before initialization this logs the
     * not-initialized message and returns null.
     */
    public String getInstallerPackage() {
        SDKClient sdkClient = SDKClient.getInstance();
        if (sdkClient.isInitialized()) {
            return AppUtils.getInstallationSource(SDKClient.getInstance().getContext());
        }
        CoreLog.notInitializedMessage();
        return null;
    }
}
