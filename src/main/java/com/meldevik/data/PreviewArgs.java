package com.meldevik.data;

/**
 * One message from the server, as seen before it is handled.
 */
public class PreviewArgs {
    private boolean goodMessage;
    private byte [] messageBody;

    /**
     * False when there was no message body.
     */
    public void setGoodMessage(boolean goodMessage) {
        this.goodMessage = goodMessage;
    }

    public void setMessageBody(byte [] messageBody) {
        this.messageBody = messageBody;
    }
}
