/*
 * Table model that serves rows held as RowData objects, reading each cell from the row's data map
 * under the column's wire name. Values in columns with format "p", "0", "1" or "2" are returned as
 * Double. addRow and insertRow run later on the Swing event thread and then enforce a 1000-row
 * cap; addRows and the removal methods change the list at once and fire the matching events. When
 * the owning table hands over its column model through setColumnModel, addNewColumn adds to that
 * model and then shares its column list.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class RowDataTableModel extends AbstractTableModel
{
    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());



    /**
     * Row cap enforced after each addRow or insertRow, by removeRowsOverMax.
     */
    private final int MAX_ITEMS = 1000;

    /**
     * Replaced by the table's own column model in RowDataTable.setTableModel; until then columns
     * added here go to this private instance.
     */
    private RowDataTableColumnModel colModel = new RowDataTableColumnModel();

    private List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    private List<RowData> rowDatas = new ArrayList<RowData>();

    /**
     * @return the rowDatas
     */
    public List<RowData> getRowDatas()
    {
        return rowDatas;
    }


    @Override
    public int getColumnCount()
    {
        return columns.size();
    }

    @Override
    public int getRowCount()
    {
        return rowDatas.size();
    }

    @Override
    public String getColumnName(int col)
    {
        return columns.get(col).getDescription();
    }

    /**
     * Returns null when the list has no rows or when any lookup throws, for example an
     * out-of-range index.
     */
    @Override
    public Object getValueAt(int row, int col)
    {
        try
        {

            String columnName = columns.get(col).getWireName();

            if (null == rowDatas || rowDatas.size() == 0)
            {
                return null;
            }

            Object value = rowDatas.get(row).getData().get(columnName);

            ColumnInfo columnInfo = columns.get(col);


            // Numeric formats are parsed from the stored value's text. For example, "3.50" in a
            // column with format "1" gives 3.5, while "n/a" or a missing value gives null.
            if ("p".equals(columnInfo.getFormat()) ||
                "0".equals(columnInfo.getFormat()) ||
                "1".equals(columnInfo.getFormat()) ||
                "2".equals(columnInfo.getFormat())
                    )
            {

                Double asDouble = null;
                try
                {
                    if (null != value)
                        asDouble = Double.parseDouble(value.toString());
                }
                catch (NumberFormatException e)
                {

                }
                return asDouble;
            }
            else
            {
                return value;
            }
        }
        catch (Throwable e)
        {
            logger.warn(e);
            return null;
        }
    }

    /**
     * Format "0" is reported as Integer; "p", "1" and "2" as Double; every other format, including
     * null, as String.
     */
    public Class getColumnClass(int c)
    {

        ColumnInfo columnInfo = columns.get(c);


        if ("p".equals(columnInfo.getFormat()) )
        {
            return Double.class;
        }
        else if ("2".equals(columnInfo.getFormat()))
        {
            return Double.class;
        }
        else if ("1".equals(columnInfo.getFormat()))
        {
            return Double.class;
        }
        else if ("0".equals(columnInfo.getFormat()))
        {
            return Integer.class;
        }

        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        return false;
    }


    /**
     * Has a String parameter, so it is a separate overload rather than an override of the
     * Object-based setValueAt. The value is written to the row's map under the column's wire name.
     */
    public void setValueAt(String value, int row, int col)
    {
        String columnName = columns.get(col).getWireName();
        rowDatas.get(row).getData().put(columnName, value);
        fireTableCellUpdated(row, col);
    }


    /**
     * Sets EXCLUDE to 1 only if it is currently 0, so repeated calls fire no further events. The
     * data-changed event lets an installed sorter rerun its row filter.
     */
    public void excludeRow(int row)
    {
        RowData rowData = rowDatas.get(row);
        if (rowData.getAsInt("EXCLUDE", 0) == 0)
        {
            rowData.getData().put("EXCLUDE", 1);
            fireTableDataChanged();
        }
    }

    /**
     * After this call, columns is the column model's own list, so the two stay the same object
     * from then on.
     */
    public void addNewColumn(final ColumnInfo col)
    {
        colModel.addColumn(col);
        columns = colModel.getAllColumns();
        fireTableStructureChanged();
    }


    /**
     * Because the add is deferred, getRowCount does not include the row until the queued task has
     * run.
     */
    public void addRow(final RowData row)
    {


        // The row is added later on the event thread, and the trim runs there right after it.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                rowDatas.add(row);
                fireTableRowsInserted(rowDatas.size() - 1, rowDatas.size() - 1);
                removeRowsOverMax();
            }
        });


    }


    /**
     * Removes at most one row per call, taken from the end of the list, once the size passes
     * MAX_ITEMS; a list of 1001 rows drops the row at index 1000.
     */
    private void removeRowsOverMax()
    {
        if (rowDatas.size() > this.MAX_ITEMS)
        {
            int last = rowDatas.size() - 1;
            rowDatas.remove(last);
            fireTableRowsDeleted(last, last);
        }
    }

    /**
     * Puts the row at the top on the event thread; after the insert, removeRowsOverMax drops the
     * last row if the list now holds 1001 rows.
     */
    public void insertRow(final RowData row)
    {


        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                rowDatas.add(0, row);
                fireTableRowsInserted(0, 0);
                removeRowsOverMax();
            }
        });



    }

    /**
     * Runs at once on the calling thread, unlike addRow. The inserted range covers the new tail;
     * for example, adding 3 rows to 10 reports rows 10 to 12.
     */
    public void addRows(List<RowData> rows)
    {
        rowDatas.addAll(rows);
        fireTableDataChanged();
        fireTableRowsInserted(rowDatas.size() - rows.size(), rowDatas.size() - 1);
    }

    public void removeRow(RowData row)
    {
        // The index is taken before removal, so the event names the position the row held; a row
        // not in the list fires no event.
        int index = rowDatas.indexOf(row);
        rowDatas.remove(row);
        if (index >= 0)
        {
            fireTableRowsDeleted(index, index);
        }
    }

    /**
     * An empty list fires no event, since a deleted range from 0 to -1 would not be valid.
     */
    public void removeAllRows()
    {
        if (rowDatas.size() != 0)
        {
            int first = 0;
            int last = rowDatas.size() - 1;
            rowDatas.clear();
            fireTableRowsDeleted(first, last);
        }
    }

    /**
     * Empties the column model's list; when columns is that same list, getColumnCount drops to 0
     * as well.
     */
    public void removeAllColumns()
    {
        colModel.removeAllColumns();
        fireTableStructureChanged();

    }

    /**
     * Keeps the given list itself, so later changes to it show up in this model.
     */
    public RowDataTableModel(ArrayList<ColumnInfo> columns)
    {
        this.columns = columns;
    }

    public RowDataTableModel(ArrayList<ColumnInfo> columns, ArrayList<RowData> rowDatas)
    {
        this.rowDatas = rowDatas;
        this.columns = columns;
    }

    public RowDataTableModel()
    {

    }



    /**
     * @param colModel the colModel to set
     */
    public void setColumnModel(RowDataTableColumnModel colModel)
    {
        this.colModel = colModel;
        fireTableDataChanged();
    }

    /**
     * @return the colModel
     */
    public RowDataTableColumnModel getColumnModel() {
        return colModel;
    }


    /**
     * Returns null for any index outside 0 to size-1 instead of throwing.
     */
    public RowData getRow(int rowIndex)
    {

        if (rowIndex >= 0 && rowIndex < rowDatas.size())
        {
            return rowDatas.get(rowIndex);

        }
        return null;

    }

    public void invalidateCell(int row, int column)
    {
        fireTableCellUpdated(row, column);
    }


}
