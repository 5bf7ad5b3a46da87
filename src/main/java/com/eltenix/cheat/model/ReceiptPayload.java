package com.eltenix.cheat.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase receipt with its signature and the key to check it with, as the server takes it.
 */
public class ReceiptPayload {
    private final String receipt;
    private final String signature;
    private final String publicKey;

    public ReceiptPayload(String receipt, String signature, String publicKey) {
        this.receipt = receipt;
        this.signature = signature;
        this.publicKey = publicKey;
    }

    /**
     * A null field is left out, since JSONObject.put with a null value removes the key.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", receipt);
            json.put("signature", signature);
            json.put("publicKey", publicKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
