package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One of these objects allows multiple top lists to
 * share one connection to the server.
 * Public methods:
 * <ul>
 * <li>{@link #getTopList(String)}</li>
 * </ul>
 *
 */
public class TopListManager {
	private static class TopListImpl implements ITopList {
	    Callbacks topListCallbacks;
	    
	    @Override
	    public void setCallbacks(Callbacks callback) {
	        this.topListCallbacks = callback;
	    }
	    
		/**
		 * Static, so ids "TL1", "TL2" and so on are unique across every manager. The class lock
		 * guards the boxed counter.
		 */
		private static Long lastId = new Long (0);
		private final String id;
		private final TopListManager manager;
		private String request;
		private TopListInfo topListInfo;
		
		@Override
		public TopListInfo getTopListInfo() {
			return topListInfo;
		}

		public TopListImpl(final String request, final TopListManager manager) {
			synchronized (TopListImpl.class) {
				lastId++;
				this.id = "TL" + lastId.toString();
			}
			this.request = request;
			this.manager = manager;
		}

		/**
		 * Callers hold manager.mutex (start and onConnect), which also guards channelIsOpen and
		 * serverConnection. openChannel runs first, so top_list_listen always precedes the first
		 * top_list_start on a connection.
		 */
		public void sendRequestNow() {
			final List<Object> message = new ArrayList<Object>();
				message.add("command");
				message.add("top_list_start");
				message.add("window_id");
				message.add(id);
				message.add("long_form");
				message.add(request);
				message.add("non_filter_columns");
				message.add(1);
			manager.openChannel();
			manager.serverConnection.sendMessage(
					TalkWithServer.createMessage(message.toArray()));
		}

		private boolean started = false;
		@Override
		public void start() {
			// The send also happens inside the lock, so onConnect cannot swap the connection in
			// the middle of a request.
			synchronized (manager.mutex) {
				assert(!started) : "Only call TopList.start() once per object.";
				started = true;
				manager.windows.put(id, this);
		        if (null != manager.serverConnection) {
		        	sendRequestNow();
		        }
			}
		}
		
		@Override
		public void stop() {
			synchronized (manager.mutex) {
				started = false;
				// top_list_stop is sent only for a window still registered. A list already removed
				// by a DONE message sends nothing.
				if (manager.windows.containsKey(id)) {
					manager.windows.remove(id);
					final TalkWithServer serverConnection = manager.serverConnection;
					if (null != serverConnection) {
						serverConnection.sendMessage(TalkWithServer.createMessage(
			        		"command", "top_list_stop",
			                "window_id", id));
					}
				}
			}
		}

		/**
		 * Process a server message.
		 * There are two kinds of messages we should process here - Data and 
		 * column header data.  They seem to always arrive in that order,
		 * but that order isn't something we should depend on either!
		 * @param message - the entire message element.
		 */
		public void processServerMessage(final Element message) {
			// Messages with any other TYPE are ignored.
			final String type = XmlHelper.getStringAttribute(message, "TYPE", "");
			if ("data".equals(type))
				processData(message);
			else if ("info".equals(type))
				processInfo(message);
		}

	    private static RowData decodeRow(final Element asXml) {
	        final RowData result = new RowData();
	        final NamedNodeMap map = asXml.getAttributes();
	        for (int i = 0; i < map.getLength(); i++) {
	        	final Node node = map.item(i);
	            result.getData().put(node.getNodeName(), node.getNodeValue());
	        }
	        return result;
	    }
	    
	    private static List<RowData> decodeRows(final Element asXml) {
	        final List<RowData> result = new ArrayList<RowData>();
	        NodeList children = asXml.getChildNodes();
	        // Rows keep document order, unlike the streaming alerts decoder.
	        for (int i = 0; i < children.getLength(); i++) {
	            if (children.item(i) instanceof Element) {
	                result.add(decodeRow((Element)children.item(i)));
	            }
	        }
	        return result;
	    }
	    
	    private void processData(final Element message) {
	    	if (null == topListInfo)
	    		processInfo(null);
	    	// After DONE the window is unregistered, so later messages for this id are counted as
	    	// deleted. The rows in this message are still delivered.
	    	if (XmlHelper.getBooleanAttribute(message, "DONE", false)) {
				synchronized (manager.mutex) {
					manager.windows.remove(id);
				}
			}
			final Callbacks topListCallbacks = this.topListCallbacks;
			if (null != topListCallbacks)
				try {
		    		final Date start = ServerFormats.decodeServerTime
		    				(XmlHelper.getStringAttribute(message, "START_TIME", ""));
		    		final Date end   = ServerFormats.decodeServerTime
		    				(XmlHelper.getStringAttribute(message, "END_TIME", ""));
		    		// A failure to decode the times or the rows is swallowed, and the listener
		    		// gets nothing for this message.
		    		topListCallbacks.onTopListData (decodeRows(message),
		    				start, end, this);
				} catch (Exception ignore) { }
	    }

	    private void processInfo(final Element message) {
	    	request = XmlHelper.getStringAttribute(message, "SHORT_FORM", request);
	    	final TopListInfo newInfo = new TopListInfo();
	    	newInfo.setConfig(request);
	    	newInfo.setWindowName(XmlHelper.getStringAttribute(message, "WINDOW_NAME", ""));
	    	final Element sortBy = XmlHelper.<Element>findElement(message, "SORT_BY");
	    	if (null != sortBy)
	    		newInfo.setServerSort(XmlHelper.getStringAttribute(sortBy, "FIELD", ""));
	    	final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
			final Element columnsNode = XmlHelper.<Element>findElement(message, "COLUMNS");
			// Without COLUMNS, the new info carries an empty column list.
			if (columnsNode != null)
			for (int i = 0; i < columnsNode.getChildNodes().getLength(); i++)
				if (columnsNode.getChildNodes().item(i) instanceof Element)
					columns.add(new ColumnInfo((Element)columnsNode.getChildNodes().item(i)));
	    	newInfo.setColumns(Collections.<ColumnInfo>unmodifiableList(columns));
	    	// topListInfo is replaced whole, so a reader never sees half-built info.
	    	topListInfo = newInfo;
			final Callbacks topListCallbacks = this.topListCallbacks;
			if (null != topListCallbacks)
				try {
	    			topListCallbacks.onTopListStatus(this);
	    		} catch (Exception ignore) { }			
	    }

	}
    
	public ITopList getTopList(String request) {
		return new TopListImpl(request, this);
	}
	
    /**
     * As is always the case with multi-threaded, network client code,
     * you should carefully choose what data should and what parts
     * of that data should be protected by the mutex.  You should also
     * carefully choose which threads have read and write permission
     * on that data.
     */
    private final Object mutex = new Object();
    /**
     * Remember all the top lists currently started. 
     */
    private final HashMap<String, TopListImpl> windows = new HashMap<String, TopListImpl>();
    private TalkWithServer serverConnection;
	private ConnectionLifeCycle connectionLifeCycle; 

	TopListManager(ConnectionLifeCycle connectionLifeCycle) {
		this.connectionLifeCycle = connectionLifeCycle;
		final ConnectionLifeCycle.ConnectionCallback callback = new ConnectionLifeCycle.ConnectionCallback() {
			@Override
			public void onConnection(final ConnectionLifeCycle sender,
					final TalkWithServer serverConnection) {
				onConnect(sender, serverConnection);
			}
		};
		connectionLifeCycle.addConnectionCallback (callback);
	}

	/**
	 * Manage the TopListManager when the connection to the server changes.
	 * @param sender
	 * @param serverConnection
	 */
	void onConnect(final ConnectionLifeCycle sender,
			final TalkWithServer serverConnection) {
		synchronized (mutex) {
			// Any connection change closes the channel, so the next request sends top_list_listen
			// again on the new connection.
			channelIsOpen = false;
			final ConnectionLifeCycle.ConnectionStatus status = connectionLifeCycle.getStatus();
			if (status != ConnectionLifeCycle.ConnectionStatus.Full) {
				this.serverConnection = null;
				return;
			}
			this.serverConnection = serverConnection;
			// Every registered top list is requested again on the new connection.
			for (final TopListImpl topList : windows.values()) {
				topList.sendRequestNow();
			}
		}
	}
	
	/**
	 * Set to true once we've started listening for top list data on
	 * the current connection.  Reset to false whenever the connection
	 * changes.
	 */
	private boolean channelIsOpen;

	/**
	 * Send a top_list_listen message, waiting for an answer. 
	 */
    private void openChannel() {
		// One top_list_listen per connection serves all windows. Replies for every window arrive
		// through response().
		if (channelIsOpen)
			return;
		channelIsOpen = true;
		final TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
			@Override
			public void onResponse(final byte [] body, final Object clientId) {
				response (body, clientId);
			}
		};
		serverConnection.sendMessage
			(TalkWithServer.createMessage("command", "top_list_listen"), response, true);
	}

    private void response (final byte [] body, final Object clientId) {
		final Element wholeMessage = XmlHelper.get(body);
		if (null == wholeMessage)
			return;
		// Each child element carries one window's message, routed by its WINDOW attribute.
		final int windowCount = wholeMessage.getChildNodes().getLength();
		for (int i = 0; i < windowCount; i++) {
			final Node node = wholeMessage.getChildNodes().item(i);
			if (node instanceof Element) {
				final Element element = (Element)node;
				TopListImpl window = null;
				// Only the lookup holds the mutex. processServerMessage and its callbacks run
				// outside it.
				synchronized (mutex) {
					final String windowId = XmlHelper.<String>getStringAttribute(element, "WINDOW", "");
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
					window.processServerMessage(element);
				}
			}
		}
	}

	private int deletedWindowDataCount;
}
