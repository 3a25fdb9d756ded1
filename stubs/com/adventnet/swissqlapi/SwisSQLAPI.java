/* Stand-in for the SwisSQL API (com.adventnet.swissqlapi): parses SQL text into statements the
 * program can rewrite and print back. JSqlParser does the parsing. */
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

public class SwisSQLAPI {

    private final String sql;

    public SwisSQLAPI(String sql) {
        this.sql = sql;
    }

    /** The parsed statement: a SelectQueryStatement for a SELECT (UNIONs included). */
    public Object parse() throws JSQLParserException {
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (!(statement instanceof Select)) {
            throw new JSQLParserException("Not a SELECT statement: " + sql);
        }
        return new SelectQueryStatement((Select) statement);
    }
}
