/*
 * Turns the minimum and maximum bounds of screening filters into English sentences. Per-filter
 * wording comes from children of a RULES element in the config XML from the static cDemoManager,
 * which must be set before any static method runs. updateCache rebuilds the shared static map,
 * keyed by filter code, only when the returned Element is a different object. Filters with no rule
 * fall back to DEFAULT. describeInWords parses each filter's bound strings and passes them to
 * getLines. getLines picks templates and fills in the placeholders **D**, **V**, **V1** and
 * **V2**.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class InWords {
    /**
     * How the two bounds relate: none, one side only, equal, min below max (Inside), or min above
     * max (Outside).
     */
    private static enum Type { None, MinOnly, MaxOnly, Equal, Inside, Outside }
    private final String internalCode;
    private boolean _onlyPlus;
    private boolean _warnOnNegative;
    private boolean _noDecimal;
    /**
     * _p and _m take a direction word in **D** and a value in **V**; _pp and _mm take **V1** and
     * **V2**; _z, _gt and _lt are used as whole sentences.
     */
    private String _x, _p, _pp, _z, _m, _mm, _gt, _lt;
    
    /**
     * Shared fallback for every filter code that has no rule in the cache.
     */
    private static InWords DEFAULT = new InWords();
    
    private static final HashMap<String, InWords> cache = new HashMap<String, InWords>();
    /**
     * Compared by identity with the current config Element to decide whether the cache must be
     * rebuilt.
     */
    private static Element cacheSource;

    public static ConfigDemoManager cDemoManager;

    /**
     * A type attribute of exactly "only +" makes the rule positive-only with a negative-value
     * warning; only other rules read the zero, negative and gt/lt templates, which stay null
     * otherwise.
     */
    private InWords(Element description) {
        internalCode = XmlHelper.getStringAttribute(description, "code", null);
        String t = XmlHelper.getStringAttribute(description, "type", "");
        if (!t.equals("") && t.equals("only +")) _onlyPlus = true;
        else _onlyPlus = false;
        _warnOnNegative = _onlyPlus;
        _noDecimal = XmlHelper.getBooleanAttribute(description, "no_decimal", false);


        _x = XmlHelper.getStringAttribute(description, "x", "");
        _p = XmlHelper.getStringAttribute(description, "p", "");
        _pp = XmlHelper.getStringAttribute(description, "pp", "");


        if (!_onlyPlus){
            _z = XmlHelper.getStringAttribute(description, "z", "");
            _m = XmlHelper.getStringAttribute(description, "m", "");
            _mm = XmlHelper.getStringAttribute(description, "mm", "");
            _gt = XmlHelper.getStringAttribute(description, "gt", "");
            _lt = XmlHelper.getStringAttribute(description, "lt", "");
        }
    }

    /**
     * Both bounds are formatted first so every branch can insert minText/maxText; each returned
     * sentence ends with a period.
     */
    public ArrayList<String> getLines(Double min, Double max){
        ArrayList<String> results = new ArrayList<String>();



        String minText = null;
        String maxText = null;

        if (min != null)
            minText = formatNumbers(min);
        if (max != null)
            maxText = formatNumbers(max);



        // For example 5 and 5 give Equal, 2 and 8 give Inside, and 8 and 2 give Outside, read as
        // at least 8 or no more than 2.
        Type type;
        if (min == null && max == null)
            type = Type.None;
        else if (min != null && max == null)
            type = Type.MinOnly;
        else if (max != null && min == null)
            type = Type.MaxOnly;
        else if (min.equals(max))
            type = Type.Equal;
        else if (min < max)
            type = Type.Inside;
        else
            type = Type.Outside;

        if (_onlyPlus){
            switch (type){
                case None:
                    results.add("All stocks.");
                    break;
                case MinOnly:
                	results.add(_p.replace("**D**", "at least").replace("**V**", minText) + ".");
                    break;
                case MaxOnly:
                	results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
                    break;
                case Equal:
                	// maxText equals minText in the Equal case, so either could fill the value.
                	results.add(_p.replace("**D**", "exactly").replace("**V**", maxText) +".");
                    break;
                case Inside:
                	results.add(_pp.replace("**V1**", minText).replace("**V2**", maxText) + ".");
                    break;
                case Outside:
                	results.add(_p.replace("**D**", "at least").replace("**V**", minText) + ".");
                	results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
                    break;
            }
            // Checks the raw bounds, so a negative bound is warned about whichever sentence was
            // chosen.
            if (_warnOnNegative){
                if ((min != null && min < 0) || ((max != null && max < 0)))
                	results.add("Warning: Negative numbers do not apply to this filter.");
            }
        }
        else{
            switch (type){
            case None:
                results.add("All stocks.");
                break;

            // Zero uses _z, positive uses _p, and negative uses _m with the sign removed, e.g. -3
            // gives "exactly 3" in the negative template.
            case Equal:
                if (min == 0)
                	results.add(_z +".");
                else if (min > 0)
                	results.add(_p.replace("**D**", "exactly").replace("**V**", minText) + ".");
                else 
                    results.add(_m.replace("**D**", "exactly").replace("**V**", Negate(minText)) + ".");
                break;
            // Both positive uses _pp; both negative uses _mm with magnitudes swapped so the
            // smaller comes first, e.g. -8..-2 fills V1 "2" and V2 "8"; a range spanning zero such
            // as -3..5 gives "no more than 5", "no more than 3" and the zero sentence.
            case Inside:
                if (min > 0)
                	results.add(_pp.replace("**V1**", minText).replace("**V2**", maxText) + ".");
                else if (max < 0)
                	results.add(_mm.replace("**V1**", Negate(maxText)).replace("**V2**", Negate(minText)) + ".");
                else{
                    if (max > 0)
                    	results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
                    if (min < 0)
                    	results.add(_m.replace("**D**", "no more than").replace("**V**", Negate(minText)) + ".");
                    results.add(_z +".");
                }
                break;

                //any combination of the following phrases is used, depending on the values
            default:
                // Covers MinOnly, MaxOnly and Outside; e.g. Outside with min 5 and max -1 gives
                // "at least 5" from _p, then "at least 1" from _m.
                if (type != Type.MaxOnly){
                    if (min > 0) results.add(_p.replace("**D**", "at least").replace("**V**", minText) + ".");
                    if (min <= 0){
                        results.add(_gt +".");
                        results.add(_z +".");
                    }
                    if (min < 0) results.add(_m.replace("**D**", "no more than").replace("**V**", Negate(minText)) + ".");
                }

                if (type != Type.MinOnly){
                    if (max < 0) results.add(_m.replace("**D**", "at least").replace("**V**", Negate(maxText)) + ".");
                    if (max >= 0){
                        results.add(_lt +".");
                        results.add(_z +".");
                    }
                    if (max > 0) results.add(_p.replace("**D**", "no more than").replace("**V**", maxText) + ".");
                }
                break;
            }
        }

        // Runs after either branch, so any rule with no_decimal set warns about a fractional
        // bound.
        if(_noDecimal && (HasFraction(min) || HasFraction(max))){
        	results.add("Warning: Fractions do not apply to this filter.");
        }

        return results;
    }

    /**
     * Toggles a leading minus on already formatted text, e.g. "-1,234.5" becomes "1,234.5" and "2"
     * becomes "-2".
     */
    private static String Negate(String input){
        if (input.length() > 0 && input.startsWith("-")) return input.substring(1);
        return "-" + input;
    }

    /**
     * 2.5 gives true, 3.0 gives false, and a missing bound counts as whole.
     */
    private static boolean HasFraction(Double d){
        if (d == null) return false;
        return Math.floor(d) != d;
    }
    
    /**
     * Generic positive-only wording with no negative warning, used as DEFAULT for filters lacking
     * a rule.
     */
    public InWords(){
        internalCode = null;
        _onlyPlus = true;
        _warnOnNegative = false;
        _noDecimal = false;
        _x = "the value";
        _p = "The value is **D** **V**";
        _pp = "The value is between **V1** and **V2**";
    }

    public static boolean isInteresting(ConfigWindowManager.Filter filter){
        updateCache();
        return cache.containsKey(filter.getInternalCode());
    }

    public static Map<ConfigWindowManager.Filter, ArrayList<String>> describeInWords (ConfigWindowManager.PrepairedStrategy strategy, ConfigWindowManager manager){
        Map<ConfigWindowManager.Filter, ArrayList<String>> summaryDictionary = new HashMap<ConfigWindowManager.Filter, ArrayList<String>>();

        ArrayList<ConfigWindowManager.Filter> display = new ArrayList<ConfigWindowManager.Filter>();
        ArrayList<ConfigWindowManager.Filter> displayNext = new ArrayList<ConfigWindowManager.Filter>();


        // A null filter list yields an empty map.
        if (null == manager.getFiltersInOrder()) return summaryDictionary;
        for (ConfigWindowManager.Filter filter : manager.getFiltersInOrder()){
        	if (strategy.getMinFilters().containsKey(filter) || strategy.getMaxFilters().containsKey(filter)){
        		if(WordsAvailable(filter.getInternalCode())){ display.add(filter); }
        		else { displayNext.add(filter); }
        	}
        }
        
        // Filters with rule wording come first and the rest after, each group in the manager's
        // filter order.
        display.addAll(displayNext);

        for (ConfigWindowManager.Filter filter : display){
            InWords rules;
            Double min, max;

            // The cache was refreshed by the WordsAvailable calls in the loop above.
            if (!cache.containsKey(filter.getInternalCode()))  rules = DEFAULT;
            else  rules = cache.get(filter.getInternalCode());

            String minText = (String) strategy.getMinFilters().get(filter);
            String maxText = (String) strategy.getMaxFilters().get(filter);

            // parseDouble throws on null and on unparsable text alike, so either case makes that
            // bound null, the same as an absent bound.
            try {
                min = Double.parseDouble(minText);
            }catch (Exception exc){ min = null; }
            try {
                max = Double.parseDouble(maxText);
            }catch (Exception exc){ max = null; }

            ArrayList<String> results = rules.getLines(min, max);
            summaryDictionary.put(filter, results);
        }

        return summaryDictionary;
    }
     
    /**
     * A rule without a code attribute is stored under a null key, and a later rule with a repeated
     * code replaces the earlier one.
     */
    public static void updateCache(){
        Element config = cDemoManager.getConfigDemoXml();
        if (config == cacheSource) return;
        cacheSource = config;
        cache.clear();
        for (Element xmlRule : XmlHelper.getChildElements(XmlHelper.findElement(config, "RULES"))){
        	InWords finalRule = new InWords (xmlRule);
            cache.put(finalRule.internalCode, finalRule);	
        }
    }

    public static InWords Find (ConfigWindowManager.Filter filter){
        updateCache();
        InWords rules = cache.get(filter.getInternalCode());
        if (null == rules) return DEFAULT;
        return rules;
    }
    
    public static boolean WordsAvailable(String code){
    	updateCache();
        InWords rules = cache.get(code);
        if (null == rules) return false;   
        return true;  
    }
    
    /**
     * Values of magnitude 1 or more get grouping and up to two decimals, e.g. 1234.5 gives
     * "1,234.5"; smaller values get a leading zero and up to four decimals, e.g. -0.25 gives
     * "-0.25".
     */
    public static String formatNumbers(Double number){
        
        String pattern = "";
    	
    	if (number != null && Math.abs(number) >= 1){
    		pattern = "#,###.##";
    	}else{
    		pattern = "0.####";
    	}
    	
    	DecimalFormat myFormatter = new DecimalFormat(pattern);
    	return myFormatter.format(number);
    }
}
