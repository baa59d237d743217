/*
 * Builds the header strip of an alert window: an optional tool icon, a status icon, a window
 * selector and the history combo taken from the AlertPair's panel. The constructor also makes a
 * strategy selector, puts it in the pair's footer and hands it to ConfigToSelector together with
 * this header as the callback. loadFromCollaborateString then passes a chosen configuration on to
 * the pair. A static initializer starts one ALERTS configuration load when the class is first
 * initialized, not once per header.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AlertHeader extends JPanel 
        implements ConfigToSelector.LoadFromCollaborateString
{
    private static final String pathAlert = "/resources/alert_Tool.png";

    static {
        // Runs once per class initialization, before the first constructor, so later headers do
        // not repeat this load.
        new ConfigWindowManager().loadFromServer(
                Environment.getInstance().getConnectionMaster(), 
                ConfigWindowManager.ConfigurationType.ALERTS, 
                null, null);
    }

    /**
     * Releases only the status icon; the selectors and combo are left as they are.
     */
    public void dispose() {
        if (null != statusIcon)
            statusIcon.dispose();
    }
    
    public AlertHeader(AlertPair alertPair) {
        
        //create the selector
        
        Selector windowselector = new Selector(alertPair.getWindowMaster(), false);
        // Kept in a field and placed in the pair's footer, unlike windowselector, which stays in
        // this header.
        strategySelector = new Selector(alertPair.getWindowMaster(), true);
        
        // Must be assigned before the next line, which reads the combo through this field.
        this.alertPair = alertPair;
        

        // This is the panel's own combo, so hideHistoryCombo hides the one the panel supplies.
        historyCombo = this.alertPair.getHistoryCombo();
        this.alertPair.addFooter(strategySelector);
        
        JLabel formIcon = Environment.getImageIcon(pathAlert);
        // A missing image just leaves the icon out rather than failing.
        if (formIcon != null) {
            add(formIcon);
        }

        statusIcon = new StatusIcon();
        add(statusIcon);
        
        add(windowselector);
        add(historyCombo);

        windowselector.addOtherWindows(alertPair.getFormType());
        
        // The instance is not stored; it is built for its wiring, with this header passed as the
        // callback that receives configuration strings.
        new ConfigToSelector(strategySelector, ConfigWindowManager.ConfigurationType.ALERTS, this, alertPair.getFormType(), alertPair);
    }    
    /**
     * @return the strategy Selector that is attached to the footer.
     */
    public Selector getFooter() {
        return strategySelector;
    }
    
    private Selector strategySelector;
    private JComboBox historyCombo;
    private final AlertPair alertPair;
    
    private StatusIcon statusIcon;

    public void hideHistoryCombo(){
        historyCombo.setVisible(false);
    }
    
    /**
     * Forwards to the pair, which sets the panel's configuration.
     */
    @Override
    public void loadFromCollaborateString(String config) {
        alertPair.loadFromCollaborateString(config);
    }
}
