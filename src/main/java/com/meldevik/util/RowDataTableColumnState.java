package com.meldevik.util;

import org.w3c.dom.Element;

/**
 * Class to persist and reload the column view state
 */
public class RowDataTableColumnState {

    //copy of the preference if we should use text or symbol as header
    private boolean preferText;
    public boolean isPreferText() {
        return preferText;
    }
    public void setPreferText(boolean preferText) {
        this.preferText = preferText;
    }

    //the width of the column
    private int width;
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Fields start as false, 0 and null until set.
     */
    public RowDataTableColumnState() {
    }

    /**
     * Create a RowDataTableColumnState from a RowDataTableColumn
     * @param column - the RowDataTableColumn to use to copy from
     */
    public RowDataTableColumnState(RowDataTableColumn column) {
        this.preferText = column.getPreferText();
        // Stores the current on-screen width, not the preferred width.
        this.width = column.getWidth();
        this.internalCode = column.columnInfo.getInternalCode();
    }

    /**
     * Create a RowDataTableColumnState from a XML Element
     */
    public RowDataTableColumnState(Element description) {
        // Missing attributes default to TEXT true, WIDTH 0 and CODE "".
        this.preferText = XmlHelper.getBooleanAttribute(description, "TEXT", true);
        this.width = XmlHelper.getIntAttribute(description, "WIDTH", 0);
        this.internalCode = XmlHelper.getStringAttribute(description, "CODE", "");
    }

    /**
     * Save the column state to a XML Element
     * @param description - Element that will hold the state
     */
    public void saveTo(Element description) {
        XmlHelper.setAttribute(description, "TEXT", this.preferText);
        // A negative width is not written. Reading that element back then yields 0.
        if(this.width >= 0) {
            XmlHelper.setAttribute(description, "WIDTH", this.width);
        }
        XmlHelper.setAttribute(description, "CODE", this.internalCode);
    }

    //the internalCode for the column
    private String internalCode ;
    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }
}
