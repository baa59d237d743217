/*
 * Renders the cells of one table column as a JLabel, choosing each cell's look from the column's
 * ColumnInfo. getTableCellRendererComponent stores the table, value, position and cell rectangle
 * in fields and maps the column's format to a Mode. paintComponent then reads those fields and
 * paints one of three things: a cone image bar or a midpoint-split percentage bar (picked by the
 * graphics tag), a thermograph, or text formatted per mode. Text that is too wide for the cell,
 * measured in the table font, is shortened step by step. Because one instance serves every cell of
 * the column, paintComponent only sees the state left by the latest getTableCellRendererComponent
 * call, so that call must come first.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;
import com.meldevik.serverconnection.ServerFormats;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * One renderer is built per ColumnInfo and returns itself for every cell, so all per-cell data
 * lives in the fields below.
 */
public class CellRenderer extends JLabel implements TableCellRenderer {

    /**
     * Recomputed from cInfo on every getTableCellRendererComponent call; picks the text branch in
     * paintComponent once the graphics tags have been checked.
     */
    private Mode format;
    private Object value;
    private Font font;
    /**
     * Cell bounds from getCellRect without intercell spacing; its width drives every fit test and
     * bar size in paintComponent.
     */
    private Rectangle rect;
    /**
     * Supplies the wire name, format, graphics tag and internal code that decide how this column's
     * cells are shown.
     */
    private ColumnInfo cInfo;
    private JTable table;
    private RowDataTable rowDataTable;
    private int row;
    private int column;
    /**
     * Key under which this column's value is looked up in a RowData.
     */
    private String wirename;
    /**
     * Graphics tag from cInfo; "RBCone" and "%R" select drawn bars and are tested before format.
     */
    private String graphics;
    private boolean isSelected;
    private boolean hasFocus;
    /**
     * Table foreground captured per cell; StrategyName restores it for non-discretionary names.
     */
    private Color color;
    /**
     * Size of the cone image, refreshed on each cone paint; the width sets the subimage cut for
     * values above 100.
     */
    int buffConeWidth;
    int buffConeHeight;
    int imageDetailWidth;
    int imageDetailHeight;

    /**
     * getNumberFormat maps a column's format string to one of these; N0 to N7 come from a numeric
     * format giving the number of decimal places.
     */
    public enum Mode {
	    N0, 
	    N1,
	    N2,
	    N3,
	    N4,
	    N5,
	    N6,
	    N7,
	    Price,
	    String,
	    DateTime,
	    TextAlignRight,
	    TextAlignCenter,
	    LongShort,
	    StrategyName,
	    OnOff,
	    BuySell,
	    Prof,
	    Profit,
	    Exchange,
	    TimeOfDay,
	    RelativeTime,
	    Thermograph,
	}
	
    /**
     * Loaded through the class loader on every cone paint.
     */
    String pathToImageResource = "resources/RBlueCone.png";
    String pathToDetailImageResource = "resources/detail.png";

    /**
     * Only stores the column info, so the renderer relies on getTableCellRendererComponent having
     * run before any paint.
     */
    public CellRenderer(ColumnInfo inf) {
	cInfo = inf;
    }


    /**
     * Stores everything paintComponent needs and returns this same label; the actual formatting is
     * deferred to paint time, where the Graphics is available for width measurement.
     */
    @Override
    public Component getTableCellRendererComponent(
	    JTable table,
	    Object value,
	    boolean isSelected,
	    boolean hasFocus,
	    int row,
	    int column
	    ) 
    {
	setOpaque(true);
	Font tableFont = table.getFont();
	setFont(tableFont);
	font = tableFont;
	this.table = table;
	// The table must be a RowDataTable; any other JTable makes this cast throw ClassCastException.
	rowDataTable = (RowDataTable) table;
	color = table.getForeground();
	wirename = cInfo.getWireName();
	this.value = value;
	this.row = row;
	this.column= column;
	this.isSelected = isSelected;
	this.hasFocus = hasFocus;
	// Padding of 1 px above and below and 2 px left and right.
	setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
	format = getNumberFormat(cInfo);

	// includeSpacing false gives the cell's drawable area without grid spacing.
	rect = table.getCellRect(row, column, false);
	// A null or empty value returns before the graphics tag is read, so graphics keeps the tag
	// from the previous call; the fields set above are already current.
	if (null == value || value == "") {
	    return this;
	}

	graphics = cInfo.getGraphics();
	return this;
    }

