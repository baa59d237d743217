/*
 * Two tests share one program started for the class and stopped after it, so every test drives the
 * same WindowMaster and any windows or recent settings left by the first may still be there for
 * the second. openSelector opens the footer Selector's popup of an Alert or Top List header, and
 * openTopList loads a Top List window, then polls ConfigWindowManager until the server's reply is
 * in. One test picks a predefined strategy from the popup and checks that the Top List window
 * restarts with it. The other reloads the recent settings without a config and checks that the
 * popup still shows its predefined folders.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.menuItemStartingWith;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.startShownProgram;
import static com.meldevik.StandIn.stopProgram;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;

import java.awt.Container;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The strategy selector in the footer of the Alert and Top List windows (ConfigToSelector), from
 * the program's start against the stand-in server.
 */
public class StrategySelectorTest {

    /**
     * Set once in start() and read by every helper; the tests reach windows only through it.
     */
    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startShownProgram("selectortester");
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram();
    }

    /** Opens the footer strategy selector's popup as a click on it does. */
    private static JPopupMenu openSelector(final Class<? extends Container> headerType) throws Exception {
        // The header is found, and its popup shown and returned, inside one onEdt call.
        return onEdt(new Callable<JPopupMenu>() {
            @Override
            public JPopupMenu call() {
                Container header = find(windowMaster.getTopSmall(), headerType);
                // The cast is chosen by the found header's type, so a headerType other than
                // AlertHeader must be a TopListHeader.
                Selector selector = header instanceof AlertHeader ? ((AlertHeader) header).getFooter()
                        : ((TopListHeader) header).getFooter();
                // Placed just below the selector, where a click on it would open the popup.
                selector.getPopupMenu().show(selector, 0, selector.getHeight());
                return selector.getPopupMenu();
            }
        });
    }

    /** Opens a Top List window; current: wait until its config is the recent current settings. */
    private static void openTopList(final String config, final boolean current) throws Exception {
        // loadPanelPair returns nothing, so the Callable returns null only to fit onEdt.
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                windowMaster.loadPanelPair(new TopListPair(windowMaster, config));
                return null;
            }
        });
        // The window's strategy load tells the server of this config, which lists it as recent.
        waitFor("the top list definitions for " + config, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled for up to 10 seconds, and null until the server's first list arrives.
                // With current false, any recent list will do. With current true, its current
                // settings must carry exactly this config string, so a list left from an earlier
                // window does not end the wait.
                ConfigWindowManager recent = ConfigWindowManager.getRecentTopListConfig();
                return null != recent && (!current || null != recent.getCurrentSettings()
                        && config.equals(recent.getCurrentSettings().getOriginalConfigString()));
            }
        }, 10000);
    }

    @Test
    public void popupListsPredefinedAndRecentStrategiesAndPickingOneRestartsTheWindow() throws Exception {
        // The first window waits only for some recent list, and the second waits until it is the
        // current one. That leaves the first as a past entry in Recent Settings and the second as
        // the running strategy.
        openTopList("form=1&show0=Price&show1=TV&MinPrice=2&sort=MaxTV", false);
        openTopList("form=1&show0=Price&show1=RV&MinPrice=3&sort=MaxRV&WN=Mine", true);
        final JPopupMenu popup = openSelector(TopListHeader.class);
        final JMenuItem gainers = onEdt(new Callable<JMenuItem>() {
            @Override
            public JMenuItem call() {
                JMenu recent = (JMenu) menuItemStartingWith(popup, "Recent Settings");
                // The earlier window, by its age; the running strategy is left out.
                assertNotNull(menuItemStartingWith(recent, "You started this window "));
                assertNull(menuItemStartingWith(recent, "Current Settings"));
                assertNotNull(menuItemStartingWith(popup, "Refresh Recent Settings"));
                JMenu price = (JMenu) menuItemStartingWith(popup, "Price");
                return menuItemStartingWith(price, "Top Gainers");
            }
        });
        assertNotNull(gainers);
        final String config = onEdt(new Callable<String>() {
            @Override
            public String call() {
                // The click and the read share one EDT event, so the test expects the Top List
                // panel to carry the new config as soon as doClick returns.
                gainers.doClick();
                popup.setVisible(false);
                return find(windowMaster.getClient(), TopListPanel.class).getConfig();
            }
        });
        // Only the window-name suffix is checked, leaving the rest of the picked config open.
        assertTrue(config, config.endsWith("&WN=Top+Gainers"));
        assertEquals("Top Gainers", onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                return find(windowMaster.getTopSmall(), TopListHeader.class).getFooter().getSelectedItem();
            }
        }));
    }

    @Test
    public void reloadedSelectorWithNoCurrentSettingsKeepsItsFolders() throws Exception {
        // The recent alert list current right after this load, kept so the reload below can be
        // told apart by identity.
        final ConfigWindowManager before = onEdt(new Callable<ConfigWindowManager>() {
            @Override
            public ConfigWindowManager call() {
                windowMaster.loadPanelPair(new AlertPair(windowMaster, WizardPanel.DEFAULT_ALERT_CONFIG));
                return ConfigWindowManager.getRecentAlertConfig();
            }
        });
        final JPopupMenu popup = openSelector(AlertHeader.class);
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                // The item may carry either label; Load Settings is clicked when present, else
                // Refresh Recent Settings.
                JMenuItem load = menuItemStartingWith(popup, "Load Settings");
                (null == load ? menuItemStartingWith(popup, "Refresh Recent Settings") : load).doClick();
                // As a click on the item closes the menu.
                popup.setVisible(false);
                return null;
            }
        });
        // A fresh load, asked with no config, so it has no current settings.
        waitFor("the reloaded alert definitions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ConfigWindowManager recent = ConfigWindowManager.getRecentAlertConfig();
                // before != recent compares references, so only a new ConfigWindowManager ends the
                // wait, not an equal one.
                return null != recent && before != recent && null == recent.getCurrentSettings();
            }
        }, 10000);
        // The returned menu is not kept: the checks below reuse popup, which relies on
        // getPopupMenu returning the same menu each time.
        openSelector(AlertHeader.class);
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                // Highs and Lows must still be a submenu, with 52 Week High found somewhere in the
                // popup.
                assertTrue(menuItemStartingWith(popup, "Highs and Lows") instanceof JMenu);
                assertNotNull(menuItemStartingWith(popup, "52 Week High"));
                assertNotNull(menuItemStartingWith(popup, "Refresh Recent Settings"));
                return null;
            }
        });
    }
}
