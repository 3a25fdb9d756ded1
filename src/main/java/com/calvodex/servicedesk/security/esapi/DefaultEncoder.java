/*
 * Escaping and unescaping from Commons Lang behind the Encoder interface, through one shared
 * instance; both methods return null for null.
 */
package com.calvodex.servicedesk.security.esapi;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The program's Encoder: HTML entity decoding and XML encoding of text.
 */
public class DefaultEncoder implements Encoder {

    private static final DefaultEncoder INSTANCE = new DefaultEncoder();

    private DefaultEncoder() {
    }

    public static Encoder getInstance() {
        return INSTANCE;
    }

    @Override
    public String decodeForHTML(String input) {
        // unescapeHtml4 decodes HTML 4 entities, e.g. "&lt;b&gt;" to "<b>".
        return input == null ? null : StringEscapeUtils.unescapeHtml4(input);
    }

    @Override
    public String encodeForXML(String input) {
        return input == null ? null : StringEscapeUtils.escapeXml11(input);
    }
}
