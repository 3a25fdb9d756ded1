/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): records held in memory. */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class RecordStore {

    private final List<Index> indexes;
    private final List<Record> records = new ArrayList<>();

    RecordStore(Index[] indexes) {
        this.indexes = Arrays.asList(indexes);
    }

    public void addAll(Supplier<Stream<Record>> source) {
        source.get().forEach(records::add);
    }

    public Stream<Record> stream() {
        return records.stream();
    }

    /** The first record the filter takes, if any. */
    public Optional<Record> findFirst(Filter filter) {
        return records.stream().filter(filter::matches).findFirst();
    }
}
