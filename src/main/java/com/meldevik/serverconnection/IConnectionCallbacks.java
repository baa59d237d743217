package com.meldevik.serverconnection;

/**
 * How an IConnection reports to its owner. These are called from the connection's own threads.
 */
public interface IConnectionCallbacks {
    /**
     * The link is up.
     */
    public void onConnected();

    /**
     * Some bytes arrived, in order. They need not end on a frame boundary.
     */
    public void onData(byte [] data);

    /**
     * The link failed or was closed by the other side.
     */
    public void onDisconnected(String message);
}
