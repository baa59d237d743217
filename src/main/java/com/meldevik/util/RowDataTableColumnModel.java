package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.gui.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Define the column model used for the RowDataTable
 */
public class RowDataTableColumnModel extends DefaultTableColumnModel implements ImageCacheManager.CachedImageAvailable {

    /**
     * Notified when header images may have changed and the header should repaint.
     */
    public interface HandleHeaderUpdate {
        public void onHeaderUpdated();
    }

    /**
     * Kept as a set, so registering the same callback twice still calls it once.
     */
    private final Set<HandleHeaderUpdate> headerUpdateCallbacks = new HashSet<HandleHeaderUpdate>();
    public void addHandleHeaderUpdateCallback(HandleHeaderUpdate callback) {
        headerUpdateCallbacks.add(callback);
    }

    private static final Logger logger = Logger.getLogger(RowDataTableColumnModel.class.getName());
    private final ImageCacheManager imageCacheManager;
    private ArrayList<ColumnInfo> columns = new ArrayList<>();
    private final HashMap<ColumnInfo, IconHeader> iconHeaders = new HashMap<>();
    private boolean isFrozen = false;
    public boolean getIsFrozen() {
        return isFrozen;
    }
    public void setIsFrozen(boolean isFrozen) {
        this.isFrozen = isFrozen;
    }

    private final HashMap<ColumnInfo, RowDataTableColumn> columnInfoMap = new HashMap<>();

