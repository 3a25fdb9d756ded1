package com.calvodex.servicedesk.mvc;

/**
 * Where a handler's request goes on: the view of a name; a null or empty path means the handler
 * has written the response itself.
 */
public class ActionForward {

    private final String name;
    private final String path;

    public ActionForward(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
