/*
 * Renders a table header cell as a beveled button with an optional filter icon on top. The
 * constructor builds the key "Min" plus the column's internal code and looks the icon up in the
 * connection's image cache. fixImage then keeps it only if it is 40x20, cropped to 38x18.
 * paintComponent draws a raised or sunken bevel depending on the shared pressed flag, retries the
 * cache lookup if no icon is held yet, centers the icon, and adds a translucent overlay when the
 * column is frozen. The Depressible methods and getPressed/setPressed read and write that same
 * pressed flag.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

public class IconHeader extends DefaultTableCellRenderer implements
		Depressible {
	private static final Logger logger = Logger.getLogger(IconHeader.class
			.getName());

	private final Color BACKGROUND = new Color(0, 192, 192);

	private final Color HIGHLIGHT = new Color(0, 252, 252);

	private final Color SHADOW = new Color(0, 130, 130);

	/**
	 * Alpha 100 out of 255, so the frozen overlay tints the icon and bevel without hiding them;
	 * setIconFrozenColor can replace it at any time.
	 */
	private Color ICON_FROZEN = new Color(49, 74, 237, 100);

	private Boolean foundImage = false;

	private ColumnInfo columnInfo = null;

	private ConnectionMaster connectionMaster = null;
	
	private boolean isFrozen = false;
	
	public boolean getIsFrozen() {
		return isFrozen;
	}
	
	public void setIsFrozen(boolean isFrozen) {
		this.isFrozen = isFrozen;
	}
	
	
	public void setIconFrozenColor(Color color) {
		ICON_FROZEN = color;
	}
	
	public Color getIconFrozenColor() {
		return ICON_FROZEN;
	}

	/**
	 * Cache key fixed at construction, e.g. internal code "X" gives "MinX"; paintComponent reuses
	 * it for later lookups.
	 */
	private final String filterCode;

	private final ImageCacheManager imageCacheManager;

	/**
	 * Null means no usable icon yet, either because the cache had none or because fixImage
	 * rejected its size.
	 */
	private ImageIcon imageIcon = null;

	public ImageIcon getImageIcon() {
		return imageIcon;
	}

	private boolean pressed = false;

	public boolean getPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}
	
	/**
	 * columnInfo and connectionMaster are dereferenced at once, so neither may be null.
	 */
	public IconHeader(ColumnInfo columnInfo,
			ConnectionMaster connectionMaster, boolean isFrozen) {
		this.columnInfo = columnInfo;
		this.connectionMaster = connectionMaster;
		this.isFrozen = isFrozen;
		this.filterCode = "Min" + columnInfo.getInternalCode();
		this.imageCacheManager = connectionMaster.getImageCacheManager();
		this.setToolTipText(columnInfo.longDescription());
		this.imageIcon = imageCacheManager.getFilter(filterCode);
		if (null != imageIcon)
			this.foundImage = true;
		fixImage();
	}

	/**
	 * Leaves imageIcon either null or a fresh 38x18 image; a cached icon of any other size is
	 * dropped.
	 */
	private void fixImage() {
		if (null == imageIcon)
			return;
		int iconWidth = imageIcon.getIconWidth();
		int iconHeight = imageIcon.getIconHeight();

		// a 40x20 image gets its one-pixel border trimmed off
		if (iconWidth == 40 && iconHeight == 20) {
			final BufferedImage copyOfImage = new BufferedImage(38, 18,
					BufferedImage.TYPE_INT_RGB);
			Graphics g = copyOfImage.createGraphics();
			g.drawImage(imageIcon.getImage(), -1, -1, null);
			g.dispose();
			imageIcon = new ImageIcon();
			imageIcon.setImage(copyOfImage);
		} else {
			// not a 40x20 image; let's not use it
			imageIcon = null;
		}
	}

	/**
	 * Returns the renderer itself after the superclass has applied text and colors, so the header
	 * is drawn by the paintComponent override below.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		super
				.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(Color.BLUE);
		int height = this.getHeight();
		int width = this.getWidth();
		g2.fillRect(0, 0, width, height);

		g2.setPaint(Color.WHITE);
		getFontMetrics(getFont());

		Rectangle cellBounds = new Rectangle(0, 0, width, height);
		if (null != columnInfo) {
			// A bevel needs one pixel on each side plus an inner area, so cells under 3 pixels in
			// either direction fall back to plain label painting.
			if (cellBounds.getWidth() < 3 || (cellBounds.getHeight() < 3)) {
				// too small for the icon; paint normally
				super.paintComponent(g);
				return;
			}

			Rectangle destination;
			// Shadow fills the cell, highlight covers all but the top row and left column, and
			// background covers all but the bottom row and right column too, leaving a dark
			// top/left edge and a light bottom/right edge for a sunken look.
			if (pressed) {
				g.setColor(SHADOW);
				g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width,
						cellBounds.height);
				destination = new Rectangle(
						cellBounds.x + 1, cellBounds.y + 1,
						cellBounds.width - 1, cellBounds.height - 1);
				g.setColor(HIGHLIGHT);
				g.fillRect(destination.x, destination.y, destination.width,
						destination.height);
				destination.height--;
				destination.width--;
				g.setColor(BACKGROUND);
				g.fillRect(destination.x, destination.y, destination.width,
						destination.height);
			} else {
				// Same three fills with the colors swapped, giving a light top/left edge and a
				// dark bottom/right edge for a raised look.
				g.setColor(HIGHLIGHT);
				g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width,
						cellBounds.height);

				destination = new Rectangle(
						cellBounds.x + 1, cellBounds.y + 1,
						cellBounds.width - 1, cellBounds.height - 1);
				g.setColor(SHADOW);
				g.fillRect(destination.x, destination.y, destination.width,
						destination.height);
				destination.height--;
				destination.width--;
				g.setColor(BACKGROUND);
				g.fillRect(destination.x, destination.y, destination.width,
						destination.height);
			}

			// Lets an icon that reaches the cache after construction appear on a later repaint; a
			// size mismatch leaves imageIcon null again, so the lookup repeats on each paint.
			if (null == imageIcon) {
				imageIcon = imageCacheManager.getFilter(filterCode);
				if (null != imageIcon) {
					fixImage();
				}
			}

			if (null != imageIcon) {

				// Only shrinks the area when the icon is smaller, e.g. inner width 98 and icon
				// width 38 gives x += 30 and width 38; a larger icon is scaled down to fit.
				if (imageIcon.getIconWidth() < destination.width) {
					// center the icon horizontally
					destination.x += (destination.width - imageIcon.getIconWidth()) / 2;
					destination.width = imageIcon.getIconWidth();
				}
				if (imageIcon.getIconHeight() < destination.height) {
					// center the icon vertically
					destination.y += (destination.height - imageIcon
							.getIconHeight()) / 2;
					destination.height = imageIcon.getIconHeight();
				}
				g.drawImage(imageIcon.getImage(), destination.x,
						destination.y, destination.width, destination.height,
						labelFor);
				// The overlay covers the whole cell, bevel included, not just the icon.
				if (isFrozen) {
	                g.setColor(ICON_FROZEN);
	                g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
				} else
				g.drawImage(imageIcon.getImage(), destination.x,
						destination.y, destination.width, destination.height,
						labelFor);
			}
		}
	}

	/**
	 * Depressible accessors backed by the same field as getPressed/setPressed, so either pair
	 * changes how the bevel is drawn.
	 */
	@Override
	public boolean getIsPressed() {
		return pressed;
	}

	@Override
	public void setIsPressed(boolean value) {
		pressed = value;
	}

}
