/*
 * Paints an alert-type column as a colored background with the alert's icon centered on it.
 * getTableCellRendererComponent stores the cell's row, selection, recency and alert code in
 * fields. It also looks up the icon and the bullish, bearish or neutral background, and
 * paintComponent draws from those fields. When icons arrive, the image cache calls
 * onCachedImageAvailable, which reloads the icon for the last alert code and repaints the table so
 * every cell is rendered again.
 */
package com.meldevik.util;

import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class AlertTypeCellRenderer extends JLabel implements TableCellRenderer,
        ImageCacheManager.CachedImageAvailable
{

    private ImageIcon imageIcon;
    private ImageCacheManager imageCacheManager;
    private GeneralInfoManager generalInfoManager;
    private final AlertColors alertColors = AlertColors.getDefault ();
    private String alertCode;
    private JTable table;
    private int row;
    private int column;
    private boolean rowIsSelected;
    private boolean rowIsRecent;
    private Color backgroundColor;

    public AlertTypeCellRenderer()
    {
        alertCode = "";
        rowIsRecent = false;
    }

    public Component getTableCellRendererComponent ( JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column )
    {
        this. row = row ;
        this. column = column ;
        this.table = table ;
        rowIsSelected = isSelected;
        // Recency is read only when the model is a RowDataTableModel; otherwise rowIsRecent keeps
        // the value from the previous cell. The view row is converted to a model row so a sorted
        // or filtered view reads the right RowData.
        if ( table.getModel () instanceof RowDataTableModel )
        {
            int rowIndex = table.convertRowIndexToModel (row);
            rowIsRecent =
                    ( (RowData) ( (RowDataTableModel) table.getModel () ).getRowDatas ()
                                                                        .get (rowIndex) ).isRecent ();
        }
        if ( null == value )
        {
            alertCode = "";
        }
        else
        {
            alertCode = value.toString ();
        }
        // The managers are fetched from the shared Environment on every call, and the renderer
        // registers itself for cache callbacks each time, so onCachedImageAvailable has a cache
        // and a table to use.
        imageCacheManager =
                Environment.getInstance ().getConnectionMaster ().getImageCacheManager ();
        generalInfoManager =
                Environment.getInstance ().getConnectionMaster ().getGeneralInfoManager ();
        imageCacheManager.addCachedImageAvailableCallback (this);
        imageIcon = imageCacheManager.getAlert (alertCode);
        GeneralInfoManager.AlertColorType t =
                generalInfoManager.getAlertColor (alertCode);
        // Neutral is the fallback: any color type other than Bearish or Bullish, null included,
        // keeps the default neutral background.
        backgroundColor = alertColors.getNeutralBg ();
        if ( t == GeneralInfoManager.AlertColorType.Bearish )
        {
            backgroundColor = alertColors.getBearishBg ();
        }
        else if ( t == GeneralInfoManager.AlertColorType.Bullish )
        {
            backgroundColor = alertColors.getBullishBg ();
        }
        // Raises the whole table's row height to at least 20 pixels and never lowers it.
        if ( table.getRowHeight () < 20 )
        {
            table.setRowHeight (20);
        }
        return this;
    }
    
    /**
     * Repaints the whole table so every cell picks up newly cached icons. The table model must
     * be a RowDataTableModel, or the cast throws ClassCastException.
     */
    public void onCachedImageAvailable ()
    {
        imageIcon = imageCacheManager.getAlert (alertCode);
        RowDataTableModel tableModel = (RowDataTableModel) table.getModel ();
        table.repaint ();
    }
    protected void paintComponent ( Graphics g )
    {
        // destination is the same Rectangle object as cellBounds, so the centering below changes
        // both; the size check runs before that.
        Rectangle cellBounds = new Rectangle (0, 0, getWidth (), getHeight ());
        Rectangle destination = cellBounds;
        Color currentBackgroundColor = backgroundColor;
        // Background precedence is recent row first, then selected row, then the alert's color
        // type.
        if ( rowIsRecent )
        {
            currentBackgroundColor =
                    Environment.getInstance ()
                               .getRecentRowBackgroundColor ();
        }
        else if ( rowIsSelected )
        {
            currentBackgroundColor =
                    Environment.getInstance ()
                               .getSelectedRowBackgroundColor ();
        }
        g.setColor (currentBackgroundColor);
        g.fillRect (destination.x, destination.y, destination.width,
                    destination.height);
        // With no icon, only the background is drawn.
        if ( null != imageIcon )
        {
            // When the cell is too small, don't try to draw the image.
            if ( cellBounds.getWidth () < 3 || cellBounds.getHeight () < 3 )
            {
                super.paintComponent (g);
            }
            else
            {
                // An icon smaller than the cell is centered and drawn at its own size; a larger
                // one is scaled down to the cell. Example: a 60x20 cell and a 16x16 icon give x =
                // (60 - 16) / 2 = 22 and y = (20 - 16) / 2 = 2, and the icon is drawn at 16x16.
                if ( imageIcon.getIconWidth () < destination.width )
                {
                    destination.x +=
                            ( destination.width - imageIcon.getIconWidth () )
                                    / 2;
                    destination.width = imageIcon.getIconWidth ();
                }
                if ( imageIcon.getIconHeight () < destination.height )
                {
                    destination.y +=
                            ( destination.height - imageIcon.getIconHeight () )
                                    / 2;
                    destination.height = imageIcon.getIconHeight ();
                }
                g.drawImage (imageIcon.getImage (),
                             destination.x,
                             destination.y,
                             destination.width,
                             destination.height,
                             null);
            }
        }
    }

}
