/*
 * Hosts one swappable inner panel pair inside two fixed BorderLayout panels, topSmall and client,
 * so the outer containers stay the same while their content is replaced. A pair comes from a
 * Factory: the default one, one picked from a menu, or the one named by the FORM_TYPE attribute of
 * a saved layout. loadPanelPair disposes the old pair, mounts the new pair's panels and fires a
 * windowName property change. SaveBase records the form type and the selector texts that
 * loadFromLayout restores, and symbol and popup callbacks go to the registered listeners, with
 * runtime exceptions logged.
 */
package com.meldevik.gui.windowmaster;

import com.meldevik.external.PanelPair;
import com.meldevik.gui.AlertHeader;
import com.meldevik.gui.TopListHeader;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WindowMaster navigate the flow of opening the new or choosed window.
 * Also saves and loads a windows.
 */
public class WindowMaster implements PanelPair {
	
	private final JPanel topSmall = new JPanel(new BorderLayout());
    
    @Override
    public JPanel getTopSmall() {
		return topSmall;
	}

	private final JPanel client = new JPanel(new BorderLayout());

    /**
     * Null until the first load and after dispose; getCurrentPanelPairName, saveToLayout and
     * getPopup dereference it without a check, so they need a loaded pair.
     */
    private InternalPanelPair currentPanelPair;

    @Override
    public JPanel getClient() {
	return client;
    }

    private String windowName = "";

    @Override
    public String getWindowName() {
	return windowName;
    }
    
    
    public void setWindowName(String windowName) {
	// The same string serves as both full and short name, so the selectors show the full window
	// name.
	setWindowName(windowName, windowName);
    }
    
    public void setWindowName(String windowName, String shortName) {
	// A null name is stored and fired as an empty string, while a null or empty shortName only
	// skips the selector updates and the event still fires.
	if (null == windowName) {
	    windowName = "";
	}
	String oldWindowName = this.windowName;
	this.windowName = windowName;
	
	// Selectors are touched only when a pair is loaded: the strategy selector among the pair's top
	// components and the footer of a TopListHeader or AlertHeader both display shortName.
	if(null != shortName && !shortName.equals("") && currentPanelPair != null){
		if(null != getStrategySelector(currentPanelPair.getTopSmall().getComponents())) {
			getStrategySelector(currentPanelPair.getTopSmall().getComponents()).setSelectedMenuItem(shortName);
		}

		if(currentPanelPair.getTopSmall() instanceof TopListHeader){
			TopListHeader tHeader = (TopListHeader) currentPanelPair.getTopSmall();
			tHeader.getFooter().setSelectedMenuItem(shortName);
		}
		if(currentPanelPair.getTopSmall() instanceof AlertHeader){
			AlertHeader altHeader = (AlertHeader) currentPanelPair.getTopSmall();
			altHeader.getFooter().setSelectedMenuItem(shortName);
		}

	}
	// PropertyChangeSupport skips notification when old and new values are equal and non-null, so
	// setting the same name twice fires once.
	mPcs.firePropertyChange("windowName", oldWindowName, windowName);
    }

