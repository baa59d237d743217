/*
 * Exercises ConfigWindowManager over one connection to the StandIn server, opened once for the
 * class and stopped after it. Each test gets its managers through load, which calls loadFromServer
 * and blocks until the callback hands the manager back. The tests then decode config strings with
 * decode, turn them back into strings with makeConfigString, and check search and flip against the
 * alerts, filters and fields that the load delivered. The static getRecentAlertConfig and
 * getRecentTopListConfig return the manager loaded for a type, which the tests read to tell that a
 * load has finished.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfigWindowManager against the stand-in's config_definitions: the load, the config string's
 * two forms and its round trip, search and flip.
 */
public class ConfigWindowManagerTest {
    private static ConnectionMaster connectionMaster;

    @BeforeClass
    public static void connect() throws Exception {
        connectionMaster = StandIn.connect("config-tester");
    }

    /**
     * getConnectionBase is cast to ConnectionLifeCycle to reach stop, which ends the connection
     * every test in the class used.
     */
    @AfterClass
    public static void disconnect() {
        ((ConnectionLifeCycle) connectionMaster.getConnectionBase()).stop();
    }

    /** Loads and waits for the callback; fails if it does not come, or comes twice. */
    static ConfigWindowManager load(ConfigWindowManager.ConfigurationType type, String config) throws Exception {
        // The callback may run on another thread, so a blocking queue carries the manager back to
        // the test thread and lets the test wait with a timeout.
        final LinkedBlockingQueue<ConfigWindowManager> loaded = new LinkedBlockingQueue<ConfigWindowManager>();
        ConfigWindowManager manager = new ConfigWindowManager();
        manager.loadFromServer(connectionMaster, type, new ConfigWindowManager.IConfigWindowManagerCallback() {
            public void onLoaded(ConfigWindowManager configWindowManager) {
                loaded.add(configWindowManager);
            }
        }, config);
        // The first poll waits up to 10 seconds and must return the very manager that was loaded.
        // The second waits 200 ms and must find nothing, so only a repeat that arrives within that
        // window is caught.
        assertSame(manager, loaded.poll(10, TimeUnit.SECONDS));
        assertNull(loaded.poll(200, TimeUnit.MILLISECONDS));
        return manager;
    }

    /**
     * Keeps the alerts in their order, so comparing the result with a list checks order as well as
     * membership.
     */
    private static List<String> codes(List<ConfigWindowManager.Alert> alerts) {
        List<String> result = new ArrayList<String>();
        for (ConfigWindowManager.Alert alert : alerts) {
            result.add(alert.getInternalCode());
        }
        return result;
    }

