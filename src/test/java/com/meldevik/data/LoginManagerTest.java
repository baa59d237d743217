/*
 * Runs LoginManager on a new ConnectionMaster for each test, pointed over TCP at one StandIn
 * server started for the class, with special login turned on. Setting the username and vendor id
 * starts a login, and waitFor polls getAccountStatus for up to 5 seconds. The tests check three
 * things: messages queued in the SendManager wait for a good login, the life cycle reaches Full on
 * success and stays Limited after a refusal, and hardReset tries the login again.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.serverconnection.TcpIpConnectionFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The login on a ConnectionMaster against the stand-in server, and what its answer does to the
 * connection life cycle and to messages waiting in the SendManager.
 */
public class LoginManagerTest {
    private static StandInServer server;
    private ConnectionMaster master;
    private ConnectionLifeCycle lifeCycle;
    private LoginManager login;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @Before
    public void connect() {
        master = new ConnectionMaster();
        lifeCycle = (ConnectionLifeCycle) master.getConnectionBase();
        lifeCycle.setConnectionFactory(new TcpIpConnectionFactory(
                new InetSocketAddress("localhost", server.getTcpPort())));
        login = master.getLoginManager();
        login.setUseSpecialLogin(true);
    }

    @After
    public void stop() {
        lifeCycle.stop();
    }

    private void waitFor(final LoginManager.AccountStatus status) throws Exception {
        StandIn.waitFor(status + " login", () -> login.getAccountStatus() == status, 5000);
    }

    @Test
    public void goodLoginMovesToFullAndSendsWhatWaited() throws Exception {
        // The listener turns a null body into the text "null", because a LinkedBlockingQueue does
        // not accept null elements.
        final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        master.getSendManager().sendMessage(TalkWithServer.createMessage("command", "symbol_lists"),
                new TalkWithServer.IResponseListener() {
                    public void onResponse(byte[] body, Object clientId) {
                        replies.add(null == body ? "null" : new String(body, StandardCharsets.UTF_8));
                    }
                });
        // The 600 ms pause gives a send that went out too early time to show up in replies before
        // any login details are set.
        Thread.sleep(600);
        assertEquals("nothing goes out before the login", 0, replies.size());
        login.setUsername("customer1");
        login.setVendorId("test");
        waitFor(LoginManager.AccountStatus.Good);
        assertTrue(login.isDemo());
        assertTrue(replies.poll(5, TimeUnit.SECONDS).startsWith("<API><SYMBOL_LISTS"));
        assertEquals(ConnectionLifeCycle.ConnectionStatus.Full, lifeCycle.getStatus());
    }

    @Test
    public void refusedLoginStaysLimitedUntilHardReset() throws Exception {
        login.setUsername("someone");
        login.setVendorId("");
        waitFor(LoginManager.AccountStatus.BadUsername);
        Thread.sleep(1200);
        assertEquals(ConnectionLifeCycle.ConnectionStatus.Limited, lifeCycle.getStatus());
        assertEquals(LoginManager.AccountStatus.BadUsername, login.getAccountStatus());
        login.setVendorId("test");
        StandIn.fullAccount("someone");
        login.hardReset();
        waitFor(LoginManager.AccountStatus.Good);
        assertTrue(!login.isDemo());
        StandIn.waitFor("Full", () -> lifeCycle.getStatus() == ConnectionLifeCycle.ConnectionStatus.Full, 2000);
    }
}
