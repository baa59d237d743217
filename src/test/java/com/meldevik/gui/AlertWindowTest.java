/*
 * Starts the program once with a full account and drives Alert windows through the StandIn
 * helpers. open builds a window either from its form type or from a saved window element. The
 * tests read the shown rows with viewRows, wait with waitFor and waitForRows, and operate dialogs
 * on the event thread. Several tests save the current window with saveLayout, edit attributes or
 * child elements such as CONFIG, GROUP_SORT_BY or SYMBOL_REPEAT, and open a new window from the
 * edited element. windowMaster is shared by all tests, and stopProgram ends the program after the
 * last one.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.button;
import static com.meldevik.StandIn.clickLater;
import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.fullAccount;
import static com.meldevik.StandIn.menuItem;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.open;
import static com.meldevik.StandIn.saveLayout;
import static com.meldevik.StandIn.startProgram;
import static com.meldevik.StandIn.stopProgram;
import static com.meldevik.StandIn.viewRows;
import static com.meldevik.StandIn.waitFor;
import static com.meldevik.StandIn.waitForDialog;
import static com.meldevik.StandIn.waitForRows;
import static com.meldevik.StandIn.windowName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn.EdtAction;
import com.meldevik.data.RowData;
import com.meldevik.gui.oddsmaker.OddsMakerConfig;
import com.meldevik.gui.oddsmaker.OddsMakerResultsDialog;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AlertColors;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Alert window, opened from the program's start against the stand-in server.
 */
public class AlertWindowTest {

