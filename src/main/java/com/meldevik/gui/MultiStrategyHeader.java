/*
 * Builds the header panel for a multi-strategy window by adding, in order, an optional class-path
 * icon, a status icon, a selector tied to the pair's window master and the pair's history combo;
 * dispose releases the status icon.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MultiStrategyHeader extends JPanel {
	
	private final MultiStrategyPair multiStrategyPair;

	private static final String pathMultistrat = "/resources/multiStrat_Tool.png";
	
	private StatusIcon statusIcon;
	
	public void dispose(){
		if (null != statusIcon)
			statusIcon.dispose();
	}

	public MultiStrategyHeader(MultiStrategyPair multiStrategyPair) {
		this.multiStrategyPair = multiStrategyPair;
		Selector selector = new Selector(multiStrategyPair.getWindowMaster(),Boolean.valueOf(false));
		JComboBox historyCombo = multiStrategyPair.getHistoryCombo();

		JLabel formIcon = Environment.getImageIcon(pathMultistrat);
		// Environment.getImageIcon returns null when the image cannot be read, so the header then
		// shows no icon.
		if(formIcon != null) add(formIcon);
		
		statusIcon = new StatusIcon();
		add(statusIcon);
		add(selector);
		add(historyCombo);	
		
		selector.addOtherWindows("MULTI_STRATEGY_WINDOW");
	}

}
