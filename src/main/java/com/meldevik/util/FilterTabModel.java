/*
 * Table model of filters, each row pairing a filter with a MinMaxValue held in two lists at the
 * same index. Columns show description, min code, min text, max code, max text and units; only the
 * two text columns can be edited. Edits are written into the stored MinMaxValue, and the last
 * edited pair is kept for getFilter and getMinMaxValue.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.ConfigWindow;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class FilterTabModel extends AbstractTableModel {
	
	private int textBoxWidth = 0;
	
	/**
	 * Shown as headers as they stand; their order matches the cases in getValueAt.
	 */
	private String[] columnNames = { "MIN_DESC", "MIN_FILTER",
									 "MIN_TEXT", "MAX_FILTER", "MAX_TEXT", "MAX_DESC" };
	
	/**
	 * Index i of this list and of minMaxValues describe row i; addRow and removeAllRows change
	 * both together.
	 */
	private ArrayList<ConfigWindowManager.Filter> filterRows = new ArrayList<ConfigWindowManager.Filter>();
	private ArrayList<ConfigWindow.MinMaxValue> minMaxValues = 
								new ArrayList<ConfigWindow.MinMaxValue>();
	/**
	 * Last edited pair; null until setValueAt first runs.
	 */
	private ConfigWindow.MinMaxValue minMaxValue = null;
	private ConfigWindowManager.Filter filter = null;

	public FilterTabModel(int textBoxWidth){
		this.textBoxWidth = textBoxWidth;
	}
	
	@Override
	public int getRowCount() {
		return filterRows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class getColumnClass(int c) {
		// Text columns report TextBoxCellPanel so the table uses the renderer and editor set for
		// that class; others take the class of row 0's value, so this needs at least one row.
		if(c == 2 || c == 4)
			return TextBoxCellPanel.class;
		else
			return getValueAt(0,c).getClass();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		ConfigWindowManager.Filter f = filterRows.get(rowIndex);
		ConfigWindow.MinMaxValue minMax = minMaxValues.get(rowIndex);
		
		// A column index outside 0 to 5 returns this plain Object.
		Object retVal = new Object();
		switch(columnIndex){
			
			case 0:
				retVal = f.getDescription();
				break;
				
			case 1:
				retVal = f.getMinCode();
				break;
				
			case 2:
				retVal = minMax.filterMin;
				break;
			
			case 3:	
				retVal = f.getMaxCode();
			  	break;
				
			case 4:
				retVal = minMax.filterMax;
				break;
				
			case 5:
				retVal = f.getUnits();
		}
		
		return retVal;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if(columnIndex != 2 && columnIndex != 4){
			return false;
		}
		else{
			return true;
		}
	}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		
		ConfigWindow.MinMaxValue minMax = minMaxValues.get(rowIndex);
		filter = filterRows.get(rowIndex);
		
		if(columnIndex == 2){
			// The edit is kept as text in the MinMaxValue added with the row, so whoever holds
			// that object sees the change.
			minMax.filterMin = value.toString();
		}
		if(columnIndex == 4){
			minMax.filterMax = value.toString();
		}
		
		minMaxValue = minMax;
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	public  void addRow(Map.Entry<ConfigWindowManager.Filter, ConfigWindow.MinMaxValue> row){
		ConfigWindowManager.Filter f = row.getKey();

		filterRows.add(f);
		// The MinMaxValue object itself is stored, not a copy.
		minMaxValues.add(row.getValue());
	}
	
	public void removeAllRows(){
		// The deletion event needs a range, so it is computed before the lists are cleared and
		// skipped when there are no rows.
		if(!filterRows.isEmpty()){
			int first = 0;
			int last = filterRows.size() - 1;
			filterRows.clear();
			minMaxValues.clear();
			fireTableRowsDeleted(first, last);
		}
	}
	
	public ConfigWindowManager.Filter getFilter(){
		return filter;
	
	}
	
	public ConfigWindow.MinMaxValue getMinMaxValue(){
		return minMaxValue;
	}
	
}
