package com.calvodex.servicedesk.sdpapi.executor;

import java.util.ArrayList;

/**
 * Performs one API operation (read, add, update or delete) on one module for a technician.
 * SDPAPIUtil.getModuleExecutor makes it by reflection through the (operation, technician)
 * constructor.
 */
public abstract class SDPAPIModuleExecutor {

    protected final String operationName;
    protected final Long technicianID;
    protected String requestURL;

    protected SDPAPIModuleExecutor(String operationName, Long technicianID) {
        this.operationName = operationName;
        this.technicianID = technicianID;
    }

    /** The URL the call was made to. */
    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    /**
     * Performs the operation and returns the reply document. The input is the call's input
     * document (a JSONObject for JSON input), or null for a URL request, whose path tokens
     * (module, item id, "delete") say what to do. Failures the caller can mend throw
     * SDPAPIException with their code.
     */
    public abstract Object performOperation(Object input, ArrayList<String> urlTokens, Object context) throws Exception;
}
