package com.meldevik.gui;

import java.awt.Rectangle;

/**
 * The area one symbol takes on the ticker, with the text drawn there, so a click can be matched to
 * its symbol.
 */
@SuppressWarnings("serial")
public class CustomTextRectangle extends Rectangle {

    private final String symbol;

    public CustomTextRectangle(int x, int y, int width, int height, String symbol) {
        super(x, y, width, height);
        this.symbol = symbol;
    }

    /**
     * @return The text as drawn, padding included.
     */
    public String getSymbol() {
        return symbol;
    }
}
