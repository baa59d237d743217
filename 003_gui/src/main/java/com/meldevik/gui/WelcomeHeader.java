/*
 * Puts one Selector for the welcome pair's window master in this panel and calls its
 * addOtherWindows with "WELCOME_SCREEN".
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Selector;

import javax.swing.JPanel;

public class WelcomeHeader extends JPanel
{
	public WelcomeHeader(WelcomePair welcomePair)
	{
		Selector selector = new Selector(welcomePair.getWindowMaster());
		add(selector);
		selector.addOtherWindows("WELCOME_SCREEN");
	
	}
	
}
