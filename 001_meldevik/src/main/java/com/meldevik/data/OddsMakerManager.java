/*
 * Tracks OddsMaker requests by a generated window id, sends each one to the server as a key/value
 * command, and routes the server's streamed XML replies back to the matching request object. A
 * client gets an OddsMaker from getOddsMaker, sets its callbacks and calls start, which registers
 * it in the shared map and sends it at once if a connection already exists. On every new
 * connection the callback registered in the constructor clears the channel flag, stores the
 * connection and resends each registered request. The first send on a connection also issues
 * oddsmaker_listen, so results arrive at the manager's response method. That method reads each
 * child element's WINDOW attribute, cancels ids that are no longer registered and hands the rest
 * to processServerMessage, which updates the disposition and fires callbacks; _mutex is held
 * around changes to the map, the connection, the channel flag and the dispositions.
 */
package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/****
 * A place for keeping track of OddsMaker windows
 * and reestablish them after a connection issue.
 * 
 ****/
public class OddsMakerManager {

	/**** Private Data ****/
	
	private static final Logger
			logger = Logger.getLogger(OddsMakerManager.class.getName());
	
	
	/**** Records and Enumerations ****/
	
	public static enum OddsMakerDisposition { NotStarted, Working, Done };
	
	/**
	 * sendRequestNow maps FutureClose to "future_close", MinutesAfterEntry to "minutes" and Open
	 * to "open"; Close reaches the default branch and is sent as "close".
	 */
	public static enum TimeoutType { Close, Open, MinutesAfterEntry, FutureClose }
	
	/**
	 * None is sent as "none"; Alert as "manual" with the alert text; both trailing kinds as "auto"
	 * with a form-encoded stop string built in sendRequestNow.
	 */
	public static enum ExitConditionType { None, Alert, TrailingBars, TrailingPercent }
	
	/**
	 * Only Canada is sent as "Canada"; any other value goes out as "US".
	 */
	public static enum SelectedLocation { US, Canada };
	
	public static enum OddsMakerColumnConfiguration { Strategy, Favorites };
	
	/**
	 * A plain settings holder; sendRequestNow reads it through the getters on every send, so
	 * values changed after start are used by the next resend after a reconnect.
	 */
	public static class OddsMakerRequest {
		/**
		 * Sent as xml_mode, and also decides whether "progress" messages are passed to
		 * oddsMakerProgressXml or ignored.
		 */
		private boolean xmlMode;
		private boolean successDirectionUp;
		private boolean successTypePercent;
		private double successMinMove;
		private int entryTimeStart;
		private int entryTimeEnd;
		/**
		 * With the defaults a request times out one minute after entry.
		 */
		private TimeoutType timeoutType = TimeoutType.MinutesAfterEntry;
		private int beforeCloseMinutes;
		private int timeoutMinutes = 1;
		private int atOpenDays;
		private int atCloseDays;
		private int daysOfTest;
		private int skipDays;
		/**
		 * Nullable: null leaves the PROFIT_TARGET / STOP_LOSS attribute out of save and the
		 * matching key out of the server message, so "not set" stays distinct from zero.
		 */
		private Double profitTarget;
		private Double stopLoss;
		private boolean stopLossWiggle;
		private String entryCondition;
		private ExitConditionType exitConditionType = ExitConditionType.None;
		/**
		 * Used only when the exit condition is TrailingBars or TrailingPercent.
		 */
		private double exitConditionTrailingStop;
		private String exitConditionAlert;
		private SelectedLocation location = SelectedLocation.US;
		/**
		 * When true the server is asked for "streaming" CSV, and each send gives the window a
		 * fresh row buffer.
		 */
		private boolean requestCsvFile;
		private OddsMakerColumnConfiguration columnConfig = OddsMakerColumnConfiguration.Strategy;

