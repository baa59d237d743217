package com.meldevik.gui.oddsmaker;

import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;

import java.awt.Window;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The screens' own main methods each open their window.
 */
public class OddsMakerScreensMainTest {

    private static boolean opened(Class<?> type) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            Window shown = OddsMakerResultsDialogTest.onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (type.isInstance(window) && window.isShowing()) {
                        return window;
                    }
                }
                return null;
            });
            if (null != shown) {
                // Closed in a later event, after the ones the window queued while opening.
                OddsMakerResultsDialogTest.onEdt(() -> {
                    shown.dispose();
                    return null;
                });
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void eachMainOpensItsWindow() throws Exception {
        StandIn.start();
        LookAndFeel saved = UIManager.getLookAndFeel();
        try {
            OddsMakerConfig.main(new String[0]);
            assertTrue(opened(OddsMakerConfig.class));
            OddsMakerResultsDialog.main(new String[0]);
            assertTrue(opened(OddsMakerResultsDialog.class));
            OddsMakerResults.main(new String[0]);
            assertTrue(opened(OddsMakerResults.class));
        } finally {
            UIManager.setLookAndFeel(saved);
        }
    }
}
