/* Stand-in for the persistence framework: one row of a table, its columns named without regard
 * to case. A new row holds a UniqueValueHolder in the column the database generates. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The values as fetched from the database; null for a row not stored yet. */
    private Map<String, Object> original;

    public Row(String tableName) {
        this.tableName = tableName;
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td != null && td.getGeneratedColumn() != null) {
                values.put(td.getGeneratedColumn(), new UniqueValueHolder());
            }
        } catch (Exception e) {
            // without metadata the row simply has no generated key
        }
    }

    Row(String tableName, Map<String, Object> fetched) {
        this.tableName = tableName;
        this.values.putAll(fetched);
        this.original = new LinkedHashMap<>(fetched);
    }

    public String getTableName() {
        return tableName;
    }

    /** Column names in upper case. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public Object get(String columnName) {
        Object v = values.get(columnName.toUpperCase(Locale.ROOT));
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            return ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    /** The row as JSON, with lower-case column names. */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (String col : values.keySet()) {
            json.put(col.toLowerCase(Locale.ROOT), get(col) == null ? JSONObject.NULL : get(col));
        }
        return json;
    }

    Map<String, Object> getValues() {
        return values;
    }

    Map<String, Object> getOriginal() {
        return original;
    }

    void markStored() {
        original = new LinkedHashMap<>();
        for (String col : values.keySet()) {
            original.put(col, get(col));
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
