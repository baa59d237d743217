/*
 * Holds one trade's fixed fields plus a map of filter values keyed by full header text. It derives
 * percent and dollar profit from the prices, direction and share count, and flattens itself into a
 * RowData whose fixed keys match the wire names from getColumnInfo. Filter values are stored as
 * strings: the numeric overload of addFilter converts its value to text, and the lookups parse it
 * back to Double on demand. Once entryPrice is nonzero, isLong must be set before either profit
 * method is called, because unboxing a null Boolean throws NullPointerException.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores what you need to know about each trade: symbol, exchange, entry and
 * exit, and the filter values seen at entry.
 */
public class OddsMakerTradeRecord
{
    
    /**
     * A second call with the same name replaces the earlier value, since the map keeps one entry
     * per key.
     */
    public void addFilter(String filterName, String filterValue)
    {
        stringFilters.put(filterName, filterValue);
    }

    public void addFilter(String filterName, double filterValue)
    {
        // String.valueOf(2.0) stores "2.0", so the String overload of filterEquals with "2" would
        // not match it; compare numeric filters with the double overload instead.
        addFilter(filterName, String.valueOf(filterValue));
    }

    /**
     * Returns null both when the name is absent and when null was stored under it.
     */
    public String getFilterValue(String filterName)
    {
        if (stringFilters.containsKey(filterName))
            return stringFilters.get(filterName);
        else
            return null;
    }

    /**
     * Returns null when the filter is missing or its text does not parse as a number, so callers
     * cannot tell those two cases apart.
     */
    public Double getFilterValueAsDouble(String filterName)
    {
        Double value = null;
        
        if (stringFilters.containsKey(filterName))
        {
            String filterValue = stringFilters.get(filterName);
            try
            {
                value = Double.valueOf(filterValue);
            }
            catch (NumberFormatException nex)
            {
                return null;
            }
        }
        
        return value;
    }
    
