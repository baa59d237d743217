package com.meldevik.data;

import java.util.List;

/**
 * One request for past alerts. Made by
 * {@link HistoryManager#getHistory(HistoryManager.HistoryRequest)}; created "stopped".<P>
 * 
 * Public methods:
 * <ul>
 * <li>{@link #setCallbacks(Callbacks)}</li>
 * <li>{@link #start()}</li>
 * <li>{@link #stop()}</li>
 * <li>{@link #getHistoryDisposition()}</li>
 * <li>{@link #getColumns()}</li>
 * <li>{@link #getWindowName()}</li>
 * </ul>
 */
public interface IHistory {
	public static enum HistoryDisposition {
		/** A request is on its way to or from the server. */
		Working,

		/** The last request was answered and older alerts exist; start() fetches them. */
		MoreAvailable,

		/** The last request was answered and there is nothing older. */
		Done;
	}

	/**
	 * Receives the alerts and the changes of state. Calls come from the connection's thread, not
	 * the event thread.
	 */
	public static interface Callbacks {
		/**
		 * One batch of alerts, newest first.
		 */
		public void onHistoryData(List<RowData> alerts, IHistory sender);

		/**
		 * The disposition, window name or columns changed. Read them from sender.
		 */
		public void onHistoryStatus(IHistory sender);
	}

	/**
	 * One listener at a time; null removes it.
	 */
	public void setCallbacks(Callbacks callbacks);

	/**
	 * Ask the server for the first batch of alerts and, called again when the disposition is
	 * MoreAvailable, for the next older batch.
	 */
	public void start();

	/**
	 * Stop listening. Replies still on their way are dropped.
	 */
	public void stop();

	public HistoryDisposition getHistoryDisposition();

	/**
	 * Null unless the server has sent columns for the request.
	 */
	public List<ColumnInfo> getColumns();

	/**
	 * "" until the server names the window.
	 */
	public String getWindowName();
}
