/*
 * Pairs a large central strategy panel with a small header to form one internal window, and
 * registers a factory that builds that window either with the built-in default strategies or from
 * a saved XML layout. The constructor creates the panel, which uses the environment's connection
 * master, and then the header, and both receive this pair. Saving writes the common window element
 * through WindowMaster and then lets the panel add its own layout to it, while loading passes the
 * element straight to the panel. Disposal closes the panel before disposing the header.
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

/**
 * Creates the Multi-Strategy internal window.
 */
public class MultiStrategyPair implements InternalPanelPair {
    /**
     * The large, central panel that shows the strategies
     */
    private final MultiStrategy multiStrategyPanel;

    /**
     * The small header
     */
    private final MultiStrategyHeader multiStrategyHeader;

    /**
     * Kept so that anything holding this pair can reach the owning window master through the
     * package-private getter below.
     */
    private final WindowMaster windowMaster;
    
    WindowMaster getWindowMaster () {
        return windowMaster;
    }
    public MultiStrategyPair(WindowMaster windowMaster) {
        // Assigned before the panels are built, so the field is already set when their
        // constructors receive this pair.
        this.windowMaster = windowMaster;
        multiStrategyPanel = new MultiStrategy(Environment.getInstance().getConnectionMaster(), this);
        multiStrategyHeader = new MultiStrategyHeader(this);
    }

    public void addFooter(Selector selector) {
        // The selector goes into the central panel as a footer component, not into the header.
        multiStrategyPanel.addComponent(selector);
    }

    public JComboBox getHistoryCombo() {
        return multiStrategyPanel.getHistoryCombobox();
    }

    /**
     * Default strategies, separated by commas.
     */
    private final static String DEFAULT_CONFIG = 
    "O=20_19_0&QNLPF=365&MaxRY=0&MinDV=20000&MinRV=1.3&MinTV=50000&WN=52+Week+Low+on+High+RelVol&show0=D_Symbol&show1=D_Time&show2=Price&show3=TV&show4=Vol5&show5=RV&show6=R60M&show7=FCP&show8=RD&show9=FCD&col_ver=1&Foreground=-16777216&Background=-40350," +
    "O=10_19_0&QNHPF=365&MinDV=20000&MinPV=150&MinRV=1.2&MinRY=100&MinTV=50000&WN=52+Week+Low+on+High+RelVol&show0=D_Symbol&show1=D_Time&show2=Price&show3=TV&show4=Vol5&show5=RV&show6=R60M&show7=FCP&show8=RD&show9=FCD&col_ver=1&Foreground=-16711872&Background=-16777216," +
    /* 3+% Down Move in 15 minutes */
    "O=40200000000000000000000000000000000000000002000000000000_419_0&Max5SmaLa20=-1.75&MaxPUp15=-3&MaxPUp5=-0.5&MaxUp5=-2&MinDV=20000&MinTV=50000&WN=Down+Move+Greater+than+3%25+%2815min%29&show0=D_Symbol&show1=D_Time&show2=Price&show3=TV&show4=Vol5&show5=RV&show6=R60M&show7=FCP&show8=RD&show9=FCD&col_ver=1&Foreground=-32640&Background=-16777216," +
    /* 3+% Up Move in 15 minutes */
    "O=20200000000000000000000000000000000000000001000000000000_19_0&Min5SmaLa20=1.75&MinDV=20000&MinPUp15=3&MinPUp5=0.5&MinTV=50000&MinUp5=2&WN=Up+Move+Greater+than+3%25+%2815min%29&show0=D_Symbol&show1=D_Time&show2=Price&show3=TV&show4=Vol5&show5=RV&show6=R60M&show7=FCP&show8=RD&show9=FCD&col_ver=1&Foreground=-2490407&Background=-16748288," +
    /* Unusual Social Mentions */
    "O=100000000000000000000000000000000000000000000000000000000000000000000000000000_19_0&QSTAS=3&MaxFCP=-0.5&MinDV=20000&MinFCP=0.5&MinSTH=2&MinTV=50000&WN=High+Unusual+Social+Mentions&show0=D_Symbol&show1=D_Time&show2=Price&show3=TV&show4=Vol5&show5=RV&show6=R60M&show7=FCP&show8=RD&show9=FCD&col_ver=1&Foreground=-16777216&Background=-32768";

    /**
     * Replaces the panel's whole strategy configuration with a comma-separated string in the same
     * format as DEFAULT_CONFIG.
     */
    void loadFromCollaborateString(String config) {
        multiStrategyPanel.multiStrategyConfiguration.setConfiguration(config);
    }

    static final String FORM_TYPE = "MULTI_STRATEGY_WINDOW";

    /**
     * The anonymous factory is passed to add() as soon as it is built, and both its internal name
     * and getFormType return FORM_TYPE.
     */
    public static void registerFactory() {
        new Factory() {
            @Override
            public String getUserFriendlyName() {
                return "Multi-Strategy";
            }

            @Override
            public String getInternalName() {
                return FORM_TYPE;
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster) {
                // A brand-new window starts with the five default strategies from DEFAULT_CONFIG.
                MultiStrategyPair multiStrategy = new MultiStrategyPair(windowMaster);
                multiStrategy.loadFromCollaborateString(DEFAULT_CONFIG);
                return multiStrategy;
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster, Element windowLayout) {
                // A restored window skips the defaults, so its strategies come only from the saved
                // layout.
                MultiStrategyPair multiStrategyPair = new MultiStrategyPair(windowMaster);
                multiStrategyPair.loadFromLayout(windowLayout);
                return multiStrategyPair;
            }
        }
                .add();
    }

    @Override
    public JPanel getTopSmall() {
        return multiStrategyHeader;
    }

    @Override
    public JPanel getClient() {
        return multiStrategyPanel;
    }

    @Override
    public String getWindowName() {
        return multiStrategyPanel.getWindowName();
    }

    /**
     * Closes the central panel and disposes the header.
     */
    @Override
    public void dispose() {
        // The panel is closed first and the header is disposed afterwards; both are released each
        // time this runs.
        multiStrategyPanel.doClose();
        multiStrategyHeader.dispose();
    }

    @Override
    public void addToLayout(Element parent) {
        // SaveBase returns the element it creates under the parent, and the panel then writes its
        // own layout inside that element.
        Element window = WindowMaster.SaveBase(parent, this);
        multiStrategyPanel.SaveLayout(window);
    }

    @Override
    public void loadFromLayout(Element description) {
        // The description element is handed to the panel unchanged, with no child lookup here.
        multiStrategyPanel.restore(description);
    }

    @Override
    public String getFormType() {
        return FORM_TYPE;
    }

    @Override
    public JPopupMenu getPopup() {
        return multiStrategyPanel.getPopup();
    }

    @Override
    public String getWindowIconName() {
        return "MULTI_STRATEGY";
    }

}
