package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Handles pinging the server.  PingCallback objects
 * added will receive ping updates.
 */
public class PingManager implements TalkWithServer.IResponseListener, ConnectionLifeCycle.ConnectionCallback,
        ConnectionLifeCycle.TimerCallback {
    /**
     * A HashSet, so adding the same callback twice registers it once, and listeners are notified
     * in no fixed order.
     */
    private HashSet<PingCallback> pingCallbacks = new HashSet<PingCallback>();
    private Date lastSendTime;
    private Date nextSendTime;
    private Date cutOffTime;
    private TalkWithServer serverConnection;
    

    /**
     * Interface for objects that want to know the ping time.
     */
    public interface PingCallback {
        public void onPingUpdate  (Long    pingTimeMilliseconds);
    }

    /**
     * Add a new PingCallback interface to the PingManager
     * @param pingCallback
     */
    public void addPingCallback (PingCallback pingCallback) {
        pingCallbacks.add(pingCallback);
    }

    /**
     * Remove an existing PingCallback interface to the PingManager
     * @param pingCallback
     */
    public void removePingCallback (PingCallback pingCallback) {
        pingCallbacks.remove(pingCallback);
    }


    /**
     * Sets the deadline 20 seconds from now. onTimer soft-resets the connection if no ping reply
     * arrives first, and each reply pushes the deadline out again.
     */
    private void resetCutOffTime() {
        cutOffTime = new Date();
        cutOffTime.setTime(cutOffTime.getTime() + 20000);
    }
    
    
    /**
     * Send a ping message to the server and start 
     * the stopwatch;
     */
    private void sendNow () {
        // If we're not connected, unlikely we'll
        // get a reply.
        TalkWithServer serverConnection = this.serverConnection;
        if (null == serverConnection)
            return;
        // Send ping
        lastSendTime = new Date ();
        nextSendTime = new Date ();
        // The next ping is due 5000 ms after this one. A ping sent at t+0 makes onTimer send again
        // at its first tick at or after t+5000.
        nextSendTime.setTime(lastSendTime.getTime() + 5000);
        // Only one send time is kept, so a reply is always measured against the most recent ping.
        stopwatch = lastSendTime.getTime();
        final Map<String, byte[]> message = TalkWithServer.createMessage("command", "ping",
                "response", "1");
        serverConnection.sendMessage(message, this);
    }

    @Override
    public void onResponse(byte [] body, Object context) {
        // An empty reply does not refresh the cut-off, so a run of them still leads to a soft
        // reset.
        if (null == body)
            return;
        Date now = new Date();
        
        // Estimate the one-way time as half the round trip.
        long elapsedMillis = now.getTime() - stopwatch;
        // A reply 240 ms after the send reports 120 ms.
        long oneWay = elapsedMillis / 2;

        // Set up clean up
        resetCutOffTime();
        connectionLifeCycle.setStatus("Working:  " + now.toString());

        // Notify the listeners        
        for (PingCallback pingCallback : pingCallbacks) {
            // Exceptions are swallowed so one failing listener cannot stop the others from being
            // notified.
            if (pingCallback != null)
                try {
                    pingCallback.onPingUpdate(oneWay);
                } catch (Exception ignore) { }
        }
    }
 
    @Override
    public void onConnection(final ConnectionLifeCycle source, final TalkWithServer serverConnection) {
        final ConnectionLifeCycle.ConnectionStatus status = source.getStatus();
        // Any status other than Full leaves serverConnection as it was and sends nothing.
        if (status != ConnectionLifeCycle.ConnectionStatus.Full)
            return;
        this.serverConnection = serverConnection;
        
        resetCutOffTime();
        sendNow();
    }
    
    private long stopwatch = 0;
    private final ConnectionLifeCycle connectionLifeCycle;

    @Override
    public void onTimer(ConnectionLifeCycle sender) {
        if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full)
            return;

        Date now = new Date();
        // The cut-off is checked before the send time, so a timeout wins. Resetting it afterwards
        // stops a soft reset from repeating on every tick.
        if (now.getTime() >= cutOffTime.getTime()) {
            // Too long since most recent success!
            connectionLifeCycle.softReset("PingManager.onTimer");
            resetCutOffTime();
        } else if (now.getTime() >= nextSendTime.getTime()) {
            sendNow();
        }
    }

    PingManager(ConnectionLifeCycle connectionLifeCycle) {
        this.connectionLifeCycle = connectionLifeCycle;
        connectionLifeCycle.addConnectionCallback(this);
        connectionLifeCycle.addTimerCallback(this);
        resetCutOffTime();
        // Starting at time 0 makes a ping due at the first Full timer tick.
        nextSendTime = new Date();
        nextSendTime.setTime(0);
    }
}
