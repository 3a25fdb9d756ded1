/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): comparator and join
 * numbers. */
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** Case-insensitive LIKE; '*' in the value matches any text. */
    int LIKE = 2;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;

    int LEFT_JOIN = 1;
    int INNER_JOIN = 2;
}
