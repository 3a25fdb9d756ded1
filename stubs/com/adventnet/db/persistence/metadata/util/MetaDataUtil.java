/* Stand-in for the persistence framework's table metadata: table definitions read from the
 * PostgreSQL information_schema, cached per table. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MetaDataUtil {

    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    private static final Pattern LITERAL_DEFAULT = Pattern.compile("^'(.*)'(::[a-z ]+)?$|^(-?[0-9.]+|true|false)$", Pattern.DOTALL);

    private MetaDataUtil() {
    }

    /** The definition of a table, or null when the schema has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        String key = tableName.toLowerCase(Locale.ROOT);
        TableDefinition td = DEFINITIONS.get(key);
        if (td != null) {
            return td;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            td = load(con, key);
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the definition of table " + tableName, e);
        }
        if (td != null) {
            DEFINITIONS.put(key, td);
        }
        return td;
    }

    /** Forgets the cached definitions, for a schema made afresh. */
    public static void clear() {
        DEFINITIONS.clear();
    }

    private static TableDefinition load(Connection con, String table) throws Exception {
        TableDefinition td = null;
        String sql = "SELECT column_name, data_type, column_default, is_identity FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (td == null) {
                        td = new TableDefinition();
                    }
                    String def = rs.getString(3);
                    boolean generated = "YES".equals(rs.getString(4)) || (def != null && def.startsWith("nextval("));
                    td.addColumnDefinition(new ColumnDefinition(rs.getString(1), rs.getString(2), literal(def), generated));
                }
            }
        }
        if (td == null) {
            return null;
        }
        String pk = "SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey)"
                + " WHERE i.indrelid = to_regclass(?) AND i.indisprimary";
        try (PreparedStatement ps = con.prepareStatement(pk)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    td.addPrimaryKeyColumn(rs.getString(1));
                }
            }
        }
        return td;
    }

    private static Object literal(String columnDefault) {
        if (columnDefault == null) {
            return null;
        }
        Matcher m = LITERAL_DEFAULT.matcher(columnDefault.trim());
        if (!m.matches()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replace("''", "'") : m.group(3);
    }
}
