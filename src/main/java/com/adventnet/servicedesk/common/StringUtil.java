package com.adventnet.servicedesk.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by notifications and reports.
 */
public class StringUtil {

    private static StringUtil stringUtil;

    private StringUtil() {
    }

    public static synchronized StringUtil getInstance() {
        if (stringUtil == null) {
            stringUtil = new StringUtil();
        }
        return stringUtil;
    }

    /** The text with every $variableName replaced by the value ("" for null). */
    public String replaceNotificationVariable(String text, String value, String variableName) {
        if (text == null) {
            return null;
        }
        return text.replace("$" + variableName, value == null ? "" : value);
    }

    /** The text with the characters a file name cannot hold replaced by '_'. */
    public String replaceSpecialCharactersInFileName(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * Where the regular expression matches the text, ignoring case: the "first" or "last" match,
     * at its "start" or "end". -1 when it does not match.
     */
    public int getIndex(String text, String regex, String occurrence, String position) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        int index = -1;
        while (m.find()) {
            index = "end".equals(position) ? m.end() : m.start();
            if ("first".equals(occurrence)) {
                break;
            }
        }
        return index;
    }
}
