package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Manages all streaming alerts.<P>
 * 
 * In the class hierarchy, each StreamingAlerts object refers to a 
 * single StreamingAlertsManager.
 */
public class StreamingAlertsManager {
	/**
	 * Build a RowData object from the attributes of one alert element.
	 * The attribute names are generally not known in advance.
	 * @param asXml The ALERT tag.
	 * @return the object we just built with the data. History rows have the same shape.
	 */
	static RowData decodeAlert(final Element asXml) {
		final RowData result = new RowData();
		final NamedNodeMap map = asXml.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			result.getData().put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		return result;
	}

	/**
	 * This is the actual Alert Window object.<P>
	 * 
	 * Public methods:
	 * <ul>
	 * <li>{@link #getConfig()}</li>
	 * <li>{@link #getWindowName()}</li>
	 * <li>{@link #getColumns()}</li>
     * <li>{@link #setCallbacks(Callbacks)}</li>
	 * <li>{@link #start()}</li>
	 * <li>{@link #stop()}</li>
     * </ul>
	 */
	private static class StreamingAlertsImpl implements IStreamingAlerts {
		/**
		 * Static, so ids "SA1", "SA2" and so on are unique across every manager. The class lock
		 * keeps concurrent constructors from taking the same number.
		 */
		private static long lastId = 0;
		private final String id;
		private final StreamingAlertsManager manager;
		/**
		 * Becomes true once any alert arrives and never goes back to false. From then on
		 * sendConfig asks the server to skip history, so resending the config does not replay old
		 * alerts.
		 */
		private boolean dataPresent = false;
		
		private String config;
		private String windowName;
		private List<ColumnInfo> columns;

		@Override
		public String getConfig() {
			return config;
		}

		@Override
		public String getWindowName() {
			return windowName;
		}

		@Override
		public List<ColumnInfo> getColumns() {
			return columns;
		}

		Callbacks streamingAlertsCallbacks;
		
	    @Override
		public void setCallbacks(Callbacks callback) {
	    	streamingAlertsCallbacks = callback;
	    }
	    
		public StreamingAlertsImpl(final String config, final StreamingAlertsManager manager) {
			synchronized (StreamingAlertsImpl.class) {
				lastId++;
				this.id = "SA" + Long.toString(lastId);
			}
			this.config = config;
			this.manager = manager;
		}

		/**
		 * Send a set_config_info message to the server.
		 * @param serverConnection
		 */
		public void sendConfig(final TalkWithServer serverConnection) {
			final TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
				@Override
				public void onResponse(final byte [] body, final Object clientId) {
					response(body, clientId);
				}
			};
			
			// Sent from start() and again for every registered window each time the connection
			// becomes Full.
			serverConnection.sendMessage(
					TalkWithServer.createMessage("command", "set_config_info",
							"window_id", id,
							"long_form", config,
							"custom_columns", 1,
							"non_filter_columns", 1,
							"skip_history", dataPresent ? "1" : "0"), // Skip history once alerts have arrived
					response);
		}
		
		/**
		 * Process the server's response to set_config_info.<P>
		 */
		private void response(final byte [] body, final Object clientId) {
			// Parse
			final Element wholeFile = XmlHelper.get(body);
			// An unparseable body, or a missing STATUS or COLUMNS, leaves config, name and columns
			// unchanged and notifies nobody.
			if (wholeFile == null)
				return;
			final Element status = XmlHelper.<Element>findElement(wholeFile, "STATUS");
			if (status == null)
				return;
			// Extract information
			XmlHelper.getStringAttribute(status, "PROPERTY"    , "", "CLIENT_COOKIE");
			final String shortForm          = XmlHelper.getStringAttribute(status, "SHORT_FORM"   , "");
			final String newWindowName      = XmlHelper.getStringAttribute(status, "WINDOW_NAME"  , "");
			
			final List<ColumnInfo> newColumns = new ArrayList<ColumnInfo>();
			final Element columnsNode = XmlHelper.<Element>findElement(status, "COLUMNS");
			if (columnsNode == null)
				return;
			for (int i = 0; i < columnsNode.getChildNodes().getLength(); i++)
				if (columnsNode.getChildNodes().item(i) instanceof Element)
					newColumns.add(new ColumnInfo((Element)columnsNode.getChildNodes().item(i)));
			
			// Did anything change?
			if (shortForm.equals(config) &&
					newWindowName.equals(windowName) &&
					ColumnInfo.equal(columns, newColumns))
				return;
			
			// Set the field to the new value
			config = shortForm;
			windowName = newWindowName;
			// Read-only, so listeners cannot alter the column list.
			columns = Collections.<ColumnInfo>unmodifiableList(newColumns);
			// Notify the listeners
			final Callbacks streamingAlertsCallbacks = this.streamingAlertsCallbacks;
			if (null != streamingAlertsCallbacks)
				try {
					// Listener exceptions are swallowed so they cannot escape into the
					// connection's response handling.
					streamingAlertsCallbacks.streamingAlertsConfig(this);
				} catch (Exception ignore) { }
		}
		
