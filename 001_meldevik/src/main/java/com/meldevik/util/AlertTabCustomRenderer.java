/*
 * Draws cells of an alert table with one shared JLabel: column 0 takes the value as an alert ID
 * and shows that alert's cached icon centered with no text, column 2 shows left-aligned text with
 * the same tooltip, and column 3 shows plain text. Each branch resets icon, tooltip and alignment
 * because the label keeps whatever the previous cell set.
 */
package com.meldevik.util;

import com.meldevik.data.ImageCacheManager;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class AlertTabCustomRenderer extends JLabel implements TableCellRenderer
{
    private ImageCacheManager imageCacheManager =  null ;
     public AlertTabCustomRenderer( ImageCacheManager imageCacheManager)
    {
        this. imageCacheManager= imageCacheManager ;
    }
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
            String alertInternalID = "";
            if ( 0 == column )
            {   alertInternalID = value.toString();
                ImageIcon image = imageCacheManager.getAlert (alertInternalID) ;
                setText ("");
                setToolTipText (null);
                setHorizontalAlignment (JLabel.CENTER);
                setIcon (image); 
            }
            else if ( 2 == column )
            {   
                this.setText(value.toString()) ; 
                this.setToolTipText (value.toString());
                this.setIcon (null);
                this.setHorizontalAlignment (JLabel.LEADING);
            }
            else if ( 3 == column )
            {
               if ( value == null ) value = "" ;
               this.setIcon (null);
               this.setToolTipText (null);
               this.setHorizontalAlignment (JLabel.LEADING);
               this.setText(value.toString()) ;               
               
            }

           return this;
    }
}
