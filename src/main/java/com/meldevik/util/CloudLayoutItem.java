/*
 * Reads one cloud item from the attributes of an XML element, using an empty string for any
 * attribute that is absent. CREATION is parsed as seconds into a Date, and toRowData writes it
 * back in the server's number format. Only code can change after construction.
 */
package com.meldevik.util;

import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * One item of the user's cloud storage, as the server lists it.
 */
public class CloudLayoutItem {

	private final String id;
	private final String shortDescription;
	private final String longDescription;
	private final Date creation;
	private final String fileType;
	private final String icon;
	/**
	 * Not final because InvalidateCode clears it; a row made earlier by toRowData keeps the old
	 * string.
	 */
	private String code;

	public CloudLayoutItem(Element item) {
		id = XmlHelper.getStringAttribute(item, "ID", "");
		shortDescription = XmlHelper.getStringAttribute(item, "SHORT_DESCRIPTION", "");
		longDescription = XmlHelper.getStringAttribute(item, "LONG_DESCRIPTION", "");
		// Empty or unreadable text leaves creation null, and toRowData turns that into "". For
		// example, "1.5" gives a Date of 1500 ms.
		creation = ServerFormats.decodeServerTime(XmlHelper.getStringAttribute(item, "CREATION", ""));
		fileType = XmlHelper.getStringAttribute(item, "FILE_TYPE", "");
		icon = XmlHelper.getStringAttribute(item, "ICON", "");
		code = XmlHelper.getStringAttribute(item, "CODE", "");
	}

	public String getID() {
		return id;
	}

	/**
	 * After sharing is revoked the old code no longer works.
	 */
	public void InvalidateCode() {
		code = "";
	}

	/**
	 * The row LoadFromCloud shows. No value is null.
	 */
	public RowData toRowData() {
		final RowData rowData = new RowData();
		rowData.getData().put("ID", id);
		rowData.getData().put("SHORT_DESCRIPTION", shortDescription);
		rowData.getData().put("LONG_DESCRIPTION", longDescription);
		rowData.getData().put("CREATION", null == creation ? ""
				: ServerFormats.toString(creation.getTime() / 1000.0));
		rowData.getData().put("FILE_TYPE", fileType);
		rowData.getData().put("ICON", icon);
		rowData.getData().put("CODE", code);
		// Lets whoever reads the row get back this item itself.
		rowData.getData().put("OBJECT", this);
		return rowData;
	}
}
