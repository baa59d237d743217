package com.meldevik.data;

import com.meldevik.serverconnection.IConnection;
import com.meldevik.serverconnection.IConnectionCallbacks;
import com.meldevik.serverconnection.IConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a connection factory whose "server" is the test itself. Each request the
 * component sends can be taken with {@link #next(String)}, and answered with {@link #reply}.
 */
class ScriptedServer implements IConnectionFactory {
    /** One decoded request frame. */
    static class Request {
        int id;
        final Map<String, String> values = new HashMap<String, String>();

        String get(String key) {
            return values.get(key);
        }
    }

    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private volatile IConnectionCallbacks callbacks;

    /**
     * Make this the connection life cycle's server, as if logged in, and wait for the first
     * connection. The life cycle's first timer tick moves None to Limited, so Full is set until a
     * connection comes.
     */
    void attach(ConnectionLifeCycle connectionLifeCycle) throws InterruptedException {
        connectionLifeCycle.setConnectionFactory(this);
        for (int i = 0; i < 100 && null == callbacks; i++) {
            connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.Full);
            Thread.sleep(50);
        }
    }

    @Override
    public IConnection createConnection(final IConnectionCallbacks connectionCallbacks) {
        callbacks = connectionCallbacks;
        connectionCallbacks.onConnected();
        return new IConnection() {
            @Override
            public void send(byte[] data) {
                received(data);
            }

            @Override
            public void disconnect() {
            }
        };
    }

    @Override
    public boolean usesHTTP() {
        return false;
    }

    @Override
    public boolean usesSocks() {
        return false;
    }

    private synchronized void received(byte[] data) {
        partial.write(data, 0, data.length);
        ByteBuffer buffer = ByteBuffer.wrap(partial.toByteArray());
        while (buffer.remaining() >= 4 && buffer.remaining() - 4 >= buffer.getInt(buffer.position())) {
            buffer.getInt();
            final Request request = new Request();
            request.id = buffer.getInt();
            for (int pairs = buffer.getInt(); pairs > 0; pairs--)
                request.values.put(text(buffer), text(buffer));
            requests.add(request);
        }
        partial.reset();
        partial.write(buffer.array(), buffer.position(), buffer.remaining());
    }

    private static String text(ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The next request with this command, skipping others (ping, login and the like); fails after
     * five seconds.
     */
    Request next(String command) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            final Request request = requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (null == request)
                throw new AssertionError("no " + command + " request");
            if (command.equals(request.get("command")))
                return request;
        }
    }

    /**
     * True if a request with this command arrives within the given time.
     */
    boolean sees(String command, long millis) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        Request request;
        while (null != (request = requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)))
            if (command.equals(request.get("command")))
                return true;
        return false;
    }

    void reply(int id, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        callbacks.onData(ByteBuffer.allocate(8 + bytes.length).putInt(4 + bytes.length).putInt(id).put(bytes).array());
    }
}
