package com.meldevik.gui.oddsmaker;

import java.util.Comparator;

/**
 * Orders trades by dollar profit, most profitable first.
 */
public class ProfitSorter implements Comparator<OddsMakerTradeRecord> {

    @Override
    public int compare(OddsMakerTradeRecord first, OddsMakerTradeRecord second) {
        return Double.compare(second.profitDollars(), first.profitDollars());
    }
}
