/* Stand-in for the persistence framework: rows grouped by table, as one query fetched them or as
 * code put them together to be written. Tables and columns are named without regard to case. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final List<Row> deletedRows = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }

    private List<Row> rows(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows == null ? Collections.emptyList() : rows;
    }

    public boolean containsTable(String tableName) throws DataAccessException {
        return !rows(tableName).isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) throws DataAccessException {
        return rows(tableName).size();
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(c -> row.get(c.getColumnName()))) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName) throws DataAccessException {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        Iterator<Row> it = getRows(tableName, criteria);
        return it.hasNext() ? it.next() : null;
    }

    /** The row of tableName joined (by the query's joins) to the given row of another table. */
    public Row getRow(String tableName, Row related) throws DataAccessException {
        for (Join join : joins) {
            String[] own;
            String[] other;
            if (join.getBaseTable().equalsIgnoreCase(tableName) && join.getReferencedTable().equalsIgnoreCase(related.getTableName())) {
                own = join.getBaseColumns();
                other = join.getReferencedColumns();
            } else if (join.getReferencedTable().equalsIgnoreCase(tableName) && join.getBaseTable().equalsIgnoreCase(related.getTableName())) {
                own = join.getReferencedColumns();
                other = join.getBaseColumns();
            } else {
                continue;
            }
            for (Row row : rows(tableName)) {
                boolean match = true;
                for (int i = 0; i < own.length; i++) {
                    Object a = row.get(own[i]);
                    match &= a != null && a.equals(related.get(other[i]));
                }
                if (match) {
                    return row;
                }
            }
        }
        return null;
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public void addRow(Row row) throws DataAccessException {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    /** Keeps the changed row to be written; a row not held yet is added to those written. */
    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>());
        for (Row held : rows) {
            if (held == row) {
                return;
            }
        }
        rows.add(row);
    }

    public void deleteRow(Row row) throws DataAccessException {
        if (rows(row.getTableName()).remove(row) && row.getOriginal() != null) {
            deletedRows.add(row);
        }
    }

    public void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException {
        List<Row> rows = tables.get(key(tableName));
        if (rows == null) {
            return;
        }
        rows.sort((a, b) -> {
            for (SortColumn sc : sortColumns) {
                Column col = sc.getColumn();
                @SuppressWarnings({"unchecked", "rawtypes"})
                int c = compare((Comparable) a.get(col.getColumnName()), (Comparable) b.get(col.getColumnName()));
                if (c != 0) {
                    return sc.isAscending() ? c : -c;
                }
            }
            return 0;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Comparable a, Comparable b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    List<Row> getDeletedRows() {
        return deletedRows;
    }

    void addJoins(List<Join> queryJoins) {
        joins.addAll(queryJoins);
    }

    @Override
    public String toString() {
        return "DataObject" + tables;
    }
}
