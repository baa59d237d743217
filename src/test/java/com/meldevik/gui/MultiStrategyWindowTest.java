package com.meldevik.gui;

import static com.meldevik.StandIn.button;
import static com.meldevik.StandIn.clickLater;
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
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn.EdtAction;
import com.meldevik.data.RowData;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.JMenuWithCheck;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Multi-Strategy window, opened from the program's start against the stand-in server, with
 * its five default strategies.
 */
public class MultiStrategyWindowTest {

    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startShownProgram("multistrategytester");
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram();
    }

    private static MultiStrategy.DataWatcher watcher(RowData row) {
        return (MultiStrategy.DataWatcher) row.getData().get(MultiStrategy.DataWatcher.class);
    }

    /** Opens the popup as a right-click on empty space does, which rebuilds the Strategies menu. */
    private static JMenu strategiesMenu(final MultiStrategy panel) throws Exception {
        return onEdt(new Callable<JMenu>() {
            @Override
            public JMenu call() {
                panel.getPopup().show(find(panel, JScrollPane.class), 5, 5);
                JMenu menu = (JMenu) menuItem(panel.getPopup(), "Strategies");
                panel.getPopup().setVisible(false);
                return menu;
            }
        });
    }

    private static String collaborateAll(final MultiStrategy panel, final String replacement) throws Exception {
        clickLater(menuItem(panel.getPopup(), "Collaborate All..."));
        final CollaborateForm form = waitForDialog(CollaborateForm.class, 10000);
        String shown = onEdt(new Callable<String>() {
            @Override
            public String call() {
                String shown = form.getConfig();
                if (null == replacement) {
                    form.dispose();
                } else {
                    form.setConfig(replacement);
                    button(form, "Run").doClick();
                }
                return shown;
            }
        });
        // The menu action finishes once the modal form has closed.
        onEdt(new EdtAction() {
            @Override
            public void run() {
            }
        });
        return shown;
    }

    /**
     * New highs on a light background and new lows on a dark one, with only a price column. Each
     * takes the day's and the five-minute ones: late in the stand-in's day the day's may come from
     * one symbol, the five-minute ones from many.
     */
    private static final String HIGHS_AND_LOWS =
            "O=20000000000000001_19_0&WN=New+Highs&show0=Price&Foreground=-16777216&Background=-3342388,"
            + "O=40000000000000002_19_0&WN=New+Lows&show0=Price&Foreground=-1&Background=-6750208";

    /** Opens the window from the selector (five default strategies) and pastes HIGHS_AND_LOWS. */
    private static MultiStrategy openWithHighsAndLows() throws Exception {
        MultiStrategy panel = open(windowMaster, MultiStrategyPair.FORM_TYPE, MultiStrategy.class);
        assertEquals(5, panel.multiStrategyConfiguration.getStrategies().size());
        // A started stream's recent alerts come marked historical, which the window shows only
        // with this switch; without them the tests would wait for new highs and lows.
        panel.debugAllowHistory = true;
        collaborateAll(panel, HIGHS_AND_LOWS);
        return panel;
    }

    @Test
    public void strategiesStreamMergedNewestFirstInTheirOwnColoursWithTheirNames() throws Exception {
        final MultiStrategy panel = openWithHighsAndLows();
        assertEquals("Multi-Strategy Window", windowName(windowMaster));
        for (MultiStrategy.DataWatcher watcher : panel.multiStrategyConfiguration.getStrategies())
            waitForRowsOf(panel, watcher);
        // Each strategy's rows go on top as they come, so each strategy's rows are newest first.
        Map<MultiStrategy.DataWatcher, RowData> previous = new HashMap<MultiStrategy.DataWatcher, RowData>();
        for (RowData row : viewRows(panel)) {
            RowData above = previous.put(watcher(row), row);
            if (null != above)
                assertFalse("newest on top", ServerFormats.decodeServerTime(above.getAsString("TIME"))
                        .before(ServerFormats.decodeServerTime(row.getAsString("TIME"))));
        }
        assertEquals(2, previous.size());
        onEdt(new EdtAction() {
            @Override
            public void run() {
                RowDataTable table = find(panel, RowDataTable.class);
                table.clearSelection();
                assertEquals("Strategy Name", table.getColumnName(0));
                for (int row = 0; row < table.getRowCount(); row++) {
                    MultiStrategy.DataWatcher watcher = watcher(table.getRowDatas().get(table.convertRowIndexToModel(row)));
                    Color background = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1).getBackground();
                    assertEquals(watcher.getBackground(), background);
                    assertTrue(watcher.getName(), watcher.getName().startsWith("New "));
                }
            }
        });
    }

    /** Clicks the title of a strategy's submenu, as the user does to turn it on or off. */
    private static void clickTitle(final MultiStrategy panel, int index) throws Exception {
        final JMenuWithCheck title = (JMenuWithCheck) strategiesMenu(panel).getMenuComponent(index);
        final boolean checked = title.isChecked();
        onEdt(new EdtAction() {
            @Override
            public void run() {
                title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1,
                        false, MouseEvent.BUTTON1));
                assertEquals(!checked, title.isChecked());
            }
        });
    }

    private static void waitForRowsOf(final MultiStrategy panel, final MultiStrategy.DataWatcher watcher)
            throws Exception {
        waitFor(watcher.getName() + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (RowData row : find(panel, RowDataTable.class).getRowDatas())
                    if (watcher(row) == watcher)
                        return true;
                return false;
            }
        }, 30000);
    }

    @Test
    public void clickingAStrategyTitleDisablesAndEnablesIt() throws Exception {
        final MultiStrategy panel = openWithHighsAndLows();
        final MultiStrategy.DataWatcher highs = panel.multiStrategyConfiguration.getStrategies().get(0);
        final MultiStrategy.DataWatcher lows = panel.multiStrategyConfiguration.getStrategies().get(1);
        waitForRowsOf(panel, highs);
        clickTitle(panel, 0);
        assertTrue(highs.getDisabled());
        assertFalse(((JMenuWithCheck) strategiesMenu(panel).getMenuComponent(0)).isChecked());
        onEdt(new EdtAction() {
            @Override
            public void run() {
                menuItem(panel.getPopup(), "Clear").doClick();
            }
        });
        // Turning the lows off and on restarts their stream, which sends its recent alerts again;
        // the highs, being off, send none.
        clickTitle(panel, 1);
        clickTitle(panel, 1);
        waitForRowsOf(panel, lows);
        for (RowData row : viewRows(panel))
            assertTrue(watcher(row) != highs);
        clickTitle(panel, 0);
        assertFalse(highs.getDisabled());
        waitForRowsOf(panel, highs);
    }

    /** What a strategy is, leaving out the column list that the window shares among them all. */
    private static List<String> strategies(final MultiStrategy panel) throws Exception {
        return onEdt(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                List<String> result = new ArrayList<String>();
                for (MultiStrategy.DataWatcher watcher : panel.multiStrategyConfiguration.getStrategies())
                    result.add(watcher.getConfig().split("&show0")[0] + " " + watcher.getForeground() + " "
                            + watcher.getBackground() + " " + watcher.getDisabled());
                return result;
            }
        });
    }

    @Test
    public void collaborateAllRoundTripsTheStrategiesWithColoursAndDisabledState() throws Exception {
        final MultiStrategy panel = openWithHighsAndLows();
        onEdt(new EdtAction() {
            @Override
            public void run() {
                panel.multiStrategyConfiguration.getStrategies().get(0).setForeground(Color.ORANGE);
                panel.multiStrategyConfiguration.getStrategies().get(1).setDisabled(true);
            }
        });
        List<String> before = strategies(panel);
        String shared = collaborateAll(panel, null);
        assertTrue(shared, shared.contains("&disabled=1"));
        collaborateAll(panel, shared);
        assertEquals(before, strategies(panel));
        assertEquals(Color.ORANGE, panel.multiStrategyConfiguration.getStrategies().get(0).getForeground());
        assertTrue(panel.multiStrategyConfiguration.getStrategies().get(1).getDisabled());
        // A pasted strategy without colours is black on white, and the one after it stays.
        collaborateAll(panel, "O=20000000000000001_19_0&WN=New+Highs&show0=Price," + HIGHS_AND_LOWS.split(",")[1]);
        assertEquals(Arrays.asList("O=20000000000000001_19_0&WN=New+Highs " + Color.BLACK + " " + Color.WHITE + " false",
                "O=40000000000000002_19_0&WN=New+Lows " + new Color(-1) + " " + new Color(-6750208) + " false"), strategies(panel));
    }

    @Test
    public void historyMergesTheStrategiesNewestFirst() throws Exception {
        final MultiStrategy panel = openWithHighsAndLows();
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // Unchecking Real Time runs history with no time bounds.
                menuItem(panel.getPopup(), "Real Time").doClick();
            }
        });
        waitFor("history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "History:  Multi-Strategy Window".equals(windowMaster.getWindowName());
            }
        }, 30000);
        List<RowData> rows = viewRows(panel);
        Set<MultiStrategy.DataWatcher> strategies = new HashSet<MultiStrategy.DataWatcher>();
        for (int i = 0; i < rows.size(); i++) {
            strategies.add(watcher(rows.get(i)));
            if (i > 0)
                assertTrue(Long.parseLong(rows.get(i - 1).getAsString("ID")) > Long.parseLong(rows.get(i).getAsString("ID")));
        }
        assertEquals(2, strategies.size());
    }

    @Test
    public void layoutRoundTrip() throws Exception {
        final MultiStrategy panel = open(windowMaster, MultiStrategyPair.FORM_TYPE, MultiStrategy.class);
        panel.debugAllowHistory = true;
        collaborateAll(panel, HIGHS_AND_LOWS.replace("&show0=Price", "&show0=D_Symbol&show1=D_Time&show2=Price"));
        waitForRows(panel, 1);
        onEdt(new EdtAction() {
            @Override
            public void run() {
                panel.multiStrategyConfiguration.getStrategies().get(1).setDisabled(true);
                panel.multiStrategyConfiguration.getStrategies().get(0).setBackground(Color.PINK);
                // The lows shown so far go too: with them the table may need a scrollbar, which
                // narrows the saved column widths, and the restored window streams no lows.
                menuItem(panel.getPopup(), "Clear").doClick();
                // Clear repaints the table but leaves its new size to the next row's layout.
                find(panel, RowDataTable.class).revalidate();
            }
        });
        waitFor("the cleared table without a scrollbar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !find(panel, JScrollPane.class).getVerticalScrollBar().isShowing();
            }
        }, 5000);
        final Element window = saveLayout(windowMaster);
        window.setAttribute("WINDOW_NAME", "Mine");
        window.setAttribute("IN_SOUND_MODE", "1");
        window.setAttribute("TEXTHEADERS", "0");
        final String saved = XmlHelper.getOuterXml(window, false);
        // A saved column the strategies no longer have is skipped, and the others keep their order.
        Element columns = XmlHelper.getChildElement(window, "COLUMNS");
        for (String part : new String[] {"ORDER", "STATE"}) {
            Element list = XmlHelper.getChildElement(columns, part);
            Element gone = window.getOwnerDocument().createElement("COLUMN");
            gone.setAttribute("CODE", "Gone");
            list.insertBefore(gone, list.getFirstChild());
        }
        final MultiStrategy restored = open(windowMaster, window, MultiStrategy.class);
        // The closed window's delivery timer stops with it.
        Field timer = MultiStrategy.class.getDeclaredField("streamingAlertsTimer");
        timer.setAccessible(true);
        assertFalse(((Timer) timer.get(panel)).isRunning());
        assertEquals("Mine", windowName(windowMaster));
        // Strategies restart, and the server describes each one again. The restored window's
        // alerts are cleared after each look, for the scrollbar reason above.
        waitFor("the same layout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean same = saved.equals(XmlHelper.getOuterXml(XmlHelper.getChildElement(
                        XmlHelper.get(windowMaster.saveToLayout()), "WINDOW"), false));
                menuItem(restored.getPopup(), "Clear").doClick();
                find(restored, RowDataTable.class).revalidate();
                return same;
            }
        }, 10000);
    }
}
