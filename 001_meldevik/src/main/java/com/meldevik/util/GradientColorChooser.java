package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Picks a cell's background and text colors from one field's numeric value. The epoch changes
 * whenever the gradient or the field's wire name changes, so colors cached in a row under an older
 * epoch key are no longer found.
 */
public class GradientColorChooser {
	
	private Object epoch = new Object();
	
	public void setEpoch(Object epoch){
		this.epoch = epoch;
	}
	
	public Object getEpoch(){
		return this.epoch;
	}
	
	private void reportChange() {
		// A new Object equals only itself, so it never matches an earlier key.
		epoch = new Object();
	}
	
	/**
	 * Gradient that describes how to colour the chosen field's cells.
	 */
	private GradientInfo gInfo;
	
	public GradientInfo getGradientInfo(){
		if (null == gInfo)
			return null;
		// Returns a new map, so adding or removing points outside leaves this chooser unchanged.
		// The ColorForPoint objects are shared.
		return gInfo.DeepCopy();
	}	
	
	public void setGradientInfo(GradientInfo value){
		if (null == value)
			gInfo = null;
		else
			gInfo = value.DeepCopy();
		reportChange();
	}
		
	/**
	 * Gets the internal code for the field that this
	 * chooser is operating on.
	 */
	public String getFieldInternalCode() {
		return fInternalCode; 
	} 
	private String fInternalCode = "";
	/**
	 * Sets the internal code for the field that this
	 * chooser is operating on.
	 */
	public void setFieldInternalCode(String value) {
			fInternalCode = value;
			updateWireName();
	}
		
	public void setColumnInfo(ArrayList<ColumnInfo> columns){
		this.columns = columns;
		updateWireName();
	}
	
	/**
	 * Finds the wire name for the field that this
	 * chooser is operating on.
	 */
	private void updateWireName() {
		// Stays empty when columns is null or no column has the internal code. The epoch changes
		// only when the wire name actually differs.
		String newWireName = "";
		if (null != columns) {
			for (ColumnInfo columnInfo : columns)
				if (columnInfo.getInternalCode().equals(fInternalCode)) {
					newWireName = columnInfo.getWireName();
					break;
				}
		}
		if (!newWireName.equals(fieldWireName)) {
			fieldWireName = newWireName;
			reportChange();
		}
	}
	/**
	 * Used to store the result of ComputeColors.
	 */
	public class ColorPair {
		public Color foreground;
		public Color background;
	}

	/**
	 * Returns a pair of colors from the row's cache, keyed by the current epoch,
	 * or otherwise from ComputeColors.
	 * @param rowData RowData from the GUI.
	 * @return A pair, one color for the background and one for the color of the text.
	 */
	public ColorPair GetColors(RowData rowData) throws GradientInfo.EmptyException {
		
		// A cached value under the current epoch that is not a ColorPair yields null.
		if(rowData.getData().containsKey(this.getEpoch())){
			ColorPair retVal = null;
			try{
			retVal = (ColorPair)rowData.getData().get(this.getEpoch());
			}
			catch(Exception e){
				retVal = null;
			}
			return retVal;
		}
		
		ColorPair result = ComputeColors(rowData);
		Object cachedResult = rowData.getData().get(this.getEpoch());
		return result;
	}

	private String fieldWireName = "";
	private ArrayList<ColumnInfo> columns;
	/**
	 * Compute, not from the cache but rather from scratch, the pair of colors for the given row.
	 * @param rowData The data for the row.
	 * @return The colors, or null if the field's value is not a number or no gradient is set.
	 */
	private ColorPair ComputeColors(RowData rowData) throws GradientInfo.EmptyException {
		
		
		// No colors when there is no gradient or it has no points.
		if (null == fieldWireName || null == gInfo || gInfo.Empty())
			return null;
			
		String valueString = rowData.getAsString(fieldWireName);
		
		// Missing or non-numeric values get no colors.
		if (ServerFormats.tryParseDouble(valueString) == null)
			return null;
		double value = ServerFormats.tryParseDouble(valueString);
		ColorPair result = new ColorPair();
		Color fg = gInfo.GetColor(value);
		
		// The gradient color is the background. The text is black or white, whichever contrasts.
		result.background = fg;
		result.foreground = GradientInfo.AltColor(fg); 
		
		return result;
	}

	/**
	 * Save the configuration of this to the given node.
	 * @param node Non-null destination node.
	 */
	public void save(Node node) {
		// gInfo must be non-null. An empty gradient writes no COLORS element. COLUMN is written
		// only for a non-empty code on an Element.
		gInfo.SaveAs(node, COLORS);
		if (!getFieldInternalCode().equals("") && node instanceof Element) {
			Element nodeSave = (Element)node;
			nodeSave.setAttribute(COLUMN, getFieldInternalCode());
	      }
		
	}
	
	/**
	 * Load configuration for this from the given node.
	 * @param node Non-null source node.
	 */
	public void load(Node node) {
		if(node instanceof Element){
			Element nodeLoad = (Element)node;
			
			setFieldInternalCode(nodeLoad.getAttribute(COLUMN));

			GradientInfo newColors = new GradientInfo(XmlHelper.getChildElement(nodeLoad, COLORS));
			setGradientInfo(newColors);
		}
	}
	
	private final String COLORS = "COLORS";
	private final String COLUMN = "COLUMN";
	
	/**
	 * Example: 0.5 lies halfway between the BLACK point at 0 and the GREEN point at 1, giving
	 * (0,127,0). Values below -3 get LightGreen, and values above 3 get LightPink.
	 */
	public void loadColors() {
		GradientInfo newColors = new GradientInfo();
		newColors.Add(3.0, new Color(255,182,193)); // LightPink
		newColors.Add(-3.0, new Color(144,238,144)); // LightGreen
		newColors.Add(1.0, Color.GREEN);
		newColors.Add(0.0, Color.BLACK);
		newColors.Add(-1.0, Color.RED);
		
		setFieldInternalCode("FCD");
		
		setGradientInfo(newColors);
	}
}
