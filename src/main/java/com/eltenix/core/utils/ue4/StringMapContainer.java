/*
 * Gathers string key-value pairs in a map that getResources returns directly; a repeated key
 * replaces the earlier value.
 */
package com.eltenix.core.utils.ue4;

import java.util.HashMap;

public class StringMapContainer {

    private HashMap<String,String> resources = new HashMap<>();

    public void put(String key, String value){
        resources.put(key, value);
    }

    public HashMap<String, String> getResources() {
        return resources;
    }
}
