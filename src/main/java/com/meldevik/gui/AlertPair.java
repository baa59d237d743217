/*
 * Joins an AlertPanel, used as the client area, and an AlertHeader, used as the top strip, into
 * one window for WindowMaster. The panel is created before the header because the header's
 * constructor calls back into getHistoryCombo and addFooter, and both reach the panel.
 * registerFactory registers a factory under FORM_TYPE. It builds new windows from DEFAULT_CONFIG,
 * or restored windows from an empty config followed by the saved layout. Most remaining methods
 * simply delegate to the panel.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class AlertPair implements InternalPanelPair {
	
    private final AlertPanel alertPanel;
    private final AlertHeader alertHeader;
    private final WindowMaster windowMaster;
    
    private final static String CONFIG = "CONFIG";
    
    /**
     * the default config for a new alert window.
     */
    private static final String DEFAULT_CONFIG = "O=30_41D_0&MinPrice=1&MinRV=0.5&MinVol1=50&MinVol5D=100000"
            + "&WN=High%2fLow+Ticker&SL=X1o5&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price"
            + "&show5=FCD&show6=RV&show7=TV&col_ver=1";
    
    /**
     * Package-private; AlertHeader and AlertWizardPair use it to reach the WindowMaster.
     */
    WindowMaster getWindowMaster() {
        return windowMaster;
    }

    
    public AlertPair(WindowMaster windowMaster, String initialConfig) {
        this.windowMaster = windowMaster;
        // Must come before the header: AlertHeader's constructor calls getHistoryCombo and
        // addFooter, which dereference alertPanel.
        this.alertPanel =  new AlertPanel(Environment.getInstance().getConnectionMaster(), initialConfig, this);
        alertHeader = new AlertHeader(this);
    }

    public void addFooter(Selector selector) {
        alertPanel.addComponent(selector);
    }

    public JComboBox getHistoryCombo() {
        return alertPanel.getHistoryCombobox();
    }
    
    
    /**
     * Used both as the factory's internal name and as getFormType, so saved layouts and the
     * registered factory use the same key.
     */
    static final String FORM_TYPE = "ALERT_WINDOW";
    
    /**
     * Builds an anonymous Factory and registers it with add(); nothing is registered until this is
     * called.
     */
    public static void registerFactory() {
        new Factory() {

            @Override
            public String getUserFriendlyName() {
                return "Alert";
            }

            @Override
            public String getInternalName() {
                return FORM_TYPE;
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster) {
                // A fresh window starts from the default configuration string.
                return new AlertPair(windowMaster, DEFAULT_CONFIG);
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster, Element windowLayout) {
                // A restored window starts with an empty config, and its settings then come only
                // from the saved layout element.
                AlertPair alertPair = new AlertPair(windowMaster, "");
                alertPair.loadFromLayout(windowLayout);
                return alertPair;
            }
            
        }.add();
    }

    @Override
    public JPanel getTopSmall() {
        return alertHeader;
    }

    @Override
    public JPanel getClient() {
        return alertPanel;
    }

    @Override
    public String getWindowName() {
        return alertPanel.getTheTitle();
    }

    @Override
    public void dispose() {
        // The panel is disposed first, then the header's status icon.
        alertPanel.dispose();
        alertHeader.dispose();
    }
    
    @Override
    public void addToLayout(Element parent) {
        // SaveBase writes the common window element, and the panel adds its own state inside it.
        Element window = WindowMaster.SaveBase(parent, this);
        alertPanel.SaveLayout(window);
    }
    
    @Override
    public void loadFromLayout(Element description) {
        alertPanel.restore(description);
    }

    @Override
    public String getFormType() {
        return FORM_TYPE;
    }

    @Override
    public JPopupMenu getPopup() {
        return alertPanel.getPopup();
    }

    
    /**
     * Package-private; reached through AlertHeader's LoadFromCollaborateString callback.
     */
    void loadFromCollaborateString(String config) {
        alertPanel.setConfiguration(config);
    }

    @Override
    public String getWindowIconName() {
        return "ALERTS";
    }

    public void openConfigWindow() {
        alertPanel.openConfigWindow();
    }
    
    public String getCurrentConfig() {
        return alertPanel.getConfig();
        
    }
    
    /**
     * Its only effect is enableLiveAlerts on the panel.
     */
    public void clearHistoryAfterStrategyComboSelectionChange() {
        alertPanel.enableLiveAlerts();
        
    }
    
}
