package com.meldevik.gui;

import com.meldevik.util.XmlHelper;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Represents all settings that are specific to a single instance of the 
 * Floating Sentiment Chart.  Some of these settings can be changed by the 
 * user via the Floating Sentiment Chart itself.  Others can be changed by 
 * the user by through a change in the Scan Behind-The-Scenes settings. 
 */
public class Settings implements Cloneable {
    /**
     * The Scan Behind-The-Scenes configuration string for the bullish side 
     * of the Floating Sentiment Chart 
     */
    public String BullConfigString; 
    
    /**
     * The Scan Behind-The-Scenes configuration string for the bearish side 
     * of the Floating Sentiment Chart 
     */
    public String BearConfigString;
    
    /**
     * Number of seconds covered by each data point.
     */
    public int SecondsPerDataPoint;
    
    /**
     * A number between zero and one indicating importance of most recent data 
     * on the shorter of the two vertical bars.
     */
    public double FastRecentWeight;
    
    /**
     * A number between zero and one indicating importance of most recent data 
     * the longer of the two vertical bars.
     */
    public double SlowRecentWeight;
    
    /**
     * If true, display the vertical bars in units of matches / second.
     */
    public Boolean showPoints;
    
    /**
     * If true, display the vertical bars in units of percent of matches.
     */
    public Boolean showPercent;

    /**
     * If true, draw the vertical bar chart on both the bullish and bearish 
     * side at the same time.
     */
    public Boolean showBoth;

    /**
     * If true, use the same number to create both the short (fast) and long 
     * (slow) bars.
     */
    public Boolean getShowOneLine(){
        // Exact double comparison: the bars collapse into one line only when both weights are
        // identical, as with the 0.01 pair in DecentSample.
        return FastRecentWeight == SlowRecentWeight;
    }

    /**
     * Create and return a new Settings object whose field members are filled in
     * with sensible values for all members.
     * 
     * @return the new Settings object
     */
    public static Settings DecentSample(){
        // Both weights are 0.01, so getShowOneLine is true for this sample. All three Boolean
        // fields are set here, which Save relies on.
        Settings Answer = new Settings();
        Answer.BullConfigString = 
            "O=A000000000000000000000000000001_7DD_0&MaxPrice=250&MinPrice=1&MinVol5D=10000&WN=New+Highs&show0=D_Type&col_ver=1"; 
        
        Answer.BearConfigString = 
            "O=14000000000000000000000000000002_7DD_0&MaxPrice=250&MinPrice=1&MinVol5D=10000&WN=New+Lows&show0=D_Type&col_ver=1";
                 
        Answer.SecondsPerDataPoint = 5;
        Answer.FastRecentWeight = .01;
        Answer.SlowRecentWeight = .01;
        Answer.showBoth = false;
        Answer.showPercent = false;
        Answer.showPoints = true;
        return Answer;
    }
    
    @Override
    public Settings clone () {
        try {
            // This cannot throw because the class implements Cloneable, so the null branch is not
            // reached. The copy is shallow, but every field is a primitive, a String or a Boolean,
            // so the copy shares nothing that can change.
            return (Settings) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    /**
     * Load all the data from the provided source.  This method will replace 
     * the fields in the caller with the values from the XML element 
     * that is passed in. If any of the values are missing from source, 
     * the current value of that field is kept.
     * @param source
     */
    public void Load(Element source){
        final Element Description 
                = XmlHelper.findElement(source, "SETTINGS");
        // Attribute names here must match those written in Save, or saved values are ignored and
        // the current values kept.
        BullConfigString  = XmlHelper.getStringAttribute(Description, "BULLISH", 
                BullConfigString);
        BearConfigString  = XmlHelper.getStringAttribute(Description, "BEARISH", 
                BearConfigString);
        
        showBoth = XmlHelper.getBooleanAttribute(Description, "SHOW_BOTH", showBoth);
        showPoints = XmlHelper.getBooleanAttribute(Description, "SHOW_POINTS", showPoints);
        showPercent = XmlHelper.getBooleanAttribute(Description, "SHOW_PERCENT", showPercent);

        SecondsPerDataPoint = XmlHelper.getIntAttribute(Description, "SECONDS", SecondsPerDataPoint);
        FastRecentWeight = XmlHelper.getDoubleAttribute(Description, "FAST_WEIGHT", FastRecentWeight);
        SlowRecentWeight = XmlHelper.getDoubleAttribute(Description, "SLOW_WEIGHT", SlowRecentWeight);
    }

    /**
     * Append an element containing all the settings to the specified 
     * parent element.
     * @param destination
     */
    public void Save(Element destination){
        // showPercent, showPoints and showBoth are unboxed below, so all three must be non-null
        // before Save; a plain new Settings() leaves them null and this throws
        // NullPointerException.
        final Element Description 
            = XmlHelper.newElement (destination, "SETTINGS");
        XmlHelper.setAttribute(Description, "BULLISH",     BullConfigString);
        XmlHelper.setAttribute(Description, "BEARISH",     BearConfigString);
        XmlHelper.setAttribute(Description, "SECONDS",     SecondsPerDataPoint);
        XmlHelper.setAttribute(Description, "FAST_WEIGHT", FastRecentWeight);
        XmlHelper.setAttribute(Description, "SLOW_WEIGHT", SlowRecentWeight);
        XmlHelper.setAttribute(Description, "SHOW_PERCENT", showPercent.booleanValue());
        XmlHelper.setAttribute(Description, "SHOW_POINTS", showPoints.booleanValue());
        XmlHelper.setAttribute(Description, "SHOW_BOTH", showBoth.booleanValue());
    }
    
    @SuppressWarnings("unused")
    private final static Logger logger 
        = Logger.getLogger(Settings.class.getName()); 
}
