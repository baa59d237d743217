package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.View;

import org.apache.log4j.Logger;

/**
 * This table header rendering class is used for rendering the column header
 * cells. When the text is too wide for the column it is abbreviated. When the
 * abbreviated text still wraps to a second row, the font size is reduced.
 * Font reduction has a limit to prevent the font size from becoming too small
 * to read.
 * <p>
 * Frozen columns are displayed in a different color than non-frozen columns.
 * </p>
 * <p>
 * When isSorting is true an indicator arrow is put in front of the
 * descriptive text of the cell header; sortDescending determines if the arrow
 * points down (true) or up (false).
 * </p>
 * 
 */
public class TextHeader extends JTextArea implements
		TableCellRenderer, ISortIndicator {

	private static final Logger logger = Logger.getLogger(TextHeader.class
			.getName());
	/**
	 * Not a constant despite its name. setIconFrozenColor replaces it, and the new color applies
	 * from the next render.
	 */
	private Color TEXT_FROZEN = new Color(74, 135, 186);
	/**
	 * Captured once at construction so a header that is no longer frozen can return to its normal
	 * color. The same component is reused across renders.
	 */
	private final Color unfrozenForeground;
	private boolean isFrozen = false;

	public boolean getIsFrozen() {
		return isFrozen;
	}

	public void setIsFrozen(boolean isFrozen) {
		this.isFrozen = isFrozen;
	}

	public void setIconFrozenColor(Color color) {
		TEXT_FROZEN = color;
	}

	public Color getIconFrozenColor() {
		return TEXT_FROZEN;
	}

	private boolean isSorting = false;

	/**
	 * @return True if the header shows a sort indicator for the column.
	 */
	public boolean getIsSorting() {
		return isSorting;
	}

	/**
	 * Show or hide the sort indicator on the column.
	 * 
	 * @param value
	 *            True to show the sort indicator.
	 */
	public void setIsSorting(boolean value) {
		isSorting = value;
	}

	private boolean sortDescending = true;

	/**
	 * Returns the direction of the sort for the indicator arrow that is prefixed
	 * to the column descriptive text. A value of true indicate the arrow will
	 * point down and descending. false indicates the arrow will point up
	 * indicating ascending sort.
	 * 
	 * @return True the indicator arrow will point down when sorting is enabled;
	 *         false indicator arrow will point up.
	 */
	public boolean getSortDescending() {
		return sortDescending;
	}

	/**
	 * Set the sort direction and the indicator arrow direction in the column.
	 * 
	 * @param value
	 *            True for descending sort and a down arrow; false for ascending
	 *            sort and an up arrow.
	 */
	public void setSortDescending(boolean value) {
		sortDescending = value;
	}

	/**
	 * This map contains abbreviations that are used to fit the descriptive text
	 * in the column header.
	 */
	private HashMap<String, String> abbreviations = loadAbbreviations();

	/**
	 * This contains the reference to table that this component is rendering its
	 * own header.
	 */
	private JTable table;

	/**
	 * This is the value to be paint in this cell.
	 */
	private Object value;

	/**
	 * This indicate if the cell is to be rendered in a selected state.
	 */
	private boolean isSelected;

	/**
	 * This indicate if the cell currently has focus.
	 */
	private boolean hasFocus;

	/**
	 * This contains the absolute row where this header is being rendered.
	 */
	private int row;

	/**
	 * This contains the absolute position in the table of the column whose
	 * header is being rendered.
	 */
	private int column;

	/**
	 * Create a tableheader object that will be used to render the table header
	 * cells. This will properly set up the tool tip to display the long
	 * description of the associated column.
	 * 
	 * @param columnInfo
	 *            The column definition information for the column that is to be
	 *            rendered by this component.
	 * @param isFrozen
	 *            Indicate if this column should be drawn so the user knows the
	 *            column is frozen.
	 * @see ColumnInfo
	 */
	public TextHeader(ColumnInfo columnInfo, boolean isFrozen) {
		setToolTipText(columnInfo.longDescription());
		this.isFrozen = isFrozen;
		unfrozenForeground = getForeground();
	}

	/**
	 * This is used to render the component that contains the contents and sort
	 * information.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// One instance serves every render, so the arguments are kept in fields for doSizing to
		// read.
		super.setWrapStyleWord(true);
		super.setLineWrap(true);
		super.setAlignmentY(CENTER_ALIGNMENT);

		this.table = table;
		this.value = value;
		this.isSelected = isSelected;
		this.hasFocus = hasFocus;
		this.row = row;
		this.column = column;

		doSizing();

		return this;
	}

	/**
	 * This rendering includes two principal parts: 1) sizing of header cells
	 * including wrapping and abbreviation. 2) display of sort indicator in
	 * descriptive text.
	 */
	private void doSizing() {
		int columnWidth = table.getColumnModel().getColumn(column).getWidth();

		// With a null value, the text from the previous render is kept.
		if (null != value) {
			setText(value.toString());
		}

		if (isFrozen) {
			setForeground(TEXT_FROZEN);
		} else {
			setForeground(unfrozenForeground);
		}

		/*
		 * Use the table's custom font if one is set, otherwise the table's
		 * regular font.
		 */
		RowDataTable rowDataTable = (RowDataTable) table;
		// The cast above means this header works only on a RowDataTable; any other table throws
		// ClassCastException. A non-null getTheFont overrides the table font.
		Font newFont = rowDataTable.getTheFont();
		Font startingFont = rowDataTable.getFont();
		if (newFont != null) {
			startingFont = newFont;
			this.setFont(startingFont);
		}

		// Prepend sort indicators for sorted columns
		if (isSorting) {
			String sortCharacter = "\u25bc ";
			if (!sortDescending) {
				sortCharacter = "\u25b2 ";
			}
			// Prevents a second arrow when the text already carries one, as happens when a null
			// value left the previous text in place.
			if (!getText().startsWith(sortCharacter)) {
				setText(sortCharacter + getText());
			}
		}

		// Wrapping is measured on the full text first, and measured again only after abbreviation.
		int wrappedLines = getWrappedLines(this);
		boolean isWrapping = wrappedLines > 1;
		boolean isAbbreviated = false;

		// The 1.1 factor keeps a 10% margin: text 100 pixels wide counts as too wide for a
		// 105-pixel column.
		if (tooWide(getText(), startingFont, columnWidth)) {
			setText(getAbbreviatedString(getText()));
			isAbbreviated = true;
			wrappedLines = getWrappedLines(this);
			isWrapping = wrappedLines > 1;
		}

		// The font shrinks only when abbreviation still leaves the text on more than one line.
		// Otherwise the starting font is set again, undoing a smaller font left from an earlier
		// render.
		if (isWrapping && (isAbbreviated)) {
			setFont(getFontForHeader(getText(), startingFont, columnWidth, 2));
		} else {
			setFont(startingFont);
		}

		int currentHeaderHeight = this.getPreferredSize().height;

		try {
			// Adds two pixels of padding per line. For a font 14 pixels high, a single row is 16,
			// raised to the 20 minimum; a double row is 32, with no minimum.
			int fontHeight = this.getFontMetrics(this.getFont()).getHeight() + 2;
			int singleRowHeight = fontHeight;

			if (singleRowHeight < 20) {
				// Minimum height of a single-row header.
				singleRowHeight = 20;
			}

			if (isWrapping) {
				int doubleRowHeight = (fontHeight * 2);
				Dimension preferredSize = new Dimension(columnWidth,doubleRowHeight);
				if (currentHeaderHeight != doubleRowHeight) {
					setPreferredSize(preferredSize);
				}
			} else {
				Dimension preferredSize = new Dimension(columnWidth,singleRowHeight);
				if (currentHeaderHeight != singleRowHeight) {
					setPreferredSize(preferredSize);
				}
			}
		} catch (Throwable e) {
			logger.warn("Exception setting rowheight for header: " + getText()
					+ ", row: " + row + ", column: " + column, e);
		}
	}

	private boolean tooWide(String value, Font defaultFont, int maxWidth) {
		double textWidth = 1.1 * this.getFontMetrics(defaultFont).stringWidth(
				value);
		return (textWidth > maxWidth);
	}

	/**
	 * Lowers the size one point at a time until the estimated width fits, stopping at 8 points, so
	 * a font starting above 8 never comes back below 8. The first estimate uses 1.8 and later ones
	 * use 1.5. stringWidth is an int, so the division truncates first: 201 pixels on 2 lines gives
	 * 100 * 1.8 = 180.
	 */
	private Font getFontForHeader(String value, Font defaultFont, int maxWidth,
			int wrappedLines) {
		Font font = new Font(defaultFont.getName(), defaultFont.getStyle(),
				defaultFont.getSize());
		double textWidth = this.getFontMetrics(font).stringWidth(value)
				/ wrappedLines * 1.8;

		while (font.getSize() > 8) {
			if (textWidth < maxWidth) {
				return font;
			}
			font = new Font(font.getName(), font.getStyle(), font.getSize() - 1);
			textWidth = this.getFontMetrics(font).stringWidth(value)
					/ wrappedLines * 1.5;
		}
		return font;
	}

	/**
	 * Takes the preferred height of the first child view and divides it by one line height,
	 * truncating: 50 pixels with 16-pixel lines gives 3.
	 */
	public static int getWrappedLines(JTextArea component) {
		View view = component.getUI().getRootView(component).getView(0);
		int preferredHeight = (int) view.getPreferredSpan(View.Y_AXIS);
		int lineHeight = component.getFontMetrics(component.getFont())
				.getHeight();
		return preferredHeight / lineHeight;
	}

	private String getAbbreviatedString(String value) {
		if (null == abbreviations) {
			return value;
		}

		// Keys are regular expressions and values are replacement strings. Entries run in
		// insertion order, so a longer pattern such as "Shares" is added before "Share".
		for (Map.Entry<String, String> entry : abbreviations.entrySet()) {
			String pattern = entry.getKey();
			String replacement = entry.getValue();
			Matcher matcher = Pattern.compile(pattern).matcher(value);
			// Calling find first avoids building a new string when nothing matches.
			if (matcher.find()) {
				try {
					value = matcher.replaceAll(replacement);
				} catch (Exception e) {
					logger.warn("Got exception in getAbbreviatedString: " + e);
				}
			}
		}
		return value;
	}

	protected void paintComponent(Graphics g) {
		// Sets a 2-pixel empty border again before every paint.
		super.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		super.paintComponent(g);
	}

	private HashMap<String, String> loadAbbreviations() {
		HashMap<String, String> toReturn = new LinkedHashMap<String, String>();

		// Parentheses are escaped because keys are regular expressions.
		toReturn.put("\\(Dollars/Share x Shares/Day\\)", "");
		toReturn.put("Change", "Chg");
		toReturn.put("[mM]inute", "Min");
		toReturn.put("Volume", "Vol");
		toReturn.put("Range", "Rng");
		toReturn.put(" from ", " ");
		toReturn.put(" the ", " ");
		toReturn.put(" in ", " ");
		toReturn.put("Open", "Opn");
		toReturn.put("\\(Shares\\)", "");
		toReturn.put("Shares", "Shr");
		toReturn.put("Share", "Shr");
		toReturn.put("Average", "Avg");
		// A bare $ in a replacement string starts a group reference, so the dollar sign is
		// escaped.
		toReturn.put("Dollars", "\\$");
		toReturn.put("Dollar", "\\$");
		toReturn.put("Relative", "Rel");
		toReturn.put("Pennies", "Cents");
		toReturn.put("Market", "Mkt");
		toReturn.put("Distance", "Dist");
		toReturn.put("Number", "Num");
		toReturn.put("Prints/Day", "/Day");
		toReturn.put("Daily", "");
		toReturn.put("\\(0-100\\)", "");
		toReturn.put("\\(Ratio\\)", "");
		toReturn.put("Ratio", " ");
		toReturn.put("Yesterday", "Yest");
		toReturn.put("Activity", "Actvty");
		toReturn.put("\\(Mentions/Day\\)", "");
		toReturn.put("Yearly", "Yrly");
		toReturn.put("Standard", "Std");
		toReturn.put("Deviation", "Dev");
		toReturn.put("Position", "Pos");
		toReturn.put("Consecutive", "Consec");
		toReturn.put("Candles", "Cndls");
		toReturn.put("Previous", "Prev");
		toReturn.put("Year", "Yr");
		toReturn.put("January", "Jan");
		toReturn.put("Since", " ");
		toReturn.put("Bollinger", "Bol");
		toReturn.put("Bands", "Bnd");
		toReturn.put("Contraction", "Cntrctn");
		toReturn.put("Regression", "Reg");
		toReturn.put("Divergence", "Div");
		toReturn.put("Dividend", "Dvnd");
		toReturn.put("Directional", "Dir");
		toReturn.put("Index", "Idx");
		toReturn.put("Indicator", "Indctr");
		toReturn.put("Period", "Per");
		toReturn.put("Consolidation", "Consol");
		toReturn.put("Days", "Dys");
		toReturn.put("Outstanding", "Out");
		toReturn.put("Cover", "Cvr");
		toReturn.put("Short", "Shrt");
		toReturn.put("Float", "Flt");
		toReturn.put("Insiders", "Insdr");
		toReturn.put("Institutions", "Inst");
		toReturn.put("Income", "Inc");
		toReturn.put("Debt", "Dbt");
		toReturn.put("Revenue", "Rev");
		toReturn.put("Quarterly", "Qtrly");
		toReturn.put("Growth", "Grwth");
		toReturn.put("Enterprise", "Entprse");
		toReturn.put("Value", "Val");
		toReturn.put("Estimated", "Est");
		toReturn.put("Earnings", "Earn");
		toReturn.put("Sector", "Sec");
		toReturn.put("Industry", "Ind");
		toReturn.put("Group", "Grp");
		toReturn.put("Company Name", "Co Name");
		toReturn.put("Exchange", "Exch");
		toReturn.put("Description", "Desc");
		toReturn.put("Quality", "Qual");
		toReturn.put("Symbol", "Sym");
		toReturn.put("Profit Factor", "PF");
		toReturn.put("Profit", "Pft");
		toReturn.put("Trades", "Trds");
		toReturn.put("Simulated", "Sim");
		toReturn.put("Stop", "Stp");
		toReturn.put("Target", "Tgt");
		toReturn.put("Signal", "Sig");
		toReturn.put("Last", "Lst");
		toReturn.put("Performance", "Perf");
		toReturn.put("Selected", "Sel");
		toReturn.put("Route", "Rte");
		toReturn.put("Offset", "Off");
		toReturn.put("Trailing", "Trl");
		toReturn.put("Total", "Tot");
		toReturn.put("Strategy", "Strat");
		toReturn.put("Status", "Stat");
		toReturn.put("Duration", "Dur");
		toReturn.put("Good After Time", "GAT");
		toReturn.put("Good Until Time", "GUT");
		toReturn.put("After", "Aft");
		toReturn.put("Reference", "Ref");
		toReturn.put("Quantity", "Qty");
		toReturn.put("Account", "Acct");
		toReturn.put("Limit", "Lmt");
		toReturn.put("Cancel", "Canc");
		toReturn.put("Error", "Err");
		toReturn.put("Instrument", "Inst");

		return toReturn;
	}
}
