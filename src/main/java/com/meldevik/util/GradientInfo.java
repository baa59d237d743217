package com.meldevik.util;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an abstraction representing a means by which a color is chosen by an algorithm rather than
 * explicitly.
 *
 * The abstraction represents a smooth gradient between three colors for the three states of Below, At and Above
 * the baseline points.
 */

public class GradientInfo {
	
   /**
    * Baseline values in ascending order, each with its colors for below, at and above. The map is
    * public, so callers can change it directly.
    */
   public TreeMap<Double, ColorForPoint> Map = new TreeMap<Double, ColorForPoint>();
   
   public GradientInfo() {
	   
   }
   
   private final String VALUE = "VALUE";
   private final String BELOW = "BELOW";
   private final String AT = "AT";
   private final String ABOVE = "ABOVE";
   private final int RMS_CUTOFF = 288;

   /**
    * Reads every child element. An element is skipped when its VALUE is not a number or its AT is
    * not a valid color. ABOVE and BELOW fall back to AT.
    */
   public GradientInfo(Node source) {
	      this();
	        	        
	      NodeList nodeList = source.getChildNodes();
	      for (int i = 0; i < nodeList.getLength(); i++) {
	    	  Node childNode = nodeList.item(i);
	    	  if (childNode instanceof Element){
	    		  Element rowNode = (Element)childNode;
	    	  
	    		  double value = XmlHelper.getDoubleAttribute(rowNode, VALUE, Double.NaN);
	    		  if (!Double.isNaN(value)){
	    			  Color at = XmlHelper.getColorAttribute(rowNode, AT, XmlHelper.getInvalidColor());
	    			  if (at != XmlHelper.getInvalidColor()){
	    				  ColorForPoint colors = new ColorForPoint();
	    				  colors.At = at;
	    				  colors.Above = XmlHelper.getColorAttribute(rowNode, ABOVE, at);
	    				  colors.Below = XmlHelper.getColorAttribute(rowNode, BELOW, at);
	                      Add(value, colors);  
	    			  }
	    		  }
	    	  }
	      }
	        
	   }
   /**
    * Saves this GradientInfo as ROW elements appended to the node indicated.
    * @param node The node to append the xml children to.
    */
   
   public void Save(Node node) {
	   
	   
	   // Rows are written in ascending key order. BELOW and ABOVE are written only when they are a
	   // different Color object from AT; an equal but separate Color is still written.
	   for(Map.Entry<Double, ColorForPoint> kvp : Map.entrySet()){
		   Document doc = node.getOwnerDocument();
		   Element element = doc.createElement("ROW");
		   node.appendChild(element);
		   element.setAttribute(VALUE, kvp.getKey().toString());
		   element.setAttribute(AT, kvp.getValue().At.toString());
		   if(kvp.getValue().Below != kvp.getValue().At)
			   element.setAttribute(BELOW, kvp.getValue().Below.toString());
		   if(kvp.getValue().Above != kvp.getValue().At)
			   element.setAttribute(ABOVE, kvp.getValue().Above.toString());
	   }
   }
   
   /**
    * Appends a new element holding the xml rows for this object to the parent node.
    * Nothing is written when this gradient is empty.
    * @param parent The node to add the new element to. Must belong to a document.
    * @param name The name for the top node for this data.
    */
   public void SaveAs(Node parent, String name) {
	   if (!Empty()) {
		   Document doc = parent.getOwnerDocument();
		   Element element = doc.createElement(name);
		   Save(parent.appendChild(element));
	   }
   }
   /**
    * Add one Key-Value pair to the data
    * @param value The value for separating the data.
    * @param colors The colors to allocate to the data.
    */
    public void Add(double value, ColorForPoint colors) {
	   if (Map.containsKey(value)){
		   Map.remove(value);
	   }
	   Map.put(value,colors); 
   }

