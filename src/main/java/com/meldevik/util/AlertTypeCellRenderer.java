/*
 * Renders an alert-type table cell as a centred icon, taking the cell value's text as the alert
 * code, with the alert's name as tooltip. Icons come from the connection's image cache; the
 * renderer registers for cache callbacks so that a late-arriving image triggers a fresh icon
 * lookup and a table repaint.
 */
package com.meldevik.util;

import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.gui.Environment;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

    public class AlertTypeCellRenderer
        extends DefaultTableCellRenderer
        implements ImageCacheManager.CachedImageAvailable
    {
        private static final Logger logger =
            Logger.getLogger(AlertTypeCellRenderer.class.getName());

        /**
         * These fields keep only the most recent render call's cell, which the cache callback
         * reuses.
         */
        private ImageIcon imageIcon;
        private ImageCacheManager imageCacheManager;
        private String alertCode = "";
        private JTable table;
        private int row;
        private int column;

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value,
                boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            this.row = row;
            this.column = column;
            this.table = table;
            // A null value becomes the empty code, so the lookups below never receive null.
            if (null == value)
                this.alertCode = "";
            else
                this.alertCode = value.toString();

            imageCacheManager = 
                Environment.getInstance().getConnectionMaster().getImageCacheManager();
            // Registration happens on each render call, so the callback can fire for whichever
            // image the cache later supplies.
            imageCacheManager.addCachedImageAvailableCallback(this);
            imageIcon = imageCacheManager.getAlert(alertCode);
            GeneralInfoManager generalInfo = 
                Environment.getInstance().getConnectionMaster().getGeneralInfoManager();
            // Set tooltip to describe the alert type
            this.setToolTipText(generalInfo.getAlertName(alertCode));
            // Center icon
            this.setHorizontalAlignment(SwingConstants.CENTER);
            // Rows shorter than 20 pixels grow to 20, e.g. 16 becomes 20; 24 stays 24.
            if (table.getRowHeight(row) < 20)
                table.setRowHeight(row, 20);
            this.setIcon(imageIcon);
            return this;
            
        }

        @Override
        public void onCachedImageAvailable()
        {
            // The lookup uses the last-rendered cell's alert code.
            imageIcon = imageCacheManager.getAlert(alertCode);
            this.setIcon(imageIcon);
            // The whole table is drawn again, so every cell picks up the newly cached icon.
            table.repaint();
        }
    }
