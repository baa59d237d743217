/*
 * Starts a Swing window that hosts one panel pair from TIMain, and keeps the user preferences and
 * the panel layout in files between runs. start runs on the event thread and reads the saved
 * preferences. It then registers a listener that writes the preferences back on each change,
 * creates the panel pair and loads any saved layout into it. Next it builds the frame around the
 * pair's two panels and shows it. Closing the window saves the layout, disposes the pair and the
 * frame, and ends the process.
 */
package example;

import com.meldevik.external.PanelPair;
import com.meldevik.external.TIMain;
import com.meldevik.gui.WelcomePanel;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A host program that embeds the component the way a real host would: one frame holding the two
 * panels, its title following the window name, the symbol-linking and popup listeners, the user
 * preferences and the layout kept in files between runs.
 *
 * The server and the Welcome page come from system properties (meldevik.server.host,
 * meldevik.server.port, meldevik.server.url, meldevik.welcome.url); the state files go to
 * meldevik.example.dir (default ~/.meldevik-example).
 */
public class ExampleHost {
    /**
     * When meldevik.example.dir is unset, the state goes to .meldevik-example under the user's
     * home directory.
     */
    private static final File DIR = new File(System.getProperty("meldevik.example.dir",
            new File(System.getProperty("user.home"), ".meldevik-example").getPath()));
    private static final File LAYOUT = new File(DIR, "layout.xml");
    private static final File PREFERENCES = new File(DIR, "preferences.ser");

    public static void main(String[] args) {
        // The frame and panels are built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(ExampleHost::start);
    }

    @SuppressWarnings("unchecked")
    private static void start() {
        // Creates the state directory so that the later writes of both files have a folder to go
        // to.
        DIR.mkdirs();
        // A missing or unreadable preferences file ends up in the catch below, and the preferences
        // are left as they were.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(PREFERENCES))) {
            TIMain.restoreUserPreferences((HashMap<String, Object>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            // First run: no preferences yet.
        }
        // Each change rewrites the whole preferences file with the full current map, not just the
        // changed entry.
        TIMain.setPreferencesChangedListener(() -> {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PREFERENCES))) {
                out.writeObject(TIMain.getUserPreferences());
            } catch (IOException e) {
                System.err.println("Could not save preferences: " + e);
            }
        });
        String welcomeUrl = System.getProperty("meldevik.welcome.url");
        if (null != welcomeUrl)
            WelcomePanel.setInitialUrl(welcomeUrl);

        TIMain.setObfuscatedUserName(System.getProperty("meldevik.user", "demo"));
        final PanelPair panelPair = TIMain.createPanelPair();
        // Without a layout file the panel pair keeps its own starting layout; a read error is only
        // reported.
        if (LAYOUT.exists()) {
            try {
                panelPair.loadFromLayout(new String(Files.readAllBytes(LAYOUT.toPath()),
                        StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.err.println("Could not read the layout: " + e);
            }
        }

        final JFrame frame = new JFrame(panelPair.getWindowName());
        // Only the "windowName" property is acted on, and the frame title is reread from the pair
        // each time it changes.
        panelPair.addPropertyChangeListener(evt -> {
            if ("windowName".equals(evt.getPropertyName()))
                frame.setTitle(panelPair.getWindowName());
        });
        panelPair.setSymbolLinkingListener(symbol -> System.out.println("Symbol linked: " + symbol));
        // The menu is built once and told here each time it opens: the item goes when it closes.
        panelPair.setPopupListener((menu, symbol) -> {
            // With no symbol, the menu opens without the host's item.
            if (null == symbol || symbol.isEmpty())
                return;
            JMenuItem item = new JMenuItem("Host: look up " + symbol);
            item.addActionListener(e -> System.out.println("Host look up: " + symbol));
            menu.add(item);
            // Removing both the item and this listener when the menu closes keeps repeated
            // openings from piling up items and listeners.
            menu.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    menu.remove(item);
                    menu.removePopupMenuListener(this);
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        });
        frame.getContentPane().add(panelPair.getTopSmall(), BorderLayout.NORTH);
        frame.getContentPane().add(panelPair.getClient(), BorderLayout.CENTER);
        // Closing is left to windowClosing below, so the layout can be saved before anything is
        // disposed.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    Files.write(LAYOUT.toPath(),
                            panelPair.saveToLayout().getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    System.err.println("Could not save the layout: " + ex);
                }
                // The layout was read from the pair before this dispose, and the process exits
                // even when that save failed.
                panelPair.dispose();
                frame.dispose();
                System.exit(0);
            }
        });
        // The frame is 1000 by 700 pixels, and passing null centres it on the screen.
        frame.setSize(1000, 700);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
