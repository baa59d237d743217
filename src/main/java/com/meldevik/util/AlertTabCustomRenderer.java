/*
 * Renders alert table cells with one reused label. Column 0 looks up the cell value in the image
 * cache and shows that alert icon, centred. Columns 2, 3 and 4 show the value as text, and a null
 * in column 3 or 4 shows as empty; other columns stay blank.
 */
package com.meldevik.util;

import com.meldevik.data.ImageCacheManager;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class AlertTabCustomRenderer extends JLabel implements TableCellRenderer {
    private final ImageCacheManager imageCacheManager;

    public AlertTabCustomRenderer(ImageCacheManager imageCacheManager){
        this.imageCacheManager = imageCacheManager;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
        // The same label is returned for every cell, so icon, text and alignment are reset first;
        // otherwise a previous cell's icon or centring would carry over.
        setIcon(null);
        setText("");
        setHorizontalAlignment(SwingConstants.LEADING);
    	if(column ==0){
            String alertInternalID = value.toString();
            ImageIcon image = imageCacheManager.getAlert(alertInternalID);
            setHorizontalAlignment(SwingConstants.CENTER);
            setIcon(image);
        }else if(column == 2) {
			setText(value.toString());
		}
        else if(column == 3 || column == 4) {
        	if(value == null){
        		value = "";
        	}
			setText(value.toString());
		}
        return  this;
    }
}
