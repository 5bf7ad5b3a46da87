/*
 * Gathers named numeric values in one map; the float and int overloads box them as Float or
 * Integer, and a repeated key replaces the earlier value.
 */
package com.eltenix.core.utils.ue4;

import java.util.HashMap;

public class ResourcesMapContainer {

    private HashMap<String,Number> resources = new HashMap<>();

    public void put(String key, float value){
        resources.put(key, value);
    }

    public void put(String key, int value){
        resources.put(key, value);
    }

    public HashMap<String, Number> getResources() {
        return resources;
    }
}
