/* Stand-in for the persistence framework: the place of a key the database generates for a row
 * not added yet. Copied into other rows, it carries the key to them once the row is added. */
package com.adventnet.persistence;

public class UniqueValueHolder {

    private Object value;

    public Object getValue() {
        return value;
    }

    void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "<generated>" : value.toString();
    }
}
