/*
 * Shows a WizardPanel as the client area under an AlertHeader whose history combo is hidden. The
 * header is wired to a separate AlertPair built from the same initial config. That pair's panel is
 * not returned by getClient, but it receives the header's strategy selector and answers
 * getCurrentConfig. The window does nothing for layout save or restore, and getFormType and
 * getWindowIconName throw UnsupportedOperationException.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class AlertWizardPair implements InternalPanelPair {
    
    private final WizardPanel alertWizard;
    private final AlertHeader alertHeader;
    private final WindowMaster windowMaster;
    private AlertPair alertPair;
    /**
     * Only stored and returned here; this class does not read it for any decision.
     */
    private Boolean wizardAccessedFromDropdown = false;
    
    WindowMaster getWindowMaster() {
        return windowMaster;
    }

    
    public AlertWizardPair(WindowMaster windowMaster, String initialConfig) {
        this.windowMaster = windowMaster;
        
        this.alertWizard =  new WizardPanel(Environment.getInstance().getConnectionMaster(), 
                initialConfig, ConfigWindowManager.ConfigurationType.ALERTS, this);
        // AlertPair's constructor builds its own AlertHeader, so the header built next is a second
        // one over the same pair.
        this.alertPair =  new AlertPair(windowMaster, initialConfig);
        alertHeader = new AlertHeader(this.alertPair);
        alertHeader.hideHistoryCombo();
    }
    
    /**
     * The config comes from the inner AlertPair's panel, not from the wizard panel.
     */
    public String getCurrentConfig() { 
        return alertPair.getCurrentConfig();
    }
        
    public void setWizardFromDropDown(Boolean setting) { wizardAccessedFromDropdown = setting; }
    public Boolean getWizardFromDropDown() { return wizardAccessedFromDropdown; }
    
    public void setShowWizardChkBox(Boolean setting) {
        alertWizard.setShowWizardChkBox(setting);
    }


    @Override
    public JPanel getTopSmall() {
        return alertHeader;
    }

    @Override
    public JPanel getClient() {
        return alertWizard;
    }

    @Override
    public String getWindowName() {
        return "Alert Wizard";
    }

    @Override
    public JPopupMenu getPopup() {
        // No popup menu is offered for this window.
        return null;
    }

    /**
     * Disposes the inner pair's panel and that pair's own header, not the alertHeader field or the
     * wizard panel.
     */
    @Override
    public void dispose() {
        alertPair.dispose();
    }
    
    /**
     * Nothing is written, so this window is not saved in layouts.
     */
    @Override
    public void addToLayout(Element parent) {
    }
    
    @Override
    public void loadFromLayout(Element description) {
    }

    @Override
    public String getFormType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getWindowIconName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
