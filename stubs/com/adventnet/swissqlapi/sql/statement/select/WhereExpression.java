/* Stand-in for the SwisSQL API's condition (an ON or WHERE expression): JSqlParser's expression
 * with its columns and nested statements; a new one is parsed from SQL text. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.Select;

import java.util.List;
import java.util.Vector;

public class WhereExpression {

    private final Expression expression;
    private final Vector<Object> expressionItems = new Vector<>();

    /** Parses a condition such as "a.ID = b.ID AND b.NAME IS NULL". */
    public WhereExpression(String condition) {
        this(parseCondition(condition));
    }

    WhereExpression(Expression expression) {
        this.expression = expression;
        collect(expression, expressionItems);
    }

    private static Expression parseCondition(String condition) {
        try {
            return CCJSqlParserUtil.parseCondExpression(condition);
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("Not a condition: " + condition, e);
        }
    }

    /** Adds the columns (as TableColumns) and subqueries (as SelectQueryStatements) of an expression. */
    static void collect(Expression expression, List<Object> items) {
        if (expression != null) {
            expression.accept(new ExpressionVisitorAdapter() {
                @Override
                public void visit(Column column) {
                    items.add(new TableColumn(column));
                }

                @Override
                public void visit(Select select) {
                    items.add(new SelectQueryStatement(select instanceof ParenthesedSelect ? ((ParenthesedSelect) select).getSelect() : select));
                }
            });
        }
    }

    /** The TableColumns and nested SelectQueryStatements of this condition. */
    public Vector getExpressionItems() {
        return expressionItems;
    }

    /** The column that this condition compares with the given one (a = b, a < b ...), or null. */
    public TableColumn getComparedColumn(TableColumn tableColumn) {
        Expression[] compared = new Expression[1];
        expression.accept(new ExpressionVisitorAdapter() {
            @Override
            protected void visitBinaryExpression(BinaryExpression binary) {
                if (binary instanceof ComparisonOperator && compared[0] == null) {
                    if (binary.getLeftExpression() == tableColumn.column) {
                        compared[0] = binary.getRightExpression();
                    } else if (binary.getRightExpression() == tableColumn.column) {
                        compared[0] = binary.getLeftExpression();
                    }
                }
                super.visitBinaryExpression(binary);
            }
        });
        for (Object item : expressionItems) {
            if (item instanceof TableColumn && ((TableColumn) item).column == compared[0]) {
                return (TableColumn) item;
            }
        }
        return null;
    }

    Expression getExpression() {
        for (Object item : expressionItems) {
            if (item instanceof SelectQueryStatement) {
                ((SelectQueryStatement) item).getSelect();
            }
        }
        return expression;
    }

    @Override
    public String toString() {
        return getExpression().toString();
    }
}
