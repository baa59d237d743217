package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Holds what the strategy configuration screens need from the server: the alerts, filters,
 * display-only fields and exchanges, their categories and flip rules, and the tree of predefined
 * strategies. One config_definitions request loads it all; the current settings are decoded from
 * the config string given to loadFromServer.
 *
 * A config string is a list of key=value pairs joined by "&", each part URL encoded. The short
 * form "O=<alert bits>_<exchange bits>_0" names alerts and exchanges by their position in the
 * server's lists (hex, least significant bit first). The long form starts with "form=1" and names
 * them one by one: "Sh_<alert>=on", "Q<alert>=<quality>", "Min<filter>=", "Max<filter>=",
 * "<exchange>=on", "WN=<window name>", "show<i>=<column>" and "col_ver=1", "sort=". Keys it does
 * not know are kept and written back unchanged.
 */
public class ConfigWindowManager {

	private static final Logger logger = Logger.getLogger(ConfigWindowManager.class.getName());

	public enum ConfigurationType {
		ALERTS, TOP_LIST
	}

	public interface IConfigWindowManagerCallback {
		/**
		 * Called once, on the connection's thread, when a load ends.
		 */
		void onLoaded(ConfigWindowManager configWindowManager);
	}

	/**
	 * Anything that can be shown as a column: a filter or a display-only field.
	 */
	public interface IDisplayColumn {
		String getInternalCode();

		String getDescription();
	}

	/**
	 * Base of the named items; two items are equal when they are of one class and share the
	 * internal code.
	 */
	private static abstract class Item {
		private final String internalCode;
		private final String description;
		// Raw category codes, as the server sends them.
		final Set<String> categories = new LinkedHashSet<String>();

		Item(String internalCode, String description) {
			this.internalCode = internalCode;
			this.description = description;
		}

		public String getInternalCode() {
			return internalCode;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public boolean equals(Object obj) {
			return null != obj && obj.getClass() == getClass()
					&& internalCode.equals(((Item) obj).internalCode);
		}

		@Override
		public int hashCode() {
			return internalCode.hashCode();
		}

		@Override
		public String toString() {
			return internalCode;
		}
	}

	public static class Alert extends Item {
		private final String filterDescription;
		// The internal code of the opposite alert, or "" when the alert flips to itself.
		private final String flip;
		// The alert's bit in the short form.
		private final int bit;

		Alert(String internalCode, String description, String filterDescription, String flip, int bit) {
			super(internalCode, description);
			this.filterDescription = filterDescription;
			this.flip = flip;
			this.bit = bit;
		}

		/**
		 * The name of the alert's quality, e.g. "Minimum percent", or "" when it has none.
		 */
		public String getFilterDescription() {
			return filterDescription;
		}
	}

	public static class Filter extends Item implements IDisplayColumn {
		private final String units;
		// The filter a flipped strategy uses instead ("" for this one).
		private final String flip;
		/**
		 * How a flip moves the values: "neg" gives min' = -max and max' = -min, "mirror100" gives
		 * min' = 100 - max and max' = 100 - min, anything else keeps them.
		 */
		private final String flipKind;

		Filter(String internalCode, String description, String units, String flip, String flipKind) {
			super(internalCode, description);
			this.units = units;
			this.flip = flip;
			this.flipKind = flipKind;
		}

		public String getUnits() {
			return units;
		}

		public String getMinCode() {
			return "Min" + getInternalCode();
		}

		public String getMaxCode() {
			return "Max" + getInternalCode();
		}
	}

	public static class DisplayOnlyField extends Item implements IDisplayColumn {
		public DisplayOnlyField(String internalCode, String description) {
			super(internalCode, description);
		}
	}

	public static class Exchange extends Item {
		// The exchange's bit in the short form.
		private final int bit;

		Exchange(String internalCode, String description, int bit) {
			super(internalCode, description);
			this.bit = bit;
		}
	}

