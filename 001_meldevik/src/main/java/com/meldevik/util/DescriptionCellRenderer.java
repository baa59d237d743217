/*
 * Draws a cell as a word-wrapping text area and, on each paint, sets that table row's height: two
 * lines when the text is wider than the cell, otherwise one line of at least 20 pixels.
 * getTableCellRendererComponent stores the table and row that paintComponent reads, so it must run
 * before painting.
 */
package com.meldevik.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

public class DescriptionCellRenderer extends JTextArea implements TableCellRenderer{

	private static final Logger logger = Logger.getLogger(RowDataTable.class
			.getName());
	private JTable table;
	private int row;
	private int column;
	private String wirename;
	private String graphics;
	private boolean isSelected;
	private boolean hasFocus;
	private Rectangle rect;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.setWrapStyleWord(true);
		super.setLineWrap(true);
		setOpaque(true);
		if (null != value) 
			setText(value.toString());
		
		Font tableFont = table.getFont();
		setFont(tableFont);
		this.table = table;
		this.row = row ;
		this.column = column;
		this.isSelected = isSelected ;
		this.hasFocus = hasFocus;
		rect = table.getCellRect(row, column, false);
		return this;
	}
	
	protected void paintComponent(Graphics g) {
		try {
			// Three pixels of padding on the font height; for a 15-pixel font this gives 18,
			// raised to 20 for a single row, or 36 when two lines are needed.
			int fontHeight = getFontMetrics(this.getFont()).getHeight()+3;
			int singleRowHeight = fontHeight;
			if(singleRowHeight < 20)
				singleRowHeight = 20;
			// The whole text is measured as one line, so any text wider than the cell gets exactly
			// two lines, whatever its length.
			int textWidth = getFontMetrics(this.getFont()).stringWidth(this.getText());
			if (textWidth > this.getWidth())
				table.setRowHeight(row, fontHeight * 2);
			else
				table.setRowHeight(row, singleRowHeight); 
		} catch (Throwable e) {
			logger.warn("Exception setting rowheight for description: " + this.getText() + ", row: " + row + ", column: " + column, e);
		}
		super.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		super.paintComponent(g);
	}
	
}
