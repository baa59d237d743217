package com.meldevik.gui.oddsmaker;

/**
 * Receives the row double-clicks of a PerformanceResultsTable.
 */
public interface PerformanceTableListener {

    /**
     * The user double-clicked the row of this result.
     */
    public void PerformanceResultDoubleClicked(PerformanceResult result);
}