    /**
     * Filters are keyed by Filter objects, so this scans the entries for the internal code and
     * returns null when no filter has it; for MinPrice=1 the min map holds the Price filter with
     * the value "1".
     */
    private static String value(java.util.Map<ConfigWindowManager.Filter, String> filters, String code) {
        for (java.util.Map.Entry<ConfigWindowManager.Filter, String> entry : filters.entrySet()) {
            if (entry.getKey().getInternalCode().equals(code)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Checks each piece that load decodes from the O= short form: the alert list and its quality,
     * the min and max filters from MinPrice and MaxPrice, and the URL-decoded window name, where
     * %2f gives / and + gives a space. It also checks the exchanges and the columns.
     */
    @Test
    public void loadDecodesTheShortFormAndPutsItInTheTree() throws Exception {
        // 0x30: bits 4 and 5 (NHPF, NLPF); 0x41D: bits 0, 2, 3, 4 and 10 of the exchanges.
        String config = "O=30_41D_0&QNHPF=365&MinPrice=1&MaxPrice=250&WN=High%2fLow+Ticker&show0=D_Symbol&show1=RV&col_ver=1";
        ConfigWindowManager manager = load(ConfigWindowManager.ConfigurationType.ALERTS, config);

        assertSame(manager, ConfigWindowManager.getRecentAlertConfig());
        ConfigWindowManager.AlertStrategy current = (ConfigWindowManager.AlertStrategy) manager.getCurrentSettings();
        assertEquals(java.util.Arrays.asList("NHPF", "NLPF"), codes(current.getAlerts()));
        assertEquals("365", current.getAlertQualities().get(manager.findAlert("NHPF")));
        assertEquals("1", value(current.getMinFilters(), "Price"));
        assertEquals("250", value(current.getMaxFilters(), "Price"));
        assertEquals("High/Low Ticker", current.getWindowName());
        assertTrue(current.getExchanges().contains(manager.findExchange("X_NYSE")));
        // The two given columns come back with an empty show2 slot added at the end, and RV used
        // as a column is read as a Filter.
        assertEquals("&show0=D_Symbol&show1=RV&show2=", current.getColumnConfig());
        assertTrue(current.getColumns().get(1) instanceof ConfigWindowManager.Filter);

        // The tree: Recent Settings first, holding the current settings, then the predefined folders.
        ConfigWindowManager.StrategyElement recent = manager.getStrategyTree().getChildren().get(0);
        assertTrue(recent.isFolder());
        assertSame(current, recent.getChildren().get(0).getPrepairedStrategy());
        ConfigWindowManager.StrategyElement folder = manager.getStrategyTree().getChildren().get(1);
        ConfigWindowManager.StrategyElement strategy = folder.getChildren().get(0);
        assertFalse(strategy.isFolder());
        assertFalse(strategy.getAlertStrategy().getAlerts().isEmpty());
        assertNull(strategy.getTopListStrategy());

        // A second load sees the first config among its recent settings.
        ConfigWindowManager again = load(ConfigWindowManager.ConfigurationType.ALERTS, null);
        assertNull(again.getCurrentSettings());
        ConfigWindowManager.StrategyElement remembered = again.getStrategyTree().getChildren().get(0).getChildren().get(0);
        assertEquals(config, remembered.getPrepairedStrategy().getOriginalConfigString());
        assertNotNull(remembered.getPrepairedStrategy().getAge());
    }

    /**
     * A load on an already abandoned manager still runs to the end, as the recent top list config
     * becoming this manager shows, but it never calls back.
     */
    @Test
    public void abandonedLoadMakesNoCallback() throws Exception {
        final LinkedBlockingQueue<Object> loaded = new LinkedBlockingQueue<Object>();
        ConfigWindowManager manager = new ConfigWindowManager();
        // Abandoned first, so that the load surely ends after the call.
        manager.abandon();
        manager.loadFromServer(connectionMaster, ConfigWindowManager.ConfigurationType.TOP_LIST,
                new ConfigWindowManager.IConfigWindowManagerCallback() {
                    public void onLoaded(ConfigWindowManager configWindowManager) {
                        loaded.add(configWindowManager);
                    }
                }, "form=1&sort=MaxRV");
        // waitFor polls until the static getter returns this manager or 5 seconds pass, so the
        // empty queue checked next means no callback rather than a slow one.
        StandIn.waitFor("the abandoned load", () -> ConfigWindowManager.getRecentTopListConfig() == manager, 5000);
        assertNull(loaded.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Decodes a long-form top list config, rebuilds it with makeConfigString, and checks that
     * decoding the rebuilt string gives the same string again.
     */
    @Test
    public void longFormRoundTripsAndKeepsUnknownKeys() throws Exception {
        ConfigWindowManager manager = load(ConfigWindowManager.ConfigurationType.TOP_LIST, null);
        String config = "form=1&MinPrice=1&MaxPrice=500&X_NYSE=on&XN=on&sort=MaxRV&SL=X1o5&hist=1&exact_time=1700000000"
                + "&omh=1&count=25&WN=Up+%26+Away&show0=Price&show1=D_Symbol&show2=StrategyName&show3=&col_ver=1";
        ConfigWindowManager.TopListStrategy strategy = (ConfigWindowManager.TopListStrategy) manager.decode(config,
                ConfigWindowManager.ConfigurationType.TOP_LIST);
        assertEquals("Up & Away", strategy.getWindowName());
        assertTrue(strategy.isHistory());
        // exact_time is in seconds and getTime in milliseconds: 1700000000 times 1000 gives
        // 1700000000000.
        assertEquals(1700000000000L, strategy.getTime().getTime());
        assertTrue(strategy.isOutsideMarketHours());
        assertEquals(25, strategy.getMaxRecords());
        // sort=MaxRV means the biggest values are on top; a MinFCP sort, as from a flip below,
        // does not put them there.
        assertTrue(strategy.getBiggestOnTop());
        // An unknown column survives as a display-only field of that code.
        assertEquals("StrategyName", strategy.getColumns().get(2).getInternalCode());

        String made = strategy.makeConfigString();
        // The made string is the assertion message, so a failure shows it. SL is kept as an
        // unknown key and must come out unchanged.
        assertTrue(made, made.startsWith("form=1&"));
        assertTrue(made, made.contains("&SL=X1o5"));
        assertTrue(made, made.contains("&WN=Up+%26+Away&show0=Price&show1=D_Symbol&show2=StrategyName&show3=&col_ver=1"));
        // A second decode, copied through the TopListStrategy constructor, must give the same
        // string, so decoding and making agree after one pass.
        assertEquals(made, new ConfigWindowManager.TopListStrategy(
                manager.decode(made, ConfigWindowManager.ConfigurationType.TOP_LIST)).makeConfigString());

        // The short form of an alert strategy comes back in the long form and reads the same.
        ConfigWindowManager alerts = load(ConfigWindowManager.ConfigurationType.ALERTS, null);
        // In O=3_1_0, 3 has bits 0 and 1 set, which the expected long form shows as Sh_NHP and
        // Sh_NLP. The 1 has bit 0 set, which shows as X_NYSE.
        ConfigWindowManager.AlertStrategy a = (ConfigWindowManager.AlertStrategy) alerts.decode(
                "O=3_1_0&QNHP=2&MinRV=1.5", ConfigWindowManager.ConfigurationType.ALERTS);
        String longForm = a.makeConfigString();
        // The long form keeps a fixed order: form, alerts, qualities, filters, exchanges, window
        // name, columns, col_ver. WN= and show0= are written empty when the config gave none.
        assertEquals("form=1&Sh_NHP=on&Sh_NLP=on&QNHP=2&MinRV=1.5&X_NYSE=on&WN=&show0=&col_ver=1", longForm);
        assertEquals(longForm, ((ConfigWindowManager.AlertStrategy) alerts.decode(longForm,
                ConfigWindowManager.ConfigurationType.ALERTS)).makeConfigString());
    }

    /**
     * search("") matches every alert, filter and display-only field, so the set's size equals the
     * three lists' sizes added up. With a category as the second argument, the result is a
     * non-empty proper subset.
     */
    @Test
    public void searchMatchesKeywordAndCategory() throws Exception {
        ConfigWindowManager manager = load(ConfigWindowManager.ConfigurationType.ALERTS, null);
        Set<Object> all = manager.search("");
        assertEquals(manager.getAlertsInOrder().size() + manager.getFiltersInOrder().size()
                + manager.getDisplayOnlyFieldsInOrder().size(), all.size());

        // Neither code RV nor Price contains the word volume, so search matches on more than the
        // code text.
        Set<Object> volume = manager.search("volume");
        assertTrue(volume.contains(manager.findFilter("RV")));
        assertFalse(volume.contains(manager.findFilter("Price")));

        String category = manager.getCategoriesFilters().get(0);
        Set<Object> inCategory = manager.search("", category);
        assertFalse(inCategory.isEmpty());
        assertTrue(inCategory.size() < all.size());
    }

    @Test
    public void flipTurnsAlertsAndFiltersOverAndBack() throws Exception {
        ConfigWindowManager manager = load(ConfigWindowManager.ConfigurationType.ALERTS, null);
        ConfigWindowManager.AlertStrategy strategy = (ConfigWindowManager.AlertStrategy) manager.decode(
                "form=1&Sh_NHPF=on&QNHPF=365&MinFCP=1&MinRD=95&MinPrice=5&WN=Up",
                ConfigWindowManager.ConfigurationType.ALERTS);

        // flip returns a new strategy. NHPF becomes NLPF and keeps its quality of 365, and
        // MinFCP=1 becomes MaxFCP=-1. MinRD=95 becomes MaxRD=5 (100 minus 95), while MinPrice=5
        // stays a min filter.
        ConfigWindowManager.AlertStrategy flipped = manager.flip(strategy);
        assertEquals(java.util.Arrays.asList("NLPF"), codes(flipped.getAlerts()));
        assertEquals("365", flipped.getAlertQualities().get(manager.findAlert("NLPF")));
        assertEquals("-1", value(flipped.getMaxFilters(), "FCP"));
        assertEquals("5", value(flipped.getMaxFilters(), "RD"));
        assertEquals("5", value(flipped.getMinFilters(), "Price"));
        assertNull(value(flipped.getMinFilters(), "FCP"));
        // The original is left as it was.
        assertEquals("1", value(strategy.getMinFilters(), "FCP"));

        // Flipping a second time restores the alerts and both filter maps.
        ConfigWindowManager.AlertStrategy back = manager.flip(flipped);
        assertEquals(codes(strategy.getAlerts()), codes(back.getAlerts()));
        assertEquals(strategy.getMinFilters(), back.getMinFilters());
        assertEquals(strategy.getMaxFilters(), back.getMaxFilters());

        ConfigWindowManager topLists = load(ConfigWindowManager.ConfigurationType.TOP_LIST, null);
        ConfigWindowManager.TopListStrategy gainers = (ConfigWindowManager.TopListStrategy) topLists.decode(
                "form=1&sort=MaxFCP", ConfigWindowManager.ConfigurationType.TOP_LIST);
        // A top list sorted by MaxFCP flips to MinFCP and no longer has the biggest on top, while
        // one sorted by MaxTV comes back unchanged.
        assertEquals("MinFCP", topLists.flip(gainers).getSort());
        assertFalse(topLists.flip(gainers).getBiggestOnTop());
        ConfigWindowManager.TopListStrategy active = (ConfigWindowManager.TopListStrategy) topLists.decode(
                "form=1&sort=MaxTV", ConfigWindowManager.ConfigurationType.TOP_LIST);
        assertEquals("MaxTV", topLists.flip(active).getSort());
    }
}
