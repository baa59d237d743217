package com.meldevik.gui;

/**
 * What the data side of a compare count window calls back into the window that shows it.
 */
public interface ICompareCountMainControl {

    /**
     * New points have arrived: update the percent and sum series, the axis range and the chart.
     */
    void CheckMinMax();

    /**
     * A data source reported its configuration: update the window title.
     */
    void CheckWindowName();
}
