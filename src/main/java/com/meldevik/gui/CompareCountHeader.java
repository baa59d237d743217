/*
 * Builds the top strip of a compare-count window: an optional tool icon, a status icon, and a
 * window selector that offers the other windows of CompareCountPair.FORM_TYPE. dispose releases
 * only the status icon.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CompareCountHeader extends JPanel {
    
     private static final String pathToCompareCount = "/resources/cCount_Tool.png";
    
    public CompareCountHeader(CompareCountPair compareCountPair) {
        Selector windowselector = new Selector(compareCountPair.getWindowMaster(), false);

        JLabel formIcon = Environment.getImageIcon(pathToCompareCount);
        
        // A missing image simply leaves the icon out.
        if (formIcon != null) {
            add(formIcon);
        }

        statusIcon = new StatusIcon();
        add(statusIcon);

        add(windowselector);

        windowselector.addOtherWindows(CompareCountPair.FORM_TYPE);
    }    
    
    public void dispose() {
        if (null != statusIcon)
            statusIcon.dispose();
    }
    
    private StatusIcon statusIcon;
}
