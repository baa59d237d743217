/*
 * Builds the small header panel of a top list window: an optional form icon, a status icon, a
 * window selector and the history combo taken from the pair's panel, while a strategy selector
 * goes into that panel instead. The static block runs once when the class is initialised and asks
 * the server for top list configurations. Configuration strings picked through the strategy
 * selector come back through loadFromCollaborateString and are handed to the owning TopListPair.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TopListHeader extends JPanel implements
    ConfigToSelector.LoadFromCollaborateString {
    
    
    static {
        
        
        //  Load the top list configurations from the server once, when the class is first used
        ConfigWindowManager cwm = new ConfigWindowManager();
        cwm.loadFromServer(Environment.getInstance().getConnectionMaster(),
                ConfigWindowManager.ConfigurationType.TOP_LIST, null, null);
    }
    
    private final TopListPair topListPair;
    private static final String pathTopList = "/resources/topList_Tool.png";
    private StatusIcon statusIcon;
    private Selector strategySelector;
    private JComboBox historyCombo;

    /**
     * statusIcon is assigned in the constructor, so the null check only matters for a header whose
     * construction stopped before that assignment.
     */
    public void dispose() {
        if (null != statusIcon) {
            statusIcon.dispose();
        }
    }

    public TopListHeader(TopListPair topListPair) {

        this.topListPair = topListPair;

        Selector windowSelector = new Selector(topListPair.getWindowMaster(), false);
        strategySelector = new Selector(topListPair.getWindowMaster(), true);
        historyCombo = topListPair.getHistoryCombo();

        JLabel formIcon = Environment.getImageIcon(pathTopList);
        // The strategy selector is not added to this header; the pair passes it to its panel's
        // addComponent, and getFooter returns it.
        this.topListPair.addFooter(strategySelector);

        if (formIcon != null) {
            add(formIcon);
        }

        // Components appear in the order they are added: icon, status icon, window selector,
        // history combo.
        statusIcon = new StatusIcon();
        add(statusIcon);
        
        add(windowSelector);
        add(historyCombo);
        windowSelector.addOtherWindows(topListPair.getFormType());
        
        // The ConfigToSelector is not stored; it gets strategySelector, the TOP_LIST type and this
        // header as its LoadFromCollaborateString target.
        new ConfigToSelector(strategySelector, ConfigWindowManager.ConfigurationType.TOP_LIST, this,
                topListPair.getFormType(), topListPair);

    }

    public Selector getFooter() {
        return this.strategySelector;
    }

    public void hideHistoryCombo() {
        this.historyCombo.setVisible(false);
    }

    /**
     * The pair passes the string to its panel's setConfiguration.
     */
    public void loadFromCollaborateString(String config) {
        this.topListPair.loadFromCollaborateString(config);

    }
}
