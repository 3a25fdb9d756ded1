package com.calvodex.servicedesk.framework.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Moves values between DataObjects and form beans through the beans' getters and setters.
 */
public class SDFormUtil {

    private static SDFormUtil sdFormUtil;

    private SDFormUtil() {
    }

    public static synchronized SDFormUtil getInstance() {
        if (sdFormUtil == null) {
            sdFormUtil = new SDFormUtil();
        }
        return sdFormUtil;
    }

    /**
     * Sets each form property from the first row's value of its "Table:COLUMN" (the map's key) by
     * calling set + property (the map's value).
     */
    public void updateDOTOForm(DataObject dataObject, ActionForm form, Map<?, ?> dbToForm) throws Exception {
        for (Map.Entry<?, ?> entry : dbToForm.entrySet()) {
            String[] tableColumn = entry.getKey().toString().split(":");
            Object value = dataObject.getFirstValue(tableColumn[0], tableColumn[1]);
            String setterName = "set" + entry.getValue();
            for (Method method : form.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterCount() == 1
                        && !(value == null && method.getParameterTypes()[0].isPrimitive())) {
                    method.invoke(form, value);
                    break;
                }
            }
        }
    }

    /** What the form's public no-argument method of that name returns. */
    public Object getFormMethodReturnValue(String methodName, ActionForm form) throws Exception {
        return form.getClass().getMethod(methodName).invoke(form);
    }
}
