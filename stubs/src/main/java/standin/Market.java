package standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * Part of the stand-in server (see StandInServer): the made-up market that MarketHandler answers
 * from. It is not a market. Each symbol of symbols.tsv walks from its previous close, one step a
 * second, by a seeded random walk (the same seed and day give the same walk), with bursts of
 * momentum and volume now and then. A stock in play (symbols.tsv's last columns) trades more
 * volume all day, moves steadily one way over the day, or swings up and down every two hours.
 * A day runs from 00:00 to 24:00 New York time; the regular session is 09:30 to 16:00, before
 * is pre-market, after is post-market. Alerts come from
 * scanning the walk with each alert type's rule (alerts.tsv); filter values are computed from the
 * walk at any second.
 */
final class Market {
    static final ZoneId ZONE = ZoneId.of("America/New_York");
    /** Seconds after the day's start of the open and the close. */
    static final int OPEN = 9 * 3600 + 1800;
    static final int CLOSE = 16 * 3600;
    static final int DAY = 24 * 3600;
    /** The length in seconds of a stock in play's swing. */
    static final int SWING = 2 * 3600;

    final Definitions definitions;
    final List<Definitions.Symbol> symbols;
    private final Map<Long, Day> days = new LinkedHashMap<Long, Day>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, Day> eldest) {
            return size() > 3;
        }
    };

    Market(final Definitions definitions) {
        this.definitions = definitions;
        this.symbols = definitions.symbols();
    }

    /** The New York day number (days since 1970-01-01) of a time in seconds since 1970. */
    static long dayOf(final long epochSecond) {
        return Instant.ofEpochSecond(epochSecond).atZone(ZONE).toLocalDate().toEpochDay();
    }

    /** Seconds since 1970 of the start (00:00 New York time) of a day. */
    static long dayStart(final long epochDay) {
        return LocalDate.ofEpochDay(epochDay).atStartOfDay(ZONE).toEpochSecond();
    }

    /**
     * Seconds since 1970 of the oldest second that history reaches: the start of the second
     * weekday before today, so that the client's "Yesterday" (the weekday before its today, which
     * is Friday over the weekend and before 08:00 on Monday) always has alerts.
     */
    static long historyStart(final long now) {
        long day = dayOf(now);
        for (int weekdays = 0; weekdays < 2; )
            if (isWeekday(--day))
                weekdays++;
        return dayStart(day);
    }

    /** True when the day (days since 1970-01-01) is Monday to Friday. */
    static boolean isWeekday(final long epochDay) {
        final DayOfWeek weekday = LocalDate.ofEpochDay(epochDay).getDayOfWeek();
        return weekday != DayOfWeek.SATURDAY && weekday != DayOfWeek.SUNDAY;
    }

    /** The day, generated up to the given time when it is today, else entirely. */
    Day day(final long epochDay, final long now) {
        final Day day;
        synchronized (days) {
            day = days.computeIfAbsent(epochDay, d -> new Day(d));
        }
        day.generateTo((int) Math.min(DAY, Math.max(1, now - day.start + 1)));
        return day;
    }

    /** The walk of every symbol through one day. */
    final class Day {
        final long epochDay;
        /** Seconds since 1970 of second 0. */
        final long start;
        private final int n = symbols.size();
        private final float[][] price = new float[n][];
        /** Volume of the seconds [0, t) at index t. */
        private final long[][] cumulative = new long[n][];
        private final SplittableRandom[] random = new SplittableRandom[n];
        private final int[] burstLeft = new int[n];
        private final double[] burstDrift = new double[n];
        private final double[] last = new double[n];
        /** The trend and swing so far: the log of the price leaned to, against the previous close. */
        private final double[] lean = new double[n];
        /** Seconds generated so far. */
        private volatile int generated;

        Day(final long epochDay) {
            this.epochDay = epochDay;
            this.start = dayStart(epochDay);
            for (int s = 0; s < n; s++) {
                final Definitions.Symbol symbol = symbols.get(s);
                price[s] = new float[DAY];
                cumulative[s] = new long[DAY + 1];
                random[s] = new SplittableRandom(symbol.seed * 1_000_003L + epochDay * 7919L);
                last[s] = symbol.prevClose * (1 + random[s].nextGaussian() * symbol.volatilityPct / 400);
            }
        }

        int generated() {
            return generated;
        }

        synchronized void generateTo(final int end) {
            for (int t = generated; t < end; t++) {
                final boolean regular = t >= OPEN && t < CLOSE;
                for (int s = 0; s < n; s++) {
                    final Definitions.Symbol symbol = symbols.get(s);
                    final SplittableRandom r = random[s];
                    final double sigma = symbol.volatilityPct / 100 / Math.sqrt(23400) * (regular ? 1 : 0.4);
                    if (burstLeft[s] == 0 && r.nextInt(1500) == 0) {
                        burstLeft[s] = 30 + r.nextInt(150);
                        burstDrift[s] = (r.nextBoolean() ? 1 : -1) * (0.15 + 0.2 * r.nextDouble()) * sigma;
                    }
                    // The trend goes with the session's pace: 23400 regular seconds and the rest at 0.4.
                    final double drift = symbol.trendPct / 100 * (regular ? 1 : 0.4) / (23400 + 0.4 * (DAY - 23400))
                        + symbol.swingPct / 100 * (swing(symbol, t + 1) - swing(symbol, t));
                    lean[s] += drift;
                    double step = sigma * r.nextGaussian() + drift - 0.00002 * (Math.log(last[s] / symbol.prevClose) - lean[s]);
                    double volumeFactor = symbol.relVolume * Math.exp(0.8 * r.nextGaussian() - 0.32);
                    if (burstLeft[s] > 0) {
                        burstLeft[s]--;
                        step += burstDrift[s];
                        volumeFactor *= 4;
                    }
                    last[s] = Math.max(0.05, last[s] * Math.exp(step));
                    price[s][t] = (float) (Math.round(last[s] * 100) / 100.0);
                    cumulative[s][t + 1] = cumulative[s][t] + Math.round(baseVolume(s) * (regular ? 1 : 0.08) * volumeFactor);
                }
            }
            if (end > generated)
                generated = end;
        }

        /** Where a stock in play is in its swing at second t, from -1 to 1. */
        private double swing(final Definitions.Symbol symbol, final int t) {
            return Math.sin(2 * Math.PI * (t + symbol.seed * 600) / SWING);
        }

        /** The expected volume of one regular-session second. */
        double baseVolume(final int s) {
            return symbols.get(s).avgVolume / 23400.0;
        }

        /** The expected volume of the seconds [from, to). */
        double expectedVolume(final int s, final int from, final int to) {
            final int a = Math.max(from, 0);
            final int regular = Math.max(0, Math.min(to, CLOSE) - Math.max(a, OPEN));
            return baseVolume(s) * (regular + 0.08 * Math.max(0, (to - a) - regular));
        }

        double price(final int s, final int t) {
            return price[s][Math.max(0, t)];
        }

        /** The volume of the seconds [from, to). */
        long volume(final int s, final int from, final int to) {
            return cumulative[s][Math.max(0, to)] - cumulative[s][Math.max(0, from)];
        }

        /** The highest price of the seconds [from, to]. */
        double high(final int s, final int from, final int to) {
            float result = Float.NEGATIVE_INFINITY;
            for (int t = Math.max(0, from); t <= to; t++)
                result = Math.max(result, price[s][t]);
            return result;
        }

        /** The lowest price of the seconds [from, to]. */
        double low(final int s, final int from, final int to) {
            float result = Float.POSITIVE_INFINITY;
            for (int t = Math.max(0, from); t <= to; t++)
                result = Math.min(result, price[s][t]);
            return result;
        }

        /** A level of a rule ("sma20", "close@2", "or300", ...) at second t; NaN when none yet. */
        double level(final String name, final int s, final int t) {
            final Definitions.Symbol y = symbols.get(s);
            final double pivot = (y.prevHigh + y.prevLow + y.prevClose) / 3;
            switch (name) {
                case "sma20": return y.sma20;
                case "sma50": return y.sma50;
                case "sma200": return y.sma200;
                case "close": return y.prevClose;
                case "phigh": return y.prevHigh;
                case "plow": return y.prevLow;
                case "res": return y.high20d;
                case "sup": return y.low20d;
                case "pivot": return pivot;
                case "r1": return 2 * pivot - y.prevLow;
                case "s1": return 2 * pivot - y.prevHigh;
                case "r2": return pivot + (y.prevHigh - y.prevLow);
                case "s2": return pivot - (y.prevHigh - y.prevLow);
                case "open": return price[s][0];
                default:
                    break;
            }
            if (name.startsWith("close@"))
                return y.prevClose * (1 + Double.parseDouble(name.substring(6)) / 100);
            if (name.startsWith("or") || name.startsWith("ol")) {
                final int length = Integer.parseInt(name.substring(2));
                if (t - OPEN <= length)
                    return Double.NaN;
                // Fixed from here on.
                return name.startsWith("or") ? high(s, OPEN, OPEN + length - 1) : low(s, OPEN, OPEN + length - 1);
            }
            return Double.NaN;
        }

        /** Close of the bar of the given length ending just before second end. */
        private double barClose(final int s, final int end) {
            return price(s, end - 1);
        }

        /**
         * The value of a filter for one symbol at second t, or null when it has none (also for
         * an unknown code).
         */
        Double value(final String code, final int s, final int t) {
            final Definitions.Symbol y = symbols.get(s);
            final double p = price[s][t];
            switch (code) {
                case "Price": return p;
                case "FCP": return round((p / y.prevClose - 1) * 100, 2);
                case "FCD": return round(p - y.prevClose, 2);
                case "TRangeP": return round((high(s, 0, t) - low(s, 0, t)) / p * 100, 2);
                case "Spread": return (double) y.spreadCents;
                case "PUp1": return change(s, t, 60);
                case "PUp5": return change(s, t, 300);
                case "PUp15": return change(s, t, 900);
                case "Up5": return (double) consecutiveBars(s, t, 300);
                case "5SmaLa20": return round((sma(s, t, 300, 5) - sma(s, t, 300, 20)) / p * 100, 2);
                case "RSI1": return rsi(s, t);
                case "RD": return position(p, low(s, 0, t), high(s, 0, t));
                case "R60M": return position(p, low(s, t - 3600, t), high(s, t - 3600, t));
                case "R20D": return position(p, Math.min(y.low20d, low(s, 0, t)), Math.max(y.high20d, high(s, 0, t)));
                case "RY": return position(p, Math.min(y.low52w, low(s, 0, t)), Math.max(y.high52w, high(s, 0, t)));
                case "RL": return position(p, Math.min(y.lowLife, low(s, 0, t)), Math.max(y.highLife, high(s, 0, t)));
                case "PivotS1": return round((p - level("s1", s, t)) / p * 100, 2);
                case "TV": return (double) volume(s, 0, t + 1);
                case "Vol1": return (double) volume(s, t - 59, t + 1);
                case "Vol5": return (double) volume(s, t - 299, t + 1);
                case "Vol": return (double) y.avgVolume;
                case "Vol5D": return (double) Math.round(y.avgVolume * (0.8 + 0.4 * new SplittableRandom(y.seed + epochDay).nextDouble()));
                case "DV": return (double) Math.round(y.avgVolume * y.prevClose);
                case "RV": return round(volume(s, 0, t + 1) / Math.max(1, expectedVolume(s, 0, t + 1)), 2);
                case "PV": return round(volume(s, 0, t + 1) * 100.0 / y.avgVolume, 0);
                case "Time": return (double) Math.floorDiv(t - OPEN, 60);
                case "STH": return socialScore(s, t);
                default: return null;
            }
        }

        /** The text of a display-only field for one symbol (null for an unknown code). */
        String text(final String code, final int s) {
            final Definitions.Symbol y = symbols.get(s);
            switch (code) {
                case "D_Symbol": return y.symbol;
                case "D_Name": return y.name;
                case "D_Sector": return y.sector;
                case "D_SubSector": return y.subSector;
                case "D_Industry": return y.industry;
                case "D_SubIndustry": return y.industry;
                case "D_IndGrp": return y.industryGroup;
                case "D_Exch": return y.exchange;
                default: return null;
            }
        }

        private Double change(final int s, final int t, final int seconds) {
            final double before = price(s, t - seconds);
            return round((price[s][t] / before - 1) * 100, 2);
        }

        /** Completed bars of this length in a row that closed up (positive) or down (negative). */
        private int consecutiveBars(final int s, final int t, final int length) {
            int end = t - t % length;
            int count = 0;
            int sign = 0;
            while (end - length > 0) {
                final double c = barClose(s, end);
                final double o = barClose(s, end - length);
                final int direction = c > o ? 1 : c < o ? -1 : 0;
                if (direction == 0 || (sign != 0 && direction != sign))
                    break;
                sign = direction;
                count++;
                end -= length;
            }
            return count * sign;
        }

        private double sma(final int s, final int t, final int length, final int bars) {
            final int end = t - t % length;
            double sum = 0;
            for (int i = 0; i < bars; i++)
                sum += price(s, end - 1 - i * length);
            return sum / bars;
        }

        private Double rsi(final int s, final int t) {
            final int end = t - t % 60;
            double up = 0;
            double down = 0;
            for (int i = 0; i < 14; i++) {
                final double d = price(s, end - 1 - i * 60) - price(s, end - 61 - i * 60);
                if (d > 0)
                    up += d;
                else
                    down -= d;
            }
            return up + down == 0 ? 50.0 : round(100 * up / (up + down), 1);
        }

        private Double position(final double p, final double low, final double high) {
            return high <= low ? 50.0 : round((p - low) / (high - low) * 100, 1);
        }

        /** A 0 - 10 score that changes every 10 minutes; higher around social alerts. */
        double socialScore(final int s, final int t) {
            final SplittableRandom r = new SplittableRandom(symbols.get(s).seed * 31 + epochDay * 1440 + t / 600);
            double score = r.nextDouble() * r.nextDouble() * 10;
            // At least the score of a social alert of the last ten minutes.
            for (int minute = Math.floorDiv(t, 60) - 9; minute <= Math.floorDiv(t, 60); minute++)
                score = Math.max(score, social(s, minute));
            return round(score, 1);
        }

        /**
         * The score (1 - 10) of the unusual social activity alert of one minute, 0 when none; a
         * stock in play is talked about more often.
         */
        int social(final int s, final int minute) {
            final Definitions.Symbol y = symbols.get(s);
            final SplittableRandom r = new SplittableRandom(y.seed * 131 + epochDay * 1440 + minute);
            final boolean alert = r.nextInt((int) Math.max(1, 240 / y.relVolume)) == 0;
            final int score = 1 + r.nextInt(10);
            return alert ? score : 0;
        }
    }

    static double round(final double value, final int digits) {
        final double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    /** One alert found by a Scanner. */
    static final class Event {
        final Day day;
        /** Second of the day. */
        final int t;
        final int symbol;
        final Definitions.Alert alert;
        /** The alert's quality, null when the type has none. */
        final Double quality;
        final double price;
        final String description;
        /** Set by whoever publishes it. */
        long id;

        Event(final Day day, final int t, final int symbol, final Definitions.Alert alert,
            final Double quality, final double price, final String description) {
            this.day = day;
            this.t = t;
            this.symbol = symbol;
            this.alert = alert;
            this.quality = quality;
            this.price = price;
            this.description = description;
        }

        long time() {
            return day.start + t;
        }
    }

    /** The rule kinds of alerts.tsv. */
    private enum Kind {
        HIGH, LOW, HIGH52, LOW52, PREHIGH, PRELOW, POSTHIGH, POSTLOW, RHIGH, RLOW, ABOVE, BELOW,
        RUN, DROP, VRUN, VDROP, UPBARS, DOWNBARS, RELVOL, VOL5, VOLSPIKE, PBL, PBH, SOCIAL,
        TSP_D, TSV_D, TSP_U, TSV_U, NONE
    }

    /** A rule of alerts.tsv, parsed. */
    private static final class Rule {
        final Definitions.Alert alert;
        final String kind;
        final Kind kindId;
        /** For above/below: the level is the VWAP. */
        final boolean vwap;
        /** For above/below an opening range ("or300"): its length in seconds, else 0. */
        final int openingRange;
        final String[] args;
        private final double[] numbers;

        Rule(final Definitions.Alert alert) {
            this.alert = alert;
            final String[] parts = alert.rule.split(":");
            kind = parts[0];
            Kind k;
            try {
                k = Kind.valueOf(kind.toUpperCase());
            } catch (IllegalArgumentException e) {
                k = Kind.NONE;
            }
            kindId = k;
            args = new String[parts.length - 1];
            System.arraycopy(parts, 1, args, 0, args.length);
            vwap = args.length > 0 && "vwap".equals(args[0]);
            openingRange = args.length > 0 && args[0].matches("o[rl][0-9]+") ? Integer.parseInt(args[0].substring(2)) : 0;
            numbers = new double[args.length];
            for (int i = 0; i < args.length; i++)
                numbers[i] = args[i].matches("-?[0-9.]+") ? Double.parseDouble(args[i]) : Double.NaN;
        }

        double number(final int i) {
            return numbers[i];
        }
    }

    /**
     * Walks one day second by second and finds the alerts of the given types. Not thread-safe;
     * one owner at a time.
     */
    final class Scanner {
        final Day day;
        private final List<Rule> rules = new ArrayList<>();
        private int next = 1;
        private final int n = symbols.size();
        private final double[] high = new double[n];
        private final double[] low = new double[n];
        private final int[] highTime = new int[n];
        private final int[] lowTime = new int[n];
        private final double[] postHigh = new double[n];
        private final double[] postLow = new double[n];
        private final double[] vwapPv = new double[n];
        private final long[] vwapV = new long[n];
        private final int[][] lastFire;
        private final boolean[][] wasTrue;
        private final int[][] crossings;
        /** Levels that stay fixed once known (opening ranges), by symbol and rule; NaN = not yet. */
        private final double[][] fixedLevels;
        private final Map<Integer, Window[]> maxWindows = new HashMap<>();
        private final Map<Integer, Window[]> minWindows = new HashMap<>();
        /** The windows of maxWindows and minWindows, for pushing. */
        private Window[][] allWindows;
        /** By rule: its max and min windows (null when it has none). */
        private final Window[][] ruleMax;
        private final Window[][] ruleMin;

        Scanner(final Day day, final List<Definitions.Alert> alerts) {
            this.day = day;
            for (final Definitions.Alert alert : alerts)
                rules.add(new Rule(alert));
            lastFire = new int[n][rules.size()];
            wasTrue = new boolean[n][rules.size()];
            crossings = new int[n][rules.size()];
            fixedLevels = new double[n][rules.size()];
            for (int s = 0; s < n; s++) {
                java.util.Arrays.fill(lastFire[s], -100000);
                java.util.Arrays.fill(fixedLevels[s], Double.NaN);
                high[s] = low[s] = day.price(s, 0);
                postHigh[s] = Double.NEGATIVE_INFINITY;
                postLow[s] = Double.POSITIVE_INFINITY;
                vwapPv[s] = day.price(s, 0) * day.volume(s, 0, 1);
                vwapV[s] = day.volume(s, 0, 1);
            }
            ruleMax = new Window[rules.size()][];
            ruleMin = new Window[rules.size()][];
            for (int i = 0; i < rules.size(); i++) {
                final Rule rule = rules.get(i);
                final int window;
                if ("rhigh".equals(rule.kind) || "rlow".equals(rule.kind))
                    window = (int) rule.number(0);
                else if (rule.kind.startsWith("ts"))
                    window = 900;
                else
                    continue;
                ruleMax[i] = maxWindows.computeIfAbsent(window, w -> newWindows(w, true));
                ruleMin[i] = minWindows.computeIfAbsent(window, w -> newWindows(w, false));
            }
            final List<Window[]> all = new ArrayList<>(maxWindows.values());
            all.addAll(minWindows.values());
            allWindows = all.toArray(new Window[0][]);
        }

        private Window[] newWindows(final int length, final boolean max) {
            final Window[] result = new Window[n];
            for (int s = 0; s < n; s++)
                result[s] = new Window(day.price[s], length, max);
            return result;
        }

        /** The next second to scan. */
        int next() {
            return next;
        }

        /** Scans the seconds up to (not including) end, which the day must have generated. */
        void scanTo(final int end, final List<Event> out) {
            for (; next < end; next++) {
                final int t = next;
                for (int s = 0; s < n; s++)
                    scan(s, t, out);
            }
        }

        /** Moves on to second end without looking for alerts (the day's highs, lows and so on still follow). */
        void skipTo(final int end) {
            scanTo(end, null);
        }

        private void scan(final int s, final int t, final List<Event> out) {
            final double p = day.price(s, t);
            final double q = day.price(s, t - 1);
            final boolean newHigh = p > high[s];
            final boolean newLow = p < low[s];
            final long v = day.volume(s, t, t + 1);
            vwapPv[s] += p * v;
            vwapV[s] += v;
            final boolean warm = t >= 60 && null != out;
            for (int i = 0; i < rules.size() && warm; i++) {
                final Rule rule = rules.get(i);
                Double quality = null;
                double shownLevel = Double.NaN;
                boolean condition;
                int cooldown = 60;
                boolean edge = false;
                switch (rule.kindId) {
                    case HIGH:
                        condition = newHigh && t - highTime[s] >= rule.number(0);
                        cooldown = 5;
                        break;
                    case LOW:
                        condition = newLow && t - lowTime[s] >= rule.number(0);
                        cooldown = 5;
                        break;
                    case HIGH52: {
                        condition = newHigh;
                        cooldown = 30;
                        final Definitions.Symbol y = symbols.get(s);
                        quality = p > y.highLife ? 3650.0 : p > y.high52w ? 365.0 : p > y.prevHigh ? 2.0 : 1.0;
                        break;
                    }
                    case LOW52: {
                        condition = newLow;
                        cooldown = 30;
                        final Definitions.Symbol y = symbols.get(s);
                        quality = p < y.lowLife ? 3650.0 : p < y.low52w ? 365.0 : p < y.prevLow ? 2.0 : 1.0;
                        break;
                    }
                    case PREHIGH:
                        condition = newHigh && t < OPEN;
                        cooldown = 5;
                        break;
                    case PRELOW:
                        condition = newLow && t < OPEN;
                        cooldown = 5;
                        break;
                    case POSTHIGH:
                        condition = t >= CLOSE + 60 && p > postHigh[s];
                        cooldown = 5;
                        break;
                    case POSTLOW:
                        condition = t >= CLOSE + 60 && p < postLow[s];
                        cooldown = 5;
                        break;
                    case RHIGH:
                        condition = t > rule.number(0) && p > ruleMax[i][s].value(t);
                        edge = true;
                        break;
                    case RLOW:
                        condition = t > rule.number(0) && p < ruleMin[i][s].value(t);
                        edge = true;
                        break;
                    case ABOVE:
                    case BELOW: {
                        final String name = rule.args[0];
                        double level;
                        if (rule.vwap) {
                            level = vwapPv[s] / Math.max(1, vwapV[s]);
                        } else if (rule.openingRange > 0 && t - OPEN <= rule.openingRange) {
                            level = Double.NaN;
                        } else {
                            level = fixedLevels[s][i];
                            if (Double.isNaN(level))
                                level = fixedLevels[s][i] = day.level(name, s, t);
                        }
                        final boolean above = "above".equals(rule.kind);
                        condition = !Double.isNaN(level) && (above ? q <= level && p > level : q >= level && p < level);
                        if (condition && ("res".equals(name) || "sup".equals(name)))
                            quality = (double) ++crossings[s][i];
                        shownLevel = level;
                        break;
                    }
                    case RUN:
                    case DROP:
                    case VRUN:
                    case VDROP: {
                        final int seconds = (int) rule.number(0);
                        final double move = (p / day.price(s, t - seconds) - 1) * 100;
                        final boolean up = rule.kind.endsWith("run");
                        condition = t > seconds && (up ? move >= rule.number(1) : -move >= rule.number(1));
                        if (rule.kind.startsWith("v"))
                            condition &= day.volume(s, t - 59, t + 1) >= 2 * day.expectedVolume(s, t - 59, t + 1);
                        quality = Market.round(Math.abs(move), 2);
                        edge = true;
                        cooldown = seconds;
                        break;
                    }
                    case UPBARS:
                    case DOWNBARS: {
                        final int bars = (int) rule.number(0);
                        condition = t % 60 == 0 && t / 60 > bars;
                        for (int b = 0; b < bars && condition; b++) {
                            final double c = day.price(s, t - 1 - 60 * b);
                            final double o = day.price(s, t - 61 - 60 * b);
                            condition = "upbars".equals(rule.kind) ? c > o : c < o;
                        }
                        break;
                    }
                    case RELVOL:
                    case VOL5:
                    case VOLSPIKE: {
                        final int seconds = "relvol".equals(rule.kind) ? 60 : "vol5".equals(rule.kind) ? 300 : 10;
                        final double ratio = day.volume(s, t - seconds + 1, t + 1)
                            / Math.max(1, day.expectedVolume(s, t - seconds + 1, t + 1));
                        condition = ratio >= rule.number(0) && ("volspike".equals(rule.kind) || t % 60 == 0);
                        quality = Market.round(ratio, 1);
                        cooldown = "volspike".equals(rule.kind) ? 120 : 300;
                        break;
                    }
                    case PBL:
                    case PBH: {
                        final double range = high[s] - low[s];
                        final double fraction = rule.number(0) / 100;
                        if ("pbl".equals(rule.kind)) {
                            final double level = low[s] + fraction * range;
                            condition = lowTime[s] > highTime[s] && q <= level && p > level;
                        } else {
                            final double level = high[s] - fraction * range;
                            condition = highTime[s] > lowTime[s] && q >= level && p < level;
                        }
                        condition &= range >= 0.005 * p;
                        cooldown = 600;
                        break;
                    }
                    case SOCIAL: {
                        condition = false;
                        if (t % 60 == 0) {
                            final int score = day.social(s, t / 60);
                            condition = score > 0;
                            quality = (double) score;
                        }
                        break;
                    }
                    case TSP_D:
                    case TSV_D: {
                        final double top = ruleMax[i][s].value(t);
                        final double pct = (top - p) / top * 100;
                        quality = "tsp_d".equals(rule.kind) ? Market.round(pct, 2) : Market.round((top - p) / bar(s, p), 1);
                        condition = quality >= ("tsp_d".equals(rule.kind) ? 1 : 3);
                        edge = true;
                        cooldown = 300;
                        break;
                    }
                    case TSP_U:
                    case TSV_U: {
                        final double bottom = ruleMin[i][s].value(t);
                        final double pct = (p - bottom) / bottom * 100;
                        quality = "tsp_u".equals(rule.kind) ? Market.round(pct, 2) : Market.round((p - bottom) / bar(s, p), 1);
                        condition = quality >= ("tsp_u".equals(rule.kind) ? 1 : 3);
                        edge = true;
                        cooldown = 300;
                        break;
                    }
                    default:
                        condition = false;
                        break;
                }
                final boolean fire = condition && (!edge || !wasTrue[s][i]) && t - lastFire[s][i] >= cooldown;
                wasTrue[s][i] = condition;
                if (fire) {
                    lastFire[s][i] = t;
                    final String description = Double.isNaN(shownLevel) ? rule.alert.description
                        : rule.alert.description + " (" + Market.round(shownLevel, 2) + ")";
                    out.add(new Event(day, t, s, rule.alert, rule.alert.qualityName.isEmpty() ? null : quality, p, description));
                }
            }
            if (newHigh) {
                high[s] = p;
                highTime[s] = t;
            }
            if (newLow) {
                low[s] = p;
                lowTime[s] = t;
            }
            if (t >= CLOSE) {
                postHigh[s] = Math.max(postHigh[s], p);
                postLow[s] = Math.min(postLow[s], p);
            }
            for (final Window[] w : allWindows)
                w[s].push(t);
        }

        /** A typical one-minute move of this symbol at this price. */
        private double bar(final int s, final double p) {
            return Math.max(0.01, p * symbols.get(s).volatilityPct / 100 / Math.sqrt(390));
        }
    }

    /** The highest (or lowest) price of the last length seconds, as a monotonic queue. */
    private static final class Window {
        private final float[] price;
        private final int length;
        private final boolean max;
        private final int[] queue;
        private int head;
        private int size;

        Window(final float[] price, final int length, final boolean max) {
            this.price = price;
            this.length = length;
            this.max = max;
            this.queue = new int[length + 2];
        }

        /** The extreme of the seconds [t - length, t - 1] pushed so far. */
        double value(final int t) {
            while (size > 0 && queue[head] < t - length) {
                head = (head + 1) % queue.length;
                size--;
            }
            return size == 0 ? (max ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY) : price[queue[head]];
        }

        void push(final int t) {
            while (size > 0) {
                final int back = queue[(head + size - 1) % queue.length];
                if (max ? price[back] > price[t] : price[back] < price[t])
                    break;
                size--;
            }
            while (size > 0 && queue[head] < t - length) {
                head = (head + 1) % queue.length;
                size--;
            }
            queue[(head + size) % queue.length] = t;
            size++;
        }
    }
}
