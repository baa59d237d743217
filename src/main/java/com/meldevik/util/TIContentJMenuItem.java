/*
 * Acts as a menu item that carries a ColumnInfo and a string code beside its visible text. The
 * constructor sets both, and setters can replace them.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import javax.swing.JMenuItem;

public class TIContentJMenuItem extends JMenuItem {
    private ColumnInfo columnInfo = null;
    public ColumnInfo getColumnInfo () {
        return columnInfo;
    }
    public void setColumnInfo (ColumnInfo value) {
        columnInfo = value;
    }
    /**
     * Starts as an empty string rather than null, so the getter returns null only after null is
     * passed to the setter.
     */
    private String internalCode = "";
    public String getInternalCode () {
        return internalCode;
    }
    public void setInternalCode (String value) {
        internalCode = value;
    }
    public TIContentJMenuItem(String internalCode, String text, ColumnInfo columnInfo) {
        this.internalCode = internalCode;
        this.columnInfo = columnInfo;
        this.setText(text);
    }
}
