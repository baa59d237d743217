/*
 * Runs the same three-message exchange over a TCP link and over an HTTP tunnel, both to one server
 * started for the class. roundTrip logs in, pings, and waits for both answers. It then idles 300
 * ms, pings again, and times that last answer. Each reply is recorded as clientId:body. The
 * expected string therefore shows each body and that it reached the listener with the id of its
 * own request.
 */
package com.meldevik.serverconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * A request and its reply through each kind of link, against the stand-in server; a request made
 * while the link is idle (over HTTP, while the server holds a poll) is answered at once.
 */
public class ConnectionFactoriesTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Both tests take their TCP and HTTP ports from this server.
        server = StandIn.start();
    }

    private static String roundTrip(IConnectionFactory factory) throws InterruptedException {
        // Replies may arrive on another thread, so this blocking queue hands them to the test
        // thread and lets each poll wait up to 10 seconds.
        final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        TalkWithServer talk = new TalkWithServer(factory, null);
        talk.connect();
        TalkWithServer.IResponseListener listener = new TalkWithServer.IResponseListener() {
            public void onResponse(byte[] body, Object clientId) {
                replies.add(clientId + ":" + new String(body, StandardCharsets.UTF_8));
            }
        };
        talk.sendMessage(TalkWithServer.createMessage("command", "login", "username", "demo",
                "vendor_id", "test"), listener, false, 1);
        talk.sendMessage(TalkWithServer.createMessage("command", "ping"), listener, false, 2);
        // A poll that times out gives null, which shows as "null" in the result and fails the
        // equality check.
        String result = replies.poll(10, TimeUnit.SECONDS) + " " + replies.poll(10, TimeUnit.SECONDS);
        // The pause lets the link go idle before the timed ping.
        Thread.sleep(300);
        long sent = System.currentTimeMillis();
        talk.sendMessage(TalkWithServer.createMessage("command", "ping"), listener, false, 3);
        result += " " + replies.poll(10, TimeUnit.SECONDS);
        long millis = System.currentTimeMillis() - sent;
        // The 2000 ms limit is far below the 10-second poll limit, so a reply that is held back
        // fails here instead of passing late.
        assertTrue("answered in " + millis + " ms", millis < 2000);
        talk.disconnect();
        return result;
    }

    @Test
    public void tcpIp() throws Exception {
        assertEquals("1:<API><LOGIN ACCOUNT_STATUS=\"good\" DEMO=\"1\"/></API> 2:<API/> 3:<API/>",
                roundTrip(new TcpIpConnectionFactory(
                        new InetSocketAddress("localhost", server.getTcpPort()))));
    }

    @Test
    public void httpTunnel() throws Exception {
        assertEquals("1:<API><LOGIN ACCOUNT_STATUS=\"good\" DEMO=\"1\"/></API> 2:<API/> 3:<API/>",
                roundTrip(new HttpConnectionFactory(
                        "http://localhost:" + server.getHttpPort() + "/tunnel")));
    }
}
