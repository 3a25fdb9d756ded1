package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends the notifications that NotifyUtil.triggerNotification queued: the form stored under
 * ENTITY_NAME in upper case + "FORM", the NOTIFY_TYPES, by the NotifyUtil registered under
 * NOTIFY_FROM (ServiceDeskUtil.getUtilClassInstance), else NotifyUtil's own.
 */
public class NotificationJobExecutor implements JobExecutor {

    @Override
    public void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception {
        JSONObject input = jobInput.getInputJSON();
        SDPBaseForm form = (SDPBaseForm) objectStore.getObject(input.getString("ENTITY_NAME").toUpperCase() + "FORM");
        if (form.getModuleID() == null && input.has("ENTITY_ID")) {
            form.setModuleID(input.getLong("ENTITY_ID"));
        }
        Object notifyFrom = ServiceDeskUtil.getUtilClassInstance(input.getString("NOTIFY_FROM"), null);
        NotifyUtil notifyUtil = notifyFrom instanceof NotifyUtil ? (NotifyUtil) notifyFrom : NotifyUtil.getInstance();
        notifyUtil.sendNotification(form, new ArrayList<>(input.getJSONArray("NOTIFY_TYPES").toList()));
    }
}
