package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//Holds the stuff needed to determine which color to color a cell
//
public class GradientColorChooser {
	//An epoch (new reference) when the values change. And when the field to listen to changes.
	//To be used as a guard for cache coherence in the decorators.
	private Object epoch = new Object();
	//May be null.
	private GradientInfo gInfo;
	//The name of the field to check. Cannot be null, but may be empty.
	private String fInternalCode = "";
	/**
	 * This is empty when columns are unset or no column matches fInternalCode.
	 */
	private String fieldWireName = "";
	
	private ArrayList<ColumnInfo> columns;

	private final String COLORS = "COLORS";
	private final String COLUMN = "COLUMN";

	//Exposes our epoch reference.
	//Can be used as a guard for cache coherence.
	public void setEpoch(Object epoch)
	{
	    // Callers compare epochs by identity; any later change here replaces the shared object.
	    this.epoch = epoch;
	}
	
	public Object getEpoch()
	{
		return epoch;
	}

	private void reportChange() {
		epoch = new Object();
	}
	
	//Returns a copy.
	public GradientInfo getGradientInfo()
	{
		if (null == gInfo)
		{
			return null;
		}
		return gInfo.DeepCopy();
	}

	//Makes a deep copy of what we're given.
	public void setGradientInfo(GradientInfo value)
	{
		if (null == value)
		{
			gInfo = null;
		}
		else
		{
			gInfo = value.DeepCopy();
		}
		reportChange();
	}
	
	public String getFieldInternalCode()
	{
		return fInternalCode;
	}

	public void setFieldInternalCode(String value)
	{
		fInternalCode = value;
		updateWireName();
	}
	
	public void setColumnInfo(ArrayList<ColumnInfo> columns) {
		this.columns = columns;
		updateWireName();
	}
	
	private void updateWireName() {
		String newWireName = "";
		if (null != columns) {
			for (ColumnInfo columnInfo : columns) {
				if (columnInfo.getInternalCode().equals(fInternalCode)) {
					newWireName = columnInfo.getWireName();
					break;
				}
			}
		}
		
		// The epoch changes only when the resolved wire name differs. Setting the same code, or a
		// code with no matching column, may leave caches valid.
		if (newWireName.equals(fieldWireName) == false) {
			fieldWireName = newWireName;
			reportChange();
		}
	}

	// Foreground and background colors for a cell, computed locally
	// from the GradientInfo without any communication with the server.
	public class ColorPair
	{
		public Color foreground, background;
	}
	
	public ColorPair GetColors(RowData rowData) throws GradientInfo.EmptyException
	{
		ColorPair result;

		result = ComputeColors(rowData);
		rowData.getData().get(getEpoch());

		return result;
	}
	
	private ColorPair ComputeColors(RowData rowData) throws GradientInfo.EmptyException
	{
		if ((null == fieldWireName)
			|| (null == gInfo)
			|| (gInfo.Empty()))
		{
			return null;
		}
		else
		{
			final String valueString = rowData.getAsString(fieldWireName);
			// A non-numeric or missing value gives null, meaning no gradient colors.
			if
			(
			    null == ServerFormats.tryParseDouble(valueString)
			)
			{
				// The value of the field we're interested in
				// is not a number.  Ignore it.
				return null;
			}

			double value = ServerFormats.tryParseDouble(valueString);
			ColorPair result = new ColorPair();
			Color fg = gInfo.GetColor(value);
			// The gradient color is used as the background, and AltColor picks the text color
			// against it.
			result.background = fg;
			result.foreground = GradientInfo.AltColor(fg);
			return result;
		}
	}

	public void save(Node node)
	{
		gInfo.SaveAs(node, COLORS);
	
		// The column attribute is written only when a code is set and the node is an Element.
		if (   (false == getFieldInternalCode().equals(""))
		    && (node instanceof Element))
		{
			// We need to pick a column to go with the colors we have chosen.
			Element nodeSave = (Element)node;
			nodeSave.setAttribute(COLUMN, getFieldInternalCode());
		}
	}
	
	public void load(Node node)
	{
		if (node instanceof Element)
		{
			Element nodeLoad = (Element)node;
			// DOM getAttribute returns an empty string when the attribute is absent, so a missing
			// COLUMN clears the field code.
			setFieldInternalCode(nodeLoad.getAttribute(COLUMN));
			
			// An empty gradient is saved with no COLORS element, so a missing one loads as empty.
			Element colors = XmlHelper.getChildElement(nodeLoad, COLORS);
			GradientInfo newColors = (null == colors) ? new GradientInfo() : new GradientInfo(colors);
			setGradientInfo(newColors);
		}
	}
	
	//Element-based variants of save and load.
	public void save(Element description)
	{
		gInfo.SaveAs(description, COLORS);
		
		if (false == getFieldInternalCode().equals(""))
		{
			// We need to pick a column to go with the colors we have chosen.
			description.setAttribute(COLUMN, getFieldInternalCode());
		}
	}
	
	public void load(Element description)
	{
		// A layout without COLORS keeps the colours already chosen.
		if (null == description)
			return;
		setFieldInternalCode(description.getAttribute(COLUMN));
		
		Element colors = XmlHelper.getChildElement(description, COLORS);
		GradientInfo newColors = (null == colors) ? new GradientInfo() : new GradientInfo(colors);
		setGradientInfo(newColors);
	}
	
	public void loadColors()
	{
		GradientInfo newColors = new GradientInfo();
		// Five stops from -3 to 3, added out of order, for field FCD.
		newColors.Add(3.0, new Color(144, 238, 144));
		newColors.Add(-3.0, new Color(255, 182, 193));
		newColors.Add(1.0, Color.GREEN);
		newColors.Add(0.0, Color.BLACK);
		newColors.Add(-1.0, Color.RED);
		
		setFieldInternalCode("FCD");
		
		setGradientInfo(newColors);
	}
}
