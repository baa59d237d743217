package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (see StandInServer): the commands that are not market data.
 * Login, ping, general_info (the alert types and exchanges of the definitions, how far back
 * history reaches, the OddsMaker day count), the download of the config-demo rules file, symbol
 * lists (per user, in memory), images drawn from the alert or filter code, and the cloud (saved
 * windows and layouts, kept per user in memory; anyone may import an item by its share code).
 * It also writes the Welcome page.
 */
public class CoreHandler implements Handler {
    /** Whose items a channel reads and writes before it logs in. */
    private static final String NO_USER = "";
    /** The user who owns the shared items that the Welcome page's cloud links import. */
    private static final String PUBLISHER = "stand-in";

    /** The file that the strategy configuration dialog downloads for its wording. */
    private static final String CONFIG_DEMO_FILE = "ConfigDemo.TIPro.1.xml";
    /** How many days an OddsMaker test may cover (as MarketHandler allows). */
    private static final int ODDSMAKER_DAYS = 60;

    private final Definitions definitions;

    /** user -> list id -> list. */
    private final Map<String, TreeMap<Integer, SymbolList>> symbolLists = new HashMap<>();
    private final AtomicInteger nextListId = new AtomicInteger(1);

    /** Every cloud item of every user, by id. */
    private final Map<Integer, CloudItem> cloudItems = new TreeMap<>();
    private final AtomicInteger nextCloudId = new AtomicInteger(1);

    public CoreHandler(final Path dataDir) throws IOException {
        definitions = Definitions.load(dataDir);
        publishWelcomeItems();
    }

    @Override
    public boolean handle(final String command, final Map<String, String> request, final int id,
        final Channel channel) throws Exception {
        final String reply;
        switch (command) {
            case "login":
                reply = login(request, channel);
                break;
            case "ping":
                reply = "<API/>";
                break;
            case "general_info":
                reply = generalInfo();
                break;
            case "download":
                reply = download(request);
                break;
            case "symbol_lists":
            case "symbol_list_save":
            case "symbol_list_delete":
                reply = symbolLists(command, request, user(channel));
                break;
            case "image":
                reply = image(request);
                break;
            case "cloud_list":
            case "cloud_load":
            case "cloud_import":
            case "cloud_delete":
            case "cloud_revoke":
            case "cloud_save":
                reply = cloud(command, request, user(channel));
                break;
            default:
                return false;
        }
        if (0 != id)
            channel.send(id, reply);
        return true;
    }

    private static String user(final Channel channel) {
        final String user = channel.getUser();
        return null == user ? NO_USER : user;
    }

    // ---------------------------------------------------------------- login

    /**
     * Any non-empty user name with a non-empty vendor id is good, and every account is a demo
     * account: the stand-in sells nothing.
     */
    private static String login(final Map<String, String> request, final Channel channel) {
        final String username = request.getOrDefault("username", "");
        final String vendorId = request.getOrDefault("vendor_id", "");
        if (username.isEmpty() || vendorId.isEmpty())
            return "<API><LOGIN ACCOUNT_STATUS=\"bad_username\"/></API>";
        channel.setUser(username);
        return "<API><LOGIN ACCOUNT_STATUS=\"good\" DEMO=\"1\"/></API>";
    }

    // ---------------------------------------------------------------- general_info

