package com.meldevik.data;

import com.meldevik.serverconnection.IConnectionFactory;

/**
 * What the rest of the program may see of the connection life cycle:  how new connections are
 * made, and news about the state of the connection.
 */
public interface ConnectionBase {
    public IConnectionFactory getConnectionFactory();

    /**
     * A new factory resets the current connection, so the next one uses it.
     */
    public void setConnectionFactory(IConnectionFactory value);

    public void addConnectionStatusCallbacks(ConnectionStatusCallbacks addition);

    public void removeConnectionStatusCallbacks(ConnectionStatusCallbacks removal);
}
