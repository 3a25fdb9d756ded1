/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): filter factory. */
package com.zoho.mickey.ds;

import java.math.BigDecimal;
import java.util.Objects;

public final class Filters {

    private Filters() {
    }

    /** Records whose column holds the value (numbers of any type compared by value). */
    public static Filter equal(String columnName, Object value) {
        return record -> {
            Object held = record.get(columnName);
            if (held instanceof Number && value instanceof Number) {
                return new BigDecimal(held.toString()).compareTo(new BigDecimal(value.toString())) == 0;
            }
            return Objects.equals(held, value);
        };
    }
}
