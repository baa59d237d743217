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
 * has queued for that session.  The server holds an answer for a few seconds when it has nothing.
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
     * One thread posts again as soon as each answer is in, with whatever was queued meanwhile.
     * Only one POST is out at a time, so what the server sends is read in its order.  A message
     * sent while the server holds a poll goes out when that poll comes back.
     */
    private class HttpConnection implements IConnection {
        private final IConnectionCallbacks callbacks;
        private final String sessionUrl;
        private final LinkedBlockingQueue<byte []> toSend = new LinkedBlockingQueue<byte []>();
        private volatile boolean closed = false;
        private boolean connected = false;
        /** Started by the first send(), so the first POST already carries something. */
        private final Thread poller;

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
        }

        private void doPollThread() {
            while (!closed) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte [] next;
                while (null != (next = toSend.poll()))
                    data.write(next, 0, next.length);
                post(data.toByteArray());
            }
        }

        /**
         * One round trip:  what was queued goes out, what the server had queued comes back.
         */
        private void post(byte [] data) {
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
                if (closed)
                    return;
                if (!connected) {
                    connected = true;
                    callbacks.onConnected();
                }
                if (received.length > 0)
                    callbacks.onData(received);
            } catch (IOException ex) {
                failed("Unable to talk with " + url + ": " + ex.getMessage());
            } finally {
                if (null != connection)
                    connection.disconnect();
            }
        }

        private void failed(String message) {
            if (!closed) {
                disconnect();
                callbacks.onDisconnected(message);
            }
        }

        @Override
        public synchronized void send(byte [] data) {
            toSend.add(data);
            if (poller.getState() == Thread.State.NEW)
                poller.start();
        }

        @Override
        public void disconnect() {
            closed = true;
        }
    }
}
