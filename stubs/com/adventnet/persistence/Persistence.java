/* Stand-in for the persistence framework: reads and writes of DataObjects. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {

    /** The rows the query selects, grouped by table; empty, never null, when nothing matches. */
    DataObject get(SelectQuery query) throws DataAccessException;

    /** All columns of the table's rows that match the criteria. */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** Inserts the rows added to the DataObject, filling in the keys the database generates. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Writes the rows added to, changed in and deleted from the DataObject. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    /** Deletes the rows of the criteria's table that match it. */
    int delete(Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    /**
     * All columns of the tables' rows that match the criteria, each table joined to an earlier
     * one of the list whose primary key it holds (or that holds its primary key).
     */
    DataObject get(java.util.List<String> tableNames, Criteria criteria) throws DataAccessException;
}
