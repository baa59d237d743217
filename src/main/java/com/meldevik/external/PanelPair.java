package com.meldevik.external;

import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * What the host program gets from TIMain.createPanelPair():  two panels to put in its own
 * window, and the calls to save and restore what they show.
 */
public interface PanelPair {
	/**
	 * A small panel for the top of the host's window.
	 */
	public JPanel getTopSmall();

	/**
	 * The main panel.
	 */
	public JPanel getClient();

	/**
	 * A title for the host's window.  Changes are reported as the "windowName" property.
	 */
	public String getWindowName();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	public void dispose();

	/**
	 * Everything needed to show the same window again, as text.
	 */
	public String saveToLayout();

	/**
	 * Show the window described by text from saveToLayout().
	 */
	public void loadFromLayout(String serialized);

	public void setSymbolLinkingListener(SymbolLinkingListener listener);

	public void setPopupListener(PopupListener listener);

	public JPopupMenu getPopup();

	/**
	 * Told when the user picks a symbol, so the host can show the same symbol elsewhere.
	 */
	public interface SymbolLinkingListener {
		void onSymbolUpdate(String symbol);
	}

	/**
	 * Told before a popup menu shows, so the host can add its own items for this symbol.
	 */
	public interface PopupListener {
		void onPopup(JPopupMenu menu, String symbol);
	}
}
