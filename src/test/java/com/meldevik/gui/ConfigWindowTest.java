/*
 * Drives the strategy configuration dialog through its own widgets, reached by field name, over
 * one connection made once for the class. Each test opens the dialog with a config string and
 * waits for the OK button to become enabled as the sign that loading is done. It then acts on the
 * event thread and reads either the config string captured by the closing listener or the strategy
 * straight from the dialog. handedBack is set only when the dialog reports an OK result as it
 * closes; dispose and Cancel leave it null, and JUnit gives each test a new instance with it null.
 * The symbol-list tests change the account's lists and leave them empty again for the others.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.AlertTabModel;
import com.meldevik.util.FilterTabModel;
import com.meldevik.util.InWords;
import com.meldevik.util.SymbolListsCacheManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The strategy configuration dialog against the stand-in, each job as a user does it: the tree,
 * alerts, filters, exchanges, symbol lists, columns, summary, flip, OK and Cancel.
 */
public class ConfigWindowTest {
    private static ConnectionMaster connectionMaster;

    @BeforeClass
    public static void connect() throws Exception {
        // Every dialog in every test is built on this one connection.
        connectionMaster = StandIn.connect("dialog-tester");
    }

    /** What the caller's window listener saw when the dialog closed; null until then. */
    private final AtomicReference<String> handedBack = new AtomicReference<String>();