		/**
		 * Build a collection from the contents of a DATA element. 
		 * This element contains zero or more ALERT elements - one
		 * per alert.
		 * @param asXml The DATA element - not the server message, not even ALERTS.
		 * @return a list with one RowData object per child element, in reverse
		 * document order.
		 */
		private static List<RowData> decodeAlerts(final Element asXml) {
			final List<RowData> result = new ArrayList<RowData>();
			NodeList children = asXml.getChildNodes();
			// Walks backwards, so rows come out in reverse document order. Text and other
			// non-element children are skipped.
			for (int i = children.getLength() - 1; i >=0; i--)
				if (children.item(i) instanceof Element) {
					result.add(decodeAlert((Element)children.item(i)));
				}
			return result;
		}
		
		/**
		 * Send one or more alerts to the registered callbacks.
		 * @param asXml is a reference to the DATA element.
		 */
		public void sendAlerts(final Element asXml) {
			final Callbacks streamingAlertsCallbacks = this.streamingAlertsCallbacks;
			if (null == streamingAlertsCallbacks)
				return;
			// Decoding and listener exceptions are both swallowed. A failing batch is dropped, and
			// dataPresent is left as it was.
			try {
				final List<RowData> asList = decodeAlerts(asXml);
				// An empty DATA element does not set the flag.
				dataPresent |= asList.size() > 0;
				streamingAlertsCallbacks.streamingAlertsData(asList,
						this);
			} catch (Exception ignore) {
				// Eat it
			}
		}

		@Override
		public void sendRowData(final List<RowData> rowData) {
			final Callbacks streamingAlertsCallbacks = this.streamingAlertsCallbacks;
			if (null == streamingAlertsCallbacks)
				return;
			try {
				streamingAlertsCallbacks.streamingAlertsData(rowData,
						this);
			} catch (Exception ignore) {
				// Eat it
			}
		}
	    
		/**
	     * Change the state from "stopped" to "started".  All objects are created 
	     * "stopped", and must be started in order to receive data.
	     */
	    private boolean started = false;
	    @Override
		public void start() {
	    	// Careful about locks.  We need more than one at a time in some circumstances.
	    	// The locked regions are as small as possible to keep GUI response good. 
    		final TalkWithServer serverConnection;
	    	// The mutex is held only to register the window and read the connection, and
	    	// sendConfig runs outside it. With no connection yet, onConnection sends the config
	    	// once it becomes Full.
	    	synchronized (manager.mutex) {
	    		assert(!started) : "Only call StreamingAlerts.start() once per object.";
	    		started = true;
	    		manager.windows.put(id, this);
	            serverConnection = manager.serverConnection;
	        }
			if (null != serverConnection)
		    	sendConfig(serverConnection);
	    }

