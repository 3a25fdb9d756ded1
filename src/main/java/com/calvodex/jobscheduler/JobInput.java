package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The values a job is given, as JSON.
 */
public class JobInput {

    private final JSONObject inputJSON;

    public JobInput(JSONObject inputJSON) {
        this.inputJSON = inputJSON;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }
}