    /** Opens the dialog as a data window does, listening as they do, and waits for the load. */
    private ConfigWindow open(final ConfigWindowManager.ConfigurationType type, final String config) throws Exception {
        // The dialog is built and shown on the event thread with no owner.
        final ConfigWindow window = onEdt(new Callable<ConfigWindow>() {
            public ConfigWindow call() {
                final ConfigWindow w = new ConfigWindow(null, false, false, false, false, connectionMaster, type, config);
                // The config string is taken in windowClosing, and dispose alone fires
                // windowClosed instead, so a dialog closed by dispose hands nothing back.
                w.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        if (w.getDialogResultOK()) {
                            // The ALERTS type reads the alert strategy; any other type reads the
                            // top list strategy.
                            handedBack.set(type == ConfigWindowManager.ConfigurationType.ALERTS
                                    ? w.getAlertStrategy().makeConfigString()
                                    : w.getTopListStrategy().makeConfigString());
                        }
                    }
                });
                w.setVisible(true);
                return w;
            }
        });
        // The wait runs off the event thread and polls btnOK for up to 10 seconds, so no test acts
        // on a dialog that has not finished loading.
        final JButton ok = field(window, "btnOK");
        waitFor("the load", new Callable<Boolean>() {
            public Boolean call() {
                return ok.isEnabled();
            }
        }, 10000);
        return window;
    }

    private static void close(final ConfigWindow window) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // dispose closes the dialog without windowClosing, so handedBack keeps whatever it
                // held.
                window.dispose();
                return null;
            }
        });
    }

    /** Presses the tree row of that name, clickCount times in a row, as the mouse does. */
    private static void clickTree(JTree tree, String name, int clickCount) {
        // Only visible rows are counted, so a row under a collapsed parent is not found and the
        // search ends in an AssertionError.
        for (int row = 0; row < tree.getRowCount(); row++) {
            if (tree.getPathForRow(row).getLastPathComponent().toString().equals(name)) {
                Rectangle r = tree.getRowBounds(row);
                for (int click = 1; click <= clickCount; click++) {
                    // Presses go straight to the tree's mouse listeners, not through the event
                    // queue, with click counts 1, then 2 and so on, so a double click arrives as
                    // two presses, as a mouse makes it.
                    MouseEvent press = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, click, false);
                    for (MouseListener l : tree.getMouseListeners()) {
                        l.mousePressed(press);
                    }
                }
                return;
            }
        }
        throw new AssertionError("no tree row " + name);
    }

    private static int alertRow(AlertTabModel model, String code) throws Exception {
        // Reads the model's private row list and returns the index of the first alert with that
        // internal code; the caller uses that index as the table row to edit.
        List<ConfigWindow.AlertBoolean> rows = field(model, "alertRows");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).alert.getInternalCode().equals(code)) {
                return i;
            }
        }
        throw new AssertionError("no alert row " + code);
    }

    private static int filterRow(FilterTabModel model, String code) throws Exception {
        // The same lookup over the filter model's private rows, matched on each filter's internal
        // code.
        List<ConfigWindowManager.Filter> rows = field(model, "filterRows");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getInternalCode().equals(code)) {
                return i;
            }
        }
        throw new AssertionError("no filter row " + code);
    }

    private static String namesOf(Container panel) {
        StringBuilder result = new StringBuilder();
        // Only direct JLabel children count, each name followed by a space, e.g. "NHPF
        // WSF_MinPrice "; callers match with contains, so a name that contains another also
        // matches.
        for (Component c : panel.getComponents()) {
            if (c instanceof JLabel) {
                result.append(c.getName()).append(' ');
            }
        }
        return result.toString();
    }

    @Test
    public void treeLoadsAStrategyThenAlertsFiltersColumnsAndNameReachTheWindowOnOk() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.ALERTS,
                "O=10_1_0&MinPrice=1&WN=Highs&show0=D_Symbol&col_ver=1");
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                JTree tree = field(window, "strategyTreeView");
                // Expanding row 1 makes its children visible rows, which clickTree needs to find
                // the strategy.
                tree.expandRow(1);
                // One click previews: the strategy's alert and filter icons.
                clickTree(tree, "High/Low Ticker", 1);
                // A single click shows the strategy's icons but leaves the dialog's own strategy
                // as it was, still named Highs.
                String icons = namesOf((JPanel) field(window, "iconPanel"));
                assertTrue(icons, icons.contains("NHPF") && icons.contains("WSF_MinPrice"));
                assertEquals("Highs", window.getAlertStrategy().getWindowName());
                // A double click loads it.
                clickTree(tree, "High/Low Ticker", 2);
                assertEquals("High/Low Ticker", ((JTextField) field(window, "txtWindowName")).getText());

                JTabbedPane tabs = field(window, "tabStrategies");
                // Tab 1 holds the alerts table: column 1 turns HRV on, and column 3 takes the
                // value that appears as QHRV=3.
                tabs.setSelectedIndex(1);
                AlertTabModel alerts = (AlertTabModel) ((JTable) field(window, "tblAlertContents")).getModel();
                int row = alertRow(alerts, "HRV");
                alerts.setValueAt(Boolean.TRUE, row, 1);
                alerts.setValueAt("3", row, 3);

                tabs.setSelectedIndex(2);
                FilterTabModel filters = (FilterTabModel) ((JTable) field(window, "tblFilterContents")).getModel();
                // On tab 2, filter RV gets 2 in column 2, which the config writes as MinRV=2.
                filters.setValueAt("2", filterRow(filters, "RV"), 2);

                // On tab 4, TV is picked from the available list and added with btnAdd; it shows
                // in the config as a value followed by &.
                tabs.setSelectedIndex(4);
                javax.swing.JList available = field(window, "lstAvailable");
                available.setSelectedValue("TV", false);
                ((JButton) field(window, "btnAdd")).doClick();

                ((JTextField) field(window, "txtWindowName")).setText("Mine");
                // The dialog returns to tab 0 before OK, and the OK click both closes it and,
                // through the listener, fills handedBack.
                tabs.setSelectedIndex(0);
                ((JButton) field(window, "btnOK")).doClick();
                return null;
            }
        });
        String config = handedBack.get();
        assertNotNull("OK hands the config back", config);
        // Both alerts of the strategy loaded by the double click are on, and the edits from each
        // tab follow in the checks below.
        assertTrue(config, config.contains("Sh_NHPF=on") && config.contains("Sh_NLPF=on"));
        assertTrue(config, config.contains("Sh_HRV=on") && config.contains("QHRV=3"));
        assertTrue(config, config.contains("MinRV=2") && config.contains("MinPrice=1"));
        assertTrue(config, config.contains("=TV&"));
        assertTrue(config, config.contains("&WN=Mine&"));
        // OK disposes the dialog, so it is no longer displayable.
        assertFalse(window.isDisplayable());
    }

    @Test
    public void flipTurnsTheStrategyOverAndTheSummaryPutsItInWords() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.ALERTS,
                "form=1&Sh_NHPF=on&MinFCP=1&MinPrice=5&WN=Up");
        // Polls 100 times at 50 milliseconds, 5 seconds in all, until InWords' demo manager has
        // its config demo XML; the loop ends quietly if it never does, and the summary is read
        // afterwards.
        for (int i = 0; i < 100 && null == InWords.cDemoManager.getConfigDemoXml(); i++) {
            Thread.sleep(50);
        }
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ((JButton) field(window, "btnFlip")).doClick();
                // Flip renames the strategy with a "Flipped: " prefix, swaps NHPF for NLPF and
                // MinFCP=1 for MaxFCP=-1, and lists those new items in pnlRecentChanges.
                assertEquals("Flipped: Up", ((JTextField) field(window, "txtWindowName")).getText());
                String changes = namesOf((JPanel) field(window, "pnlRecentChanges"));
                assertTrue(changes, changes.contains("NLPF") && changes.contains("WSF_MaxFCP"));

                JPanel summary = field(window, "pnlSummary");
                assertTrue(namesOf(summary), namesOf(summary).contains("NLPF"));
                String words = "";
                for (Component c : summary.getComponents()) {
                    // The label named Price holds the summary's wording for the price filter.
                    if ("Price".equals(c.getName())) {
                        words = ((JLabel) c).getText();
                    }
                }
                assertTrue(words, words.contains("Stocks where the price is"));

                ((JButton) field(window, "btnOK")).doClick();
                return null;
            }
        });
        String config = handedBack.get();
        assertTrue(config, config.contains("Sh_NLPF=on") && !config.contains("Sh_NHPF"));
        // MinPrice=5 comes through the flip unchanged, unlike the FCP filter.
        assertTrue(config, config.contains("MaxFCP=-1") && config.contains("MinPrice=5"));
        // The window name is form-encoded in the config string: the colon becomes %3A and the
        // space becomes +.
        assertTrue(config, config.contains("&WN=Flipped%3A+Up&"));
    }

    @Test
    public void topListExchangesReachTheStrategyAndCancelHandsNothingBack() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.TOP_LIST,
                "form=1&MinPrice=1&X_NYSE=on&sort=MaxRV&WN=Tops");
        // NASDAQ is turned on and NYSE off on the event thread; the strategy is read afterwards
        // from the test thread.
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ((JCheckBox) field(window, "chkNASDAQ")).doClick();
                ((JCheckBox) field(window, "chkNYSE")).doClick();
                return null;
            }
        });
        String exchanges = window.getTopListStrategy().makeConfigString();
        // NASDAQ shows up as XN=on, and NYSE's X_NYSE is gone.
        assertTrue(exchanges, exchanges.contains("XN=on") && !exchanges.contains("X_NYSE"));

        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ((JButton) field(window, "btnCancel")).doClick();
                return null;
            }
        });
        // Cancel closes the dialog without an OK result, so the listener stores nothing.
        assertNull(handedBack.get());
        assertFalse(window.isDisplayable());
    }

    @Test
    public void filterCategoryComboSearchesTheFilterCategories() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.TOP_LIST, "form=1&WN=Tops");
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ((JTabbedPane) field(window, "tabStrategies")).setSelectedIndex(1);
                // In a top list the filters sit on tab 1; choosing Volume must leave at least one
                // filter, and every one left has Volume in its description.
                JComboBox combo = field(window, "cboCategoryFilter");
                combo.setSelectedItem("Volume");
                FilterTabModel filters = (FilterTabModel) ((JTable) field(window, "tblFilterContents")).getModel();
                List<ConfigWindowManager.Filter> rows = field(filters, "filterRows");
                assertFalse(rows.isEmpty());
                for (ConfigWindowManager.Filter f : rows) {
                    assertTrue(f.getInternalCode(), f.getDescription().contains("Volume"));
                }
                return null;
            }
        });
        close(window);
    }

    @Test
    public void okWithNoAlertAsksAndYesKeepsTheDialogOpen() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.ALERTS, "form=1&MinPrice=1&WN=Empty");
        // Answers the question with Yes once it shows.
        Thread answer = new Thread() {
            public void run() {
                // Checks up to 200 times at 50 milliseconds, 10 seconds in all, for another
                // showing dialog that holds a JOptionPane.
                for (int i = 0; i < 200; i++) {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof javax.swing.JDialog && w != window) {
                            final JOptionPane pane = find((Container) w, JOptionPane.class);
                            if (null != pane) {
                                // The OK click runs on the event thread and does not return until
                                // the question is answered, so the answer comes from this thread,
                                // queued with invokeLater; setting the pane's value to YES_OPTION
                                // answers it.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        pane.setValue(JOptionPane.YES_OPTION);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        };
        answer.start();
        // This call returns only after the question is gone, and the selected tab is read within
        // the same event-thread call.
        int tab = onEdt(new Callable<Integer>() {
            public Integer call() throws Exception {
                ((JButton) field(window, "btnOK")).doClick();
                return ((JTabbedPane) field(window, "tabStrategies")).getSelectedIndex();
            }
        });
        // join returns once the answering thread has answered or has given up after its 10
        // seconds.
        answer.join();
        // Yes keeps the dialog open on tab 1, the alerts tab, with nothing handed back.
        assertEquals(1, tab);
        assertNull(handedBack.get());
        assertTrue(window.isDisplayable());
        close(window);
    }

    @Test
    public void symbolListFormCreatesEditsAndTheDialogDeletes() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.ALERTS, "O=10_1_0&WN=Lists");
        // The forms below share the dialog's private list cache, so their saves appear in the
        // dialog's combo.
        final SymbolListsCacheManager cache = field(window, "symbolListCache");
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                // With no list passed, the form creates a new one; the typed symbols mix case,
                // commas, spaces and a newline.
                SymbolListForm form = new SymbolListForm(null, false, connectionMaster, cache, null);
                ((JTextField) field(form, "txtName")).setText("Tech");
                ((javax.swing.JTextArea) field(form, "txtSymbols")).setText("ablx, ctva\nBRQN");
                ((JButton) field(form, "btnOK")).doClick();
                return null;
            }
        });
        final JComboBox combo = field(window, "cboSymbolList");
        waitFor("the new list", new Callable<Boolean>() {
            public Boolean call() {
                return combo.getItemCount() == 1;
            }
        }, 5000);
        SymbolListsCacheManager.SymbolListInfo list = (SymbolListsCacheManager.SymbolListInfo) combo.getItemAt(0);
        assertEquals("Tech", list.toString());
        // The list comes back upper-cased, one entry per symbol, in the order typed.
        assertEquals(java.util.Arrays.asList("ABLX", "CTVA", "BRQN"), list.getSymbols());

        final SymbolListsCacheManager.SymbolListInfo edited = list;
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                // Passing a list makes the form edit it; its symbols appear one per line, each
                // followed by a newline.
                SymbolListForm form = new SymbolListForm(null, false, connectionMaster, cache, null, edited);
                assertEquals("ABLX\nCTVA\nBRQN\n", ((javax.swing.JTextArea) field(form, "txtSymbols")).getText());
                ((javax.swing.JTextArea) field(form, "txtSymbols")).setText("ABLX");
                ((JButton) field(form, "btnOK")).doClick();
                return null;
            }
        });
        waitFor("the edited list", new Callable<Boolean>() {
            public Boolean call() {
                // There is still one list, now holding one symbol, so the edit replaced the list
                // instead of adding another.
                return combo.getItemCount() == 1
                        && ((SymbolListsCacheManager.SymbolListInfo) combo.getItemAt(0)).getSymbols().size() == 1;
            }
        }, 5000);

        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ((javax.swing.JRadioButton) field(window, "rdoCustSymbolLists")).doClick();
                combo.setSelectedIndex(0);
                ((JButton) field(window, "btnDelete")).doClick();
                return null;
            }
        });
        waitFor("the list deleted", new Callable<Boolean>() {
            public Boolean call() {
                return combo.getItemCount() == 0;
            }
        }, 5000);
        close(window);
    }

    @Test
    public void aChosenCustomSymbolListGoesIntoTheConfigAndOpensChosen() throws Exception {
        final ConfigWindow window = open(ConfigWindowManager.ConfigurationType.ALERTS, "O=10_1_0&WN=Lists");
        final SymbolListsCacheManager cache = field(window, "symbolListCache");
        // The list is saved straight through the cache on the event thread, and its id is read
        // from the combo once the list appears.
        onEdt(() -> cache.saveList("", "Mine", java.util.Arrays.asList("ABLX")));
        final JComboBox combo = field(window, "cboSymbolList");
        waitFor("the new list", () -> combo.getItemCount() == 1, 5000);
        final String id = ((SymbolListsCacheManager.SymbolListInfo) combo.getItemAt(0)).getId();
        onEdt(() -> {
            ((javax.swing.JRadioButton) field(window, "rdoCustSymbolLists")).doClick();
            combo.setSelectedIndex(0);
            ((JButton) field(window, "btnOK")).doClick();
        });
        // The config names the list by its id between & separators, so the whole parameter is
        // matched.
        assertTrue(handedBack.get(), handedBack.get().contains("&SL=" + id + "&"));

        // A second dialog opened from the captured config must pick the custom lists option and
        // select that same list.
        final ConfigWindow again = open(ConfigWindowManager.ConfigurationType.ALERTS, handedBack.get());
        final JComboBox chosen = field(again, "cboSymbolList");
        waitFor("the list chosen", () -> ((javax.swing.JRadioButton) field(again, "rdoCustSymbolLists")).isSelected()
                && null != chosen.getSelectedItem()
                && id.equals(((SymbolListsCacheManager.SymbolListInfo) chosen.getSelectedItem()).getId()), 5000);
        close(again);
        // The other tests start with no list.
        onEdt(() -> cache.deleteList(id));
        waitFor("the list deleted", () -> combo.getItemCount() == 0, 5000);
    }
}
