/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): one record (a row of the
 * persistence stand-in). */
package com.zoho.mickey.ds;

import com.adventnet.persistence.Row;

public class Record {

    /** Where the records of a query are held. */
    public enum Type {
        IN_MEMORY
    }

    private final Row row;

    Record(Row row) {
        this.row = row;
    }

    public Long getLong(String columnName) {
        return row.getLong(columnName);
    }

    Object get(String columnName) {
        return row.get(columnName);
    }
}