		/**
		 * Writes the settings as attributes of a new ODDSMAKER_REQUEST child: booleans as "1"/"0",
		 * enums by constant name, doubles through ServerFormats. appendChild is the last step, so
		 * if any step throws, nothing is attached and the exception is only logged.
		 */
		public void save(final Element description) {
			try {
				final Document doc = description.getOwnerDocument();
				final Element om = doc.createElement("ODDSMAKER_REQUEST");
				om.setAttribute("SUCCESS_DIRECTION_UP", isSuccessDirectionUp() ? "1" : "0");
				om.setAttribute("SUCCESS_TYPE_PERCENT", isSuccessTypePercent() ? "1" : "0");
				om.setAttribute("SUCCESS_MIN_MOVE", ServerFormats.toString(getSuccessMinMove()));
				om.setAttribute("ENTRY_TIME_START", Integer.toString(getEntryTimeStart()));
				om.setAttribute("ENTRY_TIME_END", Integer.toString(getEntryTimeEnd()));
				om.setAttribute("TIMEOUT_TYPE", getTimeoutType().toString());
				om.setAttribute("BEFORE_CLOSE_MINUTES", Integer.toString(getBeforeCloseMinutes()));
				om.setAttribute("TIMEOUT_MINUTES", Integer.toString(getTimeoutMinutes()));
				om.setAttribute("AT_OPEN_DAYS", Integer.toString(getAtOpenDays()));
				om.setAttribute("AT_CLOSE_DAYS", Integer.toString(getAtCloseDays()));
				om.setAttribute("DAYS_OF_TEST", Integer.toString(getDaysOfTest()));
				om.setAttribute("SKIP_DAYS", Integer.toString(getSkipDays()));
				if (null != getProfitTarget())
					om.setAttribute("PROFIT_TARGET", ServerFormats.toString(getProfitTarget().doubleValue()));
				if (null != getStopLoss())
					om.setAttribute("STOP_LOSS", ServerFormats.toString(getStopLoss().doubleValue()));
				om.setAttribute("STOP_LOSS_WIGGLE", isStopLossWiggle() ? "1" : "0");
				om.setAttribute("ENTRY_CONDITION", getEntryCondition());
				om.setAttribute("EXIT_CONDITION_TYPE", getExitConditionType().toString());
				om.setAttribute(
						"EXIT_CONDITION_TRAILING_STOP", ServerFormats.toString(getExitConditionTrailingStop()));
				om.setAttribute("EXIT_CONDITION_ALERT", getExitConditionAlert());
				om.setAttribute("LOCATION", getLocation().toString());
				om.setAttribute("REQUEST_CSV_FILE", isRequestCsvFile() ? "1" : "0");
				om.setAttribute("COLUMN_CONFIG", getColumnConfig().toString());

				description.appendChild(om);
			} catch (Exception e) {
				logger.warn(e);
			}
		}
		
		public void load(final Element source) {
			// TODO Write a friendly "load" method
		}

