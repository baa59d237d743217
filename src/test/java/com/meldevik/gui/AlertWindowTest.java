package com.meldevik.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.RowData;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AlertColors;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Alert window, opened from the program's start against the stand-in server.
 */
public class AlertWindowTest {

    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
        TIMain.setObfuscatedUserName("alerttester");
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                windowMaster = (WindowMaster) TIMain.createPanelPair();
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                windowMaster.dispose();
                return null;
            }
        });
    }

    private static <T> T onEdt(final Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return result.get();
    }

    private static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what + "; window name: "
                        + windowMaster.getWindowName());
            Thread.sleep(50);
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (null != found)
                    return found;
            }
        }
        return null;
    }

    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText()))
                return (JButton) component;
            if (component instanceof Container) {
                JButton found = button((Container) component, text);
                if (null != found)
                    return found;
            }
        }
        return null;
    }

    private static JMenuItem menuItem(MenuElement menu, String text) {
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText()))
                return (JMenuItem) element;
            JMenuItem found = menuItem(element, text);
            if (null != found)
                return found;
        }
        return null;
    }

    /** Opens an Alert window through the window master, as the window selector does. */
    private static AlertPanel openAlertWindow() throws Exception {
        return onEdt(new Callable<AlertPanel>() {
            @Override
            public AlertPanel call() {
                windowMaster.loadFromFactory(Factory.find(AlertPair.FORM_TYPE, null));
                return find(windowMaster.getClient(), AlertPanel.class);
            }
        });
    }

    /** Opens an Alert window from a saved window element, as a layout does. */
    private static AlertPanel openAlertWindow(final Element window) throws Exception {
        return onEdt(new Callable<AlertPanel>() {
            @Override
            public AlertPanel call() {
                windowMaster.loadFromLayout(XmlHelper.getOuterXml((Element) window.getParentNode(), false));
                return find(windowMaster.getClient(), AlertPanel.class);
            }
        });
    }

    private static List<RowData> viewRows(final AlertPanel panel) throws Exception {
        return onEdt(new Callable<List<RowData>>() {
            @Override
            public List<RowData> call() {
                RowDataTable table = find(panel, RowDataTable.class);
                List<RowData> rows = new ArrayList<RowData>();
                for (int i = 0; i < table.getRowCount(); i++)
                    rows.add(table.getRowDatas().get(table.convertRowIndexToModel(i)));
                return rows;
            }
        });
    }

    private static void waitForRows(final AlertPanel panel, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(panel, RowDataTable.class).getRowCount() >= count;
            }
        }, 30000);
    }

    private static long time(RowData row) {
        return ServerFormats.decodeServerTime(row.getAsString("TIME")).getTime();
    }

    /** The Alert window's element of the layout the window master saves. */
    private static Element saveLayout() throws Exception {
        return onEdt(new Callable<Element>() {
            @Override
            public Element call() {
                return XmlHelper.getChildElement(XmlHelper.get(windowMaster.saveToLayout()), "WINDOW");
            }
        });
    }

    @Test
    public void liveAlertsStreamInNewestFirstColouredByTypeWithTheWindowName() throws Exception {
        final AlertPanel panel = openAlertWindow();
        waitForRows(panel, 3);
        List<RowData> rows = viewRows(panel);
        for (int i = 1; i < rows.size(); i++)
            assertTrue("newest on top", time(rows.get(i - 1)) >= time(rows.get(i)));
        assertEquals("High/Low Ticker", onEdt(new Callable<String>() {
            @Override
            public String call() {
                return windowMaster.getWindowName();
            }
        }));
        // The first row is painted in its alert type's colours, not the no-class orange.
        Color background = onEdt(new Callable<Color>() {
            @Override
            public Color call() {
                RowDataTable table = find(panel, RowDataTable.class);
                table.clearSelection();
                return table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground();
            }
        });
        AlertColors colors = AlertColors.getDefault();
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
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                menuItem(panel.getPopup(), "Collaborate...").doClick();
            }
        });
        waitFor("the Collaborate dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Window window : Window.getWindows()) {
                    if (window instanceof CollaborateForm && window.isShowing()) {
                        CollaborateForm form = (CollaborateForm) window;
                        assertEquals(panel.getConfig(), form.getConfig());
                        find(form, JTextArea.class).setText(pasted);
                        button(form, "Run").doClick();
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        waitFor("the pasted window name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Pasted Window".equals(windowMaster.getWindowName());
            }
        }, 10000);
    }

    @Test
    public void historyThenMoreLoadsOlderAlerts() throws Exception {
        openAlertWindow();
        Element window = saveLayout();
        // Every new high and low, so that the history has more than one page.
        window.setAttribute("CONFIG", "O=3_41D_0&WN=All+Highs+and+Lows&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc");
        final AlertPanel panel = openAlertWindow(window);
        final JComboBox combo = onEdt(new Callable<JComboBox>() {
            @Override
            public JComboBox call() {
                JComboBox box = null;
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
                return windowMaster.getWindowName().endsWith("(More available)");
            }
        }, 30000);
        assertTrue(windowMaster.getWindowName().startsWith("History: All Highs and Lows"));
        List<RowData> firstPage = viewRows(panel);
        assertFalse(firstPage.isEmpty());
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
                return table.getRowCount() > 0
                        && time(table.getRowDatas().get(table.convertRowIndexToModel(0))) < oldestOfFirstPage;
            }
        }, 30000);
    }

    @Test
    public void groupAndSortKeepsTheNewestAlertOfEachSymbolInSymbolOrder() throws Exception {
        openAlertWindow();
        Element window = saveLayout();
        window.setAttribute("SORTING_ENABLED", "1");
        Element groupSortBy = XmlHelper.getChildElement(window, "GROUP_SORT_BY");
        groupSortBy.setAttribute("GROUPTYPE", "Keep Newest");
        groupSortBy.setAttribute("SORTTYPE", "Ascending");
        groupSortBy.setAttribute("SORTBY", "D_Symbol");
        AlertPanel panel = openAlertWindow(window);
        waitForRows(panel, 2);
        Thread.sleep(8000);
        List<RowData> rows = viewRows(panel);
        Set<String> symbols = new HashSet<String>();
        for (int i = 0; i < rows.size(); i++) {
            String symbol = rows.get(i).getAsString("SYMBOL");
            assertTrue("one row per symbol: " + symbol, symbols.add(symbol));
            if (i > 0)
                assertTrue("symbol order", rows.get(i - 1).getAsString("SYMBOL").compareToIgnoreCase(symbol) <= 0);
        }
    }

    @Test
    public void dontRepeatShowsEachSymbolOnceWithNoInterval() throws Exception {
        openAlertWindow();
        Element window = saveLayout();
        Element repeat = XmlHelper.getChildElement(window, "SYMBOL_REPEAT");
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
        Element window = saveLayout();
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "COLORS"), "BULLISH_BG", Color.YELLOW);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "SYMBOL_REPEAT"), "TIME_INTERVAL", 7);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "SYMBOL_REPEAT"), "IS_CHECKED", true);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "STREAMING"), "NORMAL", false);
        XmlHelper.setAttribute(XmlHelper.getChildElement(window, "STREAMING"), "FAST", true);
        XmlHelper.setAttribute(window, "TEXTHEADERS", false);
        final AlertPanel restored = openAlertWindow(window);
        waitForRows(restored, 1);
        Element again = saveLayout();
        for (String name : new String[] { "CONFIG", "TEXTHEADERS", "SORTING_ENABLED", "IN_SOUND_MODE" })
            assertEquals(name, window.getAttribute(name), again.getAttribute(name));
        for (String name : new String[] { "COLORS", "SYMBOL_REPEAT", "STREAMING", "GROUP_SORT_BY", "COLUMNS",
                "HEADER_FONT", "CELL_FONT" })
            assertEquals(name, XmlHelper.getOuterXml(XmlHelper.getChildElement(window, name), false),
                    XmlHelper.getOuterXml(XmlHelper.getChildElement(again, name), false));
    }
}
