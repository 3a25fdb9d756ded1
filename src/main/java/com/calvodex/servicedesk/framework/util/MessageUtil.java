package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

/**
 * Status messages for the user: a type ("warning", "error", "info"...) and the text of a message
 * key in the current user's language.
 */
public class MessageUtil {

    private static MessageUtil messageUtil;

    private MessageUtil() {
    }

    public static synchronized MessageUtil getInstance() {
        if (messageUtil == null) {
            messageUtil = new MessageUtil();
        }
        return messageUtil;
    }

    /** The message as {"type": type, "message": text}. */
    public HashMap<String, String> constructMSGForm(String type, String messageKey) {
        HashMap<String, String> msg = new HashMap<>();
        msg.put("type", type);
        msg.put("message", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(messageKey));
        return msg;
    }
}
