/*
 * Turns report cell values into US-style decimal strings; format and formatD both delegate to one
 * private method and differ only in whether thousands are grouped.
 */
package com.adventnet.servicedesk.reports.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Decimal cells of reports (DefaultReportCustomizer's expressions): at least minPrecision and at
 * most maxDecimals decimals; format groups the thousands, formatD does not.
 */
public final class DoubleFormat {

    private DoubleFormat() {
    }

    public static String format(Object value, int maxDecimals, int minPrecision) {
        return format(value, maxDecimals, minPrecision, true);
    }

    public static String formatD(Object value, int maxDecimals, int minPrecision) {
        return format(value, maxDecimals, minPrecision, false);
    }

    private static String format(Object value, int maxDecimals, int minPrecision, boolean grouping) {
        // Null gives "0" whatever precision is asked for.
        if (value == null) {
            return "0";
        }
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setGroupingUsed(grouping);
        format.setGroupingSize(3);
        // Capping the minimum keeps maxDecimals the limit: minPrecision 4 with maxDecimals 2 shows
        // two decimals.
        format.setMinimumFractionDigits(Math.min(minPrecision, maxDecimals));
        format.setMaximumFractionDigits(maxDecimals);
        // Non-numbers are trimmed and parsed as BigDecimal; text that isn't a number throws
        // NumberFormatException. With grouping, 1234.5, maxDecimals 2 and minPrecision 1 give
        // "1,234.5".
        return format.format(value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim()));
    }
}
