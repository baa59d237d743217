package com.meldevik.gui.windowmaster;

import com.meldevik.gui.Environment;
import com.meldevik.gui.LoadFromCloud;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Base selector
 * Extends JCombobox, able to display other windows and customize the default window
 * The selector has 2 modes: selector and window(isStrategySelector)
 */
public class Selector extends JComboBox {
	
	/**
	 * The selector is using for WindowMaster
	 */
    protected final WindowMaster windowMaster;
    
    /**
     * The popup menu
     */
    protected final JPopupMenu popup = new JPopupMenu();
    
    
    /**
     * If true it means that the selector is not a window but a selector
     */
    private Boolean isStrategySelector = false;
    
    private final int COMBO_WIDTH = 130;
    private final int COMBO_HEIGHT = 26;
    
    
    /**
     * Constructor
     * @param windowMaster
     */
    public Selector(WindowMaster windowMaster) {
        this.windowMaster = windowMaster;
        isStrategySelector = false;
        ComboBoxListener listener = new ComboBoxListener(this, popup);
        addMouseListener(listener);
        // The listener also goes on the first child component, so presses there toggle the popup
        // just like presses on the combo itself.
        getComponent(0).addMouseListener(listener);
    }
    
    /**
     * Constructor with flag init
     * @param windowMaster
     * @param isStrategySelector
     */
    public Selector(WindowMaster windowMaster, Boolean isStrategySelector) {
        this.windowMaster = windowMaster;
        this.isStrategySelector = isStrategySelector;
        ComboBoxListener listener = new ComboBoxListener(this, popup);
        addMouseListener(listener);
        getComponent(0).addMouseListener(listener);
    }
    
    /**
     * Getter
     * @return Boolean
     */
    public Boolean getIsStrategySelector(){
    	return isStrategySelector;
    }
    

    
    
    /**
     * ComboBoxListener
     */
    private class ComboBoxListener extends MouseAdapter {
            
        JPopupMenu popupMenu;
        JComponent component;
        
        /**
         * Constructor
         * @param JComponent jc
         * @param JPopupMenu popupMenu
         */
        public ComboBoxListener(JComponent jc, JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
            component = jc;
        } 
        
        @Override
        public void mousePressed(MouseEvent e) { 
            // Each press toggles the popup: if it is visible it is hidden, otherwise it opens just
            // below the component's bottom edge.
            if (popupMenu.isVisible()) {
                popupMenu.setVisible(false);
            } else {
                popupMenu.show(component, 0, component.getHeight());
            }
        }
    }
    
    /**
     * Resets the menuItem
     * @param menuItem
     */
    public void setSelectedMenuItem(String menuItem) {
    	// The combo only ever holds one item, the current name; the real choices are entries in
    	// the popup menu.
    	removeAllItems();     
        addItem(menuItem);
        setSelectedItem(menuItem);
        // Window selectors get a fixed 130x26 preferred size, while strategy selectors keep
        // whatever size they already have.
        if(!isStrategySelector){//don't apply for strategies selectors
        	setPreferredSize(new Dimension(COMBO_WIDTH, COMBO_HEIGHT));
        }
    }
    
    /**
     * Adds the other windows
     * @param skip
     */
    public void addOtherWindows(String skip) {
	    for(final Factory factory : Factory.getAllFactories()) {
	        JMenuItem menuItem = new JMenuItem();
	        final Factory finalFactory=factory;
	        menuItem.setText(factory.getUserFriendlyName());
	        // The entry whose internal name equals skip is disabled and its friendly name becomes
	        // the combo text. Every call appends to the same popup, so calling this twice
	        // duplicates the entries.
	        if (factory.getInternalName().equals(skip)) {
		    	menuItem.setEnabled(false);
		    	setSelectedMenuItem(factory.getUserFriendlyName());
	        }
	        menuItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
		        	windowMaster.loadFromFactory(finalFactory);
	            }
	        });
	        popup.add(menuItem);
		}
	    
	    JMenuItem loadFromCloudMenuItem = new JMenuItem("Load from Cloud");
	    loadFromCloudMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The dialog's owner is the root of the popup menu, and the cast requires that
            	// root to be a JFrame.
            	final Frame parentFrame =  (JFrame)SwingUtilities.getRoot(getPopupMenu());
                LoadFromCloud loadFromCloud = new LoadFromCloud(parentFrame, true,
                        Environment.getInstance().getConnectionMaster().getSendManager());
                loadFromCloud.setLocationRelativeTo(parentFrame);
                loadFromCloud.setVisible(true);
                int returnStatus = loadFromCloud.getReturnStatus();
                // Only a return status of 1 with a definition that parsed loads it; anything else
                // leaves the current window unchanged.
                if (returnStatus == 1 && null != loadFromCloud.getItemDefinition()) {
                    windowMaster.loadFromLayout(loadFromCloud.getItemDefinition());
                }
            }
        });
	    popup.add(loadFromCloudMenuItem);
	    
	    add(popup); 
	}
    
    /**
     * Returns the popup menu
     * @return JPopupMenu
     */
    public JPopupMenu getPopupMenu(){
    	return popup;
    }

}
