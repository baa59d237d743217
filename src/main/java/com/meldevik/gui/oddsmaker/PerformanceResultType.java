package com.meldevik.gui.oddsmaker;

/**
 * What a group of trades in an optimization table was made from.
 */
public enum PerformanceResultType {
    Price,
    TimeOfDay,
    Symbol,
    Other
}
