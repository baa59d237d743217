/*
 * Renders entries of a column-configuration list whose values are field keys. A key containing
 * "D_" is a display-only field: its text comes from displayOnlyFields, with no icon or tooltip.
 * Any other key is looked up in masterFilter. It is shown with the filter's icon from the image
 * cache, an HTML description wrapped at 115 pixels and the filter's units as its tooltip.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ImageCacheManager;

import java.awt.Component;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.border.Border;

public class ColumnConfigurationRenderer extends DefaultListCellRenderer
{
    private final ImageCacheManager imageCacheManager;
    private final Map<String, String> displayOnlyFields;
    private final Map<String, ConfigWindowManager.Filter> masterFilter;
    private final int PANEL_WIDTH = 165;
    private final int LABEL_WRAP_WIDTH = 50;
    
    public ColumnConfigurationRenderer( ImageCacheManager imageCacheManager,
                                        Map<String, String> displayOnlyFields, 
                                        Map<String, ConfigWindowManager.Filter> masterFilter )
    {
            super ();
            this. imageCacheManager = imageCacheManager;
            this. displayOnlyFields = displayOnlyFields;
            this. masterFilter = masterFilter;
    }
    @Override
    public Component getListCellRendererComponent(    JList list, 
                                                         Object value, 
                                                         int index, 
                                                         boolean isSelected, 
                                                         boolean cellHasFocus         )
    {
        String description = null;
        ConfigWindowManager.Filter filter = null;
        Border border = null;
        ImageIcon image = null;


        // This is a substring test, so "D_" anywhere in the key counts, not only at its start.
        if ( value.toString ().contains ( "D_" ))
        {
            description =  this.displayOnlyFields.get ( value.toString () );
            // top, left, bottom, right....
            border = BorderFactory.createEmptyBorder ( 1, 5, 1, 0 );
			setIcon(null); //Display only so no graphic

            setToolTipText ( null );
            setText(description);
        }
        else if ( ! value.toString ().contains ( "D_" ) )
        {
            // Every key without "D_" needs an entry in masterFilter; otherwise getMinCode is
            // called on null.
            filter = masterFilter.get ( value.toString () );
            image =  this.imageCacheManager.getFilter ( filter.getMinCode () );
            // Filter rows are padded 3 pixels top and bottom and display-only rows 1; both are
            // indented 5 pixels on the left.
            border = BorderFactory.createEmptyBorder ( 3, 5, 3, 0 );

            String text = String.format("<html><div WIDTH=%d>%s</div><html>", 115, filter.getDescription());
            
			setIcon(image);
            setToolTipText ( filter.getUnits () );
            setText(text);
        }

        setBorder ( border );

        // The background is set by hand because the superclass method is never called; the
        // foreground is never changed here.
        if( isSelected ) {
            setBackground(list.getSelectionBackground());
        } else {
            setBackground(list.getBackground());
        }

        return this;
    }
}
