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

/**
 * Fetches past alerts from the server, one batch per request, newest first.
 * Public methods:
 * <ul>
 * <li>{@link #getHistory(HistoryRequest)}</li>
 * </ul>
 */
public class HistoryManager {
	/**
	 * What to ask the server for. Every field is optional except the config.
	 */
	public static class HistoryRequest {
		private String config;
		private Date startTime;
		private Date endTime;
		private Integer maxCount;

		public void setConfig(String config) {
			this.config = config;
		}

		/**
		 * The later end of the time span: no alert newer than this. Null means now.
		 */
		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		/**
		 * The earlier end of the time span: no alert older than this. Null means no limit.
		 */
		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

		/**
		 * The most alerts in one batch. Null leaves it to the server.
		 */
		public void setMaxCount(Integer maxCount) {
			this.maxCount = maxCount;
		}
	}

	private static class HistoryImpl implements IHistory {
		/**
		 * Static, so ids "H1", "H2" and so on are unique across every manager.
		 */
		private static long lastId = 0;
		private final String id;
		private final HistoryManager manager;
		private final HistoryRequest request;
		/**
		 * The start_time of the next request, as the server writes times: the request's own start
		 * time at first, then the TIME of the oldest alert received, so that each start() after
		 * the first continues with older alerts.
		 */
		private String startTime;

		private volatile HistoryDisposition historyDisposition = HistoryDisposition.Working;
		private volatile String windowName = "";
		private volatile List<ColumnInfo> columns;

		Callbacks historyCallbacks;

		@Override
		public void setCallbacks(Callbacks callbacks) {
			historyCallbacks = callbacks;
		}

		@Override
		public HistoryDisposition getHistoryDisposition() {
			return historyDisposition;
		}

		@Override
		public List<ColumnInfo> getColumns() {
			return columns;
		}

		@Override
		public String getWindowName() {
			return windowName;
		}

		public HistoryImpl(final HistoryRequest request, final HistoryManager manager) {
			synchronized (HistoryImpl.class) {
				lastId++;
				this.id = "H" + Long.toString(lastId);
			}
			this.request = request;
			this.manager = manager;
			if (null != request.startTime)
				startTime = Long.toString(request.startTime.getTime() / 1000);
		}

		@Override
		public void start() {
			synchronized (manager.mutex) {
				manager.windows.put(id, this);
			}
			historyDisposition = HistoryDisposition.Working;
			sendStatus();
			sendRequest();
		}

		@Override
		public void stop() {
			synchronized (manager.mutex) {
				manager.windows.remove(id);
			}
		}

		/**
		 * Send a history message to the server. The SendManager holds it until the connection is
		 * up.
		 */
		private void sendRequest() {
			final List<Object> message = new ArrayList<Object>();
			message.add("command");
			message.add("history");
			message.add("config");
			message.add(request.config);
			if (null != startTime) {
				message.add("start_time");
				message.add(startTime);
			}
			if (null != request.endTime) {
				message.add("end_time");
				message.add(Long.toString(request.endTime.getTime() / 1000));
			}
			if (null != request.maxCount) {
				message.add("max_count");
				message.add(request.maxCount);
			}
			message.add("window_id");
			message.add(id);
			manager.sendManager.sendMessage(TalkWithServer.createMessage(message.toArray()),
					new TalkWithServer.IResponseListener() {
						@Override
						public void onResponse(final byte[] body, final Object clientId) {
							// No body means the connection dropped before the answer came. Ask
							// again, unless the request was stopped meanwhile.
							if (null == body) {
								final boolean started;
								synchronized (manager.mutex) {
									started = manager.windows.containsKey(id);
								}
								if (started)
									sendRequest();
							} else
								manager.response(body);
						}
					});
		}

		/**
		 * Process the HISTORY element of a reply: the alerts go to the listener first, then the
		 * new disposition.
		 */
		public void processServerMessage(final Element history) {
			// Rows keep document order, which is newest first.
			final List<RowData> rows = new ArrayList<RowData>();
			for (Element row : XmlHelper.getChildElements(history, "DATA"))
				rows.add(StreamingAlertsManager.decodeAlert(row));
			if (!rows.isEmpty())
				startTime = rows.get(rows.size() - 1).getAsString("TIME", startTime);
			windowName = XmlHelper.getStringAttribute(history, "WINDOW_NAME", "");
			final Element columnsNode = XmlHelper.getChildElement(history, "COLUMNS");
			if (null != columnsNode) {
				final List<ColumnInfo> newColumns = new ArrayList<ColumnInfo>();
				for (Element column : XmlHelper.getChildElements(columnsNode))
					newColumns.add(new ColumnInfo(column));
				columns = Collections.<ColumnInfo>unmodifiableList(newColumns);
			}
			historyDisposition = XmlHelper.getBooleanAttribute(history, "MORE", false)
					? HistoryDisposition.MoreAvailable : HistoryDisposition.Done;
			final Callbacks historyCallbacks = this.historyCallbacks;
			if (null != historyCallbacks)
				try {
					historyCallbacks.onHistoryData(rows, this);
				} catch (Exception ignore) { }
			sendStatus();
		}

		private void sendStatus() {
			final Callbacks historyCallbacks = this.historyCallbacks;
			if (null != historyCallbacks)
				try {
					historyCallbacks.onHistoryStatus(this);
				} catch (Exception ignore) { }
		}
	}

	/**
	 * Construct a history request. The initial state is "stopped".
	 */
	public IHistory getHistory(final HistoryRequest request) {
		return new HistoryImpl(request, this);
	}

	private final Object mutex = new Object();
	/**
	 * Remember all the history requests currently started.
	 */
	private final Map<String, HistoryImpl> windows = new HashMap<String, HistoryImpl>();
	private final SendManager sendManager;

	HistoryManager(final SendManager sendManager) {
		this.sendManager = sendManager;
	}

	/**
	 * Route a reply to the request named by its WINDOW_ID. A reply that does not parse, and one
	 * for a request that was stopped or never started, is dropped.
	 */
	private void response(final byte[] body) {
		final Element history = XmlHelper.findElement(XmlHelper.get(body), "HISTORY");
		if (null == history)
			return;
		final HistoryImpl window;
		synchronized (mutex) {
			window = windows.get(XmlHelper.getStringAttribute(history, "WINDOW_ID", ""));
		}
		if (null != window)
			window.processServerMessage(history);
	}
}