		public boolean isXmlMode() {
			return xmlMode;
		}
		public void setXmlMode(boolean xmlMode) {
			this.xmlMode = xmlMode;
		}
		public boolean isSuccessDirectionUp() {
			return successDirectionUp;
		}
		public void setSuccessDirectionUp(boolean successDirectionUp) {
			this.successDirectionUp = successDirectionUp;
		}
		public boolean isSuccessTypePercent() {
			return successTypePercent;
		}
		public void setSuccessTypePercent(boolean successTypePercent) {
			this.successTypePercent = successTypePercent;
		}
		public double getSuccessMinMove() {
			return successMinMove;
		}
		public void setSuccessMinMove(double successMinMove) {
			this.successMinMove = successMinMove;
		}
		public int getEntryTimeStart() {
			return entryTimeStart;
		}
		public void setEntryTimeStart(int entryTimeStart) {
			this.entryTimeStart = entryTimeStart;
		}
		public int getEntryTimeEnd() {
			return entryTimeEnd;
		}
		public void setEntryTimeEnd(int entryTimeEnd) {
			this.entryTimeEnd = entryTimeEnd;
		}
		public TimeoutType getTimeoutType() {
			return timeoutType;
		}
		public void setTimeoutType(TimeoutType timeoutType) {
			this.timeoutType = timeoutType;
		}
		public int getBeforeCloseMinutes() {
			return beforeCloseMinutes;
		}
		public void setBeforeCloseMinutes(int beforeCloseMinutes) {
			this.beforeCloseMinutes = beforeCloseMinutes;
		}
		public int getTimeoutMinutes() {
			return timeoutMinutes;
		}
		public void setTimeoutMinutes(int timeoutMinutes) {
			this.timeoutMinutes = timeoutMinutes;
		}
		public int getAtOpenDays() {
			return atOpenDays;
		}
		public void setAtOpenDays(int atOpenDays) {
			this.atOpenDays = atOpenDays;
		}
		public int getAtCloseDays() {
			return atCloseDays;
		}
		public void setAtCloseDays(int atCloseDays) {
			this.atCloseDays = atCloseDays;
		}
		public int getDaysOfTest() {
			return daysOfTest;
		}
		public void setDaysOfTest(int daysOfTest) {
			this.daysOfTest = daysOfTest;
		}
		public int getSkipDays() {
			return skipDays;
		}
		public void setSkipDays(int skipDays) {
			this.skipDays = skipDays;
		}
		public Double getProfitTarget() {
			return profitTarget;
		}
		public void setProfitTarget(Double profitTarget) {
			this.profitTarget = profitTarget;
		}
		public Double getStopLoss() {
			return stopLoss;
		}
		public void setStopLoss(Double stopLoss) {
			this.stopLoss = stopLoss;
		}
		public boolean isStopLossWiggle() {
			return stopLossWiggle;
		}
		public void setStopLossWiggle(boolean stopLossWiggle) {
			this.stopLossWiggle = stopLossWiggle;
		}
		public String getEntryCondition() {
			return entryCondition;
		}
		public void setEntryCondition(String entryCondition) {
			this.entryCondition = entryCondition;
		}
		public ExitConditionType getExitConditionType() {
			return exitConditionType;
		}
		public void setExitConditionType(ExitConditionType exitConditionType) {
			this.exitConditionType = exitConditionType;
		}
		public double getExitConditionTrailingStop() {
			return exitConditionTrailingStop;
		}
		public void setExitConditionTrailingStop(double exitConditionTrailingStop) {
			this.exitConditionTrailingStop = exitConditionTrailingStop;
		}
		public String getExitConditionAlert() {
			return exitConditionAlert;
		}
		public void setExitConditionAlert(String exitConditionAlert) {
			this.exitConditionAlert = exitConditionAlert;
		}
		public SelectedLocation getLocation() {
			return location;
		}
		public void setLocation(SelectedLocation location) {
			this.location = location;
		}
		public boolean isRequestCsvFile() {
			return requestCsvFile;
		}
		public void setRequestCsvFile(boolean requestCsvFile) {
			this.requestCsvFile = requestCsvFile;
		}
		public OddsMakerColumnConfiguration getColumnConfig() {
			return columnConfig;
		}
		public void setColumnConfig(OddsMakerColumnConfiguration columnConfig) {
			this.columnConfig = columnConfig;
		}
	}
	
	/**** Backdoor/Debugging Settings ****/
	
	private static volatile boolean lotsOfResults = false;
	
	/**
	 * Process-wide switch; while true, every request sent afterwards carries lots_of_results=1.
	 * The field is volatile so a change made on one thread is seen by sends on another.
	 */
	public static boolean isLotsOfResults() {
		return lotsOfResults;
	}

	public static void setLotsOfResults(boolean aLotsOfResults) {
		lotsOfResults = aLotsOfResults;
	}	

	/**** States ****/

	private final Object _mutex = new Object();
	
	/**
	 * Holds only Working requests, keyed by window id: start adds, stop and a "finished" message
	 * remove, and both response and the reconnect resend read it, all under _mutex.
	 */
	private Map<String, OddsMakerImpl> _windows;
	
	/**
	 * Stays null until the first connection callback; start sends only when it is set, otherwise
	 * the request waits in _windows for onConnection to send it.
	 */
	private TalkWithServer _serverConnection;

	/**
	 * True once oddsmaker_listen has gone out on the current connection; cleared on each new
	 * connection so listen is sent once per connection.
	 */
	private boolean _channelIsOpen;
	
	/**** Factory Methods ****/
	
	public static interface OddsMaker {
		/**
		 * The lifecycle is NotStarted, then Working after start, then Done after stop or a
		 * "finished" message; canStart is true only in NotStarted.
		 */
		public void setCallbacks(Callbacks callbacks);
		public OddsMakerDisposition getOddsMakerDisposition();
		public boolean canStart();
		public void start();
		public void stop();
	}
	
	/****
	 * A factory method
	 * 
	 ****/
	public OddsMaker getOddsMaker(final OddsMakerRequest request) { 
		// Each call builds a new object with a new id; it is not registered or sent until start.
		return new OddsMakerImpl(request, this);
	}
	
	/**
	 * One request's state on the client side; the manager's response method delivers per-window
	 * server elements to processServerMessage.
	 */
	private static class OddsMakerImpl implements OddsMaker {
		
