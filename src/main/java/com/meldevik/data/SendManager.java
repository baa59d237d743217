package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends a message on whatever connection is current, for callers that don't want to follow the
 * connections themselves.  Messages wait here while there is no logged in connection, and go out
 * in order when one comes.
 *
 * A listener gets a null body when its connection is lost before the reply came, and may send
 * again at once.  That never happens inside sendMessage(), so such a retry can't recurse.
 */
public class SendManager implements ConnectionLifeCycle.ConnectionCallback {

    private final Object mutex = new Object();
    private TalkWithServer serverConnection;
    private final List<Request> waiting = new ArrayList<Request>();
    private int connectionCount;

    private class Request implements TalkWithServer.IResponseListener {
        final Map<String, byte []> message;
        final TalkWithServer.IResponseListener listener;
        final boolean streaming;
        final Object clientId;
        /** The thread inside serverConnection.sendMessage() for this request, if any. */
        volatile Thread sending;
        /** The value of connectionCount when this request was last handed to a connection. */
        int sentOnCount;

        Request(Map<String, byte []> message, TalkWithServer.IResponseListener listener,
                boolean streaming, Object clientId) {
            this.message = message;
            this.listener = listener;
            this.streaming = streaming;
            this.clientId = clientId;
        }

        @Override
        public void onResponse(byte [] body, Object clientId) {
            if (null == body && Thread.currentThread() == sending) {
                // The connection was gone already.  Wait for the next one, unless it came already.
                final boolean again;
                synchronized (mutex) {
                    again = connectionCount != sentOnCount && null != serverConnection;
                    if (!again)
                        waiting.add(this);
                }
                if (again)
                    send(this);
                return;
            }
            if (null != listener)
                listener.onResponse(body, clientId);
        }
    }

    SendManager(ConnectionLifeCycle connectionLifeCycle) {
        connectionLifeCycle.addConnectionCallback(this);
    }

    /**
     * The reply goes to the listener, with the message itself as the client id.
     */
    public void sendMessage(Map<String, byte []> message, TalkWithServer.IResponseListener listener) {
        sendMessage(message, listener, false, message);
    }

    public void sendMessage(Map<String, byte []> message, TalkWithServer.IResponseListener listener,
            boolean streaming, Object clientId) {
        send(new Request(message, listener, streaming, clientId));
    }

    private void send(Request request) {
        final TalkWithServer serverConnection;
        synchronized (mutex) {
            serverConnection = this.serverConnection;
            if (null == serverConnection
                    || serverConnection.getStatus() == TalkWithServer.Status.scsDisconnected) {
                waiting.add(request);
                return;
            }
            request.sentOnCount = connectionCount;
        }
        request.sending = Thread.currentThread();
        serverConnection.sendMessage(request.message, request, request.streaming,
                request.clientId);
        request.sending = null;
    }

    @Override
    public void onConnection(ConnectionLifeCycle sender, TalkWithServer serverConnection) {
        final List<Request> toSend;
        synchronized (mutex) {
            if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full) {
                // Only logged in connections are used.
                this.serverConnection = null;
                return;
            }
            this.serverConnection = serverConnection;
            connectionCount++;
            toSend = new ArrayList<Request>(waiting);
            waiting.clear();
        }
        for (Request request : toSend)
            send(request);
    }
}
