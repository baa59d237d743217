package com.meldevik.data;

/**
 * Receives news about the connection.  Called from the connection's threads, not the AWT thread.
 */
public interface ConnectionStatusCallbacks {
    /**
     * A status message, e.g. after each ping or when the connection was lost.
     */
    public void onConnectionStatusUpdate(ConnectionBase sender, ConnectionStatusCallbackArgs args);

    /**
     * Called with every message from the server before it is handled.
     */
    public void onPreview(ConnectionBase sender, PreviewArgs args);
}
