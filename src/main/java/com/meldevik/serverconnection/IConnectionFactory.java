package com.meldevik.serverconnection;

/**
 * Builds a new link to the server each time one is wanted.
 */
public interface IConnectionFactory {
    /**
     * Start a new link. It reports through these callbacks.
     */
    public IConnection createConnection(IConnectionCallbacks connectionCallbacks);

    /**
     * True if the link goes over HTTP(S).
     */
    public boolean usesHTTP();

    /**
     * True if the link is a plain socket, which may go through a SOCKS proxy.
     */
    public boolean usesSocks();
}
