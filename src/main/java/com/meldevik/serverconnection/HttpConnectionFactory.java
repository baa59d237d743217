package com.meldevik.serverconnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Builds links that tunnel the same byte stream through HTTP(S) POSTs to one URL, for networks
 * that only let web traffic out. Each POST names the session and carries, P64 encoded, whatever
 * the client has queued (possibly nothing); its answer carries, P64 encoded, whatever the server
 * has queued for that session.  The server holds the answer to an empty POST for a few seconds
 * when it has nothing, and answers a POST that carries something at once.
 */
public class HttpConnectionFactory implements IConnectionFactory {

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /**
     * Longer than the server holds a poll.
     */
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private static final SecureRandom random = new SecureRandom();

    private final String url;

    public HttpConnectionFactory(String url) {
        this.url = url;
    }

    @Override
    public IConnection createConnection(IConnectionCallbacks connectionCallbacks) {
        return new HttpConnection(connectionCallbacks);
    }

    @Override
    public boolean usesHTTP() {
        return true;
    }

    @Override
    public boolean usesSocks() {
        return false;
    }

    /**
     * One thread polls:  it posts nothing and the server holds the answer until it has something
     * for us, so everything the server sends comes back on this thread, in its order.  A second
     * thread posts what is queued as soon as it is queued; the server answers those at once with
     * nothing, and their replies come back in the poll.
     */
    private class HttpConnection implements IConnection {
        private final IConnectionCallbacks callbacks;
        private final String sessionUrl;
        private final LinkedBlockingQueue<byte []> toSend = new LinkedBlockingQueue<byte []>();
        private volatile boolean closed = false;
        private boolean connected = false;
        private final Thread poller;
        private final Thread sender;

        HttpConnection(IConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            sessionUrl = url + (url.contains("?") ? '&' : '?') + "session="
                    + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            poller = new Thread(new Runnable() {
                public void run() {
                    doPollThread();
                }
            }, "TI HTTP poller");
            poller.setDaemon(true);
            sender = new Thread(new Runnable() {
                public void run() {
                    doSendThread();
                }
            }, "TI HTTP sender");
            sender.setDaemon(true);
            poller.start();
            sender.start();
        }

        private void doPollThread() {
            while (!closed) {
                byte [] received = post(new byte [0]);
                if (null != received && received.length > 0)
                    callbacks.onData(received);
            }
        }

        private void doSendThread() {
            try {
                while (!closed) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte [] next = toSend.take();
                    do
                        data.write(next, 0, next.length);
                    while (null != (next = toSend.poll()));
                    post(data.toByteArray());
                }
            } catch (InterruptedException ex) {
                // disconnect() interrupts the sender.
            }
        }

        /**
         * One round trip:  what was queued goes out, what the server had queued comes back.
         * @return what came back, or null when the link failed or was closed meanwhile
         */
        private byte [] post(byte [] data) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(sessionUrl).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain");
                OutputStream out = connection.getOutputStream();
                out.write(P64.encode(data));
                out.close();
                if (connection.getResponseCode() != 200)
                    throw new IOException("HTTP status " + connection.getResponseCode());
                InputStream in = connection.getInputStream();
                byte [] received = P64.decode(in.readAllBytes());
                in.close();
                synchronized (this) {
                    if (closed)
                        return null;
                    if (!connected) {
                        connected = true;
                        callbacks.onConnected();
                    }
                }
                return received;
            } catch (IOException ex) {
                failed("Unable to talk with " + url + ": " + ex.getMessage());
                return null;
            } finally {
                if (null != connection)
                    connection.disconnect();
            }
        }

        private void failed(String message) {
            synchronized (this) {
                if (closed)
                    return;
                disconnect();
            }
            callbacks.onDisconnected(message);
        }

        @Override
        public void send(byte [] data) {
            toSend.add(data);
        }

        @Override
        public void disconnect() {
            closed = true;
            sender.interrupt();
        }
    }
}
