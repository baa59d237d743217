package com.meldevik.serverconnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One conversation with the server over one connection.  Requests go out as
 * frames of key/value pairs; each reply comes back with the id of its request
 * and goes to the listener given with that request.  A new TalkWithServer is
 * needed after every disconnect.
 *
 * Every frame is a big-endian 32 bit length followed by that many bytes.  A
 * request is a 32 bit id (0 when no reply is wanted), a 32 bit pair count, then
 * for each pair the 32 bit length of the key, the key, the 32 bit length of the
 * value and the value.  A reply is the 32 bit id followed by the body.
 */
public class TalkWithServer implements IConnectionCallbacks {

    private static final Logger logger = Logger.getLogger(TalkWithServer.class.getName());

    public static enum Status {
        /** connect() has not been called yet. */
        scsNotStarted,
        /** Waiting for the link to come up.  Messages sent now are queued. */
        scsConnecting,
        /** The link is up. */
        scsConnected,
        /** Closed for good. */
        scsDisconnected;
    }

    /**
     * Receives the reply to one request.  A null body means no reply will come, because the
     * connection was lost.
     */
    public static interface IResponseListener {
        public void onResponse(byte [] body, Object clientId);
    }

    /**
     * Receives news about the connection as a whole.
     */
    public static interface IListener {
        public void onDisconnected(String message);

        public void onAutoRetry(String message);

        /**
         * Called with every message from the server, before it goes to its listener.
         */
        public void onMessagePreview(PreviewArgs args);
    }

    public static class PreviewArgs {
        public byte [] body;
    }

    private static class PendingResponse {
        final IResponseListener listener;
        final boolean streaming;
        final Object clientId;

        PendingResponse(IResponseListener listener, boolean streaming, Object clientId) {
            this.listener = listener;
            this.streaming = streaming;
            this.clientId = clientId;
        }
    }

    private final IConnectionFactory connectionFactory;
    private final IListener listener;
    private final Object mutex = new Object();
    private volatile Status status = Status.scsNotStarted;
    private IConnection connection;
    private final Map<Integer, PendingResponse> pending = new HashMap<Integer, PendingResponse>();
    private int nextId = 1;
    /** Bytes received that do not make a whole frame yet. */
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

