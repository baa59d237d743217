/*
 * Draws a filter table's cells on one label: column 0 as right-aligned text, columns 1 and 3 as a
 * centred filter image looked up by the cell's value, and column 5 as text.
 */
package com.meldevik.util;

import com.meldevik.data.ImageCacheManager;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class FilterTabCustomRenderer extends JLabel implements TableCellRenderer{

	private ImageCacheManager imageCacheManager;	
	
	public FilterTabCustomRenderer(ImageCacheManager imageCacheManager) {
		this.imageCacheManager = imageCacheManager;
	}



	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		ImageIcon image;
		String MinFilterlID, MaxFilterlID;

		// The same label is returned for every cell, so each branch resets the text and icon left
		// from the previous cell.
		if(column == 0){
			setText(value.toString());
			this.setIcon(null);
			this.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		if(column == 1){
			
			MinFilterlID = value.toString();
			// The cell value's text is the id passed to the image cache; the icon it returns is
			// shown with no text.
			image = imageCacheManager.getFilter(MinFilterlID);
			this.setText("");
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setIcon(image);
		}

		
		if(column == 3){
			MaxFilterlID = value.toString();
			image = imageCacheManager.getFilter(MaxFilterlID);
			this.setText("");
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setIcon(image);
		}
		
		if(column == 5){
			setText(value.toString());
			this.setIcon(null);
		}
		
		return this;
	}

}
