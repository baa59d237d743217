package com.meldevik.gui.oddsmaker;

import java.util.Date;

/**
 * A calendar cell label that remembers which day it shows, so a listener can tell which day was
 * hovered or double-clicked.
 */
public class DayOfWeekLabel extends CustomJLabel {

    private Date day;

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }
}
