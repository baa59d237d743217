/*
 * Joins a CompareCount client panel and a CompareCountHeader into one window for WindowMaster. The
 * panel is built first and the header after it, and the header reads only the WindowMaster and
 * FORM_TYPE. registerFactory registers a factory under FORM_TYPE. Both of its create paths pass a
 * null description, so saved settings reach the panel only through loadFromLayout, which hands the
 * element to setConfiguration. Layout saving writes the common window element and then lets the
 * panel add its own state.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CompareCountPair implements InternalPanelPair {

    private final CompareCount compareCount;
    private final CompareCountHeader compareCountHeader;
    private final WindowMaster windowMaster;
    
    private static final Logger logger = 
        Logger.getLogger(CompareCountPair.class.getName()); 

    private final static String CONFIG = "CONFIG";
    
    WindowMaster getWindowMaster() {
        return windowMaster;
    }
    
    /**
     * The description is passed straight to CompareCount; both factory paths pass null here.
     */
    public CompareCountPair(WindowMaster windowMaster, Element description) {
        this.windowMaster = windowMaster;
        
        this.compareCount = new CompareCount(Environment.getInstance().getConnectionMaster(), description, this);
        // Built after the panel; the header takes only getWindowMaster and the static FORM_TYPE.
        this.compareCountHeader = new CompareCountHeader(this);
    }
    
    /**
     * Places the selector inside the CompareCount panel.
     */
    public void addFooter(Selector selector) {
        compareCount.addComponent(selector);
    }
    
    /**
     * Used as the factory's internal name and as getFormType, keeping saved layouts and the
     * factory in step.
     */
    static final String FORM_TYPE = "COMPARE_COUNT_WINDOW";

    public static void registerFactory() {
        new Factory() {

            @Override
            public String getUserFriendlyName() {
                return "Compare Count";
            }

            @Override
            public String getInternalName() {
                return FORM_TYPE;
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster) {
                // A new window gets a null description and so starts from whatever CompareCount
                // does with null.
                return new CompareCountPair(windowMaster, null);
            }

            @Override
            public InternalPanelPair create(WindowMaster windowMaster, Element windowLayout) {
                // Created with a null description, then configured from the saved element on the
                // next line.
                CompareCountPair compareCountPair = new CompareCountPair(windowMaster, null);
                compareCountPair.loadFromLayout(windowLayout);
                return compareCountPair;
            }
        }.add();
    }

    @Override
    public JPanel getTopSmall() {
        return compareCountHeader;
    }

    @Override
    public JPanel getClient() {
        return compareCount;
    }

    @Override
    public String getWindowName() {
        return compareCount.getTheTitle();
    }

    @Override
    public void dispose() {
        // Panel first, then the header's status icon.
        compareCount.dispose();
        compareCountHeader.dispose();
    }

    @Override
    public void addToLayout(Element parent) {
        // SaveBase writes the common window element, and the panel writes its own settings beneath
        // it.
        Element window = WindowMaster.SaveBase(parent, this);
        compareCount.SaveLayout(window);
    }

    @Override
    public void loadFromLayout(Element description){
        // The element goes to setConfiguration directly, with no separate restore step.
        compareCount.setConfiguration(description);
    }

    @Override
    public String getFormType() {
        return FORM_TYPE;
    }    

    @Override
    public JPopupMenu getPopup() {
        return compareCount.getPopup();
    }

    @Override
    public String getWindowIconName() {
        return "COMPARE_COUNT";
    }
    
}
