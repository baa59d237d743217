package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * This class represents the database backing the table component.
 * Manages the business of providing access to the table model. It also
 * implements the table model so that data handling it is closely connected to
 * the business of table display.
 */
public class RowDataTableModel extends AbstractTableModel {

	private static final Logger logger = Logger
			.getLogger(RowDataTableModel.class.getName());

	/**
	 * The maximum number of rows kept in the model.
	 */
	private final int MAX_ITEMS = 1000;

	/**
	 * This manages the columns.
	 */
	private RowDataTableColumnModel colModel = new RowDataTableColumnModel();

	/**
	 * A list of all the columns. When a column is added this is refreshed from
	 * <code>colModel.getAllColumns()</code>.
	 */
	private List<ColumnInfo> columns = new ArrayList<>();

	/**
	 * Backing list for the rows. The two-argument constructor stores the caller's list itself, so
	 * later changes to that list show up here without any table event.
	 */
	private List<RowData> rowDatas = new ArrayList<>();

	/**
	 * Returns the live list, not a copy. Rows added or removed through it fire no table events.
	 */
	public List<RowData> getRowDatas() {
		return rowDatas;
	}

	/**
	 * Return the number of columns that are related to this table model. This
	 * implements a required abstract method in TableModel.
	 * 
	 * @return The number of columns in this table.
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Return the number of rows contained withing the data backing this table
	 * model. This implements a required abstract method in TableModel.
	 * 
	 * @return The number of rows.
	 */
	public int getRowCount() {
		return rowDatas.size();
	}

	/**
	 * Return the name of this column, which is the column's description.
	 * 
	 * @param col
	 *            The absolute position of the column.
	 * @return The name of the column.
	 */
	public String getColumnName(int col) {
		return columns.get(col).getDescription();
	}

	/**
	 * Return the value for the cell in the column at the given row index.
	 * Numeric columns return the value parsed as a Double, or null if it can't
	 * be parsed. If there are no rows or an error occurs, null is returned.
	 * This implements a required abstract method in TableModel.
	 * 
	 * @param row
	 *            The absolute row number.
	 * @param col
	 *            The absolute position of the column.
	 * @return The value contained at the specific data position.
	 */
	public Object getValueAt(int row, int col) {

		Object value = null;

		try {
			// Any failure in this block, including an out-of-range row or column, is caught and
			// logged, and the cell reads as null. Nothing is thrown to the caller.
			String columnName = columns.get(col).getWireName();
			if ((null == rowDatas) || (rowDatas.isEmpty())) {
				return null;
			}
			value = rowDatas.get(row).getData().get(columnName);
			ColumnInfo columnInfo = columns.get(col);
			// Formats p, 0, 1 and 2 are numeric, so the stored text is parsed: "12.5" becomes
			// 12.5. A null or unparseable value becomes null rather than text.
			if (("p".equals(columnInfo.getFormat()))
					|| "0".equals(columnInfo.getFormat())
					|| "1".equals(columnInfo.getFormat())
					|| "2".equals(columnInfo.getFormat())) {
				Double asDouble = null;
				try {
					if (null != value) {
						asDouble = Double.parseDouble(value.toString());
					}
				} catch (NumberFormatException e) {
					// Unparseable values are shown as empty.
				}
				value = asDouble;
			}
		} catch (Throwable e) {
			logger.warn(e);
			value = null;
		}
		return value;
	}

	/**
	 * Returns the class of the column loaded into the model. This is used by
	 * the default TableModel and/or the sorter.
	 * 
	 * @param c
	 *            The position of the column.
	 * @return A class object that represents the data in the cell.
	 * @see TableModel
	 */
	public Class getColumnClass(int c) {
		// Only p, 2, 1 and 0 map to numeric classes. Any other format, including null, is treated
		// as String.
		ColumnInfo columnInfo = columns.get(c);
		if ("p".equals(columnInfo.getFormat()))
			return Double.class;
		if ("2".equals(columnInfo.getFormat()))
			return Double.class;
		if ("1".equals(columnInfo.getFormat()))
			return Double.class;
		if ("0".equals(columnInfo.getFormat()))
			return Integer.class;
		return String.class;
	}

	/**
	 * Return true if the cell at the given row index and column can be edited.
	 * This implements a required abstract method in TableModel.
	 * 
	 * @param row
	 *            The absolute row number.
	 * @param col
	 *            The absolute position of the column.
	 * @return True if the cell can be edited; false otherwise.
	 */
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * Set the value for the cell indicated by the row and column.
	 * 
	 * @param value
	 *            The string to be set in the row and column position.
	 * @param row
	 *            The absolute row number.
	 * @param col
	 *            The absolute position of the column.
	 */
	public void setValueAt(String value, int row, int col) {
		// This overload takes a String, so it does not override
		// AbstractTableModel.setValueAt(Object, int, int).
		String columnName = columns.get(col).getWireName();
		rowDatas.get(row).getData().put(columnName, value);
		fireTableCellUpdated(row, col);
	}

	/**
	 * Marks the row with EXCLUDE = 1. The event fires only when the flag was 0 or absent, so
	 * repeated calls do not refresh the table again.
	 */
	public void excludeRow(int row) {
		RowData rowData = rowDatas.get(row);
		if (rowData.getAsInt("EXCLUDE", 0) == 0) {
			rowData.getData().put("EXCLUDE", 1);
			fireTableDataChanged();
		}
	}

