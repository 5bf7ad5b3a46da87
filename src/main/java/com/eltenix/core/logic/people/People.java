/*
 * Manages the active user's profile preferences through a queue. Every mutator wraps its change in
 * a Runnable handed to the SDK client's event queue; when the task runs, it fetches
 * PlayerPreferences from the users storage and sets, removes, clears, appends, unions or
 * increments values. Single-key overloads build a one-entry map or list and delegate to the bulk
 * form. Getters bypass the queue and read a named key straight from storage once the client
 * reports itself initialized. Otherwise they fall back to an empty string, zero, false or Unknown.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class People {
    
    /**
     * Builds a fresh one-entry HashMap and hands it to the bulk overload. HashMap accepts a null
     * key or value, so neither is rejected here.
     */
    public void setUserData(final String key, final Object value) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(key, value);
        setUserData(data);
    }

    /**
     * The caller's map is captured by reference, not copied. Any change the caller makes to it
     * before the task runs is what gets applied.
     */
    public void setUserData(final Map<String, Object> data) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The preferences are looked up inside run(), not when the task is queued. The
                // change therefore lands on whichever user's data storage is active when the queue
                // reaches it.
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                userData.setValues(data);
            }
        });
    }

    public void unsetUserData(String key) {
        List<String> list = new ArrayList<String>();
        list.add(key);
        unsetUserData(list);
    }

    /**
     * The keys list is captured by reference like the maps above. Removal uses the list's contents
     * at the moment the task runs.
     */
    public void unsetUserData(final List<String> keys) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                userData.removeKeys(keys);
            }
        });
    }

    public void clearUserData() {
        enqueue(new Runnable() {
            @Override
            public void run() {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                userData.clearAll();
            }
        });
    }

    public void append(String key, Object value) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(key, value);
        append(data);
    }

    /**
     * Delegates to appendValues, unlike setUserData's setValues. How the two differ for an
     * existing key is decided by PlayerPreferences.
     */
    public void append(final Map<String, Object> data) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                userData.appendValues(data);
            }
        });
    }

    public void union(String key, Object value) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(key, value);
        union(data);
    }

    public void union(final Map<String, Object> data) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                userData.unionValues(data);
            }
        });
    }

    public void increment(String key, Number value) {
        HashMap<String, Number> data = new HashMap<String, Number>();
        data.put(key, value);
        increment(data);
    }

    /**
     * Takes a Map of Number rather than Object, so only numeric deltas can be queued for
     * incrementValues.
     */
    public void increment(final Map<String, Number> data) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                userData.incrementValues(data);
            }
        });
    }

    public String getName() {
        // Reads skip the event queue. They see only setter tasks that have already run, and return
        // the default without touching storage while the client is uninitialized.
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("name");
                // A stored value that is not a String makes the cast throw ClassCastException. The
                // catch below logs it, and the method then returns the empty string.
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    public void setName(final String name) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // This task calls setUserData, which queues a second task. The name is therefore
                // written only after the queue has run both tasks, not this one alone.
                setUserData("name", name);
            }
        });
    }

    public String getEmail() {
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("email");
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    public void setEmail(final String email) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("email", email);
            }
        });
    }

    public String getPhoto() {
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("photo");
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    public void setPhoto(final String photo) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("photo", photo);
            }
        });
    }

    public String getPhone() {
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("phone");
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    public void setPhone(final String phone) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("phone", phone);
            }
        });
    }

    /**
     * Stored gender is the Integer from getReasonCode, so 1 maps to Male, 2 to Female, and any
     * other value to Unknown.
     */
    public Gender getGender() {
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("gender");
                if (value == null) return Gender.Unknown;
                // A stored value that is not an Integer makes this cast throw. The catch logs it,
                // and control falls through to the Unknown return below.
                switch ((Integer) value) {
                    case 1: return Gender.Male;
                    case 2: return Gender.Female;
                    default: return Gender.Unknown;
                }
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }

        return Gender.Unknown;
    }

    public void setGender(final Gender gender) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                setUserData("gender", gender);
            }
        });
    }

    public int getAge() {
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("age");
                // Unboxing happens only when value is non-null. A missing key gives 0 and a
                // non-Integer value is caught, so both end at 0.
                return value == null ? 0 : (Integer) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return 0;
    }

    public void setAge(final int age) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The int is autoboxed to Integer before storage, which is the type getAge casts
                // back to.
                setUserData("age", age);
            }
        });
    }

    public boolean isCheater() {
        if (isInitialized()) {
            try {
                PlayerPreferences userData = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
                Object value = userData.getValue("cheater");
                // The null check short-circuits before the Boolean unboxing. A missing key
                // therefore yields false instead of a NullPointerException.
                return value != null && (Boolean) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return false;
    }

    public void setCheater(final boolean cheater) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Like the other single-field setters, this writes through setUserData from inside
                // a queued task, so it takes two passes of the queue.
                setUserData("cheater", cheater);
            }
        });
    }

    /**
     * Every mutation passes through this method. Ordering among queued changes is whatever order
     * addToEventQueue gives to tasks in the client.
     */
    private void enqueue(Runnable task) {
        SDKClient.getInstance().addToEventQueue(task);
    }

    /**
     * Asks the singleton client on every call rather than caching the flag, so getters switch to
     * real values as soon as the client reports itself initialized.
     */
    private boolean isInitialized() {
        return SDKClient.getInstance().isInitialized();
    }
}
