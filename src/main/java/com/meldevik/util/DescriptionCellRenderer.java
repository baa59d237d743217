/*
 * Renders table cells as word-wrapped text areas and grows row heights while painting.
 * getTableCellRendererComponent stores the table, row and column and sets the text, the table's
 * font and the selection-dependent colours. paintComponent then measures the text against the
 * component width. It raises the row to two line heights when the text overflows, or to at least
 * one line of 20 pixels or more otherwise. Row heights are only raised, never lowered.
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

    private static final Logger logger =
      Logger.getLogger(DescriptionCellRenderer.class.getName());
	private JTable table;
	private int row;
	private int column;
	private String wirename;
	private String graphics;
	private boolean isSelected;
	private boolean hasFocus;
	private Rectangle rect;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value,
			boolean isSelected, boolean hasFocus, int row,
			int column) {
		super.setWrapStyleWord(true);
		super.setLineWrap(true);
		setOpaque(true);
		
		
		
		if( null != value )
			setText(value.toString());
		else
			setText("");
		final Font tableFont = table.getFont();
		setFont(tableFont);
		this.table = table;
		this.row = row;
		this.column = column;
		this.isSelected = isSelected;
		if(isSelected){
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		}else{
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}
		this.hasFocus = hasFocus;


		rect = table.getCellRect(row, column, false);


		return this;
	}


	@Override
	protected void paintComponent(Graphics g) {
		// The loop body runs exactly once because the break always follows the try. Any throwable
		// from measuring or resizing is logged, and painting still proceeds.
		for (;;) {
			try {

				// A line is the font height plus 3. For example, a 15-pixel font gives 18, which
				// is below 20, so a one-line row is raised to 20, while overflowing text asks for
				// 36.
				int fontHeight = getFontMetrics(getFont()).getHeight() + 3;

				int singleRowHeight = fontHeight;
				if (singleRowHeight < 20) {
					singleRowHeight = 20;
				}

				// Grow the row to two lines when the text doesn't fit.
				int textWidth = getFontMetrics(getFont()).stringWidth(getText());
				// stringWidth measures the whole text on a single line, so text that needs three
				// or more wrapped lines still gets only two line heights.
				if (textWidth > getWidth()) {
					int doubleRowHeight = (fontHeight * 2);
					if (table.getRowHeight(row) < doubleRowHeight) {
						table.setRowHeight(row, doubleRowHeight);
					}
				} else if (table.getRowHeight(row) < singleRowHeight) {
					table.setRowHeight(row, singleRowHeight);
				}
			} catch (Throwable e) {
				logger.warn
				  ( "Exception setting rowheight for description: "
				  + this.getText() + ", row: " + this.row
				  + ", column: " + this.column,
				    e);
			}
			break;
		}

		super.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		super.paintComponent(g);

	}
}
