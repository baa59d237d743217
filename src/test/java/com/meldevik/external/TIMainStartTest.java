/*
 * Starts the whole program once in demo mode against the HTTP server returned by StandIn.start,
 * and checks it through the PanelPair the host uses. The tests cover the first window, the login,
 * saving and loading the layout, and the Connection menu. panelPair and connectionMaster are
 * static and shared by all tests, so each test sees what earlier ones left behind. waitForLogin
 * polls the account status for up to ten seconds and is called again after each action that
 * reconnects. Swing components are read and clicked inside onEdt callables.
 */
package com.meldevik.external;

import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.startProgram;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.LoginManager;
import com.meldevik.gui.Environment;
import com.meldevik.gui.WelcomePanel;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.util.AutoFactory;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's calls, against the stand-in server: the Welcome window, the login behind it, its
 * layout and the Connection menu.
 */
public class TIMainStartTest {
    private static PanelPair panelPair;
    private static ConnectionMaster connectionMaster;

    @BeforeClass
    public static void start() throws Exception {
        // The Welcome page address is set before startProgram, using the local HTTP port of the
        // started server.
        WelcomePanel.setInitialUrl("http://localhost:" + StandIn.start().getHttpPort() + "/welcome.html");
        panelPair = startProgram("demo");
        connectionMaster = Environment.getInstance().getConnectionMaster();
    }

    private static void waitForLogin() throws Exception {
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                // Only Good counts as logged in; null or any other status keeps the wait going.
                return LoginManager.AccountStatus.Good
                        == connectionMaster.getLoginManager().getAccountStatus();
            }
        }, 10000);
    }

    @Test
    public void hostCallsShowTheWelcomeWindowLoggedInWithItsPage() throws Exception {
        assertEquals("Welcome Screen", panelPair.getWindowName());
        final WelcomePanel welcome = onEdt(new Callable<WelcomePanel>() {
            public WelcomePanel call() {
                return find(panelPair.getClient(), WelcomePanel.class);
            }
        });
        assertNotNull(welcome);
        JMenuItem first = onEdt(new Callable<JMenuItem>() {
            public JMenuItem call() {
                // Entry 0 of the window selector's popup menu is expected to be the Welcome item.
                return (JMenuItem) find(panelPair.getTopSmall(), Selector.class).getPopupMenu()
                        .getComponent(0);
            }
        });
        assertEquals("Welcome", first.getText());
        assertFalse("the current window can't be chosen again", first.isEnabled());

        waitForLogin();
        assertTrue(connectionMaster.getLoginManager().isDemo());
        waitFor("the general info", new Callable<Boolean>() {
            public Boolean call() {
                return connectionMaster.getGeneralInfoManager().getDataReady();
            }
        }, 10000);
        waitFor("the Welcome page", new Callable<Boolean>() {
            public Boolean call() {
                // The page counts as loaded once its text contains the marker tipro:, checked for
                // up to ten seconds.
                return find(welcome, JEditorPane.class).getText().contains("tipro:");
            }
        }, 10000);
    }

    @Test
    public void layoutRoundTripsAndAnUnknownOneFallsBackToWelcome() throws Exception {
        // The saved layout must name the WELCOME_SCREEN form type; the whole layout is printed as
        // the failure message.
        final String saved = panelPair.saveToLayout();
        assertTrue(saved, saved.contains("WELCOME_SCREEN"));
        final Component before = panelPair.getClient().getComponent(0);
        onEdt(new Callable<Void>() {
            public Void call() {
                panelPair.loadFromLayout(saved);
                return null;
            }
        });
        // Loading builds a new client component rather than keeping the old one, and saving again
        // must give the identical text.
        assertNotSame(before, panelPair.getClient().getComponent(0));
        assertEquals(saved, panelPair.saveToLayout());
        onEdt(new Callable<Void>() {
            public Void call() {
                // NO_SUCH is not a known form type, so after loading it the saved layout must
                // still equal the Welcome layout saved before.
                panelPair.loadFromLayout("<LAYOUT><WINDOW FORM_TYPE=\"NO_SUCH\"/></LAYOUT>");
                return null;
            }
        });
        assertEquals(saved, panelPair.saveToLayout());
    }

    @Test
    public void connectionMenuSwitchesToHttpsAndLogsInAgain() throws Exception {
        waitForLogin();
        final JMenu menu = onEdt(new Callable<JMenu>() {
            public JMenu call() {
                return (JMenu) AutoFactory.getConnectionMenuItem();
            }
        });
        assertTrue(menu.isEnabled());
        // Menu entries are reached by index: 0 resets the connection, 2 and 3 pick TCP/IP and
        // HTTPS, 4 toggles auto-detect.
        onEdt(new Callable<Void>() {
            public Void call() {
                ((JMenuItem) menu.getMenuComponent(4)).doClick();  // Auto-detect off
                ((JMenuItem) menu.getMenuComponent(3)).doClick();  // HTTPS
                return null;
            }
        });
        // The protocol change reconnects, so a fresh login to Good is awaited.
        waitForLogin();
        onEdt(new Callable<Void>() {
            public Void call() {
                ((JMenuItem) menu.getMenuComponent(0)).doClick();  // Reset Connection
                return null;
            }
        });
        // Reset clears the account status to null at once, checked before the new login sets it
        // back to Good.
        assertEquals(null, connectionMaster.getLoginManager().getAccountStatus());
        waitForLogin();
        onEdt(new Callable<Void>() {
            public Void call() {
                ((JMenuItem) menu.getMenuComponent(2)).doClick();  // TCP/IP
                ((JMenuItem) menu.getMenuComponent(4)).doClick();  // Auto-detect on
                return null;
            }
        });
        // The last wait checks that a login also succeeds after the switch back to TCP/IP with
        // auto-detect on.
        waitForLogin();
    }
}
