package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in server (see StandInServer): config_definitions, what the strategy
 * configuration dialog shows. The reply is built from the definition files (standin.Definitions):
 * the alerts, filters, display-only fields and exchanges with their categories, flip rules and
 * short-form bits, and the predefined strategy tree for the type asked for, headed by a
 * "Recent Settings" folder with the configs this user sent before (kept in memory).
 *
 * Request: command=config_definitions, type=alerts|toplist, config=&lt;current config, optional&gt;.
 * Reply: &lt;API&gt;&lt;CONFIG_DEFINITIONS&gt; ALERTS, FILTERS, DISPLAY_ONLY_FIELDS, EXCHANGES,
 * CATEGORIES, STRATEGIES &lt;/CONFIG_DEFINITIONS&gt;&lt;/API&gt; as ConfigWindowManager reads it.
 */
public class ConfigHandler implements Handler {
    /** How many recent settings are kept per user and type. */
    private static final int MAX_RECENT = 10;

    private final Definitions definitions;

    /** user + "/" + type -> configs sent, newest first. */
    private final Map<String, LinkedList<Recent>> recent = new HashMap<>();

    private static final class Recent {
        final String config;
        final long time;

        Recent(String config, long time) {
            this.config = config;
            this.time = time;
        }
    }

    public ConfigHandler(final Path dataDir) throws Exception {
        definitions = Definitions.load(dataDir);
    }

    @Override
    public boolean handle(final String command, final Map<String, String> request, final int id,
        final Channel channel) throws Exception {
        if (!"config_definitions".equals(command))
            return false;
        final String type = "toplist".equals(request.get("type")) ? "toplist" : "alerts";
        final String config = request.get("config");
        final String user = null == channel.getUser() ? "" : channel.getUser();
        final String reply = definitions(type, recentSettings(user + "/" + type, config));
        if (0 != id)
            channel.send(id, reply);
        return true;
    }

    /**
     * The configs this user sent before, newest first, leaving out the current one; then the
     * current one is remembered as the newest.
     */
    private List<Recent> recentSettings(final String key, final String config) {
        synchronized (recent) {
            LinkedList<Recent> list = recent.get(key);
            if (null == list) {
                list = new LinkedList<>();
                recent.put(key, list);
            }
            final List<Recent> result = new ArrayList<>();
            for (Recent r : list)
                if (!r.config.equals(config))
                    result.add(r);
            if (null != config && !config.isEmpty()) {
                for (Iterator<Recent> i = list.iterator(); i.hasNext();)
                    if (i.next().config.equals(config))
                        i.remove();
                list.addFirst(new Recent(config, System.currentTimeMillis()));
                while (list.size() > MAX_RECENT)
                    list.removeLast();
            }
            return result;
        }
    }