    /**
     * Checks the graphics tag first ("RBCone", then "%R"), then format. Drawn branches paint
     * straight onto g. Text branches set the text, alignment and foreground, and the final
     * super.paintComponent paints the label.
     */
    @Override
    protected void paintComponent(Graphics g) {
	String smarterFormattedValue = "";
	if (null != graphics && graphics.equals("RBCone")) { 

	    TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
	    RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
	    // A column preferring text shows the parsed number, e.g. "42" as "42.0"; an unparsable
	    // value shows blank.
	    if (rowDataTableColumn.getPreferText()){
		setOpaque(true);
		try {
		    Double cellAsDouble = Double.parseDouble(value.toString());
		    setText(cellAsDouble.toString());
		} catch (Exception e) {
		    setText("");
		}

	    } else {
		try {
		    setText("");
		    // A missing resource or unreadable image throws here and lands in the empty catch, so
		    // the cell stays unpainted.
		    BufferedImage buffCone = ImageIO.read(getClass().getClassLoader().getResource(pathToImageResource));

		    buffConeWidth = buffCone.getWidth();
		    buffConeHeight = buffCone.getHeight();

		    Double cellAsDouble = Double.parseDouble(value.toString());
		    setToolTipText(cellAsDouble.toString());
		    // With the label non-opaque, the closing super.paintComponent does not fill its
		    // background over the cone.
		    setOpaque(false);
		    Graphics2D g2 = (Graphics2D) g.create();
		    // The clone supplies width and height only; drawing starts at 0,0 because g is in the
		    // label's own coordinates.
		    Rectangle destination = (Rectangle) rect.clone();
		    Color background = new Color(208,208,255);
		    g2.setColor(background);

		    g2.fillRect(
			    0,
			    0,
			    (int) destination.getWidth(),
			    (int) destination.getHeight()
			    );

		    // Above 100 only the left part of the image is used and stretched over the whole cell;
		    // at 200 the left half of the cone fills the cell.
		    if (cellAsDouble > 100.0) { 
			// above 100 a shortened part of the cone is stretched over the whole cell
			int correction = (int) (((cellAsDouble-(double) destination.getWidth())*100.0)/destination.getWidth());
			int cWidth = correction+(int) destination.getWidth();
			// Subimage width is imageWidth*100/value; for a 400 px wide image and value 200 that
			// is 200 px.
			BufferedImage bImage = buffCone.getSubimage(0, 0, (int) (buffConeWidth/cellAsDouble*100), buffConeHeight);

			Image image = bImage.getScaledInstance((int) destination.getWidth(), (int) destination.getHeight(), Image.SCALE_SMOOTH);
			g2.drawImage(image, 0, 0, (int) destination.getWidth(), (int) destination.getHeight(), null);
		    } else if (cellAsDouble > 0.0) {
			// Up to 100 the whole image is scaled to a share of the cell; a 150 px cell at value
			// 40 gets a 60 px cone. Values at or below 0 leave only the background fill.
			int cWidth = (int) ( (destination.getWidth()*(double)cellAsDouble)/100.0);
			Image image = buffCone.getScaledInstance(cWidth, (int)destination.getHeight(), Image.SCALE_SMOOTH);
			g2.drawImage(image, 0, 0, null);
		    }// else we don't need to draw anything
		    // Disposes the copy made by create, leaving g's state untouched for the label paint.
		    g2.dispose();

		} catch (Exception e) {

		}

	    } // preferText
	} else if (null != graphics && graphics.equals("%R")) { 
	    // cell background:
	    // - white for a 50% value
	    // - red below 0%
	    // - green above 100%
	    TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
	    RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
	    // Same text fallback as the cone branch.
	    if (rowDataTableColumn.getPreferText()){
		setOpaque(true);
		try {
		    Double cellAsDouble = Double.parseDouble(value.toString());
		    setText(cellAsDouble.toString());
		} catch (Exception e) {
		    setText("");
		}
	    } else {
		try {
		    setText("");
		    setOpaque(false);
		    // Non-opaque with no background, so the label paint after the bars does not cover
		    // them.
		    setBackground(null);
		    Double cellAsDouble = Double.parseDouble(value.toString());
		    setToolTipText(cellAsDouble.toString());
		    // Bars grow out from this midpoint; a 100 px cell gives 50.
		    int midPointCellBounds = (int) (rect.getWidth()/2.0);
		    Rectangle r = (Rectangle) rect.clone();
		    g.setColor(Color.white);
		    // White base, so a value of exactly 50 and any area left over from the bar read as
		    // white.
		    g.fillRect(0, 0, getWidth(), getHeight());
		    // Values outside 0 to 100 fill the whole cell, red below and green above.
		    if (cellAsDouble < 0.0) {
			cellAsDouble = 0.0;
			g.setColor(Color.RED);
			g.fillRect(0, 0, getWidth(), getHeight());
		    } else if (cellAsDouble > 100.0) {
			cellAsDouble = 100.0;
			Color green = new Color(0x53bf2b);
			g.setColor(green);
			g.fillRect(0, 0, getWidth(), getHeight());
		    } else if (cellAsDouble < 50.0) {

			// getAlpha's result goes into the top byte and the hasalpha flag makes Color honour
			// it; value 25 gives alpha 0x99 over pure red.
			Color red = new Color(0xFF0000 | (getAlpha(cellAsDouble) << 24), true);
			g.setColor(red);
			// For a 100 px cell at 25: r.width is 25 and the fill width is 50-25=25, drawn from
			// x=25 to 50, so the red bar lengthens leftward as the value drops.
			r.width = (int) (r.getWidth()*cellAsDouble/100);
			Rectangle rFill = (Rectangle) rect.clone();
			rFill.width = (int) (rect.getWidth()/2.0 - r.getWidth());
			g.fillRect(midPointCellBounds-(int)rFill.getWidth(), 0, (int)rFill.getWidth(), (int)rFill.getHeight());
		    } else if (cellAsDouble == 50.0) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
		    } else {
			Color green = new Color(0x53bf2b | (getAlpha(cellAsDouble) << 24), true);
			g.setColor(green);
			// For a 100 px cell at 75: r.width is 75, minus 50 leaves 25, drawn from x=50 to 75.
			r.width = (int) (r.getWidth()*cellAsDouble/100);
			r.width -= (int) (rect.getWidth()/2.0);
			g.fillRect(midPointCellBounds, 0, (int)r.getWidth(), (int)r.getHeight());
		    }
		    // Paints the label (its text is empty) before makeCylinder lays the shading over the
		    // bars.
		    super.paintComponent(g);
		    makeCylinder(g);
		} catch (Exception e) {

		}
	    } // preferText
	} else if (format==Mode.Thermograph) {
	    //////////////////////////////////////////////////////
	    // Thermograph
	    //////////////////////////////////////////////////////
	    Object theObject = getObjectValue(row);
	    // The row's raw object for this column is drawn by the Thermograph into the cell
	    // rectangle; a null value draws nothing.
	    Thermograph thermograph = (Thermograph) theObject;
	    if (null != thermograph) {
		thermograph.drawRectangle(rect, g);
		// A fully transparent foreground keeps the label text from showing over the drawing.
		Color transparent = new Color(0,0,0,0);
		setForeground(transparent);
	    }
	} else if (format==Mode.RelativeTime) {
	    //////////////////////////////////////////////////////
	    // RelativeTime
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);
	    String relativeTime = "";
	    try {
		// The row value must be text like "03:15:00 PM 07/29/2010"; any parse failure shows blank.
		DateFormat df =  new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
		Date dT = df.parse(smarterFormattedValue);
		relativeTime = getRelativeTime(dT);
	    } catch (Exception e) {
		relativeTime = "";
	    }
	    setText(relativeTime);

	} else if (format==Mode.TimeOfDay) {
	    //////////////////////////////////////////////////////
	    // TimeOfDay
	    // M/d/yyyy -> 7/29/2010
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);
	    try {
		smarterFormattedValue = getStringValue(row);
		DateFormat df =  new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
		Date dT = df.parse(smarterFormattedValue);
		// Keeps only the date without leading zeros; the example above becomes "7/29/2010".
		df = new SimpleDateFormat("M/d/yyyy");
		smarterFormattedValue = df.format(dT);
	    } catch (Exception e) {
		smarterFormattedValue = "";	
	    }
	    setText(smarterFormattedValue);
	} else if (format==Mode.Exchange) {
	    //////////////////////////////////////////////////////
	    // Exchange
	    //////////////////////////////////////////////////////
	    setHorizontalAlignment(SwingConstants.LEFT);
	    String exchangeDisplayName = "";
	    if (null != value) {
		// The raw value's text is passed as both arguments of the exchange name lookup.
		exchangeDisplayName =  Environment.getInstance().getConnectionMaster().getGeneralInfoManager().getExchangeName(value.toString(), value.toString());
	    }
	    setText(exchangeDisplayName);

	} else if (format==Mode.Profit) {
	    //////////////////////////////////////////////////////
	    // Profit
	    //////////////////////////////////////////////////////
	    String valueAsString = getStringValue(row);
	    Double profit = 0.0;
	    try {
		// Positive values get a '+' and green, negative ones red (DecimalFormat supplies the
		// minus), zero white; 1234.5 becomes "+1,234.50". Unparsable text is shown as is, keeping
		// the previous foreground.
		profit = Double.parseDouble(valueAsString);
		String plusminus = "";
		if (profit > 0.0) {
		    plusminus = "+";
		    setForeground(Color.GREEN);
		} else if (profit < 0.0) {
		    setForeground(Color.RED);
		} else {
		    setForeground(Color.WHITE);
		}
		DecimalFormat formatter = new DecimalFormat("#,##0.00");
		valueAsString = plusminus+formatter.format(profit);
	    } catch (NumberFormatException e) {		    
	    }
	    setHorizontalAlignment(SwingConstants.RIGHT);
	    setText(valueAsString);	

	} else if (format==Mode.Prof) {
	    //////////////////////////////////////////////////////
	    // Prof
	    //////////////////////////////////////////////////////
	    Double profit = 0.0;
	    String valueAsString = getStringValue(row);
	    try {

		profit = Double.parseDouble(valueAsString);
		String plusminus = "";
		if (profit > 0.0) {
		    plusminus = "+";
		    setForeground(Color.GREEN);
		} else if (profit < 0.0) {
		    setForeground(Color.RED);
		} else {
		    setForeground(Color.WHITE);
		}
		// Same as Profit but with no decimals: 1234.6 becomes "+1,235".
		DecimalFormat formatter = new DecimalFormat("#,##0");
		valueAsString = plusminus+formatter.format(profit);
	    } catch (NumberFormatException e) {
	    }

	    setHorizontalAlignment(SwingConstants.RIGHT);
	    setText(valueAsString);

	} else if (format==Mode.BuySell) {
	    //////////////////////////////////////////////////////
	    // BUYSELL
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);		    
	    // Only "true" (any case) means Buy; anything else, including an empty string, shows Sell.
	    boolean isBuy = Boolean.parseBoolean(smarterFormattedValue);    

	    String buysell = "Buy";
	    if (!isBuy) buysell = "Sell";
	    setText(buysell);
	} else if (format==Mode.OnOff) {
	    //////////////////////////////////////////////////////
	    // ONOFF
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);
	    boolean enabled = true;
	    // Same parsing as BuySell: only "true" gives a green On, anything else a red Off.
	    enabled = Boolean.parseBoolean(smarterFormattedValue);    
	    String onoff = "On";
	    if (!enabled) onoff = "Off";
	    setHorizontalAlignment(SwingConstants.CENTER);
	    if (enabled) {
		setForeground(Color.GREEN);
	    } else {
		setForeground(Color.RED);
	    }
	    setText(onoff);
	} else if (format==Mode.StrategyName) {
	    //////////////////////////////////////////////////////
	    // STRATEGYNAME
	    // color Discretionary Trade
	    //////////////////////////////////////////////////////
	    String stringValue = getStringValue(row);
	    setHorizontalAlignment(SwingConstants.LEFT);
	    // Only these two exact names are coloured cyan.
	    if (stringValue.equals("Discretionary Long") || stringValue.equals("Discretionary Short")) {
		Color c = new Color(0,255,255);
		setForeground(c);
	    } else {
		setForeground(color);
	    }
	    setText(stringValue);
	} else if (format==Mode.LongShort) {
	    //////////////////////////////////////////////////////
	    // LONGSHORT
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);
	    boolean isLong = true;
	    try {
		// The row counts as Long only when its value parses as a long integer; empty, decimal or
		// other text shows a red Short.
		Long.parseLong(smarterFormattedValue);    
	    } catch (Exception e) {
		isLong = false;
	    }
	    String longshort = "Long";
	    if (!isLong) longshort = "Short";
	    if (isLong) {
		setForeground(Color.GREEN);
	    } else {
		setForeground(Color.RED);
	    }
	    setText(longshort);
	} else if (format==Mode.TextAlignRight) {
	    //////////////////////////////////////////////////////
	    // TEXTALIGNRIGHT
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);
	    setHorizontalAlignment(SwingConstants.RIGHT);
	    setText(smarterFormattedValue);
	} else if (format==Mode.TextAlignCenter) {
	    //////////////////////////////////////////////////////
	    // TEXTALIGNCENTER
	    //////////////////////////////////////////////////////
	    smarterFormattedValue = getStringValue(row);
	    setHorizontalAlignment(SwingConstants.CENTER);
	    setText(smarterFormattedValue);
	} else if (format==Mode.DateTime) {
	    //////////////////////////////////////////////////////
	    // DATETIME
	    //////////////////////////////////////////////////////
	    setHorizontalAlignment(SwingConstants.LEFT);
	    String dateString = "";
	    if (null != value) {
		dateString = value.toString();
	    }
	    // makeTimeFit decodes the server time and shortens it to the cell width.
	    smarterFormattedValue = makeTimeFit(dateString,rect.getWidth(),g);
	    setText(smarterFormattedValue);
	} else if (format==Mode.Price) {
	    //////////////////////////////////////////////////////
	    // PRICE
	    //////////////////////////////////////////////////////
	    setHorizontalAlignment(SwingConstants.RIGHT);
	    // if value.toString() is a number, plot the number
	    try {
		// Parsing only checks that the value is numeric; the shown text comes from the model row
		// below.
		Double cellAsDouble = Double.parseDouble(value.toString());
		// getPriceStringValue indexes the model directly, so the view row is converted here first.
		int rowIndex = table.convertRowIndexToModel( row);
		smarterFormattedValue = getPriceStringValue(rowIndex);
		if (tooWide(smarterFormattedValue,rect.getWidth(),g)) {
		    if (tooWide(smarterFormattedValue, rect.getWidth(), g)) {			
			smarterFormattedValue = getSmarterFormattedValue(smarterFormattedValue, cellAsDouble, rect.getWidth(), g);
		    }
		}
		setText(smarterFormattedValue);
	    } catch (Exception e) {
		setText("");
	    }
	}
	else if (format==Mode.String) {
	    //////////////////////////////////////////////////////
	    // STRING
	    //////////////////////////////////////////////////////
	    setHorizontalAlignment(SwingConstants.LEFT);

	    if (null != value) {
		setText(value.toString());
	    } else {
		setText("");
	    }
	    if (cInfo.getInternalCode().equals("D_Type")) {
	    } 
	} else if (format==Mode.N0) {
	    //////////////////////////////////////////////////////
	    // DECIMAL N0
	    //////////////////////////////////////////////////////
	    setHorizontalAlignment(SwingConstants.RIGHT);
	    try {
		// Whole numbers with grouping, e.g. 1234567 as "1,234,567"; if still too wide, a K, M or B
		// form or "..." is used.
		Double cellAsDouble = Double.parseDouble(value.toString());
		DecimalFormat formatter = new DecimalFormat("#,##0");
		smarterFormattedValue = formatter.format(cellAsDouble);
		if (tooWide(smarterFormattedValue,rect.getWidth(),g)) {
		    smarterFormattedValue = getSmarterFormattedValue(smarterFormattedValue, cellAsDouble, rect.getWidth(), g);
		}
		setText(smarterFormattedValue);
	    } catch (Exception e) {
		setText("");
	    }
	} else if (format!=Mode.N0) {
	    //////////////////////////////////////////////////////
	    // DECIMAL N1 - N7
	    //////////////////////////////////////////////////////
	    setHorizontalAlignment(SwingConstants.RIGHT);
	    try {
		Double cellAsDouble = Double.parseDouble(value.toString());
		DecimalFormat formatter;
		// N1 falls through to the one-decimal pattern.
		if (format==Mode.N2) formatter = new DecimalFormat("#,##0.00");
		else if (format==Mode.N3) formatter = new DecimalFormat("#,##0.000");
		else if (format==Mode.N4) formatter = new DecimalFormat("#,##0.0000");
		else if (format==Mode.N5) formatter = new DecimalFormat("#,##0.00000");
		else if (format==Mode.N6) formatter = new DecimalFormat("#,##0.000000");
		else if (format==Mode.N7) formatter = new DecimalFormat("#,##0.0000000");
		else formatter = new DecimalFormat("#,##0.0");
		smarterFormattedValue = formatter.format(cellAsDouble);
		// Drops one decimal place per step; N5 12345.67891 goes "12,345.67891", "12,345.6789",
		// "12,345.679", then K form. N1, N6 and N7 drop straight to rounded whole numbers on the
		// first step and N2 on the second.
		if (tooWide(smarterFormattedValue,rect.getWidth(),g)) {
		    double result_0 = cellAsDouble;
		    double result_1 = cellAsDouble;
		    if (format==Mode.N5) formatter = new DecimalFormat("#,##0.0000");
		    else if (format==Mode.N4) formatter = new DecimalFormat("#,##0.000");
		    else if (format==Mode.N3) formatter = new DecimalFormat("#,##0.00");
		    else if (format==Mode.N2) formatter = new DecimalFormat("#,##0.0");
		    else {
			formatter = new DecimalFormat("#,##0");
			result_0 = Math.round(cellAsDouble);
		    }
		    smarterFormattedValue = formatter.format(result_0);
		    if (tooWide(smarterFormattedValue,rect.getWidth(),g)) {
			if (format==Mode.N5) formatter = new DecimalFormat("#,##0.000");
			else if (format==Mode.N4) formatter = new DecimalFormat("#,##0.00");
			else if (format==Mode.N3) formatter = new DecimalFormat("#,##0.0");
			else if (format==Mode.N2) {
			    formatter = new DecimalFormat("#,##0");
			    result_1 = Math.round(cellAsDouble);
			}
			smarterFormattedValue = formatter.format(result_1);
			if (tooWide(smarterFormattedValue,rect.getWidth(),g)) {
			    // Last resort is the K, M or B abbreviation, or "...".
			    smarterFormattedValue = getSmarterFormattedValue(smarterFormattedValue,cellAsDouble,rect.getWidth(),g);			    
			}
		    }
		}
		setText(smarterFormattedValue);
	    } catch (Exception e) {
		setText("");
	    }
	}

	// Paints the text prepared by whichever branch ran.
	super.paintComponent(g);
    }



    /**
     * @param cInf
     * @return the display mode for the column
     */
    private Mode getNumberFormat(ColumnInfo cInf) {
	//////////////////////////////////////////////////////
	// Thermograph
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("thermograph")) return Mode.Thermograph;

	//////////////////////////////////////////////////////
	// RelativeTime
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("relativetime")) return Mode.RelativeTime;

	//////////////////////////////////////////////////////
	// TimeOfDay
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("tod")) return Mode.TimeOfDay;

	//////////////////////////////////////////////////////
	// EXCH
	//////////////////////////////////////////////////////
	if (cInf.getGraphics().equals("Exch")) return Mode.Exchange;

	//////////////////////////////////////////////////////
	// Profit
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("profit")) return Mode.Profit;

	//////////////////////////////////////////////////////
	// Prof
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("prof")) return Mode.Prof;

	//////////////////////////////////////////////////////
	// BUYSELL
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("buysell")) return Mode.BuySell;  

	//////////////////////////////////////////////////////
	// ONOFF
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("onoff")) return Mode.OnOff;

	//////////////////////////////////////////////////////
	// STRATEGYNAME
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("strategyname")) return Mode.StrategyName;

	//////////////////////////////////////////////////////
	// LONGSHORT
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("longshort")) return Mode.LongShort;

	//////////////////////////////////////////////////////
	// TEXTALIGNCENTER
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("textaligncenter")) return Mode.TextAlignCenter;

	//////////////////////////////////////////////////////
	// TEXTALIGNRIGHT
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("textalignright")) return Mode.TextAlignRight;  

	//////////////////////////////////////////////////////
	// DATETIME
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("t") 
		|| cInf.getInternalCode().equals("D_Time")) 
	    return Mode.DateTime;

	//////////////////////////////////////////////////////
	// PRICE
	//////////////////////////////////////////////////////
	if (cInf.getFormat().equals("p")) return Mode.Price;

	//////////////////////////////////////////////////////
	// DECIMAL N0 - N7
	//////////////////////////////////////////////////////
	String number = cInf.getFormat();
	// A numeric format gives decimal places clamped to 0..7: "3" gives N3, "12" gives N7, "-1"
	// gives N0. Non-numeric text gives String. The named formats checked above win first.
	try {
	    Integer digits = Integer.parseInt(number);
	    if (digits > 7) {
		digits = 7;
	    } else if (digits < 0) {
		digits = 0;
	    }
	    switch (digits) {
	    case 0: return Mode.N0;
	    case 1: return Mode.N1;
	    case 2: return Mode.N2;
	    case 3: return Mode.N3;
	    case 4: return Mode.N4;
	    case 5: return Mode.N5;
	    case 6: return Mode.N6;
	    default: return Mode.N7;
	    }
	} catch (NumberFormatException e) {
	    return Mode.String;
	}
    }


    /**
     * Overlays a top-to-bottom gradient across the whole label. Gray at alpha 145 at the top fades
     * to clear by 25% of the height. The gradient stays clear to 30%, then darkens to black at
     * alpha 145 at the bottom. In a 20 px cell the gray covers the top 5 px and the black builds
     * over the last 14.
     */
    private void makeCylinder(Graphics g) {
	// Paint a vertical gradient for the cylinder look:
	// gray at the top, fading to transparent, then darkening to black at the bottom.
	// Opacity of the black and gray is 57%.

	int alpha = 145;
	Color c0 = new Color(75, 75, 75, alpha);
	Color c1 = new Color(255, 255, 255, 0);
	Color c2 = new Color(255, 255, 255, 0);
	Color c3 = new Color(0, 0, 0, 0);
	Color c4 = new Color(0, 0, 0, alpha);

	Point2D start = new Point2D.Float(0, 0);
	Point2D end = new Point2D.Float(0f, (float)getHeight());
	// LinearGradientPaint requires strictly increasing fractions, so the two clear stops at 30%
	// are kept apart by 0.30001.
	float[] dist = {0.0f, 0.25f, 0.3f, 0.30001f, 1.0f};
	Color[] colors = {c0, c1, c2, c3, c4};
	LinearGradientPaint p = new LinearGradientPaint(start, end, dist, colors);
	Graphics2D g2 = (Graphics2D) g.create();
	g2.setPaint(p);
	g2.fillRect(0, 0, getWidth(), getHeight());
	g2.dispose();
    }

    /**
     * Opacity grows in steps of 0x33 per 10-point band away from 50, so bars near the ends look
     * strongest. For example 5 gives 0xff, 45 gives 0x33, 85 gives 0xcc, and exactly 50 stays 0.
     */
    private int getAlpha(double cell) {
	int a = 0x00;

	if (cell < 50) {
	    if (cell < 10) {
		a = 0xff;
	    } else if (cell < 20) {
		a = 0xcc;
	    } else if (cell < 30) {
		a = 0x99;
	    } else if (cell < 40) {
		a = 0x66;
	    } else { // cell < 50
		a = 0x33;
	    }
	} else if (cell > 50) {
	    if (cell < 60) {
		a = 0x33;
	    } else if (cell < 70) {
		a = 0x66;
	    } else if (cell < 80) {
		a = 0x99;
	    } else if (cell < 90) {
		a = 0xcc;
	    } else {
		a = 0xff;
	    }
	}
	return a;
    }

    // whether the string painted in the table font is wider than the given width
    private boolean tooWide(String num,double rectWidth,Graphics g) {
	// Measures with the stored table font rather than g's current font, matching the font the
	// label paints with.
	FontMetrics fm = g.getFontMetrics(font);	
	int sLength = fm.stringWidth(num);
	return (sLength > rectWidth);
    }
    /**
     * Shortens a number that does not fit the cell to a K, M or B abbreviation,
     * or to "..." if it still does not fit.
     * @param smarterFormattedValue
     * @param cellAsDouble
     * @param cellBoundsWidth
     * @param g
     * @return smarterFormattedValue
     */
    private String getSmarterFormattedValue(String smarterFormattedValue,double cellAsDouble,double cellBoundsWidth, Graphics g) {

	// Values under 1000, negatives included, become "..." since there is no unit to shorten to.
	// Larger ones are divided into K, M or B: 2,345,678 becomes adjust(2.345678, 'M').
	if (cellAsDouble < 1000.0) {
	    smarterFormattedValue = "...";
	} else if (cellAsDouble < 1000000.0) {
	    smarterFormattedValue = adjust(cellAsDouble/1000.0,'K',cellBoundsWidth,g);
	} else if (cellAsDouble < 1000000000.0) {
	    smarterFormattedValue = adjust(cellAsDouble/1000000.0,'M',cellBoundsWidth,g);
	} else {
	    smarterFormattedValue = adjust(cellAsDouble/1000000000.0,'B',cellBoundsWidth,g);
	}

	return smarterFormattedValue;
    }

    /**
     * Tries two, one and zero decimals, keeping the first that fits, then "..."; 2.345678 with 'M'
     * gives "2.35M", "2.3M", "2M".
     */
    private  String adjust(double adjusted,char symbol,double clientWidth,Graphics g) {
	String result;
	result = String.format("%,.2f",adjusted) + symbol;
	if (tooWide(result, clientWidth,g)) {
	    result = String.format("%,.1f",adjusted) + symbol;
	}
	if (tooWide(result, clientWidth,g)) {
	    result = String.format("%,.0f",adjusted) + symbol;
	}
	if (tooWide(result, clientWidth,g)) {
	    result = "...";
	}
	return result;
    }

    /**
     * makeTimeFit takes a server time string and shortens its display form
     * step by step until it fits in the given width
     * @param d
     * @param clientWidth
     * @param g
     * @return String s
     */
    private String makeTimeFit(String d, double clientWidth,Graphics g) {
	// Formats the decoded time as "hh:mm:ss a MM/dd/yyyy", strips leading zeros from hour, month
	// and day, then tries shorter forms until one fits. "03:05:09 PM 07/04/2010" goes "3:05:09 PM
	// 7/4/2010", "…7/4/10", "3:05:09 PM 7/4", "3:05:09 PM", "3:05:09", "3:05", "...". Any failure,
	// e.g. too few parts after splitting, returns blank.
	String dString = "";			
	SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");		
	Date dataDate ;
	try {
	    dataDate = (ServerFormats.decodeServerTime( d));
	    dString = df.format(dataDate);
	    String s = stripZeroFromDateTime(dString);

	    // Splitting on spaces yields time, AM/PM marker and date in that order.
	    String[] parts = s.split(" ");
	    String timePortion = parts[0];
	    timePortion = stripZeroFromDateTime(timePortion);
	    String DatePortion = parts[2];
	    String AMPM = parts[1];

	    String[] hrMinSec = timePortion.split(":");

	    String[] dateParts = DatePortion.split("/");

	    String month = dateParts[0];
	    month = stripZeroFromDateTime(month);
	    String day = dateParts[1];
	    day = stripZeroFromDateTime(day);
	    String year = dateParts[2];
	    String abbreviatedYear = year.substring(2);
	    s = timePortion+ " " + AMPM + " " + month + "/" + day +"/"+year;
	    if (tooWide(s,clientWidth,g)) {
		s = timePortion+ " " + AMPM + " " + month + "/" + day +"/"+abbreviatedYear;
	    }
	    if (tooWide(s,clientWidth,g)) {
		s = timePortion+ " " + AMPM + " " + month + "/" + day;
	    }
	    if (tooWide(s,clientWidth,g)) {
		s = timePortion+ " " + AMPM;
	    }
	    if (tooWide(s,clientWidth,g)) {
		s = timePortion+ "   ";
	    }
	    if (tooWide(s,clientWidth,g)) {
		s = hrMinSec[0]+ ":" + hrMinSec[1];
	    }
	    if (tooWide(s,clientWidth,g)) {
		s = "...";
	    }

	    return s;
	} catch (Exception e) {
	    return "";
	}

    }

    /**
     * Removes a leading zero from a String longer than one character
     * @param piece
     * @return piece
     */
    private String stripZeroFromDateTime(String piece) {
	// A single character is kept whole so "0" stays "0"; at most one leading zero is removed, so
	// "00" becomes "0".
	if (piece.length()==1) return piece;
	if (piece.startsWith("0")) {
	    return piece.substring(1);
	}
	return piece;
    }

    /**
     * Describes the given date relative to the current time,
     * e.g. "5 min ago" or "in 2 hours".
     *
     * @param dt
     * @return
     */

    private String getRelativeTime(Date dt) {
	// Current date as Date
	Date current = Calendar.getInstance().getTime();

	// Get the difference in seconds
	long delta = (current.getTime() - dt.getTime()) / 1000;

	// All units are in seconds; a month is taken as 30 days.
	int SECOND = 1;
	int MINUTE = 60 * SECOND;
	int HOUR = 60 * MINUTE;
	int DAY = 24 * HOUR;
	int MONTH = 30 * DAY;

	// Future times: delta is made positive and ts holds the same seconds for the wording. 90 s
	// ahead gives "in a min", 3 hours "in 3 hours", and 40 days "in one month".
	if (delta < 0) {
	    delta = Math.abs(delta);
	    long ts = (dt.getTime() - current.getTime()) / 1000;

	    if (delta < 1 * MINUTE) {
		return ts == 1 ? "in one sec" : "in " + ts + " sec from now";
	    }
	    if (delta < 2 * MINUTE) {
		return "in a min";
	    }
	    if (delta < 45 * MINUTE) {
		return "in " + (int) Math.round(ts / 60d) + " min";
	    }
	    if (delta < 100 * MINUTE) {
		return "in an hour";
	    }
	    if (delta < 24 * HOUR) {
		return "in " + (int) Math.round(ts / 3600d) + " hours";
	    }
	    if (delta < 48 * HOUR) {
		return "tomorrow";
	    }
	    if (delta < 30 * DAY) {
		return "in " + (int) Math.round(ts / 86400d) + " days from now";
	    }
	    if (delta < 12 * MONTH) {
		int months = (int) Math.floor(ts / 86400d / 30d);
		return months <= 1 ? "in one month" : "in " + months
		+ " months";
	    } else {
		int years = (int) Math.floor(ts / 86400d / 365d);
		return years <= 1 ? "in one year" : "in " + years + " years";
	    }
	}
	// Past times use the same bands, except "an hour ago" lasts to 120 minutes; 600 s gives "10
	// min ago", 30 hours "yesterday".
	if (delta < 1 * MINUTE) {
	    return delta == 1 ? "one sec ago" : delta + " sec ago";
	}
	if (delta < 2 * MINUTE) {
	    return "a min ago";
	}
	if (delta < 45 * MINUTE) {
	    return (int) Math.round(delta / 60d) + " min ago";
	}
	if (delta < 120 * MINUTE) {
	    return "an hour ago";
	}
	if (delta < 24 * HOUR) {
	    return (int) Math.round(delta / 3600d) + " hours ago";
	}
	if (delta < 48 * HOUR) {
	    return "yesterday";
	}
	if (delta < 30 * DAY) {
	    return (int) Math.round(delta / 86400d) + " days ago";
	}
	// Months use floor of days/30, years floor of days/365, so 59 days still reads "one month
	// ago".
	if (delta < 12 * MONTH) {
	    int months = (int) Math.floor(delta / 86400d / 30d);
	    return months <= 1 ? "one month ago" : months + " months ago";
	} else {
	    int years = (int) Math.floor(delta / 86400d / 365d);
	    return years <= 1 ? "one year ago" : years + " years ago";
	}
    }

    /**
     * Returns the row's raw object for this column, or null when the row has no entry under the
     * wire name; the view row is converted to a model index first.
     */
    private Object getObjectValue(int rowIndex) {
	rowIndex = table.convertRowIndexToModel(rowIndex);
	TableModel tm = table.getModel();
	RowDataTableModel rModel = (RowDataTableModel)tm;
	if (rowIndex > rModel.getRowCount()) return "";
	RowData rowData = rModel.getRow(rowIndex);
	// containsKey separates an absent key, which returns null, from a key that is present.
	if (rowData.getData().containsKey(wirename)) {
	    return rowData.getData().get(wirename);
	} else {
	    return null;
	}
    }

    /**
     * Like getObjectValue but reads the text form through getAsString; a null row gives an empty
     * string.
     */
    private String getStringValue(int rowIndex) {
	rowIndex = table.convertRowIndexToModel(rowIndex);
	TableModel tm = table.getModel();
	RowDataTableModel rModel = (RowDataTableModel)tm;
	if (rowIndex > rModel.getRowCount()) return "";
	RowData rowData = rModel.getRow(rowIndex);
	if (null == rowData) return "";
	return rowData .getAsString(wirename);
    }

    /**
     * Expects a model index already, as converted by the caller. The row's "four_digits" flag "1"
     * picks four decimals, otherwise two, with no grouping: 1.23456 shows as "1.2346" or "1.23".
     * Text that does not parse as a double gives blank.
     */
    private String getPriceStringValue(int rowIndex) {
	TableModel tm = table.getModel();
	RowDataTableModel rModel = (RowDataTableModel)tm;
	if (rowIndex > rModel.getRowCount()) return "";
	RowData rowData = rModel.getRow(rowIndex);
	if (null == rowData) return "";
	String cellData = rowData.getAsString(wirename);
	Double cellAsDouble = ServerFormats.tryParseDouble(cellData);
	if (null == cellAsDouble) return "";
	String pattern;
	if (rowData.getAsString("four_digits").equals("1")) {	   		  
	    pattern = "0.0000";
	} else {
	    pattern = "0.00";
	}
	DecimalFormat formatter = new DecimalFormat(pattern);
	return formatter.format(cellAsDouble);

    }
}
