package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in server (see StandInServer): the market side. Streamed alerts
 * (set_config_info, get_alerts, remove_config_info), history, top lists (top_list_listen,
 * top_list_start, top_list_stop) and OddsMaker back-tests (oddsmaker_listen,
 * oddsmaker_new_request, oddsmaker_cancel_request), all computed from the made-up walk of
 * Market: alerts are the walk's events of the requested types that pass the requested filters,
 * a top list filters and sorts the symbols' values, and OddsMaker trades enter on the entry
 * alerts and leave by the request's stop, target, exit condition or timeout.
 *
 * <p>The walk ticks every second; alerts found since 30 minutes before the start are kept for
 * the alert windows and history. History older than that (back to Market.historyStart) is
 * scanned from the same walk an hour at a time when a request first reaches that hour, then
 * kept. An alert's id is made from its time, symbol and type, so ids grow with time and the
 * same alert has the same id wherever it is found.
 */
public class MarketHandler implements Handler {
    /** How far before the start the alert scan begins, in seconds. */
    private static final int HISTORY_BEFORE_START = 1800;
    /** Published alerts kept at most. */
    private static final int MAX_EVENTS = 200000;
    /** The length in seconds of a span of past alerts scanned at once for history. */
    private static final int SPAN = 3600;
    /** A get_alerts poll with nothing to send is answered after this long. */
    private static final long POLL_MILLIS = 6000;
    /** A new alert window gets the matching alerts of this many seconds as history. */
    private static final int NEW_WINDOW_HISTORY = 900;
    /** Top lists in real time are sent again this often, in seconds. */
    private static final int TOP_LIST_SECONDS = 2;