	/**
	 * A strategy as the server describes it, or as decoded from a config string.
	 */
	public static class PrepairedStrategy {
		private Map<Filter, String> minFilters = new LinkedHashMap<Filter, String>();
		private Map<Filter, String> maxFilters = new LinkedHashMap<Filter, String>();
		private Set<Exchange> exchanges = new LinkedHashSet<Exchange>();
		private List<IDisplayColumn> columns = new ArrayList<IDisplayColumn>();
		// Keys this class does not know, decoded, in their original order.
		private Map<String, String> otherSettings = new LinkedHashMap<String, String>();
		private String windowName = "";
		private String name = "";
		private String description = "";
		private String originalConfigString = "";
		private String sort = "";
		private Integer age;
		private boolean userMustModify;
		private int timeFrame;
		// Only AlertStrategy shows these, but every strategy carries them through a copy.
		List<Alert> alerts = new ArrayList<Alert>();
		HashMap<Alert, String> alertQualities = new HashMap<Alert, String>();

		public PrepairedStrategy() {
		}

		public PrepairedStrategy(PrepairedStrategy other) {
			minFilters.putAll(other.minFilters);
			maxFilters.putAll(other.maxFilters);
			exchanges.addAll(other.exchanges);
			columns.addAll(other.columns);
			otherSettings.putAll(other.otherSettings);
			windowName = other.windowName;
			name = other.name;
			description = other.description;
			originalConfigString = other.originalConfigString;
			sort = other.sort;
			age = other.age;
			userMustModify = other.userMustModify;
			timeFrame = other.timeFrame;
			alerts.addAll(other.alerts);
			alertQualities.putAll(other.alertQualities);
		}

		public Map<Filter, String> getMinFilters() {
			return minFilters;
		}

		public Map<Filter, String> getMaxFilters() {
			return maxFilters;
		}

		public Set<Exchange> getExchanges() {
			return exchanges;
		}

		public List<IDisplayColumn> getColumns() {
			return columns;
		}

		public String getWindowName() {
			return windowName;
		}

		/**
		 * The keys this class does not know, as SL (the symbol list ids); makeConfigString writes
		 * them as they are here.
		 */
		public Map<String, String> getOtherSettings() {
			return otherSettings;
		}

		public void setWindowName(String windowName) {
			this.windowName = windowName;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * The config string this strategy was made from.
		 */
		public String getOriginalConfigString() {
			return originalConfigString;
		}

		/**
		 * Seconds since this setting was last used, for recent settings; otherwise null.
		 */
		public Integer getAge() {
			return age;
		}

		public boolean getUserMustModify() {
			return userMustModify;
		}

		/**
		 * Bits: 1 long term, 2 swing, 4 intraday; 0 when not given.
		 */
		public int getTimeFrame() {
			return timeFrame;
		}

		/**
		 * The sort key, e.g. "MaxRV", or "".
		 */
		public String getSort() {
			return sort;
		}

		public void setSort(String sort) {
			this.sort = sort;
		}

		/**
		 * The columns as "&show0=<code>&show1=<code>...&show<n>=", ending in an empty slot.
		 */
		public String getColumnConfig() {
			StringBuilder result = new StringBuilder();
			int i = 0;
			for (IDisplayColumn column : columns) {
				result.append("&show").append(i).append('=').append(encode(column.getInternalCode()));
				i++;
			}
			result.append("&show").append(i).append('=');
			return result.toString();
		}

		/**
		 * The long form of this strategy; decoding it gives the same strategy back.
		 */
		public String makeConfigString() {
			StringBuilder result = new StringBuilder("form=1");
			for (Alert alert : alerts) {
				result.append("&Sh_").append(encode(alert.getInternalCode())).append("=on");
			}
			for (Alert alert : alerts) {
				String quality = alertQualities.get(alert);
				if (null != quality && !quality.isEmpty()) {
					result.append("&Q").append(encode(alert.getInternalCode())).append('=').append(encode(quality));
				}
			}
			for (Map.Entry<Filter, String> entry : minFilters.entrySet()) {
				append(result, entry.getKey().getMinCode(), entry.getValue());
			}
			for (Map.Entry<Filter, String> entry : maxFilters.entrySet()) {
				append(result, entry.getKey().getMaxCode(), entry.getValue());
			}
			for (Exchange exchange : exchanges) {
				append(result, exchange.getInternalCode(), "on");
			}
			append(result, "sort", sort);
			for (Map.Entry<String, String> entry : otherSettings.entrySet()) {
				result.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			}
			appendOwnSettings(result);
			result.append("&WN=").append(encode(windowName));
			result.append(getColumnConfig());
			result.append("&col_ver=1");
			return result.toString();
		}

		/**
		 * Lets a subclass add its own keys to makeConfigString.
		 */
		void appendOwnSettings(StringBuilder result) {
		}

		/**
		 * Reads one key that only a subclass knows; true when it took the key.
		 */
		boolean readOwnSetting(String key, String value) {
			return false;
		}

		private static void append(StringBuilder result, String key, String value) {
			// An empty value means no setting.
			if (null != value && !value.isEmpty()) {
				result.append('&').append(encode(key)).append('=').append(encode(value));
			}
		}
	}