    private final PropertyChangeSupport mPcs = new PropertyChangeSupport(this);

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	mPcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
	mPcs.removePropertyChangeListener(listener);
    }

    @Override
    public void dispose() {
	// loadPanelPair(null) disposes the current pair, empties both containers and leaves
	// currentPanelPair null.
	loadPanelPair(null);
    }

    private static final Logger logger = Logger.getLogger(WindowMaster.class.getName());

    private static final String FORM_TYPE = "FORM_TYPE";
    
    private PanelPair.SymbolLinkingListener symbolLinkingListener;    
    private PanelPair.PopupListener popupListener;
    
    @Override
    public String saveToLayout() {
	Document layout = XmlHelper.createEmptyDocument("LAYOUT");
	// The pair writes its own elements under the LAYOUT root, whose children loadFromLayout later
	// reads.
	currentPanelPair.addToLayout(layout.getDocumentElement());
	return XmlHelper.toString(layout);
    }

    /**
     * Load from layout
     * @param serialized
     */
    @Override
    public final void loadFromLayout(final String serialized) {
	Element layout = XmlHelper.get(serialized);
	loadFromLayout(layout);
    }

    /**
     * Load from layout
     * @param layout
     */
    public void loadFromLayout(Element layout) {
	InternalPanelPair panelPair = null;
	// Only the first usable child counts: children without FORM_TYPE or whose type Factory.find
	// returns null for are skipped, and the loop breaks after the first pair is created, so
	// children [no type, unknown, Y, Z] load only Y.
	for (Element window : XmlHelper.getChildElements(layout)) {
	    String formType = XmlHelper.getStringAttribute(window, FORM_TYPE, null);
	    String comboStrategySelect = XmlHelper.getStringAttribute(window,"COMBO","");
	    String comboWindowSelect = XmlHelper.getStringAttribute(window,"COMBO_WINDOW", "");
	    if (null == formType) {
		continue;
	    }
	    Factory factory = Factory.find(formType, null);
	    if (null == factory) {
		continue;
	    }
	    panelPair = factory.create(this, window);
	    // Missing COMBO or COMBO_WINDOW attributes arrive as "" and fall back to the factory's
	    // user-friendly name.
	    if(comboStrategySelect.equals("")){
	    	comboStrategySelect = factory.getUserFriendlyName();
	    }
	    if(comboWindowSelect.equals("")){
	    	comboWindowSelect = factory.getUserFriendlyName();
	    }
	    
	    if(null != getWindowSelector(panelPair.getTopSmall().getComponents())) {
	    	getWindowSelector(panelPair.getTopSmall().getComponents()).setSelectedMenuItem(comboWindowSelect);
	    }

	    if(null != getStrategySelector(panelPair.getTopSmall().getComponents())) {
	    	getStrategySelector(panelPair.getTopSmall().getComponents()).setSelectedMenuItem(comboStrategySelect);
	    }
	    break;
	}
	// An empty layout, or one where no child produced a pair, loads the default factory's pair
	// instead.
	if (null == panelPair) {
	    panelPair = Factory.getDefault().create(this);
	}
	loadPanelPair(panelPair);
    }

    /**
     * Loads from factory
     * @param factory
     */
    public final void loadFromFactory(final Factory factory) {
	loadPanelPair(factory.create(this));
    }

    /**
     * Returns panel name
     * @return String
     */
    public String getCurrentPanelPairName() {
	return currentPanelPair.getWindowName();
    }
    
    /**
     * Loads Panel Pair (resets the window)
     * @param panelPair
     */
    public void loadPanelPair(InternalPanelPair panelPair) {
	// The old pair is disposed before its panels are removed; with null both containers stay empty
	// and no name change fires.
	if (null != currentPanelPair) {
	    currentPanelPair.dispose();
	}
	topSmall.removeAll();
	client.removeAll();
	currentPanelPair = panelPair;
	if (null != panelPair) {
	    topSmall.add(panelPair.getTopSmall(), BorderLayout.CENTER);
	    client.add(panelPair.getClient(), BorderLayout.CENTER);
	    // Components were swapped in containers that may already be displayed, so layout must be
	    // redone.
	    topSmall.revalidate();
	    client.revalidate();
	    // Runs after currentPanelPair is assigned, so the selector updates in setWindowName reach
	    // the new pair's components.
	    setWindowName(panelPair.getWindowName());
	}
    }


    /**
     * Returns the first window-mode Selector among the given direct components, or null; nested
     * containers are not searched.
     */
    private static Selector getWindowSelector(final Component[] comps){
		Selector retVal = null;
		for (final Component c : comps) {
		    if (c instanceof Selector) {
		    	
				Selector selector =  (Selector)c;
				if(!selector.getIsStrategySelector()){
					retVal = (Selector)c;
					break;
				}

		    }
		}
		return retVal;
    }
    
    
 private static Selector getStrategySelector(final Component[] comps){
		Selector retVal = null;
		for (final Component c : comps) {
		    if (c instanceof Selector) {
		    	
				Selector selector =  (Selector)c;
				if(selector.getIsStrategySelector()){
					retVal = (Selector)c;
					break;
				}

		    }
		}
		return retVal;
    }

    public WindowMaster() { 
		// The default pair is mounted at once, so currentPanelPair is set when construction ends.
		loadFromFactory(Factory.getDefault());
    }
    
    /**
     * Constructor
     * @param savedLayout
     */
    public WindowMaster(String savedLayout) { 
    	loadFromLayout(savedLayout);
    }

    /**
     * Saves to XML
     * @param parent
     * @param panelPair
     * @return Element
     */
    public static Element SaveBase(Element parent, InternalPanelPair panelPair) {
	Element result = XmlHelper.newElement(parent, "WINDOW");
	// These attribute names must match the ones loadFromLayout reads for a save and load round
	// trip; each selector text is its selected item, the single entry setSelectedMenuItem leaves.
	XmlHelper.setAttribute(result, FORM_TYPE, panelPair.getFormType());
	if(null != getStrategySelector(panelPair.getTopSmall().getComponents())){
		XmlHelper.setAttribute(result,"COMBO", getStrategySelector(panelPair.getTopSmall().getComponents()).getSelectedItem().toString());
	}
	if(null != getWindowSelector(panelPair.getTopSmall().getComponents())){
		XmlHelper.setAttribute(result,"COMBO_WINDOW", getWindowSelector(panelPair.getTopSmall().getComponents()).getSelectedItem().toString());
		
	}
	return result;
    }

	@Override
	public void setSymbolLinkingListener(PanelPair.SymbolLinkingListener listener) {
		symbolLinkingListener = listener;
	}
	
	/**
	 * Fires the listener
	 * @param symbol
	 */
	public void fireSymbolLinkingListener(String symbol) {
		assert null != symbol;
		// With no listener registered this does nothing; a RuntimeException from the listener is
		// logged and swallowed so the caller keeps running.
		if (null != symbolLinkingListener) {
			try {
				symbolLinkingListener.onSymbolUpdate(symbol);
			} catch (RuntimeException ex) {
				logger.error("Exception in symbol linking callback", ex);
			}
		}
	}
	
	/**
	 * Sets the popup menu listener
	 */
    @Override
    public void setPopupListener(PanelPair.PopupListener listener) {
	popupListener = listener;
    }

    /**
     * Fires the popup menu listener
     * @param menu
     * @param symbol
     */
    public void firePopupListener(JPopupMenu menu, String symbol) {
		assert null != menu;
		// Only the menu is asserted non-null; symbol is passed on as given, and listener failures
		// are logged, not rethrown.
		if (null != popupListener) {
			try {
				popupListener.onPopup(menu, symbol);
			} catch (RuntimeException ex) {
				logger.error("Exception in popup listener", ex);
			}
		}
    }
    
    /**
     * Returns popup menu
     * @return JPopupMenu
     */
	@Override
	public JPopupMenu getPopup() {
		return currentPanelPair.getPopup();
	}

}
