package com.meldevik.data;

import java.util.Date;
import java.util.List;

/**
 * One top list window's data from the server. Made by
 * {@link TopListManager#getTopList(String)}; created "stopped".<P>
 * 
 * Public methods:
 * <ul>
 * <li>{@link #getTopListInfo()}</li>
 * <li>{@link #setCallbacks(Callbacks)}</li>
 * <li>{@link #start()}</li>
 * <li>{@link #stop()}</li>
 * </ul>
 */
public interface ITopList {
	/**
	 * Receives the rows and the server's description of the list. Calls come from the
	 * connection's thread, not the event thread.
	 */
	public static interface Callbacks {
		/**
		 * A new, complete set of rows, in the server's order.
		 * @param start the START_TIME the server sent, or null.
		 * @param end the END_TIME the server sent, or null.
		 */
		public void onTopListData(List<RowData> rows, Date start, Date end, ITopList sender);

		/**
		 * The list's description changed. Read it from sender.getTopListInfo().
		 */
		public void onTopListStatus(ITopList sender);
	}

	/**
	 * The server's description of the list: config, window name, server sort and columns.
	 */
	public static class TopListInfo {
		private String config;
		private String windowName;
		/**
		 * The internal code of the column the server sorts by; "" when it names none.
		 */
		private String serverSort = "";
		private List<ColumnInfo> columns;

		public String getConfig() {
			return config;
		}

		public void setConfig(String config) {
			this.config = config;
		}

		public String getWindowName() {
			return windowName;
		}

		public void setWindowName(String windowName) {
			this.windowName = windowName;
		}

		public String getServerSort() {
			return serverSort;
		}

		public void setServerSort(String serverSort) {
			this.serverSort = serverSort;
		}

		public List<ColumnInfo> getColumns() {
			return columns;
		}

		public void setColumns(List<ColumnInfo> columns) {
			this.columns = columns;
		}
	}

	/**
	 * Null until the server first describes the list.
	 */
	public TopListInfo getTopListInfo();

	/**
	 * One listener at a time; null removes it.
	 */
	public void setCallbacks(Callbacks callbacks);

	/**
	 * Ask the server for this list. Only call once per object.
	 */
	public void start();

	/**
	 * Stop receiving data and tell the server to stop the list.
	 */
	public void stop();
}
