package com.meldevik.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The strategy selector in the footer of the Alert and Top List windows (ConfigToSelector), from
 * the program's start against the stand-in server.
 */
public class StrategySelectorTest {

    private static WindowMaster windowMaster;
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
        TIMain.setObfuscatedUserName("selectortester");
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                windowMaster = (WindowMaster) TIMain.createPanelPair();
                frame = new JFrame();
                frame.add(windowMaster.getTopSmall(), BorderLayout.NORTH);
                frame.add(windowMaster.getClient(), BorderLayout.CENTER);
                frame.setSize(900, 600);
                frame.setVisible(true);
                return null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                windowMaster.dispose();
                frame.dispose();
                return null;
            }
        });
    }

    static <T> T onEdt(final Callable<T> callable) throws Exception {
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

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static <T extends Component> T find(Container container, Class<T> type) {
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

    /** The item of that text, searched through the submenus too. */
    static JMenuItem menuItem(MenuElement menu, String text) {
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && ((JMenuItem) element).getText().startsWith(text))
                return (JMenuItem) element;
            JMenuItem found = menuItem(element, text);
            if (null != found)
                return found;
        }
        return null;
    }

    /** Opens the footer strategy selector's popup as a click on it does. */
    static JPopupMenu openSelector(final Class<? extends Container> headerType) throws Exception {
        return onEdt(new Callable<JPopupMenu>() {
            @Override
            public JPopupMenu call() {
                Container header = find(windowMaster.getTopSmall(), headerType);
                Selector selector = header instanceof AlertHeader ? ((AlertHeader) header).getFooter()
                        : ((TopListHeader) header).getFooter();
                selector.getPopupMenu().show(selector, 0, selector.getHeight());
                return selector.getPopupMenu();
            }
        });
    }

    /** Opens a Top List window; current: wait until its config is the recent current settings. */
    private static void openTopList(final String config, final boolean current) throws Exception {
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
                ConfigWindowManager recent = ConfigWindowManager.getRecentTopListConfig();
                return null != recent && (!current || null != recent.getCurrentSettings()
                        && config.equals(recent.getCurrentSettings().getOriginalConfigString()));
            }
        });
    }

    @Test
    public void popupListsPredefinedAndRecentStrategiesAndPickingOneRestartsTheWindow() throws Exception {
        openTopList("form=1&show0=Price&show1=TV&MinPrice=2&sort=MaxTV", false);
        openTopList("form=1&show0=Price&show1=RV&MinPrice=3&sort=MaxRV&WN=Mine", true);
        final JPopupMenu popup = openSelector(TopListHeader.class);
        final JMenuItem gainers = onEdt(new Callable<JMenuItem>() {
            @Override
            public JMenuItem call() {
                JMenu recent = (JMenu) menuItem(popup, "Recent Settings");
                // The earlier window, by its age; the running strategy is left out.
                assertNotNull(menuItem(recent, "You started this window "));
                assertNull(menuItem(recent, "Current Settings"));
                assertNotNull(menuItem(popup, "Refresh Recent Settings"));
                JMenu price = (JMenu) menuItem(popup, "Price");
                return menuItem(price, "Top Gainers");
            }
        });
        assertNotNull(gainers);
        final String config = onEdt(new Callable<String>() {
            @Override
            public String call() {
                gainers.doClick();
                popup.setVisible(false);
                return find(windowMaster.getClient(), TopListPanel.class).getConfig();
            }
        });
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
                JMenuItem load = menuItem(popup, "Load Settings");
                (null == load ? menuItem(popup, "Refresh Recent Settings") : load).doClick();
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
                return null != recent && before != recent && null == recent.getCurrentSettings();
            }
        });
        openSelector(AlertHeader.class);
        onEdt(new Callable<Object>() {
            @Override
            public Object call() {
                assertTrue(menuItem(popup, "Highs and Lows") instanceof JMenu);
                assertNotNull(menuItem(popup, "52 Week High"));
                assertNotNull(menuItem(popup, "Refresh Recent Settings"));
                return null;
            }
        });
    }
}
