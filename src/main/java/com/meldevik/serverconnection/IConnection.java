package com.meldevik.serverconnection;

/**
 * One link to the server, as built by an IConnectionFactory. It carries a plain stream of bytes;
 * TalkWithServer cuts that stream into frames. The link starts connecting in the background as
 * soon as it is built, and what is sent before it is up waits in its queue.
 */
public interface IConnection {
    /**
     * Queue these bytes to be written, in order. Never blocks.
     */
    public void send(byte [] data);

    /**
     * Close the link. No callbacks are made after this.
     */
    public void disconnect();
}
