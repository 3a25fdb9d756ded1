package com.calvodex.servicedesk.sdpapi.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The API's messages (APIResources.properties) in a given language.
 */
public class APIResourceBundle {

    private final ResourceBundle bundle;

    public APIResourceBundle(Locale locale) {
        bundle = ResourceBundle.getBundle("APIResources", locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The message with {0}, {1}, ... filled from args. */
    public String getString(String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
