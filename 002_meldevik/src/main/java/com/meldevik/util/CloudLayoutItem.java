package com.meldevik.util;

import com.meldevik.data.RowData;
import com.meldevik.gui.LoadFromCloud;
import com.meldevik.serverconnection.ServerFormats;

import java.text.SimpleDateFormat;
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
	private final String type;
	private final String icon;
	private String code;

	public CloudLayoutItem(Element item) {
		id = XmlHelper.getStringAttribute(item, "ID", "");
		shortDescription = XmlHelper.getStringAttribute(item, "SHORT_DESCRIPTION", "");
		longDescription = XmlHelper.getStringAttribute(item, "LONG_DESCRIPTION", "");
		creation = ServerFormats.decodeServerTime(XmlHelper.getStringAttribute(item, "CREATION", ""));
		type = XmlHelper.getStringAttribute(item, "TYPE", "");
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
	 * The row LoadFromCloud shows. FILE_TYPE is the type filter's display name. No value is null.
	 */
	public RowData toRowData() {
		final RowData rowData = new RowData();
		rowData.getData().put("ID", id);
		rowData.getData().put("SHORT_DESCRIPTION", shortDescription);
		rowData.getData().put("LONG_DESCRIPTION", longDescription);
		rowData.getData().put("CREATION", null == creation ? ""
				: new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(creation));
		rowData.getData().put("FILE_TYPE", getItemType().toString());
		rowData.getData().put("ICON", icon);
		rowData.getData().put("CODE", code);
		rowData.getData().put("OBJECT", this);
		return rowData;
	}

	private LoadFromCloud.CloudItemType getItemType() {
		if ("ALERTS".equals(type))
			return LoadFromCloud.CloudItemType.Alerts;
		else if ("TOP_LIST".equals(type))
			return LoadFromCloud.CloudItemType.TopList;
		else if ("MULTI_STRATEGY".equals(type))
			return LoadFromCloud.CloudItemType.MultiStrategy;
		else if ("COMPARE_COUNT".equals(type))
			return LoadFromCloud.CloudItemType.CompareCount;
		else if ("LAYOUT".equals(type))
			return LoadFromCloud.CloudItemType.Layout;
		else
			return LoadFromCloud.CloudItemType.Unknown;
	}
}
