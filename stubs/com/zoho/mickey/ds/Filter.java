/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): a condition on records. */
package com.zoho.mickey.ds;

public interface Filter {

    boolean matches(Record record);
}