	/**
	 * Add a column to the table.
	 * <p>
	 * The new column is added first to the colModel and then the local columns
	 * reference is refreshed from it. Finally, fireTableStructureChanged is
	 * called so the parent component is aware of the change.
	 * </p>
	 * 
	 * @param col
	 *            The the column definition to be added.
	 * @see ColumnInfo
	 */
	public void addNewColumn(ColumnInfo col) {
		// The column model is updated first because columns is then replaced by its full list. The
		// constructors set columns directly, so before the first call here the two can hold
		// different lists.
		colModel.addColumn(col);
		columns = colModel.getAllColumns();
		fireTableStructureChanged();
	}

	/**
	 * A <code>RowData</code> will be added to the end of the underlying data,
	 * even if it is already there.
	 * 
	 * @param row
	 *            The row to add.
	 */
	public void addRow(final RowData row) {
		// Off the event dispatch thread the add and its event run later on it, and the row is not in
		// the list yet when this method returns. On it they run at once.
		onEventThread(new Runnable() {
			@Override
			public void run() {
				rowDatas.add(row);
				fireTableRowsInserted(rowDatas.size() - 1, rowDatas.size() - 1);
				removeRowsOverMax();
			}
		});
	}

	/**
	 * Runs the change at once on the event dispatch thread, so that callers there see it, and
	 * later on that thread from any other.
	 */
	private static void onEventThread(Runnable change) {
		if (SwingUtilities.isEventDispatchThread())
			change.run();
		else
			SwingUtilities.invokeLater(change);
	}

	/**
	 * Removes rows from the end of the list until it holds no more than MAX_ITEMS.
	 */
	private void removeRowsOverMax() {
		while (rowDatas.size() > MAX_ITEMS) {
			int last = rowDatas.size() - 1;
			rowDatas.remove(last);
			fireTableRowsDeleted(last, last);
		}
	}

	/**
	 * A <code>RowData</code> will be added to the beginning of the underlying
	 * data, even if it is already there.
	 * 
	 * @param row
	 *            The row to insert.
	 */
	public void insertRow(final RowData row) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				// Index 0 puts the newest row at the top of the table.
				rowDatas.add(0, row);
				fireTableRowsInserted(0, 0);
				removeRowsOverMax();
			}
		});
	}

	/**
	 * Add a set of rows to the table.
	 * 
	 * @param rows
	 *            A list containing row objects to be added.
	 */
	public void addRows(final List<RowData> rows) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				rowDatas.addAll(rows);

				// These are the indices of the appended block. With 5 rows before and 3 added,
				// first is 5 and last is 7.
				int first = rowDatas.size() - rows.size();
				int last = rowDatas.size() - 1;
				fireTableRowsInserted(first, last);
				removeRowsOverMax();

			}
		});
	}

	/**
	 * Remove the row from the table.
	 * 
	 * @param row
	 *            The row data object to remove.
	 */
	public void removeRow(RowData row) {
		// The index is taken before removal because the event needs the row's old position. Both
		// calls use equals, so with duplicates the first equal row is the one removed and
		// reported.
		int index = rowDatas.indexOf(row);
		rowDatas.remove(row);
		fireTableRowsDeleted(index, index);
	}

	/**
	 * Remove all the rows from the grid.
	 */
	public void removeAllRows() {

		onEventThread(new Runnable() {
			@Override
			public void run() {
				logger.debug("Removing all rows: " + rowDatas.size());

				// Walks from the end so each removal leaves the indices still to visit unchanged.
				for (int i = rowDatas.size() - 1; i >= 0; i--) {
					RowData rowData = rowDatas.get(i);
					removeRow(rowData);
				}
			}
		});
	}

	/**
	 * Remove all the columns from the table.
	 */
	public void removeAllColumns() {
		colModel.removeAllColumns();
		fireTableStructureChanged();

	}

	/**
	 * Creates an table model object with the columns from the list.
	 * 
	 * @param col
	 *            The list that contains the columns to be in the table.
	 * @see ColumnInfo
	 */
	public RowDataTableModel(ArrayList<ColumnInfo> col) {
		// Stores the given list as columns. colModel stays the empty default until a column is
		// added or a model is set.
		this.columns = col;
	}

	/**
	 * Creates an table model object with the columns from the list and fills it
	 * with the rows from the list.
	 * 
	 * @param col
	 *            The list that contains the columns to be in the table.
	 * @param rowData
	 *            The list that contains the rows to fill in the table.
	 * @see ColumnInfo
	 */
	public RowDataTableModel(ArrayList<ColumnInfo> col, ArrayList<RowData> rowData) {
		this.rowDatas = rowData;
		this.columns = col;
	}

	public RowDataTableModel() {

	}

	/**
	 * Sets the column model for the table model.
	 * 
	 * @param colModel
	 *            The column model object that contains the column objects to
	 *            display.
	 * @see RowDataTableColumnModel
	 */
	public void setColumnModel(RowDataTableColumnModel colModel) {
		this.colModel = colModel;
		columns = this.colModel.getAllColumns();
		fireTableStructureChanged();
	}

	/**
	 * Returns the column model for the table model. The value returned can be
	 * used to access the column object information.
	 * 
	 * @return The column model.
	 */
	public RowDataTableColumnModel getColumnModel() {
		return colModel;
	}

	/**
	 * Return the row data indicated by the index provided.
	 * 
	 * @param rowIndex
	 *            The row to return. This is an absolute row number.
	 * @return The related row data object, or null if the index is out of
	 *         range.
	 */
	public RowData getRow(int rowIndex) {
		// Out-of-range indices yield null instead of throwing.
		if (rowIndex < 0 || rowIndex >= rowDatas.size())
			return null;
		return rowDatas.get(rowIndex);
	}

	/**
	 * Only fires the event. The data must already have been changed, for example through
	 * getRow(...).getData().
	 */
	public void invalidateCell(int row, int column) {
		fireTableCellUpdated(row, column);

	}
}
