package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Logs in on every new connection, before anything else is sent on it.
 *
 * While the connection life cycle is Limited, this makes a connection just to log in.  After a
 * good login it moves the life cycle to Full and resets that connection, so that the next one,
 * made by the life cycle itself, goes to every manager.  Any other answer moves it back to
 * Limited, and no new attempt is made until hardReset().
 */
public class LoginManager implements ConnectionLifeCycle.ConnectionCallback,
        ConnectionLifeCycle.TimerCallback {

    private static final Logger logger = Logger.getLogger(LoginManager.class.getName());

    /**
     * After a connection is lost during a login, wait this long before trying again.
     */
    private static final long RETRY_MILLIS = 5000;

    public static enum AccountStatus {
        Good,
        BadUsername,
        BadPassword,
        /** Someone logged in with the same user name somewhere else. */
        AnotherUser,
        Expired,
        Disabled;
    }

    public static class AccountStatusHelper {
        private AccountStatusHelper() {
        }

        public static String english(AccountStatus status) {
            switch (status) {
                case Good:
                    return "Good";
                case BadUsername:
                    return "Bad user name";
                case BadPassword:
                    return "Bad password";
                case AnotherUser:
                    return "Logged in from another computer";
                case Expired:
                    return "Account expired";
                case Disabled:
                    return "Account disabled";
                default:
                    return status.toString();
            }
        }

        /**
         * The ACCOUNT_STATUS attribute of the server's reply.  Null if unknown.
         */
        static AccountStatus fromServer(String value) {
            if ("good".equals(value))
                return AccountStatus.Good;
            if ("bad_username".equals(value))
                return AccountStatus.BadUsername;
            if ("bad_password".equals(value))
                return AccountStatus.BadPassword;
            if ("another_user".equals(value))
                return AccountStatus.AnotherUser;
            if ("expired".equals(value))
                return AccountStatus.Expired;
            if ("disabled".equals(value))
                return AccountStatus.Disabled;
            return null;
        }
    }

    private final ConnectionLifeCycle connectionLifeCycle;
    private final Object mutex = new Object();
    private volatile boolean useSpecialLogin;
    private volatile String username;
    private volatile String vendorId;
    private volatile String lastAlertId;
    private volatile AccountStatus accountStatus;
    private volatile boolean demo;
    /** A connection made only to log in is waiting for its answer. */
    private boolean loginInProgress;
    private long nextAttempt;

    LoginManager(ConnectionLifeCycle connectionLifeCycle) {
        this.connectionLifeCycle = connectionLifeCycle;
        connectionLifeCycle.addConnectionCallback(this);
        connectionLifeCycle.addTimerCallback(this);
    }

    public void setUseSpecialLogin(boolean useSpecialLogin) {
        this.useSpecialLogin = useSpecialLogin;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    /**
     * The most recent alert received, sent with the next login so the server can go on from
     * there.
     */
    public void setLastAlertId(String lastAlertId) {
        this.lastAlertId = lastAlertId;
    }

    /**
     * The answer to the most recent login, or null before there is one.
     */
    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    public boolean isDemo() {
        return demo;
    }

    /**
     * Forget the last answer, drop the connection and log in again from the start.
     */
    public void hardReset() {
        synchronized (mutex) {
            accountStatus = null;
            loginInProgress = false;
            nextAttempt = 0;
        }
        connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.None);
        connectionLifeCycle.softReset("LoginManager.hardReset()");
    }

    @Override
    public void onTimer(ConnectionLifeCycle sender) {
        if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Limited || null == username)
            return;
        synchronized (mutex) {
            if (loginInProgress || System.currentTimeMillis() < nextAttempt
                    || (null != accountStatus && AccountStatus.Good != accountStatus))
                return;
            loginInProgress = true;
        }
        // The new connection comes back to onConnection(), which sends the login.
        sender.getServerConnection();
    }

    @Override
    public void onConnection(ConnectionLifeCycle sender, TalkWithServer serverConnection) {
        final String username = this.username;
        if (null == username)
            return;
        final List<Object> message = new ArrayList<Object>();
        message.add("command");
        message.add("login");
        message.add("username");
        message.add(username);
        message.add("vendor_id");
        message.add(null == vendorId ? "" : vendorId);
        if (useSpecialLogin) {
            message.add("special");
            message.add("1");
        }
        if (null != lastAlertId) {
            message.add("last_alert_id");
            message.add(lastAlertId);
        }
        serverConnection.sendMessage(TalkWithServer.createMessage(message.toArray()),
                new TalkWithServer.IResponseListener() {
                    @Override
                    public void onResponse(byte [] body, Object clientId) {
                        response(body);
                    }
                });
    }

    private void response(byte [] body) {
        if (null == body) {
            // The connection was lost before the answer came.
            synchronized (mutex) {
                if (loginInProgress) {
                    loginInProgress = false;
                    nextAttempt = System.currentTimeMillis() + RETRY_MILLIS;
                }
            }
            return;
        }
        final Element login = XmlHelper.getChildElement(XmlHelper.get(body), "LOGIN");
        final AccountStatus status = AccountStatusHelper.fromServer(
                XmlHelper.getStringAttribute(login, "ACCOUNT_STATUS", null));
        if (null == login || null == status) {
            logger.warn("Unexpected login reply");
            synchronized (mutex) {
                loginInProgress = false;
                nextAttempt = System.currentTimeMillis() + RETRY_MILLIS;
            }
            connectionLifeCycle.softReset("bad login reply");
            return;
        }
        demo = XmlHelper.getBooleanAttribute(login, "DEMO", false);
        synchronized (mutex) {
            accountStatus = status;
            loginInProgress = false;
        }
        logger.info("Login: " + status);
        if (AccountStatus.Good == status) {
            if (connectionLifeCycle.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full) {
                connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.Full);
                // The life cycle makes a new connection at once, and everyone gets that one.
                connectionLifeCycle.softReset("logged in");
            }
        } else {
            connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.Limited);
            connectionLifeCycle.softReset("login: " + status);
            connectionLifeCycle.setStatus(AccountStatusHelper.english(status), true);
        }
    }
}
