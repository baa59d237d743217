package com.meldevik.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Scrolling strip of symbols. The newest symbol is rightmost, entering past the right edge and
 * sliding left until its right edge meets the panel's right edge. oldSymbols is kept newest-first
 * to match the right-to-left drawing order.
 */
@SuppressWarnings ("serial")
public class TickerSymbol extends JPanel implements ActionListener, MouseListener {

	private Timer timer; //triggers the repaints that scroll the symbols
	private ArrayList<SymbolInfo> newSymbols; //buffers newly added symbols
	private ArrayList<SymbolInfo> oldSymbols; //list of symbols currently shown
	private Date then; //used to measure time between repaints
	private double scrollSpeed; //number of pixels to scroll per millisecond
	private int oldWidth;
	private double oldRight; //right edge of the newest symbol
	private final LinearGradientPaint greenGradient; //gradient for green symbols
	private final LinearGradientPaint redGradient; //gradient for red symbols
	private final int SYMBOL_GAP = 1; //space around each symbol (on x axis)
	private final int HEIGHT_OFFSET = 5; //padding at top of panel
	/** The symbols are measured and drawn in this font. */
	private final Font SYMBOL_FONT = new Font ("sans-serif", Font.PLAIN, 12);
	private ArrayList<CustomTextRectangle> pointMap;

	@Override
	public void mouseClicked (MouseEvent e) {
		// Only double-clicks link a symbol. The parent must be a CompareCount, or the cast throws
		// ClassCastException.
		if (e.getClickCount () == 2) {
			Point p = e.getPoint ();
			for (CustomTextRectangle r : pointMap) {
				if (r.contains (p)) {
					String symbol = r.getSymbol ().trim ();
					CompareCount cc = (CompareCount)getParent ();
					cc.getWindowMaster ().fireSymbolLinkingListener (symbol);
					break;
				}
			}
			timer.restart ();
		}
	}
	@Override
	public void mousePressed (MouseEvent e) { }	
	@Override
	public void mouseReleased (MouseEvent e) { }	
	@Override
	public void mouseEntered (MouseEvent e) { 
		// Hovering pauses repaints so boxes hold still for clicking. The next repaint counts the
		// whole pause as elapsed time, so queued symbols jump left, clamped at the panel width.
		timer.stop ();
	}	
	@Override
	public void mouseExited (MouseEvent e) { 
		timer.restart ();
	}	
	
	/**
	 * defines a symbol to be displayed in the list
	 */
	private static class SymbolInfo {
		private String symbol;
		/**
		 * Compared by reference against Color.RED when painting; any other Color, even an equal
		 * new Color(255, 0, 0), gets the green gradient.
		 */
		private Color color; //either Color.RED or GREEN. use in conjunction with gradients
		
		SymbolInfo (String sym, Color col) {
			symbol = " " + sym + " "; //pad with blank spaces
			color = col;
		}
		
		public Color getColor () {
			return color;
		}

		public String getSymbol () {
			return symbol;
		}		
	}

	public TickerSymbol () {
		// Ticks only request a repaint; the scroll distance comes from the measured time between
		// paints, not the tick count.
		timer = new Timer (500, this);
		newSymbols = new ArrayList<SymbolInfo> ();
		oldSymbols = new ArrayList<SymbolInfo> ();
		then = new Date ();
		scrollSpeed = .025;
		oldWidth = -1;
		initComponents ();
		pointMap = new ArrayList<CustomTextRectangle> ();
		// Bounds are still zero here, so oldRight starts at 0; paintComponent uses the larger of
		// oldRight and the width.
		oldRight = getBounds ().getWidth ();
		Point2D start = new Point2D.Float (0, 0);
		// Uses the preferred height of 25 from initComponents, which must run first: the gradient
		// spans y=0 to y=20.
		Point2D end = new Point2D.Float (0, (float) getPreferredSize ().getHeight () - HEIGHT_OFFSET);
		float[] dist = {0.0f, 0.18f, 1.0f};
		Color[] colorsGreen = {new Color (0, 139, 0), Color.GREEN, new Color (0, 27, 0)};
		Color[] colorsRed = {new Color (139, 0, 0), Color.RED, new Color (27, 0, 0)}; 

		greenGradient = new LinearGradientPaint (start, end, dist, colorsGreen);
		redGradient = new LinearGradientPaint (start, end, dist, colorsRed);
		addMouseListener (this);
		startScrolling ();
	}

	/**
	 * Adds a symbol to the list.
	 * 
	 * @param symbol Symbol of security
	 * @param color Either red or green, should correspond to the direction 
	 * 		the stock price is moving. Must be Color.GREEN or Color.RED
	 */
	public void addSymbol (String symbol, Color color) {
		if (symbol == null || symbol.equals ("")) {
			return;
		}
		newSymbols.add (new SymbolInfo (symbol, color));
	}
	