    String definitions(final String type, final List<Recent> recentSettings) {
        final StringBuilder b = new StringBuilder("<API><CONFIG_DEFINITIONS>");
        final Set<String> alertCategories = new LinkedHashSet<>();
        final Set<String> filterCategories = new LinkedHashSet<>();

        b.append("<ALERTS>");
        for (Definitions.Alert a : definitions.alerts()) {
            if (!a.category.trim().isEmpty())
                alertCategories.add(category(a.category));
            b.append("<ALERT").append(attribute("CODE", a.code)).append(attribute("DESCRIPTION", a.description))
                .append(attribute("QUALITY_NAME", a.qualityName)).append(attribute("FLIP", a.flip))
                .append(attribute("BIT", Integer.toString(a.bit)))
                .append(attribute("CATEGORIES", category(a.category))).append("/>");
        }
        b.append("</ALERTS><FILTERS>");
        for (Definitions.Filter f : definitions.filters()) {
            if (!f.category.trim().isEmpty())
                filterCategories.add(category(f.category));
            b.append("<FILTER").append(attribute("CODE", f.code)).append(attribute("DESCRIPTION", f.description))
                .append(attribute("UNITS", f.units)).append(attribute("FLIP", f.flip))
                .append(attribute("FLIP_KIND", f.flipKind))
                .append(attribute("CATEGORIES", category(f.category))).append("/>");
        }
        b.append("</FILTERS><DISPLAY_ONLY_FIELDS>");
        final String displayCategory = category("Display Only Fields");
        for (Definitions.DisplayField d : definitions.displayFields()) {
            b.append("<FIELD").append(attribute("CODE", d.code)).append(attribute("DESCRIPTION", d.description))
                .append(attribute("CATEGORIES", displayCategory)).append("/>");
        }
        b.append("</DISPLAY_ONLY_FIELDS><EXCHANGES>");
        for (Definitions.Exchange e : definitions.exchanges()) {
            b.append("<EXCHANGE").append(attribute("CODE", e.code)).append(attribute("DESCRIPTION", e.description))
                .append(attribute("BIT", Integer.toString(e.bit))).append("/>");
        }
        b.append("</EXCHANGES><CATEGORIES>");
        for (String c : alertCategories)
            b.append("<CATEGORY").append(attribute("CODE", c)).append(attribute("KIND", "alerts")).append("/>");
        for (String c : filterCategories) {
            b.append("<CATEGORY").append(attribute("CODE", c)).append(attribute("KIND", "filters")).append("/>");
            b.append("<CATEGORY").append(attribute("CODE", c)).append(attribute("KIND", "columns")).append("/>");
        }
        b.append("<CATEGORY").append(attribute("CODE", displayCategory)).append(attribute("KIND", "columns"))
            .append("/>");
        b.append("</CATEGORIES><STRATEGIES>");

        final long now = System.currentTimeMillis();
        b.append("<FOLDER").append(attribute("NAME", "Recent Settings"))
            .append(attribute("DESCRIPTION", "Settings you used before.")).append('>');
        for (Recent r : recentSettings) {
            final Definitions.Config c = definitions.decode(r.config);
            // Named as the folder, so that the selector shows the item's age; described by its window.
            final String name = c.windowName.isEmpty() ? "Recent Settings" : c.windowName;
            b.append("<STRATEGY").append(attribute("NAME", "Recent Settings")).append(attribute("DESCRIPTION", name))
                .append(attribute("ICON", "*")).append(attribute("CONFIG", r.config))
                .append(attribute("AGE", Long.toString((now - r.time) / 1000))).append("/>");
        }
        b.append("</FOLDER>");
        for (Definitions.Strategy s : definitions.strategies(type))
            strategy(b, s);
        b.append("</STRATEGIES></CONFIG_DEFINITIONS></API>");
        return b.toString();
    }

    private static void strategy(final StringBuilder b, final Definitions.Strategy s) {
        if (s.isFolder()) {
            b.append("<FOLDER").append(attribute("NAME", s.name)).append(attribute("DESCRIPTION", s.description))
                .append('>');
            for (Definitions.Strategy child : s.children)
                strategy(b, child);
            b.append("</FOLDER>");
        } else {
            b.append("<STRATEGY").append(attribute("NAME", s.name)).append(attribute("DESCRIPTION", s.description))
                .append(attribute("ICON", icon(s.icon))).append(attribute("CONFIG", s.config))
                .append(attribute("TIME_FRAME", Integer.toString(s.timeFrame)))
                .append(attribute("USER_MUST_MODIFY", "modify".equals(s.icon) ? "1" : "0")).append("/>");
        }
    }

    /** The tree's marks: "+" bullish, "-" bearish, "*" neutral, "!" neutral that the user must modify. */
    private static String icon(final String icon) {
        return "bull".equals(icon) ? "+" : "bear".equals(icon) ? "-" : "modify".equals(icon) ? "!" : "*";
    }

    /**
     * A category name as a raw category code: bracketed, words joined by non-breaking spaces
     * (the dialog drops the brackets and splits the words again); "" for no category.
     */
    static String category(final String name) {
        return name.trim().isEmpty() ? "" : "[" + name.trim().replace(' ', '\u00A0') + "]";
    }

    private static String attribute(final String name, final String value) {
        final String v = null == value ? "" : value;
        return " " + name + "=\"" + v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;") + "\"";
    }
}
