/*
 * Pairs a top list header with a wizard panel as one internal window, in place of the usual top
 * list panel. An inner TopListPair is built from the same configuration, and the header and the
 * current configuration are both taken from it. The history combo is hidden in this header, and
 * the window adds nothing to a saved layout.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class TopListWizardPair implements InternalPanelPair {

    private final WizardPanel topListWizard;
    private final TopListHeader topListHeader;
    private final WindowMaster windowMaster;
    private TopListPair topListPair;
    /**
     * Only stored and returned by the accessors below; nothing in this class reads it.
     */
    private Boolean wizardAccessedFromDropdown = false;

    WindowMaster getWindowMaster() {
        return windowMaster;
    }

    public TopListWizardPair(final WindowMaster windowMaster, final String initialConfig) {
        this.windowMaster = windowMaster;

        topListWizard = new WizardPanel(Environment.getInstance().getConnectionMaster(),
                initialConfig, ConfigWindowManager.ConfigurationType.TOP_LIST, this);
        
        // TopListPair builds its own header as well; the header created next is a second one on
        // the same pair, so that pair's panel also receives this header's strategy selector
        // through addFooter.
        this.topListPair = new TopListPair(windowMaster, initialConfig);
        
        topListHeader = new TopListHeader(this.topListPair);
        topListHeader.hideHistoryCombo();
        
    }

    /**
     * Reads the configuration of the inner pair's panel, not the wizard panel.
     */
    public String getCurrentConfig() {
        return this.topListPair.getCurrentConfig();
    }
    
    public void setWizardFromDropDown(Boolean setting){
        this.wizardAccessedFromDropdown = setting;
    }
    
    public Boolean getWizardFromDropDown(){
        return this.wizardAccessedFromDropdown;
    }
    
    public void setShowWizardChkBox(Boolean setting){
        this.topListWizard.setShowWizardChkBox(setting);
    }

    
    @Override
    public JPanel getTopSmall() {
        return topListHeader;
    }

    @Override
    public JPanel getClient() {
        return topListWizard;
    }

    @Override
    public String getWindowName() {
        return "Top List Wizard";
    }

    @Override
    public JPopupMenu getPopup() {
        // No context menu is offered for the wizard window.
        return null;
    }

    @Override
    public void dispose() {
        // Disposing the inner pair disposes its panel and the header it built itself.
        this.topListPair.dispose();
    }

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