    /**
     * Environment must already have a connection master. Otherwise this constructor cannot
     * register for cached-image notices.
     */
    public RowDataTableColumnModel() {
        //get the image cache manager so we can listen for when an image has been cached
        imageCacheManager =  Environment.getInstance().getConnectionMaster().getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);
    }

    /**
     * Create a RowDataTableColumnModel using a list of columns
     * @param columns - List of column headers for the table.
     */
    public RowDataTableColumnModel(ArrayList<ColumnInfo> columns) {
        super();

        //get the image cache manager so we can listen for when an image has been cached
        imageCacheManager =  Environment.getInstance().getConnectionMaster().getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);

        // replaceColumns first clears the old list. The caller's list is then kept, not copied, so
        // later addColumn and removeAllColumns change the caller's list.
        replaceColumns(columns);

        //save the columns to this class
        this.columns = columns;
    }

    /**
     * replace the current list of columns with a new set of columns
     * @param columns - the new list of columns to add to this table
     */
    private void replaceColumns(ArrayList<ColumnInfo> columns) {
        removeAllColumns();

        int totalWidth = 0;
        for (ColumnInfo columnInfo : columns) {
            RowDataTableColumn tableColumn = getTableColumn(columnInfo);

            totalWidth += tableColumn.getWidth();
            // Model indices run 0..n-1 in list order, because removeAllColumns has just reset i.
            tableColumn.setModelIndex(i);
            addColumn(tableColumn);
            i++;
        }

        // Set after the loop because each inherited addColumn resets the cached total width.
        this.totalColumnWidth = totalWidth;
    }

    /**
     * Next model index to hand out. It is shared by replaceColumns and addColumn and reset to 0
     * only by removeAllColumns.
     */
    int i = 0;
    /**
     * A cached column is reused, but its header renderer and cell renderer are always rebuilt
     * from columnInfo; only a new column takes its width from it. Headers take isFrozen as it is
     * at call time.
     */
    public RowDataTableColumn getTableColumn(ColumnInfo columnInfo) {
        RowDataTableColumn tableColumn;

        if (this.columnInfoMap.containsKey(columnInfo)){
            tableColumn = this.columnInfoMap.get(columnInfo);
        } else {
            tableColumn = new RowDataTableColumn(columnInfo);
            //Get the column width and save it to the table
            tableColumn.setPreferredWidth(columnInfo.getPreferredWidth());
        }

        //assign columns that have symbols a fancy symbol header
        if (!columnInfo.getTextHeader()) {

            // Add the custom TableCellRenderer to this table column
            IconHeader iconHeader = new IconHeader(columnInfo, Environment.getInstance().getConnectionMaster(), this.isFrozen);
            tableColumn.setHeaderRenderer(iconHeader);

            // Track all the icon headers so we can repaint them when necessary
            this.iconHeaders.put(columnInfo, iconHeader);
        } else {

            TextHeader textHeader = new TextHeader(columnInfo, this.isFrozen);
            tableColumn.setHeaderRenderer(textHeader);
        }

        //Set the long description for the header value
        tableColumn.setHeaderValue(columnInfo.getLongDescription());

        TableCellRenderer renderer = getTableCellRenderer(columnInfo);

        // Add the custom renderer
        tableColumn.setCellRenderer(renderer);

        //these are special display columns (i, D_Type)
        if ("i".equals(columnInfo.getFormat()) || "D_Type".equals(columnInfo.getInternalCode())) {
            // Image-style columns are fixed at 40 px wide.
            tableColumn.setMinWidth(40);
            tableColumn.setMaxWidth(40);
        }

        return tableColumn;
    }

    /**
     * Add a column to the table
     */
    public void addColumn(ColumnInfo inf) {
        // The model index equals the number of columns added since the last removeAllColumns, so
        // it matches the column's position in columns.
        RowDataTableColumn custCol = getTableColumn(inf);

        columnInfoMap.put(inf, custCol);
        custCol.setModelIndex(i);

        columns.add(inf);
        addColumn(custCol);
        i++;
    }

    public void removeAllColumns() {
        // Clears the inherited column vector directly, so listeners get no column-removed events.
        tableColumns.clear();
        columnInfoMap.clear();
        iconHeaders.clear();
        columns.clear();
        i = 0;
    }

    /**
     * create the table cell renderer based on the column type
     */
    private TableCellRenderer getTableCellRenderer(ColumnInfo inf) {
        TableCellRenderer renderer;

        String format = inf.getFormat();

        // A null format wins even for description codes. Description codes are checked before the
        // i/D_Type test.
        if (null == format) {
            renderer = new DefaultTableCellRenderer();
        }
        else if ("D_Desc".equals(inf.getInternalCode())
                || "D_Sector".equals(inf.getInternalCode())
                || "D_SubSector".equals(inf.getInternalCode())
                || "D_IndGrp".equals(inf.getInternalCode())
                || "D_Industry".equals(inf.getInternalCode())
                || "D_SubIndustry".equals(inf.getInternalCode())
                || "D_Name".equals(inf.getInternalCode())) {

            // Add the custom TableCellRenderer to this table column
            renderer = new DescriptionCellRenderer();
        }
        else if("i".equals(format)
                || "D_Type".equals(inf.getInternalCode())) {

            // Add the custom TableCellRenderer to this table column
            renderer = new AlertTypeCellRenderer();
        }
        else {
            renderer = new CellRenderer(inf);
        }
        return renderer;
    }


    public ArrayList<ColumnInfo> getAllColumns() {
        return columns;
    }

    /*
    * Called when the caching of an image was completed
    */
    @Override
    public void onCachedImageAvailable() {
        ImageIcon imageIcon;

        boolean foundImages = false;

        for(ColumnInfo columnInfo:columns)
        {
            if(iconHeaders.containsKey(columnInfo))
            {
              IconHeader iconHeader = iconHeaders.get(columnInfo);
                imageIcon = iconHeader.getImageIcon();
                if(null == imageIcon) {
                    imageIcon = imageCacheManager.getFilter("Min" + columnInfo.getInternalCode());
                    if(null != imageIcon) {
                        foundImages = true;
                        String debugView = "in onCachedImageAvailable and found icon for " + columnInfo.getInternalCode();
                        logger.debug(debugView);
                    }
                    else
                    {
                        String debugView = "in onCachedImageAvailable and imageIcon is still null for " + columnInfo.getInternalCode();
                        logger.debug(debugView);
                    }
                }
            }
        }

        if (foundImages) {
            for (HandleHeaderUpdate callback : headerUpdateCallbacks) {
                callback.onHeaderUpdated();
            }
        }
    }

    /**
     * obtain the column state so we can save it
     */
    public HashMap<String, RowDataTableColumnState> getColumnState() {
        // Keyed by internal code, so columns sharing a code collapse to one entry, with the last
        // one kept.
        HashMap<String, RowDataTableColumnState> columnStates = new HashMap<>();

        for (int i = 0; i < this.getColumnCount(); i++) {
            RowDataTableColumn column = (RowDataTableColumn)this.getColumn(i);
            RowDataTableColumnState columnState = new RowDataTableColumnState(column);
            columnStates.put(column.columnInfo.getInternalCode(), columnState);
        }

        return columnStates;
    }

}
