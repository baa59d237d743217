package com.meldevik.gui.oddsmaker;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * 
 * A JLabel that allows painting of rows with different background color
 *
 */
public class CustomJLabel extends JLabel{
	
	private int rightTextPadding = 7;

	
	/**
	 * This method set the number of pixels for right padding (used for right justification).
	 * 
	 * @param padding
	 */
	public void setRightTextPadding(int padding) {
	    this.rightTextPadding = padding;
	}
	

       

    private Color customBackgroundColor = null; 

    /**
     * Empty constructor
     */
    public CustomJLabel() {
    }

    /**
     * Constructor with text property.
     * @param text
     */
    public CustomJLabel(String text) {
	setText(text);
	setHorizontalAlignment(RIGHT); 
    }
    
    /**
     * getCustomBackgroundColor
     * @return Color
     */
    public Color getCustomBackgroundColor() {
        return customBackgroundColor;
    }

    /**
     * setCustomBackgroundColor
     * @param color
     */
    public void setCustomBackgroundColor(Color color) {
        customBackgroundColor = color;

    }
    /**
     * Overrides JLabel's paintComponent method to change the background color 
     * of a row according to the customBackgroundColor value if this is different than the
     * default one.
     * If it's default, the super's paintComponent method is used.
     */
    @Override
    public void paintComponent(Graphics g) {
	// When a custom color is set, JLabel painting is skipped entirely: only the clip area is
	// filled, and the text is drawn in black, regardless of foreground, icon or vertical
	// alignment.
	if (null != customBackgroundColor) {
	    int x = ((Rectangle)g.getClipBounds()).x;
	    int y = ((Rectangle)g.getClipBounds()).y;
	    int w = ((Rectangle)g.getClipBounds()).width;
	    int h = ((Rectangle)g.getClipBounds()).height;
	    g.setColor(customBackgroundColor);
	    g.fillRect(x, y, w, h);
	    
	    g.setColor(Color.BLACK);
	    String text = getText();
	    FontMetrics fontMetrics = getFontMetrics(getFont());
	    
	    if (getHorizontalAlignment() == RIGHT) {
		// Right-aligned text ends rightTextPadding pixels before the right edge, e.g. width 100,
		// text 40, padding 7 gives x = 53. The baseline sits 0.6 of the font height above the
		// bottom, e.g. height 20, font height 15 gives y = 11.
		g.drawString(text, getWidth() - fontMetrics.stringWidth(text) - rightTextPadding, (int) (getHeight() - fontMetrics.getHeight() * 0.6));
	    } else {
		// Every alignment other than RIGHT, CENTER included, is drawn from a fixed 3-pixel left
		// inset.
		g.drawString(text,3, (int) (getHeight() - fontMetrics.getHeight() * 0.6));
	    }

	} else {
	    super.paintComponent(g);//regular
	}
    }

}