		/****
		 * The interface the OddsMakerImpl uses to return data
		 * to the user.
		 ****/
		private Callbacks callbacks;

		/**
		 * Written under the manager's mutex in start, stop and on "finished"; response also reads
		 * it under that lock.
		 */
		private OddsMakerDisposition oddsMakerDisposition =
				OddsMakerDisposition.NotStarted;

		@Override
		public void setCallbacks(Callbacks callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		public OddsMakerDisposition getOddsMakerDisposition() {
			return oddsMakerDisposition;
		}

		/**** States ****/
		
		/*** Serial Number Generator ***/

		private static long _lastId = 0;

		/**
		 * "OM" plus a counter shared by all instances, e.g. OM1, OM2; sent as window_id and
		 * matched against the WINDOW attribute of replies.
		 */
		private final String _id;

		private final OddsMakerManager _manager;

		private final OddsMakerRequest _request;
		
		/**
		 * Null unless CSV was requested; "csv_row" text is appended here until "csv_header" takes
		 * the buffer and clears it.
		 */
		private StringBuilder _csvData;
				
		/**
		 * Keeps the most recent element whose TYPE matched none of the handled kinds.
		 */
		private Element _unknownMessageTypeDebug;

		private String debugData;
		
		private String progressData;
		
		/**** Methods ****/
		
		public OddsMakerImpl(
				final OddsMakerRequest request, final OddsMakerManager manager) {

			/*** Create a Unique ID ***/
			synchronized (OddsMakerImpl.class) {
				// Locked on the class because _lastId is static; two constructors running at once
				// could otherwise produce the same id.
				++_lastId;
				_id = "OM" + Long.toString(_lastId);
			}
			
			_request = request;

			_manager = manager;
			
		}

		/**
		 * Does <b>not</b> call callbacks.oddsMakerStatus
		 */
		public void sendRequestNow() {
			// Builds an alternating key/value list that createMessage receives as an array. It is
			// called from start and from the reconnect loop, both under the manager's mutex. It
			// also replaces _csvData, so rows gathered before a resend are discarded.
			List<Object> message = new ArrayList<Object>();

			message.add("command");
			message.add("oddsmaker_new_request");
			
			message.add("entry_condition");
			message.add(_request.getEntryCondition());
			
			message.add("success_direction");
			// "+" for an upward success move, "-" for downward; the success type is sent as "%" or
			// "$".
			message.add(_request.isSuccessDirectionUp() ? "+" : "-");
			
			message.add("success_type");
			message.add(_request.isSuccessTypePercent() ? "%" : "$");
			
			message.add("success_min_move");
			message.add(_request.getSuccessMinMove());
			
			message.add("at_open_days");
			message.add(_request.getAtOpenDays());
			
			message.add("at_close_days");
			message.add(_request.getAtCloseDays());
			
			message.add("timeout_type");
			switch(_request.getTimeoutType()) {
			case FutureClose:
				message.add("future_close");
				break;
			case MinutesAfterEntry:
				message.add("minutes");
				break;
			case Open:
				message.add("open");
				break;
			default:
				message.add("close");
				break;
			}
			
			message.add("timeout_minutes");
			message.add(_request.getTimeoutMinutes());
			
			message.add("before_close_minutes");
			message.add(_request.getBeforeCloseMinutes());
			
			if (null != _request.getProfitTarget()) {
				message.add("profit_target");
				message.add(_request.getProfitTarget());				
			}
			
			if (null != _request.getStopLoss()) {
				message.add("stop_loss");
				message.add(_request.getStopLoss());				
			}

			message.add("stop_loss_wiggle");
			// The wiggle flag goes out as "1" or an empty string, not "0".
			message.add(_request.isStopLossWiggle() ? "1" : "");
			
			message.add("exit_condition_type");
			// Stays empty for None, so exit_condition is always sent, possibly blank.
			String exitConditionValue = "";
			switch(_request.getExitConditionType()) {		
			case None:
				message.add("none");
				break;
			case Alert:
				message.add("manual");
				exitConditionValue = _request.getExitConditionAlert();
				break;
			case TrailingBars:
			case TrailingPercent:
				message.add("auto");
				// Code is TS, then P (percent) or V, then the opposite of the success direction.
				// Example: TrailingPercent, direction up, stop 7 gives TSPD and
				// "form=1&Sh_TSPD=on&QTSPD=7"; the number is URL-encoded because it is embedded in
				// a form string.
				exitConditionValue = "TS";
				if (_request.getExitConditionType() == ExitConditionType.TrailingPercent)
					exitConditionValue += "P";
				else
					exitConditionValue += "V";
				if (_request.isSuccessDirectionUp())
					exitConditionValue += "D";
				else
					exitConditionValue += "U";
				exitConditionValue = "form=1&Sh_"
						+ exitConditionValue + "=on&Q"
						+ exitConditionValue + "="
						+ URLEncoder.encode(ServerFormats.toString(
										_request.getExitConditionTrailingStop()));
				
				/*
				 * This looks like this, raw
				 * form=1&Sh_TSPU=on&QTSPU=7
				 */
				break;
			}
			message.add("exit_condition");
			message.add(exitConditionValue);
			
			message.add("entry_time_start");
			message.add(_request.getEntryTimeStart());
			
			message.add("entry_time_end");
			message.add(_request.getEntryTimeEnd());
			
			message.add("days_of_test");
			message.add(_request.getDaysOfTest());
			
			message.add("days_to_skip");
			message.add(_request.getSkipDays());

			message.add("location");
			switch(_request.getLocation()) {
			case Canada:
				message.add("Canada");
				break;
			default: // TODO Throw an exception instead?
				message.add("US");
				break;
			}

			message.add("xml_mode");
			message.add(_request.isXmlMode() ? "1" : "0");
			
			message.add("window_id");
			message.add(_id);
			
			message.add("return_csv_file");
			// The buffer is created in the same step that asks for streaming, so incoming rows
			// have somewhere to go.
			message.add(_request.isRequestCsvFile() ? "streaming" :  "0");
			if (_request.isRequestCsvFile())
				_csvData = new StringBuilder();
			else
				_csvData = null;
			
			if (isLotsOfResults()) {
				message.add("lots_of_results");
				message.add("1");
			}

			// The listener forwards the session object to response, which compares it with the
			// current connection so replies tied to an earlier connection are dropped.
			TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
				public void onResponse(byte[] body, Object clientId) {
					response(body, clientId);
					
				}	
			};
			// Opening the channel first ensures oddsmaker_listen goes out on this connection
			// before the request.
			_manager.openChannel();
			_manager._serverConnection.sendMessage(
				TalkWithServer.createMessage(message.toArray()),
				response,
				false,
				_manager._serverConnection);
		}
		
