/*
 * Describes one table column as sent by the server, built from a single XML element: the node name
 * becomes the wire name, and its attributes fill the code, format, graphics, visibility, size hint
 * and color thresholds. The constructor also derives a display width and a wrap flag from the wire
 * name and code. Description and units are read from the stored element rather than copied, so the
 * getters that use them consult it while the value is empty. Equality compares names, code,
 * format, graphics, description and units, while hashing uses only the internal code; the static
 * equal helper compares two column lists in order.
 */
package com.meldevik.data;

import com.meldevik.util.XmlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class ColumnInfo
{
    
    /**
     * Gets the name of this column, as used over the wire.
     */
    public String getWireName()
    {
        return wireName;
    }
    
    /**
     * Sets the name of this column, as used over the wire.
     */
    public void setWireName(String wireName)
    {
        this.wireName = wireName;
    }
    private String wireName;
    
    /**
     * Gets or sets internal code string of this column. 
     */
    public String getInternalCode()
    {
        return internalCode;
    }
    public void setInternalCode(String internalCode)
    {
        this.internalCode = internalCode;
    }
    private String internalCode;
    
    /**
     * True means this is not a number, but rather just a textual description.
     */
    public boolean getTextHeader()
    {
        return textHeader;
    }
    public void setTextHeader(boolean textHeader)
    {
        this.textHeader = textHeader;
    }
    private boolean textHeader;
    
    private String sizeHint;
    /**
     * Gets or sets system specific information about how much horizontal space
     * a column requires.
     */
    public String getSizeHint()
    {
        return sizeHint;
    }
    public void setSizeHint(String sizeHint)
    {
        this.sizeHint = sizeHint;
    }
    
    private String maxWidthSizeHint = null;
    public String getMaxWidthSizeHint()
    {
        return maxWidthSizeHint;
    }
    public void setMaxWidthSizeHint(String maxWidthSizeHint)
    {
        this.maxWidthSizeHint = maxWidthSizeHint;
    }
    
    /**
     * Starts as the empty string so getDescription knows to look up the DESCRIPTION attribute; if
     * that attribute is also empty the field stays empty and the lookup repeats on every call, and
     * setting an explicit empty string re-enables the lookup.
     */
    private String description = "";
    public String getDescription()
    {
        if ("".equals(description))
            description = findField("DESCRIPTION");
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    /**
     * Appends the units in parentheses only when they are non-empty, for example description Price
     * with units $ gives Price ($); otherwise the description alone is returned.
     */
    public String getLongDescription() {
        if ("".equals(getUnits()))
            return getDescription();
        
        return (getDescription() + " (" + getUnits() + ")");
    }
    
    /**
     * Units are never stored: each call reads the UNITS attribute from the stored element, with an
     * empty default.
     */
    public String getUnits() {
    	 return findField("UNITS");
    	 }



     private String format;
    public String getFormat()
    {
        return format;
    }
    public void setFormat(String format)
    {
        this.format = format;
    }
    
    /**A positive, whole number that indicates how many digits this
     * field should have.
     * If null, a reasonable default might be used.  
     * Only valid for numeric fields.
     */
    private Integer digitCount; 
    public Integer getDigitCount()
    {
        return digitCount;
    }
    
    private String graphics = "";
    /**The value from the field's "GRAPHICS" attribute.
     */
    public String getGraphics()
    {
        return graphics;
    }
    
    /**
     * Flag showing if this column should automatically be part of the default layout.  
     */
    private boolean defaultVisible = true;
    /**
     * Maps each color threshold to its label; built by the constructor only when all three
     * thresholds are present, otherwise left null.
     */
    private Map<Double, String> gradientDefinition;
    private Double minForColor;
    private Double midForColor;
    private Double maxForColor;
    
    /**
     * Kept so description and units can be read after construction; assigned last in the
     * constructor and left null by the no-argument constructor.
     */
    private Element xml;

    private String findField(String xmlName)
    {
    	return XmlHelper.getStringAttribute(xml, xmlName, "");
     }
    
    public ColumnInfo() {
    }
   
    /**
     * The node name is taken only when the element is non-null; every attribute below is read
     * through XmlHelper with an explicit default.
     */
    public ColumnInfo(Element columnXml) {
        if (null == columnXml)
            wireName = ""; // ok, null / empty isn't optimal.
        else
            wireName = columnXml.getNodeName();
        internalCode = XmlHelper.getStringAttribute(columnXml, "CODE", "");
        textHeader = XmlHelper.getBooleanAttribute(columnXml, "TEXT_HEADER", false);
        format = XmlHelper.getStringAttribute(columnXml, "FORMAT", "");
        graphics = XmlHelper.getStringAttribute(columnXml, "GRAPHICS", "");
        // Width and wrap mode are derived here, after wireName and internalCode are assigned,
        // because both calculations match on those two fields.
        preferredWidth = calculatePreferredWidth();
        wrapMode = calculatePreferredWrapMode();
        defaultVisible = XmlHelper.getBooleanAttribute(columnXml, "DEFAULT_VISIBLE", true);
        // A value of -1, which is also the default passed for a missing attribute, leaves sizeHint
        // null.
        String newSizeHint = XmlHelper.getStringAttribute(columnXml, "SIZE_HINT", "-1");
        if (!"-1".equals(newSizeHint))
        	sizeHint = newSizeHint;
        // Positive infinity marks a missing threshold, so each field stays null unless the
        // attribute holds some other value; an explicit positive infinity is treated as missing
        // too.
        double newMinForColor = XmlHelper.getDoubleAttribute(columnXml, "MIN_FOR_COLOR", Double.POSITIVE_INFINITY);
        if (newMinForColor != Double.POSITIVE_INFINITY)
        	minForColor = newMinForColor;
        double newMidForColor = XmlHelper.getDoubleAttribute(columnXml, "MID_FOR_COLOR", Double.POSITIVE_INFINITY);
        if (newMidForColor != Double.POSITIVE_INFINITY)
        	midForColor = newMidForColor;
        double newMaxForColor = XmlHelper.getDoubleAttribute(columnXml, "MAX_FOR_COLOR", Double.POSITIVE_INFINITY);
        if (newMaxForColor != Double.POSITIVE_INFINITY)
        	maxForColor = newMaxForColor;
        
        // With all three thresholds present they become keys of the gradient map; equal thresholds
        // share one key and the later label wins, so min 0, mid 0, max 10 gives {0: Mid, 10: Max}.
        if ((null != minForColor) && (minForColor != Double.POSITIVE_INFINITY) && 		
        		(null != midForColor) && (midForColor != Double.POSITIVE_INFINITY) && 	
        		(null != maxForColor) && (maxForColor != Double.POSITIVE_INFINITY)) 
        {	         
       		gradientDefinition = new HashMap<Double, String>();
       		gradientDefinition.put(minForColor, "Min");
       		gradientDefinition.put(midForColor, "Mid");       		
       		gradientDefinition.put(maxForColor, "Max");  
        }
 		
        xml = columnXml;
   	
    }

    /**
     * Wire-name matches are tried before internal-code matches and the first match wins, so a
     * column with wire name SYMBOL gets 70 whatever its code, and an unmatched column gets 40.
     */
    private int calculatePreferredWidth() {
        if ("SYMBOL".equals(wireName))
        	return 70;
        if ("DESCRIPTION".equals(wireName))
        	return 300;
        if ("STDDEV".equals(wireName))
        	return 60;
        if ("QUALITY".equals(wireName))
        	return 50;
        if ("TIME".equals(wireName))
        	return 80;
        if ("TYPE".equals(wireName))
        	return 41;
        if ("EXCHANGE".equals(wireName))
        	return 70;
        if ("D_Desc".equals(internalCode))
        	return 300;
        if ("D_Sector".equals(internalCode))
        	return 200;
        if ("D_SubSector".equals(internalCode))
        	return 200;
        if ("D_IndGrp".equals(internalCode))
        	return 200;
        if ("D_Industry".equals(internalCode))
        	return 200;
        if ("D_SubIndustry".equals(internalCode))
        	return 200;
        if ("D_Name".equals(internalCode))
        	return 200;
        if ("D_Exch".equals(internalCode))
        	return 70;
        if ("D_Type".equals(internalCode))
        	return 41;
        if ("D_Time".equals(internalCode))
        	return 80;
        if ("D_Symbol".equals(internalCode))
        	return 70;
        if ("D_Quality".equals(internalCode))
        	return 50;
        return 40;
    }
    
    private boolean wrapMode;
    
    /**
     * Same matching order as calculatePreferredWidth; wrapping is on only for wire name
     * DESCRIPTION and for codes D_Desc, D_Sector, D_SubSector, D_IndGrp, D_Industry,
     * D_SubIndustry, D_Name and D_Exch, and every other column is unwrapped.
     */
    private boolean calculatePreferredWrapMode() {
        if ("SYMBOL".equals(wireName))
        	return false;
        if ("DESCRIPTION".equals(wireName))
        	return true;
        if ("STDDEV".equals(wireName))
        	return false;
        if ("QUALITY".equals(wireName))
        	return false;
        if ("TIME".equals(wireName))
        	return false;
        if ("TYPE".equals(wireName))
        	return false;
        if ("EXCHANGE".equals(wireName))
        	return false;
        if ("D_Desc".equals(internalCode))
        	return true;
        if ("D_Sector".equals(internalCode))
        	return true;
        if ("D_SubSector".equals(internalCode))
        	return true; 
        if ("D_IndGrp".equals(internalCode))
        	return true;
        if ("D_Industry".equals(internalCode))
        	return true;
        if ("D_SubIndustry".equals(internalCode))
        	return true;
        if ("D_Name".equals(internalCode))
        	return true;
        if ("D_Exch".equals(internalCode))
        	return true;
        if ("D_Type".equals(internalCode))
        	return false;
        if ("D_Time".equals(internalCode))
        	return false;
        if ("D_Symbol".equals(internalCode))
        	return false;
        if ("D_Quality".equals(internalCode))
        	return false;
        return false;
    }
    
    /**Display in an easily readable form these fields:
     * wireName, internalCode, description, units, format.
     * Primarily useful as a debugging tool.
     */
    public void debugString(StringBuffer result) {
        
        // Description and units go through their getters, so this may trigger the DESCRIPTION
        // lookup and always reads UNITS from the element.
        result.append("Column(WireName=\"");
        result.append(wireName);
        result.append("\", InternalCode=\"");
        result.append(internalCode);
        result.append("\", Description=\"");
        result.append(getDescription());
        result.append("\", Units=\"");
        result.append(getUnits());
        result.append("\", Format=\"");
        result.append(format);       
        result.append("\")");
        
    }

    /**
     * Produces the same text as getLongDescription, through longDescription.
     */
    public String toString() {
        return longDescription();
        
    }

    public String longDescription() {
       if ("".equals(getUnits()))
       	return getDescription();
       else
       	return getDescription() + " ("+ getUnits() + ")";
     }
    
    /**
     * Returns true when List.equals already reports a match; otherwise both lists must be
     * non-null, of equal size and equal element by element. Two null lists give false, as does a
     * single null list.
     */
    public static boolean equal(List<ColumnInfo> left, List<ColumnInfo> right)
    {
        if (null != left)
        {
            if (left.equals(right))
                return true;
        }
        if ( (null != left) && (null != right) )
        {
            if (left.size()!= right.size())
                return false;
            for (int i = 0; i < left.size(); ++i)
            {
                ColumnInfo leftInfo = left.get(i);
                ColumnInfo rightInfo = right.get(i);
                if (!leftInfo.equals(rightInfo))
                    return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Overload used by equals(Object) and by equal; description and units are compared through
     * their getters, so values read from the XML take part.
     */
    public boolean equals(ColumnInfo other)
    {
        if (other == null)
            return false;
        return same(wireName, other.getWireName())
            && same(internalCode, other.getInternalCode())
            && getDescription().equals(other.getDescription())
            && same(format, other.getFormat())
            && graphics.equals(other.getGraphics())
            && getUnits().equals(other.getUnits());
        
    }
    
    /**
     * Two nulls count as equal, a null and a non-null do not.
     */
    private static boolean same(String a, String b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
    
    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * ColumnInfo.
     */
    public boolean equals(Object other)
    {
        if (other == null || getClass() != other.getClass()) return false;
        return equals((ColumnInfo)other);
    }

    /**
     * Uses only internalCode, which equals also compares, so columns that are equal always share a
     * hash code.
     */
    public int hashCode() {
        return (internalCode == null) ? 0 : internalCode.hashCode();
    }

	/**
	 * Set by the element constructor from calculatePreferredWidth; zero after the no-argument
	 * constructor.
	 */
	public int getPreferredWidth() {
		return preferredWidth;
	}

	public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
	}
	
	private int preferredWidth;

	/**
	 * Set by the element constructor from calculatePreferredWrapMode; false after the no-argument
	 * constructor.
	 */
	public boolean isPreferredWrapMode() {
		return wrapMode;
	}

	public void setPreferredWrapMode(boolean preferredWrapMode) {
		wrapMode = preferredWrapMode;
	}

	/**
	 * True unless the element's DEFAULT_VISIBLE attribute says otherwise.
	 */
	public boolean isDefaultVisible() {
		return defaultVisible;
	}

	public void setDefaultVisible(boolean defaultVisible) {
		this.defaultVisible = defaultVisible;
	}

	/**
	 * @see #setMinForColor(Double)
	 */
	public Double getMinForColor() {
		return minForColor;
	}

	/**
	 * Optional value assigned to this field on the server.
	 * If the server did not send this value then this field will be null.
	 * @param minForColor
	 */
	public void setMinForColor(Double minForColor) {
		this.minForColor = minForColor;
	}

	/**
	 * @see #setMidForColor(Double)
	 */
	public Double getMidForColor() {
		return midForColor;
	}

	/**
	 * Optional value assigned to this field on the server.
	 * If the server did not send this value then this field will be null.
	 * @param midForColor
	 */
	public void setMidForColor(Double midForColor) {
		this.midForColor = midForColor;
	}

	/**
	 * @see #setMaxForColor(Double)
	 */
	public Double getMaxForColor() {
		return maxForColor;
	}

	/**
	 * Optional value assigned to this field on the server.
	 * If the server did not send this value then this field will be null.
	 * @param maxForColor
	 */
	public void setMaxForColor(Double maxForColor) {
		this.maxForColor = maxForColor;
	}

}
