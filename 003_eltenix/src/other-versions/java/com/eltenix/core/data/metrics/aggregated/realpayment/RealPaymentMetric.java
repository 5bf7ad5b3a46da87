/*
 * Groups real payments by a caller-given name, and each name maps to a list of payment records. A
 * metric starts with one name and one payment. addEntry merges another metric's lists into this
 * one, size counts payments across all names, and toJSON turns the map into an array of name
 * objects, each holding its payments.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {
	/**
	 * This class aggregate real-payments with the same names
	 */
	private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName;

	public RealPaymentMetric(String name, String paymentId, float inAppPrice,
			String inAppCurrencyISOCode) {
		super("Real payment", "rp");
		this.paymentsByName = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
		this.paymentsByName.put(name, new CopyOnWriteArrayList<RealPaymentData>());
		this.paymentsByName.get(name).add(new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode));
	}

	@Override
	public boolean addEntry(RealPaymentMetric m) {
		if (m != null) {
			Iterator<Entry<String, CopyOnWriteArrayList<RealPaymentData>>> iter = m.paymentsByName.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, CopyOnWriteArrayList<RealPaymentData>> entry = iter.next();
				String name = entry.getKey();
				// A name seen for the first time gets a fresh list, while a known name is appended
				// to; for example {gold:[a]} merged with {gold:[b], gems:[c]} gives {gold:[a,b],
				// gems:[c]} and a size of 3.
				if (this.paymentsByName.get(name) == null) {
					this.paymentsByName.put(name, new CopyOnWriteArrayList<RealPaymentData>());
				}
				this.paymentsByName.get(name).addAll(entry.getValue());
			}
		}
		// True only when a non-null argument was merged.
		return m != null;
	}

	@Override
	public int size() {
		int size = 0;
		for (CopyOnWriteArrayList<RealPaymentData> list : this.paymentsByName.values())
			size += list.size();
		return size;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			JSONArray entries = new JSONArray();
			for (Entry<String, CopyOnWriteArrayList<RealPaymentData>> entry : this.paymentsByName.entrySet()) {
				JSONObject jEntry = new JSONObject();
				// Names are kept raw in the map and URL-encoded only here, whereas the id and
				// currency were already encoded inside RealPaymentData.
				jEntry.put("name", URLEncoder.encode(entry.getKey(), "UTF-8"));
				JSONArray payments = new JSONArray();
				for (RealPaymentData rpd : entry.getValue()) {
					JSONObject jPayment = new JSONObject();
					jPayment.put("orderId", rpd.getPaymentId());
					jPayment.put("price", rpd.getInAppPrice());
					jPayment.put("currencyCode", rpd.getInAppCurrencyISOCode());
					jPayment.put("timestamp", rpd.getTimestamp());
					payments.put(jPayment);
				}
				jEntry.put("entries", payments);
				entries.put(jEntry);
			}
			// The array is attached last, so any exception above, such as a NaN price rejected by
			// put, leaves the caller an empty object.
			result.put("entries", entries);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