		/**
		 * Handles the direct reply to a request. The body only gates the status callback: if the
		 * request is still Working, the session matches and the body parses as XML, callbacks get
		 * oddsMakerStatus while the mutex is held.
		 */
		private void response(byte[] body, Object session) {
			synchronized (_manager._mutex) {
				if ((session != _manager._serverConnection) ||
						(OddsMakerDisposition.Working != oddsMakerDisposition))
					// A different server connection entirely, or no longer running.
					return;
			
				final Element wholeMessage = XmlHelper.get(body);
				if (null == wholeMessage)
					return;

				// Read once so the null check and the call use the same reference.
				final Callbacks callback = callbacks;
				if (null != callback) {
					try {
						callback.oddsMakerStatus(OddsMakerImpl.this);
					} catch (Exception ex) { logger.warn(ex); } // keep going
				}
			}
		}

		@Override
		public boolean canStart() {
			// Only a request that was never started can start; there is no restart from Done.
			return (oddsMakerDisposition == OddsMakerDisposition.NotStarted);
		}

		@Override
		public void start() {
			synchronized (_manager._mutex) {
				// Precondition: canStart must be true; this is only checked when assertions are
				// enabled.
				assert canStart();
				oddsMakerDisposition = OddsMakerDisposition.Working;
				// Registered before sending, so both the reply check and a reconnect resend can
				// find it.
				_manager._windows.put(_id, this);
				if (null != _manager._serverConnection)
					sendRequestNow();
			}
			// Called after the lock is released, so the status callback does not run while the
			// manager's mutex is held.
			sendStateChanged();
		}

