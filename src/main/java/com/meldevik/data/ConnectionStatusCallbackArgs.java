package com.meldevik.data;

/**
 * One status message about the connection.
 */
public class ConnectionStatusCallbackArgs {
    private String message;
    private boolean serverDisconnect;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * True when the message tells of a lost connection.
     */
    public boolean isServerDisconnect() {
        return serverDisconnect;
    }

    public void setServerDisconnect(boolean serverDisconnect) {
        this.serverDisconnect = serverDisconnect;
    }
}
