package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects a job is given besides its JSON input, by name.
 */
public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, Object object) {
        objects.put(name, object);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}
