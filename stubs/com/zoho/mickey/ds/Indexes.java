/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): index factory. */
package com.zoho.mickey.ds;

public final class Indexes {

    private Indexes() {
    }

    public static Index createNonUniqueIndex(String columnName) {
        return new Index(columnName);
    }
}
