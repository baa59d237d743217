package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * Remembers the order in which the user arranged the columns of a table, so that a new list of
 * columns can be put into the same order before the table is rebuilt.
 */
public class ColumnListState {

    /**
     * Internal codes of the columns, in view order, as of the last loadFrom.
     */
    private final List<String> internalCodes = new ArrayList<String>();

    /**
     * Remembers the current view order of the table's columns.
     * @param table The table to read.
     */
    public void loadFrom(RowDataTable table) {
        internalCodes.clear();
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            if (column instanceof RowDataTableColumn) {
                internalCodes.add(((RowDataTableColumn) column).columnInfo.getInternalCode());
            }
        }
    }

    /**
     * Puts columns into the remembered order. Columns that were not in the table come last, in
     * their given order. Example: remembered [B, A] and columns [A, C, B] give [B, A, C].
     * @param columns The columns to order. Not changed, so it may be unmodifiable.
     * @return A new list.
     */
    public List<ColumnInfo> saveTo(List<ColumnInfo> columns) {
        List<ColumnInfo> result = new ArrayList<ColumnInfo>();
        for (String internalCode : internalCodes) {
            for (ColumnInfo column : columns) {
                if (internalCode.equals(column.getInternalCode()) && !result.contains(column)) {
                    result.add(column);
                }
            }
        }
        for (ColumnInfo column : columns) {
            if (!result.contains(column)) {
                result.add(column);
            }
        }
        return result;
    }
}
