/* Stand-in for the persistence framework's table metadata: one column of a table, as the
 * database's information_schema describes it. */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private final String columnName;
    private final String dataType;
    private final Object defaultValue;
    private final boolean generated;

    public ColumnDefinition(String columnName, String dataType, Object defaultValue, boolean generated) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.generated = generated;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The SQL type name, e.g. "bigint", "character varying", "boolean". */
    public String getDataType() {
        return dataType;
    }

    /** The schema default: a literal's text, or null when there is none or it is computed. */
    public Object defaultValue() {
        return defaultValue;
    }

    /** True when the database generates the value (an identity column). */
    public boolean isGenerated() {
        return generated;
    }
}
