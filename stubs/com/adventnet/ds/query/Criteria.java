/* Stand-in for the persistence framework's query API (com.adventnet.ds.query): a WHERE condition,
 * turned into SQL with parameters, or matched against the rows a DataObject already holds. */
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "OR", criteria);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** The first column named, whose table a DELETE by this criteria works on. */
    public Column getColumn() {
        return column != null ? column : left.getColumn();
    }

    /**
     * The condition as SQL; values go to params as '?' parameters. columnSQL names a column in
     * the statement; coerce turns a value into the type of the column it is compared with.
     */
    public String toSQL(List<Object> params, Function<Column, String> columnSQL, BiFunction<Column, Object, Object> coerce) {
        if (operator != null) {
            return "(" + left.toSQL(params, columnSQL, coerce) + " " + operator + " " + right.toSQL(params, columnSQL, coerce) + ")";
        }
        String col = columnSQL.apply(column);
        if (!caseSensitive || comparator == QueryConstants.LIKE) {
            col = "LOWER(CAST(" + col + " AS TEXT))";
        }
        if (value instanceof Column) {
            return col + " " + sqlOperator() + " " + columnSQL.apply((Column) value);
        }
        List<Object> values = values();
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            if (values.isEmpty()) {
                return comparator == QueryConstants.IN ? "1=0" : "1=1";
            }
            StringBuilder sb = new StringBuilder(col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                params.add(parameter(values.get(i), coerce));
            }
            return sb.append(")").toString();
        }
        if (value == null) {
            return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        if (comparator == QueryConstants.LIKE) {
            params.add(String.valueOf(value).toLowerCase(Locale.ROOT).replace("%", "\\%").replace("_", "\\_").replace('*', '%'));
            return col + " LIKE ?";
        }
        params.add(parameter(value, coerce));
        return col + " " + sqlOperator() + " ?";
    }

    private Object parameter(Object v, BiFunction<Column, Object, Object> coerce) {
        Object p = coerce.apply(column, v);
        return !caseSensitive && p instanceof String ? ((String) p).toLowerCase(Locale.ROOT) : p;
    }

    private List<Object> values() {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return Arrays.asList(value);
    }

    private String sqlOperator() {
        switch (comparator) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    /** Matches a row already fetched; valueOf gives a column's value in that row. */
    public boolean matches(Function<Column, Object> valueOf) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(valueOf) && right.matches(valueOf) : left.matches(valueOf) || right.matches(valueOf);
        }
        Object actual = valueOf.apply(column);
        Object expected = value instanceof Column ? valueOf.apply((Column) value) : value;
        switch (comparator) {
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean found = false;
                for (Object v : values()) {
                    found |= compare(actual, v) == 0;
                }
                return found == (comparator == QueryConstants.IN);
            case QueryConstants.LIKE:
                return actual != null && expected != null && String.valueOf(actual).toLowerCase(Locale.ROOT)
                        .matches(java.util.regex.Pattern.quote(String.valueOf(expected).toLowerCase(Locale.ROOT)).replace("*", "\\E.*\\Q"));
            case QueryConstants.EQUAL:
                return actual == null || expected == null ? actual == expected : compare(actual, expected) == 0;
            case QueryConstants.NOT_EQUAL:
                return actual == null || expected == null ? actual != expected : compare(actual, expected) != 0;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = compare(actual, expected);
                switch (comparator) {
                    case QueryConstants.GREATER_EQUAL: return c >= 0;
                    case QueryConstants.GREATER_THAN: return c > 0;
                    case QueryConstants.LESS_EQUAL: return c <= 0;
                    case QueryConstants.LESS_THAN: return c < 0;
                    default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
                }
        }
    }

    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        try {
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
        } catch (NumberFormatException e) {
            // not both numbers: compared as text below
        }
        String x = a.toString();
        String y = b.toString();
        return caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }

    @Override
    public String toString() {
        return operator != null ? "(" + left + " " + operator + " " + right + ")" : column + " [" + comparator + "] " + value;
    }
}
