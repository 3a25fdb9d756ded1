/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): the rows of a
 * plain SQL query, read by 1-based column index. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public String getAsString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        boolean b = resultSet.getBoolean(index);
        return resultSet.wasNull() ? null : b;
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