   /**
    * Add (Set) one Key-Value pair to the data
    * @param value The value of the baseline.
    * @param color A single color for "above", "below" and "at" the given value.
    */ 
   public void Add(double value, Color color) {
	   ColorForPoint colors = new ColorForPoint();
	   colors.Above = color;
	   colors.At = color;
	   colors.Below = color;
	   Add(value, colors);
   }
   
   /**
    * Add (Set) one Key-Value pair to the data.
    * @param value Value for baseline coloring
    * @param Below Color for below baseline
    * @param At Color for at baseline
    * @param Above Color for above baseline
    */
   public void Add(double value, Color Below, Color At, Color Above) {
	   ColorForPoint colors = new ColorForPoint();
	   colors.Above = Above;
	   colors.At = At;
	   colors.Below = Below;
	   Add(value, colors);
   }
   /**
    * Removes the entry at the given value
    * @param value The value for the baseline to remove
    */
   public void Remove(double value) {
           Map.remove(value);
   }

   /**
    * Calculates a value that is percentage-between the two input values.
    * @param a Value at or near zero.
    * @param b Value at or near one.
    * @param aWeight Weight of a (between zero and one).
    * @return A value somewhere between a and b (inclusive).
    */
   private static int Between(int a, int b, double aWeight) {
	   // Keeps only the low 8 bits, so a shifted ARGB int yields one channel. Example: 0xFF8040 >>
	   // 8 is 0xFF80, which masks to 0x80.
	   a = 0xFF & a;
	   b = 0xFF & b;
       // A weight of 1 gives a and 0 gives b. The result is truncated: a=0, b=255, weight 0.5
       // gives 127.
       return (int)(a * aWeight + b * (1 - aWeight));
   }

   /**
    * Calculates a new color that is percentage-between the two input colors.
    * @param a Color at or near zero.
    * @param b Color at or near one.
    * @param aWeight Weight of a (between zero and one).
    * @return A color somewhere between a and b.
    */
   private static Color Between(Color a, Color b, double aWeight) {
	   int argb = a.getRGB();
	   int brgb = b.getRGB();
       // Alpha is dropped, so the result is always opaque.
       return new Color(Between(argb >> 16, brgb >> 16, aWeight), Between(argb >> 8, brgb >> 8, aWeight), Between(argb, brgb, aWeight));
   }

   public boolean Empty() { 
	   return Map.size() == 0;
   }

   /**
    * Retrieves the color to use for the given value.
    * @param value Given value
    * @return Color object matching the given value.
    */
   public Color GetColor(double value) throws EmptyException {
       if (Empty())
           throw new EmptyException();
       // Below the lowest baseline, that baseline's Below color is used. Exactly on a baseline,
       // its At color is used. Between two baselines, the lower's Above blends with the upper's
       // Below. Above the highest, its Above color is used.
       if (value < Map.firstKey()){
           return (Map.firstEntry().getValue()).Below;
       }
       boolean first = true;
       // This placeholder is never blended, because the first entry only sets previous.
       Map.Entry<Double, ColorForPoint> previous = new AbstractMap.SimpleEntry<Double, ColorForPoint>(0.0, new ColorForPoint());
       
       //TODO: optimize this to go away if possible. It's slow;
       ArrayList<Map.Entry<Double,ColorForPoint>> access = new ArrayList<Map.Entry<Double,ColorForPoint>>(Map.entrySet());
       
       // Exact match by ==. NaN never matches and falls through to the highest baseline's Above
       // color.
       int index = getIndexOfKey(value);
       if(index > -1){
    	   return (access.get(index).getValue()).At;
       }
       else{
    	   for(Map.Entry<Double,ColorForPoint> kvp : Map.entrySet()){
    	       if (first)
    	    	   first = false;
    	       else if (value < kvp.getKey())
    	    	   return Between(previous.getValue().Above, kvp.getValue().Below, (kvp.getKey() - value) / (kvp.getKey() - previous.getKey()));
    	       previous = kvp; 
    	    }
    	   
    	    access = new ArrayList<Map.Entry<Double,ColorForPoint>>(Map.entrySet());
    	    return access.get(Map.size() - 1).getValue().Above;
       }
	   
   }
   