	public static class AlertStrategy extends PrepairedStrategy {
		public AlertStrategy() {
		}

		public AlertStrategy(PrepairedStrategy other) {
			super(other);
		}

		public List<Alert> getAlerts() {
			return alerts;
		}

		/**
		 * The quality typed for each alert that has one.
		 */
		public HashMap<Alert, String> getAlertQualities() {
			return alertQualities;
		}
	}

	public static class TopListStrategy extends PrepairedStrategy {
		private boolean history;
		private Date time;
		private boolean outsideMarketHours;
		private int maxRecords = 100;

		public TopListStrategy() {
		}

		public TopListStrategy(PrepairedStrategy other) {
			super(other);
			if (other instanceof TopListStrategy) {
				TopListStrategy o = (TopListStrategy) other;
				history = o.history;
				time = o.time;
				outsideMarketHours = o.outsideMarketHours;
				maxRecords = o.maxRecords;
			}
		}

		public boolean isHistory() {
			return history;
		}

		public void setHistory(boolean history) {
			this.history = history;
		}

		/**
		 * The moment a history request looks at; null for now.
		 */
		public Date getTime() {
			return time;
		}

		public void setTime(Date time) {
			this.time = time;
		}

		public boolean isOutsideMarketHours() {
			return outsideMarketHours;
		}

		public void setOutsideMarketHours(boolean outsideMarketHours) {
			this.outsideMarketHours = outsideMarketHours;
		}

		public int getMaxRecords() {
			return maxRecords;
		}

		public void setMaxRecords(int maxRecords) {
			this.maxRecords = maxRecords;
		}

		/**
		 * True when the sort puts the biggest value first ("Max<filter>").
		 */
		public boolean getBiggestOnTop() {
			return !getSort().startsWith("Min");
		}

		@Override
		void appendOwnSettings(StringBuilder result) {
			// "hist=1&exact_time=<seconds>" asks for the list as it was then; "omh=1" includes
			// outside market hours; "count" is the number of rows.
			if (history) {
				result.append("&hist=1");
				if (null != time) {
					result.append("&exact_time=").append(time.getTime() / 1000);
				}
			}
			if (outsideMarketHours) {
				result.append("&omh=1");
			}
			result.append("&count=").append(maxRecords);
		}

