/*
 * Collects in-game purchases into one metric. Each constructor call wraps a single
 * InGamePurchaseData tagged with the current session id, and addEntry folds other metrics' entries
 * into this one. Record parameters are pushed down to every held entry, and toJSON emits all
 * entries as an array under "entries". The list is copy-on-write, so the loops here walk a
 * snapshot and do not fail if addEntry runs at the same time.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InGamePurchaseMetric extends AggregatedMetric<InGamePurchaseMetric>
{
    private static final long serialVersionUID = 1L;

    public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
    public static final String PURCHASE_PRICE_KEY = "purchasePrice";
    public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";
    public static final String PURCHASE_TYPE_KEY = "purchaseType";
    public static final String PURCHASE_ID_KEY = "purchaseId";

    /**
     * This is kept raw, exactly as passed to the constructor, while the stored entry holds the
     * URL-encoded form. Merging other metrics never changes this value.
     */
    private String purchaseId;
    private CopyOnWriteArrayList<InGamePurchaseData> entries;

    public InGamePurchaseMetric(String purchaseId, String purchaseType,
                                int purchaseAmount, float purchasePrice,
                                String purchasePriceCurrency) {
        super("In Game Purchase", "ip");
        this.purchaseId = purchaseId;
        InGamePurchaseData data = new InGamePurchaseData(purchaseId, purchaseType, purchaseAmount, purchasePrice, purchasePriceCurrency);
        // The session id is read through the SDKClient singleton, so the client and its user
        // storages must already exist when a purchase metric is created.
        data.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
        this.entries = new CopyOnWriteArrayList<>();
        entries.add(data);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean addEntry(InGamePurchaseMetric newValue)
    {
        // A null argument is rejected. Otherwise every entry of the other metric is appended, so
        // merging a metric holding 1 entry into one holding 2 gives a size of 3.
        if (newValue == null)
            return false;
        entries.addAll(newValue.entries);
        return true;
    }

    @Override
    public void addRecordParameter(String key, Object value)
    {
        // Only the entries present now get the parameter. Entries added later by addEntry keep
        // whatever parameters they already carry.
        for (InGamePurchaseData data : entries)
            data.addRecordParameter(key, value);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (InGamePurchaseData data : entries) {
                JSONObject jsonData = new JSONObject();
                jsonData.put(InGamePurchaseMetric.PURCHASE_ID_KEY, data.getPurchaseId());
                jsonData.put(InGamePurchaseMetric.PURCHASE_AMOUNT_KEY, data.getPurchaseAmount());
                jsonData.put(InGamePurchaseMetric.PURCHASE_PRICE_CURRENCY_KEY, data.getPurchasePriceCurrency());
                jsonData.put(InGamePurchaseMetric.PURCHASE_PRICE_KEY, data.getPurchasePrice());
                jsonData.put(InGamePurchaseMetric.PURCHASE_TYPE_KEY, data.getPurchaseType());
                jsonData.put("timestamp", data.getTimestamp());
                putDataProperties(jsonData, data.getRecordParameters());
                jsonArray.put(jsonData);
            }
            // If a JSONException is thrown before this point, the method returns an object without
            // "entries".
            jsonObject.put("entries", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
