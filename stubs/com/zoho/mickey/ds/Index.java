/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): an index on one column of
 * the records of a store. */
package com.zoho.mickey.ds;

public class Index {

    final String columnName;

    Index(String columnName) {
        this.columnName = columnName;
    }
}
