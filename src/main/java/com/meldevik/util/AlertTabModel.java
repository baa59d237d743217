/*
 * Table model for a list of alerts with a check box each, in five columns: internal alert code,
 * checked flag, description, user-entered filter text and the alert's own filter description. Rows
 * are ConfigWindow.AlertBoolean objects that setValueAt edits in place, and it records the last
 * edited row for getCheckedAlert. The filter-text cell is editable only while its row is checked
 * and the alert has a filter description.
 */
package com.meldevik.util;

import com.meldevik.gui.ConfigWindow;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class AlertTabModel extends AbstractTableModel
{

    private int textBoxWidth = 0;
    private String columnNames [] = { "LABEL_IMAGE", "CHECK_BOX", "DESC", "TEXT_BOX", "TEXT" };
    private ArrayList <ConfigWindow.AlertBoolean> alertRows = new ArrayList <ConfigWindow.AlertBoolean> ();
    private ConfigWindow.AlertBoolean aBool = null;

    public AlertTabModel( int textBoxWidth )
    {
        this.textBoxWidth = textBoxWidth;
    }

    @Override
    public int getRowCount ()
    {
        return alertRows.size ();
    }

    @Override
    public int getColumnCount ()
    {
        return columnNames.length;
    }

    @Override
    public Object getValueAt ( int rowIndex, int columnIndex )
    {
        ConfigWindow.AlertBoolean alertRow = alertRows.get (rowIndex);

        // Any column outside 0 to 4 returns a fresh plain Object, never null.
        Object retVal = new Object ();

        switch ( columnIndex )
        {
            case 0:
                retVal = alertRow.alert.getInternalCode ();
                break;
            case 1:
                retVal = alertRow.isChecked;
                break;
            case 2:
                retVal = alertRow.alert.getDescription ();
                break;
            case 3:
                retVal = alertRow.filterDescription;
                break;
            case 4:
                retVal = alertRow.alert.getFilterDescription ();
                // Column 4 maps a null filter description to "", and CellPanelEditAndRender reads
                // that to hide column 3's text field.
                if ( retVal == null ) retVal = "" ;
                break;
            default:
                break;
        } // end switch

        return retVal;

    }

    @Override
    public Class getColumnClass (int column)
    {
        if ( column == 1 )
        {
            return Boolean.class;
        }
        else 
        {
            if ( column == 3 )
            {
              return TextBoxCellPanel.class;
            }
              
        }
        
        // Columns other than 1 and 3 take their class from row 0's value, so the model needs at
        // least one row before JTable asks; otherwise alertRows.get throws
        // IndexOutOfBoundsException.
        return getValueAt (0, column).getClass ();

    }

    public String getColumnName ( int col )
    {
        return columnNames [col];
    }

    public void addRow ( ConfigWindow.AlertBoolean row )
    {
        this.alertRows.add (row);
        // Rows are always appended, so the inserted range is the last index alone; adding a third
        // row fires (2, 2).
        this.fireTableRowsInserted (this.alertRows.size () - 1, this.alertRows.size () - 1);
    }
    
    public ConfigWindow.AlertBoolean getCheckedAlert ()
    {
        return this.aBool;
    }

    public void removeAllRows ()
    {
        // Skipped when the list is empty, since the range would run from 0 to -1.
        if ( !alertRows.isEmpty () )
        {
            int first = 0;
            int last = alertRows.size () - 1;
            alertRows.clear ();
            this.fireTableRowsDeleted (first, last);
        }

    }
    
    // Only make the 'cell' editable when the row is checked!
    @Override
    public boolean isCellEditable ( int rowIndex, int columnIndex )
    {       
        ConfigWindow.AlertBoolean alertRow = alertRows.get (rowIndex);
        //  Allow the checkBox to be editable for each row
        if ( columnIndex == 1 )
        {   
            return true;
        }
        // Do not allow the textBox cell to be editable if the row is unchecked or if the filterDescription is null
        else if ( columnIndex == 3 && alertRow.isChecked && alertRow.alert.getFilterDescription() != null )
        {
            return true;
        }

        return false;
    }
    
    
    @Override
    public void setValueAt( Object value, int rowIndex, int columnIndex )
    {
        ConfigWindow.AlertBoolean alertRow = alertRows.get (rowIndex);       

        // Column 1 values must be Boolean and column 3 values non-null. Other columns change
        // nothing but still fire a cell update.
        if ( columnIndex == 1 )
        {
           alertRow.isChecked = ( Boolean ) value;
           aBool = alertRow;
        }          
        
        if ( columnIndex == 3 )
        {
           alertRow.filterDescription = value.toString ();

           aBool = alertRow;
        }

        fireTableCellUpdated (rowIndex, columnIndex);

    }

}
