/*
 * Drives the Top List window end to end against a running program: start launches it once for the
 * class, and every test opens a window through the shared WindowMaster, then waits until its
 * RowDataTable holds at least two rows. The helpers find a column by its internal code and map it
 * to the wire name that RowData uses. That lets a column's values be read in view order and
 * checked for descending or ascending order. The tests cover symbol linking on a row double-click,
 * header sort cycling, Use Server Sort, freezing, row colours from a gradient, and the layout XML
 * round trip.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.button;
import static com.meldevik.StandIn.clickLater;
import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.menuItem;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.open;
import static com.meldevik.StandIn.saveLayout;
import static com.meldevik.StandIn.startShownProgram;
import static com.meldevik.StandIn.stopProgram;
import static com.meldevik.StandIn.viewRows;
import static com.meldevik.StandIn.waitFor;
import static com.meldevik.StandIn.waitForDialog;
import static com.meldevik.StandIn.waitForRows;
import static com.meldevik.StandIn.windowName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn.EdtAction;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.XmlHelper;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Top List window, opened from the program's start against the stand-in server, with its
 * default strategy (Relative Volume Leaders, sorted by relative volume).
 */
public class TopListWindowTest {

    /**
     * Set once by start before any test runs; every test opens its window through this same
     * master, so windowName and saveLayout read it after each open.
     */
    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startShownProgram("toplisttester");
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram();
    }

    /**
     * Waits for two rows so that an ordering check compares at least one pair; ordered is
     * trivially true for zero or one value.
     */
    private static TopListPanel openWithRows() throws Exception {
        final TopListPanel panel = open(windowMaster, TopListPair.FORM_TYPE, TopListPanel.class);
        waitForRows(panel, 2);
        return panel;
    }

    /**
     * Searches the view's columns by internal code and throws rather than returning null, so a
     * missing column fails with its code; callers run it inside onEdt because it reads the Swing
     * column model.
     */
    private static RowDataTableColumn column(RowDataTable table, String internalCode) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            if (internalCode.equals(((RowDataTableColumn) column).columnInfo.getInternalCode()))
                return (RowDataTableColumn) column;
        }
        throw new AssertionError("no column " + internalCode);
    }

    /** The values of one column in view order. */
    private static List<Double> values(final TopListPanel panel, final String internalCode) throws Exception {
        // The wire name comes from the column's info on the event thread; rows are then read by
        // that name, since RowData is keyed by wire name and not by internal code.
        String wireName = onEdt(new Callable<String>() {
            @Override
            public String call() {
                return column(find(panel, RowDataTable.class), internalCode).columnInfo.getWireName();
            }
        });
        List<Double> values = new ArrayList<Double>();
        for (RowData row : viewRows(panel))
            values.add(row.getAsDouble(wireName));
        return values;
    }

    /**
     * Equal neighbours pass in either direction, e.g. [3, 3, 1] is descending because compare(3,
     * 3) is 0 and compare(3, 1) is 1; Double.compare orders NaN above every number.
     */
    private static boolean ordered(List<Double> values, boolean descending) {
        for (int i = 1; i < values.size(); i++) {
            int order = Double.compare(values.get(i - 1), values.get(i));
            if (descending ? order < 0 : order > 0)
                return false;
        }
        return true;
    }

    /**
     * Delivers a single MOUSE_CLICKED with click count 2 and button 1, two pixels inside the given
     * rectangle, straight to the component's listeners; no press or release event goes with it.
     */
    private static void doubleClick(final java.awt.Component component, final Rectangle where) throws Exception {
        onEdt(new EdtAction() {
            @Override
            public void run() {
                component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        where.x + 2, where.y + 2, 2, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    public void theListFillsFromTheStreamAndADoubleClickedRowReachesTheHost() throws Exception {
        // Set from whatever thread fires the listener and read from the test thread afterwards.
        final AtomicReference<String> linked = new AtomicReference<String>();
        windowMaster.setSymbolLinkingListener(new PanelPair.SymbolLinkingListener() {
            @Override
            public void onSymbolUpdate(String symbol) {
                linked.set(symbol);
            }
        });
        final TopListPanel panel = openWithRows();
        assertTrue(windowName(windowMaster), windowName(windowMaster).startsWith("Relative Volume Leaders:  "));
        // The server's order: biggest relative volume first.
        assertTrue(ordered(values(panel, "RV"), true));
        final RowDataTable table = find(panel, RowDataTable.class);
        String symbol = onEdt(new Callable<String>() {
            @Override
            public String call() {
                // Selected and double-clicked in one go: a new list between the two clears the
                // selection.
                table.setRowSelectionInterval(0, 0);
                Rectangle cell = table.getCellRect(0, 0, true);
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
                // getRowDatas is in model order, so view row 0 is mapped through
                // convertRowIndexToModel; a local sort can make the two orders differ.
                return table.getRowDatas().get(table.convertRowIndexToModel(0)).getAsString("symbol");
            }
        });
        // Holds only if the double click reached the listener before onEdt returned.
        assertEquals(symbol, linked.get());
    }

    @Test
    public void headerDoubleClicksCycleLocalSortDescendingAscendingThenServerSort() throws Exception {
        final TopListPanel panel = openWithRows();
        final RowDataTable table = find(panel, RowDataTable.class);
        Rectangle priceHeader = onEdt(new Callable<Rectangle>() {
            @Override
            public Rectangle call() {
                // getHeaderRect takes a view index, so the Price column's model index is converted
                // first in case columns were moved.
                int view = table.convertColumnIndexToView(column(table, "Price").getModelIndex());
                return table.getTableHeader().getHeaderRect(view);
            }
        });
        doubleClick(table.getTableHeader(), priceHeader);
        assertTrue(ordered(values(panel, "Price"), true));
        // Save Contents... writes the rows in the order the table shows them.
        onEdt(() -> {
            // A view of 3 rows gives 4 lines: a header, then one line per row beginning with that
            // row's quoted first cell.
            String[] lines = table.getViewCsv().split("\n");
            assertEquals(table.getRowCount() + 1, lines.length);
            for (int row = 0; row < table.getRowCount(); row++)
                assertTrue(lines[row + 1], lines[row + 1].startsWith("\"" + table.getValueAt(row, 0) + "\","));
        });
        doubleClick(table.getTableHeader(), priceHeader);
        assertTrue(ordered(values(panel, "Price"), false));
        // The third double click on the same header turns local sorting off, and the rows fall
        // back to the RV order the server sends.
        doubleClick(table.getTableHeader(), priceHeader);
        assertFalse(table.getSortingEnabled());
        assertTrue(ordered(values(panel, "RV"), true));
    }

    @Test
    public void withoutLocalSortTheRowsKeepTheServersOrder() throws Exception {
        final TopListPanel panel = openWithRows();
        final RowDataTable table = find(panel, RowDataTable.class);
        // Top Losers from the strategy selector: the server sends the biggest loss first.
        onEdt(() -> find(windowMaster.getTopSmall(), TopListHeader.class).loadFromCollaborateString(
                "form=1&show0=Price&show1=FCP&MinPrice=1&sort=MinFCP&WN=Top+Losers"));
        // The stand-in's wire name for FCP; a list of the old strategy has none.
        waitFor("the losers", () -> table.getRowCount() >= 2
                && null != table.getRowDatas().get(0).getAsDouble("c_FCP"), 10000);
        // Ascending FCP puts the largest loss first, e.g. -5, -2, -1.
        assertTrue(ordered(values(panel, "FCP"), false));
        // A local sort, then Use Server Sort from the header's menu.
        Rectangle priceHeader = onEdt(() -> table.getTableHeader().getHeaderRect(
                table.convertColumnIndexToView(column(table, "Price").getModelIndex())));
        // A local descending sort on Price overrides the server's order before the menu restores
        // it.
        doubleClick(table.getTableHeader(), priceHeader);
        // A right click (button 3, one click) on the Price header brings up the header's menu.
        onEdt(() -> table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(),
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, priceHeader.x + 2, priceHeader.y + 2, 1,
                false, MouseEvent.BUTTON3)));
        onEdt(() -> {
            // The menu is read from the panel's popupMenuHeader field rather than searched for on
            // screen.
            JPopupMenu menu = field(panel, "popupMenuHeader");
            menuItem(menu, "Use Server Sort").doClick();
            menu.setVisible(false);
        });
        assertTrue(ordered(values(panel, "FCP"), false));
    }

    @Test
    public void freezeStopsUpdatesAndUnfreezingResubscribes() throws Exception {
        final TopListPanel panel = openWithRows();
        onEdt(new EdtAction() {
            @Override
            public void run() {
                menuItem(panel.getPopup(), "Freeze").doClick();
                assertFalse(menuItem(panel.getPopup(), "Configure...").isEnabled());
                assertFalse(menuItem(panel.getPopup(), "Collaborate...").isEnabled());
            }
        });
        // A list already on its way when the list stopped may still land.
        Thread.sleep(500);
        // Captured after the settle delay, so the row object compared below belongs to the last
        // list that arrived before the freeze took hold.
        final RowData frozenFirst = viewRows(panel).get(0);
        // The stand-in sends a new list every 2 seconds.
        Thread.sleep(4500);
        // Compared by identity: over 4.5 seconds at least two new lists would have arrived, and
        // any of them would replace this row object.
        assertSame(frozenFirst, viewRows(panel).get(0));
        // The manager's windows map is read reflectively; its size before and after unfreezing
        // shows whether a new list was subscribed.
        final Map<?, ?> lists = field(panel.connectionMaster.getTopListManager(), "windows");
        final int running = lists.size();
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // A list started while frozen, as the strategy selector does, is the one that
                // runs after unfreezing.
                panel.setConfiguration(panel.config);
                // A second click on Freeze turns freezing off again.
                menuItem(panel.getPopup(), "Freeze").doClick();
                assertTrue(menuItem(panel.getPopup(), "Configure...").isEnabled());
            }
        });
        // Exactly one list is added, the one started while frozen.
        assertEquals(running + 1, lists.size());
        waitFor("new rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RowDataTable table = find(panel, RowDataTable.class);
                // New rows are recognised by a different RowData object at view row 0, not by
                // changed values.
                return table.getRowCount() > 0 && table.getRowDatas().get(table.convertRowIndexToModel(0)) != frozenFirst;
            }
        }, 10000);
    }

    @Test
    public void selectColorsPaintsRowsByTheGradientOfTheChosenColumn() throws Exception {
        final TopListPanel panel = openWithRows();
        // The click is queued rather than run inline, so the test thread can go on to wait for the
        // dialog while it shows.
        clickLater(menuItem(panel.getPopup(), "Select Colors..."));
        final TopListColorChooser chooser = waitForDialog(TopListColorChooser.class, 10000);
        final GradientInfo expected = new GradientInfo();
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // The five default stops on FCD, lowest first; remove -3 and 0.
                JList stops = find(chooser, JList.class);
                assertEquals(5, stops.getModel().getSize());
                AbstractButton remove = button(chooser, "Remove");
                // After index 0 is removed the list shifts up, so index 1 then holds what was
                // first at index 2; from -3, -1, 0, 1, 3 this leaves -1, 1, 3.
                stops.setSelectedIndex(0);
                remove.doClick();
                stops.setSelectedIndex(1);
                remove.doClick();
                assertEquals(3, stops.getModel().getSize());
                button(chooser, "OK").doClick();
            }
        });
        // The expected gradient repeats the three remaining stops, so GetColor yields what the
        // panel should paint for any FCD value.
        expected.Add(-1.0, Color.RED);
        expected.Add(1.0, Color.GREEN);
        expected.Add(3.0, new Color(144, 238, 144));
        waitForRows(panel, 2);
        onEdt(new EdtAction() {
            @Override
            public void run() throws Exception {
                RowDataTable table = find(panel, RowDataTable.class);
                // Selected rows are rendered with the selection background, so the selection is
                // cleared before backgrounds are compared.
                table.clearSelection();
                String wireName = column(table, "FCD").columnInfo.getWireName();
                for (int row = 0; row < table.getRowCount(); row++) {
                    RowData data = table.getRowDatas().get(table.convertRowIndexToModel(row));
                    // prepareRenderer returns the renderer as configured for that cell, so its
                    // background is the colour the row would be painted with.
                    Color background = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getBackground();
                    assertEquals(data.toString(), expected.GetColor(data.getAsDouble(wireName)), background);
                }
            }
        });
    }

    @Test
    public void layoutRoundTrip() throws Exception {
        openWithRows();
        // The saved element is edited so that the restore must apply settings that differ from the
        // defaults.
        Element window = saveLayout(windowMaster);
        window.setAttribute("TEXTHEADERS", "0");
        // A local ascending sort on Price; after restoring, Price must then read in ascending
        // order.
        window.setAttribute("LOCALSORTENABLED", "1");
        window.setAttribute("LOCALSORTCODE", "Price");
        window.setAttribute("LOCALSORTTYPE", "Ascending");
        Element colors = XmlHelper.getChildElement(window, "COLORS");
        colors.setAttribute("COLUMN", "RV");
        // An empty gradient is saved with no inner COLORS element.
        colors.removeChild(XmlHelper.getChildElement(colors, "COLORS"));
        // Captured after the edits, so the second save must reproduce every edited attribute
        // exactly.
        String saved = XmlHelper.getOuterXml(window, false);
        TopListPanel restored = open(windowMaster, window, TopListPanel.class);
        waitForRows(restored, 2);
        assertTrue(ordered(values(restored, "Price"), false));
        // The two strings must match character for character, so any attribute read on load has to
        // be written back unchanged.
        assertEquals(saved, XmlHelper.getOuterXml(saveLayout(windowMaster), false));
    }
}
