package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.util.ArrayList;

/**
 * The totals of one group of trades in an optimization table: a price range, a time of day range,
 * a symbol, or a range of an added column. The losing profit is kept as a positive amount. The
 * rates, averages and percent of total are set by whoever fills in the totals.
 */
public class PerformanceResult {

    private PerformanceResultType performanceResultType;
    /**
     * The trade filter the group was made from ("Price", "timeofday", "Symbol" or an added
     * column's header). A double-click filters the trades on it.
     */
    private String columnName;
    /**
     * The group label shown in the table and under the bar.
     */
    private String main;
    private String reportValue;
    private int groupNumber;
    private Integer numTrades = 0;
    private Integer numWinningTrades = 0;
    private double winningProfit = 0.0;
    private double losingProfit = 0.0;
    private double totalDollars = 0.0;
    private double totalPercent = 0.0;
    private double winRate = 0.0;
    private double avgGainDollars = 0.0;
    private double avgGainPercent = 0.0;
    private double percentOfTotal = 0.0;
    /**
     * The bounds of a numeric group, lower bound included, upper bound excluded. Both are null for
     * the group of trades without a value.
     */
    private Double reportMin;
    private Double reportMax;

    /**
     * Winning profit over losing profit. Example: 1,500 won against 1,000 lost gives 1.5. With no
     * losses this is positive infinity, and with no trades at all it is NaN; it is never null.
     */
    public Double getProfitFactor() {
        return winningProfit / losingProfit;
    }

    /**
     * The table columns for these results. The first column's heading names what the groups were
     * made from.
     */
    public ArrayList<ColumnInfo> getColumnInfo() {
        ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
        String mainDescription = "Group";
        if (performanceResultType == PerformanceResultType.Price) {
            mainDescription = "Price";
        } else if (performanceResultType == PerformanceResultType.TimeOfDay) {
            mainDescription = "Time of Day";
        } else if (performanceResultType == PerformanceResultType.Symbol) {
            mainDescription = "Symbol";
        } else if (null != columnName) {
            mainDescription = OddsMakerUtils.getDescriptionFromHeader(columnName);
        }
        columnInfos.add(newColumnInfo("#", "GroupNumber", "0", "XX"));
        columnInfos.add(newColumnInfo(mainDescription, "Main", "", "XXXXXXXXXXXX"));
        columnInfos.add(newColumnInfo("Trades", "NumTrades", "0", "XXXXX"));
        columnInfos.add(newColumnInfo("Win %", "WinRate", "1", "XXX.X"));
        columnInfos.add(newColumnInfo("Profit Factor", "ProfitFactor", "2", "XXX.XX"));
        columnInfos.add(newColumnInfo("Avg Gain $", "AvgGainDollars", "2", "XXXX.XX"));
        columnInfos.add(newColumnInfo("Avg Gain %", "AvgGainPercent", "2", "XXX.XX"));
        columnInfos.add(newColumnInfo("Total Gain $", "TotalDollars", "2", "XX,XXX.XX"));
        columnInfos.add(newColumnInfo("Total Gain %", "TotalPercent", "2", "XXXX.XX"));
        columnInfos.add(newColumnInfo("% of Trades", "PercentOfTotal", "1", "XXX.X"));
        return columnInfos;
    }

    private static ColumnInfo newColumnInfo(String description, String wireName, String format, String sizeHint) {
        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.setDescription(description);
        columnInfo.setWireName(wireName);
        columnInfo.setInternalCode(wireName);
        columnInfo.setFormat(format);
        columnInfo.setTextHeader(true);
        columnInfo.setSizeHint(sizeHint);
        return columnInfo;
    }

    /**
     * One table row, keyed by the wire names of getColumnInfo.
     */
    public RowData toRowData() {
        RowData rowData = new RowData();
        rowData.getData().put("GroupNumber", groupNumber);
        rowData.getData().put("Main", main);
        rowData.getData().put("NumTrades", numTrades);
        rowData.getData().put("WinRate", winRate);
        rowData.getData().put("ProfitFactor", getProfitFactor());
        rowData.getData().put("AvgGainDollars", avgGainDollars);
        rowData.getData().put("AvgGainPercent", avgGainPercent);
        rowData.getData().put("TotalDollars", totalDollars);
        rowData.getData().put("TotalPercent", totalPercent);
        rowData.getData().put("PercentOfTotal", percentOfTotal);
        return rowData;
    }

    public PerformanceResultType getPerformanceResultType() {
        return performanceResultType;
    }

    public void setPerformanceResultType(PerformanceResultType performanceResultType) {
        this.performanceResultType = performanceResultType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getMain() {
        return main;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public String getReportValue() {
        return reportValue;
    }

    public void setReportValue(String reportValue) {
        this.reportValue = reportValue;
    }

    public void setGroupNumber(int groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Integer getNumTrades() {
        return numTrades;
    }

    public void setNumTrades(Integer numTrades) {
        this.numTrades = numTrades;
    }

    public Integer getNumWinningTrades() {
        return numWinningTrades;
    }

    public void setNumWinningTrades(Integer numWinningTrades) {
        this.numWinningTrades = numWinningTrades;
    }

    public double getWinningProfit() {
        return winningProfit;
    }

    public void setWinningProfit(double winningProfit) {
        this.winningProfit = winningProfit;
    }

    public double getLosingProfit() {
        return losingProfit;
    }

    public void setLosingProfit(double losingProfit) {
        this.losingProfit = losingProfit;
    }

    public double getTotalDollars() {
        return totalDollars;
    }

    public void setTotalDollars(double totalDollars) {
        this.totalDollars = totalDollars;
    }

    public double getTotalPercent() {
        return totalPercent;
    }

    public void setTotalPercent(double totalPercent) {
        this.totalPercent = totalPercent;
    }

    public double getWinRate() {
        return winRate;
    }

    public void setWinRate(double winRate) {
        this.winRate = winRate;
    }

    public double getAvgGainDollars() {
        return avgGainDollars;
    }

    public void setAvgGainDollars(double avgGainDollars) {
        this.avgGainDollars = avgGainDollars;
    }

    public double getAvgGainPercent() {
        return avgGainPercent;
    }

    public void setAvgGainPercent(double avgGainPercent) {
        this.avgGainPercent = avgGainPercent;
    }

    public double getPercentOfTotal() {
        return percentOfTotal;
    }

    public void setPercentOfTotal(double percentOfTotal) {
        this.percentOfTotal = percentOfTotal;
    }

    public Double getReportMin() {
        return reportMin;
    }

    public void setReportMin(Double reportMin) {
        this.reportMin = reportMin;
    }

    public Double getReportMax() {
        return reportMax;
    }

    public void setReportMax(Double reportMax) {
        this.reportMax = reportMax;
    }
}