		@Override
		public void stop() {
			// Only a Working request is removed, cancelled on the server and reported; stopping a
			// NotStarted request just marks it Done with no callback, and stopping a Done request
			// changes nothing visible.
			final boolean wasWorking;
			synchronized (_manager._mutex) {
				wasWorking = (oddsMakerDisposition == OddsMakerDisposition.Working);
				oddsMakerDisposition = OddsMakerDisposition.Done;
				if (wasWorking)
					_manager._windows.remove(_id);
			}
			if (wasWorking) {
				// Copied to a local because onConnection may replace the connection meanwhile.
				final TalkWithServer serverConnection =_manager._serverConnection; 
				if (null != serverConnection)
					serverConnection.sendMessage(
							TalkWithServer.createMessage(
								"command", "oddsmaker_cancel_request",
								"window_id", _id));
				sendStateChanged();
			}
		}
		
		/**
		 * Any exception thrown by the callback is logged and swallowed so the caller continues.
		 */
		private void sendStateChanged() {
			final Callbacks callback = callbacks;
			if (null != callback) {
				try {
					callback.oddsMakerStatus(this);
				} catch (Exception ex) { logger.warn(ex);  } // keep going
			}
		}

		/**
		 * Dispatches on the TYPE attribute, defaulting to "" when absent; the manager calls this
		 * outside its mutex.
		 */
		public void processServerMessage(Element oddsMakerData) {
			final String type = XmlHelper.getStringAttribute(oddsMakerData, "TYPE", "");

			// Progress is forwarded only in XML mode, with the MESSAGE child, which may be null;
			// text-mode progress is dropped here.
			if (type.equals("progress")) {
				if (_request.isXmlMode()) {
					final Callbacks callback =callbacks;
					if (null != callback) {
						try {
							final Element message =
									XmlHelper.findElement(oddsMakerData, "MESSAGE", 0);
							callback.oddsMakerProgressXml(message, this);
						} catch (Exception ex) { 
							// TODO Log it?
						} // keep going
					}
				}
				return;
			} else if (type.equals("finished")) {

				final boolean stateChanged;
				synchronized (_manager._mutex) {
					// Reports a change unless the request had never started; either way it ends
					// Done and unregistered, so later elements for this id lead to a cancel.
					stateChanged =
							oddsMakerDisposition != OddsMakerDisposition.NotStarted;
					oddsMakerDisposition = OddsMakerDisposition.Done;
					_manager._windows.remove(_id);
				}
				if (stateChanged)
					sendStateChanged();

				return;
			} else if (type.equals("debug")) {
				
				throw new UnsupportedOperationException("TODO?");
				
			} else if (type.equals("csv_list")) {
				
				logger.warn("Unexpected message from the server:  \"csv_list\"");
				
				final Callbacks callback = callbacks;
				if (null != callback) {
					try {
						callback.oddsMakerCSV(oddsMakerData.getTextContent(), this);
					} catch (Exception ex) { logger.warn(ex); } // keep going				
				}
				
			} else if (type.equals("csv_row")) {
				// Appended under the mutex because a resend or "csv_header" may replace the buffer
				// on another thread.
				synchronized (_manager._mutex) {
					if (null == _csvData) {
						logger.warn("Unexpected message from the server:  \u201ccsv_row\u201d");
					} else {
						_csvData.append(oddsMakerData.getTextContent());
					}
				}
			} else if (type.equals("csv_header")) {
				// Takes and clears the buffer under the lock, then puts the header text in front
				// of the collected rows: header "a,b\n" with rows "1,2\n3,4\n" gives
				// "a,b\n1,2\n3,4\n" to oddsMakerCSV. A second header finds null and is only
				// logged.
				StringBuilder csvData;
				synchronized (_manager._mutex) {
					csvData = _csvData;
					_csvData = null;
				}
				if (null == csvData) {
					logger.warn("Unexpected message from the server:  \"csv_header\"");
				} else {					
					String whole = oddsMakerData.getTextContent() +
							csvData.toString();
					final Callbacks callback = callbacks;
					if (null != callback) {
						try {
							callback.oddsMakerCSV(whole, this);
						} catch (Exception ex) {
							logger.warn("Error in csv_header callback: ", ex);
						} // keep going				
					}
				}
			} else if (type.equals("csv_location")) {
				
				// The element's text is passed on as the URL of the CSV file.
				final Callbacks callback = callbacks;
				if (null != callback) {
					try {
						callback.oddsMakerCsvUrl(oddsMakerData.getTextContent(), this);
					} catch (Exception ex) { logger.warn(ex); } // keep going				
				}
				
			} else {
				_unknownMessageTypeDebug = oddsMakerData;
			}
		}
		
