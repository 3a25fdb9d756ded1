package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * One message pushed to users' live pages: its text (usually JSON), the channel and type the page
 * dispatches on, who it is from and for, and how long it waits for a user who has no page open.
 */
public class Message {

    private final String message;
    private final long expiryTime;
    private final String senderID;
    private final String channel;
    private final String messageType;
    private final String recipientID;

    public Message(String message, long timeToLive, String senderID, String channel, String messageType, String recipientID) {
        this.message = message;
        this.expiryTime = System.currentTimeMillis() + timeToLive;
        this.senderID = senderID;
        this.channel = channel;
        this.messageType = messageType;
        this.recipientID = recipientID;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiryTime;
    }

    /** {"channel", "type", "message", "sender", "recipient"}, as the page receives it. */
    public String toJSONString() {
        return new JSONObject().put("channel", channel).put("type", messageType).put("message", message)
                .put("sender", senderID).put("recipient", recipientID).toString();
    }
}
