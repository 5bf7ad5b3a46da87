/*
 * Holds one in-game purchase as a serializable value. The identifier, type and currency are stored
 * URL-encoded as UTF-8, and amount and price are kept as given. It also records its creation time
 * and a map of extra per-record parameters. The purchase metric creates these objects and reads
 * them back through the getters when it builds JSON.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class InGamePurchaseData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String purchaseId;
    private String purchaseType;
    private int purchaseAmount;
    private float purchasePrice;
    private String purchasePriceCurrency;
    private HashMap<String, Object> recordParameters;
    private long timestamp;

    public InGamePurchaseData(String purchaseId, String purchaseType,
                              int purchaseAmount, float purchasePrice,
                              String purchasePriceCurrency)
    {
        // If any encode call throws, the error is logged and the fields after it, including
        // recordParameters, keep their defaults. The timestamp below is still set because it sits
        // outside the try.
        try {
            this.purchaseId = UrlEncoder.encode(purchaseId, "UTF-8");
            this.purchaseType = UrlEncoder.encode(purchaseType, "UTF-8");
            this.purchaseAmount = purchaseAmount;
            this.purchasePrice = purchasePrice;
            this.purchasePriceCurrency = UrlEncoder.encode(purchasePriceCurrency, "UTF-8");
            this.recordParameters = new HashMap<String, Object>();
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
        timestamp = DeviceUtils.getCurrentUnixTime();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public int getPurchaseAmount() {
        return purchaseAmount;
    }

    public float getPurchasePrice() {
        return purchasePrice;
    }

    public String getPurchasePriceCurrency() {
        return purchasePriceCurrency;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * The lazy creation covers a constructor that failed before it created the map. A repeated key
     * replaces the earlier value.
     */
    public void addRecordParameter(String key, Object value)
    {
        if (recordParameters == null)
            recordParameters = new HashMap<>();
        recordParameters.put(key, value);
    }

    public HashMap<String, Object> getRecordParameters()
    {
        if (recordParameters == null)
            recordParameters = new HashMap<>();
        return recordParameters;
    }
}