	/**
	 * This method manages the scroll speed. If there are many symbols waiting 
	 * to be placed in view, the scroll speed is set much higher than when the 
	 * display is nearly empty.
	 * 
	 * @param pixelsBehind Number of pixels we lag behind wherever the speed is being calculated
	 * @param timeDiff milliseconds since the last update
	 */
	private void updateScrollSpeed (double pixelsBehind, long timeDiff) {
		// Steps scale with timeDiff / 120 so the rate of change does not depend on how often
		// paints happen. Example: 500 ms with 1000+ px behind adds 0.006 × 4.17 ≈ 0.025 px/ms,
		// capped at 0.12. From 50 to 299 px the speed is pulled to 0.075, snapping down if higher.
		if (pixelsBehind >= 1000) {
			scrollSpeed += .006 * (timeDiff / 120.0);
			scrollSpeed = Math.min (scrollSpeed, 0.12);
		} else if (pixelsBehind >= 300) {
			scrollSpeed += .003 * (timeDiff / 120.0);
			scrollSpeed = Math.min (scrollSpeed, 0.09);
		} else if (pixelsBehind < 50) {
			scrollSpeed -= .006 * (timeDiff / 120.0);
			scrollSpeed = Math.max (scrollSpeed, 0.018);
		} else if (scrollSpeed > .75) {
			scrollSpeed -= .003 * (timeDiff / 120.0);
			scrollSpeed = Math.max (scrollSpeed, 0.075);
		} else {
			scrollSpeed += .003 * (timeDiff / 120.0);
			scrollSpeed = Math.min (scrollSpeed, 0.075);
		}
	}

	@Override
	public void paintComponent (Graphics g) {
		pointMap.clear (); //rebuilt on every paint
		setOpaque (true);
		super.paintComponent (g);
		g.setColor (Color.BLACK);
		g.fillRect (0, HEIGHT_OFFSET, this.getWidth (), this.getHeight ());
		double currentRight = Math.max (oldRight, this.getWidth ());

		// Only the queue is dropped; symbols already placed keep scrolling.
		if (oldRight > getWidth () + 2000) { //too far behind, drop the queued up symbols
			newSymbols.clear ();
		}

		//move the buffered symbols to the front of the shown list
		while (newSymbols.size () > 0) {
			SymbolInfo current = newSymbols.remove (0);
			FontMetrics metrics = g.getFontMetrics (SYMBOL_FONT);
			int w = metrics.stringWidth (current.getSymbol ());
			// Each queued symbol extends the right edge by its width and goes to the front of
			// oldSymbols as the new rightmost.
			currentRight += w;
			oldSymbols.add (0, current);
		}
		
		oldRight = currentRight;
		ArrayList<SymbolInfo> toRemove = new ArrayList<SymbolInfo> ();
		Graphics2D g2 = (Graphics2D)g.create (); //uses a 2D graphics instance so that we can setup rendering hints such as anti-aliasing
		g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		for (SymbolInfo current : oldSymbols) {
			if (currentRight < 0) { //no longer on screen
				toRemove.add (current);
			} else {
				FontMetrics metrics = g2.getFontMetrics (SYMBOL_FONT);
				double symbolWidth = metrics.stringWidth (current.getSymbol ());
				if (currentRight >= 0) { //if > 0 then the symbol should be visible. otherwise we skip drawing but keep updating currentRight
					if (current.getColor () == Color.RED) { //use appropriate gradient
						g2.setPaint (redGradient);
					} else {
						g2.setPaint (greenGradient);
					}
					
					// One pixel narrower than the text, leaving a one-pixel gap between
					// neighbouring boxes.
					CustomTextRectangle r = new CustomTextRectangle (
							(int)currentRight - metrics.stringWidth (current.getSymbol ()), 
							HEIGHT_OFFSET, 
							(int)symbolWidth - 1, 
							this.getHeight (), 
							current.getSymbol ());
					g2.fillRect ((int)r.getX (), (int)r.getY (), (int)r.getWidth (), (int)r.getHeight ());
					pointMap.add (r);
					g2.setFont (SYMBOL_FONT);
					g2.setPaint (Color.BLACK);
					// Black copy one pixel right and down, drawn first so the white text on top
					// gets a shadow.
					g2.drawString (current.getSymbol (), (int)currentRight - metrics.stringWidth (current.getSymbol ()) + 1, 19);
					g2.setColor (Color.WHITE);
					g2.drawString (current.getSymbol (), (int)currentRight - metrics.stringWidth (current.getSymbol ()), 18);
				}
				
				currentRight -= metrics.stringWidth (current.getSymbol ()); //keep moving the next symbol along the x axis 
			}
			
			if (oldRight > this.getWidth ()) { //if we need to move left
				Date now = new Date ();
				// A clock that went backwards skips the move, so timeDiff is never negative.
				if (now.getTime () >= then.getTime ()) {
					long timeDiff = now.getTime () - then.getTime (); //in milliseconds
					updateScrollSpeed (oldRight - this.getWidth (), timeDiff);
					// Never below the width, so the newest symbol stops at the right edge.
					// Example: 0.025 px/ms over 500 ms moves 12.5 px.
					oldRight = Math.max (this.getWidth (), oldRight - (scrollSpeed * timeDiff)); //scrollSpeed is in pixels per millisecond
				}
				
				then = now; 
			}
			
			then = new Date ();
		}
		then = new Date ();
		g2.dispose ();
		oldSymbols.removeAll (toRemove);
	}

	public void startScrolling () {
		timer.start ();
	}
	
	/**
	 * Clears all symbols and restarts the scrolling.
	 */
	public void reset () {
		timer.stop ();
		oldSymbols.clear ();
		newSymbols.clear ();
		oldRight = getBounds ().getWidth ();
		timer.start ();
	}

	/**
	 * init components
	 */
	private void initComponents () {

		setPreferredSize (new Dimension (400, 25));
		setLayout (new BoxLayout (this, BoxLayout.LINE_AXIS));
	}

	@Override
	public void actionPerformed (ActionEvent e) {
		repaint ();
	}
}