    /**
     * Set once in start; each open call, saveLayout and windowName reads go through it.
     */
    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startProgram(fullAccount("alerttester"));
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram();
    }

    /** Opens an Alert window through the window master, as the window selector does. */
    private static AlertPanel openAlertWindow() throws Exception {
        return open(windowMaster, AlertPair.FORM_TYPE, AlertPanel.class);
    }

    /** Opens an Alert window from a saved window element, as a layout does. */
    private static AlertPanel openAlertWindow(Element window) throws Exception {
        return open(windowMaster, window, AlertPanel.class);
    }

    /**
     * The saved window with five-minute highs and lows beside the day's, and without filters: late
     * in the stand-in's day the day's may come from one symbol, the five-minute ones from many.
     */
    private static Element withFiveMinuteHighsAndLows(Element window) {
        // replaceFirst changes only a leading O=30_, so a config that starts otherwise keeps its
        // prefix. replaceAll removes each &Min… or &Max… parameter with its value up to the next
        // &; for example "&MinPrice=5&WN=x" becomes "&WN=x".
        window.setAttribute("CONFIG", window.getAttribute("CONFIG").replaceFirst("^O=30_", "O=60000000000000030_")
                .replaceAll("&M(in|ax)[A-Za-z0-9]+=[^&]*", ""));
        return window;
    }

    private static long time(RowData row) {
        // Decodes the row's TIME text into milliseconds, so that rows can be compared by age.
        return ServerFormats.decodeServerTime(row.getAsString("TIME")).getTime();
    }

    private static void assertNewestOnTop(AlertPanel panel) throws Exception {
        List<RowData> rows = viewRows(panel);
        // Each neighbouring pair must not grow newer going down; equal times pass, and a table of
        // zero or one row passes with no check.
        for (int i = 1; i < rows.size(); i++)
            assertTrue("newest on top", time(rows.get(i - 1)) >= time(rows.get(i)));
    }

    @Test
    public void liveAlertsStreamInNewestFirstColouredByTypeWithTheWindowName() throws Exception {
        final AlertPanel panel = openAlertWindow();
        waitForRows(panel, 3);
        assertNewestOnTop(panel);
        assertEquals("High/Low Ticker", windowName(windowMaster));
        // The first row is painted in its alert type's colours, not the no-class orange.
        Color background = onEdt(new Callable<Color>() {
            @Override
            public Color call() {
                RowDataTable table = find(panel, RowDataTable.class);
                // Clearing the selection keeps row 0 from being drawn in the selection colour, so
                // the renderer shows the row's own background.
                table.clearSelection();
                return table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground();
            }
        });
        AlertColors colors = AlertColors.getDefault();
        // The alert's type is not checked, so any of the three type backgrounds passes; the
        // failure message prints the colour found.
        assertTrue(background.toString(), background.equals(colors.getBullishBg())
                || background.equals(colors.getBearishBg()) || background.equals(colors.getNeutralBg()));
    }

    @Test
    public void collaborateAppliesAPastedConfig() throws Exception {
        final AlertPanel panel = openAlertWindow();
        final String pasted = onEdt(new Callable<String>() {
            @Override
            public String call() {
                return panel.getConfig();
            }
        }).replace("WN=High%2FLow+Ticker", "WN=Pasted+Window").replace("WN=High%2fLow+Ticker", "WN=Pasted+Window");
        clickLater(menuItem(panel.getPopup(), "Collaborate..."));
        // The form is looked for after the menu click, for up to ten seconds.
        final CollaborateForm form = waitForDialog(CollaborateForm.class, 10000);
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // The form first holds the window's current config; Run then applies the pasted
                // text in its place.
                assertEquals(panel.getConfig(), form.getConfig());
                find(form, JTextArea.class).setText(pasted);
                button(form, "Run").doClick();
            }
        });
        waitFor("the pasted window name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The expected name is the pasted WN value with each + read as a space.
                return "Pasted Window".equals(windowMaster.getWindowName());
            }
        }, 10000);
    }

    @Test
    public void historyThenMoreLoadsOlderAlerts() throws Exception {
        openAlertWindow();
        Element window = saveLayout(windowMaster);
        // Every new high and low, so that the history has more than one page.
        window.setAttribute("CONFIG", "O=3_41D_0&WN=All+Highs+and+Lows&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc");
        final AlertPanel panel = openAlertWindow(window);
        final JComboBox combo = onEdt(new Callable<JComboBox>() {
            @Override
            public JComboBox call() {
                JComboBox box = null;
                // The history selector is the header combo box whose first item is Real Time; if
                // several match, the last one found is used.
                for (Component component : find(windowMaster.getTopSmall(), AlertHeader.class).getComponents())
                    if (component instanceof JComboBox && "Real Time".equals(((JComboBox) component).getItemAt(0)))
                        box = (JComboBox) component;
                // Unchecking Real Time asks for the history with no time bounds.
                menuItem(panel.getPopup(), "Real Time").doClick();
                return box;
            }
        });
        waitFor("a first page of history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A page of history has arrived once the window name ends with (More available);
                // the wait allows thirty seconds.
                return windowMaster.getWindowName().endsWith("(More available)");
            }
        }, 30000);
        assertTrue(windowMaster.getWindowName().startsWith("History: All Highs and Lows"));
        List<RowData> firstPage = viewRows(panel);
        assertFalse(firstPage.isEmpty());
        // Rows are newest first, so the last row is the oldest of the page, and the next page must
        // begin before it.
        final long oldestOfFirstPage = time(firstPage.get(firstPage.size() - 1));
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                // More is entry 3.
                combo.setSelectedIndex(3);
                return null;
            }
        });
        waitFor("the next page of history", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                RowDataTable table = find(panel, RowDataTable.class);
                // Row 0 of the view is mapped to its model row, so the top row shown is compared
                // even when the table is sorted.
                return table.getRowCount() > 0
                        && time(table.getRowDatas().get(table.convertRowIndexToModel(0))) < oldestOfFirstPage;
            }
        }, 30000);
    }

    @Test
    public void groupAndSortKeepsTheNewestAlertOfEachSymbolInSymbolOrder() throws Exception {
        openAlertWindow();
        Element window = withFiveMinuteHighsAndLows(saveLayout(windowMaster));
        // Sorting on, grouping that keeps only each symbol's newest alert, and ascending order by
        // the symbol column.
        window.setAttribute("SORTING_ENABLED", "1");
        Element groupSortBy = XmlHelper.getChildElement(window, "GROUP_SORT_BY");
        groupSortBy.setAttribute("GROUPTYPE", "Keep Newest");
        groupSortBy.setAttribute("SORTTYPE", "Ascending");
        groupSortBy.setAttribute("SORTBY", "D_Symbol");
        AlertPanel panel = openAlertWindow(window);
        waitForRows(panel, 2);
        // A fixed eight-second wait lets more alerts arrive, so the grouping is checked on a
        // fuller table than the two rows awaited.
        Thread.sleep(8000);
        List<RowData> rows = viewRows(panel);
        Set<String> symbols = new HashSet<String>();
        for (int i = 0; i < rows.size(); i++) {
            String symbol = rows.get(i).getAsString("SYMBOL");
            // Set.add returns false on a repeat, so a second row for one symbol fails. The order
            // check ignores case and allows equal neighbours.
            assertTrue("one row per symbol: " + symbol, symbols.add(symbol));
            if (i > 0)
                assertTrue("symbol order", rows.get(i - 1).getAsString("SYMBOL").compareToIgnoreCase(symbol) <= 0);
        }
        // Keep All subscribes again, and the recent alerts come again: none may show twice.
        clickLater(menuItem(panel.getPopup(), "Group and Sort By..."));
        final GroupSortBy dialog = waitForDialog(GroupSortBy.class, 10000);
        onEdt(() -> {
            JComboBox<?> groupType = field(dialog, "cbGroupType");
            // cbGroupType is read from the dialog's own field, and choosing KeepAll then OK
            // applies it.
            groupType.setSelectedItem(RowDataTable.GroupType.KeepAll);
            button(dialog, "OK").doClick();
        });
        Thread.sleep(8000);
        Set<String> ids = new HashSet<String>();
        // After the new subscription each alert ID must appear once across the whole table.
        for (RowData row : viewRows(panel))
            assertTrue("twice: " + row.getAsString("ID"), ids.add(row.getAsString("ID")));
    }

    @Test
    public void dontRepeatShowsEachSymbolOnceWithNoInterval() throws Exception {
        openAlertWindow();
        Element window = withFiveMinuteHighsAndLows(saveLayout(windowMaster));
        Element repeat = XmlHelper.getChildElement(window, "SYMBOL_REPEAT");
        // Don't-repeat is on with a zero interval; after the wait, every symbol may appear only
        // once.
        repeat.setAttribute("IS_CHECKED", "1");
        repeat.setAttribute("TIME_INTERVAL", "0");
        AlertPanel panel = openAlertWindow(window);
        waitForRows(panel, 2);
        Thread.sleep(8000);
        Set<String> symbols = new HashSet<String>();
        for (RowData row : viewRows(panel))
            assertTrue("repeated: " + row.getAsString("SYMBOL"), symbols.add(row.getAsString("SYMBOL")));
    }

    @Test
    public void layoutRoundTrip() throws Exception {
        final AlertPanel panel = openAlertWindow();
        waitForRows(panel, 1);
        Element window = withFiveMinuteHighsAndLows(saveLayout(windowMaster));
        // Colours, repeat interval, streaming speed and text headers are all changed before
        // reopening, and each must come back unchanged from a second save.
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "COLORS"), "BULLISH_BG", Color.YELLOW);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "SYMBOL_REPEAT"), "TIME_INTERVAL", 7);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "SYMBOL_REPEAT"), "IS_CHECKED", true);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "STREAMING"), "NORMAL", false);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "STREAMING"), "FAST", true);
        XmlHelper.setAttribute(window, "TEXTHEADERS", false);
        // As after Group and Sort By, then Newest First: the sort column stays, sorting is off.
        XmlHelper.setAttribute(window, "SORTING_ENABLED", false);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "GROUP_SORT_BY"), "SORTBY", "D_Symbol");
        final AlertPanel restored = openAlertWindow(window);
        waitForRows(restored, 3);
        // SORTBY stays set while SORTING_ENABLED is false, so the table must not sort and rows
        // must stay newest first.
        assertFalse(onEdt(() -> find(restored, RowDataTable.class).getSortingEnabled()));
        assertNewestOnTop(restored);
        Element again = saveLayout(windowMaster);
        // Top-level attributes are compared by name; the listed child elements are compared by
        // their outer XML.
        for (String name : new String[] { "CONFIG", "TEXTHEADERS", "SORTING_ENABLED", "IN_SOUND_MODE" })
            assertEquals(name, window.getAttribute(name), again.getAttribute(name));
        for (String name : new String[] { "COLORS", "SYMBOL_REPEAT", "STREAMING", "GROUP_SORT_BY", "COLUMNS",
                "HEADER_FONT", "CELL_FONT" })
            assertEquals(name, XmlHelper.getOuterXml(XmlHelper.getChildElement(window, name), false),
                    XmlHelper.getOuterXml(XmlHelper.getChildElement(again, name), false));
    }

    @Test
    public void aBacktestWithABadNumberDoesNotStartAndKeepsTheLastRequest() throws Exception {
        final AlertPanel panel = openAlertWindow();
        // The ODDSMAKER element saved before the dialog opens is the request that must survive.
        String before = XmlHelper.getOuterXml(XmlHelper.getChildElement(saveLayout(windowMaster), "ODDSMAKER"), false);
        clickLater(menuItem(panel.getPopup(), "Backtest Strategy"));
        final OddsMakerConfig config = waitForDialog(OddsMakerConfig.class, 10000);
        // abc is not a number, so pressing simulate-buy with a profit target must neither store
        // the settings nor start a back-test.
        onEdt(() -> {
            ((AbstractButton) field(config, "chkProfitTarget")).setSelected(true);
            ((JTextField) field(config, "txtProfitTarget")).setText("abc");
            ((AbstractButton) field(config, "buttonSimulateBuy")).doClick();
        });
        // Saved as the host saves the layout when its frame closes.
        assertEquals(before, XmlHelper.getOuterXml(XmlHelper.getChildElement(saveLayout(windowMaster), "ODDSMAKER"), false));
        // Checks every open window: no OddsMakerResultsDialog may be showing.
        for (Window window : Window.getWindows())
            assertFalse("a back-test started", window instanceof OddsMakerResultsDialog && window.isShowing());
    }
}
