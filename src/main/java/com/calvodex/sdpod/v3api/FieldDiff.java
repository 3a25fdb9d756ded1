package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * One changed field of an audited entity: its name, old and new value.
 */
public class FieldDiff {

    private final String field;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String field, Object oldValue, Object newValue) {
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("field", field).put("old_value", oldValue == null ? JSONObject.NULL : oldValue)
                .put("new_value", newValue == null ? JSONObject.NULL : newValue);
    }
}
