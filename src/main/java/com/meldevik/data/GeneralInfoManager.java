/*
 * Keeps a cached copy of the server's general information: alert types with their descriptions,
 * filters and bullish or bearish direction, exchange descriptions, the oldest alert time and the
 * OddsMaker day count. Each ping update checks how old the last good response is, and once it
 * passes eight hours, or none has arrived yet, it sends a general_info command through
 * SendManager. The reply is parsed into fresh maps that replace the volatile fields whole, so a
 * reader sees either the old or the new snapshot of each map. Registered listeners are then told
 * that new data arrived.
 */
package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class GeneralInfoManager {

	private static final Logger logger = Logger.getLogger(GeneralInfoManager.class.getName());
	
	/**
	 * Guarded by synchronizing on the set itself; response copies it before calling listeners.
	 */
	private final Set<Listener> listeners = new HashSet<Listener>();
	
	private boolean dataReady;
	
	// 8 hours, in milliseconds.
	private static final long MAX_AGE = 8L * 60 * 60 * 1000;

	private boolean lastResponseGood;
	private Date lastGoodResponseTime;
	
	public static interface Listener {
		public void infoReceived(GeneralInfoManager manager);
	}
	
    public void addListener(Listener listener) {
    	synchronized (listeners) {
    		listeners.add(listener);
    	}
    }

    public void removeListener(Listener listener) {
    	synchronized (listeners) {
    		listeners.remove(listener);
    	}
    }
    
    public boolean getDataReady(){
    	return dataReady;
    }
    
    public boolean getLastResponseGood() {
    	return lastResponseGood;
    }
    
    /**
     * Long.MAX_VALUE before any good response, which makes the first ping trigger a request.
     */
    public long getLastGoodResponseAge() {
		if (null == lastGoodResponseTime)
			return Long.MAX_VALUE;
		else
			return new Date().getTime() - lastGoodResponseTime.getTime();
    }
    
    private void requestNow() {
    	sendManager.sendMessage(
    			TalkWithServer.createMessage("command", "general_info"),
    			new TalkWithServer.IResponseListener() {
					@Override
					public void onResponse(final byte[] body, final Object clientId) {
						response(body);
					}
				});
    }
    
	private volatile Map<String,AlertColorType> colors = Collections.emptyMap();
	private volatile Map<String, Element> alertInfo = Collections.emptyMap();
	private volatile List<String> alertsInOrder = null;
	
	public AlertColorType getAlertColor(final String internalCode) {
		// The map is read once into a local so a single snapshot is used; unlisted codes,
		// including every code before the first good response, give Unknown.
		final Map<String,AlertColorType> v = colors;
		final AlertColorType result = v.get(internalCode);
		if (null == result)
			return AlertColorType.Unknown;
		else
			return result;
	}
	
	public String getAlertName(final String internalCode) {
		final Map<String, Element> v = alertInfo;
		final Element result = alertInfo.get(internalCode);
		if (null == result)
			return "";
		else
			return XmlHelper.getStringAttribute(result, "DESCRIPTION", "");
	}
	
	public String getAlertFilter(final String internalCode) {
		final Map<String, Element> v = alertInfo;
		final Element result = alertInfo.get(internalCode);
		if (null == result)
			return "";
		else
			return XmlHelper.getStringAttribute(result, "QUALITY_NAME", "");
	}

	
	
	public String getQualityFormat(final String internalCode) {
		final Map<String, Element> v = alertInfo;
		final Element result = alertInfo.get(internalCode);
		if (null == result)
			return "";
		else
			return XmlHelper.getStringAttribute(result, "QUALITY_FORMAT", "");
	}
	
	/**
	 * Null until the first good response, then the alert codes in the order the server listed
	 * them.
	 */
	public List<String> getAlertsInOrder() {
		return alertsInOrder;
	}
	
	private volatile Map<String, Element> exchangeInfo = Collections.emptyMap();
	
	public String getExchangeName(final String internalCode) {
		return getExchangeName(internalCode, internalCode);
	}

	/**
	 * Falls back to defaultValue when the code is unknown or has no DESCRIPTION; the one-argument
	 * form passes the code itself, so an unlisted code X yields X.
	 */
	public String getExchangeName(final String internalCode,
			final String defaultValue) {
		final Map<String, Element> v = exchangeInfo;
		final Element result = v.get(internalCode);
		if (null == result)
			return defaultValue;
		else
			return XmlHelper.getStringAttribute(result, "DESCRIPTION", defaultValue);
	}

	/**
	 * When parsing yields no element, the reply counts as bad and all cached data and the last
	 * good response time stay untouched, so the next ping past the age limit asks again.
	 */
	private void response(final byte[] body) {
		final Element xml = XmlHelper.get(body);
		if (null == xml) {
			++debugCountBad;
			lastResponseGood = false;
			logger.info(     (null == body ? "no response" : "invalid response")
					+ ", debugCountBad=" + debugCountBad
					+ ", debugGood=" + debugCountGood);
			return;
		}
		++debugCountGood;
		
		final Element alertTypes = XmlHelper.getChildElement(
				xml,
				"ALERT_TYPES");
		final HashMap<String,AlertColorType> colorsTemp = new HashMap<String,AlertColorType>();
		final HashMap<String, Element> alertInfoTemp = new HashMap<String, Element>();
		final ArrayList<String> alertsInOrderTemp = new ArrayList<String>();
		// Each child's node name is its alert code; DIRECTION + gives Bullish, - gives Bearish,
		// and any other or missing value gives Neutral. A repeated code keeps the later element in
		// the maps but appears twice in the ordered list.
		for (final Element xmlIter : XmlHelper.getChildElements(alertTypes)) {
			final String internalCode = xmlIter.getNodeName();
			alertsInOrderTemp.add(internalCode);
			alertInfoTemp.put(internalCode, xmlIter);
			final String direction = XmlHelper.getStringAttribute(xmlIter, "DIRECTION", "");
			if ("+".equals(direction))
				colorsTemp.put(internalCode, AlertColorType.Bullish);
			else if ("-".equals(direction))
				colorsTemp.put(internalCode, AlertColorType.Bearish);
			else
				colorsTemp.put(internalCode, AlertColorType.Neutral);
		}
		// The maps are published only after being fully built, so readers never see a partly
		// filled map.
		colors  = Collections.unmodifiableMap(colorsTemp);
		alertInfo = alertInfoTemp;
		alertsInOrder = alertsInOrderTemp;

		final Element exchanges = XmlHelper.getChildElement(
				xml,
				"EXCHANGES");
		final HashMap<String, Element> exchangeInfoTemp = new HashMap<String, Element>();
		for (final Element xmlIter : XmlHelper.getChildElements(exchanges)) {
			// Exchanges are keyed by their CODE attribute, not their node name; a missing code
			// becomes the empty-string key and a repeated code keeps the last element.
			final String internalCode = XmlHelper.getStringAttribute(xmlIter, "CODE", "");
			exchangeInfoTemp.put(internalCode, xmlIter);
		}
		exchangeInfo = exchangeInfoTemp;
		dataReady = true;
		lastResponseGood = true;
		lastGoodResponseTime = new Date();
		logger.info("good message received");
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its callback, and one that throws a RuntimeException is logged
		// without stopping the rest.
		List<Listener> copyOfListeners = null;
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				copyOfListeners = new ArrayList<Listener>(listeners.size());
				for (Listener listener : listeners)
					copyOfListeners.add(listener);
			}
		}
		if (null !=  copyOfListeners) {
			for (final Listener iter : copyOfListeners) {
				try {
					iter.infoReceived(this);
				} catch (final RuntimeException exception) {
					logger.warn("Exception in callback", exception);
				}
			}
		}
		
		// These two are assigned after the listeners run, so a listener reading getOldestAlert or
		// getOddsMakerDays inside infoReceived sees the previous values or the defaults.
		oldestAlert = ServerFormats.decodeServerTime(
				XmlHelper.getStringAttribute(xml,
						"OLDEST_ALERT", "", "HISTORY"));
		
		oddsmakerDays = XmlHelper.getIntAttribute(xml,
				"DAYS", ODDSMAKER_DAYS_DEFAULT, "OM_DAY_COUNT", 0);
	}
	
	private final SendManager sendManager;

	/**
	 * Requests are driven only by ping updates, so nothing is fetched until the ping manager
	 * reports.
	 */
	GeneralInfoManager(final SendManager sendManager, PingManager pingManager) {
		this.sendManager = sendManager;
		pingManager.addPingCallback(new PingManager.PingCallback() {
			@Override
			public void onPingUpdate(final Long pingTime) {
				doTimerEvent();
			}
		});
	}

	private void doTimerEvent() {
		final long age = getLastGoodResponseAge();
		// A good reply seven hours ago gives an age of 25,200,000 ms, below the 28,800,000 ms
		// limit, so nothing is sent.
		if (age > MAX_AGE) {
			logger.info("Requesting after " + age + "ms.");
			requestNow();
		}
	}

	// 30 days, in milliseconds.
	private static final long DEFAULT_OLDEST = 30L * 24 * 60 * 60 * 1000;
	private volatile Date oldestAlert;
	
	/**
	 * Without a server value this is thirty days before the moment of the call, recomputed each
	 * time.
	 */
	public Date getOldestAlert() {
		Date result = oldestAlert;
		if (null == result)
			result = new Date(new Date().getTime() - DEFAULT_OLDEST);
		return result;
	}
	
	private static final int ODDSMAKER_DAYS_DEFAULT = 30;
	private volatile int oddsmakerDays = ODDSMAKER_DAYS_DEFAULT;
	
	public int getOddsMakerDays() {
		return oddsmakerDays;
	}
	
	private int debugCountBad;
	private int debugCountGood;

	public static enum AlertColorType {
		/** We haven't received or haven't had a chance to process the
		  * details about the various alert types and
		  * we won't be able to help the user decide if a particular alert is
		  * good, bad or neutral. */
		Unknown,
		
		/** Buy, up */
		Bullish,
		
		/** Sell, down */
		Bearish,
		
		/** Info */
		Neutral;
	};
}