		@Override
		boolean readOwnSetting(String key, String value) {
			if ("hist".equals(key)) {
				history = "1".equals(value);
			} else if ("exact_time".equals(key)) {
				try {
					time = new Date(Long.parseLong(value) * 1000);
				} catch (NumberFormatException ex) {
					time = null;
				}
			} else if ("omh".equals(key)) {
				outsideMarketHours = "1".equals(value);
			} else if ("count".equals(key)) {
				try {
					maxRecords = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * A node of the strategy tree: a folder with children, or a strategy.
	 */
	public static class StrategyElement {
		private final String name;
		private final String description;
		private final String icon;
		private final PrepairedStrategy strategy;
		private final List<StrategyElement> children = new ArrayList<StrategyElement>();

		/**
		 * A folder when strategy is null.
		 */
		StrategyElement(String name, String description, String icon, PrepairedStrategy strategy) {
			this.name = name;
			this.description = description;
			this.icon = icon;
			this.strategy = strategy;
		}

		public boolean isFolder() {
			return null == strategy;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * "+" bullish, "-" bearish, "*" neutral, "!" neutral that the user must modify; "" for a
		 * folder.
		 */
		public String getIcon() {
			return icon;
		}

		public List<StrategyElement> getChildren() {
			return children;
		}

		public PrepairedStrategy getPrepairedStrategy() {
			return strategy;
		}

		/**
		 * The strategy when it is an alert strategy, else null.
		 */
		public AlertStrategy getAlertStrategy() {
			return strategy instanceof AlertStrategy ? (AlertStrategy) strategy : null;
		}

		/**
		 * The strategy when it is a top list strategy, else null.
		 */
		public TopListStrategy getTopListStrategy() {
			return strategy instanceof TopListStrategy ? (TopListStrategy) strategy : null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Everything one load produced; replaced whole, so readers never see a half-built load.
	 */
	private static class Definitions {
		final List<Alert> alerts = new ArrayList<Alert>();
		final List<Filter> filters = new ArrayList<Filter>();
		final List<DisplayOnlyField> fields = new ArrayList<DisplayOnlyField>();
		final List<Exchange> exchanges = new ArrayList<Exchange>();
		final List<String> categoriesAlerts = new ArrayList<String>();
		final List<String> categoriesFilters = new ArrayList<String>();
		final List<String> categoriesColumns = new ArrayList<String>();
		StrategyElement tree = new StrategyElement("", "", "", null);
		PrepairedStrategy currentSettings;
	}

	private static volatile ConfigWindowManager recentAlertConfig;
	private static volatile ConfigWindowManager recentTopListConfig;

	private volatile Definitions definitions = new Definitions();
	private volatile boolean abandoned;
	private ConfigurationType type = ConfigurationType.ALERTS;

	/**
	 * The most recently loaded manager for alerts, or null before any load.
	 */
	public static ConfigWindowManager getRecentAlertConfig() {
		return recentAlertConfig;
	}

	public static ConfigWindowManager getRecentTopListConfig() {
		return recentTopListConfig;
	}

	/**
	 * Starts loading; returns at once. When the load ends, this becomes the recent manager of its
	 * type and, unless abandon() was called, cb.onLoaded(this) runs once. The data already loaded
	 * stays readable meanwhile.
	 *
	 * @param cb may be null
	 * @param config the current settings, or null for none
	 */
	public void loadFromServer(final ConnectionMaster connectionMaster, final ConfigurationType type,
			final IConfigWindowManagerCallback cb, final String config) {
		this.type = type;
		List<Object> message = new ArrayList<Object>();
		message.add("command");
		message.add("config_definitions");
		message.add("type");
		message.add(type == ConfigurationType.ALERTS ? "alerts" : "toplist");
		if (null != config) {
			message.add("config");
			message.add(config);
		}
		final Map<String, byte[]> request = TalkWithServer.createMessage(message.toArray());
		connectionMaster.getSendManager().sendMessage(request, new TalkWithServer.IResponseListener() {
			public void onResponse(byte[] body, Object clientId) {
				Element xml = XmlHelper.get(body);
				Element reply = XmlHelper.findElement(xml, "CONFIG_DEFINITIONS");
				if (null == reply) {
					// No answer (the link went down): ask again; the send manager holds the
					// request until the link is back. A bad answer ends the load.
					if (null == body) {
						logger.warn("No config definitions in the reply; asking again.");
						connectionMaster.getSendManager().sendMessage(request, this);
					} else {
						logger.error("No config definitions in the reply.");
					}
					return;
				}
				definitions = parse(reply, type, config);
				if (type == ConfigurationType.ALERTS) {
					recentAlertConfig = ConfigWindowManager.this;
				} else {
					recentTopListConfig = ConfigWindowManager.this;
				}
				if (null != cb && !abandoned) {
					cb.onLoaded(ConfigWindowManager.this);
				}
			}
		});
	}

	/**
	 * No callback is made for a load that ends after this call.
	 */
	public void abandon() {
		abandoned = true;
	}

	/**
	 * The strategy decoded from the config given to loadFromServer, or null when none was given.
	 * It is also the strategy of the tree's "Current Settings" element.
	 */
	public PrepairedStrategy getCurrentSettings() {
		return definitions.currentSettings;
	}

	/**
	 * The root folder of the strategy tree.
	 */
	public StrategyElement getStrategyTree() {
		return definitions.tree;
	}

	public List<Alert> getAlertsInOrder() {
		return definitions.alerts;
	}

	public List<Filter> getFiltersInOrder() {
		return definitions.filters;
	}

	public List<DisplayOnlyField> getDisplayOnlyFieldsInOrder() {
		return definitions.fields;
	}

	public List<String> getCategoriesAlerts() {
		return definitions.categoriesAlerts;
	}

	public List<String> getCategoriesFilters() {
		return definitions.categoriesFilters;
	}

	public List<String> getCategoriesColumns() {
		return definitions.categoriesColumns;
	}

	/**
	 * Alerts, filters and display-only fields whose code or description contains the keyword
	 * (ignoring case), in that order. "" matches everything.
	 */
	public Set<Object> search(String keyword) {
		return search(keyword, "");
	}

	/**
	 * As search(keyword), limited to the items in the raw category; "" for any category.
	 */
	public Set<Object> search(String keyword, String rawCategory) {
		Definitions d = definitions;
		String lower = keyword.toLowerCase();
		Set<Object> result = new LinkedHashSet<Object>();
		List<Item> all = new ArrayList<Item>();
		all.addAll(d.alerts);
		all.addAll(d.filters);
		all.addAll(d.fields);
		for (Item item : all) {
			if (!rawCategory.isEmpty() && !item.categories.contains(rawCategory)) {
				continue;
			}
			if (item.getInternalCode().toLowerCase().contains(lower)
					|| item.getDescription().toLowerCase().contains(lower)) {
				result.add(item);
			}
		}
		return result;
	}

	public Alert findAlert(String internalCode) {
		return find(definitions.alerts, internalCode);
	}

	public Filter findFilter(String internalCode) {
		return find(definitions.filters, internalCode);
	}

	public Exchange findExchange(String internalCode) {
		return find(definitions.exchanges, internalCode);
	}

	private DisplayOnlyField findField(String internalCode) {
		return find(definitions.fields, internalCode);
	}

	private static <T extends Item> T find(List<T> items, String internalCode) {
		for (T item : items) {
			if (item.getInternalCode().equals(internalCode)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The opposite strategy: each alert becomes its opposite, keeping its quality, and each filter
	 * value follows the filter's flip rule. Everything else is copied.
	 */
	public AlertStrategy flip(AlertStrategy strategy) {
		AlertStrategy result = new AlertStrategy(strategy);
		result.alerts.clear();
		result.alertQualities.clear();
		for (Alert alert : strategy.getAlerts()) {
			Alert flipped = alert.flip.isEmpty() ? null : findAlert(alert.flip);
			if (null == flipped) {
				flipped = alert;
			}
			if (!result.alerts.contains(flipped)) {
				result.alerts.add(flipped);
			}
			String quality = strategy.getAlertQualities().get(alert);
			if (null != quality) {
				result.alertQualities.put(flipped, quality);
			}
		}
		flipFilters(strategy, result);
		return result;
	}

	public TopListStrategy flip(TopListStrategy strategy) {
		TopListStrategy result = new TopListStrategy(strategy);
		flipFilters(strategy, result);
		// The sort follows its filter: a negated or mirrored one turns over.
		String sort = strategy.getSort();
		Filter filter = sort.length() > 3 ? findFilter(sort.substring(3)) : null;
		if (null != filter) {
			boolean turns = "neg".equals(filter.flipKind) || "mirror100".equals(filter.flipKind);
			boolean biggest = sort.startsWith("Max") != turns;
			result.setSort((biggest ? "Max" : "Min") + flipTarget(filter).getInternalCode());
		}
		return result;
	}

	/**
	 * The filter a flip writes the values to: the one named by the filter's flip, or itself.
	 */
	private Filter flipTarget(Filter filter) {
		Filter other = filter.flip.isEmpty() ? null : findFilter(filter.flip);
		return null == other ? filter : other;
	}

	private void flipFilters(PrepairedStrategy from, PrepairedStrategy to) {
		to.minFilters.clear();
		to.maxFilters.clear();
		for (Map.Entry<Filter, String> entry : from.minFilters.entrySet()) {
			flipValue(entry.getKey(), entry.getValue(), true, to);
		}
		for (Map.Entry<Filter, String> entry : from.maxFilters.entrySet()) {
			flipValue(entry.getKey(), entry.getValue(), false, to);
		}
	}

	/**
	 * Example: "neg" turns MinUp5=2 into MaxDown5=-2; "mirror100" turns MinRD=95 into MaxRD=5.
	 */
	private void flipValue(Filter filter, String value, boolean isMin, PrepairedStrategy to) {
		Filter target = flipTarget(filter);
		boolean neg = "neg".equals(filter.flipKind);
		if (neg || "mirror100".equals(filter.flipKind)) {
			String newValue = value;
			Double number = parseDouble(value);
			if (null != number) {
				newValue = formatNumber(neg ? -number : 100 - number);
			}
			(isMin ? to.maxFilters : to.minFilters).put(target, newValue);
		} else {
			(isMin ? to.minFilters : to.maxFilters).put(target, value);
		}
	}

	private static Double parseDouble(String value) {
		try {
			return Double.valueOf(value.trim());
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/**
	 * Whole numbers without ".0", others as short as Java writes them.
	 */
	private static String formatNumber(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return new java.math.BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	/**
	 * Decodes a config string with this manager's definitions: an AlertStrategy for ALERTS, a
	 * TopListStrategy for TOP_LIST.
	 */
	PrepairedStrategy decode(String config, ConfigurationType type) {
		return decode(config, type, definitions);
	}

	private static PrepairedStrategy decode(String config, ConfigurationType type, Definitions d) {
		PrepairedStrategy result = type == ConfigurationType.ALERTS ? new AlertStrategy() : new TopListStrategy();
		result.originalConfigString = config;
		Map<Integer, IDisplayColumn> columns = new java.util.TreeMap<Integer, IDisplayColumn>();
		for (String pair : config.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String key = decodePart(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decodePart(pair.substring(equals + 1));
			if ("O".equals(key)) {
				decodeShortForm(value, result, d);
			} else if ("form".equals(key) || "col_ver".equals(key)) {
				// Markers of the long form; makeConfigString writes them again.
			} else if ("WN".equals(key)) {
				result.windowName = value;
			} else if ("sort".equals(key)) {
				result.sort = value;
			} else if (key.startsWith("Sh_") && null != find(d.alerts, key.substring(3))) {
				Alert alert = find(d.alerts, key.substring(3));
				if ("on".equals(value) && !result.alerts.contains(alert)) {
					result.alerts.add(alert);
				}
			} else if (key.startsWith("Q") && null != find(d.alerts, key.substring(1))) {
				if (!value.isEmpty()) {
					result.alertQualities.put(find(d.alerts, key.substring(1)), value);
				}
			} else if (key.startsWith("Min") && null != find(d.filters, key.substring(3))) {
				if (!value.isEmpty()) {
					result.minFilters.put(find(d.filters, key.substring(3)), value);
				}
			} else if (key.startsWith("Max") && null != find(d.filters, key.substring(3))) {
				if (!value.isEmpty()) {
					result.maxFilters.put(find(d.filters, key.substring(3)), value);
				}
			} else if (null != find(d.exchanges, key)) {
				if ("on".equals(value)) {
					result.exchanges.add(find(d.exchanges, key));
				}
			} else if (key.matches("show[0-9]+")) {
				if (!value.isEmpty()) {
					columns.put(Integer.valueOf(key.substring(4)), column(value, d));
				}
			} else if (!result.readOwnSetting(key, value)) {
				result.otherSettings.put(key, value);
			}
		}
		result.columns.addAll(columns.values());
		return result;
	}

	/**
	 * A filter or display-only field of that code; an unknown code is kept as a display-only field
	 * named by its code, so it survives a round trip.
	 */
	private static IDisplayColumn column(String code, Definitions d) {
		Filter filter = find(d.filters, code);
		if (null != filter) {
			return filter;
		}
		DisplayOnlyField field = find(d.fields, code);
		return null == field ? new DisplayOnlyField(code, code) : field;
	}

	/**
	 * "O=<alert bits>_<exchange bits>_0", in hex: each alert and exchange has its bit number.
	 */
	private static void decodeShortForm(String value, PrepairedStrategy result, Definitions d) {
		String[] parts = value.split("_");
		BigInteger alertBits = parseHex(parts[0]);
		for (Alert alert : d.alerts) {
			if (alert.bit >= 0 && alertBits.testBit(alert.bit) && !result.alerts.contains(alert)) {
				result.alerts.add(alert);
			}
		}
		if (parts.length > 1) {
			BigInteger exchangeBits = parseHex(parts[1]);
			for (Exchange exchange : d.exchanges) {
				if (exchange.bit >= 0 && exchangeBits.testBit(exchange.bit)) {
					result.exchanges.add(exchange);
				}
			}
		}
	}

	private static BigInteger parseHex(String hex) {
		try {
			return new BigInteger(hex, 16);
		} catch (NumberFormatException ex) {
			return BigInteger.ZERO;
		}
	}

	private static String decodePart(String part) {
		try {
			return URLDecoder.decode(part, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalArgumentException ex) {
			// A stray "%" is kept as it is.
			return part;
		}
	}

	static String encode(String part) {
		try {
			return URLEncoder.encode(part, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Reads the reply:
	 * <pre>
	 * &lt;CONFIG_DEFINITIONS&gt;
	 *   &lt;ALERTS&gt;&lt;ALERT CODE DESCRIPTION QUALITY_NAME CATEGORIES FLIP BIT/&gt;...&lt;/ALERTS&gt;
	 *   &lt;FILTERS&gt;&lt;FILTER CODE DESCRIPTION UNITS CATEGORIES FLIP FLIP_KIND/&gt;...&lt;/FILTERS&gt;
	 *   &lt;DISPLAY_ONLY_FIELDS&gt;&lt;FIELD CODE DESCRIPTION CATEGORIES/&gt;...&lt;/DISPLAY_ONLY_FIELDS&gt;
	 *   &lt;EXCHANGES&gt;&lt;EXCHANGE CODE DESCRIPTION BIT/&gt;...&lt;/EXCHANGES&gt;
	 *   &lt;CATEGORIES&gt;&lt;CATEGORY CODE KIND="alerts|filters|columns"/&gt;...&lt;/CATEGORIES&gt;
	 *   &lt;STRATEGIES&gt; FOLDER (NAME DESCRIPTION) holding FOLDERs and
	 *     STRATEGY (NAME DESCRIPTION ICON CONFIG TIME_FRAME AGE USER_MUST_MODIFY) &lt;/STRATEGIES&gt;
	 * &lt;/CONFIG_DEFINITIONS&gt;
	 * </pre>
	 * CATEGORIES holds raw category codes separated by spaces; BIT is the item's bit in the short
	 * form. A folder whose name holds "Recent Settings" gets the current settings first.
	 */
	private static Definitions parse(Element reply, ConfigurationType type, String config) {
		Definitions d = new Definitions();
		for (Element e : XmlHelper.getChildElements(XmlHelper.getChildElement(reply, "ALERTS"), "ALERT")) {
			d.alerts.add(categorize(new Alert(code(e), description(e),
					XmlHelper.getStringAttribute(e, "QUALITY_NAME", ""),
					XmlHelper.getStringAttribute(e, "FLIP", ""),
					XmlHelper.getIntAttribute(e, "BIT", -1)), e));
		}
		for (Element e : XmlHelper.getChildElements(XmlHelper.getChildElement(reply, "FILTERS"), "FILTER")) {
			d.filters.add(categorize(new Filter(code(e), description(e),
					XmlHelper.getStringAttribute(e, "UNITS", ""),
					XmlHelper.getStringAttribute(e, "FLIP", ""),
					XmlHelper.getStringAttribute(e, "FLIP_KIND", "")), e));
		}
		for (Element e : XmlHelper.getChildElements(XmlHelper.getChildElement(reply, "DISPLAY_ONLY_FIELDS"), "FIELD")) {
			d.fields.add(categorize(new DisplayOnlyField(code(e), description(e)), e));
		}
		for (Element e : XmlHelper.getChildElements(XmlHelper.getChildElement(reply, "EXCHANGES"), "EXCHANGE")) {
			d.exchanges.add(new Exchange(code(e), description(e), XmlHelper.getIntAttribute(e, "BIT", -1)));
		}
		for (Element e : XmlHelper.getChildElements(XmlHelper.getChildElement(reply, "CATEGORIES"), "CATEGORY")) {
			String kind = XmlHelper.getStringAttribute(e, "KIND", "");
			if ("alerts".equals(kind)) {
				d.categoriesAlerts.add(code(e));
			} else if ("filters".equals(kind)) {
				d.categoriesFilters.add(code(e));
			} else if ("columns".equals(kind)) {
				d.categoriesColumns.add(code(e));
			}
		}
		readFolder(XmlHelper.getChildElement(reply, "STRATEGIES"), d.tree, type, d);
		if (null != config) {
			// The current settings head the Recent Settings folder (or the tree), so the dialog can
			// show and reload them.
			d.currentSettings = decode(config, type, d);
			d.currentSettings.name = "Current Settings";
			d.currentSettings.description = d.currentSettings.windowName;
			StrategyElement folder = d.tree;
			for (StrategyElement child : d.tree.children) {
				if (child.isFolder() && child.getName().contains("Recent Settings")) {
					folder = child;
				}
			}
			folder.children.add(0, new StrategyElement("Current Settings", d.currentSettings.windowName, "*",
					d.currentSettings));
		}
		return d;
	}

	private static void readFolder(Element xml, StrategyElement folder, ConfigurationType type, Definitions d) {
		for (Element e : XmlHelper.getChildElements(xml)) {
			String name = XmlHelper.getStringAttribute(e, "NAME", "");
			String description = XmlHelper.getStringAttribute(e, "DESCRIPTION", "");
			if ("FOLDER".equals(e.getTagName())) {
				StrategyElement child = new StrategyElement(name, description, "", null);
				readFolder(e, child, type, d);
				folder.children.add(child);
			} else if ("STRATEGY".equals(e.getTagName())) {
				PrepairedStrategy strategy = decode(XmlHelper.getStringAttribute(e, "CONFIG", ""), type, d);
				strategy.name = name;
				strategy.description = description;
				strategy.timeFrame = XmlHelper.getIntAttribute(e, "TIME_FRAME", 0);
				strategy.userMustModify = XmlHelper.getBooleanAttribute(e, "USER_MUST_MODIFY", false);
				String age = XmlHelper.getStringAttribute(e, "AGE", "");
				strategy.age = age.isEmpty() ? null : Integer.valueOf(XmlHelper.getIntAttribute(e, "AGE", 0));
				folder.children.add(new StrategyElement(name, description,
						XmlHelper.getStringAttribute(e, "ICON", "*"), strategy));
			}
		}
	}

	private static <T extends Item> T categorize(T item, Element e) {
		for (String category : XmlHelper.getStringAttribute(e, "CATEGORIES", "").split(" ")) {
			if (!category.isEmpty()) {
				item.categories.add(category);
			}
		}
		return item;
	}

	private static String code(Element e) {
		return XmlHelper.getStringAttribute(e, "CODE", "");
	}

	private static String description(Element e) {
		return XmlHelper.getStringAttribute(e, "DESCRIPTION", "");
	}
}