    /**
     * Gives false rather than throwing when the filter is missing or not numeric.
     */
    public Boolean filterEquals(String filterName, double filterValue)
    {
        try
        {
            String text = getFilterValue(filterName);
            if (null == text)
                return false;
            Double value = Double.valueOf(text);
            // The Double unboxes, so this is a numeric comparison: stored text "2" or "2.0" both
            // equal 2.0. A NaN value never matches, even against NaN.
            return null != value && value == filterValue;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
    
    /**
     * Exact, case-sensitive text match; a missing filter gives false.
     */
    public Boolean filterEquals(String filterName, String filterValue)
    {
        try
        {
            String value = getFilterValue(filterName);
            return null != value && value.equals(filterValue);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
    
    public void setSymbol(String value)
    {
        this.symbol = value;
    }

    public String getSymbol()
    {
        return symbol;
    }

    public void setExchange(String value)
    {
        this.exchange = value;
    }

    public String getExchange()
    {
        return exchange;
    }

    public void setEntryTime(Date newValue)
    {
        this.entryTime = newValue;
    }

    public Date getEntryTime()
    {
        return entryTime;
    }

    public void setExitTime(Date newValue)
    {
        this.exitTime = newValue;
    }

    public Date getExitTime()
    {
        return exitTime;
    }

    public void setEntryPrice(double newValue)
    {
        this.entryPrice = newValue;
    }

    public double getEntryPrice()
    {
        return entryPrice;
    }

    public void setExitPrice(double newValue)
    {
        this.exitPrice = newValue;
    }

    public double getExitPrice()
    {
        return exitPrice;
    }

    public void setStopPrice(double newValue)
    {
        this.stopPrice = newValue;
    }

    public double getStopPrice()
    {
        return stopPrice;
    }

    public void setTargetPrice(double newValue)
    {
        this.targetPrice = newValue;
    }

    public double getTargetPrice()
    {
        return targetPrice;
    }

    public void setExitReason(String newValue)
    {
        this.exitReason = newValue;
    }

    public String getExitReason()
    {
        return exitReason;
    }

    public void setIsLong(Boolean newValue)
    {
        this.isLong = newValue;
    }

    public Boolean getIsLong()
    {
        return isLong;
    }

    public void setExclude(Boolean newValue)
    {
        this.exclude = newValue;
    }

    public Boolean getExclude()
    {
        return exclude;
    }

    public void setShares(int newValue)
    {
        this.shares = newValue;
    }

    public int getShares()
    {
        return shares;
    }
    
    public void setEntryAlert(String newValue)
    {
        this.entryAlert = newValue;
    }
    
    public String getEntryAlert()
    {
        return entryAlert;
    }

    //This is a calculated column
    public Double profitPercent()
    {
        // Negative infinity is returned as the result for a zero entry price instead of dividing
        // by zero. Example for a short trade: entry 50, exit 45 gives (50 - 45) / 50 * 100 = 10.
        Double profitPercent = Double.NEGATIVE_INFINITY;
        if (entryPrice == 0)
        {
            return profitPercent;
        }
        if (isLong)
        {
            profitPercent = ((exitPrice - entryPrice) / entryPrice) * 100;
        }
        else
        {
            profitPercent = ((entryPrice - exitPrice) / entryPrice) * 100;
        }
        return profitPercent;
    }

    //This is a calculated column
    public Double profitDollars()
    {
        // Uses the same zero-entry sentinel as profitPercent. Example for a long trade: entry 10,
        // exit 12, 100 shares gives (12 - 10) * 100 = 200.
        Double profitDollars = Double.NEGATIVE_INFINITY;
        if (entryPrice == 0)
        {
            return profitDollars;
        }
        if (isLong)
        {
            profitDollars = (exitPrice - entryPrice) * (shares);
        }
        else
        {
            profitDollars = (entryPrice - exitPrice) * (shares);
        }
        return profitDollars;
    }

    /**
     * Builds a new RowData on each call, so changes to the record afterwards do not affect rows
     * that were already produced.
     */
    public RowData toRowData()
    {
        final RowData rowData = new RowData();

        rowData.getData().put("Symbol", getSymbol());
        rowData.getData().put("D_Type", getEntryAlert());
        rowData.getData().put("EntryTime", getEntryTime());
        rowData.getData().put("ExitTime", getExitTime());
        rowData.getData().put("EntryPrice", getEntryPrice());
        rowData.getData().put("ExitPrice", getExitPrice());
        rowData.getData().put("Shares", getShares());
        // The Profit column holds dollars, not percent, and shows negative infinity for a zero
        // entry price.
        rowData.getData().put("Profit", profitDollars());
        
        // Only filters are added here; they have no ColumnInfo entries in getColumnInfo, so their
        // keys are set only by this loop.
        for (String column : stringFilters.keySet())
        {
            // For a header such as "Volume [Vol]", the key becomes "c_Vol". Two headers that share
            // a bracketed code map to the same key, and because HashMap iteration order is
            // unspecified, which value survives is not fixed.
            String code = "c_" + getCodeFromHeader(column);
            rowData.getData().put(code, stringFilters.get(column));
        }

        return rowData;
    }

    private String getCodeFromHeader(String header)
    {
        // The capture is greedy, so "A [x] B [y]" spans from the first '[' to the last ']' and
        // captures "x] B [y".
        String code = OddsMakerUtils.getMatch("\\[(.+)\\]", header);
        return code;
    }

    /**
     * Each call builds a fresh list. Every wire name here matches a key that toRowData puts for
     * the fixed fields, so the two methods must be changed together when a column is added or
     * renamed.
     */
    public static ArrayList<ColumnInfo> getColumnInfo()
    {
        final ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
        final ColumnInfo symbolInfo = new ColumnInfo();
        symbolInfo.setDescription("Symbol");
        symbolInfo.setWireName("Symbol");
        symbolInfo.setInternalCode("Symbol");
        symbolInfo.setFormat("");
        symbolInfo.setTextHeader(true);
        symbolInfo.setSizeHint("XXXXX");
        columnInfos.add(symbolInfo);

        final ColumnInfo alertTypeInfo = new ColumnInfo();
        alertTypeInfo.setDescription("Type");
        alertTypeInfo.setWireName("D_Type");
        alertTypeInfo.setInternalCode("D_Type");
        alertTypeInfo.setFormat("i");
        alertTypeInfo.setTextHeader(true);
        alertTypeInfo.setSizeHint("XXXXX");
        columnInfos.add(alertTypeInfo);

        final ColumnInfo entryTimeInfo = new ColumnInfo();
        entryTimeInfo.setDescription("Entry Time");
        entryTimeInfo.setWireName("EntryTime");
        entryTimeInfo.setInternalCode("EntryTime");
        entryTimeInfo.setFormat("d");
        entryTimeInfo.setTextHeader(true);
        entryTimeInfo.setSizeHint("XX/XX/XXXX XX:XX xx");
        columnInfos.add(entryTimeInfo);

        final ColumnInfo exitTimeInfo = new ColumnInfo();
        exitTimeInfo.setDescription("Exit Time");
        exitTimeInfo.setWireName("ExitTime");
        exitTimeInfo.setInternalCode("ExitTime");
        exitTimeInfo.setFormat("d");
        exitTimeInfo.setTextHeader(true);
        exitTimeInfo.setSizeHint("XX/XX/XXXX XX:XX xx");
        columnInfos.add(exitTimeInfo);

        final ColumnInfo entryPriceInfo = new ColumnInfo();
        entryPriceInfo.setDescription("Price");
        entryPriceInfo.setWireName("EntryPrice");
        entryPriceInfo.setInternalCode("EntryPrice");
        entryPriceInfo.setFormat("2");
        entryPriceInfo.setTextHeader(true);
        entryPriceInfo.setSizeHint("XXXX.XX");
        columnInfos.add(entryPriceInfo);

        final ColumnInfo exitPriceInfo = new ColumnInfo();
        exitPriceInfo.setDescription("Exit Price");
        exitPriceInfo.setWireName("ExitPrice");
        exitPriceInfo.setInternalCode("ExitPrice");
        exitPriceInfo.setFormat("2");
        exitPriceInfo.setTextHeader(true);
        exitPriceInfo.setSizeHint("XXXX.XX");
        columnInfos.add(exitPriceInfo);

        final ColumnInfo sharesInfo = new ColumnInfo();
        sharesInfo.setDescription("Shares");
        sharesInfo.setWireName("Shares");
        sharesInfo.setInternalCode("Shares");
        sharesInfo.setFormat("0");
        sharesInfo.setTextHeader(true);
        sharesInfo.setSizeHint("XX,XXX");
        columnInfos.add(sharesInfo);

        final ColumnInfo profitInfo = new ColumnInfo();
        profitInfo.setDescription("Profit");
        profitInfo.setWireName("Profit");
        profitInfo.setInternalCode("Profit");
        profitInfo.setFormat("2");
        profitInfo.setTextHeader(true);
        profitInfo.setSizeHint("XX,XXX.XX");
        columnInfos.add(profitInfo);

        return columnInfos;
    }

    private String symbol, exchange;
    private Date entryTime, exitTime;
    /**
     * Prices start at zero, so a record whose entry price was never set gets the negative-infinity
     * result from both profit methods.
     */
    private double entryPrice = 0, exitPrice = 0, stopPrice = 0, targetPrice = 0;
    private String exitReason;
    /**
     * These are boxed and start null, so getIsLong and getExclude return null until they are set.
     */
    private Boolean isLong, exclude;
    /**
     * Defaults to one share, so profitDollars gives per-share profit unless setShares is called.
     */
    private int shares = 1;
    private String entryAlert;
    /**
     * Keys are the full header text; toRowData reduces them to their bracketed code only when it
     * builds the row.
     */
    private final Map<String, String> stringFilters = new HashMap<String, String>();
}
