package com.calvodex.servicedesk.mailutils;

/**
 * One mail to send, as OutgoingMailBuilder put it together: comma-separated To, Cc and Bcc
 * addresses, the subject (title), the body (description) and its content type. With
 * hasBase64InlineImage, the body's "data:" images go out as inline parts of the mail.
 */
public class OutgoingMail {

    private final String toAddress;
    private final String ccAddress;
    private final String bccAddress;
    private final String title;
    private final String description;
    private final String contentType;
    private final boolean hasBase64InlineImage;

    OutgoingMail(OutgoingMailBuilder builder) {
        this.toAddress = builder.toAddress;
        this.ccAddress = builder.ccAddress;
        this.bccAddress = builder.bccAddress;
        this.title = builder.title;
        this.description = builder.description;
        this.contentType = builder.contentType;
        this.hasBase64InlineImage = builder.hasBase64InlineImage;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean hasBase64InlineImage() {
        return hasBase64InlineImage;
    }
}
