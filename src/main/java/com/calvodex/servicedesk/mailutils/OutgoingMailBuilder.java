package com.calvodex.servicedesk.mailutils;

/**
 * Puts an OutgoingMail together; each setter returns the builder.
 */
public class OutgoingMailBuilder {

    String toAddress;
    String ccAddress;
    String bccAddress;
    String title;
    String description;
    String contentType;
    boolean hasBase64InlineImage;

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64InlineImage) {
        this.hasBase64InlineImage = hasBase64InlineImage;
        return this;
    }

    public OutgoingMail build() {
        return new OutgoingMail(this);
    }
}
