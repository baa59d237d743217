package com.meldevik.external;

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
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The host's calls, against the stand-in server: the Welcome window, the login behind it, its
 * layout and the Connection menu.
 */
public class TIMainStartTest {
    private static PanelPair panelPair;
    private static ConnectionMaster connectionMaster;

    @BeforeClass
    public static void start() throws Exception {
        StandInServer server = StandIn.start();
        WelcomePanel.setInitialUrl("http://localhost:" + server.getHttpPort() + "/welcome.html");
        panelPair = onEdt(new Callable<PanelPair>() {
            public PanelPair call() {
                TIMain.setObfuscatedUserName("demo");
                return TIMain.createPanelPair();
            }
        });
        connectionMaster = Environment.getInstance().getConnectionMaster();
    }

    private static <T> T onEdt(final Callable<T> job) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(job.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return result.get();
    }

    private static <T extends Component> T find(Component in, Class<T> type) {
        if (type.isInstance(in))
            return type.cast(in);
        if (in instanceof Container)
            for (Component child : ((Container) in).getComponents()) {
                T found = find(child, type);
                if (null != found)
                    return found;
            }
        return null;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !onEdt(condition); i++)
            Thread.sleep(50);
        assertTrue(onEdt(condition));
    }

    private static void waitForLogin() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return LoginManager.AccountStatus.Good
                        == connectionMaster.getLoginManager().getAccountStatus();
            }
        });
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
                return (JMenuItem) find(panelPair.getTopSmall(), Selector.class).getPopupMenu()
                        .getComponent(0);
            }
        });
        assertEquals("Welcome", first.getText());
        assertFalse("the current window can't be chosen again", first.isEnabled());

        waitForLogin();
        assertTrue(connectionMaster.getLoginManager().isDemo());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return connectionMaster.getGeneralInfoManager().getDataReady();
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return find(welcome, JEditorPane.class).getText().contains("tipro:");
            }
        });
    }

    @Test
    public void layoutRoundTripsAndAnUnknownOneFallsBackToWelcome() throws Exception {
        final String saved = panelPair.saveToLayout();
        assertTrue(saved, saved.contains("WELCOME_SCREEN"));
        final Component before = panelPair.getClient().getComponent(0);
        onEdt(new Callable<Void>() {
            public Void call() {
                panelPair.loadFromLayout(saved);
                return null;
            }
        });
        assertNotSame(before, panelPair.getClient().getComponent(0));
        assertEquals(saved, panelPair.saveToLayout());
        onEdt(new Callable<Void>() {
            public Void call() {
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
        onEdt(new Callable<Void>() {
            public Void call() {
                ((JMenuItem) menu.getMenuComponent(4)).doClick();  // Auto-detect off
                ((JMenuItem) menu.getMenuComponent(3)).doClick();  // HTTPS
                return null;
            }
        });
        waitForLogin();
        onEdt(new Callable<Void>() {
            public Void call() {
                ((JMenuItem) menu.getMenuComponent(0)).doClick();  // Reset Connection
                return null;
            }
        });
        assertEquals(null, connectionMaster.getLoginManager().getAccountStatus());
        waitForLogin();
        onEdt(new Callable<Void>() {
            public Void call() {
                ((JMenuItem) menu.getMenuComponent(2)).doClick();  // TCP/IP
                ((JMenuItem) menu.getMenuComponent(4)).doClick();  // Auto-detect on
                return null;
            }
        });
        waitForLogin();
    }
}
