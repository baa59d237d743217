/*
 * Acts as a check-box menu item that carries a ColumnInfo beside its text, so code that reads the
 * item back can tell which column it stands for.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import javax.swing.JCheckBoxMenuItem;

public class TIContentJCheckBoxMenuItem extends JCheckBoxMenuItem {

	private ColumnInfo columnInfo;

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	public TIContentJCheckBoxMenuItem(ColumnInfo columnInfo, String text) {
		this.columnInfo = columnInfo;
		this.setText(text);
	}
}
