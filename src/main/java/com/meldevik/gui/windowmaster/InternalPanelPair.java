package com.meldevik.gui.windowmaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public interface InternalPanelPair {
	public JPanel getTopSmall();

	public JPanel getClient();

	public String getWindowName();

	public JPopupMenu getPopup();

	public void dispose();

	public void addToLayout(Element root);

	public void loadFromLayout(Element e);

	/**
	 * Saved as the FORM_TYPE attribute and looked up through Factory.find when a layout loads.
	 */
	public String getFormType();

	/**
	 * Names the kind of window, e.g. "WELCOME", when it is saved to the cloud.
	 */
	public String getWindowIconName();
}
