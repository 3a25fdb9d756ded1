package com.calvodex.servicedesk.mvc;

import java.util.Map;

/**
 * A handler's forwards: the view of each forward name, the default view for the other names.
 */
public class ActionMapping {

    private final Map<String, String> forwards;
    private final String defaultPath;

    public ActionMapping(Map<String, String> forwards, String defaultPath) {
        this.forwards = forwards;
        this.defaultPath = defaultPath;
    }

    public ActionForward findForward(String name) {
        return new ActionForward(name, forwards.getOrDefault(name, defaultPath));
    }
}
