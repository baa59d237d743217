package com.meldevik.gui.oddsmaker;

import java.util.Comparator;

/**
 * Orders results by their total dollar gain, highest first.
 */
public class PerformanceResultProfitDollarsSorter implements Comparator<PerformanceResult> {

    @Override
    public int compare(PerformanceResult first, PerformanceResult second) {
        return Double.compare(second.getTotalDollars(), first.getTotalDollars());
    }
}