		@Override
		public void stop() {
			// Removing the id makes later DATA for this window count as deleted instead of being
			// delivered.
			manager.cancelById(id);
			started = false;
		}
	}
	
	/**
	 * Construct an Alert Window with a given configuration.  The initial state
	 * is "stopped".
	 */
	public IStreamingAlerts getAlerts(final String config) {
		// Each call makes a new window with a new id. It is not registered or sent anywhere until
		// start().
		return new StreamingAlertsImpl(config, this);
	}

    /**
     * As is always the case with multi-threaded, network connected code,
     * you should carefully choose what data should and what parts
     * of that data should be protected by the mutex.  You should also
     * carefully choose which threads have read and write permission
     * on that data.
     */
    private final Object mutex = new Object();
    /**
     * Remember all the streaming alerts currently started. 
     */
    private final Map<String, StreamingAlertsImpl> windows = new HashMap<String, StreamingAlertsImpl>();
	private final ConnectionLifeCycle connectionLifeCycle;
	private final LoginManager loginManager;
    TalkWithServer serverConnection;
    
	/**
	 * Send a get_alerts message to the server.  Process any response.
	 * Then repeat with the next get_alerts message.
	 */
    private void sendGetA(final TalkWithServer serverConnection) {
    	// Each get_alerts reply sends the next request, forming a continuous chain. A reply that
    	// does not parse returns before sendGetA, which ends the chain until the next Full
    	// connection starts a new one.
    	final TalkWithServer.IResponseListener getAResponse = new TalkWithServer.IResponseListener() {
    		@Override
    		public void onResponse(final byte [] body, final Object clientCookie) {
    			final Element wholeFile = XmlHelper.get(body);
    			if (null == wholeFile)
    				return;
    			
    			// Any parsed reply, even one with no alerts, pushes the 12-second cut-off forward.
    			resetCutOffTime();
    			
    			// Dispatch alerts to the streaming alerts windows
    			for (Element windowData : XmlHelper.getChildElements(wholeFile, "DATA")) {
    				StreamingAlertsImpl window = null;
    				// Only the lookup holds the mutex. Callbacks run outside it, so a listener
    				// that calls start() or stop() cannot block the dispatch.
    				synchronized (mutex) {
    					final String windowId = XmlHelper.<String>getStringAttribute(windowData, "ID", "");
    					if (windows.containsKey(windowId))
    						window = windows.get(windowId);
    				}
    				// The windows object can change from one moment to the next.  You can't
    				// be sure the window doesn't exist anymore just because you called 
    				// windows.containsKey(windowId).  Never assume that!
    				if (window == null) {
    					// Window was deleted already.
    					deletedWindowDataCount++;
    				} else {
    					// This is the normal case
    					window.sendAlerts(windowData);
    				}
    			}

    			// Remember the most recent alert we processed successfully.
    			final String lastAlertId =
						XmlHelper.getStringAttribute(wholeFile, "LAST_ID", null, "RESTART");
				// Recorded only when the server supplies it.
				if (null != lastAlertId)
					loginManager.setLastAlertId(lastAlertId);
					
    			// Go again!
    			sendGetA(serverConnection);
    		}
    	};

    	
    	serverConnection.sendMessage(TalkWithServer.createMessage("command", "get_alerts"), getAResponse, 
    			false, serverConnection);
    }
       
    /**
     * Debugging statistics.
     */
	private int deletedWindowDataCount = 0;
    
	/**
	 * Delete any info on the server about this alert window. 
	 * @param id
	 */
    private void cancelById (final String id) {
        // When disconnected, only the local entry is removed.
        synchronized (mutex) {
        	final TalkWithServer serverConnection = this.serverConnection;
        	windows.remove(id);
        	if (null != serverConnection) {
                serverConnection.sendMessage(TalkWithServer.createMessage(
                		"command", "remove_config_info",
                        "window_id", id));
            }
        }
    }

    /**
     * If we don't hear anything back from the server in this
     * amount of time, we just have to give up on this connection
     * and try hard to form a brand new connection.
     */
    volatile Date cutOffTime;

	StreamingAlertsManager(ConnectionLifeCycle connectionLifeCycle, LoginManager loginManager) {
		// Set first so the timer callback never reads a null cutOffTime.
		resetCutOffTime();
		this.loginManager = loginManager;
		this.connectionLifeCycle = connectionLifeCycle;
		connectionLifeCycle.addConnectionCallback (new ConnectionLifeCycle.ConnectionCallback() {
			@Override
			public void onConnection(final ConnectionLifeCycle sender,
					final TalkWithServer serverConnection) {
				final ConnectionLifeCycle.ConnectionStatus status = sender.getStatus();
				if (status != ConnectionLifeCycle.ConnectionStatus.Full) {
					synchronized (mutex) {
						// Clearing the connection makes start() and cancelById skip sending until
						// the next Full connection.
						StreamingAlertsManager.this.serverConnection = null;
					}
					return;
				}

				// Set up clean up
				resetCutOffTime();
				// Send the headers to the server for all the alert windows
				synchronized (mutex) {
					// The connection is set and the configs are sent under one lock. A window
					// either is already in windows and gets its config from this loop, or starts
					// later and sees the new connection in start().
					StreamingAlertsManager.this.serverConnection = serverConnection;
					for (final StreamingAlertsImpl alerts : windows.values()) {
						alerts.sendConfig(serverConnection);
					}
				}
				
				// Start listening for alerts from the server.  If we don't have
				// windows to listen, it is no big deal.
				sendGetA(serverConnection);
			}

		});
		
		connectionLifeCycle.addTimerCallback(new ConnectionLifeCycle.TimerCallback() {
			@Override
			public void onTimer(final ConnectionLifeCycle sender) {
				if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full)
					return;
				Date now = new Date();
				// There is no ping of its own here. The deadline moves only when a get_alerts
				// reply arrives, and the connection is soft-reset 12 seconds after the last one.
				if (now.getTime() >= cutOffTime.getTime()) {
					// Too long since most recent success!
					connectionLifeCycle.softReset("timeout in StreamingAlertsManager");
					resetCutOffTime();
				}
			}
		});
	}

	private void resetCutOffTime() {
		final Date newCutOffTime = new Date();
		// A reply at time t allows until t + 12000 ms before the next Full timer tick triggers a
		// soft reset.
		newCutOffTime.setTime(newCutOffTime.getTime() + 12000);
		cutOffTime = newCutOffTime;
	}
}
