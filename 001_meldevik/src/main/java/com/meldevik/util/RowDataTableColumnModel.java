/*
 * Builds and holds the table's columns from ColumnInfo entries, giving each one a model index
 * taken in sequence from nextModelIndex. Each column gets an icon or text header and a cell
 * renderer chosen from its format and internal code. The columns list, columnInfoMap, iconHeaders
 * and nextModelIndex are kept in step, and removeAllColumns resets all of them together. Each
 * instance registers with the shared image cache; when images arrive and at least one icon header
 * column now finds a cached icon, every registered HandleHeaderUpdate callback is told, so the
 * header repaints.
 */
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

public class RowDataTableColumnModel extends DefaultTableColumnModel  implements ImageCacheManager.CachedImageAvailable
{



    public interface HandleHeaderUpdate
    {
        void onHeaderUpdated();
    }

    /**
     * Held in a set, so registering the same callback twice notifies it once; the notification
     * order is unspecified.
     */
    private Set<HandleHeaderUpdate> headerUpdateCallbacks = new HashSet<HandleHeaderUpdate>();

    public void addHandleHeaderUpdateCallback(HandleHeaderUpdate callback)
    {
        headerUpdateCallbacks.add(callback);
    }

    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());
    private ImageCacheManager imageCacheManager;
    private ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    private HashMap<ColumnInfo, IconHeader> iconHeaders = new HashMap<ColumnInfo, IconHeader>();
    /**
     * Passed to every IconHeader created afterwards; headers that already exist keep the value
     * they were built with.
     */
    private boolean isFrozen = false;



    /**
     * @return the isFrozen
     */
    public boolean getIsFrozen() {
        return isFrozen;
    }

    /**
     * @param isFrozen the isFrozen to set
     */
    public void setIsFrozen(boolean isFrozen) {
        this.isFrozen = isFrozen;
    }


    private HashMap<ColumnInfo, RowDataTableColumn> columnInfoMap = new HashMap<ColumnInfo, RowDataTableColumn>();
    /**
     * Next model index to assign; it increases by one per added column and is reset to 0 only by
     * removeAllColumns.
     */
    int nextModelIndex = 0;

    public RowDataTableColumnModel()
    {
        imageCacheManager = Environment.getInstance().getConnectionMaster().getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);


    }

    /**
     * Keeps the caller's list itself, not a copy, so replaceColumns empties and refills that same
     * list.
     */
    public RowDataTableColumnModel(ArrayList<ColumnInfo> columns)
    {
        imageCacheManager = Environment.getInstance().getConnectionMaster().getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);
        this.columns = columns;

        replaceColumns();
    }

    public void replaceColumns()
    {
        // The copy is needed because removeAllColumns clears columns, which may be the very list
        // being iterated.
        ArrayList<ColumnInfo> replacement = new ArrayList<ColumnInfo>(columns);
        this.removeAllColumns();
        int totalWidth = 0;

        // nextModelIndex was just reset, so the columns receive model indices 0, 1, 2 … in list
        // order.
        for (ColumnInfo columnInfo : replacement)
        {
            RowDataTableColumn tableColumn = getTableColumn(columnInfo);
            totalWidth += tableColumn.getWidth();
            columns.add(columnInfo);

            tableColumn.setModelIndex(nextModelIndex);
            addColumn(tableColumn);
            nextModelIndex ++;

        }

        // Sum of the columns' current widths, taken before each one is added.
        this.totalColumnWidth = totalWidth;
    }

    /**
     * Reuses the column already mapped to this ColumnInfo, otherwise creates a new one, then
     * reapplies the header renderer, header text, cell renderer and preferred width each time.
     * replaceColumns does not record new columns in columnInfoMap; only addColumn does.
     */
    public RowDataTableColumn getTableColumn(ColumnInfo columnInfo)
    {
        RowDataTableColumn tableColumn;

        if (columnInfoMap.containsKey(columnInfo))
        {
            tableColumn = columnInfoMap.get(columnInfo);
        }
        else
        {
            tableColumn = new RowDataTableColumn(columnInfo);
        }

        // A new IconHeader is built on each call and replaces any entry in iconHeaders. A text
        // header clears the renderer so the table's default header renderer is used.
        if (! columnInfo.getTextHeader()) // add an icon header.
        {
            IconHeader iconHeader = new IconHeader(columnInfo, Environment.getInstance().getConnectionMaster(), this.isFrozen);
            tableColumn.setHeaderRenderer(iconHeader);
            iconHeaders.put(columnInfo, iconHeader);

        }
        else
        {
            tableColumn.setHeaderRenderer(null);
        }

        tableColumn.setHeaderValue(columnInfo.getLongDescription());
        tableColumn.setCellRenderer(getTableCellRenderer(columnInfo));
        tableColumn.setPreferredWidth(columnInfo.getPreferredWidth());

        return tableColumn;

    }

    /**
     * The inner addColumn call takes a column object, so it resolves to the inherited
     * DefaultTableColumnModel method, which appends the column to the view and fires a
     * column-added event.
     */
    public void addColumn(ColumnInfo inf)
    {
        RowDataTableColumn custCol = getTableColumn(inf);
        columnInfoMap.put(inf, custCol);
        custCol.setModelIndex(nextModelIndex);
        columns.add(inf);
        addColumn(custCol);
        nextModelIndex ++;

    }

    public void removeAllColumns()
    {
        // Clears the inherited column vector directly, so no column-removed events are fired for
        // the columns that go.
        this.tableColumns.clear();
        columnInfoMap.clear();
        iconHeaders.clear();
        columns.clear();
        nextModelIndex = 0;
    }

    /**
     * A null format always gives the default renderer, even for the description column. Otherwise
     * the internal code "D_Desc" is checked first; for example, format "2" with code "D_Type" gets
     * AlertTypeCellRenderer, while format "2" with any other code gets CellRenderer.
     */
    private TableCellRenderer getTableCellRenderer(ColumnInfo inf)
    {
        String format = inf.getFormat();

        if (null != format)
        {
            if ("D_Desc".equals(inf.getInternalCode()))
            {
                return new DescriptionCellRenderer();
            }
            else if ( "i".equals(format) || "D_Type".equals(inf.getInternalCode()))
            {
                return new AlertTypeCellRenderer();
            }
            else
            {
                return new CellRenderer(inf);
            }
        }
        else
        {
            return new DefaultTableCellRenderer();
        }
    }

    /**
     * Returns the live list; RowDataTableModel keeps this same object as its own column list.
     */
    public ArrayList<ColumnInfo> getAllColumns()
    {
        return columns;
    }


    /**
     * Only icon header columns whose header has no icon yet are looked up in the cache, by
     * internal code. The callbacks fire only when at least one of those lookups returns an icon.
     */
    @Override
    public void onCachedImageAvailable()
    {
        boolean foundImages = false;

        for (ColumnInfo columnInfo : columns)
        {

            if (iconHeaders.containsKey(columnInfo))
            {
                IconHeader iconHeader = iconHeaders.get(columnInfo);
                ImageIcon imageIcon = iconHeader.getImageIcon();

                if (null == imageIcon)
                {
                    imageIcon = imageCacheManager.getFilter(columnInfo.getInternalCode());
                    if (null != imageIcon)
                    {
                        foundImages = true;

                        String debugView = "in onCachedImageAvailable and found icon for " + columnInfo.getInternalCode();
                        logger.warn(debugView);

                    }
                    else
                    {
                        String debugView = "in onCachedImageAvailable and imageIcon is still null for " + columnInfo.getInternalCode();
                        logger.warn(debugView);
                    }
                }
            }
        }

        if (foundImages)
        {
            for (HandleHeaderUpdate callback : headerUpdateCallbacks)
            {
               callback.onHeaderUpdated();
            }
        }

    }
}
