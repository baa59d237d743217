package com.meldevik;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.LoginManager;
import com.meldevik.data.RowData;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.serverconnection.TcpIpConnectionFactory;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

import standin.Channel;
import standin.StandInServer;

/**
 * What the tests share: the stand-in server (stubs/), started once per JVM on free local ports with
 * the component's server settings pointed at it; the program started against it as the host does;
 * and small helpers to act on the event thread, wait, and find components and private fields.
 */
public final class StandIn {
    private static StandInServer server;
    private static JFrame frame;
    private static WindowMaster windowMaster;
    /** The users whose logins the tests answer as full accounts; the stand-in gives only demo ones. */
    private static final Set<String> fullAccounts = ConcurrentHashMap.newKeySet();

    private StandIn() {
    }

    /** A piece of work on the event thread that returns nothing. */
    public interface EdtAction {
        void run() throws Exception;
    }

    /** Starts the stand-in server once. Call before anything touches Environment. */
    public static synchronized StandInServer start() throws Exception {
        if (null == server) {
            server = StandInServer.start(0, 0, Paths.get("stubs", "data"), StandIn::fullLogin);
            System.setProperty("meldevik.server.host", "localhost");
            System.setProperty("meldevik.server.port", Integer.toString(server.getTcpPort()));
            System.setProperty("meldevik.server.url",
                "http://localhost:" + server.getHttpPort() + "/tunnel");
        }
        return server;
    }

    /** Makes the user's later logins full accounts, as a paying user's; returns the user. */
    public static String fullAccount(String user) {
        fullAccounts.add(user);
        return user;
    }

    /** Asked before the stand-in's handlers: answers the login of a full account. */
    private static boolean fullLogin(String command, Map<String, String> request, int id, Channel channel) {
        if (!"login".equals(command) || !fullAccounts.contains(request.get("username")))
            return false;
        channel.setUser(request.get("username"));
        channel.send(id, "<API><LOGIN ACCOUNT_STATUS=\"good\" DEMO=\"0\"/></API>");
        return true;
    }

    /** Starts the stand-in and the component as the host does; returns the window master. */
    public static WindowMaster startProgram(String user) throws Exception {
        start();
        TIMain.setObfuscatedUserName(user);
        return windowMaster = onEdt(() -> (WindowMaster) TIMain.createPanelPair());
    }

    /**
     * Starts the program as startProgram does, shown in a frame as the host shows it, so that
     * popups and the tables' viewports work as on screen.
     */
    public static WindowMaster startShownProgram(final String user) throws Exception {
        startProgram(user);
        return onEdt(() -> {
            frame = new JFrame(user);
            frame.add(windowMaster.getTopSmall(), BorderLayout.NORTH);
            frame.add(windowMaster.getClient(), BorderLayout.CENTER);
            frame.setSize(1000, 600);
            frame.setVisible(true);
            return windowMaster;
        });
    }

    /** Disposes the component, and the frame if it was shown. */
    public static void stopProgram() throws Exception {
        onEdt(() -> {
            windowMaster.dispose();
            if (null != frame)
                frame.dispose();
        });
    }

    /** A connection of its own to the stand-in, logging in as user. */
    public static ConnectionMaster connect(String user) throws Exception {
        ConnectionMaster connectionMaster = new ConnectionMaster();
        // The factory and the vendor before the user name: the life cycle's timer, already
        // running, logs in as soon as it has a user name.
        connectionMaster.getConnectionBase().setConnectionFactory(
                new TcpIpConnectionFactory(new InetSocketAddress("localhost", start().getTcpPort())));
        LoginManager login = connectionMaster.getLoginManager();
        login.setUseSpecialLogin(true);
        login.setVendorId("test");
        login.setUsername(user);
        return connectionMaster;
    }

    /** Runs callable on the event thread and returns its result; what it throws is thrown here. */
    public static <T> T onEdt(final Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        if (failure.get() instanceof Exception)
            throw (Exception) failure.get();
        if (null != failure.get())
            throw (Error) failure.get();
        return result.get();
    }

