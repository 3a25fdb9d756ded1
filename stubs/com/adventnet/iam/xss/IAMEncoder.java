/* Stand-in for the security framework's output encoder (com.adventnet.iam.xss): HTML, attribute,
 * JavaScript and URL encoding hand on to the OWASP Java Encoder; CSS escapes every character but
 * letters and digits as "\HH " (hex code and a space). */
package com.adventnet.iam.xss;

import org.owasp.encoder.Encode;

public final class IAMEncoder {

    private IAMEncoder() {
    }

    public static String encodeHTML(String data) {
        return data == null ? null : Encode.forHtml(data);
    }

    public static String encodeHTMLAttribute(String data) {
        return data == null ? null : Encode.forHtmlAttribute(data);
    }

    public static String encodeJavaScript(String data) {
        return data == null ? null : Encode.forJavaScript(data);
    }

    public static String encodeURL(String data) {
        return data == null ? null : Encode.forUriComponent(data);
    }

    public static String encodeCSS(String data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        data.codePoints().forEach(c -> {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.appendCodePoint(c);
            } else {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            }
        });
        return sb.toString();
    }
}