   //TODO: fix these hacky functions
   private int getIndexOfKey(double val){
	   int retVal = -1;
	   int count=0;
	   
	   for(Map.Entry<Double,ColorForPoint> kvp : Map.entrySet()){
		   if(kvp.getKey() == val){
			   retVal = count;
			   break;
		   }		   
		   count++;
	   }
	   
	   return retVal;
   }
  
   /**
    * Calculates square root of the sum of the squares for the brightness comparison.
    * @param color Input color.
    * @return Result for comparison with others.
    */
   private static double RMSBrightness(Color color) {
	   int argb = color.getRGB();
       int r = (argb >> 16) & 0xFF;
       int g = (argb >> 8) & 0xFF;
       int b = argb & 0xFF;
       return Math.sqrt(r * r + g * g + b * b);
   }

   private static final double GREEN_ADJ = 1.2686567164179106;
   private static final double RED_ADJ = 1.1697247706422018;
   
   /**
    * Calculates a weighted around the way the human eye works to determine the brightness of a color
    * @param color Input color.
    * @return Result for comparisons with others.
    */
   private static double RMSABrightness(Color color) {
	   int argb = color.getRGB();
       int r = (argb >> 16) & 0xFF;
       int g = (argb >> 8) & 0xFF;
       int b = argb & 0xFF;
       return Math.sqrt(r * r * RED_ADJ * RED_ADJ 
          + g * g * GREEN_ADJ * GREEN_ADJ 
          + b * b);
   }

   // Weighted brightness above which black text contrasts better than white.
   private static final int RMSA_CUTOFF = 269;
   
   /**
    * Alter to a color that contrasts best against the given color.
    * @param value Given color
    * @return Best contrasting color.
    */
   public static Color AltColor(Color value) {
       // Example: pure blue scores 255 and gets white text. Pure red scores about 298 and pure
       // white about 509; both get black.
       if (RMSABrightness(value) > RMSA_CUTOFF)
           return Color.BLACK;
       else
           return Color.WHITE;
   }
 
   /**
    * Only the map is copied; each ColorForPoint is shared with the copy.
    */
   public GradientInfo DeepCopy() {
	   GradientInfo result = new GradientInfo();
	   for(Map.Entry<Double, ColorForPoint> kvp : Map.entrySet()){
		   result.Add(kvp.getKey(),kvp.getValue());
	   }
	   
       return result;
   }
   
   /**
    * Compares entries in ascending key order. Keys must match exactly, and colors must match by
    * isEqualTo.
    */
   public boolean Equals(GradientInfo other) {
	   
	   if(other == null)
		   return false;
	   
       if (Map.size() != other.Map.size())
           return false;
       
       Iterator itThis = Map.entrySet().iterator();
       Iterator itOther = other.Map.entrySet().iterator();
       
       while (itThis.hasNext() && itOther.hasNext())
       {
           Map.Entry<Double,ColorForPoint> kvp = (Map.Entry<Double, ColorForPoint>)itThis.next();
           Map.Entry<Double,ColorForPoint> okvp = (Map.Entry<Double, ColorForPoint>)itOther.next();
           if (kvp.getKey().doubleValue() != okvp.getKey().doubleValue())
               return false;
           if (!kvp.getValue().isEqualTo(okvp.getValue()))
               return false;
       }
       return true;
   }
   
   /**
    * The result depends on entry order, which the TreeMap keeps ascending.
    */
   public int hashCode()
   {
	   int result = Map.size();
	   for(Map.Entry<Double, ColorForPoint>kvp : Map.entrySet())
	   {
	       result += kvp.getKey().hashCode();
	       result -= kvp.getValue().hashCode();
	       result *= 11;
	   }
	   return result;
   } 

   /**
    * This is an inner class, so constructing it needs an enclosing GradientInfo. The text goes to
    * standard output and is not the exception's message.
    */
   public class EmptyException extends Exception {
	   
	   public EmptyException(){
		   String s = "No color data.";
		   System.out.println(s);
	   }

	   
   }
}
