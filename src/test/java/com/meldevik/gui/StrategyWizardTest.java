/*
 * The tests open the Alert and Top List wizards through tipro: links on the Welcome page and
 * through the selector's Open Wizard item, then check what the wizard shows and what it leaves
 * behind. One program is started for the class, and @Before turns the wizard preference back on,
 * because the checkbox test turns it off. loadedWizard polls until the wizard's tree has rows, and
 * rows reads those rows as StrategyElements. filter sets the two combo boxes and collects what is
 * listed, and expected computes from each element's mark and time-frame bits which elements a
 * filter should list.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.button;
import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.findAll;
import static com.meldevik.StandIn.menuItemStartingWith;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.startShownProgram;
import static com.meldevik.StandIn.stopProgram;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevik.data.ConfigWindowManager.Alert;
import com.meldevik.data.ConfigWindowManager.Filter;
import com.meldevik.data.ConfigWindowManager.StrategyElement;
import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.UserPreferences;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Alert and Top List wizards (WizardPanel), opened from the Welcome page's links and from the
 * strategy selector, against the stand-in server.
 */
public class StrategyWizardTest {

    /**
     * Shared by every test and set once in start().
     */
    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startShownProgram("wizardtester");
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram();
    }

    @Before
    public void wizardOnNewStrategy() {
        // The checkbox test leaves this false; resetting it before each test keeps each test's
        // outcome independent of the order the tests run in.
        UserPreferences.setValue("WIZARD_ON_NEW_STRATEGY", true, false);
        WelcomePanel.showConfigOnNewWindow = true;
    }

    /** Follows a tipro: link of the Welcome page. */
    private static void followWelcomeLink(final String link) throws Exception {
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                // Loading the default factory first makes the Welcome page current, so the find
                // below has a WelcomePanel to send the link to, even after an earlier test
                // replaced the client.
                windowMaster.loadFromFactory(Factory.getDefault());
                WelcomePanel welcome = find(windowMaster.getClient(), WelcomePanel.class);
                // The URL is null; the link text goes in as the event's description.
                welcome.hyperlinkUpdate(new HyperlinkEvent(welcome, HyperlinkEvent.EventType.ACTIVATED, null, link));
                return null;
            }
        });
    }

    /** The wizard now shown, once its strategy list has loaded. */
    private static WizardPanel loadedWizard() throws Exception {
        // The wizard can appear before its tree fills, so both must hold; the poll gives up after
        // 10 seconds.
        waitFor("the wizard's strategies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JTree tree = find(windowMaster.getClient(), JTree.class);
                return null != find(windowMaster.getClient(), WizardPanel.class) && tree.getRowCount() > 0;
            }
        }, 10000);
        return onEdt(new Callable<WizardPanel>() {
            @Override
            public WizardPanel call() {
                return find(windowMaster.getClient(), WizardPanel.class);
            }
        });
    }

    /**
     * Walks only the rows the tree shows, so children of collapsed nodes are not listed. Callers
     * run it on the EDT.
     */
    private static List<StrategyElement> rows(WizardPanel wizard) {
        JTree tree = find(wizard, JTree.class);
        List<StrategyElement> result = new ArrayList<StrategyElement>();
        for (int i = 0; i < tree.getRowCount(); i++)
            result.add((StrategyElement) tree.getPathForRow(i).getLastPathComponent());
        return result;
    }

    /** The direction combo box (0) or the time frame one (1). */
    private static JComboBox combo(WizardPanel wizard, int which) {
        // Relies on findAll's order: the direction box comes first, the time frame box second.
        return findAll(wizard, JComboBox.class).get(which);
    }

    /** Filters on direction and time frame, then keeps the elements listed. */
    private static Set<StrategyElement> filter(final WizardPanel wizard, final int direction, final int timeFrame)
            throws Exception {
        return onEdt(new Callable<Set<StrategyElement>>() {
            @Override
            public Set<StrategyElement> call() {
                // Both boxes are set on every call, and the rows are read in the same event, so
                // the set reflects this filter alone; index 0 is used in the tests as no filter.
                combo(wizard, 0).setSelectedIndex(direction);
                combo(wizard, 1).setSelectedIndex(timeFrame);
                return new HashSet<StrategyElement>(rows(wizard));
            }
        });
    }

    /** The elements of all whose mark is one of icons and whose time frame has the bit (0: any). */
    private static Set<StrategyElement> expected(List<StrategyElement> all, String icons, int bit) {
        // An element matches when its icon string occurs in icons, for example icon "!" in "*!",
        // and when bit is 0 or shares a bit with its time frame. A time frame of 6 passes bit 4 (6
        // & 4 = 4) but fails bit 1 (6 & 1 = 0).
        Set<StrategyElement> result = new HashSet<StrategyElement>();
        for (StrategyElement e : all)
            if (icons.contains(e.getIcon()) && (0 == bit || 0 != (e.getPrepairedStrategy().getTimeFrame() & bit)))
                result.add(e);
        return result;
    }

    @Test
    public void welcomeLinkOpensTheWizardWhereAClickShowsAStrategyAndGoOpensIt() throws Exception {
        followWelcomeLink("tipro:alert/" + WizardPanel.DEFAULT_ALERT_CONFIG);
        final WizardPanel wizard = loadedWizard();
        final StringBuilder expectedConfig = new StringBuilder();
        // Clicked, checked and gone in one event, so no image arriving meanwhile moves the selection.
        String config = onEdt(new Callable<String>() {
            @Override
            public String call() {
                JTree tree = find(wizard, JTree.class);
                // Searches the visible rows by name; if 52 Week High is not listed, get runs past
                // the end and the test fails there.
                int row = 0;
                while (!"52 Week High".equals(rows(wizard).get(row).getName()))
                    row++;
                StrategyElement element = rows(wizard).get(row);
                Rectangle bounds = tree.getRowBounds(row);
                // A press 5 pixels into the row at half its height, which the test expects to
                // select that strategy.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        bounds.x + 5, bounds.y + bounds.height / 2, 1, false));
                // The description pane must read the name, a colon, the platform line separator,
                // then the description.
                assertEquals(element.getName() + ":" + System.getProperty("line.separator") + element.getDescription(),
                        find(wizard, JTextPane.class).getText());
                Set<String> tips = new HashSet<String>();
                Set<String> expectedTips = new HashSet<String>();
                // Only labels that have both a name and a tooltip are counted, and sets are
                // compared, so label order does not matter.
                for (JLabel label : findAll(wizard, JLabel.class))
                    if (null != label.getName() && null != label.getToolTipText())
                        tips.add(label.getName() + " " + label.getToolTipText());
                for (Alert alert : element.getAlertStrategy().getAlerts()) {
                    String quality = element.getAlertStrategy().getAlertQualities().get(alert);
                    // The filter part of the tip is added only when the strategy gives this alert
                    // a quality.
                    expectedTips.add(alert.getInternalCode() + " " + alert.getDescription() + (null == quality ? ""
                            : "; Filter = " + quality + " (" + alert.getFilterDescription() + ")"));
                }
                // Max and min filters are keyed by their own codes, each prefixed with WSF_.
                for (Map.Entry<Filter, String> entry : element.getPrepairedStrategy().getMaxFilters().entrySet())
                    expectedTips.add("WSF_" + entry.getKey().getMaxCode() + " Max " + entry.getKey().getDescription()
                            + " = " + entry.getValue() + " (" + entry.getKey().getUnits() + ")");
                for (Map.Entry<Filter, String> entry : element.getPrepairedStrategy().getMinFilters().entrySet())
                    expectedTips.add("WSF_" + entry.getKey().getMinCode() + " Min " + entry.getKey().getDescription()
                            + " = " + entry.getValue() + " (" + entry.getKey().getUnits() + ")");
                assertEquals(expectedTips, tips);
                // Taken before Go, so the opened window's config can be compared after the wizard
                // has closed.
                expectedConfig.append(element.getAlertStrategy().makeConfigString());
                button(wizard, "Go").doClick();
                // Go must remove the wizard within the same event that opens the Alert window.
                assertNull(find(windowMaster.getClient(), WizardPanel.class));
                return find(windowMaster.getClient(), AlertPanel.class).getConfig();
            }
        });
        assertEquals(expectedConfig.toString(), config);
    }

    @Test
    public void openWizardFromTheSelectorAndCancelKeepsTheWindowsConfig() throws Exception {
        // Cancel must leave exactly this config on the window that opened the wizard.
        final String config = "O=30_41D_0&MinPrice=7&WN=Seven";
        String after = onEdt(new Callable<String>() {
            @Override
            public String call() {
                windowMaster.loadPanelPair(new AlertPair(windowMaster, config));
                Selector selector = find(windowMaster.getTopSmall(), AlertHeader.class).getFooter();
                selector.getPopupMenu().show(selector, 0, selector.getHeight());
                // The popup is hidden after the click, as a real click on the item would close it.
                menuItemStartingWith(selector.getPopupMenu(), "Open Wizard...").doClick();
                selector.getPopupMenu().setVisible(false);
                WizardPanel wizard = find(windowMaster.getClient(), WizardPanel.class);
                assertNotNull(wizard);
                button(wizard, "Cancel").doClick();
                return find(windowMaster.getClient(), AlertPanel.class).getConfig();
            }
        });
        assertEquals(config, after);
    }

    @Test
    public void checkboxSetsThePreferenceForTheWelcomeLinks() throws Exception {
        followWelcomeLink("tipro:toplist/" + WizardPanel.DEFAULT_TOPLIST_CONFIG);
        final WizardPanel wizard = loadedWizard();
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                // Found by its text; it starts selected because of the @Before reset.
                JCheckBox box = (JCheckBox) button(wizard, "Show Wizard window on each new Strategy Scanner window");
                assertTrue(box.isSelected());
                box.doClick();
                return null;
            }
        });
        // The read uses true as its fallback, so false here shows the click stored the preference.
        assertFalse(UserPreferences.getValue("WIZARD_ON_NEW_STRATEGY", true));
        followWelcomeLink("tipro:toplist/" + WizardPanel.DEFAULT_TOPLIST_CONFIG);
        // With the preference off, the same link opens the Top List window directly, with no
        // wizard in between.
        assertNull(find(windowMaster.getClient(), WizardPanel.class));
        assertNotNull(find(windowMaster.getClient(), TopListPanel.class));
    }

    @Test
    public void directionFilterListsOnlyThatDirectionAndClearResets() throws Exception {
        followWelcomeLink("tipro:alert/" + WizardPanel.DEFAULT_ALERT_CONFIG);
        final WizardPanel wizard = loadedWizard();
        List<StrategyElement> all = onEdt(new Callable<List<StrategyElement>>() {
            @Override
            public List<StrategyElement> call() {
                return rows(wizard);
            }
        });
        // Direction indexes 1, 2 and 3 must list the elements marked "+", "*" or "!", and "-"; the
        // last check pairs "-" with time frame index 1, which is bit 4.
        assertEquals(expected(all, "+", 0), filter(wizard, 1, 0));
        assertEquals(expected(all, "*!", 0), filter(wizard, 2, 0));
        assertEquals(expected(all, "-", 0), filter(wizard, 3, 0));
        assertEquals(expected(all, "-", 4), filter(wizard, 3, 1));
        // Guards against the checks above passing on empty sets.
        assertFalse(expected(all, "+", 0).isEmpty() || expected(all, "-", 4).isEmpty());
        List<StrategyElement> cleared = onEdt(new Callable<List<StrategyElement>>() {
            @Override
            public List<StrategyElement> call() {
                // Clear is a label reached by a mouse click; the list it restores must equal the
                // unfiltered rows in the same order.
                for (JLabel label : findAll(wizard, JLabel.class))
                    if ("Clear".equals(label.getText()))
                        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED,
                                System.currentTimeMillis(), 0, 1, 1, 1, false));
                return rows(wizard);
            }
        });
        assertEquals(all, cleared);
    }

    @Test
    public void timeFrameFilterListsOnlyThatTimeFrame() throws Exception {
        followWelcomeLink("tipro:toplist/" + WizardPanel.DEFAULT_TOPLIST_CONFIG);
        final WizardPanel wizard = loadedWizard();
        List<StrategyElement> all = onEdt(new Callable<List<StrategyElement>>() {
            @Override
            public List<StrategyElement> call() {
                return rows(wizard);
            }
        });
        // Intraday, Swing and Long Term, each a bit of the strategy's time frame.
        int[] bits = {4, 2, 1};
        // Time frame index i + 1 pairs with bits[i], so index 1 is bit 4, index 2 is bit 2, and
        // index 3 is bit 1.
        for (int i = 0; i < bits.length; i++) {
            // Direction 0 with icons "+-*!" lets every mark through, so only the time frame bit
            // decides what is listed.
            Set<StrategyElement> listed = filter(wizard, 0, i + 1);
            assertFalse(listed.isEmpty());
            assertEquals(expected(all, "+-*!", bits[i]), listed);
        }
    }
}
