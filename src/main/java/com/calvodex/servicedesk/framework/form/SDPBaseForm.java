package com.calvodex.servicedesk.framework.form;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base type of the modules' form beans: the module entity the form is about (its id and the rows
 * read for it, which notifications fill their templates from) and the status messages to show the
 * user.
 */
public class SDPBaseForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private Long moduleID;
    private transient DataObject dataObject;
    private final ArrayList<HashMap<String, String>> statusMSGs = new ArrayList<>();

    public Long getModuleID() {
        return moduleID;
    }

    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    /** Adds a message made by MessageUtil.constructMSGForm. */
    public void appendStatusMSG(HashMap<String, String> statusMSG) {
        statusMSGs.add(statusMSG);
    }

    public List<HashMap<String, String>> getStatusMSGs() {
        return statusMSGs;
    }
}
