package com.meldevik.gui.oddsmaker;

/**
 * Receives the mouse events of the day cells of a CalendarPanel.
 */
public interface CalendarListener {

    /**
     * The mouse entered a day.
     */
    public void CalendarDayMouseEnter(DayOfWeekLabel label);

    /**
     * The mouse left a day.
     */
    public void CalendarDayMouseLeave(DayOfWeekLabel label);

    /**
     * The user double-clicked a day.
     */
    public void CalendarDayMouseDoubleClicked(DayOfWeekLabel label);
}