    /**
     * The alert types in their order (each an element named by its code), the exchanges, the
     * oldest alert that history reaches and the OddsMaker day count.
     */
    private String generalInfo() {
        final StringBuilder xml = new StringBuilder("<API><ALERT_TYPES>");
        for (final Definitions.Alert alert : definitions.alerts()) {
            xml.append('<').append(alert.code)
                .append(attribute("DESCRIPTION", alert.description))
                .append(attribute("DIRECTION", alert.direction));
            if (!alert.qualityName.isEmpty())
                xml.append(attribute("QUALITY_NAME", alert.qualityName))
                    .append(attribute("QUALITY_FORMAT", alert.qualityFormat));
            xml.append("/>");
        }
        xml.append("</ALERT_TYPES><EXCHANGES>");
        for (final Definitions.Exchange exchange : definitions.exchanges())
            xml.append("<EXCHANGE").append(attribute("CODE", exchange.code))
                .append(attribute("DESCRIPTION", exchange.description)).append("/>");
        final long now = System.currentTimeMillis() / 1000;
        xml.append("</EXCHANGES><HISTORY")
            .append(attribute("OLDEST_ALERT", Long.toString(Market.historyStart(now))))
            .append("/><OM_DAY_COUNT")
            .append(attribute("DAYS", Integer.toString(ODDSMAKER_DAYS)))
            .append("/></API>");
        return xml.toString();
    }

    // ---------------------------------------------------------------- download

    /**
     * A file of the server's: only the config-demo file, whose RULES (one per filter, from the
     * definitions) give the strategy configuration dialog its wording; anything else is an empty
     * API.
     */
    private String download(final Map<String, String> request) {
        if (!CONFIG_DEMO_FILE.equals(request.getOrDefault("file", "")))
            return "<API/>";
        final StringBuilder xml = new StringBuilder("<API><RULES>");
        for (final Definitions.DemoRule rule : definitions.demoRules()) {
            xml.append("<RULE").append(attribute("code", rule.code))
                .append(attribute("type", rule.type))
                .append(attribute("no_decimal", rule.noDecimal ? "1" : "0"));
            for (final Map.Entry<String, String> template : rule.templates.entrySet())
                xml.append(attribute(template.getKey(), template.getValue()));
            xml.append("/>");
        }
        return xml.append("</RULES></API>").toString();
    }

    // ---------------------------------------------------------------- symbol lists

    private static final class SymbolList {
        final int id;
        final String name;
        final String symbols;

        SymbolList(final int id, final String name, final String symbols) {
            this.id = id;
            this.name = name;
            this.symbols = symbols;
        }
    }

    /** Saves or deletes as asked, then lists the user's symbol lists. */
    private String symbolLists(final String command, final Map<String, String> request,
        final String user) {
        synchronized (symbolLists) {
            final TreeMap<Integer, SymbolList> lists =
                symbolLists.computeIfAbsent(user, u -> new TreeMap<>());
            final Integer id = parseId(request.get("id"));
            if ("symbol_list_save".equals(command)) {
                final int listId = null != id && lists.containsKey(id) ? id
                    : nextListId.getAndIncrement();
                final String symbols = String.join(" ",
                    request.getOrDefault("symbols", "").trim().toUpperCase().split("[\\s,]+"));
                lists.put(listId, new SymbolList(listId,
                    request.getOrDefault("name", "").trim(), symbols));
            } else if ("symbol_list_delete".equals(command) && null != id)
                lists.remove(id);
            final StringBuilder xml = new StringBuilder("<API><SYMBOL_LISTS>");
            for (final SymbolList list : lists.values())
                xml.append("<LIST").append(attribute("ID", Integer.toString(list.id)))
                    .append(attribute("NAME", list.name))
                    .append(attribute("SYMBOLS", list.symbols)).append("/>");
            return xml.append("</SYMBOL_LISTS></API>").toString();
        }
    }

    /** The symbols of the channel's user's lists that have these ids. */
    Set<String> listedSymbols(final Channel channel, final List<String> ids) {
        final Set<String> symbols = new HashSet<>();
        synchronized (symbolLists) {
            final TreeMap<Integer, SymbolList> lists = symbolLists.getOrDefault(user(channel), new TreeMap<>());
            for (final String id : ids) {
                final SymbolList list = lists.get(parseId(id));
                if (null != list)
                    Collections.addAll(symbols, list.symbols.split(" "));
            }
        }
        return symbols;
    }

