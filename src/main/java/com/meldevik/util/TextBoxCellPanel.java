package com.meldevik.util;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A table cell holding one text field, for CellPanelEditAndRender to render and edit with.
 */
public class TextBoxCellPanel extends JPanel {

	private final JTextField textField;

	/**
	 * @param columns the width of the text field, in columns.
	 */
	public TextBoxCellPanel(int columns) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		setOpaque(false);
		textField = new JTextField(columns);
		add(textField);
	}

	public JTextField getTextField() {
		return textField;
	}

	public void setText(String text) {
		textField.setText(text);
	}

	public String getText() {
		return textField.getText();
	}
}
