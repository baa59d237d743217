package com.meldevik.gui.oddsmaker;

import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.waitForDialog;

import com.meldevik.StandIn;

import java.awt.Window;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The screens' own main methods each open their window.
 */
public class OddsMakerScreensMainTest {

    /** Waits for the window that main opened, and closes it. */
    private static void opened(Class<? extends Window> type) throws Exception {
        Window shown = waitForDialog(type, 5000);
        // Closed in a later event, after the ones the window queued while opening.
        onEdt(shown::dispose);
    }

    @Test
    public void eachMainOpensItsWindow() throws Exception {
        StandIn.start();
        LookAndFeel saved = UIManager.getLookAndFeel();
        try {
            OddsMakerConfig.main(new String[0]);
            opened(OddsMakerConfig.class);
            OddsMakerResultsDialog.main(new String[0]);
            opened(OddsMakerResultsDialog.class);
            OddsMakerResults.main(new String[0]);
            opened(OddsMakerResults.class);
        } finally {
            UIManager.setLookAndFeel(saved);
        }
    }
}
