package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts rows by the value of a price column, or otherwise by symbol and
 * then by time.
 */
public class RowDataRowSorter implements Comparator<RowData> {
	
    private ColumnInfo columnInfo = null;

    public ColumnInfo getColumnInfo() {
        return columnInfo;
    }
	
	/**
	 * With no column, rows are ordered by symbol and then time.
	 */
	public RowDataRowSorter() {
		
	}
	
	public RowDataRowSorter(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	/**
	 * True orders rows by server time alone, newest first.
	 */
	private boolean newestFirst = false;

	public RowDataRowSorter(boolean newestFirst) {
		this.newestFirst = newestFirst;
	}
	
	@Override
	public int compare(RowData x, RowData y) {
		if (null != columnInfo && columnInfo.getFormat().equals("p")) {
			// then we know the wire name of this column and we know that it is a
			// price
			String xString = x.getAsString(columnInfo.getWireName(), "");
			String yString = y.getAsString(columnInfo.getWireName(), "");
			// Rows with no price go after rows that have one.
			if (xString.equals(""))
				return yString.equals("") ? 0 : 1;
			if (yString.equals(""))
				return -1;

			Double xPrice = x.getAsDouble(columnInfo.getWireName());
			Double yPrice = y.getAsDouble(columnInfo.getWireName());
			// Ascending by numeric price.
			return Double.compare(xPrice, yPrice);
		}
		if (newestFirst) {
			Date xTime = ServerFormats.decodeServerTime(x.getAsString("TIME"));
			Date yTime = ServerFormats.decodeServerTime(y.getAsString("TIME"));
			return yTime.compareTo(xTime);
		}
		// Symbols are compared case-insensitively, and ties are broken by ascending server time.
		String xSymbol = x.getAsString("SYMBOL", "");
		String ySymbol = y.getAsString("SYMBOL", "");
		if (xSymbol.compareToIgnoreCase(ySymbol) < 0)
			return -1;
		if (xSymbol.compareToIgnoreCase(ySymbol) > 0)
			return 1;
		Date xServerTime = ServerFormats.decodeServerTime(x
				.getAsString("TIME"));
		Date yServerTime = ServerFormats.decodeServerTime(y
				.getAsString("TIME"));
		if (xServerTime.getTime() < yServerTime.getTime())
			return -1;
		if (xServerTime.getTime() > yServerTime.getTime())
			return 1;
		return 0;
	}

}