    public TalkWithServer(IConnectionFactory connectionFactory, IListener listener) {
        this.connectionFactory = connectionFactory;
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Start connecting.  This returns at once; messages sent before the link is up wait for it.
     */
    public void connect() {
        synchronized (mutex) {
            if (status != Status.scsNotStarted)
                return;
            status = Status.scsConnecting;
            connection = connectionFactory.createConnection(this);
        }
    }

    /**
     * Close the connection.  Every request still waiting for a reply is answered with a null
     * body.  Calling this again does nothing.
     */
    public void disconnect() {
        disconnect("Disconnected.");
    }

    private void disconnect(String message) {
        final List<PendingResponse> toAnswer;
        synchronized (mutex) {
            if (status == Status.scsDisconnected)
                return;
            status = Status.scsDisconnected;
            if (null != connection)
                connection.disconnect();
            toAnswer = new ArrayList<PendingResponse>(pending.values());
            pending.clear();
        }
        logger.info("disconnect: " + message);
        if (null != listener)
            listener.onDisconnected(message);
        for (PendingResponse response : toAnswer)
            callListener(response, null);
    }

    /**
     * Build a message from alternating keys and values.  Each is sent as the UTF-8 text of its
     * toString(), except a byte [] which is sent as is.
     */
    public static Map<String, byte []> createMessage(Object... keysAndValues) {
        final Map<String, byte []> result = new LinkedHashMap<String, byte []>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            result.put(keysAndValues[i].toString(), asBytes(keysAndValues[i + 1]));
        return result;
    }

    private static byte [] asBytes(Object value) {
        if (value instanceof byte [])
            return (byte []) value;
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Send a message, no reply wanted.
     */
    public void sendMessage(Map<String, byte []> message) {
        sendMessage(message, null, false, null);
    }

    /**
     * Send a message.  The reply goes to the listener, with the message itself as the client id.
     */
    public void sendMessage(Map<String, byte []> message, IResponseListener listener) {
        sendMessage(message, listener, false, message);
    }

    public void sendMessage(Map<String, byte []> message, IResponseListener listener,
            boolean streaming) {
        sendMessage(message, listener, streaming, message);
    }

    /**
     * Send a message.
     * @param listener Receives the reply, or null if no reply is wanted.
     * @param streaming If true, every later message with this id goes to the same listener.
     * @param clientId Handed back to the listener unchanged.
     */
    public void sendMessage(Map<String, byte []> message, IResponseListener listener,
            boolean streaming, Object clientId) {
        final PendingResponse response = new PendingResponse(listener, streaming, clientId);
        synchronized (mutex) {
            if (status != Status.scsDisconnected) {
                int id = 0;
                if (null != listener) {
                    id = nextId++;
                    pending.put(id, response);
                }
                if (null == connection)
                    connect();
                connection.send(encode(id, message));
                return;
            }
        }
        // Too late, this connection is gone.
        if (null != listener)
            callListener(response, null);
    }

    /**
     * One request frame, length first.
     */
    static byte [] encode(int id, Map<String, byte []> message) {
        int length = 8;
        for (Map.Entry<String, byte []> entry : message.entrySet())
            length += 8 + entry.getKey().getBytes(StandardCharsets.UTF_8).length
                    + entry.getValue().length;
        final ByteBuffer result = ByteBuffer.allocate(4 + length);
        result.putInt(length);
        result.putInt(id);
        result.putInt(message.size());
        for (Map.Entry<String, byte []> entry : message.entrySet()) {
            final byte [] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
            result.putInt(key.length);
            result.put(key);
            result.putInt(entry.getValue().length);
            result.put(entry.getValue());
        }
        return result.array();
    }

    @Override
    public void onConnected() {
        synchronized (mutex) {
            if (status == Status.scsConnecting)
                status = Status.scsConnected;
        }
    }

    @Override
    public void onData(byte [] data) {
        final List<byte []> frames = new ArrayList<byte []>();
        synchronized (mutex) {
            if (status == Status.scsDisconnected)
                return;
            partial.write(data, 0, data.length);
            final ByteBuffer buffer = ByteBuffer.wrap(partial.toByteArray());
            while (buffer.remaining() >= 4) {
                final int length = buffer.getInt(buffer.position());
                if (length < 4 || buffer.remaining() - 4 < length)
                    break;
                buffer.getInt();
                final byte [] frame = new byte [length];
                buffer.get(frame);
                frames.add(frame);
            }
            partial.reset();
            partial.write(buffer.array(), buffer.position(), buffer.remaining());
        }
        for (byte [] frame : frames)
            onFrame(frame);
    }

    private void onFrame(byte [] frame) {
        final ByteBuffer buffer = ByteBuffer.wrap(frame);
        final int id = buffer.getInt();
        final byte [] body = new byte [buffer.remaining()];
        buffer.get(body);
        if (null != listener) {
            final PreviewArgs previewArgs = new PreviewArgs();
            previewArgs.body = body;
            listener.onMessagePreview(previewArgs);
        }
        final PendingResponse response;
        synchronized (mutex) {
            response = pending.get(id);
            if (null != response && !response.streaming)
                pending.remove(id);
        }
        if (null == response)
            logger.debug("Reply to unknown id " + id);
        else
            callListener(response, body);
    }

    private static void callListener(PendingResponse response, byte [] body) {
        try {
            response.listener.onResponse(body, response.clientId);
        } catch (RuntimeException ex) {
            logger.warn("Exception in response listener", ex);
        }
    }

    @Override
    public void onDisconnected(String message) {
        disconnect(message);
    }
}
