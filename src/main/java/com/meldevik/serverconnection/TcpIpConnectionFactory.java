/*
 * Builds plain TCP/IP links, one TcpIpConnection per createConnection call, all to the address
 * given to the factory. Each connection starts a daemon writer thread at once, which connects with
 * a timeout, reports onConnected, starts a daemon reader thread, and then writes queued frames in
 * order. Callers never block: send only adds to a queue, and disconnect sets the shared closed
 * flag, interrupts the writer and closes the socket. Errors from either thread go through failed,
 * which reports onDisconnected only while the link is not already closed.
 */
package com.meldevik.serverconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Builds plain TCP/IP links to one server address.
 */
public class TcpIpConnectionFactory implements IConnectionFactory {
    
    /**
     * A server that does not accept within this time makes connect throw an IOException, which the
     * writer reports through failed.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final InetSocketAddress address;

    public TcpIpConnectionFactory(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public IConnection createConnection(IConnectionCallbacks connectionCallbacks) {
        return new TcpIpConnection(connectionCallbacks);
    }

    @Override
    public boolean usesHTTP() {
        return false;
    }

    @Override
    public boolean usesSocks() {
        return true;
    }

    /**
     * One thread connects and then writes what is queued; a second one reads once the link is up.
     */
    private class TcpIpConnection implements IConnection {
        private final IConnectionCallbacks callbacks;
        /**
         * The queue has no bound, so add never blocks, and frames sent before the link is up wait
         * here until the writer drains them in order.
         */
        private final LinkedBlockingQueue<byte []> toSend = new LinkedBlockingQueue<byte []>();
        private final Socket socket = new Socket();
        /**
         * Set by disconnect on the caller's thread and read by the writer and reader threads, so
         * it must be volatile.
         */
        private volatile boolean closed = false;
        private final Thread writer;

        TcpIpConnection(IConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            writer = new Thread(new Runnable() {
                public void run() {
                    doWriterThread();
                }
            }, "TI TCP/IP writer");
            writer.setDaemon(true);
            writer.start();
        }

        private void doWriterThread() {
            try {
                // Resolved here, off the caller's thread, so a slow name lookup never blocks.
                socket.connect(new InetSocketAddress(address.getHostName(), address.getPort()),
                        CONNECT_TIMEOUT_MILLIS);
                socket.setTcpNoDelay(true);
                final InputStream in = socket.getInputStream();
                final OutputStream out = socket.getOutputStream();
                // If disconnect ran while connect was in progress, the writer stops here without
                // reporting onConnected or starting the reader.
                if (closed)
                    return;
                callbacks.onConnected();
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        doReaderThread(in);
                    }
                }, "TI TCP/IP reader");
                reader.setDaemon(true);
                reader.start();
                while (!closed) {
                    // take blocks until a frame is queued; the interrupt from disconnect ends it
                    // with an InterruptedException, which ends the thread without a report.
                    byte [] data = toSend.take();
                    out.write(data);
                    out.flush();
                }
            } catch (IOException ex) {
                failed("Unable to talk with " + address + ": " + ex.getMessage());
            } catch (InterruptedException ex) {
                // disconnect() interrupts the writer.
            }
        }

        private void doReaderThread(InputStream in) {
            byte [] buffer = new byte [8192];
            try {
                while (!closed) {
                    int length = in.read(buffer);
                    // A negative count means the server closed its end of the stream.
                    if (length < 0) {
                        failed("Server closed the connection.");
                        return;
                    }
                    // The buffer is reused by the next read, so each chunk is copied before it is
                    // handed on.
                    if (length > 0 && !closed)
                        callbacks.onData(Arrays.copyOf(buffer, length));
                }
            } catch (IOException ex) {
                failed("Connection lost: " + ex.getMessage());
            }
        }

        /**
         * disconnect sets closed before the callback, so read or write errors caused by closing
         * the socket are not reported again.
         */
        private void failed(String message) {
            if (!closed) {
                disconnect();
                callbacks.onDisconnected(message);
            }
        }

        @Override
        public void send(byte [] data) {
            toSend.add(data);
        }

        @Override
        public void disconnect() {
            closed = true;
            // The interrupt frees a writer blocked in take, and closing the socket makes a blocked
            // read throw, after which the closed flag keeps failed quiet.
            writer.interrupt();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
