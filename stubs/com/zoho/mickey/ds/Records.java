/* Stand-in for the in-memory data-store library (com.zoho.mickey.ds): the records of a query,
 * one per row of its base table, read through the persistence stand-in. */
package com.zoho.mickey.ds;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class Records {

    private final SelectQuery query;
    private Record.Type type = Record.Type.IN_MEMORY;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    public Records type(Record.Type type) {
        this.type = type;
        return this;
    }

    /** Runs the query and streams its records, read into memory. */
    public Stream<Record> stream() {
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            List<Record> records = new ArrayList<>();
            dataObject.getRows(query.getBaseTable().getTableName()).forEachRemaining(row -> records.add(new Record(row)));
            return records.stream();
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the records of " + query.getBaseTable().getTableName(), e);
        }
    }
}
