/*
 * Keeps the user profile as a key-value map plus a list of changed keys, and applies set, remove,
 * append, union, increment and clear operations to it. Each mutating call records its keys in
 * changedKeys. getPeopleMetric then reads the current values of those keys, writes a null marker
 * for absent ones, and clears the list. Set, append and union skip keys excluded by the SDK's
 * NetworkStorage, while only set type-checks the keys listed in userDataKeys.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.PeopleAggregatedMetric;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerPreferences implements Serializable {
	private static final long serialVersionUID = 0L;

	/**
	 * Index-aligned with defaultValues and with the case numbers in isValueOfType, so adding a key
	 * means updating all three.
	 */
	private static final String[] userDataKeys = {"name", "email", "phone", "photo", "age", "gender", "cheater"};
	/**
	 * Used only to name the expected type in a log line, e.g. 'Integer' for age or 'Boolean' for
	 * cheater.
	 */
	private static final Object[] defaultValues = {"", "", "", "", 0, Gender.Unknown, false};
	private ConcurrentHashMap<String, Object> userData;
	/**
	 * Keys changed since the last getPeopleMetric; duplicates are allowed and collapse into one
	 * entry when the metric map is built.
	 */
	private CopyOnWriteArrayList<String> changedKeys;

    public PlayerPreferences() {
        userData = new ConcurrentHashMap<String, Object>();
        changedKeys = new CopyOnWriteArrayList<String>();
    }

	/**
	 * Ready means at least one change is waiting to be sent.
	 */
	public boolean isReady() {
        return changedKeys.size() > 0;
    }

	void setValues(final Map<String, Object> data) {
        boolean wasChanged = false;

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

			// Each failed check skips only that entry, and the empty-key check runs before the
			// value is typed.
			if (!isNonEmptyKey(key)) continue;
            if (!isValidValue(key, value)) continue;
            if (isIgnoredKey(key)) continue;

			if (value instanceof Gender) {
				// Gender is stored as its reason code rather than the enum, so the metric carries
				// that code.
				userData.put(key, ((Gender) value).getReasonCode());
			} else if (value == null) {
				// ConcurrentHashMap rejects null; a null value removes the key, which is then sent
				// as the null marker, as removeKeys does.
				userData.remove(key);
			} else {
				userData.put(key, value);
			}
			
			// The key is recorded even when the value did not change, so repeating a set still
			// sends it.
			changedKeys.add(key);
			wasChanged = true;
			CoreLog.d("ElteNix", "\tSet '" + key + "' with value '" + value + "'");
        }

        if (wasChanged) CoreLog.i("ElteNix", "User data was set successfully");
	}

	/**
	 * Returns null both for keys never set and for removed keys.
	 */
	Object getValue(String key) {
        return userData.get(key);
    }

	void removeKeys(final List<String> keys) {
		boolean wasChanged = false;
        for (String key : keys) {
            if (!isNonEmptyKey(key)) continue;

			// Removed keys stay in changedKeys, so the change metric sends them as
			// "[eltenix_null]".
			userData.remove(key);
			changedKeys.add(key);
			wasChanged = true;
        }

        if (wasChanged) CoreLog.i("ElteNix", "User data was successfully removed from user profile");
	}

	void clearAll() {
		// The cheater flag survives clearAll: it is read before clearing, written back, and added
		// in its own metric after the clearing one.
		Object cheater = userData.get("cheater");
        // The PeopleAggregatedMetric with null data is queued only when there was data to clear.
        if (userData.size() > 0)
            SDKClient.getInstance().addMetric(new PeopleAggregatedMetric(null));

        userData.clear();
        changedKeys.clear();

		if (cheater != null) {
			userData.put("cheater", cheater);
			changedKeys.add("cheater");
			SDKClient.getInstance().addMetric(getPeopleMetric());
		}

        CoreLog.i("ElteNix", "All user data was successfully cleared");
	}

	/**
	 * Unlike setValues, no type check runs here, so an unset listed key such as 'age' can become a
	 * list.
	 */
	public void appendValues(final Map<String, Object> data) {
        boolean wasAppend = false;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (!isNonEmptyKey(key)) continue;
            if (isIgnoredKey(key)) continue;

            Object oldVal = userData.get(key);
            // A missing key starts as an empty ArrayList, so appending to a new key creates a
            // list.
            if (oldVal == null) {
                oldVal = new ArrayList<Object>();
                userData.put(key, oldVal);
            }

            // An existing value that is not a Collection is left as it is, and the key is not
            // marked changed.
            if (!(oldVal instanceof Collection)) {
                CoreLog.i("ElteNix", "Type mismatch. The value of property to append with must be Collection.");
                continue;
            }

            try {
                // A Collection value is flattened into the list; any other value is added as one
                // element. A Collection stored by setValues may not accept additions, and that
                // exception is only logged.
                if (value instanceof Collection) {
                    ((Collection) oldVal).addAll((Collection) value);
                } else {
                    ((Collection) oldVal).add(value);
                }
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }

            // Reached even after a caught add failure, so the key is marked changed although its
            // value may not have changed.
            wasAppend = true;
            changedKeys.add(key);
        }

        if (wasAppend) CoreLog.i("ElteNix", "User data was appended successfully");
    }

	void unionValues(final Map<String, Object> data) {

        // Returns at once for a null map.
        if (data == null) return;

        boolean wasChanged = false;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (key.isEmpty()) continue;
            if (isIgnoredKey(key)) continue;

            Object oldVal = userData.get(key);

            // A new key gets a fresh ArrayList copy, so the caller's collection is never stored;
            // duplicates are filtered only against existing values, so [1,1] into an absent key
            // stores [1,1].
            if (oldVal == null) {
                if (value instanceof Collection) userData.put(key, new ArrayList<Object>((Collection) value));
                else {
                    userData.put(key, new ArrayList<Object>(Collections.singletonList(value)));
                }
                wasChanged = true;
                changedKeys.add(key);
            } else {
                if (oldVal instanceof Collection) {
                    if (value instanceof Collection) {
                        for (Object val : (Collection) value) {
                            // A value is added only if equals finds no match, and the key is
                            // marked changed only when something was added; e.g. [1,2] union
                            // [2,3,3] gives [1,2,3].
                            if (!((Collection) oldVal).contains(val)) {
                                ((Collection) oldVal).add(val);
                                changedKeys.add(key);
                                wasChanged = true;
                            }
                        }
                    } else {
                        if (!((Collection) oldVal).contains(value)) {
                            ((Collection) oldVal).add(value);
                            changedKeys.add(key);
                            wasChanged = true;
                        }
                    }
                } else CoreLog.i("ElteNix", "Type mismatch. The value of property to union with must be Collection.");
            }
        }

        if (wasChanged) CoreLog.i("ElteNix", "User data was union successfully");
    }

	void incrementValues(final Map<String, Number> data) {
        int wasChanged = 0;
        for (Map.Entry<String, Number> entry : data.entrySet()) {
            String key = entry.getKey();
            if (!isNonEmptyKey(key)) continue;
            Number numb = entry.getValue();

            // A null amount is logged and skipped, leaving the stored value as it was.
            if (numb == null) {
                CoreLog.i("ElteNix", "Increment value can't be null");
                continue;
            }

            Object oldVal = userData.get(key);
            // A missing key counts as 0, so incrementing an absent key by 5 stores 5.
            if (oldVal == null) {
                oldVal = 0;
            } else {
                if (!(oldVal instanceof Number)) {
                    CoreLog.i("ElteNix", "The property value you want to increment is not a Number.");
                    continue;
                }
            }

            // The stored type follows addNumbers, e.g. Integer 3 plus Double 1.5 is stored as
            // Double 4.5.
            oldVal = addNumbers(oldVal, numb);
            userData.put(key, oldVal);
            changedKeys.add(key);
            wasChanged++;
            CoreLog.d("ElteNix", "\tnew value '" + key + "' is " + oldVal);
        }

        if (wasChanged > 0) CoreLog.i("ElteNix", "User data was successfully incremented");
    }

	/**
	 * Uses the widest operand type in the order Double, Float, Long, then int; any other Number,
	 * such as a BigDecimal, goes through intValue and is truncated, and int sums wrap, e.g.
	 * Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
	 */
	public Object addNumbers(Object operand1, Object operand2) {
        if ((operand1 instanceof Number) && (operand2 instanceof Number)) {
            if (operand1 instanceof Double || operand2 instanceof Double)
                return ((Number) operand1).doubleValue() + ((Number) operand2).doubleValue();
            if (operand1 instanceof Float || operand2 instanceof Float)
                return ((Number) operand1).floatValue() + ((Number) operand2).floatValue();
            if (operand1 instanceof Long || operand2 instanceof Long)
                return ((Number) operand1).longValue() + ((Number) operand2).longValue();
            return ((Number) operand1).intValue() + ((Number) operand2).intValue();
        } else {
            CoreLog.e("ElteNix", "invalid operands for mathematical operator [+]");
        }

        // Returned unchanged when either operand is not a Number.
        return operand1;
    }

	public PeopleAggregatedMetric getPeopleMetric() {
		// Returns null when nothing changed, so callers must check before adding the metric.
		if (changedKeys.size() <= 0) return null;
		HashMap<String, Object> toSend = new HashMap<String, Object>();

		for (String key : changedKeys) {
			// Removed keys are sent as the "[eltenix_null]" marker, because a HashMap value of
			// null would not show the deletion.
			toSend.put(key, userData.get(key) == null ? "[eltenix_null]" : userData.get(key));
		}

		PeopleAggregatedMetric metric = new PeopleAggregatedMetric(toSend);
		// Clearing after building sends each change once; later calls return null until something
		// changes again.
		changedKeys.clear();
        return metric;
	}

	// Private
    private boolean isIgnoredKey(String key) {
        // Before the SDK network storage arrives, the default one excludes no key.
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        if (networkStorage.isProfileKeyExcluded(key)) {
            CoreLog.i("ElteNix", "Key '" + key + "' was ignored");
            return true;
        }
        return false;
    }

    private boolean isNonEmptyKey(String key) {
        if (key.length() == 0) {
            CoreLog.i("ElteNix", "Key can't be empty");
            return false;
        }
        return true;
    }

    private boolean isValidValue(String key, Object value) {
        // Listed keys match case-insensitively, so 'Age' is checked like 'age'; keys not in the
        // list accept any value.
        for (int index = 0; index < userDataKeys.length; index++) {
            if (!userDataKeys[index].equalsIgnoreCase(key)) continue;
            // A null value fails every instanceof, so a listed key cannot be removed through
            // setValues, while other keys with null are removed.
            if (!isValueOfType(value, index)) {
                CoreLog.i("ElteNix", "Key '" + key + "' must be a '" + defaultValues[index].getClass().getSimpleName() + "' type");
                return false;
            }
        }
        return true;
    }

    private boolean isValueOfType(Object value, int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
                return value instanceof String;
            case 4:
                // Age must be exactly an Integer; a Long or Double age is rejected.
                return value instanceof Integer;
            case 5:
                return value instanceof Gender;
            case 6:
                return value instanceof Boolean;
            default:
                return true;
        }
    }
}
