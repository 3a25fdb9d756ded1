/* Stand-in for the persistence framework: the Persistence bean, turning queries and DataObjects
 * into SQL on the PostgreSQL database. Names are written unquoted in the schema, so the SQL here
 * names them in lower case. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceImpl implements Persistence {

    private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    public static PersistenceImpl getInstance() {
        return INSTANCE;
    }

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    private <T> T inTransaction(Work<T> work) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                T result = work.run(con);
                con.commit();
                return result;
            } catch (Exception e) {
                con.rollback();
                throw e;
            }
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Database operation failed", e);
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    static String ident(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT) + "\"";
    }

    static TableDefinition definition(String tableName) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null) {
                throw new DataAccessException("No such table: " + tableName);
            }
            return td;
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The value in the Java type that the column's SQL type takes. */
    static Object coerce(TableDefinition td, String columnName, Object value) {
        if (value instanceof UniqueValueHolder) {
            value = ((UniqueValueHolder) value).getValue();
        }
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (value == null || cd == null) {
            return value;
        }
        String type = cd.getDataType();
        try {
            switch (type) {
                case "bigint":
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
                case "integer":
                case "smallint":
                    return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
                case "boolean":
                    return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
                case "numeric":
                case "double precision":
                case "real":
                    return value instanceof Number ? value : new BigDecimal(value.toString().trim());
                case "character varying":
                case "text":
                case "character":
                    return value instanceof String ? value : value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    @Override
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        for (int i = 0; i < tableNames.size(); i++) {
            String table = tableNames.get(i);
            sq.addSelectColumn(Column.getColumn(table, "*"));
            TableDefinition td = definition(table);
            for (int j = 0; j < i && sq.getJoins().size() < i; j++) {
                TableDefinition earlier = definition(tableNames.get(j));
                String[] key = (td.getColumnNames().containsAll(earlier.getPrimaryKeyColumns()) ? earlier : td).getPrimaryKeyColumns().toArray(new String[0]);
                if (key.length > 0 && td.getColumnNames().containsAll(List.of(key)) && earlier.getColumnNames().containsAll(List.of(key))) {
                    sq.addJoin(new Join(tableNames.get(j), table, key, key, QueryConstants.INNER_JOIN));
                }
            }
            if (i > 0 && sq.getJoins().size() < i) {
                throw new DataAccessException("No key joins " + table + " to the tables before it in " + tableNames);
            }
        }
        sq.setCriteria(criteria);
        return get(sq);
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        // alias -> table name, for the base table and every joined table
        Map<String, String> aliases = new LinkedHashMap<>();
        Table base = query.getBaseTable();
        aliases.put(base.getTableAlias().toLowerCase(Locale.ROOT), base.getTableName());
        for (Join join : query.getJoins()) {
            aliases.putIfAbsent(join.getBaseTable().toLowerCase(Locale.ROOT), join.getBaseTable());
            aliases.putIfAbsent(join.getReferencedTable().toLowerCase(Locale.ROOT), join.getReferencedTable());
        }
        // alias -> columns selected, with the primary key always among them
        Map<String, List<String>> selected = new LinkedHashMap<>();
        for (Column col : query.getSelectColumns()) {
            String alias = col.getTableAlias().toLowerCase(Locale.ROOT);
            TableDefinition td = definition(aliases.getOrDefault(alias, col.getTableAlias()));
            List<String> cols = selected.computeIfAbsent(alias, a -> new ArrayList<>(td.getPrimaryKeyColumns()));
            List<String> add = "*".equals(col.getColumnName()) ? td.getColumnNames() : List.of(col.getColumnName().toUpperCase(Locale.ROOT));
            for (String c : add) {
                if (!cols.contains(c)) {
                    cols.add(c);
                }
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String[]> labels = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : selected.entrySet()) {
            for (String c : e.getValue()) {
                sql.append(labels.isEmpty() ? "" : ", ").append(ident(e.getKey())).append('.').append(ident(c));
                labels.add(new String[]{e.getKey(), c});
            }
        }
        sql.append(" FROM ").append(ident(base.getTableName())).append(' ').append(ident(base.getTableAlias()));
        for (Join join : query.getJoins()) {
            sql.append(join.getJoinType() == QueryConstants.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ")
               .append(ident(join.getReferencedTable())).append(" ON ");
            for (int i = 0; i < join.getBaseColumns().length; i++) {
                sql.append(i == 0 ? "" : " AND ").append(ident(join.getBaseTable())).append('.').append(ident(join.getBaseColumns()[i]))
                   .append(" = ").append(ident(join.getReferencedTable())).append('.').append(ident(join.getReferencedColumns()[i]));
            }
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(criteriaSQL(query.getCriteria(), params, aliases));
        }
        for (int i = 0; i < query.getSortColumns().size(); i++) {
            SortColumn sc = query.getSortColumns().get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(columnSQL(sc.getColumn())).append(sc.isAscending() ? " ASC" : " DESC");
        }
        if (query.getRange() != null) {
            sql.append(" OFFSET ").append(Math.max(0, query.getRange().getStartIndex()))
               .append(" LIMIT ").append(query.getRange().getNumberOfObjects());
        }
        DataObject dobj = new WritableDataObject();
        dobj.addJoins(query.getJoins());
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql.toString(), params);
             ResultSet rs = ps.executeQuery()) {
            Set<List<Object>> seen = new HashSet<>();
            while (rs.next()) {
                int index = 1;
                for (Map.Entry<String, List<String>> e : selected.entrySet()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    boolean allNull = true;
                    for (String c : e.getValue()) {
                        Object v = rs.getObject(index++);
                        allNull &= v == null;
                        values.put(c, v);
                    }
                    String tableName = aliases.get(e.getKey());
                    List<String> pk = definition(tableName).getPrimaryKeyColumns();
                    List<Object> identity = new ArrayList<>();
                    identity.add(e.getKey());
                    for (String c : pk.isEmpty() ? values.keySet() : pk) {
                        identity.add(values.get(c));
                    }
                    if (!allNull && seen.add(identity)) {
                        dobj.addRow(new Row(tableName, values));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " in " + sql, e);
        }
        return dobj;
    }

    private static String columnSQL(Column col) {
        return ident(col.getTableAlias()) + "." + ident(col.getColumnName());
    }

    private static String criteriaSQL(Criteria criteria, List<Object> params, Map<String, String> aliases) {
        return criteria.toSQL(params, PersistenceImpl::columnSQL, (col, v) -> {
            try {
                String table = aliases.getOrDefault(col.getTableAlias().toLowerCase(Locale.ROOT), col.getTableAlias());
                return coerce(MetaDataUtil.getTableDefinitionByName(table), col.getColumnName(), v);
            } catch (Exception e) {
                return v;
            }
        });
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINER, "SQL: {0} {1}", new Object[]{sql, params});
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        DataObject result = inTransaction(con -> {
            insertNewRows(con, dataObject);
            return dataObject;
        });
        tablesChanged(dataObject.allRows());
        return result;
    }

    /** Tells the cache which tables were written, so values read from them are dropped. */
    private static void tablesChanged(List<Row> rows) {
        for (Row row : rows) {
            CacheManager.tableChanged(row.getTableName());
        }
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        List<Row> written = new ArrayList<>(dataObject.allRows());
        written.addAll(dataObject.getDeletedRows());
        DataObject result = inTransaction(con -> {
            insertNewRows(con, dataObject);
            for (Row row : dataObject.allRows()) {
                updateRow(con, row);
            }
            List<Row> deleted = dataObject.getDeletedRows();
            for (int i = deleted.size() - 1; i >= 0; i--) {
                Row row = deleted.get(i);
                List<Object> params = new ArrayList<>();
                String where = rowKeySQL(row, params);
                try (PreparedStatement ps = prepare(con, "DELETE FROM " + ident(row.getTableName()) + " WHERE " + where, params)) {
                    ps.executeUpdate();
                }
            }
            deleted.clear();
            return dataObject;
        });
        tablesChanged(written);
        return result;
    }

    /** Inserts rows not stored yet, each after the rows whose generated keys it holds. */
    private void insertNewRows(Connection con, DataObject dataObject) throws Exception {
        List<Row> pending = new ArrayList<>();
        for (Row row : dataObject.allRows()) {
            if (row.getOriginal() == null) {
                pending.add(row);
            }
        }
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (Iterator<Row> it = pending.iterator(); it.hasNext(); ) {
                Row row = it.next();
                if (isReady(row)) {
                    insert(con, row);
                    it.remove();
                    progress = true;
                }
            }
            if (!progress) {
                throw new DataAccessException("Rows refer to generated keys that no row of the DataObject generates: " + pending);
            }
        }
    }

    private static boolean isReady(Row row) throws DataAccessException {
        String generated = definition(row.getTableName()).getGeneratedColumn();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null && !e.getKey().equals(generated)) {
                return false;
            }
        }
        return true;
    }

    private void insert(Connection con, Row row) throws Exception {
        TableDefinition td = definition(row.getTableName());
        String generated = td.getGeneratedColumn();
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = coerce(td, e.getKey(), e.getValue());
            if (e.getKey().equals(generated) && v == null) {
                continue;
            }
            cols.add(ident(e.getKey()));
            params.add(v);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(ident(row.getTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", cols)).append(") VALUES (").append("?, ".repeat(cols.size() - 1)).append("?)");
        }
        sql.append(" RETURNING *");
        try (PreparedStatement ps = prepare(con, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                String col = rs.getMetaData().getColumnName(i).toUpperCase(Locale.ROOT);
                Object current = row.getValues().get(col);
                if (current instanceof UniqueValueHolder) {
                    ((UniqueValueHolder) current).setValue(rs.getObject(i));
                } else if (!row.getValues().containsKey(col) || current == null) {
                    row.getValues().put(col, rs.getObject(i));
                }
            }
        }
        row.markStored();
    }

    private void updateRow(Connection con, Row row) throws Exception {
        Map<String, Object> original = row.getOriginal();
        TableDefinition td = definition(row.getTableName());
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String col : row.getValues().keySet()) {
            Object now = coerce(td, col, row.get(col));
            Object before = coerce(td, col, original.get(col));
            if (now == null ? before != null : !now.equals(before)) {
                sets.add(ident(col) + " = ?");
                params.add(now);
            }
        }
        if (sets.isEmpty()) {
            return;
        }
        String where = rowKeySQL(row, params);
        try (PreparedStatement ps = prepare(con, "UPDATE " + ident(row.getTableName()) + " SET " + String.join(", ", sets) + " WHERE " + where, params)) {
            ps.executeUpdate();
        }
        row.markStored();
    }

    /** WHERE text naming a stored row by its primary key as fetched (all columns when it has none). */
    private static String rowKeySQL(Row row, List<Object> params) throws DataAccessException {
        TableDefinition td = definition(row.getTableName());
        List<String> keyCols = td.getPrimaryKeyColumns().isEmpty() ? new ArrayList<>(row.getOriginal().keySet()) : td.getPrimaryKeyColumns();
        List<String> parts = new ArrayList<>();
        for (String col : keyCols) {
            Object v = coerce(td, col, row.getOriginal().get(col));
            if (v == null) {
                parts.add(ident(col) + " IS NULL");
            } else {
                parts.add(ident(col) + " = ?");
                params.add(v);
            }
        }
        return String.join(" AND ", parts);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        int count = inTransaction(con -> {
            TableDefinition td = definition(query.getTableName());
            List<String> sets = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
                sets.add(ident(e.getKey()) + " = ?");
                params.add(coerce(td, e.getKey(), e.getValue()));
            }
            StringBuilder sql = new StringBuilder("UPDATE ").append(ident(query.getTableName())).append(" SET ").append(String.join(", ", sets));
            if (query.getCriteria() != null) {
                sql.append(" WHERE ").append(criteriaSQL(query.getCriteria(), params, Map.of(query.getTableName().toLowerCase(Locale.ROOT), query.getTableName())));
            }
            try (PreparedStatement ps = prepare(con, sql.toString(), params)) {
                return ps.executeUpdate();
            }
        });
        CacheManager.tableChanged(query.getTableName());
        return count;
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        String table = criteria.getColumn().getTableAlias();
        int count = inTransaction(con -> {
            List<Object> params = new ArrayList<>();
            String where = criteriaSQL(criteria, params, Map.of(table.toLowerCase(Locale.ROOT), table));
            try (PreparedStatement ps = prepare(con, "DELETE FROM " + ident(table) + " WHERE " + where, params)) {
                return ps.executeUpdate();
            }
        });
        CacheManager.tableChanged(table);
        return count;
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }
}
