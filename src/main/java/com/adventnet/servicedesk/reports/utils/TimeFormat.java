package com.adventnet.servicedesk.reports.utils;

/**
 * Time-spent cells of reports (DefaultReportCustomizer's expressions): millis as hours, minutes
 * and seconds ("HH:MM:SS", the TimeSpent_Format setting) or as decimal hours ("Hours").
 */
public final class TimeFormat {

    private static volatile String formatType = "HH:MM:SS";

    private TimeFormat() {
    }

    public static void setFormatType(String type) {
        formatType = type == null ? "HH:MM:SS" : type;
    }

    public static String format(Object millis) {
        if (millis == null) {
            return "";
        }
        long value = millis instanceof Number ? ((Number) millis).longValue() : Long.parseLong(millis.toString().trim());
        if ("Hours".equalsIgnoreCase(formatType)) {
            return DoubleFormat.formatD(value / 3600000.0, 2, 2);
        }
        long seconds = Math.abs(value) / 1000;
        return String.format("%s%02d:%02d:%02d", value < 0 ? "-" : "", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
