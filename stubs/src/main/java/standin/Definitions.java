package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in server (see StandInServer): the definition and data files in the data
 * directory (stubs/data): alert types, filters, display-only fields, exchanges, symbols with their
 * made-up market data, predefined strategies and config demo rules. Also decodes a config string
 * (short form "O=..." or long form "form=1&...") into what it asks for.
 *
 * <p>The short form "O=&lt;alerts&gt;_&lt;exchanges&gt;_0" holds two hex numbers: bit n of the
 * first (bit 0 = lowest bit of the last digit) is the alert whose {@link Alert#bit} is n, bit n of
 * the second the exchange whose {@link Exchange#bit} is n. The third part is always 0. Bits that no
 * alert or exchange has are unused and ignored. The rest of a config is key=value pairs joined by
 * "&amp;", URL encoded: "Sh_&lt;alert&gt;=on", "Q&lt;alert&gt;=&lt;min quality&gt;",
 * "Min&lt;filter&gt;=", "Max&lt;filter&gt;=", "&lt;exchange code&gt;=on", "WN=&lt;window name&gt;",
 * "show&lt;i&gt;=&lt;column&gt;", "sort=Max&lt;filter&gt;|Min&lt;filter&gt;", "count=&lt;rows&gt;",
 * "hist=1", "exact_time=&lt;seconds&gt;", "SL=&lt;list ids&gt;" (ids joined by "a" or "o", a
 * leading "X" = exclude those lists). Other keys are kept as they are.
 *
 * <p>Immutable once loaded; thread-safe.
 */
public final class Definitions {

    /** An alert type (alerts.tsv). */
    public static final class Alert {
        /** Position in the O= mask. */
        public final int bit;
        /** Internal code, e.g. "NHP"; used as "Sh_NHP=on", "QNHP=", and as the TYPE of alert rows. */
        public final String code;
        /** "+" bullish, "-" bearish, "" neutral. */
        public final String direction;
        public final String description;
        /** Name of the quality filter ("Q&lt;code&gt;="), "" when the alert has none. */
        public final String qualityName;
        /** Format of the quality (as ColumnInfo FORMAT), "" when none. */
        public final String qualityFormat;
        /** Code of the opposite alert (bullish &lt;-&gt; bearish), "" when none. */
        public final String flip;
        public final String category;
        /** How MarketHandler generates it, e.g. "high:60", "above:sma200", "run:60:0.4". */
        public final String rule;

        Alert(String[] f) {
            bit = Integer.parseInt(f[0]);
            code = f[1];
            direction = f[2];
            description = f[3];
            qualityName = f[4];
            qualityFormat = f[5];
            flip = f[6];
            category = f[7];
            rule = f[8];
        }

        /** "bullish", "bearish" or "neutral". */
        public String colorClass() {
            return "+".equals(direction) ? "bullish" : "-".equals(direction) ? "bearish" : "neutral";
        }
    }

    /** A filter (filters.tsv); also a column and a top list sort. */
    public static final class Filter {
        public final String code;
        public final String description;
        public final String units;
        /** As ColumnInfo FORMAT: "p" price, a digit count, ... */
        public final String format;
        public final String category;
        /** The filter a flipped strategy uses instead (often itself). */
        public final String flip;
        /** "neg" (min' = -max), "mirror100" (min' = 100 - max) or "same". */
        public final String flipKind;

        Filter(String[] f) {
            code = f[0];
            description = f[1];
            units = f[2];
            format = f[3];
            category = f[4];
            flip = f[5];
            flipKind = f[6];
        }
    }

    /** A display-only column (display.tsv), e.g. D_Symbol. */
    public static final class DisplayField {
        public final String code;
        public final String description;
        public final String format;
        /** As ColumnInfo GRAPHICS ("Exch" for D_Exch), usually "". */
        public final String graphics;

        DisplayField(String[] f) {
            code = f[0];
            description = f[1];
            format = f[2];
            graphics = f[3];
        }
    }

    /** An exchange (exchanges.tsv). */
    public static final class Exchange {
        /** Position in the second part of the O= short form. */
        public final int bit;
        /** Config key ("X_NYSE=on", "XN=on"); also the EXCHANGE value of rows. */
        public final String code;
        /** A short name, e.g. "NYSE". */
        public final String shortName;
        public final String description;

        Exchange(String[] f) {
            bit = Integer.parseInt(f[0]);
            code = f[1];
            shortName = f[2];
            description = f[3];
        }
    }

    /** A symbol with its made-up data of the previous day (symbols.tsv). */
    public static final class Symbol {
        public final String symbol;
        /** Exchange code, see {@link Exchange#code}. */
        public final String exchange;
        public final String name;
        public final String sector;
        public final String subSector;
        public final String industry;
        public final String industryGroup;
        public final double prevClose;
        public final double prevHigh;
        public final double prevLow;
        public final long avgVolume;
        /** Typical daily move in percent; scales the price walk. */
        public final double volatilityPct;
        public final double high52w;
        public final double low52w;
        public final double highLife;
        public final double lowLife;
        public final double high20d;
        public final double low20d;
        public final double sma20;
        public final double sma50;
        public final double sma200;
        public final int spreadCents;
        /** Seed of this symbol's price walk. */
        public final long seed;
        /** Today's volume as a multiple of the average (1 when not given); above 1 for a stock in play. */
        public final double relVolume;
        /** Today's steady move in percent over the day (0 when not given). */
        public final double trendPct;
        /** Half the size in percent of the swings, up and down, of a stock in play (0 when not given). */
        public final double swingPct;

        Symbol(String[] f) {
            symbol = f[0];
            exchange = f[1];
            name = f[2];
            sector = f[3];
            subSector = f[4];
            industry = f[5];
            industryGroup = f[6];
            prevClose = Double.parseDouble(f[7]);
            prevHigh = Double.parseDouble(f[8]);
            prevLow = Double.parseDouble(f[9]);
            avgVolume = Long.parseLong(f[10]);
            volatilityPct = Double.parseDouble(f[11]);
            high52w = Double.parseDouble(f[12]);
            low52w = Double.parseDouble(f[13]);
            highLife = Double.parseDouble(f[14]);
            lowLife = Double.parseDouble(f[15]);
            high20d = Double.parseDouble(f[16]);
            low20d = Double.parseDouble(f[17]);
            sma20 = Double.parseDouble(f[18]);
            sma50 = Double.parseDouble(f[19]);
            sma200 = Double.parseDouble(f[20]);
            spreadCents = Integer.parseInt(f[21]);
            seed = Long.parseLong(f[22]);
            relVolume = f[23].isEmpty() ? 1 : Double.parseDouble(f[23]);
            trendPct = f[24].isEmpty() ? 0 : Double.parseDouble(f[24]);
            swingPct = f[25].isEmpty() ? 0 : Double.parseDouble(f[25]);
        }
    }

    /** A node of the predefined strategy tree: a folder (config null) or a strategy. */
    public static final class Strategy {
        public final String name;
        /** Icon name: "folder", "bull", "bear", "neutral", "modify" (neutral, to be changed before use), "toplist". */
        public final String icon;
        public final String description;
        /** The strategy's config string; null for a folder. */
        public final String config;
        /** Bits: 1 long term, 2 swing, 4 intraday; 0 when not given. */
        public final int timeFrame;
        /** Children of a folder, in file order; empty for a strategy. */
        public final List<Strategy> children = new ArrayList<>();

        Strategy(String name, String icon, String description, String config, int timeFrame) {
            this.name = name;
            this.icon = icon;
            this.description = description;
            this.config = config;
            this.timeFrame = timeFrame;
        }

        public boolean isFolder() {
            return null == config;
        }
    }

    /** A config demo rule (config_demo.tsv): the words for one filter's min/max. */
    public static final class DemoRule {
        public final String code;
        /** "only +" for filters without negative values, else "+/-". */
        public final String type;
        public final boolean noDecimal;
        /** The templates by attribute name: x, p, pp, z, m, mm, gt, lt (all present, maybe ""). */
        public final Map<String, String> templates;

        DemoRule(String[] f) {
            code = f[0];
            type = f[1];
            noDecimal = "1".equals(f[2]);
            Map<String, String> t = new LinkedHashMap<>();
            String[] names = { "x", "p", "pp", "z", "m", "mm", "gt", "lt" };
            for (int i = 0; i < names.length; i++)
                t.put(names[i], f[3 + i]);
            templates = Collections.unmodifiableMap(t);
        }
    }

    /** What a config string asks for; see {@link Definitions#decode(String)}. */
    public static final class Config {
        /** The chosen alerts, in list order. */
        public final List<Alert> alerts = new ArrayList<>();
        /** Minimum quality text by alert code ("Q&lt;code&gt;="). */
        public final Map<String, String> qualities = new TreeMap<>();
        /** Lower bounds by filter code (text as given; {@link #min(String)} parses). */
        public final Map<String, String> min = new TreeMap<>();
        /** Upper bounds by filter code. */
        public final Map<String, String> max = new TreeMap<>();
        /** The chosen exchanges; empty = every exchange. */
        public final List<Exchange> exchanges = new ArrayList<>();
        /**
         * Column codes in show&lt;i&gt; order: filters, display fields and codes that only the
         * client knows (kept for the short form).
         */
        public final List<String> columns = new ArrayList<>();
        /** The window name (WN), "" when none. */
        public String windowName = "";
        /** The sort filter code (from sort=Max&lt;code&gt; / Min&lt;code&gt;), null when none. */
        public String sortBy;
        /** True for sort=Max... (biggest first). */
        public boolean sortDescending = true;
        /** count=, the number of top list rows; 0 when not given. */
        public int count;
        /** hist=1: a top list as it was at {@link #exactTime}. */
        public boolean history;
        /** exact_time= in seconds since 1970; 0 when not given. */
        public long exactTime;
        /** omh=1: include outside market hours. */
        public boolean outsideMarketHours;
        /** Symbol list ids from SL=, in order. */
        public final List<String> symbolLists = new ArrayList<>();
        /** True when SL= starts with "X": symbols in those lists are left out. */
        public boolean excludeSymbolLists;
        /** The SL= text as given, "" when none. */
        public String symbolListText = "";
        /** The symbols of those lists, set by who knows the user's lists; null when not set. */
        public Set<String> listedSymbols;
        /** Keys this decoder does not use (colours, col_ver, ...), kept in order. */
        public final Map<String, String> other = new LinkedHashMap<>();

        /** The lower bound of a filter, null when none or not a number. */
        public Double min(String filter) {
            return number(min.get(filter));
        }

        /** The upper bound of a filter, null when none or not a number. */
        public Double max(String filter) {
            return number(max.get(filter));
        }

        /** The minimum quality of an alert, null when none or not a number. */
        public Double quality(String alert) {
            return number(qualities.get(alert));
        }

        /** True when the exchange passes this config's exchange choice. */
        public boolean exchangeAllowed(String exchangeCode) {
            if (exchanges.isEmpty())
                return true;
            for (Exchange e : exchanges)
                if (e.code.equals(exchangeCode))
                    return true;
            return false;
        }

        private static Double number(String s) {
            if (null == s || s.isEmpty())
                return null;
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private final List<Alert> alerts = new ArrayList<>();
    private final Map<String, Alert> alertsByCode = new HashMap<>();
    private final List<Filter> filters = new ArrayList<>();
    private final Map<String, Filter> filtersByCode = new HashMap<>();
    private final List<DisplayField> displayFields = new ArrayList<>();
    private final Map<String, DisplayField> displayByCode = new HashMap<>();
    private final List<Exchange> exchanges = new ArrayList<>();
    private final Map<String, Exchange> exchangesByCode = new HashMap<>();
    private final List<Symbol> symbols = new ArrayList<>();
    private final Map<String, Symbol> symbolsByName = new HashMap<>();
    private final List<Strategy> alertStrategies;
    private final List<Strategy> topListStrategies;
    private final List<DemoRule> demoRules = new ArrayList<>();

    private static final Map<Path, Definitions> LOADED = new HashMap<>();

    /** The definitions in this data directory, read once per directory. */
    public static synchronized Definitions load(Path dataDir) throws IOException {
        Path key = dataDir.toAbsolutePath().normalize();
        Definitions result = LOADED.get(key);
        if (null == result) {
            result = new Definitions(key);
            LOADED.put(key, result);
        }
        return result;
    }

    private Definitions(Path dir) throws IOException {
        for (String[] f : read(dir.resolve("alerts.tsv"), 9)) {
            Alert a = new Alert(f);
            alerts.add(a);
            alertsByCode.put(a.code, a);
        }
        alerts.sort((a, b) -> Integer.compare(a.bit, b.bit));
        for (String[] f : read(dir.resolve("filters.tsv"), 7)) {
            Filter x = new Filter(f);
            filters.add(x);
            filtersByCode.put(x.code, x);
        }
        for (String[] f : read(dir.resolve("display.tsv"), 4)) {
            DisplayField x = new DisplayField(f);
            displayFields.add(x);
            displayByCode.put(x.code, x);
        }
        for (String[] f : read(dir.resolve("exchanges.tsv"), 4)) {
            Exchange x = new Exchange(f);
            exchanges.add(x);
            exchangesByCode.put(x.code, x);
        }
        for (String[] f : read(dir.resolve("symbols.tsv"), 26)) {
            Symbol x = new Symbol(f);
            symbols.add(x);
            symbolsByName.put(x.symbol, x);
        }
        alertStrategies = readTree(dir.resolve("strategies_alerts.tsv"));
        topListStrategies = readTree(dir.resolve("strategies_toplist.tsv"));
        for (String[] f : read(dir.resolve("config_demo.tsv"), 11))
            demoRules.add(new DemoRule(f));
    }

    /** Non-comment, non-empty lines split at tabs, padded with "" to at least n fields. */
    private static List<String[]> read(Path file, int n) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t", -1);
            if (f.length < n) {
                String[] padded = new String[n];
                for (int i = 0; i < n; i++)
                    padded[i] = i < f.length ? f[i] : "";
                f = padded;
            }
            result.add(f);
        }
        return result;
    }

    private static List<Strategy> readTree(Path file) throws IOException {
        List<Strategy> roots = new ArrayList<>();
        List<Strategy> path = new ArrayList<>();
        for (String[] f : read(file, 7)) {
            int depth = Integer.parseInt(f[0]);
            Strategy s = new Strategy(f[2], f[3], f[4], "F".equals(f[1]) ? null : f[5],
                f[6].isEmpty() ? 0 : Integer.parseInt(f[6]));
            while (path.size() > depth)
                path.remove(path.size() - 1);
            if (path.isEmpty())
                roots.add(s);
            else
                path.get(path.size() - 1).children.add(s);
            path.add(s);
        }
        return Collections.unmodifiableList(roots);
    }

    /** Every alert type, by ascending {@link Alert#bit}. */
    public List<Alert> alerts() {
        return Collections.unmodifiableList(alerts);
    }

    /** The alert type with this code, or null. */
    public Alert alert(String code) {
        return alertsByCode.get(code);
    }

    /** Every filter, in file order. */
    public List<Filter> filters() {
        return Collections.unmodifiableList(filters);
    }

    /** The filter with this code, or null. */
    public Filter filter(String code) {
        return filtersByCode.get(code);
    }

    /** Every display-only field, in file order. */
    public List<DisplayField> displayFields() {
        return Collections.unmodifiableList(displayFields);
    }

    /** The display-only field with this code, or null. */
    public DisplayField displayField(String code) {
        return displayByCode.get(code);
    }

    /** Every exchange, by ascending {@link Exchange#bit}. */
    public List<Exchange> exchanges() {
        return Collections.unmodifiableList(exchanges);
    }

    /** The exchange with this code (e.g. "X_NYSE"), or null. */
    public Exchange exchange(String code) {
        return exchangesByCode.get(code);
    }

    /** Every symbol, in file order. */
    public List<Symbol> symbols() {
        return Collections.unmodifiableList(symbols);
    }

    /** The symbol with this name, or null. */
    public Symbol symbol(String symbol) {
        return symbolsByName.get(symbol);
    }

    /** The predefined strategy tree's top level for "alerts" or "toplist". */
    public List<Strategy> strategies(String type) {
        return "toplist".equals(type) ? topListStrategies : alertStrategies;
    }

    /** The config demo rules, in file order. */
    public List<DemoRule> demoRules() {
        return Collections.unmodifiableList(demoRules);
    }

    /** Decodes a config string (short or long form); unknown alert, filter and column codes are dropped. */
    public Config decode(String config) {
        Config result = new Config();
        Set<Alert> chosen = new LinkedHashSet<>();
        Set<Exchange> chosenExchanges = new LinkedHashSet<>();
        Map<Integer, String> columns = new TreeMap<>();
        for (String pair : null == config ? new String[0] : config.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            if ("O".equals(key)) {
                String[] parts = value.split("_");
                BigInteger bits = hex(parts[0]);
                for (Alert a : alerts)
                    if (bits.testBit(a.bit))
                        chosen.add(a);
                if (parts.length > 1) {
                    BigInteger x = hex(parts[1]);
                    for (Exchange e : exchanges)
                        if (x.testBit(e.bit))
                            chosenExchanges.add(e);
                }
            } else if ("form".equals(key)) {
                // The long form's marker.
            } else if ("WN".equals(key)) {
                result.windowName = value;
            } else if ("sort".equals(key)) {
                if (value.length() > 3 && null != filter(value.substring(3))) {
                    result.sortBy = value.substring(3);
                    result.sortDescending = !value.startsWith("Min");
                }
            } else if ("count".equals(key)) {
                try {
                    result.count = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    result.count = 0;
                }
            } else if ("hist".equals(key)) {
                result.history = "1".equals(value);
            } else if ("exact_time".equals(key)) {
                try {
                    result.exactTime = (long) Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    result.exactTime = 0;
                }
            } else if ("omh".equals(key)) {
                result.outsideMarketHours = "1".equals(value);
            } else if ("SL".equals(key)) {
                result.symbolListText = value;
                String ids = value;
                if (ids.startsWith("X")) {
                    result.excludeSymbolLists = true;
                    ids = ids.substring(1);
                }
                for (String id : ids.split("[ao]"))
                    if (!id.isEmpty())
                        result.symbolLists.add(id);
            } else if (key.startsWith("Sh_") && null != alert(key.substring(3))) {
                if ("on".equals(value))
                    chosen.add(alert(key.substring(3)));
            } else if (key.startsWith("Q") && null != alert(key.substring(1))) {
                if (!value.isEmpty())
                    result.qualities.put(key.substring(1), value);
            } else if (key.startsWith("Min") && null != filter(key.substring(3))) {
                if (!value.isEmpty())
                    result.min.put(key.substring(3), value);
            } else if (key.startsWith("Max") && null != filter(key.substring(3))) {
                if (!value.isEmpty())
                    result.max.put(key.substring(3), value);
            } else if (null != exchange(key)) {
                if ("on".equals(value))
                    chosenExchanges.add(exchange(key));
            } else if (key.matches("show[0-9]+")) {
                if (!value.isEmpty())
                    columns.put(Integer.valueOf(key.substring(4)), value);
            } else {
                result.other.put(key, value);
            }
        }
        for (Alert a : alerts)
            if (chosen.contains(a))
                result.alerts.add(a);
        for (Exchange e : exchanges)
            if (chosenExchanges.contains(e))
                result.exchanges.add(e);
        result.columns.addAll(columns.values());
        return result;
    }

    /**
     * The short form of an alert config: "O=&lt;alerts&gt;_&lt;exchanges&gt;_0", then the
     * qualities, the Max/Min filters (sorted by key), WN, SL, the columns and the other keys.
     */
    public String shortForm(Config c) {
        BigInteger a = BigInteger.ZERO;
        for (Alert x : c.alerts)
            a = a.setBit(x.bit);
        BigInteger e = BigInteger.ZERO;
        for (Exchange x : c.exchanges)
            e = e.setBit(x.bit);
        StringBuilder b = new StringBuilder("O=");
        b.append(a.toString(16).toUpperCase()).append('_').append(e.toString(16).toUpperCase()).append("_0");
        for (Map.Entry<String, String> q : c.qualities.entrySet())
            pair(b, "Q" + q.getKey(), q.getValue());
        Map<String, String> bounds = new TreeMap<>();
        for (Map.Entry<String, String> m : c.min.entrySet())
            bounds.put("Min" + m.getKey(), m.getValue());
        for (Map.Entry<String, String> m : c.max.entrySet())
            bounds.put("Max" + m.getKey(), m.getValue());
        for (Map.Entry<String, String> m : bounds.entrySet())
            pair(b, m.getKey(), m.getValue());
        pair(b, "WN", c.windowName);
        if (!c.symbolListText.isEmpty())
            pair(b, "SL", c.symbolListText);
        for (int i = 0; i < c.columns.size(); i++)
            pair(b, "show" + i, c.columns.get(i));
        for (Map.Entry<String, String> o : c.other.entrySet())
            pair(b, o.getKey(), o.getValue());
        return b.toString();
    }

    private static void pair(StringBuilder b, String key, String value) {
        b.append('&').append(urlEncode(key)).append('=').append(urlEncode(value));
    }

    private static BigInteger hex(String s) {
        try {
            return s.isEmpty() ? BigInteger.ZERO : new BigInteger(s, 16);
        } catch (NumberFormatException e) {
            return BigInteger.ZERO;
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