		public String getDebugData() {
			return debugData;
		}
		
		public String getProgressData() {
			return progressData;
		}
		
		
	}

	/**
	 * The client's hooks; exceptions they throw are caught and logged by the callers in this
	 * class, so processing of the current message continues.
	 */
	public static interface Callbacks {
		/**
		 * Called with the "MESSAGE" element of a progress message in XML mode.
		 * @param message Possibly null!
		 */
		public void oddsMakerProgressXml(final Element message,
				OddsMaker oddsMaker);

		/**
		 * Called with a text progress message.
		 */
		public void oddsMakerProgress(final String message,
				OddsMaker oddsMaker);
		
		/**
		 * Called when the state of the OddsMaker object changed.
		 */
		public void oddsMakerStatus(OddsMaker oddsMaker);
		
		/**
		 * Receives the whole CSV: header line(s) followed by all rows collected for the window.
		 */
		public void oddsMakerCSV(final String message,
				OddsMaker oddsMaker);

		public void oddsMakerCsvUrl(final String url,
				OddsMaker oddsMaker);

	}
	
	/****
	 * Constructor
	 * 
	 * @param connectionLifeCycle Register as a connection callback.
	 ****/
	public OddsMakerManager(final ConnectionLifeCycle connectionLifeCycle) {
		// The map exists before the connection callback is registered, so a connection reported
		// right away can still walk it.
		_windows = new HashMap<String, OddsMakerImpl>();
		connectionLifeCycle.addConnectionCallback(new ConnectionLifeCycle.ConnectionCallback() {
			public void onConnection(
					final ConnectionLifeCycle source,
					final TalkWithServer serverConnection) {
				synchronized (_mutex) {
					// Cleared before the resend loop, so the first sendRequestNow on the new
					// connection sends oddsmaker_listen again.
					_channelIsOpen = false;
					_serverConnection = serverConnection;
					for (OddsMakerImpl oddsMaker : _windows.values())
						oddsMaker.sendRequestNow();
				}
			}		
		});
	}
	
	/**
	 * Asks the server, once per connection, to stream OddsMaker
	 * results for all windows to this manager.
	 */
	private void openChannel() {
		// Called from sendRequestNow while the mutex is held; once the flag is set, later requests
		// on the same connection skip the listen message.
		if (_channelIsOpen)
			return;
		_channelIsOpen = true;
		TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
			public void onResponse(final byte[] body, final Object unused) {
				response(body, unused);
			}
		};
		_serverConnection.sendMessage(
			TalkWithServer.createMessage("command", "oddsmaker_listen"),
			response,
			true);		
	}
	
	/**
	 * Counts elements that named an id not in _windows.
	 */
	int _deletedOddsMakerDataCount = 0;
	/**
	 * Handles the listen channel: each child element of the parsed body is one message for one
	 * window. A body that does not parse is ignored.
	 */
	private void response(final byte[] body, final Object unused) {
		final Element wholeMessage = XmlHelper.get(body);
		if (null == wholeMessage)
			return;
		
		for (Element oddsMakerData :
			XmlHelper.getChildElements(wholeMessage)) {
			
			final OddsMakerImpl window;
			final String id;
			synchronized (_mutex) {
				// A missing WINDOW attribute gives "", which never matches an "OM" id, so such an
				// element is handled like one for a closed window.
				id = XmlHelper.getStringAttribute(oddsMakerData, "WINDOW", "");
				if (!_windows.containsKey(id)) {
					window = null;
				} else {
					window = _windows.get(id);
				}
			}

			// The id is gone because the window stopped or finished, so the server is asked to
			// cancel it; with no connection the element is simply skipped.
			if (null == window) {
				++_deletedOddsMakerDataCount;

				/***
				 * Since this window was closed and canceled, it's a
				 * little weird that we're getting a response now. Tell the
				 * server to no longer renew this request.
				 ***/
				final TalkWithServer serverConnection = _serverConnection;
				if (null != serverConnection)
					serverConnection.sendMessage(
							TalkWithServer.createMessage(
								"command", "oddsmaker_cancel_request",
								"window_id", id));
				continue;
			}
			
			// Runs outside the mutex; processServerMessage takes the lock itself only for the
			// steps that change shared state.
			window.processServerMessage(oddsMakerData);
		}
		
	}
	

}
