package com.eltenix.core.utils;

public interface ResultCallback {
    void onResult(String result, boolean error);
}
