/*
 * Swing action, with mnemonic X, that closes its dialog by dispatching a WINDOW_CLOSING event, so
 * the dialog's own close handling runs as if its close button were used.
 */
package com.meldevik.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class ExitAction extends AbstractAction {

	private JDialog dialog;
	public ExitAction(JDialog dialog, String componentName){
		super(componentName);
		this.dialog = dialog;
		putValue(AbstractAction. MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
	}
	
	public void actionPerformed(ActionEvent e){
		WindowEvent windowClosing = new WindowEvent(this.dialog, WindowEvent.WINDOW_CLOSING);
		this.dialog.dispatchEvent(windowClosing);
	}
}
