/*
 * Aggregates real-payment records under a name key, with each name mapping to a list of
 * RealPaymentData. The constructor seeds one name with one payment. addEntry folds another
 * metric's lists into this one, addRecordParameter stamps a parameter on every stored payment,
 * size counts payments across all names, and toJSON nests them as name groups holding payment
 * objects. All these methods share the one map, which the shown code only grows and never prunes.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.TextEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {

    /**
     * The lists are CopyOnWriteArrayList, so their iterators walk a snapshot and do not throw if a
     * payment is appended during iteration.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName;

    public RealPaymentMetric(String name, String paymentId,
                             float inAppPrice, String inAppCurrencyISOCode) {
        super("Real payment", "rp");

        paymentsByName = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
        paymentsByName.put(name, new CopyOnWriteArrayList<RealPaymentData>());
        paymentsByName.get(name).add(new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode));
    }

    @Override
    public boolean addEntry(RealPaymentMetric obj) {
        if (obj != null) {
            Iterator<Entry<String, CopyOnWriteArrayList<RealPaymentData>>> i = obj.paymentsByName.entrySet().iterator();
            while (i.hasNext()) {
                Entry<String, CopyOnWriteArrayList<RealPaymentData>> e = i.next();
                String name = e.getKey();
                // A name that is missing here starts a new list, and an existing name gets the
                // incoming payments appended after its own, so duplicates are kept. Example: this
                // holds A:[p1] and obj holds A:[p2], B:[p3]; afterwards this holds A:[p1,p2],
                // B:[p3]. The method returns false in every case.
                if (paymentsByName.get(name) == null) {
                    paymentsByName.put(name, new CopyOnWriteArrayList<RealPaymentData>());
                }
                paymentsByName.get(name).addAll(e.getValue());
            }
        }
        return false;
    }

    @Override
    public void addRecordParameter(final String key, final Object value) {

        // Only payments present at this moment get the parameter; payments merged in later through
        // addEntry do not.
        Iterator<Entry<String, CopyOnWriteArrayList<RealPaymentData>>> i = paymentsByName.entrySet().iterator();
        while (i.hasNext()) {
            Iterator<RealPaymentData> j = i.next().getValue().iterator();
            while (j.hasNext()) {
                RealPaymentData d = j.next();
                d.addRecordParameter(key, value);
            }
        }
    }

    @Override
    public int size() {
        // Sums the list sizes across names, e.g. A with 2 payments and B with 1 gives 3.
        int size = 0;
        Iterator<CopyOnWriteArrayList<RealPaymentData>> i = paymentsByName.values().iterator();
        while (i.hasNext()) {
            size += i.next().size();
        }
        return size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            // Produces {"entries":[{"name":...,
            // "entries":[{"orderId","price","currencyCode","timestamp", plus record parameters via
            // putDataProperties}]}]}. On an exception the trace is printed and the object built so
            // far is returned, which lacks the top-level "entries" key if the failure came before
            // it was set.
            Iterator<Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>>> paymentsListIterator = paymentsByName.entrySet().iterator();
            while (paymentsListIterator.hasNext()) {
                JSONObject entry = new JSONObject();
                Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> e = paymentsListIterator.next();
                entry.put("name", TextEncoder.encode(e.getKey(), "UTF-8"));
                JSONArray payments = new JSONArray();
                Iterator<RealPaymentData> payment = e.getValue().iterator();
                while (payment.hasNext()) {
                    JSONObject p = new JSONObject();
                    RealPaymentData data = payment.next();
                    p.put("orderId", data.getPaymentId());
                    p.put("price", data.getInAppPrice());
                    p.put("currencyCode", data.getInAppCurrencyISOCode());
                    p.put("timestamp", data.getTimestamp());
                    putDataProperties(p, data.getRecordParameters());
                    payments.put(p);
                }
                entry.put("entries", payments);
                entries.put(entry);
            }
            json.put("entries", entries);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
