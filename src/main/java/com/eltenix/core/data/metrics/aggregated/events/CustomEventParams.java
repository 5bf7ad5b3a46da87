package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 *     It forms a list of parameters and their values, which is applied to the event.
 * </p>
 * <p>
 *     To create an instance of the class, you must call the default constructor without passing it any arguments.
 * </p>
 * <p>
 *     There is a limit on the total number of parameters which can be applied to one event.
 * </p>
 * <p>
 *     By default this limit is set to 20 parameters.
 * </p>
 */
public final class CustomEventParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = CustomEventParams.class.getSimpleName();
    /**
     * Maximum number of parameters that can be applied to the event during creation.
     */
    private static int maxParamCount = 20;

    private HashMap<String, Number> numbers = new HashMap<>();
    private HashMap<String, String> strings = new HashMap<>();
    private HashMap<String, Long> dates = new HashMap<>();

    /**
     * maxParamCount is static, so each new instance resets the limit for all instances to the
     * current network value, or 20 without network storage.
     */
    public CustomEventParams(){
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        maxParamCount = (networkStorage == null) ? 20 : networkStorage.getCustomEventParamsCount();
    }

    private void storeString(String key, String value) {
        if (key == null || value == null) {
            return;
        }

        try {
            // Key and value are stored URL-encoded; a later put with the same encoded key replaces
            // the earlier value.
            strings.put(UrlEncoder.encode(key, "UTF-8"), UrlEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    private void storeNumber(String key, Number number) {
        if (key == null || number == null) {
            return;
        }

        try {
            numbers.put(UrlEncoder.encode(key, "UTF-8"), number);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    /**
     * The check runs before storing, so replacing an existing key is refused once the limit is
     * reached.
     */
    private boolean isUnderLimit(){
        return getTotalCount() < maxParamCount;
    }

    /**
     * Adds the parameter with the `integer` argument to the list.
     * @param key string parameter key
     * @param value integer parameter
     */
    public void putInteger(String key, int value) {
        // A null key is dropped silently without a log; a null string value is likewise dropped in
        // storeString.
        if (key  == null) {
            return;
        }

        // Numbers, strings and dates share one limit, e.g. with a limit of 20, 15 numbers leave
        // room for 5 strings.
        if (isUnderLimit()) {
            storeNumber(key, value);
        }
        else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParamCount);
        }
    }

    /**
     * Adds the parameter with the string argument to the list.
     * @param key string parameter key
     * @param value string value
     */
    public void putString(String key, String value) {
        if (key == null) {
            return;
        }

        if (isUnderLimit()) {
            storeString(key, value);
        }
        else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParamCount);
        }
    }

    /**
     * Adds the parameter with the float argument to the list.
     * @param key string parameter key
     * @param value float parameter
     */
    public void putFloat(String key, float value) {
        if (key  == null) {
            return;
        }

        if (isUnderLimit()) {
            storeNumber(key, value);
        }
        else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParamCount);
        }
    }

    /**
     * Adds the parameter with the double argument to the list.
     * @param key string parameter key
     * @param value double parameter
     */
    public void putDouble(String key, double value) {
        if (key  == null) {
            return;
        }

        if (isUnderLimit()) {
            storeNumber(key, value);
        }
        else {
            CoreLog.i(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParamCount);
        }
    }

    /**
     * Adds the parameter with the long argument to the list.
     * @param key string parameter key
     * @param value long parameter
     */
    public void putLong(String key, long value) {
        if (key  == null) {
            return;
        }

        if (isUnderLimit()) {
            storeNumber(key, value);
        }
        else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParamCount);
        }
    }

    /**
     * Adds the parameter with the `date` argument to the list, as milliseconds since the epoch.
     * @param key string parameter key
     * @param value date parameter
     */
    public void putDate(String key, Date value) {
        if (key == null || value == null) {
            return;
        }

        if (isUnderLimit()) {
            dates.put(UrlEncoder.encode(key, "UTF-8"), value.getTime());
        }
        else {
            CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParamCount);
        }
    }

    /**
     * Returns the total number of parameters in the list.
     *
     * @return Parameter count as integer
     */
    int getTotalCount() {
        // Counts parameters in all three maps together; this is the total the limit is checked
        // against.
        return numbers.size() + strings.size() + dates.size();
    }

    HashMap<String, Number> getNumbers() {
        return numbers;
    }

    HashMap<String, String> getStrings() {
        return strings;
    }

    HashMap<String, Long> getDates() {
        return dates;
    }
}
