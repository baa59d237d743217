package com.meldevik.data;

import com.meldevik.serverconnection.IConnectionFactory;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Makes sure we have all callbacks even if we re-connect.
 * Pass along the current connection to interested layers.
 * Recreate that connection as required.
 */
class ConnectionLifeCycle implements
        ConnectionBase, TalkWithServer.IListener {
    
    private static final Logger logger = Logger.getLogger(ConnectionLifeCycle.class.getName());

	/**
     * Create a background thread to do timer stuff.
     */
    public ConnectionLifeCycle() {
    	// Daemon thread, so it never keeps the JVM alive. It starts here, before a connection
    	// factory has been set.
    	Thread newThread = new Thread(new Runnable() {
			public void run() {
				doTimerThread();
			}
		},"TI Connection Lifecycle");
    	newThread.setDaemon(true);
    	newThread.start();
	}

    public void addConnectionStatusCallbacks(
            ConnectionStatusCallbacks addition) {
        connectionStatusCallbacks.add(addition);
    }
    
    public void removeConnectionStatusCallbacks(
            ConnectionStatusCallbacks removal) {
        connectionStatusCallbacks.remove(removal);
    }
    
    private final CopyOnWriteArraySet<ConnectionStatusCallbacks> connectionStatusCallbacks =
            new CopyOnWriteArraySet<ConnectionStatusCallbacks>();
    

    public IConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
    public void setConnectionFactory(IConnectionFactory value) {
        // Only a real change resets. Disconnecting lets the next getServerConnection build a
        // connection with the new factory.
        if (connectionFactory != value) {
            connectionFactory = value;
            softReset("setConnectionFactory()");
        }
    }
    private volatile IConnectionFactory connectionFactory;

    public static interface TimerCallback {
        public void onTimer(ConnectionLifeCycle sender);
    };
    
    public static enum ConnectionStatus {
        Full,
        
        Limited,

        None;
    }
    
    public ConnectionStatus getStatus() {
		return status;
	}

	public void setStatus(ConnectionStatus value) {
		status = value;
	}
	private volatile ConnectionStatus status = ConnectionStatus.None;

	/**
     * Callback, given a TalkWithServer instance.
     */
    public static interface ConnectionCallback {
        public void onConnection(
                ConnectionLifeCycle sender,
                TalkWithServer server);
    };

    /**
     * Register our interest in each new TalkWithServer instance. 
     * We keep the passed value as a strong reference.
     * Safe to call from any thread.
     */
    public void addConnectionCallback(ConnectionCallback addition) {
        connectionCallbacks.add(addition);
    }
    
    /**
     * Remove the callback passed to an earlier call.
     * Safe to call from any thread.
     */
    public void removeConnectionCallback(ConnectionCallback removal) {
        connectionCallbacks.remove(removal);
    }
    private final List<ConnectionCallback> connectionCallbacks =
            new CopyOnWriteArrayList<ConnectionCallback>();

    /**
     * Gets the new or existing connection.
     */
    public TalkWithServer getServerConnection() {
        return getServerConnection(true);
    }

    /**
     * 
     * @param createNew Whether to create and connect a new connection when
     *        there is none or the current one is disconnected.
     * @return New or existing connection, depending on this flag. 
     */
    public TalkWithServer getServerConnection(boolean createNew) {
        // Evaluates as (existing and not disconnected) or !createNew. With createNew false, the
        // current connection is returned even when it is null or disconnected.
        boolean callCallbacks = false;
        TalkWithServer result; 
        synchronized(mutex) {
            if (    (null != this.serverConnection) &&
                    (this.serverConnection.getStatus() !=
                        TalkWithServer.Status.scsDisconnected ) ||
                    !createNew )
                result = this.serverConnection;
            else {
                callCallbacks = true;
                result = new TalkWithServer(connectionFactory, this);
                this.serverConnection = result;
                result.connect();
            }
        }
        // Callbacks run outside the mutex so other threads can fetch the connection meanwhile. A
        // failing callback is logged and the rest still run.
        if (callCallbacks) {
            for (ConnectionCallback iter : connectionCallbacks) {
                if (null != iter) {
                    try {
                        iter.onConnection(this, result);
                    } catch (Exception err) {
                        logger.warn("Exception in onConnection", err);
                    }
                }
            }
        }
        return result;
    }
    private final Object mutex = new Object();
    private TalkWithServer serverConnection;

    /**
     * Register our interest in regularly scheduled callbacks.
     */
    public void addTimerCallback(TimerCallback addition) {
        timerCallbacks.add(addition);
        
    }
    /**
     * Remove the callback passed to an earlier call.
     */
    public void removeTimerCallback(TimerCallback removal) {
        timerCallbacks.remove(removal);
        
    }
    
    private final CopyOnWriteArraySet<TimerCallback> timerCallbacks =
            new CopyOnWriteArraySet<TimerCallback>();

    /**
     * Disconnects the current connection, if any, so that it can be
     * recreated.
     */
    public void softReset(String reason) {
        // With no connection this does nothing, and nothing is logged.
        if (serverConnection != null)
        {
            logger.info("softReset(" + reason + ')');
            serverConnection.disconnect();
        }
    }
    
    public void setStatus(String value) {
        setStatus(value, false);
    }   
        
    /**
     * Pass a status message to all registered connection status callbacks.
     */
    public void setStatus(String value, boolean big) {
        ConnectionStatusCallbackArgs args = new ConnectionStatusCallbackArgs();
        args.setMessage(value);
        args.setServerDisconnect(big);
        // Exceptions from status callbacks are dropped silently so every callback is reached.
        for (ConnectionStatusCallbacks iter : connectionStatusCallbacks) {
            if (null != iter) {
                try {
                    iter.onConnectionStatusUpdate(this, args);
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Background thread.
     * Regularly calls the methods in timerCallbacks until stop() is called.
     */
   private void doTimerThread() {
        while(!endThread) {
            // None is moved to Limited with a single reset. Full reconnects whenever the
            // connection is missing or disconnected. Limited takes no action here.
            if (status == ConnectionStatus.None) {
                status = ConnectionStatus.Limited;
                softReset("ConnectionStatus.None");
            } else if (status == ConnectionStatus.Full) {
                TalkWithServer temp = serverConnection;
                if ( (null == temp) ||
                        (serverConnection.getStatus() ==
                            TalkWithServer.Status.scsDisconnected) )
                    getServerConnection();
            }
            for (TimerCallback iter : timerCallbacks) {
                if (null != iter) {
                    try {
                        iter.onTimer(this);
                    } catch (Exception err) {
                        logger.warn("Exception in onTimer", err);
                    }
                }
            }
            try {
                // The loop runs about twice a second. An interrupt does not end it; only stop()
                // does.
                Thread.sleep(501);
            } catch (InterruptedException e) {
            }
        }
        // After stop(), the last connection is disconnected once as the thread exits.
        if (null != serverConnection)
            serverConnection.disconnect();
    }

    @Override
    public void onDisconnected(String message) {
        // A disconnect is always reported with the server-disconnect flag set.
        setStatus(message, true);        
    }
    
    @Override
    public void onAutoRetry(String message) {
    }

    
    @Override
    public void onMessagePreview(TalkWithServer.PreviewArgs messageBody) {
        for (ConnectionStatusCallbacks iter : connectionStatusCallbacks) {
            if (null != iter) {
                try {
                	PreviewArgs tempArgs = new PreviewArgs();
                	// A null body is passed on as a preview that is not good, with no body.
                	if (messageBody.body != null)
                	{
                		tempArgs.setGoodMessage(true);
                		tempArgs.setMessageBody(messageBody.body);
                	}
                	else
                	{
                		tempArgs.setGoodMessage(false);
                		tempArgs.setMessageBody(null);
                	}
                    iter.onPreview(this, tempArgs);
                } catch (Exception e) {
                }
            }
        }
    }

    private volatile boolean endThread = false;

    public void stop() {
        endThread = true;
    }
    
}
