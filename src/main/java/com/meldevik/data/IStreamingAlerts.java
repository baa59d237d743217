package com.meldevik.data;

import java.util.List;

/**
 * One alert window's stream of alerts from the server. Made by
 * {@link StreamingAlertsManager#getAlerts(String)}; created "stopped".<P>
 * 
 * Public methods:
 * <ul>
 * <li>{@link #getConfig()}</li>
 * <li>{@link #getWindowName()}</li>
 * <li>{@link #getColumns()}</li>
 * <li>{@link #setCallbacks(Callbacks)}</li>
 * <li>{@link #start()}</li>
 * <li>{@link #stop()}</li>
 * <li>{@link #sendRowData(List)}</li>
 * </ul>
 */
public interface IStreamingAlerts {
	/**
	 * Receives the alerts and the server's description of the window. Calls come from the
	 * connection's thread, not the event thread.
	 */
	public static interface Callbacks {
		/**
		 * New alerts, newest first.
		 */
		public void streamingAlertsData(List<RowData> data, IStreamingAlerts source);

		/**
		 * The config, window name or columns changed. Read them from source.
		 */
		public void streamingAlertsConfig(IStreamingAlerts source);
	}

	/**
	 * The config as the server last described it (its short form), or the requested config
	 * until then.
	 */
	public String getConfig();

	/**
	 * Null until the server describes the window.
	 */
	public String getWindowName();

	/**
	 * A read-only list, or null until the server describes the window.
	 */
	public List<ColumnInfo> getColumns();

	/**
	 * One listener at a time; null removes it.
	 */
	public void setCallbacks(Callbacks callbacks);

	/**
	 * Ask the server for this window's alerts. Only call once per object.
	 */
	public void start();

	/**
	 * Stop receiving alerts and tell the server to forget the window.
	 */
	public void stop();

	/**
	 * Hand rows made on this side to the listener as if they came from the server.
	 */
	public void sendRowData(List<RowData> rowData);
}
