package com.meldevik.gui.oddsmaker;

import java.util.Comparator;

/**
 * Orders results by their total percent gain, highest first.
 */
public class PerformanceResultProfitPercentSorter implements Comparator<PerformanceResult> {

    @Override
    public int compare(PerformanceResult first, PerformanceResult second) {
        return Double.compare(second.getTotalPercent(), first.getTotalPercent());
    }
}