    public static void onEdt(final EdtAction action) throws Exception {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /** Checks the condition on the event thread every 50 ms until it holds; fails after millis. */
    public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The first component of that type inside container, depth first. */
    public static <T extends Component> T find(Container container, Class<T> type) {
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

    /** Every component of that type inside container, depth first. */
    public static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(findAll((Container) component, type));
        }
        return found;
    }

    /** The button with this text, for dialogs whose scroll bars hold buttons of their own. */
    public static AbstractButton button(Container container, String text) {
        for (AbstractButton button : findAll(container, AbstractButton.class))
            if (text.equals(button.getText()))
                return button;
        return null;
    }

    /** The menu item with this text, searched through the submenus too. */
    public static JMenuItem menuItem(MenuElement menu, String text) {
        return menuItem(menu, text, false);
    }

    /** The menu item whose text starts so, searched through the submenus too. */
    public static JMenuItem menuItemStartingWith(MenuElement menu, String start) {
        return menuItem(menu, start, true);
    }

    private static JMenuItem menuItem(MenuElement menu, String text, boolean start) {
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && (start ? ((JMenuItem) element).getText().startsWith(text)
                    : text.equals(((JMenuItem) element).getText())))
                return (JMenuItem) element;
            JMenuItem found = menuItem(element, text, start);
            if (null != found)
                return found;
        }
        return null;
    }

    /** Clicks a menu item later, for items that open a modal dialog. */
    public static void clickLater(final JMenuItem item) {
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Waits for a shown window of the given type and returns it. */
    public static <T extends Window> T waitForDialog(final Class<T> type, long millis) throws Exception {
        final AtomicReference<T> dialog = new AtomicReference<T>();
        waitFor(type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    dialog.set(type.cast(window));
                    return true;
                }
            }
            return false;
        }, millis);
        return dialog.get();
    }

    /** Disposes every window. */
    public static void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    /** Opens a window through its factory, as the window selector does, and finds its panel. */
    public static <T extends Component> T open(final WindowMaster windowMaster, final String formType,
            final Class<T> panel) throws Exception {
        return onEdt(() -> {
            windowMaster.loadFromFactory(Factory.find(formType, null));
            return find(windowMaster.getClient(), panel);
        });
    }

    /** Opens a window from its saved element, as a layout does, and finds its panel. */
    public static <T extends Component> T open(final WindowMaster windowMaster, final Element window,
            final Class<T> panel) throws Exception {
        return onEdt(() -> {
            windowMaster.loadFromLayout(XmlHelper.getOuterXml((Element) window.getParentNode(), false));
            return find(windowMaster.getClient(), panel);
        });
    }

    /** The current window's element of the layout the window master saves. */
    public static Element saveLayout(final WindowMaster windowMaster) throws Exception {
        return onEdt(() -> XmlHelper.getChildElement(XmlHelper.get(windowMaster.saveToLayout()), "WINDOW"));
    }

    public static String windowName(final WindowMaster windowMaster) throws Exception {
        return onEdt(windowMaster::getWindowName);
    }

    /** The rows of the panel's table, in view order. */
    public static List<RowData> viewRows(final Container panel) throws Exception {
        return onEdt(() -> {
            RowDataTable table = find(panel, RowDataTable.class);
            List<RowData> rows = new ArrayList<RowData>();
            for (int i = 0; i < table.getRowCount(); i++)
                rows.add(table.getRowDatas().get(table.convertRowIndexToModel(i)));
            return rows;
        });
    }

    /** Waits up to 30 seconds for the panel's table to show at least count rows. */
    public static void waitForRows(final Container panel, final int count) throws Exception {
        waitFor(count + " rows", () -> find(panel, RowDataTable.class).getRowCount() >= count, 30000);
    }

    /** A private field's value. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
