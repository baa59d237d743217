package com.meldevik.gui.oddsmaker;

import java.util.Date;

/**
 * The totals of all trades made on one day. LosingProfit is kept as a positive amount, so a day's
 * profit is WinningProfit - LosingProfit.
 */
public class DayResult {

    /**
     * A time on the day these totals belong to.
     */
    public Date Day;
    public int NumTrades = 0;
    public int Winners = 0;
    public double WinningProfit = 0.0;
    public double LosingProfit = 0.0;
    public double TotalDollars = 0.0;
    public double TotalPercent = 0.0;

    public DayResult(Date day) {
        Day = day;
    }

    /**
     * The day's profit in dollars. Example: 300 won and 120 lost give 180.
     */
    public double Profit() {
        return WinningProfit - LosingProfit;
    }

    /**
     * The average profit per trade in dollars, or 0 for a day without trades.
     */
    public double AvgGainDollars() {
        if (NumTrades == 0) {
            return 0.0;
        }
        return TotalDollars / NumTrades;
    }
}