    private static Integer parseId(final String text) {
        try {
            return null == text ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * An image drawn from the code: an alert's 16x16 arrow (up, down, or a dot for neither) in its
     * direction's colour, or a filter's 40x20 bars (a one-pixel border, which the column headers
     * trim, around 38x18), each tinted from the code so that images differ.
     * An unknown code gets no DATA.
     */
    private String image(final Map<String, String> request) throws IOException {
        final String type = request.getOrDefault("type", "");
        final String code = request.getOrDefault("code", "");
        final StringBuilder xml = new StringBuilder("<API><IMAGE")
            .append(attribute("TYPE", type)).append(attribute("CODE", code));
        final BufferedImage icon;
        if ("alert".equals(type) && null != definitions.alert(code))
            icon = alertIcon(code, definitions.alert(code).direction);
        else if ("filter".equals(type) && null != definitions.filter(filterCode(code)))
            icon = filterIcon(filterCode(code));
        else
            icon = null;
        if (null != icon) {
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            xml.append(attribute("DATA", Base64.getEncoder().encodeToString(png.toByteArray())));
        }
        return xml.append("/></API>").toString();
    }

    /**
     * The filter that a code names: the code itself, or, for the "Min&lt;filter&gt;" and
     * "Max&lt;filter&gt;" codes that the filter rows ask with, the filter after that prefix.
     */
    private String filterCode(final String code) {
        if (null == definitions.filter(code) && (code.startsWith("Min") || code.startsWith("Max"))
            && null != definitions.filter(code.substring(3)))
            return code.substring(3);
        return code;
    }

    private static BufferedImage alertIcon(final String code, final String direction) {
        final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final float hue = (code.hashCode() & 0xFF) / 255f * 0.15f;
        if ("+".equals(direction)) {
            g.setColor(Color.getHSBColor(0.30f + hue, 0.8f, 0.7f));
            g.fillPolygon(new int[] {8, 15, 1}, new int[] {1, 14, 14}, 3);
        } else if ("-".equals(direction)) {
            g.setColor(Color.getHSBColor(0.95f + hue / 3, 0.8f, 0.8f));
            g.fillPolygon(new int[] {1, 15, 8}, new int[] {2, 2, 15}, 3);
        } else {
            g.setColor(Color.getHSBColor(0.55f + hue, 0.6f, 0.8f));
            g.fillOval(2, 2, 12, 12);
        }
        g.dispose();
        return image;
    }

    private static BufferedImage filterIcon(final String code) {
        final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        final int h = code.hashCode();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 40, 20);
        g.setColor(Color.WHITE);
        g.fillRect(1, 1, 38, 18);
        g.setColor(Color.getHSBColor((h & 0xFF) / 255f, 0.5f, 0.75f));
        for (int bar = 0; bar < 3; bar++) {
            final int height = 4 + ((h >> (bar * 4)) & 0x7) + 1;
            g.fillRect(5 + bar * 11, 18 - height, 8, height);
        }
        g.dispose();
        return image;
    }

    // ---------------------------------------------------------------- cloud

    private static final class CloudItem {
        final int id;
        final String owner;
        /** The share code, which anyone may import; a revoke drops it. */
        String code;
        final String shortDescription;
        final String longDescription;
        final long creation;
        final String fileType;
        final String icon;
        final String layout;

        CloudItem(final int id, final String owner, final String code,
            final String shortDescription, final String longDescription, final String fileType,
            final String icon, final String layout) {
            this.id = id;
            this.owner = owner;
            this.code = code;
            this.shortDescription = shortDescription;
            this.longDescription = longDescription;
            this.creation = System.currentTimeMillis() / 1000;
            this.fileType = fileType;
            this.icon = icon;
            this.layout = layout;
        }
    }

    /** The item type that LoadFromCloud lists for a window's icon name. */
    private static String fileTypeOf(final String icon) {
        switch (icon) {
            case "ALERTS":
                return "Alert Window";
            case "TOP_LIST":
                return "Top List Window";
            case "MULTI_STRATEGY":
                return "Multistrategy Window";
            case "COMPARE_COUNT":
                return "Compare Count Window";
            default:
                return "Layout";
        }
    }

    private String newCode(final int id) {
        // Readable and unguessable enough for a stand-in: the id and a random tail.
        return "C" + id + "X" + Integer.toString(
            java.util.concurrent.ThreadLocalRandom.current().nextInt(1 << 20, 1 << 30), 36);
    }

    private CloudItem save(final String owner, final String shortDescription,
        final String longDescription, final String fileType, final String icon,
        final String layout) {
        synchronized (cloudItems) {
            final int id = nextCloudId.getAndIncrement();
            final CloudItem item = new CloudItem(id, owner, newCode(id), shortDescription,
                longDescription, fileType.isEmpty() ? fileTypeOf(icon) : fileType, icon, layout);
            cloudItems.put(id, item);
            return item;
        }
    }

    private String cloud(final String command, final Map<String, String> request,
        final String user) {
        synchronized (cloudItems) {
            final Integer id = parseId(request.get("id"));
            final CloudItem mine = null == id ? null : cloudItems.get(id);
            final boolean owned = null != mine && mine.owner.equals(user);
            switch (command) {
                case "cloud_save": {
                    final CloudItem item = save(user,
                        request.getOrDefault("short_description", ""),
                        request.getOrDefault("long_description", ""),
                        request.getOrDefault("file_type", ""),
                        request.getOrDefault("icon", ""),
                        request.getOrDefault("layout", ""));
                    return "<API><CLOUD_SAVE" + attribute("ID", Integer.toString(item.id))
                        + attribute("CODE", item.code) + "/></API>";
                }
                case "cloud_list": {
                    final StringBuilder xml = new StringBuilder("<API><ROWS>");
                    for (final CloudItem item : cloudItems.values())
                        if (item.owner.equals(user))
                            xml.append("<ROW").append(attribute("ID", Integer.toString(item.id)))
                                .append(attribute("CODE", item.code))
                                .append(attribute("SHORT_DESCRIPTION", item.shortDescription))
                                .append(attribute("LONG_DESCRIPTION", item.longDescription))
                                .append(attribute("CREATION", Long.toString(item.creation)))
                                .append(attribute("FILE_TYPE", item.fileType))
                                .append(attribute("ICON", item.icon)).append("/>");
                    return xml.append("</ROWS></API>").toString();
                }
                case "cloud_load":
                    return owned ? layoutReply(mine) : "<API/>";
                case "cloud_import": {
                    final String code = request.getOrDefault("code", "").trim();
                    for (final CloudItem item : cloudItems.values())
                        if (!code.isEmpty() && item.code.equals(code))
                            return layoutReply(item);
                    return "<API/>";
                }
                case "cloud_delete":
                    if (owned)
                        cloudItems.remove(id);
                    return "<API/>";
                case "cloud_revoke":
                    if (owned)
                        mine.code = "";
                    return "<API/>";
                default:
                    throw new IllegalArgumentException(command);
            }
        }
    }

    /** The item's layout, as the text of a LAYOUT element. */
    private static String layoutReply(final CloudItem item) {
        return "<API><LAYOUT>" + escape(item.layout) + "</LAYOUT></API>";
    }

    /**
     * Shares one Alert window and one Top List window, built from the first predefined strategy
     * of each kind, so that the Welcome page has cloud codes to link to.
     */
    private void publishWelcomeItems() {
        for (final String type : new String[] {"alerts", "toplist"}) {
            final Definitions.Strategy strategy = firstStrategy(definitions.strategies(type));
            if (null == strategy)
                continue;
            final boolean topList = "toplist".equals(type);
            final String layout = "<LAYOUT><WINDOW"
                + attribute("FORM_TYPE", topList ? "TOP_LIST_WINDOW" : "ALERT_WINDOW")
                + attribute("CONFIG", strategy.config) + "/></LAYOUT>";
            save(PUBLISHER, strategy.name, strategy.description, "",
                topList ? "TOP_LIST" : "ALERTS", layout);
        }
    }

    private static Definitions.Strategy firstStrategy(final List<Definitions.Strategy> nodes) {
        for (final Definitions.Strategy node : nodes) {
            final Definitions.Strategy found =
                node.isFolder() ? firstStrategy(node.children) : node;
            if (null != found)
                return found;
        }
        return null;
    }

    // ---------------------------------------------------------------- Welcome page

    /**
     * The Welcome page: a link of every kind that the Welcome window follows (a new Alert or Top
     * List window from each predefined strategy, the Multi-Strategy and Compare Count windows,
     * the items shared in the cloud, links within the page and a link to open in the system's
     * browser).
     * @param selfUrl this page's own address
     */
    String welcomePage(final String selfUrl) {
        final StringBuilder html = new StringBuilder(
            "<html><head><title>Welcome</title></head><body>\n"
            + "<h2>Welcome</h2>\n"
            + "<p>This page comes from the stand-in server on this machine. Its strategies are"
            + " the stand-in's own definitions; its data is made up.</p>\n"
            + "<p><a href=\"#alerts\">Alert windows</a> | <a href=\"#toplists\">Top List"
            + " windows</a> | <a href=\"#more\">More windows</a> | <a href=\"#cloud\">Shared in"
            + " the cloud</a></p>\n");
        html.append("<h3><a name=\"alerts\">Alert windows</a></h3>\n");
        strategyLinks(html, "tipro:alert/", definitions.strategies("alerts"));
        html.append("<h3><a name=\"toplists\">Top List windows</a></h3>\n");
        strategyLinks(html, "tipro:toplist/", definitions.strategies("toplist"));
        html.append("<h3><a name=\"more\">More windows</a></h3>\n<ul>\n")
            .append(link("tipro:multistrategy", "Multi-Strategy window",
                "several alert strategies in one window"))
            .append(link("tipro:comparecount", "Compare Count window",
                "how many alerts each strategy gives"))
            .append("</ul>\n<h3><a name=\"cloud\">Shared in the cloud</a></h3>\n<ul>\n");
        synchronized (cloudItems) {
            for (final CloudItem item : cloudItems.values())
                if (item.owner.equals(PUBLISHER))
                    html.append(link("tipro:cloud/" + item.code, item.shortDescription,
                        item.fileType + ", code " + item.code));
        }
        html.append("</ul>\n<h3>Elsewhere</h3>\n<ul>\n")
            .append(link(selfUrl, "This page again", "reloads it here"))
            .append(link("tipro:link/" + selfUrl, "This page in your browser",
                "opens in the system's browser"))
            .append("</ul>\n</body></html>\n");
        return html.toString();
    }

    /**
     * A list of links to the strategies, folders as nested lists. The Welcome window takes the
     * config as the second "/" piece of the link, so a "/" in it is written encoded.
     */
    private static void strategyLinks(final StringBuilder html, final String prefix,
        final List<Definitions.Strategy> nodes) {
        html.append("<ul>\n");
        for (final Definitions.Strategy node : nodes)
            if (node.isFolder()) {
                html.append("<li>").append(escape(node.name)).append('\n');
                strategyLinks(html, prefix, node.children);
                html.append("</li>\n");
            } else
                html.append(link(prefix + node.config.replace("/", "%2F"), node.name,
                    node.description));
        html.append("</ul>\n");
    }

    private static String link(final String href, final String text, final String note) {
        return "<li><a href=\"" + escape(href) + "\">" + escape(text) + "</a>"
            + (null == note || note.isEmpty() ? "" : " &ndash; " + escape(note)) + "</li>\n";
    }

    // ---------------------------------------------------------------- XML

    static String attribute(final String name, final String value) {
        return " " + name + "=\"" + escape(null == value ? "" : value) + "\"";
    }

    static String escape(final String text) {
        final StringBuilder out = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\n':
                    out.append("&#10;");
                    break;
                case '\r':
                    out.append("&#13;");
                    break;
                case '\t':
                    out.append("&#9;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
