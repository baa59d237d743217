/*
 * Builds a header panel that shows an optional animated icon, then a selector tied to the welcome
 * pair's window master.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WelcomeHeader extends JPanel {

    private static final String pathToConnect = "resources/sineWaveGreen.gif";

    public WelcomeHeader(WelcomePair welcomePair) {

        Selector selector =  new Selector (welcomePair.getWindowMaster());

        JLabel connectIcon = Environment.getAnimatedImageIcon(pathToConnect);

        // If the image lookup returns null, the icon is left out and only the selector is shown.
        if(connectIcon != null) {
            add(connectIcon);
        }
        add(selector);

        selector.addOtherWindows(WelcomePair.FORM_TYPE);
    }
}
