package com.calvodex.servicedesk.mvc;

import java.io.Serializable;

/**
 * Base type of the form beans that the dispatcher fills from a request's parameters.
 */
public class ActionForm implements Serializable {

    private static final long serialVersionUID = 1L;
}
