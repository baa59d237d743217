package com.meldevik.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A cell value drawn as a bar instead of text: the part of the cell's width given by the value,
 * from 0 (empty) to 100 (full), filled in the bar's color from the left.
 */
public class Thermograph {

    private final double percent;
    private final Color color;

    public Thermograph(double percent, Color color) {
        this.percent = percent;
        this.color = color;
    }

    /**
     * Draws the bar in a cell of the size of rect, with the graphics origin at the cell's corner.
     */
    public void drawRectangle(Rectangle rect, Graphics g) {
        int width = (int) (rect.getWidth() * Math.max(0.0, Math.min(100.0, percent)) / 100.0);
        g.setColor(color);
        g.fillRect(0, 0, width, (int) rect.getHeight());
    }
}