    private final Definitions definitions;
    private final Market market;
    /** Holds the users' symbol lists, which a config's SL= names by id. */
    private final CoreHandler core;
    /** Guards today, scanner, events, liveFrom and lastId. */
    private final Object lock = new Object();
    private Market.Day today;
    private Market.Scanner scanner;
    private final List<Market.Event> events = new ArrayList<>();
    /** Seconds since 1970 from which events holds every alert found. */
    private long liveFrom;
    private long lastId;
    /** Spans of past alerts (older than liveFrom) by their first second; guards itself. */
    private final Map<Long, Span> past = new HashMap<>();
    private long ticks;
    private final Map<Channel, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "stand-in market");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "stand-in oddsmaker");
        thread.setDaemon(true);
        return thread;
    });

    /** One connection's windows and channels. */
    private static final class Session {
        final Map<String, AlertWindow> alertWindows = new LinkedHashMap<>();
        /** A get_alerts request waiting for alerts: its id and when to give up, else 0. */
        int pollId;
        long pollDeadline;
        boolean polling;
        Integer topListListen;
        final Map<String, TopListWindow> topLists = new LinkedHashMap<>();
        Integer oddsMakerListen;
        final Map<String, OddsMakerJob> oddsMakers = new ConcurrentHashMap<>();
    }

    private static final class AlertWindow {
        final String id;
        final Definitions.Config config;
        final List<String> columns;
        /** The next event id to look at. */
        long cursor;
        /** The first event id after the window started; those before it are sent as HISTORICAL. */
        long live;

        AlertWindow(final String id, final Definitions.Config config, final List<String> columns) {
            this.id = id;
            this.config = config;
            this.columns = columns;
        }
    }

    private static final class TopListWindow {
        final String id;
        final Definitions.Config config;
        final List<String> columns;

        TopListWindow(final String id, final Definitions.Config config, final List<String> columns) {
            this.id = id;
            this.config = config;
            this.columns = columns;
        }
    }

    private static final class OddsMakerJob {
        volatile boolean cancelled;
    }

    /**
     * The alerts found in the seconds [start, end) of one day, by type (the types scanned so far),
     * each oldest first.
     */
    private static final class Span {
        final long start;
        final long end;
        final Map<Definitions.Alert, List<Market.Event>> byType = new HashMap<>();

        Span(final long start, final long end) {
            this.start = start;
            this.end = end;
        }
    }

    public MarketHandler(final Path dataDir, final CoreHandler core) throws IOException {
        this.core = core;
        definitions = Definitions.load(dataDir);
        market = new Market(definitions);
        ticker.scheduleWithFixedDelay(this::tick, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public boolean handle(final String command, final Map<String, String> request, final int id,
        final Channel channel) throws Exception {
        switch (command) {
            case "set_config_info":
                setConfigInfo(request, id, channel);
                return true;
            case "get_alerts":
                synchronized (lock) {
                    final Session session = session(channel);
                    session.pollId = id;
                    session.pollDeadline = System.currentTimeMillis() + POLL_MILLIS;
                    session.polling = true;
                }
                deliver(channel);
                return true;
            case "remove_config_info":
                synchronized (lock) {
                    session(channel).alertWindows.remove(request.getOrDefault("window_id", ""));
                }
                reply(channel, id, "<API></API>");
                return true;
            case "history":
                // Off the connection's thread: scanning the past may take a while.
                workers.execute(() -> {
                    try {
                        reply(channel, id, history(request, channel));
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                        reply(channel, id, "");
                    }
                });
                return true;
            case "top_list_listen":
                synchronized (lock) {
                    session(channel).topListListen = id;
                }
                return true;
            case "top_list_start":
                topListStart(request, id, channel);
                return true;
            case "top_list_stop":
                synchronized (lock) {
                    session(channel).topLists.remove(request.getOrDefault("window_id", ""));
                }
                reply(channel, id, "<API></API>");
                return true;
            case "oddsmaker_listen":
                synchronized (lock) {
                    session(channel).oddsMakerListen = id;
                }
                return true;
            case "oddsmaker_new_request":
                oddsMakerStart(request, id, channel);
                return true;
            case "oddsmaker_cancel_request": {
                final OddsMakerJob job = session(channel).oddsMakers.remove(request.getOrDefault("window_id", ""));
                if (null != job)
                    job.cancelled = true;
                reply(channel, id, "<API></API>");
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void closed(final Channel channel) {
        final Session session = sessions.remove(channel);
        if (null != session)
            for (final OddsMakerJob job : session.oddsMakers.values())
                job.cancelled = true;
    }

    private Session session(final Channel channel) {
        return sessions.computeIfAbsent(channel, c -> new Session());
    }

    private static void reply(final Channel channel, final int id, final String body) {
        if (id != 0)
            channel.send(id, body);
    }

    // ---------------------------------------------------------------- the walk

    /** Brings today's walk and the alert scan up to now; called every second. */
    private void tick() {
        try {
            final List<Market.Event> found = new ArrayList<>();
            synchronized (lock) {
                advance(found);
                ticks++;
            }
            for (final Channel channel : sessions.keySet())
                if (channel.isOpen())
                    deliver(channel);
                else
                    closed(channel);
            if (ticks % TOP_LIST_SECONDS == 0)
                for (final Map.Entry<Channel, Session> entry : sessions.entrySet())
                    for (final TopListWindow window : topListsOf(entry.getValue()))
                        if (!window.config.history)
                            sendTopListData(entry.getKey(), entry.getValue(), window);
        } catch (final RuntimeException e) {
            e.printStackTrace();
        }
    }

    private List<TopListWindow> topListsOf(final Session session) {
        synchronized (lock) {
            return new ArrayList<>(session.topLists.values());
        }
    }

    /** Call holding lock. */
    private void advance(final List<Market.Event> found) {
        final long now = System.currentTimeMillis() / 1000;
        final long day = Market.dayOf(now);
        if (null == today || today.epochDay != day) {
            today = market.day(day, now);
            scanner = market.new Scanner(today, definitions.alerts());
            scanner.skipTo((int) Math.max(1, now - today.start - HISTORY_BEFORE_START));
            liveFrom = today.start + scanner.next();
        }
        final int end = (int) Math.min(Market.DAY, now - today.start + 1);
        today.generateTo(end);
        scanner.scanTo(end, found);
        for (final Market.Event event : found)
            event.id = id(event);
        found.sort(Comparator.comparingLong(e -> e.id));
        for (final Market.Event event : found) {
            lastId = event.id;
            events.add(event);
        }
        if (events.size() > MAX_EVENTS) {
            events.subList(0, events.size() - MAX_EVENTS).clear();
            liveFrom = Math.max(liveFrom, events.get(0).time() + 1);
        }
    }

    /** An alert's id: its time, then its symbol and its type's bit. */
    private static long id(final Market.Event event) {
        return event.time() * 100000 + event.symbol * 1000 + event.alert.bit;
    }

    /** Today's walk, brought up to now. */
    private Market.Day today() {
        synchronized (lock) {
            advance(new ArrayList<>());
            return today;
        }
    }

    // ---------------------------------------------------------------- alerts

    private void setConfigInfo(final Map<String, String> request, final int id, final Channel channel) {
        final String windowId = request.getOrDefault("window_id", "");
        final Definitions.Config config = decode(request.getOrDefault("long_form", ""), channel);
        final List<String> columns = known(config.columns);
        if (columns.isEmpty())
            Collections.addAll(columns, "D_Time", "D_Symbol", "D_Type", "D_Desc", "Price");
        final AlertWindow window = new AlertWindow(windowId, config, columns);
        synchronized (lock) {
            advance(new ArrayList<>());
            window.cursor = window.live = lastId + 1;
            final long since = System.currentTimeMillis() / 1000 - NEW_WINDOW_HISTORY;
            if (!"1".equals(request.get("skip_history")))
                for (int i = events.size() - 1; i >= 0 && events.get(i).time() >= since; i--)
                    window.cursor = events.get(i).id;
            session(channel).alertWindows.put(windowId, window);
        }
        final StringBuilder xml = new StringBuilder("<API><STATUS");
        attribute(xml, "WINDOW_ID", windowId);
        attribute(xml, "SHORT_FORM", definitions.shortForm(config));
        attribute(xml, "WINDOW_NAME", config.windowName);
        xml.append("><COLUMNS>");
        columns(xml, columns);
        xml.append("</COLUMNS></STATUS></API>");
        reply(channel, id, xml.toString());
        deliver(channel);
    }

    /**
     * Answers the channel's waiting get_alerts when one of its windows has new alerts, or when
     * the poll's time is up.
     */
    private void deliver(final Channel channel) {
        final Session session = sessions.get(channel);
        if (null == session)
            return;
        final StringBuilder xml = new StringBuilder();
        final int pollId;
        synchronized (lock) {
            if (!session.polling)
                return;
            boolean any = false;
            for (final AlertWindow window : session.alertWindows.values()) {
                final List<Market.Event> rows = new ArrayList<>();
                final int from = indexOf(window.cursor);
                for (int i = from; i < events.size(); i++)
                    if (matches(events.get(i), window.config))
                        rows.add(events.get(i));
                window.cursor = lastId + 1;
                if (rows.isEmpty())
                    continue;
                any = true;
                xml.append("<DATA");
                attribute(xml, "ID", window.id);
                xml.append('>');
                // Newest first, as in history.
                for (int i = rows.size() - 1; i >= 0; i--)
                    alertRow(xml, "ALERT", rows.get(i), window.columns, rows.get(i).id < window.live);
                xml.append("</DATA>");
            }
            if (!any && System.currentTimeMillis() < session.pollDeadline)
                return;
            session.polling = false;
            pollId = session.pollId;
        }
        reply(channel, pollId, "<API><RESTART LAST_ID=\"" + lastId + "\"/>" + xml + "</API>");
    }

    /** Index in events of the first event with at least this id. */
    private int indexOf(final long id) {
        int low = 0;
        int high = events.size();
        while (low < high) {
            final int middle = (low + high) >>> 1;
            if (events.get(middle).id < id)
                low = middle + 1;
            else
                high = middle;
        }
        return low;
    }

    /** Decodes a config; the symbols of its SL= lists are those of the channel's user. */
    private Definitions.Config decode(final String text, final Channel channel) {
        final Definitions.Config config = definitions.decode(text);
        if (!config.symbolLists.isEmpty())
            config.listedSymbols = core.listedSymbols(channel, config.symbolLists);
        return config;
    }

    /** True when the event is of one of the config's alert types and passes its filters. */
    private boolean matches(final Market.Event event, final Definitions.Config config) {
        if (!config.alerts.contains(event.alert))
            return false;
        final Double quality = config.quality(event.alert.code);
        if (null != quality && (null == event.quality || event.quality < quality))
            return false;
        return passes(event.day, event.symbol, event.t, config);
    }

    /**
     * True when the symbol passes the config's exchanges, symbol lists and Min/Max filters at
     * second t. A Min above its Max asks for a value outside the range: at least Min or at most Max.
     */
    private boolean passes(final Market.Day day, final int symbol, final int t, final Definitions.Config config) {
        if (!config.exchangeAllowed(market.symbols.get(symbol).exchange))
            return false;
        if (null != config.listedSymbols
            && config.listedSymbols.contains(market.symbols.get(symbol).symbol) == config.excludeSymbolLists)
            return false;
        for (final String code : config.min.keySet()) {
            final Double min = config.min(code);
            final Double max = config.max(code);
            final Double value = day.value(code, symbol, t);
            if (null != min && (null == value || value < min && (null == max || max >= min || value > max)))
                return false;
        }
        for (final String code : config.max.keySet()) {
            final Double min = config.min(code);
            final Double max = config.max(code);
            final Double value = day.value(code, symbol, t);
            if (null != max && (null == value || value > max && (null == min || min <= max || value < min)))
                return false;
        }
        return true;
    }

    private void alertRow(final StringBuilder xml, final String element, final Market.Event event,
        final List<String> columns, final boolean historical) {
        final Definitions.Symbol symbol = market.symbols.get(event.symbol);
        xml.append('<').append(element);
        attribute(xml, "SYMBOL", symbol.symbol);
        attribute(xml, "TIME", Long.toString(event.time()));
        attribute(xml, "TYPE", event.alert.code);
        attribute(xml, "DESCRIPTION", event.description);
        attribute(xml, "EXCHANGE", symbol.exchange);
        attribute(xml, "ID", Long.toString(event.id));
        attribute(xml, "PRICE", number(event.price));
        if (null != event.quality)
            attribute(xml, "QUALITY", number(event.quality));
        if (historical)
            attribute(xml, "HISTORICAL", "1");
        for (final String code : columns) {
            final String value;
            switch (code) {
                case "D_Time": value = Long.toString(event.time()); break;
                case "D_Type": value = event.alert.code; break;
                case "D_Desc": value = event.description; break;
                case "D_Quality": value = null == event.quality ? "" : number(event.quality); break;
                default: value = cell(event.day, event.symbol, event.t, code); break;
            }
            attribute(xml, "c_" + code, value);
        }
        xml.append("/>");
    }

    /** A column's text for one symbol at second t ("" when it has none). */
    private String cell(final Market.Day day, final int symbol, final int t, final String code) {
        final String text = day.text(code, symbol);
        if (null != text)
            return text;
        final Double value = day.value(code, symbol, t);
        return null == value ? "" : number(value);
    }

    /**
     * The codes of a config's columns that the stand-in knows, filters and display fields; one
     * that only the client knows (the Multi-Strategy window's StrategyName) it neither describes
     * nor fills.
     */
    private List<String> known(final List<String> codes) {
        final List<String> result = new ArrayList<>();
        for (final String code : codes)
            if (null != definitions.filter(code) || null != definitions.displayField(code))
                result.add(code);
        return result;
    }

    private void columns(final StringBuilder xml, final List<String> columns) {
        for (final String code : columns) {
            final Definitions.Filter filter = definitions.filter(code);
            final Definitions.DisplayField field = definitions.displayField(code);
            xml.append("<c_").append(code);
            attribute(xml, "CODE", code);
            if (null != filter) {
                attribute(xml, "DESCRIPTION", filter.description);
                attribute(xml, "UNITS", filter.units);
                attribute(xml, "FORMAT", filter.format);
            } else if (null != field) {
                attribute(xml, "DESCRIPTION", field.description);
                attribute(xml, "FORMAT", field.format);
                attribute(xml, "GRAPHICS", field.graphics);
                attribute(xml, "TEXT_HEADER", "1");
            }
            xml.append("/>");
        }
    }

    // ---------------------------------------------------------------- history

    /**
     * The newest max_count alerts that match the config, older than start_time and not older
     * than end_time or Market.historyStart, newest first: first those of events, then those of
     * the spans of the past before liveFrom, scanned as the request reaches them.
     */
    private String history(final Map<String, String> request, final Channel channel) {
        final Definitions.Config config = decode(request.getOrDefault("config", ""), channel);
        final long later = parseLong(request.get("start_time"), Long.MAX_VALUE);
        final long now = System.currentTimeMillis() / 1000;
        final long earlier = Math.max(parseLong(request.get("end_time"), Long.MIN_VALUE), Market.historyStart(now));
        final int maxCount = (int) parseLong(request.get("max_count"), 100);
        final List<String> columns = known(config.columns);
        if (columns.isEmpty())
            Collections.addAll(columns, "D_Time", "D_Symbol", "D_Type", "D_Desc", "Price");
        final List<Market.Event> rows = new ArrayList<>();
        // The newest matching alert beyond max_count, if any.
        Market.Event beyond = null;
        long end;
        synchronized (lock) {
            advance(new ArrayList<>());
            end = liveFrom;
            for (int i = events.size() - 1; i >= 0 && null == beyond && events.get(i).time() >= end; i--)
                beyond = take(events.get(i), config, later, earlier, maxCount, rows);
        }
        end = Math.min(end, later);
        while (null == beyond && end > earlier) {
            final List<Market.Event> span = new ArrayList<>();
            final long start = past(end, config.alerts, span);
            for (int i = span.size() - 1; i >= 0 && null == beyond; i--)
                if (span.get(i).time() < end)
                    beyond = take(span.get(i), config, later, earlier, maxCount, rows);
            end = start;
        }
        // The page ends with a whole second, so that the next one (the alerts older than this
        // page's oldest) misses none; unless the whole page is one second.
        if (null != beyond && !rows.isEmpty() && rows.get(0).time() > beyond.time()) {
            final long cut = beyond.time();
            rows.removeIf(event -> event.time() == cut);
        }
        final StringBuilder xml = new StringBuilder("<API><HISTORY");
        attribute(xml, "WINDOW_ID", request.getOrDefault("window_id", ""));
        attribute(xml, "MORE", null != beyond ? "1" : "0");
        attribute(xml, "SHORT_FORM", definitions.shortForm(config));
        attribute(xml, "WINDOW_NAME", config.windowName);
        xml.append("><COLUMNS>");
        columns(xml, columns);
        xml.append("</COLUMNS>");
        for (final Market.Event event : rows)
            alertRow(xml, "DATA", event, columns, false);
        return xml.append("</HISTORY></API>").toString();
    }

    /**
     * Adds the alert to rows when it is in the time bounds ([earlier, later)) and matches the
     * config; returns it instead when rows is full.
     */
    private Market.Event take(final Market.Event event, final Definitions.Config config, final long later,
        final long earlier, final int maxCount, final List<Market.Event> rows) {
        if (event.time() >= later || event.time() < earlier || !matches(event, config))
            return null;
        if (rows.size() >= maxCount)
            return event;
        rows.add(event);
        return null;
    }

    /**
     * Adds to out, oldest first, the alerts of these types of the span of the past that ends just
     * before second end (seconds since 1970, at most liveFrom): from the start of the hour of the
     * day that holds second end - 1. Each type is scanned the first time that it is asked for in
     * the span (all again when the span is asked for further than before), then kept.
     * @return the span's first second
     */
    private long past(final long end, final List<Definitions.Alert> alerts, final List<Market.Event> out) {
        final long epochDay = Market.dayOf(end - 1);
        final long dayStart = Market.dayStart(epochDay);
        final int to = (int) Math.min(Market.DAY, end - dayStart);
        final int from = (to - 1) / SPAN * SPAN;
        final long now = System.currentTimeMillis() / 1000;
        synchronized (past) {
            Span span = past.get(dayStart + from);
            if (null == span || span.end < dayStart + to) {
                span = new Span(dayStart + from, dayStart + to);
                past.keySet().removeIf(start -> start < Market.historyStart(now));
                past.put(span.start, span);
            }
            final List<Definitions.Alert> missing = new ArrayList<>();
            for (final Definitions.Alert alert : alerts)
                if (!span.byType.containsKey(alert)) {
                    missing.add(alert);
                    span.byType.put(alert, new ArrayList<>());
                }
            if (!missing.isEmpty()) {
                final Market.Scanner spanScanner = market.new Scanner(market.day(epochDay, now), missing);
                spanScanner.skipTo(from);
                final List<Market.Event> found = new ArrayList<>();
                spanScanner.scanTo(to, found);
                for (final Market.Event event : found) {
                    event.id = id(event);
                    span.byType.get(event.alert).add(event);
                }
            }
            for (final Definitions.Alert alert : alerts)
                out.addAll(span.byType.get(alert));
            out.sort(Comparator.comparingLong(e -> e.id));
            return span.start;
        }
    }

    // ---------------------------------------------------------------- top lists

    private void topListStart(final Map<String, String> request, final int id, final Channel channel) {
        final String windowId = request.getOrDefault("window_id", "");
        final String longForm = request.getOrDefault("long_form", "");
        final Definitions.Config config = decode(longForm, channel);
        final List<String> columns = new ArrayList<>();
        if ("1".equals(request.get("non_filter_columns")))
            columns.add("D_Symbol");
        for (final String code : known(config.columns))
            if (!columns.contains(code))
                columns.add(code);
        if (columns.size() < 2)
            columns.add("Price");
        final TopListWindow window = new TopListWindow(windowId, config, columns);
        final Session session = session(channel);
        final Integer listen;
        synchronized (lock) {
            session.topLists.put(windowId, window);
            listen = session.topListListen;
        }
        reply(channel, id, "<API></API>");
        if (null == listen)
            return;
        final StringBuilder xml = new StringBuilder("<API><TOPLIST");
        attribute(xml, "WINDOW", windowId);
        attribute(xml, "TYPE", "info");
        attribute(xml, "SHORT_FORM", longForm);
        attribute(xml, "WINDOW_NAME", config.windowName);
        xml.append('>');
        if (null != config.sortBy)
            xml.append("<SORT_BY FIELD=\"").append(escape(config.sortBy)).append("\"/>");
        xml.append("<COLUMNS>");
        columns(xml, columns);
        xml.append("</COLUMNS></TOPLIST></API>");
        channel.send(listen, xml.toString());
        sendTopListData(channel, session, window);
    }

    private void sendTopListData(final Channel channel, final Session session, final TopListWindow window) {
        final Integer listen;
        synchronized (lock) {
            listen = session.topListListen;
            if (null == listen || session.topLists.get(window.id) != window)
                return;
        }
        final long now = System.currentTimeMillis() / 1000;
        final Definitions.Config config = window.config;
        final long at = config.history && config.exactTime > 0 ? Math.min(config.exactTime, now) : now;
        final Market.Day day = Market.dayOf(at) == Market.dayOf(now) ? today() : market.day(Market.dayOf(at), now);
        final int t = (int) Math.max(0, Math.min(day.generated() - 1, at - day.start));
        final List<Integer> chosen = new ArrayList<>();
        for (int s = 0; s < market.symbols.size(); s++)
            if (passes(day, s, t, config))
                chosen.add(s);
        if (null != config.sortBy) {
            final Comparator<Integer> bySort = Comparator.comparingDouble(s -> {
                final Double value = day.value(config.sortBy, s, t);
                return null == value ? Double.NEGATIVE_INFINITY : value;
            });
            chosen.sort(config.sortDescending ? bySort.reversed() : bySort);
        }
        final int count = config.count > 0 ? config.count : 100;
        final StringBuilder xml = new StringBuilder("<API><TOPLIST");
        attribute(xml, "WINDOW", window.id);
        attribute(xml, "TYPE", "data");
        attribute(xml, "START_TIME", Long.toString(day.start));
        attribute(xml, "END_TIME", Long.toString(day.start + t));
        if (config.history)
            attribute(xml, "DONE", "1");
        xml.append('>');
        for (final int s : chosen.subList(0, Math.min(count, chosen.size()))) {
            xml.append("<ROW");
            attribute(xml, "symbol", market.symbols.get(s).symbol);
            for (final String code : window.columns)
                attribute(xml, "c_" + code, cell(day, s, t, code));
            xml.append("/>");
        }
        xml.append("</TOPLIST></API>");
        channel.send(listen, xml.toString());
        if (config.history)
            synchronized (lock) {
                session.topLists.remove(window.id);
            }
    }

    // ---------------------------------------------------------------- OddsMaker

    private void oddsMakerStart(final Map<String, String> request, final int id, final Channel channel) {
        final String windowId = request.getOrDefault("window_id", "");
        final Session session = session(channel);
        final OddsMakerJob job = new OddsMakerJob();
        final OddsMakerJob old = session.oddsMakers.put(windowId, job);
        if (null != old)
            old.cancelled = true;
        reply(channel, id, "<API><ODDSMAKER WINDOW=\"" + escape(windowId) + "\" STATUS=\"started\"/></API>");
        workers.execute(() -> {
            try {
                runOddsMaker(request, windowId, channel, session, job);
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** The day that lies this many weekdays after the given one. */
    private static long weekdaysAfter(long epochDay, final int weekdays) {
        for (int left = weekdays; left > 0; )
            if (Market.isWeekday(++epochDay))
                left--;
        return epochDay;
    }

    /** One finished back-test trade. */
    private static final class Trade {
        Market.Day day;
        int t;
        int symbol;
        Definitions.Alert alert;
        double entry;
        double exit;
        long exitTime;
        String reason;
        Double stop;
        Double target;
        final List<String> values = new ArrayList<>();
    }

    private void runOddsMaker(final Map<String, String> request, final String windowId, final Channel channel,
        final Session session, final OddsMakerJob job) {
        final Definitions.Config entry = decode(request.getOrDefault("entry_condition", ""), channel);
        final boolean up = !"-".equals(request.get("success_direction"));
        final int sign = up ? 1 : -1;
        final boolean percent = !"$".equals(request.get("success_type"));
        final double minMove = parseDouble(request.get("success_min_move"), 0);
        final Double target = positive(request.get("profit_target"));
        final Double stop = positive(request.get("stop_loss"));
        final String timeoutType = request.getOrDefault("timeout_type", "close");
        final int timeoutMinutes = (int) parseLong(request.get("timeout_minutes"), 0);
        final int beforeClose = (int) parseLong(request.get("before_close_minutes"), 0);
        // As the dialog words them: 0 is the next trading day, n that day and n more.
        final int atOpenDays = (int) (1 + Math.max(0, parseLong(request.get("at_open_days"), 0)));
        final int atCloseDays = (int) (1 + Math.max(0, parseLong(request.get("at_close_days"), 0)));
        final int entryStart = (int) parseLong(request.get("entry_time_start"), 0);
        final int entryEnd = (int) Math.abs(parseLong(request.get("entry_time_end"), 0));
        final int daysOfTest = (int) Math.max(1, Math.min(60, parseLong(request.get("days_of_test"), 10)));
        final int skipDays = (int) Math.max(0, parseLong(request.get("days_to_skip"), 0));
        final String exitType = request.getOrDefault("exit_condition_type", "none");
        final Definitions.Config exitConfig = "none".equals(exitType) ? null
            : decode(request.getOrDefault("exit_condition", ""), channel);
        final boolean csv = !"0".equals(request.getOrDefault("return_csv_file", "0"));
        final List<String> columns = new ArrayList<>();
        for (final String code : entry.columns)
            if (null != definitions.filter(code) && !"Price".equals(code))
                columns.add(code);
        if (columns.isEmpty())
            Collections.addAll(columns, "RV", "FCP");

        final long now = System.currentTimeMillis() / 1000;
        final List<Long> testDays = new ArrayList<>();
        long day = Market.dayOf(now) - 1 - skipDays;
        while (testDays.size() < daysOfTest) {
            if (Market.isWeekday(day))
                testDays.add(0, day);
            day--;
        }
        final List<Trade> trades = new ArrayList<>();
        int winners = 0;
        for (int d = 0; d < testDays.size(); d++) {
            if (job.cancelled || !channel.isOpen())
                return;
            final Market.Day testDay = market.day(testDays.get(d), now);
            final Market.Scanner scanner = market.new Scanner(testDay, entry.alerts);
            final int from = Market.OPEN + entryStart * 60;
            final int to = Math.max(from, Market.CLOSE - entryEnd * 60);
            scanner.skipTo(from);
            final List<Market.Event> entries = new ArrayList<>();
            scanner.scanTo(to, entries);
            entries.sort(Comparator.comparingInt(e -> e.t));
            List<Market.Event> exitEvents = Collections.emptyList();
            if (null != exitConfig && "manual".equals(exitType)) {
                final Market.Scanner exitScanner = market.new Scanner(testDay, exitConfig.alerts);
                exitScanner.skipTo(from);
                exitEvents = new ArrayList<>();
                exitScanner.scanTo(Market.DAY, exitEvents);
            }
            final long[] busyUntil = new long[market.symbols.size()];
            for (final Market.Event event : entries) {
                if (event.time() < busyUntil[event.symbol] || !matches(event, entry))
                    continue;
                final Trade trade = new Trade();
                trade.day = testDay;
                trade.t = event.t;
                trade.symbol = event.symbol;
                trade.alert = event.alert;
                trade.entry = event.price;
                if (null != stop)
                    trade.stop = percent ? event.price * (1 - sign * stop / 100) : event.price - sign * stop;
                if (null != target)
                    trade.target = percent ? event.price * (1 + sign * target / 100) : event.price + sign * target;
                long timeout;
                switch (timeoutType) {
                    case "minutes":
                        timeout = event.time() + Math.max(1, timeoutMinutes) * 60L;
                        break;
                    case "open":
                        timeout = Market.dayStart(weekdaysAfter(testDay.epochDay, atOpenDays)) + Market.OPEN;
                        break;
                    case "future_close":
                        timeout = Market.dayStart(weekdaysAfter(testDay.epochDay, atCloseDays)) + Market.CLOSE - beforeClose * 60L;
                        break;
                    default:
                        timeout = testDay.start + Math.max(event.t + 1, Market.CLOSE - beforeClose * 60);
                        break;
                }
                timeout = Math.min(timeout, now);
                long exitAlertTime = Long.MAX_VALUE;
                for (final Market.Event exit : exitEvents)
                    if (exit.symbol == event.symbol && exit.t > event.t && matches(exit, exitConfig)) {
                        exitAlertTime = exit.time();
                        break;
                    }
                simulateExit(trade, sign, timeout, exitAlertTime, "auto".equals(exitType) ? exitConfig : null, now);
                busyUntil[event.symbol] = trade.exitTime;
                for (final String code : columns) {
                    final Double value = testDay.value(code, event.symbol, event.t);
                    trade.values.add(null == value ? "" : number(value));
                }
                final double move = sign * (trade.exit - trade.entry);
                if ((percent ? move / trade.entry * 100 : move) >= minMove && move > 0)
                    winners++;
                trades.add(trade);
            }
            final StringBuilder progress = new StringBuilder("<API><ODDSMAKER");
            attribute(progress, "WINDOW", windowId);
            attribute(progress, "TYPE", "progress");
            progress.append("><MESSAGE");
            attribute(progress, "TOTAL_COUNT", Integer.toString(trades.size()));
            attribute(progress, "TOTAL_WINNERS", Integer.toString(winners));
            attribute(progress, "PERCENT_COMPLETE", Integer.toString((d + 1) * 100 / testDays.size()));
            progress.append("/></ODDSMAKER></API>");
            sendOddsMaker(channel, session, progress.toString());
        }
        if (csv) {
            for (final Trade trade : trades) {
                final Definitions.Symbol symbol = market.symbols.get(trade.symbol);
                final List<String> row = new ArrayList<>();
                Collections.addAll(row, symbol.symbol, symbol.exchange, trade.alert.description,
                    Long.toString(trade.day.start + trade.t), number(trade.entry), number(trade.exit),
                    trade.reason, Long.toString(trade.exitTime),
                    null == trade.stop ? "" : number(Market.round(trade.stop, 4)),
                    null == trade.target ? "" : number(Market.round(trade.target, 4)),
                    "Stop Loss".equals(trade.reason) ? Long.toString(trade.exitTime) : "",
                    "Profit Target".equals(trade.reason) ? Long.toString(trade.exitTime) : "",
                    "Timeout".equals(trade.reason) ? Long.toString(trade.exitTime) : "",
                    "Exit Alert".equals(trade.reason) ? Long.toString(trade.exitTime) : "");
                row.addAll(trade.values);
                sendOddsMakerText(channel, session, windowId, "csv_row", csvLine(row));
            }
            final List<String> header = new ArrayList<>();
            Collections.addAll(header, "Symbol", "Exchange", "Entry Alert", "Entry Time (time_t)", "Entry Price",
                "Exit Price", "Reason For Exit", "Exit Time (time_t)", "Stop Loss Price", "Profit Target Price",
                "Stop Loss Time (time_t)", "Profit Target Time (time_t)", "Timeout Time (time_t)",
                "Exit Alert Time (time_t)");
            for (final String code : columns) {
                final Definitions.Filter filter = definitions.filter(code);
                header.add(filter.description + " (" + filter.units + ") [" + code + "]");
            }
            sendOddsMakerText(channel, session, windowId, "csv_header", csvLine(header));
        }
        session.oddsMakers.remove(windowId, job);
        sendOddsMaker(channel, session, "<API><ODDSMAKER WINDOW=\"" + escape(windowId) + "\" TYPE=\"finished\"/></API>");
    }

    /**
     * Follows the walk from the entry until the stop, the target, the exit alert, the trailing
     * exit condition (TSP../TSV.. with its Q value) or the timeout, whichever comes first.
     */
    private void simulateExit(final Trade trade, final int sign, final long timeout, final long exitAlertTime,
        final Definitions.Config trailing, final long now) {
        double trail = Double.NaN;
        boolean bars = false;
        if (null != trailing)
            for (final Definitions.Alert alert : trailing.alerts) {
                final Double q = trailing.quality(alert.code);
                trail = null == q ? 1 : q;
                bars = alert.code.startsWith("TSV");
            }
        final Definitions.Symbol symbol = market.symbols.get(trade.symbol);
        double best = trade.entry;
        Market.Day day = trade.day;
        int t = trade.t;
        while (true) {
            t++;
            if (t >= Market.DAY) {
                day = market.day(day.epochDay + 1, now);
                t = 0;
            }
            final long time = day.start + t;
            if (time >= timeout || t >= day.generated()) {
                finish(trade, day.price(trade.symbol, Math.min(t, day.generated() - 1)), time, "Timeout");
                return;
            }
            final double p = day.price(trade.symbol, t);
            if (null != trade.stop && sign * (p - trade.stop) <= 0) {
                finish(trade, p, time, "Stop Loss");
                return;
            }
            if (null != trade.target && sign * (p - trade.target) >= 0) {
                finish(trade, p, time, "Profit Target");
                return;
            }
            if (time >= exitAlertTime) {
                finish(trade, p, time, "Exit Alert");
                return;
            }
            if (!Double.isNaN(trail)) {
                best = sign > 0 ? Math.max(best, p) : Math.min(best, p);
                final double against = sign * (best - p);
                final double limit = bars ? trail * Math.max(0.01, p * symbol.volatilityPct / 100 / Math.sqrt(390))
                    : best * trail / 100;
                if (against >= limit) {
                    finish(trade, p, time, "Exit Alert");
                    return;
                }
            }
        }
    }

    private static void finish(final Trade trade, final double price, final long time, final String reason) {
        trade.exit = price;
        trade.exitTime = time;
        trade.reason = reason;
    }

    private void sendOddsMakerText(final Channel channel, final Session session, final String windowId,
        final String type, final String text) {
        sendOddsMaker(channel, session, "<API><ODDSMAKER WINDOW=\"" + escape(windowId) + "\" TYPE=\"" + type + "\">"
            + escape(text) + "</ODDSMAKER></API>");
    }

    private void sendOddsMaker(final Channel channel, final Session session, final String body) {
        final Integer listen = session.oddsMakerListen;
        if (null != listen && channel.isOpen())
            channel.send(listen, body);
    }

    private static String csvLine(final List<String> fields) {
        final StringBuilder line = new StringBuilder();
        for (final String field : fields) {
            if (line.length() > 0)
                line.append(',');
            if (field.contains(",") || field.contains("\""))
                line.append('"').append(field.replace("\"", "\"\"")).append('"');
            else
                line.append(field);
        }
        return line.append("\r\n").toString();
    }

    // ---------------------------------------------------------------- helpers

    private static Double positive(final String text) {
        final double value = parseDouble(text, 0);
        return value > 0 ? value : null;
    }

    private static long parseLong(final String text, final long otherwise) {
        if (null == text || text.trim().isEmpty())
            return otherwise;
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (final NumberFormatException e) {
            return otherwise;
        }
    }

    private static double parseDouble(final String text, final double otherwise) {
        if (null == text || text.trim().isEmpty())
            return otherwise;
        try {
            return Double.parseDouble(text.trim());
        } catch (final NumberFormatException e) {
            return otherwise;
        }
    }

    /** A number as short text: 12.5, 3, 0.25. */
    private static String number(final double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return "";
        return BigDecimal.valueOf(Market.round(value, 4)).stripTrailingZeros().toPlainString();
    }

    private static void attribute(final StringBuilder xml, final String name, final String value) {
        xml.append(' ').append(name).append("=\"").append(escape(null == value ? "" : value)).append('"');
    }

    private static String escape(final String text) {
        final StringBuilder out = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                case '\n': out.append("&#10;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }
}
