/*
 * Collects in-game purchase records in one flat list. The constructor adds a single record,
 * addEntry appends all records of another metric, and size returns the record count. toJSON writes
 * each record as an object with its id, type, amount, price, currency and timestamp inside an
 * entries array.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class aggregate in-game purchase entries
 * 
 */
public final class InGamePurchaseMetric extends
		AggregatedMetric<InGamePurchaseMetric> {
	private CopyOnWriteArrayList<InGamePurchaseData> purchaseDatas;
	/**
	 * Raw, unencoded id passed to this constructor; merging other metrics never changes it.
	 */
	private String purchaseId;
	public static final String PURCHASE_ID_KEY = "purchaseId";
	public static final String PURCHASE_TYPE_KEY = "purchaseType";
	public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
	public static final String PURCHASE_PRICE_KEY = "purchasePrice";
	public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";

	public InGamePurchaseMetric(String purchaseId, String purchaseType,
			int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
		super("In Game Purchase", "ip");
		this.purchaseId = purchaseId;
		this.purchaseDatas = new CopyOnWriteArrayList<InGamePurchaseData>();
		this.purchaseDatas.add(new InGamePurchaseData(purchaseId, purchaseType,
				purchaseAmount, purchasePrice, purchasePriceCurrency));
	}

	@Override
	public int size() {
		return this.purchaseDatas.size();
	}

	@Override
	public boolean addEntry(InGamePurchaseMetric m) {
		if (m != null) {
			// Appends the other metric's records, in their list order, after this metric's own
			// records; the other metric's purchaseId field is not used.
			this.purchaseDatas.addAll(m.purchaseDatas);
			return true;
		}
		return false;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			JSONArray entries = new JSONArray();
			for (InGamePurchaseData purchase : this.purchaseDatas) {
				JSONObject jCurrency = new JSONObject();
				jCurrency.put(PURCHASE_ID_KEY, purchase.getPurchaseId());
				jCurrency.put(PURCHASE_AMOUNT_KEY, purchase.getPurchaseAmount());
				jCurrency.put(PURCHASE_PRICE_CURRENCY_KEY, purchase.getPurchasePriceCurrency());
				jCurrency.put(PURCHASE_PRICE_KEY, purchase.getPurchasePrice());
				jCurrency.put(PURCHASE_TYPE_KEY, purchase.getPurchaseType());
				jCurrency.put("timestamp", purchase.getTimestamp());
				entries.put(jCurrency);
			}
			// The entries are attached only after every record is written, so a JSONException,
			// such as one from a NaN price, returns an empty object.
			result.put("entries", entries);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getPurchaseId() {
		return purchaseId;
	}
}
