/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): rows to fetch,
 * as a 0-based start and a count. */
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
