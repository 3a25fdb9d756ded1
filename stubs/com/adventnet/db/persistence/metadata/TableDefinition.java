/* Stand-in for the persistence framework's table metadata: a table's columns and primary key. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableDefinition {

    private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();

    public void addColumnDefinition(ColumnDefinition cd) {
        columns.put(cd.getColumnName().toUpperCase(Locale.ROOT), cd);
    }

    public void addPrimaryKeyColumn(String columnName) {
        primaryKey.add(columnName.toUpperCase(Locale.ROOT));
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columns.get(columnName.toUpperCase(Locale.ROOT));
    }

    /** Column names in upper case, in table order. */
    public List<String> getColumnNames() {
        return new ArrayList<>(columns.keySet());
    }

    public List<String> getPrimaryKeyColumns() {
        return primaryKey;
    }

    /** The column the database fills in on insert, or null. */
    public String getGeneratedColumn() {
        for (ColumnDefinition cd : columns.values()) {
            if (cd.isGenerated()) {
                return cd.getColumnName().toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }
}
