package com.meldevik.gui;

import com.meldevik.StandIn;
import com.meldevik.external.TIMain;
import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * What the Top List, Multi-Strategy and Compare Count window tests share: the program started
 * against the stand-in, and small helpers to act on the event thread and find components.
 */
final class WindowTestSupport {

    private WindowTestSupport() {
    }

    interface EdtAction {
        void run() throws Exception;
    }

    /** Starts the stand-in and the component as the host does, and returns the window master. */
    static WindowMaster startProgram(final String user) throws Exception {
        StandIn.start();
        TIMain.setObfuscatedUserName(user);
        return onEdt(new Callable<WindowMaster>() {
            @Override
            public WindowMaster call() {
                WindowMaster windowMaster = (WindowMaster) TIMain.createPanelPair();
                // Shown as the host shows it, so popups and the table's viewport work as on screen.
                JFrame frame = new JFrame(user);
                frame.add(windowMaster.getTopSmall(), BorderLayout.NORTH);
                frame.add(windowMaster.getClient(), BorderLayout.CENTER);
                frame.setSize(1000, 600);
                frame.setVisible(true);
                return windowMaster;
            }
        });
    }

    static <T> T onEdt(final Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            }
        });
        if (null != failure.get())
            throw failure.get();
        return result.get();
    }

    static void onEdt(final EdtAction action) throws Exception {
        onEdt(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                action.run();
                return null;
            }
        });
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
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

    /** The button with this text, for dialogs whose scroll bars hold buttons of their own. */
    static JButton button(Container container, String text) {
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

    static JMenuItem menuItem(MenuElement menu, String text) {
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText()))
                return (JMenuItem) element;
            JMenuItem found = menuItem(element, text);
            if (null != found)
                return found;
        }
        return null;
    }

    /** Clicks a menu item later, for items that open a modal dialog. */
    static void clickLater(final JMenuItem item) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                item.doClick();
            }
        });
    }

    /** Waits for a shown dialog of the given type and returns it. */
    static <T extends Window> T waitForDialog(final Class<T> type) throws Exception {
        final AtomicReference<T> dialog = new AtomicReference<T>();
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Window window : Window.getWindows()) {
                    if (type.isInstance(window) && window.isShowing()) {
                        dialog.set(type.cast(window));
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        return dialog.get();
    }

    /** Opens a window through its factory, as the window selector does, and finds its panel. */
    static <T extends Component> T open(final WindowMaster windowMaster, final String formType, final Class<T> panel)
            throws Exception {
        return onEdt(new Callable<T>() {
            @Override
            public T call() {
                windowMaster.loadFromFactory(Factory.find(formType, null));
                return find(windowMaster.getClient(), panel);
            }
        });
    }

    /** Opens a window from its saved element, as a layout does, and finds its panel. */
    static <T extends Component> T open(final WindowMaster windowMaster, final Element window, final Class<T> panel)
            throws Exception {
        return onEdt(new Callable<T>() {
            @Override
            public T call() {
                windowMaster.loadFromLayout(XmlHelper.getOuterXml((Element) window.getParentNode(), false));
                return find(windowMaster.getClient(), panel);
            }
        });
    }

    /** The current window's element of the layout the window master saves. */
    static Element saveLayout(final WindowMaster windowMaster) throws Exception {
        return onEdt(new Callable<Element>() {
            @Override
            public Element call() {
                return XmlHelper.getChildElement(XmlHelper.get(windowMaster.saveToLayout()), "WINDOW");
            }
        });
    }

    static String windowName(final WindowMaster windowMaster) throws Exception {
        return onEdt(new Callable<String>() {
            @Override
            public String call() {
                return windowMaster.getWindowName();
            }
        });
    }
}
