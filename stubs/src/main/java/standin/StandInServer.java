package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A plain stand-in for the market-data and alerts server that the component talks to, so that
 * the component can be run and tested on this machine. It is not a market: it has no real prices
 * and no feed; it answers each request from the request itself and a few small definition and
 * data files (stubs/data). Run it with
 * {@code java -cp <classes> standin.StandInServer [tcpPort [httpPort [dataDir]]]}
 * (defaults 8847, 8848, stubs/data).
 *
 * <p>Two ways in, both carrying the same frames (a big-endian u32 length, then that many bytes):
 * <ul>
 * <li>TCP: a request frame is a u32 id (0 = no reply wanted), a u32 pair count, then for each
 * pair a u32 key length, the key, a u32 value length, the value. A reply frame is a u32 id, then
 * the body (UTF-8 XML, may be empty).</li>
 * <li>HTTP: {@code POST /tunnel?session=<token>}, the body being zero or more client frames
 * (each with its length) in the P64 text coding. A post with frames is answered at once with an
 * empty body; every server frame goes back in the answer to a poll (a post without frames), as
 * zero or more frames coded the same way. A poll with nothing queued is held up to 5 seconds
 * (a session's first poll is answered at once), and is answered as soon as something is queued.
 * A session unseen for 60 seconds is closed.</li>
 * </ul>
 * {@code GET /welcome.html} serves the Welcome page, whose {@code tipro:} links open the
 * component's windows.
 *
 * <p>Each request goes to the handlers in turn (those given to start, then CoreHandler,
 * MarketHandler, ConfigHandler) until one takes it. The requests of one connection are handled
 * one after another, in order.
 */
public class StandInServer {
    /** How long a tunnel poll waits for something to send. */
    private static final long POLL_MILLIS = 5000;
    /** A tunnel session unseen this long is closed. */
    private static final long SESSION_TIMEOUT_MILLIS = 60000;

    private final List<Handler> handlers = new ArrayList<>();
    private final CoreHandler core;
    private final ServerSocket serverSocket;
    private final HttpServer httpServer;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService sessionReaper =
        Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "stand-in sessions");
            thread.setDaemon(true);
            return thread;
        });
    private final Map<String, TunnelChannel> sessions = new ConcurrentHashMap<>();
    private final List<BaseChannel> tcpChannels = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean stopped;

    private StandInServer(final int tcpPort, final int httpPort, final Path dataDir,
        final Handler[] first) throws Exception {
        Collections.addAll(handlers, first);
        handlers.add(core = new CoreHandler(dataDir));
        handlers.add(new MarketHandler(dataDir, core));
        handlers.add(new ConfigHandler(dataDir));

        final InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(tcpPort, 50, loopback);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        httpServer.createContext("/tunnel", this::tunnel);
        httpServer.createContext("/welcome.html", this::welcome);
        httpServer.setExecutor(threads);
    }

    /**
     * Starts a stand-in on localhost.
     * @param tcpPort the TCP port (0 = any free port)
     * @param httpPort the HTTP port, for the tunnel and the Welcome page (0 = any free port)
     * @param dataDir the folder of definition and data files (stubs/data)
     * @param first handlers asked before the stand-in's own
     */
    public static StandInServer start(final int tcpPort, final int httpPort, final Path dataDir,
        final Handler... first) throws Exception {
        final StandInServer server = new StandInServer(tcpPort, httpPort, dataDir, first);
        server.httpServer.start();
        final Thread acceptor = new Thread(server::acceptLoop, "stand-in accept");
        acceptor.setDaemon(true);
        acceptor.start();
        server.sessionReaper.scheduleWithFixedDelay(server::closeIdleSessions, 5, 5,
            TimeUnit.SECONDS);
        return server;
    }

    public int getTcpPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    /** Closes both ports and every connection. */
    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        httpServer.stop(0);
        sessionReaper.shutdownNow();
        final List<BaseChannel> open;
        synchronized (tcpChannels) {
            open = new ArrayList<>(tcpChannels);
        }
        for (final BaseChannel channel : open)
            channel.close();
        for (final TunnelChannel channel : new ArrayList<>(sessions.values()))
            channel.close();
        threads.shutdownNow();
    }

    public static void main(final String[] args) throws Exception {
        final int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8847;
        final int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8848;
        final Path dataDir = Paths.get(args.length > 2 ? args[2] : "stubs/data");
        final StandInServer server = start(tcpPort, httpPort, dataDir);
        System.out.println("Stand-in server: TCP localhost:" + server.getTcpPort()
            + ", tunnel http://localhost:" + server.getHttpPort() + "/tunnel"
            + ", Welcome page http://localhost:" + server.getHttpPort() + "/welcome.html");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- requests

    /** Decodes one request frame (without its length) into its id and pairs. */
    static int readRequest(final byte[] frame, final Map<String, String> pairs) {
        final ByteBuffer in = ByteBuffer.wrap(frame);
        final int id = in.getInt();
        final int count = in.getInt();
        for (int i = 0; i < count; i++) {
            final String key = readString(in);
            pairs.put(key, readString(in));
        }
        return id;
    }

    private static String readString(final ByteBuffer in) {
        final byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** One reply frame, with its length in front. */
    static byte[] replyFrame(final int id, final String body) {
        final byte[] text = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + text.length).putInt(4 + text.length).putInt(id).put(text)
            .array();
    }

    /** Gives the request to the handlers in turn; a command no one takes gets an empty API. */
    private void dispatch(final byte[] frame, final BaseChannel channel) {
        final Map<String, String> request = new LinkedHashMap<>();
        final int id;
        try {
            id = readRequest(frame, request);
        } catch (RuntimeException e) {
            System.err.println("stand-in: bad frame (" + frame.length + " bytes) dropped");
            return;
        }
        final String command = request.getOrDefault("command", "");
        try {
            for (final Handler handler : handlers)
                if (handler.handle(command, request, id, channel))
                    return;
            System.err.println("stand-in: no handler for " + request);
            if (0 != id)
                channel.send(id, "<API/>");
        } catch (Exception e) {
            System.err.println("stand-in: " + command + " failed: " + e);
            e.printStackTrace();
            if (0 != id)
                channel.send(id, "");
        }
    }

    /**
     * The outgoing side of one connection, which also runs that connection's requests one after
     * another on a thread of its own.
     */
    private abstract class BaseChannel implements Channel {
        private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r, "stand-in connection");
            thread.setDaemon(true);
            return thread;
        });
        private volatile String user;
        private volatile boolean open = true;

        void received(final byte[] frame) {
            if (open)
                queue.execute(() -> dispatch(frame, this));
        }

        @Override
        public String getUser() {
            return user;
        }

        @Override
        public void setUser(final String user) {
            this.user = user;
        }

        @Override
        public boolean isOpen() {
            return open && !stopped;
        }

        void close() {
            synchronized (this) {
                if (!open)
                    return;
                open = false;
            }
            queue.shutdownNow();
            for (final Handler handler : handlers) {
                try {
                    handler.closed(this);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---------------------------------------------------------------- TCP

    private void acceptLoop() {
        while (!stopped) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!stopped)
                    e.printStackTrace();
                return;
            }
            final TcpChannel channel = new TcpChannel(socket);
            tcpChannels.add(channel);
            threads.execute(channel::readLoop);
        }
    }

    private class TcpChannel extends BaseChannel {
        private final Socket socket;
        private final OutputStream out;

        TcpChannel(final Socket socket) {
            this.socket = socket;
            OutputStream o = null;
            try {
                socket.setTcpNoDelay(true);
                o = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = o;
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (isOpen()) {
                    final byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    received(frame);
                }
            } catch (EOFException e) {
                // The client hung up.
            } catch (IOException e) {
                if (isOpen())
                    System.err.println("stand-in: connection lost: " + e);
            } finally {
                close();
            }
        }

        @Override
        public void send(final int id, final String body) {
            if (!isOpen())
                return;
            final byte[] frame = replyFrame(id, body);
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        @Override
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            tcpChannels.remove(this);
            super.close();
        }
    }

    // ---------------------------------------------------------------- HTTP tunnel

    private class TunnelChannel extends BaseChannel {
        private final String session;
        private final ByteArrayOutputStream queued = new ByteArrayOutputStream();
        private volatile long lastSeen = System.currentTimeMillis();

        TunnelChannel(final String session) {
            this.session = session;
        }

        @Override
        public void send(final int id, final String body) {
            if (!isOpen())
                return;
            synchronized (queued) {
                queued.writeBytes(replyFrame(id, body));
                queued.notifyAll();
            }
        }

        /** Everything queued, waiting up to this long for something when nothing is. */
        byte[] take(final long waitMillis) throws InterruptedException {
            final long until = System.currentTimeMillis() + waitMillis;
            synchronized (queued) {
                long left;
                while (queued.size() == 0 && isOpen()
                    && (left = until - System.currentTimeMillis()) > 0)
                    queued.wait(left);
                final byte[] result = queued.toByteArray();
                queued.reset();
                return result;
            }
        }

        @Override
        void close() {
            sessions.remove(session, this);
            synchronized (queued) {
                queued.notifyAll();
            }
            super.close();
        }
    }

    private void closeIdleSessions() {
        final long now = System.currentTimeMillis();
        for (final TunnelChannel channel : new ArrayList<>(sessions.values()))
            if (now - channel.lastSeen > SESSION_TIMEOUT_MILLIS)
                channel.close();
    }

    private void tunnel(final HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answer(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final String session = query(exchange).get("session");
            final byte[] body = readAll(exchange.getRequestBody());
            if (null == session || session.isEmpty()) {
                answer(exchange, 400, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final boolean isNew = !sessions.containsKey(session);
            final TunnelChannel channel = sessions.computeIfAbsent(session, TunnelChannel::new);
            channel.lastSeen = System.currentTimeMillis();
            final ByteBuffer frames = ByteBuffer.wrap(P64.decode(trim(body)));
            final boolean poll = !frames.hasRemaining();
            while (frames.remaining() >= 4) {
                final int length = frames.getInt();
                if (length < 0 || length > frames.remaining()) {
                    System.err.println("stand-in: tunnel frame cut short, dropped");
                    break;
                }
                final byte[] frame = new byte[length];
                frames.get(frame);
                channel.received(frame);
            }
            // A post that brings requests is answered at once with nothing: their replies go back
            // in the polls, in order. A session's first poll, which tells the client that the link
            // is up, is answered at once with whatever is queued; a later one waits for something.
            final byte[] reply = poll ? P64.encode(channel.take(isNew ? 0 : POLL_MILLIS)) : new byte[0];
            channel.lastSeen = System.currentTimeMillis();
            answer(exchange, 200, "text/plain", reply);
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /** The body without surrounding white space (the client may add a line end). */
    private static byte[] trim(final byte[] body) {
        int start = 0;
        int end = body.length;
        while (start < end && body[start] <= ' ')
            start++;
        while (end > start && body[end - 1] <= ' ')
            end--;
        final byte[] result = new byte[end - start];
        System.arraycopy(body, start, result, 0, result.length);
        return result;
    }

    // ---------------------------------------------------------------- Welcome page

    private void welcome(final HttpExchange exchange) throws IOException {
        try {
            readAll(exchange.getRequestBody());
            final String host = exchange.getRequestHeaders().getFirst("Host");
            final String selfUrl = "http://"
                + (null == host ? "localhost:" + getHttpPort() : host) + "/welcome.html";
            answer(exchange, 200, "text/html; charset=UTF-8",
                core.welcomePage(selfUrl).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, String> query(final HttpExchange exchange) {
        final Map<String, String> result = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        if (null != query)
            for (final String pair : query.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0)
                    result.put(java.net.URLDecoder.decode(pair.substring(0, equals),
                        StandardCharsets.UTF_8), java.net.URLDecoder.decode(
                        pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return result;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void answer(final HttpExchange exchange, final int status,
        final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
    }

    // ---------------------------------------------------------------- P64

    /**
     * The text coding of the HTTP tunnel: Base64 with the alphabet a-z, A-Z, 0-9, '_', '-' (in
     * that order) and no padding; 1 or 2 trailing bytes give 2 or 3 characters.
     */
    static final class P64 {
        private static final char[] ALPHABET =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-".toCharArray();
        private static final int[] VALUES = new int[128];

        static {
            java.util.Arrays.fill(VALUES, -1);
            for (int i = 0; i < ALPHABET.length; i++)
                VALUES[ALPHABET[i]] = i;
        }

        private P64() {
        }

        static byte[] encode(final byte[] data) {
            final StringBuilder out = new StringBuilder((data.length * 4 + 2) / 3);
            for (int i = 0; i < data.length; i += 3) {
                final int left = Math.min(3, data.length - i);
                int group = 0;
                for (int j = 0; j < 3; j++)
                    group = (group << 8) | (j < left ? data[i + j] & 0xFF : 0);
                for (int j = 0; j <= left; j++)
                    out.append(ALPHABET[(group >> (18 - 6 * j)) & 0x3F]);
            }
            return out.toString().getBytes(StandardCharsets.US_ASCII);
        }

        static byte[] decode(final byte[] text) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
            int bits = 0;
            int count = 0;
            for (final byte b : text) {
                final int value = b >= 0 ? VALUES[b] : -1;
                if (value < 0)
                    throw new IllegalArgumentException("not P64: " + (char) b);
                bits = (bits << 6) | value;
                count += 6;
                if (count >= 8) {
                    count -= 8;
                    out.write((bits >> count) & 0xFF);
                }
            }
            return out.toByteArray();
        }
    }
}
