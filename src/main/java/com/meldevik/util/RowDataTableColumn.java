/*
 * Swing table column that also holds a ColumnInfo and a text-preference flag, which starts false;
 * this class only stores and returns them.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import javax.swing.table.TableColumn;

public class RowDataTableColumn extends TableColumn
{

    public ColumnInfo columnInfo;
    private boolean preferText = false;

    public RowDataTableColumn(ColumnInfo columnInfo)
    {
        // The no-argument TableColumn constructor leaves the model index at 0, so callers set it
        // separately.
        super();
        this.columnInfo = columnInfo;

    }

    public void setPreferText(boolean preferText)
    {
        this.preferText = preferText;
    }

    public boolean getPreferText()
    {
        return this.preferText;
    }

}
