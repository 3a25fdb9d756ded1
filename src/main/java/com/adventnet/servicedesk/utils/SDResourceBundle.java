package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The program's messages (ApplicationResources) in a request's, a user's or a given language. An
 * unknown key throws MissingResourceException.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(Locale locale) {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    public SDResourceBundle(HttpServletRequest request) {
        this(ResourcesUtil.getInstance().getLocale(request));
    }

    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The message with {0}, {1}, ... filled from args. */
    public String getString(String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
