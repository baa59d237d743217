/*
 * Backs a Swing table with RowData rows and ColumnInfo columns: each cell is read from and written
 * to its row's data map under the column's wire name, and each header shows the column's
 * description. Columns arrive through a CustomColumnModel whose list this model then reads. Row,
 * cell and column changes fire the matching table events so the view redraws.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class CustomTableModel extends AbstractTableModel {
	private CustomColumnModel colModel = new CustomColumnModel();
	private ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	private ArrayList<RowData> rowData = new ArrayList<RowData>();

	@Override
    public int getRowCount() {
        return rowData.size();
    }

	@Override
    public int getColumnCount() {
        return columns.size();
    }
	
	@Override
    public Object getValueAt(int row, int col) {
		String columnName = columns.get(col).getWireName();
		return rowData.get(row).getData().get(columnName);
    }

	@Override
	public Class getColumnClass(int c) {
		// The class comes from row 0's value; with no rows or a null value in that cell it is Object.
		Object value = getRowCount() > 0 ? getValueAt(0,c) : null;
		return value != null ? value.getClass() : Object.class;
	}

	@Override
    public String getColumnName(int col) {
        return columns.get(col).getDescription();
    }

	@Override
    public boolean isCellEditable(int row, int col) {
		// Columns 0 and 1 are read-only; every later column can be edited.
		if(col < 2){
			return false;
		}
		else{
			return true;
		}
    }
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		// The ternary yields a String, so this binds to the String overload below rather than back
		// to this method; null stays null.
		setValueAt(value == null ? null : value.toString(), row, col);
	}
	
	public void setValueAt(String value, int row, int col) {
		String columnName = columns.get(col).getWireName();
		rowData.get(row).getData().put(columnName,value);
        fireTableCellUpdated(row, col);
    }
	
	public void addNewColumn(ColumnInfo col){
		this.colModel.addColumn(col);
		// The model now holds the column model's own list, not a copy, so later changes to that
		// list show here too.
		this.columns = colModel.columns;
		fireTableStructureChanged();
	}
	
	public void addRow(RowData row){
		rowData.add(row);
		fireTableDataChanged();
	}
    
	public void removeRow(RowData row){
    	// The index is taken before removal because the deletion event needs the row's former
    	// position.
    	int index = rowData.indexOf(row);
    	rowData.remove(row);
    	fireTableRowsDeleted(index, index);
    }
    
    public void setColumnModel(CustomColumnModel colModel){
    	this.colModel = colModel;
    }

	public RowData getRow(int rowIndex) {
		// An index outside the rows gives null rather than an exception.
		if(rowIndex >= 0 && rowIndex < rowData.size()){
		return rowData.get(rowIndex);
		}
		else return null;
	}
 }
