/*
 * A Swing panel that merges alert rows from a list of strategy subscriptions into one
 * RowDataTable, either live or as a history replay over a chosen time frame. Each DataWatcher owns
 * one strategy config and its streaming or history feed; its callbacks move onto the Swing thread,
 * drop results from feeds it no longer owns, and tag each row with the watcher so the renderer can
 * use that strategy's colors. Live rows pass an optional speed queue drained by a Swing Timer,
 * then an optional per strategy and symbol repeat filter, and the table is trimmed to 1000 rows.
 * History rows are shown batch by batch and, once as many watchers as were started report
 * completion, replaced by one list ordered by descending ID. The context menu drives
 * configuration, and SaveLayout and restore round-trip the settings through XML.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.ColumnListState;
import com.meldevik.util.JMenuWithCheck;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableColumnState;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.SaveGridContent;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Acts as the table's RowDataTable.Customizer through prepareRenderer, and as an ISaveLayout
 * through SaveLayout and WindowType.
 */
@SuppressWarnings("serial")
public class MultiStrategy extends javax.swing.JPanel implements RowDataTable.Customizer, ISaveLayout {
	/**
	 * When true, streamingAlertsData also accepts rows whose HISTORICAL value is "1"; when false
	 * those rows are dropped.
	 */
	boolean debugAllowHistory = false;

	/**
	 * Handed to the Columns dialog as extra choices; the constructor adds the strategy name field
	 * as its only entry.
	 */
	private List<ConfigWindowManager.IDisplayColumn> extraColumns = new ArrayList<ConfigWindowManager.IDisplayColumn>();

	/**
	 * Saved column position mapped to saved column state, filled by restore and read by
	 * applyListState; being a TreeMap, it iterates in ascending position.
	 */
	private java.util.TreeMap<Integer, RowDataTableColumnState> columnStates = new TreeMap<Integer, RowDataTableColumnState>();

	/**
	 * Display-only field offered in the Columns dialog so the user can pick the strategy name
	 * column.
	 */
	ConfigWindowManager.DisplayOnlyField strategyName = new ConfigWindowManager.DisplayOnlyField("StrategyName", "Strategy Name");

	private final ConnectionMaster _connectionMaster;
	/**
	 * When true, refreshColumns forces a text header on every column and records each column's own
	 * setting in originallyIcon so turning it off restores it.
	 */
	private boolean textHeaders = true;
	/**
	 * Column list most recently delivered by a feed; installNewColumns replaces it only when
	 * ColumnInfo.equal reports a difference.
	 */
	private List<ColumnInfo> _columns = new ArrayList<ColumnInfo>();
	/**
	 * Rebuilt on each refreshColumns: every shown column followed by the strategy name column.
	 */
	private final List<ColumnInfo> allColumns = new ArrayList<ColumnInfo>();

	private final RowDataTableModel tableModel = new RowDataTableModel();
	public final MultiStrategyConfiguration multiStrategyConfiguration = new MultiStrategyConfiguration();

	/**
	 * Marker before each numbered entry in a columns config, as in "&show0=Price&show1=TV";
	 * addDefaultColumns counts entries by splitting on it.
	 */
	private static final String COLUMNS_NUMBERSSPLIT_ON = "&show";
	/**
	 * Cap on strategies applied by restore, by setConfiguration and by the popup's "(New
	 * Strategy)" entry, which is disabled once the list reaches it.
	 */
	private static final int MAX_STRATEGIES = 10;
	/**
	 * Synthetic column built in the constructor; refreshColumns shows it first, with its own
	 * renderer, when the columns config names StrategyName.
	 */
	private final ColumnInfo _strategyNameColumnInfo;
	private final JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * The one popup shared by the scroll pane and the table; it is also handed to the window
	 * master's popup listeners.
	 */
	JPopupMenu getPopup() {
		return popupMenu;
	}

	/**
	 * The dialogs' owner is the frame that holds this panel, known once the panel is added.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		java.awt.Component root = javax.swing.SwingUtilities.getRoot(this);
		// A root that is not a JFrame leaves parentFrame null, and the dialogs opened afterwards
		// get null as their owner.
		parentFrame = (root instanceof JFrame) ? (JFrame) root : null;
	}
	/**
	 * Set in the constructor and again by addNotify; every dialog the panel opens receives the
	 * value current at that moment.
	 */
	private JFrame parentFrame;
	private javax.swing.JPanel pnlMultiStratFooter;

	private final JMenu strategiesMenu = new JMenu("Strategies");
	JMenu historyMenu = new JMenu("History");
	private final JMenuItem settingsToolStripMenuItem = new JMenuItem("Options...");
	/**
	 * Starts selected; unchecking it starts a history request with no start or end time, and
	 * checking it returns every watcher to streaming.
	 */
	private final JCheckBoxMenuItem realTimeMenuItem = new JCheckBoxMenuItem("Real Time", true);
	private final JMenuItem timeFrameMenuItem = new JMenuItem("Time Frame...");

	private final JMenuItem clearMenuItem = new JMenuItem("Clear");
	private final JMenuItem deleteAllMenuItem = new JMenuItem("Delete All...");
	private final JMenuItem columnsMenuItem = new JMenuItem("Columns...");
	private final JMenuItem windowNameMenuItem = new JMenuItem("Window Name...");
	private final JCheckBoxMenuItem textHeadersCheckBox = new JCheckBoxMenuItem("Text Headers");
	/**
	 * Clicking it opens the NoRepeat dialog; afterwards the dialog's listener sets its selection
	 * to match inNoRepeatMode.
	 */
	private final JCheckBoxMenuItem dontRepeatForCheckBox = new JCheckBoxMenuItem("Don't Repeat For...");
	/**
	 * Selected means the clicked column is told not to prefer text; it is enabled only for columns
	 * whose graphics code is %R or RBCone.
	 */
	private final JMenuItem graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");

	private final JMenu saveMenu = new JMenu("Save...");
	private final JMenuItem saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
	private final JMenuItem saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
	/**
	 * File name returned by the last save-contents dialog; it becomes the next suggested name.
	 */
	private String fileNameSavedContents;

	/**
	 * Holds the preferText value of the column last switched with Graphical Indicator, and
	 * refreshColumns applies it to every column it adds.
	 */
	private boolean isGraphicalMode;
	/**
	 * Captured from the table before the Columns dialog opens, then passed over the incoming
	 * column list by refreshColumns.
	 */
	private final ColumnListState columnListState = new ColumnListState();

	/**
	 * Watcher whose Configure dialog was opened most recently, or null when the dialog is for a
	 * new strategy.
	 */
	private DataWatcher currentDataWatcher = null;
	private ActionListener strategyColorsListener;
	/**
	 * One time-frame dialog shared by the popup's Time Frame item and every history combo;
	 * getReturnStatus 1 means run.
	 */
	private final HistoryTimeFrame timeframe;
	/**
	 * Name typed by the user; an empty value makes refreshWindowName fall back to the default
	 * title.
	 */
	private String baseWindowName = "";
	/**
	 * Title last sent to the window master, so refreshWindowName sends only changes.
	 */
	private String lastWindowName = "";
	/**
	 * Every combo made by getHistoryCombobox; the popup listeners drive the first one, which must
	 * exist before those items are used.
	 */
	ArrayList cBoxes = new ArrayList();
	/**
	 * Set by the Time Frame popup item just before it selects "Time Frame" in the combo, so the
	 * combo listener consumes it and returns instead of opening the dialog a second time.
	 */
	private boolean usedContextMenuHistoryTimeFrame = false;

	private final int COMBO_WIDTH = 120;
	private final int COMBO_HEIGHT = 26;
	private final JMenu speedMenu = new JMenu("Speed");
	private final JCheckBoxMenuItem slowestToolStripMenuItem = new JCheckBoxMenuItem("Slowest");
	private final JCheckBoxMenuItem slowToolStripMenuItem = new JCheckBoxMenuItem("Slow");
	private final JCheckBoxMenuItem normalToolStripMenuItem = new JCheckBoxMenuItem("Normal");
	private final JCheckBoxMenuItem fastToolStripMenuItem = new JCheckBoxMenuItem("Fast");
	private final JCheckBoxMenuItem fasterToolStripMenuItem = new JCheckBoxMenuItem("Faster");
	private final JCheckBoxMenuItem fastestToolStripMenuItem = new JCheckBoxMenuItem("Fastest");

	/**
	 * The six speed items, iterated by mutualExcludeItems to keep exactly one checked.
	 */
	private final ArrayList<JMenuItem> speedMenuItems = new ArrayList<>();
	/**
	 * Rows held back in the throttled speeds, released in order by the timer.
	 */
	private final ArrayList<RowData> queuedStreamingStrategies = new ArrayList<RowData>();
	/**
	 * Moment by which the queue should be empty; reset on every batch that newStreamingStrategies
	 * queues.
	 */
	private Calendar queueFinish;
	/**
	 * Milliseconds allotted to each queued row; the timer divides the time left until queueFinish
	 * by it to find how many rows may still wait.
	 */
	private int queuePeriod;
	private Timer streamingAlertsTimer;
	private ActionListener streamingAlertsTimerAction;
	/**
	 * True for every speed except Normal; while true, incoming rows are queued for the timer
	 * instead of shown at once.
	 */
	private boolean fakeStreaming = false;
	public boolean getFakeStreaming() {
		return fakeStreaming;
	}

	/**
	 * Timer delay in milliseconds; the speed methods pass their own values through
	 * setStreamingAlertIntervalMS.
	 */
	private int streamingAlertIntervalMS = 50;
	public int getStreamingAlertIntervalMS() {
		return streamingAlertIntervalMS;
	}

	/**
	 * Restarts the timer with the new delay and a zero initial delay, so the first release comes
	 * at once. The timer must already exist; normal() never calls this, which is why initPopupMenu
	 * can select Normal before defineTimer has run.
	 */
	public void setStreamingAlertIntervalMS(int value) {
		streamingAlertIntervalMS = value;
		if (streamingAlertsTimer != null) {
			streamingAlertsTimer.stop();
		}
		streamingAlertsTimer.setDelay(value);
		streamingAlertsTimer.setInitialDelay(0);
		streamingAlertsTimer.start();
	}

	/**
	 * Returns the decorated title, including any History prefix and loading suffix.
	 */
	String getWindowName() {
		return lastWindowName;
	}

	/**
	 * Writes the window into the given element; restore reads back the same element and attribute
	 * names. Columns are written in current view order, and strategies in list order with NAME
	 * only when non-null.
	 */
	public void SaveLayout(Element description) {
		XmlHelper.newElement(description, "MULTI_STRATEGY");

		Element strategies = XmlHelper.newElement(description, "STRATEGIES");
		Element repeat = XmlHelper.newElement(description, "SYMBOL_REPEAT");

		if (!baseWindowName.isEmpty()) {
			XmlHelper.setAttribute(description, "WINDOW_NAME", baseWindowName);
		}

		Element speeds = XmlHelper.newElement(description, "STREAMING");
		// mutualExcludeItems keeps one item checked, so exactly one of these attributes is written
		// true.
		XmlHelper.setAttribute(speeds, "SLOWEST", slowestToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "SLOWER", slowToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "NORMAL", normalToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FAST", fastToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FASTER", fasterToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FASTEST", fastestToolStripMenuItem.isSelected());

		XmlHelper.setAttribute(description, "IN_SOUND_MODE", isInSoundMode);

		XmlHelper.setAttribute(description, "COLUMN_CONFIG", multiStrategyConfiguration.columnsConfig);
		Element columnsNode = XmlHelper.newElement(description, "COLUMNS");

		Element ordersElement = XmlHelper.newElement(columnsNode, "ORDER");
		Element statesElement = XmlHelper.newElement(columnsNode, "STATE");
		// getColumn(i) returns the column at view position i, so ORDER lists the columns as
		// arranged on screen and STATE carries the matching width and display state.
		for (int i = 0; i < this.rowDataTable.getColumnCount(); i++) {
			Element orderElement = XmlHelper.newElement(ordersElement, "COLUMN");
			Element stateElement = XmlHelper.newElement(statesElement, "COLUMN");

			TableColumn col = this.rowDataTable.getColumnModel().getColumn(i);
			RowDataTableColumn tableColumn = (RowDataTableColumn) col;

			RowDataTableColumnState columnState = new RowDataTableColumnState(tableColumn);
			XmlHelper.setAttribute(orderElement, "CODE", columnState.getInternalCode());

			columnState.saveTo(stateElement);
		}

		for (int i = 0; i < multiStrategyConfiguration.getStrategies().size(); i++) {
			DataWatcher watcher = multiStrategyConfiguration.getStrategies().get(i);

			Element strategy = XmlHelper.newElement(strategies, "STRATEGY");

			// Optional
			if (watcher.getName() != null) {
				// restore reads a missing NAME as an empty string.
				XmlHelper.setAttribute(strategy, "NAME", watcher.getName());
			}

			// Mandatory
			XmlHelper.setAttribute(strategy, "CONFIG", watcher.getConfig());
			XmlHelper.setAttribute(strategy, "FORECOLOR", watcher.getForeground());
			XmlHelper.setAttribute(strategy, "BACKCOLOR", watcher.getBackground());
			XmlHelper.setAttribute(strategy, "DISABLED", watcher.getDisabled());
		}

		// The repeat interval is in minutes; processNewlyArrivedData multiplies it by MIN_TO_MS.
		XmlHelper.setAttribute(description, "TEXTHEADERS", textHeaders);
		XmlHelper.setAttribute(repeat, "TIME_INTERVAL", this.repeatInterval);
		XmlHelper.setAttribute(repeat, "IS_CHECKED", this.inNoRepeatMode);

		// Header and cell fonts are saved separately; restore falls back to SansSerif plain 12 for
		// either one that is absent.
		java.awt.Font cellFont = rowDataTable.getFont();
		java.awt.Font hdrFont = rowDataTable.getTableHeader().getFont();
		Element headerFont = XmlHelper.newElement(description, "HEADER_FONT");
		XmlHelper.setAttribute(headerFont, "HEADER", hdrFont);
		Element clFont = XmlHelper.newElement(description, "CELL_FONT");
		XmlHelper.setAttribute(clFont, "CELL", cellFont);
	}

	public String WindowType() {
		return "MULTI_STRATEGY";
	}

	/**
	 * Rebuilds the panel from an element written by SaveLayout. Column states are only collected
	 * here and are applied when refreshColumns calls applyListState. The speed methods touch the
	 * timer, so this must run after construction.
	 */
	void restore(Element description) {
		this.textHeaders = XmlHelper.getBooleanAttribute(description, "TEXTHEADERS", false);
		this.textHeadersCheckBox.setSelected(this.textHeaders);

		Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
		Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");

		HashMap<String, RowDataTableColumnState> columnStateByInternalCode = new HashMap<String, RowDataTableColumnState>();

		this.isInSoundMode = XmlHelper.getBooleanAttribute(description, "IN_SOUND_MODE", false);

		Element speeds = XmlHelper.getChildElement(description, "STREAMING");
		// The first speed attribute that is true wins; when none is true, Normal is used.
		if (XmlHelper.getBooleanAttribute(speeds, "SLOWEST", false)) {
			slowest();
		} else if (XmlHelper.getBooleanAttribute(speeds, "SLOWER", false)) {
			slow();
		} else if (XmlHelper.getBooleanAttribute(speeds, "NORMAL", false)) {
			normal();
		} else if (XmlHelper.getBooleanAttribute(speeds, "FAST", false)) {
			fast();
		} else if (XmlHelper.getBooleanAttribute(speeds, "FASTER", false)) {
			faster();
		} else if (XmlHelper.getBooleanAttribute(speeds, "FASTEST", false)) {
			fastest();
		} else {
			normal();
		}

		// Column states are looked up by internal code; when two entries share a code, the later
		// one wins.
		columnStates.clear();
		for (Element node : XmlHelper.getChildElements(statesElement)) {
			if (null != node) {
				RowDataTableColumnState columnState = new RowDataTableColumnState(node);
				columnStateByInternalCode.put(columnState.getInternalCode(), columnState);
			}
		}

		columnStates.clear();
		Element orderElement = XmlHelper.getChildElement(columnsElement, "ORDER");
		// i counts every ORDER entry, including those with no CODE or no saved state, so the
		// states keep their saved order; applyListState assigns the positions sequentially.
		int i = 0;
		for (Element node : XmlHelper.getChildElements(orderElement)) {
			String internalCode = XmlHelper.getStringAttribute(node, "CODE", "");
			if (!"".equals(internalCode)) {
				RowDataTableColumnState columnState = (RowDataTableColumnState) columnStateByInternalCode.get(internalCode);
				if (null != columnState) {
					columnStates.put(i, columnState);
				}
			}
			i++;
		}

		// Any failure reading these attributes turns no-repeat mode off; repeatInterval keeps its
		// earlier value if the read fails before it is assigned.
		Element repeat = XmlHelper.getChildElement(description, "SYMBOL_REPEAT");
		try {
			this.repeatInterval = XmlHelper.getIntAttribute(repeat, "TIME_INTERVAL", this.repeatInterval);

			if (XmlHelper.getBooleanAttribute(repeat, "IS_CHECKED", false)) {
				this.inNoRepeatMode = true;
				dontRepeatForCheckBox.setSelected(true);
			} else {
				this.inNoRepeatMode = false;
				dontRepeatForCheckBox.setSelected(false);
			}
		} catch (Exception e) {
			this.inNoRepeatMode = false;
			dontRepeatForCheckBox.setSelected(false);
		}

		// Remembered so that a later return to Real Time can restore the no-repeat choice that
		// history mode switches off.
		this.previousNoRepeatModeSetting = dontRepeatForCheckBox.isSelected();
		this.baseWindowName = XmlHelper.getStringAttribute(description, "WINDOW_NAME", "");

		// Stops every existing watcher before the saved ones are created.
		this.multiStrategyConfiguration.removeAllStrategies();

		// Must precede the strategy loop, because setConfig calls replaceColumnData, which appends
		// this columns config to each watcher's config.
		this.multiStrategyConfiguration.columnsConfig = XmlHelper.getStringAttribute(description, "COLUMN_CONFIG", "");
		Element strategyCollection = XmlHelper.getChildElement(description, "STRATEGIES");

		// Entries with an empty CONFIG are skipped without a log entry; once ten have been loaded,
		// each further entry is logged and dropped, so twelve saved strategies yield ten.
		int strategyCount = 0;
		for (Element strategy : XmlHelper.getChildElements(strategyCollection)) {
			String config = XmlHelper.getStringAttribute(strategy, "CONFIG", "");
			if (!config.isEmpty() && strategyCount < MultiStrategy.MAX_STRATEGIES) {
				DataWatcher watcher = new DataWatcher();
				// setConfig starts streaming right away; the setDisabled call below then stops
				// that feed again if the strategy was saved disabled.
				watcher.setConfig(config);
				watcher.setName(XmlHelper.getStringAttribute(strategy, "NAME", ""));
				watcher.setForeground(XmlHelper.getColorAttribute(strategy, "FORECOLOR", Color.BLACK));
				watcher.setBackground(XmlHelper.getColorAttribute(strategy, "BACKCOLOR", Color.WHITE));
				watcher.setDisabled(XmlHelper.getBooleanAttribute(strategy, "DISABLED", false));
				this.multiStrategyConfiguration.getStrategies().add(watcher);

				strategyCount++;
			} else {
				if (!config.isEmpty()) {
					MultiStrategy.logger.info("Multistrategy over limit ignoring: " + XmlHelper.getStringAttribute(strategy, "NAME", "(No Name)"));
				}
			}
		}
		Element headrFontElement = XmlHelper.getChildElement(description, "HEADER_FONT");
		// The header font is given both to the table through setTheFont and to the header itself.
		java.awt.Font f = XmlHelper.getFontAttribute(headrFontElement, "HEADER", new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
		rowDataTable.setTheFont(f);
		rowDataTable.getTableHeader().setFont(f);

		Element cellFontElement = XmlHelper.getChildElement(description, "CELL_FONT");
		java.awt.Font cellFont = XmlHelper.getFontAttribute(cellFontElement, "CELL", new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
		rowDataTable.setFont(cellFont);

		// Pushes the restored window name to the window master if it differs from the last title
		// sent.
		refreshWindowName();
	}

	/**
	 * Applies the collected column states to the current columns in two passes: width and text
	 * preference matched by internal code, then the saved order, applied by moving columns in the
	 * column model.
	 */
	private void applyListState() {
		@SuppressWarnings("unchecked")
		Enumeration<TableColumn> tableColumns = rowDataTable.getRowDataTableColumnModel().getColumns();

		// Lookup for the second pass, so each saved code finds its live column without another
		// scan.
		HashMap<String, RowDataTableColumn> columnsByInternalCode = new HashMap<String, RowDataTableColumn>();
		while (tableColumns.hasMoreElements()) {
			RowDataTableColumn tableColumn = (RowDataTableColumn) tableColumns.nextElement();

			String internalCode = tableColumn.columnInfo.getInternalCode();
			columnsByInternalCode.put(internalCode, tableColumn);

			String graphics = tableColumn.columnInfo.getGraphics();

			RowDataTableColumnState columnState = getColumnStateFromInternalCode(internalCode);
			if (null != columnState) {
				tableColumn.setWidth(columnState.getWidth());
				tableColumn.setPreferredWidth(columnState.getWidth());

				// Only these graphics codes take a text preference, matching the columns on which
				// Graphical Indicator is enabled.
				if (graphics.equals("%R") || graphics.equals("RBCone"))
					tableColumn.setPreferText(columnState.isPreferText());

			}
		}

		Set st = columnStates.keySet();
		Iterator itr = st.iterator();

		// columnStates is a TreeMap, so moves run in ascending saved position and lower slots are
		// settled first. The target advances only for columns that exist, so saved codes that are
		// no longer present leave no gaps.
		int orderIndex = 0;
		while (itr.hasNext()) {
			Integer orderId = (Integer) itr.next();
			RowDataTableColumnState columnState = (RowDataTableColumnState) columnStates.get(orderId);
			RowDataTableColumn tableColumn = (RowDataTableColumn) columnsByInternalCode.get(columnState.getInternalCode());
			if (null != tableColumn) {
				// The view index is recomputed on every pass because earlier moves shift columns.
				// For example, states {0:B, 1:A, 3:C} with live columns A then B move B to 0, then
				// A to 1, and skip C.
				int viewIndex = rowDataTable.convertColumnIndexToView(tableColumn.getModelIndex());
				rowDataTable.getColumnModel().moveColumn(viewIndex, orderIndex);
				MultiStrategy.logger.debug("Moved column " + columnState.getInternalCode() + " (" + viewIndex + ", "
						+ tableColumn.getModelIndex() + ") to position " + orderIndex);
				orderIndex++;
			}
		}
	}

	/**
	 * Linear scan in position order; returns the first state with the code, or null when none
	 * matches.
	 */
	private RowDataTableColumnState getColumnStateFromInternalCode(String internalCode) {
		Set st = columnStates.keySet();
		Iterator itr = st.iterator();

		while (itr.hasNext()) {
			Integer id = (Integer) itr.next();
			RowDataTableColumnState columnState = (RowDataTableColumnState) columnStates.get(id);
			if (internalCode.equals(columnState.getInternalCode()))
				return columnState;
		}
		return null;
	}

	/**
	 * Live means streaming; HistoryLoading means history requests are out; HistoryDone means as
	 * many completion statuses as started strategies have arrived. refreshWindowName turns the
	 * mode into the title prefix and suffix.
	 */
	private enum HistoryModeEnum {
		Live, HistoryLoading, HistoryDone;
	}

	private HistoryModeEnum historyMode = HistoryModeEnum.Live;

	/**
	 * The title is refreshed only on an actual change, so repeated calls with the same mode are
	 * cheap.
	 */
	private void setHistoryMode(HistoryModeEnum value) {
		if (historyMode != value) {
			historyMode = value;
			refreshWindowName();
		}
	}

	/**
	 * Builds the popup once: a strategies submenu rebuilt on every opening, then delete,
	 * collaborate, history, display, save and connection entries. It ends by selecting Normal
	 * speed without touching the timer, which the constructor creates only afterwards.
	 */
	private void initPopupMenu() {
		popupMenu.add(strategiesMenu);
		jScrollPane.setComponentPopupMenu(popupMenu);
		rowDataTable.setComponentPopupMenu(popupMenu);

		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			// The strategy entries are rebuilt at each opening, so their names, checks and count
			// reflect the current list.
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				if (multiStrategyConfiguration.getStrategies().isEmpty()) {
					historyMenu.setEnabled(false);
					deleteAllMenuItem.setEnabled(false);
				} else {
					historyMenu.setEnabled(true);
					deleteAllMenuItem.setEnabled(true);
				}

				strategiesMenu.removeAll();

				for (DataWatcher watcher : multiStrategyConfiguration.getStrategies()) {
					strategiesMenu.add(getConfigMenu(watcher));
				}

				JMenu newStrategyMenu = getConfigMenu(null);

				// At the cap the "(New Strategy)" entry is still shown but disabled, so neither
				// its Configure nor its Collaborate action can add an eleventh strategy.
				if (multiStrategyConfiguration.getStrategies().size() >= MAX_STRATEGIES) {
					newStrategyMenu.setEnabled(false);
				}

				newStrategyMenu.setText("(New Strategy)");
				strategiesMenu.add(newStrategyMenu);

				String symbol = null;

				// Opened over the table, the row under the click becomes selected and the graphics
				// toggle follows the clicked column; the click point comes from the table's
				// popupTriggerLocation client property. Opened elsewhere, the toggle is disabled
				// and unchecked.
				if (popupMenu.getInvoker() instanceof JTable) {
					JTable invoker = (JTable) popupMenu.getInvoker();
					Point p = (Point) invoker.getClientProperty("popupTriggerLocation");

					int row = rowDataTable.rowAtPoint(p);
					RowData rowData = tableModel.getRow(row);
					if (null != rowData) {
						rowDataTable.setRowSelectionInterval(row, row);
					}

					symbol = processGraphicMenuItem(p);
				} else {
					graphicalIndicatorToolStripMenuItem.setEnabled(false);
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				}

				// Passes the popup and the clicked row's symbol, or null, to the window master's
				// popup listeners.
				if (null != multiStrategyPair) 
					multiStrategyPair.getWindowMaster().firePopupListener(popupMenu, symbol);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		popupMenu.add(deleteAllMenuItem);
		deleteAllMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// After confirmation every watcher is stopped and the rows are cleared directly,
				// without waiting for further data.
				int dialogResult = JOptionPane.showConfirmDialog(MultiStrategy.this, "Delete all strategies?", "Confirm",
						JOptionPane.YES_NO_OPTION);
				if (dialogResult == JOptionPane.YES_OPTION) {
					multiStrategyConfiguration.removeAllStrategies();
					rowDataTable.getRowDatas().clear();
					rowDataTable.invalidate();
					rowDataTable.repaint();
				}
			}
		});

		JMenuItem collaborateAllItem = new JMenuItem("Collaborate All...");
		collaborateAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// collaborateAll returns true only when its dialog ran and replaced the
				// strategies, so the old rows are cleared only then.
				if (multiStrategyConfiguration.collaborateAll()) {
					rowDataTable.getRowDatas().clear();
					rowDataTable.invalidate();
					refreshWindowName();
				}
			}
		});

		popupMenu.add(collaborateAllItem);

		// Checked returns every watcher to streaming and resets the combo to Real Time; unchecked
		// starts a history with no start or end time.
		realTimeMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (realTimeMenuItem.isSelected()) {
					clearMenuItem.setEnabled(true);
					columnsMenuItem.setEnabled(true);
					strategyDelayTable.clear();
					setConfigStreaming();

					// The remembered no-repeat choice is restored only when the box is not already
					// checked.
					if (!dontRepeatForCheckBox.isSelected()) {
						dontRepeatForCheckBox.setEnabled(true);
						inNoRepeatMode = previousNoRepeatModeSetting;
						dontRepeatForCheckBox.setSelected(previousNoRepeatModeSetting);
					}

					JComboBox cBox = (JComboBox) cBoxes.get(0);
					cBox.setSelectedIndex(0);
				} else {
					// finished is reset and selectedStrategies recounted before requests go out,
					// because historyStatus compares the two to detect completion.
					finished = 0;
					getNumberSelectedStrategies();
					setConfigHistory(null, null);
				}
			}
		});

		timeFrameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeframe.setLocationRelativeTo(MultiStrategy.this);
				timeframe.setVisible(true);

				int returnStatus = timeframe.getReturnStatus(); // RUN if
																// returnStatus
																// == 1
				if (returnStatus == 1) {
					finished = 0;
					getNumberSelectedStrategies();
					setConfigHistory(timeframe.getHistorySetting().getStartTime(),
							timeframe.getHistorySetting().getEndTime());
					JComboBox cBox = (JComboBox) cBoxes.get(0);
					// The flag must be set before the index changes, since that change fires the
					// combo listener at once.
					usedContextMenuHistoryTimeFrame = true;
					cBox.setSelectedIndex(1);
				}
			}
		});

		historyMenu.add(realTimeMenuItem);
		historyMenu.add(timeFrameMenuItem);

		popupMenu.add(historyMenu);
		popupMenu.addSeparator();

		JMenu displayMenuFolder = new JMenu("Display");

		clearMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rowDataTable.getRowDatas().clear();
				rowDataTable.invalidate();
				rowDataTable.repaint();
			}
		});

		displayMenuFolder.add(clearMenuItem);

		ActionListener textHeadersListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Flips the flag itself rather than reading the check box, then rebuilds the
				// columns so the headers follow.
				MultiStrategy.this.textHeaders = !MultiStrategy.this.textHeaders;
				MultiStrategy.this.textHeadersCheckBox.setSelected(MultiStrategy.this.textHeaders);
				refreshColumns();
			}
		};

		textHeadersCheckBox.addActionListener(textHeadersListener);
		textHeadersCheckBox.setSelected(textHeaders);
		displayMenuFolder.add(textHeadersCheckBox);

		ActionListener dontRepeatListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK with the delay enabled turns no-repeat on with the new interval, and OK
				// without it turns it off; both clear the recorded strategy and symbol times and
				// restart streaming, which empties the table. Cancel resets the check box, which
				// the click has already toggled.
				NoRepeat noRepeat = new NoRepeat(parentFrame, true);
				noRepeat.setSymbolDelayEnabled(inNoRepeatMode);
				noRepeat.setTimeDelay(repeatInterval);
				noRepeat.setLocationRelativeTo(MultiStrategy.this);
				noRepeat.setVisible(true);

				if (noRepeat.getReturnStatus() == 1) { // OK button pressed
					if (noRepeat.getSymbolDelayEnabled()) {
						inNoRepeatMode = noRepeat.getSymbolDelayEnabled();
						previousNoRepeatModeSetting = true;
						repeatInterval = noRepeat.getTimeDelay();
						dontRepeatForCheckBox.setSelected(inNoRepeatMode);
						strategyDelayTable.clear();
						setConfigStreaming();
					} else {
						dontRepeatForCheckBox.setSelected(false);
						previousNoRepeatModeSetting = false;
						inNoRepeatMode = false;
						strategyDelayTable.clear();
						setConfigStreaming();
					}
				} else { // Cancel button pressed
					dontRepeatForCheckBox.setSelected(inNoRepeatMode);
				}

				noRepeat.dispose();
			}
		};

		dontRepeatForCheckBox.addActionListener(dontRepeatListener);
		displayMenuFolder.add(dontRepeatForCheckBox);

		graphicalIndicatorToolStripMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Works on the column under the original right-click; checking the item makes that
				// column prefer graphics, that is preferText false.
				popupMenu.getInvoker();
				JTable invoker = (JTable) popupMenu.getInvoker();
				Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
				int column = rowDataTable.columnAtPoint(p);
				TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);

				RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
				rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());

				rowDataTable.invalidate();
				rowDataTable.repaint();

				isGraphicalMode = rowDataTableColumn.getPreferText();
			}
		});

		displayMenuFolder.add(graphicalIndicatorToolStripMenuItem);

		ActionListener columnListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MultiStrategy.logger.debug("Columns Item Clicked");

				// The Columns dialog edits only columns, so it starts from a fixed base strategy
				// with the current columns config and the column version marker appended.
				String initialString = "O=8000000000000000000000000_41D_0&WN=My+Alerts" + multiStrategyConfiguration.columnsConfig + "&col_ver=1";

				// The table's current column layout is captured before the dialog opens, so
				// refreshColumns can carry it over.
				columnListState.loadFrom(rowDataTable);
				ConfigWindow configWindow = new ConfigWindow(parentFrame, true, true, true, false, _connectionMaster,
						ConfigWindowManager.ConfigurationType.ALERTS, initialString, null, extraColumns);

				configWindow.setLocationRelativeTo(MultiStrategy.this);
				configWindow.setVisible(true); // will block here

				if (configWindow.getDialogResultOK()) {
					// Order matters: the new config is stored, the table columns rebuilt, then
					// every watcher reapplies its config, which rewrites the column suffix and
					// restarts its stream.
					multiStrategyConfiguration.columnsConfig = configWindow.getStrategy().getColumnConfig();
					refreshColumns();
					multiStrategyConfiguration.updateColumns();
				}
			}
		};

		columnsMenuItem.addActionListener(columnListener);

		displayMenuFolder.add(columnsMenuItem);

		windowNameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel returns null and changes nothing; an empty name is accepted, and the
				// title falls back to the default.
				String newName = (String) JOptionPane.showInputDialog(MultiStrategy.this, null, "Window Name",
						JOptionPane.QUESTION_MESSAGE, null, null, baseWindowName);

				if (null != newName) {
					baseWindowName = newName;
					refreshWindowName();
				}
			}
		});
		
		displayMenuFolder.add(windowNameMenuItem);
		
		// One listener for all six items, dispatching on the event source.
		ActionListener speedMenuAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem menuItem = (JMenuItem) e.getSource();

				if (menuItem == slowestToolStripMenuItem) {
					slowest();
				} else if (menuItem == slowToolStripMenuItem) {
					slow();
				} else if (menuItem == fastToolStripMenuItem) {
					fast();
				} else if (menuItem == fasterToolStripMenuItem) {
					faster();
				} else if (menuItem == fastestToolStripMenuItem) {
					fastest();
				} else if (menuItem == normalToolStripMenuItem) {
					normal();
				}
			}
		};

		slowestToolStripMenuItem.addActionListener(speedMenuAction);
		slowToolStripMenuItem.addActionListener(speedMenuAction);
		normalToolStripMenuItem.addActionListener(speedMenuAction);
		fastToolStripMenuItem.addActionListener(speedMenuAction);
		fasterToolStripMenuItem.addActionListener(speedMenuAction);
		fastestToolStripMenuItem.addActionListener(speedMenuAction);

		speedMenu.add(slowestToolStripMenuItem);
		speedMenu.add(slowToolStripMenuItem);
		speedMenu.add(normalToolStripMenuItem);
		speedMenu.add(fastToolStripMenuItem);
		speedMenu.add(fasterToolStripMenuItem);
		speedMenu.add(fastestToolStripMenuItem);

		displayMenuFolder.add(speedMenu);

		settingsToolStripMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The sound setting and file are copied back only when the dialog closes with an
				// OK result.
				final WindowSettings settings = new WindowSettings(parentFrame, true, rowDataTable, isInSoundMode, soundFile,
						ConfigWindowManager.ConfigurationType.ALERTS);

				settings.setLocationRelativeTo(MultiStrategy.this);

				settings.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						if (settings.getDialogResultOK()) {
							isInSoundMode = settings.getIsInSoundMode();
							soundFile = settings.getUsersSoundChoice();
						}
					}
				});

				settings.setVisible(true);
			}
		});

		displayMenuFolder.add(settingsToolStripMenuItem);

		popupMenu.add(displayMenuFolder);

		popupMenu.addSeparator();

		saveToCloudToolStripMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SaveToCloud saveToCloud = new SaveToCloud(parentFrame, true, multiStrategyPair, baseWindowName);
				saveToCloud.setLocationRelativeTo(MultiStrategy.this);
				saveToCloud.setVisible(true);
			}
		});

		saveMenu.add(saveToCloudToolStripMenuItem);

		saveContentsToolStripMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reuses the last saved file name; otherwise suggests one built from the window
				// name.
				String suggestedFilename = fileNameSavedContents;
				if (null == suggestedFilename) {
					suggestedFilename = "Multi-Strategy Contents - " + baseWindowName;
				}
				fileNameSavedContents = SaveGridContent.createDialog(suggestedFilename, rowDataTable, MultiStrategy.this);
			}
		});

		saveMenu.add(saveContentsToolStripMenuItem);

		popupMenu.add(saveMenu);

		popupMenu.add(AutoFactory.getConnectionMenuItem());

		// Registered in menu order; mutualExcludeItems walks this list.
		speedMenuItems.add(slowestToolStripMenuItem);
		speedMenuItems.add(slowToolStripMenuItem);
		speedMenuItems.add(normalToolStripMenuItem);
		speedMenuItems.add(fastToolStripMenuItem);
		speedMenuItems.add(fasterToolStripMenuItem);
		speedMenuItems.add(fastestToolStripMenuItem);

		// Normal is the starting speed; it only clears fakeStreaming and updates the checks, so
		// the missing timer does no harm here.
		normal();
	}

	/**
	 * Returns the SYMBOL of the row under the point, or null when there is no row there, and sets
	 * the graphics toggle for the column under it: enabled only for %R or RBCone columns, and
	 * checked when that column does not prefer text.
	 */
	private String processGraphicMenuItem(Point p) {
		int column = rowDataTable.columnAtPoint(p);
		// The view row is converted to a model row because sorting or filtering can make them
		// differ.
		int row = rowDataTable.convertRowIndexToModel(rowDataTable.rowAtPoint(p));
		RowData rowData = tableModel.getRow(row);

		String symbol;

		if (null == rowData) {
			symbol = null;
		} else {
			symbol = rowData.getAsString("SYMBOL", null);
		}

		TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
		if (tableColumn instanceof RowDataTableColumn) {
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			ColumnInfo columnInfo = rowDataTableColumn.columnInfo;

			if (!columnInfo.getGraphics().equals("%R") && !columnInfo.getGraphics().equals("RBCone")) {
				graphicalIndicatorToolStripMenuItem.setEnabled(false);
				graphicalIndicatorToolStripMenuItem.setSelected(false);
			} else {
				graphicalIndicatorToolStripMenuItem.setEnabled(true);

				if (rowDataTableColumn.getPreferText()) {
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				} else {
					graphicalIndicatorToolStripMenuItem.setSelected(true);
				}
			}
		}
		return symbol;
	}

	/**
	 * Prepares for a new history run: clears the history buffers, stops each enabled watcher's
	 * running history, and counts the enabled watchers whose config is non-null into
	 * selectedStrategies.
	 */
	public void getNumberSelectedStrategies() {
		selectedStrategies = 0;
		historyTempList.clear();
		historySortedList.clear();

		for (DataWatcher d : multiStrategyConfiguration.getStrategies()) {
			if (d.getConfig() != null && !d.getDisabled()) {
				d.stopHistory();
				selectedStrategies++;
			}
		}
	}

	/**
	 * Counts watchers with a non-empty config that are not disabled; setConfigHistory uses it to
	 * split the 1000-row history budget.
	 */
	private int liveStrategyCount() {
		int count = 0;
		
		for (DataWatcher dataWatcher : multiStrategyConfiguration.getStrategies()) {
			if (dataWatcher.configValid() && !dataWatcher.getDisabled()) {
				count++;
			}
		}
		
		return count;
	}

	/**
	 * Creates a history combo and records it in cBoxes. Index 0 returns to streaming; index 1
	 * opens the time-frame dialog and, on run, starts a history.
	 */
	public JComboBox getHistoryCombobox() {
		final JComboBox historyCombo = new JComboBox();
		historyCombo.setPreferredSize(new Dimension(COMBO_WIDTH, COMBO_HEIGHT));
		historyCombo.addItem("Real Time");
		historyCombo.addItem("Time Frame");
		historyCombo.setSelectedIndex(0);

		historyCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = historyCombo.getSelectedIndex();

				// Mirrors the Real Time menu item, also checking that item, so the combo and the
				// menu agree.
				if (index == 0) {
					clearMenuItem.setEnabled(true);
					realTimeMenuItem.setSelected(true);
					columnsMenuItem.setEnabled(true);
					strategyDelayTable.clear();
					setConfigStreaming();

					if (!dontRepeatForCheckBox.isSelected()) {
						dontRepeatForCheckBox.setEnabled(true);
						inNoRepeatMode = previousNoRepeatModeSetting;
						dontRepeatForCheckBox.setSelected(previousNoRepeatModeSetting);
					}
				} else {
					// Consumes the flag set by the popup's Time Frame item, which has already
					// started the history.
					if (usedContextMenuHistoryTimeFrame) {
						usedContextMenuHistoryTimeFrame = false;
						return;
					}

					timeframe.setLocationRelativeTo(MultiStrategy.this);
					timeframe.setVisible(true);
					int returnStatus = timeframe.getReturnStatus(); // RUN if
																	// returnStatus
																	// == 1
					if (returnStatus == 1) {
						finished = 0;
						getNumberSelectedStrategies();
						setConfigHistory(timeframe.getHistorySetting().getStartTime(),
								timeframe.getHistorySetting().getEndTime());

					} else if (historyMode == HistoryModeEnum.Live) {
						// A cancelled dialog while live puts the combo back on Real Time, which
						// re-enters this listener's live branch; while a history is shown the
						// combo stays on Time Frame.
						historyCombo.setSelectedIndex(0);
					}
				}
			}
		});

		cBoxes.add(historyCombo);

		return historyCombo;
	}

	/**
	 * Lets the anonymous listeners pass the panel itself to ConfigWindow.
	 */
	public MultiStrategy getMultiStratObject() {
		return this;
	}

	public void setCurrentDataWatcher(DataWatcher data) {
		currentDataWatcher = data;
	}

	public DataWatcher getCurrentDataWatcher() {
		return currentDataWatcher;
	}

	public RowDataTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Builds the submenu for one watcher, or for a new strategy when watcher is null. Its check
	 * shows whether the watcher is enabled, and its label is the watcher's name, or the name
	 * parsed from its config when the name is empty or the watcher is disabled.
	 */
	private JMenuWithCheck getConfigMenu(final DataWatcher watcher) {
		final JMenuWithCheck menu = new JMenuWithCheck();

		final String oldConfig;
		if (watcher == null) {
			oldConfig = null;
		} else {
			oldConfig = watcher._config;

			menu.setChecked(!watcher._disabled);

			String name = watcher.getName();

			// A disabled watcher always shows the name parsed from its config.
			if (name == null || (name.isEmpty() || watcher.getDisabled())) {
				name = parseWindowName(watcher._config);
			}

			menu.setText(name);
		}

		JMenuItem configure = new JMenuItem("Configure...");
		ActionListener configListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MultiStrategy.logger.debug("Configure Item Clicked");

				// With no strategies yet, the columns are built first so the table has columns
				// when data arrives.
				if (multiStrategyConfiguration.getStrategies().isEmpty())
					refreshColumns();

				setCurrentDataWatcher(watcher);

				final ConfigWindow configWindow = new ConfigWindow(parentFrame, true, false, true, false, _connectionMaster,
						ConfigWindowManager.ConfigurationType.ALERTS, oldConfig, getMultiStratObject());

				configWindow.setLocationRelativeTo(MultiStrategy.this);
				configWindow.setVisible(true); // will block here
			}
		};

		configure.addActionListener(configListener);

		JMenuItem collaborate = new JMenuItem("Collaborate...");
		ActionListener collaborateListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Show the collaborate form
				CollaborateForm form = new CollaborateForm(parentFrame, true);
				if (watcher != null) {
					String config = watcher._config;
					form.setConfig(config);
				}

				form.setVisible(true);
				final boolean aChangeWasMade = form.getReturnStatus() == 1; // RUN if form's
																			// returnStatus ==
																			// 1

				if (aChangeWasMade) {
					// A new watcher is appended before setConfig, so it is already listed when its
					// stream starts; an existing one just takes the new config, which restarts its
					// stream.
					if (watcher == null) {
						if (multiStrategyConfiguration.getStrategies().isEmpty())
							refreshColumns();

						// Add a new strategy
						DataWatcher newWatcher = new DataWatcher();
						multiStrategyConfiguration.getStrategies().add(newWatcher);
						newWatcher.setConfig(form.getConfig());
					} else {
						watcher.setConfig(form.getConfig());
					}
				}

				form.dispose();
			}
		};

		collaborate.addActionListener(collaborateListener);

		if (watcher != null) {
			menu.addMouseListener(new java.awt.event.MouseListener() {
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// Clicking the submenu label flips the check and the enabled state;
					// setDisabled then stops or restarts the watcher's stream.
					menu.setChecked(!menu.isChecked());
					watcher.setDisabled(!menu.isChecked());
				}

				public void mousePressed(java.awt.event.MouseEvent e) {
				}

				public void mouseReleased(java.awt.event.MouseEvent e) {
				}

				public void mouseEntered(java.awt.event.MouseEvent e) {
				}

				public void mouseExited(java.awt.event.MouseEvent e) {
				}
			});
		}

		menu.add(configure);
		menu.add(collaborate);

		if (watcher != null) {
			JMenuItem strategyColors = new JMenuItem("Colors");

			// Assigned afresh for each submenu built, so the field holds only the listener of the
			// most recent one.
			strategyColorsListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					StrategyColors sColors = new StrategyColors(parentFrame, true, watcher, tableModel);
					sColors.setLocationRelativeTo(MultiStrategy.this);
					sColors.setVisible(true);
				}
			};

			strategyColors.addActionListener(strategyColorsListener);

			menu.add(strategyColors);
			// The Colors item is painted in the strategy's own colors as a preview.
			strategyColors.setOpaque(true);
			strategyColors.setForeground(watcher.getForeground());
			strategyColors.setBackground(watcher.getBackground());
		}

		if (watcher != null) {
			JMenuItem delete = new JMenuItem("Delete");

			delete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// stop ends any history and clears the config, which tears down the stream
					// and starts none.
					watcher.stop();
					multiStrategyConfiguration.getStrategies().remove(watcher);
				}
			});

			menu.add(delete);
		}
		return menu;
	}

	/**
	 * Colors each cell before painting: selected rows use the environment's selected colors,
	 * recent rows its recent colors, and other rows the colors of the watcher stored in the row
	 * under the DataWatcher.class key. Any exception is logged and the component is returned as it
	 * came.
	 */
	public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, java.awt.Component component,
			int row, int column) {
		int rowIndex = -2;
		try {
			// Convert the row index of the data row to the internal
			// representation used by the table (which can be different if
			// sorting or filtering is being used by the table
			rowIndex = rowDataTable.convertRowIndexToModel(row);
			if (rowIndex == -2)
				return null;

			RowData data = tableModel.getRow(rowIndex);
			boolean rowIsSelected = rowDataTable.isRowSelected(row);

			data.getAsString("TYPE");

			if (null == component)
				return null;

			// Selection takes priority over recency, and recency over strategy colors.
			if (rowIsSelected) {
				component.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
				component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());
			} else {
				if (data.isRecent()) {
					component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
					component.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
				} else {
					DataWatcher dWatcher = (DataWatcher) data.getData().get(DataWatcher.class);
					component.setForeground(dWatcher.getForeground());
					component.setBackground(dWatcher.getBackground());
				}
			}
		} catch (Exception e) {
			MultiStrategy.logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: "
					+ rowIndex, e);
		}

		return component;
	}

	/**
	 * Builds the title from the base name or the default, decorated by history mode; for example
	 * an empty base name while loading gives "History:  Multi-Strategy Window (loading)". It is
	 * sent to the window master only when it differs from the last title.
	 */
	private void refreshWindowName() {
		String windowName = baseWindowName;

		if (windowName.isEmpty()) {
			windowName = "Multi-Strategy Window";
		}

		switch (historyMode) {
		case HistoryLoading:
			windowName = "History:  " + windowName + " (loading)";
			break;
		case HistoryDone:
			windowName = "History:  " + windowName;
			break;
		default:
			break;
		}

		if (!lastWindowName.equals(windowName)) {
			lastWindowName = windowName;
			multiStrategyPair.getWindowMaster().setWindowName(windowName);
		}
	}

	/**
	 * Places a selector on the west side of the footer panel under the table.
	 */
	public void addComponent(com.meldevik.gui.windowmaster.Selector selector) {
		pnlMultiStratFooter.add(selector, BorderLayout.WEST);
	}

	/**
	 * Stops every watcher's streams and history, then the throttle timer.
	 */
	public void doClose() {
		multiStrategyConfiguration.removeAllStrategies();
		streamingAlertsTimer.stop();
	}

	/**
	 * Key of strategyDelayTable pairing a strategy config with a symbol. It does not override
	 * equals or hashCode, so the map is searched with the field-comparing scans in
	 * fetchStoredDictionaryTime, areStrategyAndSymbolPresent and removeStrategyStruct.
	 */
	public static class StrategyStruct {
		public String strategyConfig;
		public String strategySymbol;

		public StrategyStruct(String config, String symbol) {
			strategyConfig = config;
			strategySymbol = symbol;
		}
	}

	private static final Logger logger = Logger.getLogger(MultiStrategy.class.getName());
	/**
	 * Owner that supplies the window master for titles, popup listeners and symbol linking.
	 */
	final MultiStrategyPair multiStrategyPair;

	/**
	 * Creates new form multiStrategy
	 */
	public MultiStrategy(ConnectionMaster connectionMaster, MultiStrategyPair multiStrategyPair) {
		// The order of the steps below matters: initComponents creates the table and scroll pane
		// that initPopupMenu attaches the popup to, the timer comes next, and the model is
		// installed before the first title is sent.
		_connectionMaster = connectionMaster;
		this.multiStrategyPair = multiStrategyPair;

		extraColumns.add(strategyName);

		_strategyNameColumnInfo = new ColumnInfo(null);
		_strategyNameColumnInfo.setDescription("Strategy Name");
		_strategyNameColumnInfo.setInternalCode("StrategyName");
		_strategyNameColumnInfo.setFormat("strategyname");
		_strategyNameColumnInfo.setTextHeader(true);
		_strategyNameColumnInfo.setPreferredWidth(200);

		initComponents();
		// addNotify recomputes parentFrame once the panel sits in a window.
		parentFrame = (JFrame) javax.swing.SwingUtilities.getRoot(this);

		initPopupMenu();
		defineTimer();
		// The time-frame dialog keeps the frame known at this point, not the one addNotify finds
		// later.
		timeframe = new HistoryTimeFrame(parentFrame, true, null);

		rowDataTable.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A double-click sends the selected row's symbol to the window master for symbol
				// linking; rows without a symbol send nothing.
				if (e.getClickCount() == 2) {
					int row = rowDataTable.convertRowIndexToModel(rowDataTable.getSelectedRow());
					RowData rowData = tableModel.getRow(row);
					if (null != rowData) {
						String symbol = rowData.getAsString("SYMBOL", null);

						if (null != multiStrategyPair &&
								symbol != null) {
							multiStrategyPair.getWindowMaster().fireSymbolLinkingListener(symbol);
						}
					}
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});

		// Replaces the placeholder model from initComponents; single selection matches the popup
		// and double-click handlers, which use one row.
		rowDataTable.setTableModel(tableModel, this);
		rowDataTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rowDataTable.invalidate();

		refreshWindowName();
	}

	/**
	 * Each column's own text-header flag, captured the first time text headers are forced on, so
	 * switching them off restores it.
	 */
	private final Map<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>();

	/**
	 * Rebuilds the table columns from the last delivered list. Default column entries are added to
	 * the config when it has neither D_ entries nor StrategyName, the strategy name column goes
	 * first when configured, and each column gets the text-header and text-preference settings
	 * before applyListState restores widths and order.
	 */
	public void refreshColumns() {
		if (null != _columns) {
			List<ColumnInfo> columns = _columns;
			rowDataTable.removeAllColumns();

			columns = columnListState.saveTo(columns);

			// addDefaultColumns only extends the config; the new columns appear once watchers send
			// configs with them.
			if (!multiStrategyConfiguration.columnsConfig.contains("D_")
					&& !multiStrategyConfiguration.columnsConfig.contains("StrategyName")) {
				addDefaultColumns();
			}

			if (multiStrategyConfiguration.columnsConfig.contains("StrategyName")) {
				rowDataTable.addColumn(_strategyNameColumnInfo);
				// Added first, so view column 0 is the one that receives the wrapping renderer.
				rowDataTable.getColumnModel().getColumn(0).setCellRenderer(new StrategyNameCellRenderer());
			}

			allColumns.clear();
			for (ColumnInfo cI : columns) {
				if (textHeaders) {
					// The original flag is recorded only once per column, so repeated refreshes
					// never overwrite it with the forced value.
					if (!originallyIcon.containsKey(cI)) {
						originallyIcon.put(cI, cI.getTextHeader());
					}
					cI.setTextHeader(true);
				} else {
					if (originallyIcon.containsKey(cI)) {
						cI.setTextHeader(originallyIcon.get(cI));
					}
				}

				RowDataTableColumnModel cModel = (RowDataTableColumnModel) rowDataTable.getColumnModel();

				allColumns.add(cI);
				rowDataTable.addColumn(cI);

				RowDataTableColumn tc = cModel.getTableColumn(cI);
				// Applies the text preference set by the last Graphical Indicator toggle to every
				// column.
				tc.setPreferText(isGraphicalMode);
			}

			// The strategy name column is listed in allColumns whether or not it is shown.
			allColumns.add(_strategyNameColumnInfo);
			applyListState();
		}
	}

	/**
	 * Appends Symbol, Time and StrategyName entries into the open numbered slots of the config.
	 * For the default "&show0=Price&show1=TV&show2=RV&show3=RD&show4=", the split yields five
	 * non-empty parts, so the result ends
	 * "&show4=D_Symbol&show5=D_Time&show6=StrategyName&show7=".
	 */
	private void addDefaultColumns() {
		String[] numberOfColumns = multiStrategyConfiguration.columnsConfig.split(COLUMNS_NUMBERSSPLIT_ON);
		
		int totalColumns = 0;
		for (String str : numberOfColumns) {
			if (!str.isEmpty()) {
				totalColumns++; // Add 1 for creating new column number
			}
		}
		
		// The config ends with an open "&showN=" slot, so each name fills it and a new empty slot
		// is opened after it.
		multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "D_Symbol" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(totalColumns) + "=";
		totalColumns++;
		
		multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "D_Time" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(totalColumns) + "=";
		totalColumns++;
		
		multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "StrategyName" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(totalColumns) + "=";
	}

	/**
	 * Skips a rebuild when the incoming list matches the current one, so repeated config callbacks
	 * don't reset the columns.
	 */
	private void installNewColumns(List<ColumnInfo> newColumns) {
		if (!ColumnInfo.equal(newColumns, _columns)) {
			_columns = newColumns;
			refreshColumns();
		}
	}

	/**
	 * In throttled speeds, queues the batch and reschedules the queue to empty within an estimated
	 * period: for example 20 rows arriving on an empty queue give a 1000 ms period, queuePeriod 50
	 * ms and a finish 900 ms from now. At Normal speed, any rows still queued are shown first,
	 * then the new batch.
	 */
	private void newStreamingStrategies(List<RowData> data) {
		if (fakeStreaming) {
			queuedStreamingStrategies.addAll(data);
			if (queuedStreamingStrategies.size() > 0) {
				int estimatedInputPeriod;
				// Batches of 35 rows or more are spread over 2000 ms, smaller ones over 1000 ms.
				if (data.size() < 35) {
					estimatedInputPeriod = 1000;
				} else {
					estimatedInputPeriod = 2000;
				}
				queuePeriod = estimatedInputPeriod / queuedStreamingStrategies.size();
				queueFinish = Calendar.getInstance();
				queueFinish.add(Calendar.MILLISECOND, estimatedInputPeriod - 100);
			}
		} else {
			// Rows queued before the switch to Normal are flushed first, so arrival order is kept.
			if (queuedStreamingStrategies.size() > 0) {
				streamingAlertsData(queuedStreamingStrategies); // Pass them in together
				queuedStreamingStrategies.clear();
			}

			streamingAlertsData(data);
		}
	}

	/**
	 * Returns to live mode: every watcher stops its history and restarts its stream, and the table
	 * is emptied.
	 */
	public void setConfigStreaming() {
		setHistoryMode(MultiStrategy.HistoryModeEnum.Live);

		for (DataWatcher d : multiStrategyConfiguration.getStrategies()) {
			d.switchToStreaming();
		}
		rowDataTable.removeAllRows();
	}

	/**
	 * Enters history mode: no-repeat, the Columns item and Clear are switched off, the table is
	 * emptied, and each valid enabled watcher requests history with an equal share of 1000 rows.
	 * Null times come from unchecking Real Time.
	 */
	public void setConfigHistory(java.util.Date startTime, java.util.Date endTime) {
		historyTempList.clear();
		inNoRepeatMode = false;

		columnsMenuItem.setEnabled(false);
		dontRepeatForCheckBox.setEnabled(false);
		dontRepeatForCheckBox.setSelected(false);

		setHistoryMode(HistoryModeEnum.HistoryLoading);

		realTimeMenuItem.setSelected(false);
		clearMenuItem.setEnabled(false);

		// The divisor is at least one whenever startHistory is called, because the loop starts
		// only the watchers this count includes; three live strategies get 333 rows each.
		int divisor = liveStrategyCount();

		rowDataTable.removeAllRows();

		for (DataWatcher d : multiStrategyConfiguration.getStrategies()) {
			if (d.configValid() && !d.getDisabled()) {
				d.startHistory(startTime, endTime, d, divisor);
			}
		}
	}

	/**
	 * Column at the viewport's top-left corner, or -1 when no column is there.
	 */
	private int getFirstDisplayedColumnIndex() {
		JViewport viewPort = jScrollPane.getViewport();
		java.awt.Point p = viewPort.getViewPosition();
		return rowDataTable.columnAtPoint(p);
	}

	/**
	 * Enabled strategies counted by getNumberSelectedStrategies; historyStatus compares finished
	 * with it.
	 */
	private int selectedStrategies = 0;
	/**
	 * Done or MoreAvailable statuses received in the current history run.
	 */
	private int finished = 0;
	private boolean isInSoundMode = false;
	private File soundFile;

	/**
	 * History rows keyed by numeric ID, so the final display is ordered by ID; the first row seen
	 * with a given ID is kept.
	 */
	private final Map<Long, RowData> historySortedList = new TreeMap<Long, RowData>();
	/**
	 * Batches waiting for the next deferred display pass; being non-empty means a pass is already
	 * scheduled.
	 */
	private final List<List<RowData>> historyTempList = new ArrayList<List<RowData>>();
	/**
	 * Set when a batch arrives while a pass is pending, so that pass reschedules itself instead of
	 * displaying.
	 */
	private boolean historyUpdatedRecently;
	/**
	 * Cleared at the start of each streaming batch; symbols accepted by the no-repeat filter are
	 * added to it.
	 */
	private final List<String> newlyProcessedList = new ArrayList<String>();
	private final List<String> notInRepeatList = new ArrayList<String>();
	/**
	 * Time each strategy and symbol pair was last accepted in no-repeat mode; cleared when the
	 * mode or the stream changes.
	 */
	Map<StrategyStruct, java.util.Date> strategyDelayTable = new HashMap<MultiStrategy.StrategyStruct, java.util.Date>();
	private boolean inNoRepeatMode = false;
	private boolean previousNoRepeatModeSetting = false;
	/**
	 * Minutes that must pass before the same strategy and symbol are shown again in no-repeat
	 * mode.
	 */
	private int repeatInterval = 5;

	/**
	 * Cap on rows kept while streaming.
	 */
	private static final int MAX_ITEMS = 1000;
	/**
	 * Milliseconds in a minute, converting repeatInterval for comparison with row times.
	 */
	private static final long MIN_TO_MS = 60000;
	private javax.swing.JScrollPane jScrollPane;
	private com.meldevik.util.RowDataTable rowDataTable;

	/**
	 * Handles a history status on the Swing thread: installs any columns it carries and counts
	 * completions. When the count reaches selectedStrategies, the incremental rows are replaced by
	 * the ID-ordered list.
	 */
	private void historyStatus(IHistory history) {
		if (null != history.getColumns()) {
			installNewColumns(history.getColumns());
		}

		if (history.getHistoryDisposition() == IHistory.HistoryDisposition.Done
				|| history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable) {
			finished++;
		}

		// Equality, not greater-or-equal, so the final list is built once per run.
		if (finished == selectedStrategies) {
			setHistoryMode(HistoryModeEnum.HistoryDone);

			historyTempList.clear();

			try {
				rowDataTable.removeAllRows();
				List<RowData> alerts = new ArrayList<RowData>();

				for (RowData d : historySortedList.values()) {
					alerts.add(d);
				}

				// TreeMap order is ascending ID, so reversing puts the highest ID first; IDs 5, 9
				// and 7 are shown as 9, 7, 5.
				Collections.reverse(alerts);
				rowDataTable.addRows(alerts);
			} catch (Exception ex) {
				logger.warn("Unexpected", ex);
			}
		}
	}

	/**
	 * Ignores the batch until the table has columns. Rows with a numeric ID are tagged with their
	 * watcher and entered in the sorted map; the whole batch, including rows skipped there, is
	 * then queued for the incremental display.
	 */
	private void historyData(List<RowData> alerts, MultiStrategy.DataWatcher dataWatcher) {
		if (rowDataTable.getColumnCount() > 0) {
			for (final RowData rowData : alerts) {
				// Rows without an ID, or with a non-numeric one, stay out of the sorted map and so
				// are missing from the final display.
				if (!rowData.getData().containsKey("ID")) {
					continue;
				}

				String numstring = rowData.getAsString("ID");
				long number;
				try {
					number = Long.parseLong(numstring);
				} catch (NumberFormatException ex) {
					logger.info(ex);
					continue;
				}

				rowData.getData().put(DataWatcher.class, dataWatcher);

				if (!historySortedList.containsKey(number)) {
					historySortedList.put(number, rowData);
				}
			}

			// The first waiting batch schedules a display pass; later ones only mark that data
			// came in, which makes the pending pass wait again.
			if (historyTempList.isEmpty()) {
				displayTempHistoryDataSoon();
			} else {
				historyUpdatedRecently = true;
			}

			// Added after the scheduling check, since that check reads whether batches were
			// already waiting.
			historyTempList.add(alerts);
		}
	}

	/**
	 * Runs from the Swing event queue. If batches arrived since it was scheduled, it schedules
	 * itself again; otherwise it adds every waiting row and empties the list, so a steady flow
	 * keeps deferring until the queue goes quiet.
	 */
	private void displayTempHistoryData() {
		if (historyUpdatedRecently) {
			historyUpdatedRecently = false;
			displayTempHistoryDataSoon();
		} else {
			for (List<RowData> batch : historyTempList) {
				for (RowData rowData : batch) {
					rowDataTable.addRow(rowData);
				}
			}
			this.historyTempList.clear();
		}
	}

	/**
	 * invokeLater delays the display until events already queued have run, which lets more batches
	 * collect.
	 */
	private void displayTempHistoryDataSoon() {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayTempHistoryData();
			}
		});
	}

	/**
	 * Shows one batch of live rows: historical rows and, in no-repeat mode, repeats are filtered
	 * out, each accepted row is inserted and may play a sound, and the table is trimmed to
	 * MAX_ITEMS after each row.
	 */
	private void streamingAlertsData(java.util.List<RowData> data) {
		this.notInRepeatList.clear();
		this.newlyProcessedList.clear();

		int firstColumn = getFirstDisplayedColumnIndex();
		// With no column at the viewport's corner the whole batch is dropped.
		if (firstColumn == -1) {
			return;
		}

		if (this.rowDataTable.getColumnCount() == 0) {
			this.refreshColumns();
		}

		for (RowData rowData : data) {
			// Rows are accepted when HISTORICAL is not "1", unless debugAllowHistory lets them
			// through.
			if (debugAllowHistory || !rowData.getAsString("HISTORICAL").equals("1")) {
				// Outside no-repeat mode every row passes; inside it, processNewlyArrivedData
				// decides and records the time.
				if (!inNoRepeatMode || (inNoRepeatMode && processNewlyArrivedData(rowData))) {
					this.rowDataTable.insertRow(rowData);
					if (this.isInSoundMode) {
						Environment.playSound(this.soundFile);
					}
				}
			}

			// Removing index MAX_ITEMS repeatedly cuts the table back to 1000 rows, dropping the
			// rows beyond that index.
			while (this.rowDataTable.getRowCount() > MAX_ITEMS) {
				this.rowDataTable.removeRow(MAX_ITEMS);
			}
		}
	}

	/**
	 * Filters a row by its strategy config and symbol. A new pair is recorded with the row's TIME
	 * and accepted; a known pair is accepted only once repeatInterval minutes have passed, which
	 * also resets its time. With a 5 minute interval, rows at 0, 3 and 6 minutes are accepted,
	 * rejected and accepted.
	 */
	private boolean processNewlyArrivedData(RowData rowData) {
		String symbol = rowData.getAsString("SYMBOL");
		String stratConfig = ((DataWatcher) rowData.getData().get(DataWatcher.class)).getConfig();
		// The comparison uses server time from the row, not the local clock.
		java.util.Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));

		if (!areStrategyAndSymbolPresent(stratConfig, symbol)) {
			// Strategy and symbol not present in table, add them
			strategyDelayTable.put(new StrategyStruct(stratConfig, symbol), time);
		} else if (!inNoRepeatMode) {
			// If the strategy and symbol are present, but the no repeat mode isn't toggled, exclude the data
			return false;
		} else {
			// Strategy and symbol are present in table, check time and update if necessary
			java.util.Date tableTime = fetchStoredDictionaryTime(stratConfig, symbol);
			// Always called after the presence check, so the stored time exists.
			long elapsedTime = time.getTime() - tableTime.getTime();

			if (elapsedTime < repeatInterval * MIN_TO_MS) {
				// Not enough time has elapsed to reset the dictionary
				return false;
			} else {
				// Update the dictionary entry with a new timestamp
				removeStrategyStruct(stratConfig, symbol);
				strategyDelayTable.put(new StrategyStruct(stratConfig, symbol), time);
			}
		}

		newlyProcessedList.add(symbol);

		return true;
	}

	/**
	 * Linear scan over the keys; returns the current time when the pair is absent.
	 */
	private java.util.Date fetchStoredDictionaryTime(String strategy, String symbol) {
		java.util.Date date = new java.util.Date();
		for (StrategyStruct s : strategyDelayTable.keySet()) {
			if (s.strategyConfig.equals(strategy) && s.strategySymbol.equals(symbol)) {
				date = strategyDelayTable.get(s);
				break;
			}
		}

		return date;
	}

	/**
	 * Compares both fields, since keys are distinct objects even for equal pairs.
	 */
	private boolean areStrategyAndSymbolPresent(String strategy, String symbol) {
		for (StrategyStruct s : strategyDelayTable.keySet()) {
			if (s.strategyConfig.equals(strategy) && s.strategySymbol.equals(symbol)) {
				return true;
			}
		}

		return false;
	}

	private void removeStrategyStruct(String strategy, String symbol) {
		for (StrategyStruct s : strategyDelayTable.keySet()) {
			if (s.strategyConfig.equals(strategy) && s.strategySymbol.equals(symbol)) {
				// The break right after the removal ends the iteration over keySet before it can
				// go on over the changed map.
				this.strategyDelayTable.remove(s);
				break;
			}
		}
	}

	/**
	 * Turns the speed items into a radio group by checking the one whose text matches and clearing
	 * the rest.
	 */
	private void mutualExcludeItems(JMenuItem menuItem) {
		for (JMenuItem t : speedMenuItems) {
			if (t.getText().equals(menuItem.getText())) {
				t.setSelected(true);
			} else {
				t.setSelected(false);
			}
		}
	}

	/**
	 * Each throttled speed sets the timer delay in milliseconds; a longer delay releases the queue
	 * in fewer, larger groups, since each tick sends all rows due by then.
	 */
	private void slowest() {
		fakeStreaming = true;
		setStreamingAlertIntervalMS(7368);
		mutualExcludeItems(slowestToolStripMenuItem);
	}

	private void slow() {
		fakeStreaming = true;
		setStreamingAlertIntervalMS(2714);
		mutualExcludeItems(slowToolStripMenuItem);
	}

	/**
	 * Normal stops queuing but leaves the timer running; rows already queued keep draining on the
	 * existing schedule or are flushed with the next batch.
	 */
	private void normal() {
		fakeStreaming = false;
		mutualExcludeItems(normalToolStripMenuItem);
	}

	private void fast() {
		fakeStreaming = true;
		setStreamingAlertIntervalMS(368);
		mutualExcludeItems(fastToolStripMenuItem);
	}

	private void faster() {
		fakeStreaming = true;
		setStreamingAlertIntervalMS(136);
		mutualExcludeItems(fasterToolStripMenuItem);
	}

	private void fastest() {
		fakeStreaming = true;
		setStreamingAlertIntervalMS(50);
		mutualExcludeItems(fastestToolStripMenuItem);
	}

	/**
	 * Creates and starts the timer that drains the speed queue. On each tick it releases just
	 * enough leading rows to leave the number that the time remaining to queueFinish allows. The
	 * timer runs at every speed and does nothing while the queue is empty.
	 */
	private void defineTimer() {
		streamingAlertsTimerAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty queue returns before queueFinish, which is set only once rows are
				// queued, is read.
				if (queuedStreamingStrategies.size() == 0)
					return;
				Calendar current = Calendar.getInstance();
				// For example 900 ms left at 50 ms per row allows 18 rows to wait, so with 20
				// queued, 2 are sent; once queueFinish has passed, the count clamps to zero and
				// everything goes.
				int idealQueueSize = (int) ((queueFinish.getTimeInMillis() - current.getTimeInMillis()) / queuePeriod);
				if (idealQueueSize < 0)
					idealQueueSize = 0;
				int toSend = queuedStreamingStrategies.size() - idealQueueSize;
				if (toSend <= 0)
					return;
				ArrayList<RowData> current2 = new ArrayList<RowData>(toSend);
				for (int i = 0; i < toSend; i++)
					current2.add(queuedStreamingStrategies.get(i));
				// The sent rows are removed from the front of the queue, keeping arrival order.
				queuedStreamingStrategies.subList(0, toSend).clear();
				streamingAlertsData(current2);
			}
		};

		if (streamingAlertsTimer != null)
			streamingAlertsTimer.stop();

		if (streamingAlertsTimer == null) {
			streamingAlertsTimer = new Timer(streamingAlertIntervalMS, streamingAlertsTimerAction);
		} else {
			streamingAlertsTimer = new Timer(getStreamingAlertIntervalMS(), streamingAlertsTimerAction);
		}

		// A zero initial delay makes the first tick immediate.
		streamingAlertsTimer.setInitialDelay(0);
		streamingAlertsTimer.start();
	}

	/**
	 * Lays out the table in a scroll pane at the center and the footer for selectors at the
	 * bottom; the four-column model is a placeholder that the constructor replaces.
	 */
	private void initComponents() {
		pnlMultiStratFooter = new javax.swing.JPanel();
		pnlMultiStratFooter.setLayout(new java.awt.BorderLayout());

		jScrollPane = new javax.swing.JScrollPane();
		rowDataTable = new com.meldevik.util.RowDataTable();

		setLayout(new java.awt.BorderLayout());

		// Placeholder model, replaced by setTableModel in the constructor.
		rowDataTable.setModel(new javax.swing.table.DefaultTableModel(new Object[][] { { null, null, null, null },
				{ null, null, null, null }, { null, null, null, null }, { null, null, null, null } }, new String[] {
				"Title 1", "Title 2", "Title 3", "Title 4" }));
		jScrollPane.setViewportView(rowDataTable);

		add(jScrollPane, java.awt.BorderLayout.CENTER);
		add(pnlMultiStratFooter, java.awt.BorderLayout.SOUTH);

	}

	/**
	 * One strategy: its config, display name, colors, enabled state and at most one streaming feed
	 * and one history request. Being an inner class, it uses the panel's connection master,
	 * columns config and data handlers, and each callback checks that the source is still its
	 * current feed, so results from replaced feeds are dropped.
	 */
	public class DataWatcher implements IStreamingAlerts.Callbacks, IHistory.Callbacks {
		private IStreamingAlerts _streamingAlerts;
		private IHistory _history;
		private String _config;
		private String _name;
		private Color _foreGround;
		private Color _backGround;
		private boolean _disabled = false;

		/**
		 * Each watcher gets its own Color instances for its default black on white.
		 */
		public DataWatcher() {
			_foreGround = new Color(Color.BLACK.getRGB());
			_backGround = new Color(Color.WHITE.getRGB());
		}

		/**
		 * Always drops the current stream first. An enabled watcher with a valid config gets a new
		 * stream with its columns rewritten; a disabled one only has its columns rewritten, so a
		 * later enable starts from the current columns config.
		 */
		public void startData() {
			if (null != _streamingAlerts) {
				_streamingAlerts.stop();
				_streamingAlerts.setCallbacks(null);
				_streamingAlerts = null;
			}

			if (!_disabled && configValid()) {
				replaceColumnData();

				_streamingAlerts = _connectionMaster.getStreamingAlertsManager().getAlerts(_config);
				_streamingAlerts.setCallbacks(this);
				_streamingAlerts.start();
			}

			if (_disabled && configValid()) {
				replaceColumnData();
			}
		}

		/**
		 * Called from the feed's thread; the rows are tagged and passed on in a Swing event only
		 * if this feed is still the current one.
		 */
		public void streamingAlertsData(final java.util.List<RowData> data, final IStreamingAlerts source) {
			// Marshal onto the UI Thread
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// A stopped or replaced feed is no longer current, so its late rows are
					// discarded.
					if (MultiStrategy.DataWatcher.this._streamingAlerts == source) {
						for (RowData rowData : data) {
							rowData.getData().put(DataWatcher.class, MultiStrategy.DataWatcher.this);
						}

						newStreamingStrategies(data);
					}
				}
			});
		}

		/**
		 * Adopts the config and window name reported by the feed and installs its columns;
		 * installNewColumns skips the rebuild when they are unchanged.
		 */
		public void streamingAlertsConfig(final IStreamingAlerts source) {
			// Marshal onto the UI Thread
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (MultiStrategy.DataWatcher.this._streamingAlerts == source) {
						_config = source.getConfig();
						_name = source.getWindowName();
						installNewColumns(source.getColumns());
					}
				}
			});
		}

		/**
		 * Null and empty configs are both invalid, so such a watcher is never streamed or sent for
		 * history.
		 */
		public boolean configValid() {
			return null != _config && !_config.equals("");
		}

		/**
		 * Ends any history, then clears the config, which stops the stream and starts none.
		 */
		private void stop() {
			stopHistory();
			setConfig(null);
		}

		private void stopStreaming() {
			// This strategy is getting off the air.
			if (null != _streamingAlerts) {
				_streamingAlerts.stop();
				_streamingAlerts.setCallbacks(null);
				_streamingAlerts = null;
			}

		}

		/**
		 * Requests history for watcher d, which the single caller passes as this watcher, limited
		 * to its share of 1000 rows; for a divisor of 4, m is 250. Callers run
		 * getNumberSelectedStrategies first, which stops any earlier history.
		 */
		public void startHistory(java.util.Date startTime, java.util.Date endTime, MultiStrategy.DataWatcher d,
				int divisor) {
			// The division is done in double and truncated, so a divisor of 3 gives 333.
			double m = (double) 1000 / divisor;
			int max = (int) m;

			HistoryManager.HistoryRequest r = new HistoryManager.HistoryRequest();

			r.setConfig(d.getConfig());
			r.setStartTime(startTime);
			r.setEndTime(endTime);
			r.setMaxCount(max);

			// Streaming stops first, so live rows cannot mix with the history being loaded.
			d.stopStreaming();
			_history = _connectionMaster.getHistoryManager().getHistory(r);
			_history.setCallbacks(this);
			_history.start();
		}

		/**
		 * Detaches callbacks after stopping, so a running request cannot report into this watcher
		 * again.
		 */
		public void stopHistory() {
			// Stop the history if it is running
			if (null != _history) {
				_history.stop();
				_history.setCallbacks(null);
				_history = null;
			}
		}

		public String getConfig() {
			return _config;
		}

		/**
		 * A non-empty config has its column suffix replaced; a null config leaves startData with
		 * nothing to start, which is how stop ends the stream.
		 */
		public void setConfig(String config) {
			_config = config;

			if (config != null) {
				if (!config.isEmpty()) {
					replaceColumnData();
				}
			}

			startData();
		}

		public boolean getDisabled() {
			return _disabled;
		}

		/**
		 * Only a real change restarts the data.
		 */
		public void setDisabled(boolean disabled) {
			if (_disabled != disabled) {
				_disabled = disabled;
				startData();
			}
		}

		public void setName(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

		public void setForeground(Color foreGround) {
			_foreGround = foreGround;
		}

		public Color getForeground() {
			return _foreGround;
		}

		public void setBackground(Color backGround) {
			_backGround = backGround;
		}

		public Color getBackground() {
			return _backGround;
		}

		/**
		 * Cuts the config at its first "&show0" and appends the shared columns config plus
		 * "&col_ver=1"; for example "X&WN=A&show0=Price&show1=" becomes "X&WN=A" + columnsConfig +
		 * "&col_ver=1". When columnsConfig starts with "&show0", a second call gives the same
		 * result.
		 */
		private void replaceColumnData() {
			String colStringStart = COLUMNS_NUMBERSSPLIT_ON + "0";
			int stringLocation = _config.indexOf(colStringStart);

			// A config without "&show0" keeps all its text, and the columns are appended after it.
			if (stringLocation != -1) {
				_config = _config.substring(0, stringLocation);
			}

			_config = _config + multiStrategyConfiguration.columnsConfig + "&col_ver=1";
		}

		/**
		 * Stops history before restarting the stream; setConfigStreaming calls it for every
		 * watcher.
		 */
		public void switchToStreaming() {
			stopHistory();
			startData();
		}

		/**
		 * Empty batches are dropped on the calling thread; others go to historyData in a Swing
		 * event only if this request is still current.
		 */
		public void onHistoryData(final java.util.List<RowData> alerts, final IHistory source) {
			// Marshal onto the UI Thread
			if (alerts.size() > 0) {
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (MultiStrategy.DataWatcher.this._history == source) {
							historyData(alerts, MultiStrategy.DataWatcher.this);
						}
					}
				});
			}
		}

		/**
		 * Forwarded only while the request is still this watcher's current history, so stopped
		 * requests don't count toward completion.
		 */
		public void onHistoryStatus(final IHistory source) {
			// Marshal onto the UI Thread
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (MultiStrategy.DataWatcher.this._history == source) {
						historyStatus((com.meldevik.data.IHistory) source);
					}
				}
			});
		}
	}

	/**
	 * Returns the URL-decoded text between the first "&WN=" and the next "&";
	 * "A&WN=My+Alerts&show0=Price" gives "My Alerts". Without a name part, or when it is empty at
	 * the end, the result is "(No Name)".
	 */
	private String parseWindowName(String configString) {
		String[] firstPass = configString.split("&WN=");

		// A trailing empty part is dropped by split, so "X&WN=" also lands here.
		if (firstPass.length == 1)
			return "(No Name)";

		String[] lastPass = firstPass[1].split("&");

		try {
			// URLDecoder turns plus signs into spaces and decodes percent escapes.
			return URLDecoder.decode(lastPass[0], "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.warn("Unexpected", ex);
		}

		return "(No Name)";
	}

	/**
	 * Appends without a cap check and starts nothing; the watcher's own setConfig starts its data.
	 */
	public void addDataWatcher(DataWatcher watcher) {
		this.multiStrategyConfiguration.getStrategies().add(watcher);
	}

	@SuppressWarnings("unused")
	private void removeDataWatcher(DataWatcher watcher) {
		this.multiStrategyConfiguration.getStrategies().remove(watcher);
	}

	/**
	 * Owns the strategy list and the columns config shared by every strategy, and converts the
	 * list to and from the comma-joined text used by the collaborate dialog.
	 */
	public class MultiStrategyConfiguration {
		private final List<MultiStrategy.DataWatcher> strategies = new ArrayList<MultiStrategy.DataWatcher>();

		public List<MultiStrategy.DataWatcher> getStrategies() {
			return strategies;
		}

		/**
		 * Column suffix appended to every strategy config by replaceColumnData; it ends with an
		 * open numbered slot that addDefaultColumns fills.
		 */
		public String columnsConfig = "&show0=Price&show1=TV&show2=RV&show3=RD&show4=";

		/**
		 * Markers that collaborateAll writes and generateMultiStrategy splits on.
		 */
		private static final String FOREGROUND_PREFIX = "&Foreground=";
		private static final String BACKGROUND_PREFIX = "&Background=";

		/**
		 * Stops each watcher's history and stream before dropping it from the list.
		 */
		public void removeAllStrategies() {
			for (MultiStrategy.DataWatcher data : strategies) {
				data.stop();
			}
			strategies.clear();
		}

		public void configureStrategy(DataWatcher dataWatcher) {
			dataWatcher.getConfig();
		}

		/**
		 * Encodes each valid strategy as its config followed by "&Foreground=", its RGB,
		 * "&Background=", its RGB and "&disabled=1" when disabled, joins them with commas, and
		 * shows the text in the collaborate dialog. On run, the text replaces the strategies and
		 * true is returned.
		 */
		public boolean collaborateAll() {
			CollaborateForm form = new CollaborateForm(parentFrame, true);
			form.setLocationRelativeTo(MultiStrategy.this);

			String multi = "";
			boolean first = true;

			// Invalid configs are left out of the text, so those strategies are lost if the edited
			// text is applied.
			for (DataWatcher d : strategies) {
				if (d.configValid()) {
					if (first) {
						first = false;
					} else {
						multi += ',';
					}

					String foreground = Integer.toString(d.getForeground().getRGB());
					String background = Integer.toString(d.getBackground().getRGB());

					// Colors are written as signed integers from getRGB, which
					// generateMultiStrategy reads back with parseInt.
					multi += d.getConfig() + FOREGROUND_PREFIX + foreground + BACKGROUND_PREFIX + background;

					if (d.getDisabled()) {
						multi += "&disabled=1";
					}
				}
			}

			form.setConfig(multi);
			form.setVisible(true);

			final boolean aChangeWasMade = form.getReturnStatus() == 1; // RUN if
																		// form's
																		// returnStatus
																		// == 1

			if (aChangeWasMade) {
				setConfiguration(form.getConfig());
			}

			form.dispose();

			return aChangeWasMade;
		}

		/**
		 * One parsed segment of the collaborate text, before it becomes a DataWatcher.
		 */
		private class Strategies {
			public String SingleConfig;
			public String Columns;
			public int ForeGroundColor;
			public int BackGroundColor;
			public boolean Disabled;

			public Strategies() {
				SingleConfig = "";
				Columns = "";
				ForeGroundColor = 0;
				BackGroundColor = 0;
				Disabled = false;
			}
		}

		/**
		 * Complete default strategy appended when parsing fails partway through.
		 */
		private final String DEFAULT_CONFIG = "O=8000000000000000000000000_41D_0&WN=My+Alerts&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
		private final String MULTI_SPLIT_ON = ",";
		private final String COLUMNS_SPLIT_ON = "&show0";
		private final String COLUMNS_NUMBERSSPLIT_ON = "&show";
		private final String FOREGROUND_SPLIT = "&Foreground=";
		private final String BACKGROUND_SPLIT = "&Background=";
		private final String DISABLE_SPLIT = "&disabled=";

		/**
		 * Drops the empty parts split leaves when text starts with a separator or has two in a
		 * row.
		 */
		private String[] stripEmpties(String[] strings) {
			List<String> temp = new ArrayList<String>();

			for (String str : strings) {
				if (!str.isEmpty()) {
					temp.add(str);
				}
			}
			return temp.toArray(new String[temp.size()]);
		}

		/**
		 * Parses comma-separated segments, each a config with optional colors and a disabled
		 * marker. For "A&WN=X&show0=Price&show1=&Foreground=1&Background=2", the config becomes
		 * "A&WN=X", the columns "&show0=Price&show1=&show2=", the foreground 1 and the background
		 * 2.
		 */
		private List<Strategies> generateMultiStrategy(String encoded) {
			List<Strategies> result = new ArrayList<Strategies>();

			try {
				String[] segments = stripEmpties(encoded.split(MULTI_SPLIT_ON));

				for (String seg : segments) {
					Strategies strat = new Strategies();

					// A second non-empty part after "&disabled=" marks the strategy disabled;
					// "&disabled=" with nothing after it leaves it enabled.
					String[] DisabledState = stripEmpties(seg.split(DISABLE_SPLIT));

					String[] configSplit = stripEmpties(DisabledState[0].split(FOREGROUND_SPLIT));
					String SingleConfig = configSplit[0];

					// The config splits into the strategy before "&show0" and its column entries
					// after it.
					String[] strategyColumns = stripEmpties(SingleConfig.split(COLUMNS_SPLIT_ON));

					if (strategyColumns.length == 1) {
						strat.SingleConfig = strategyColumns[0];
						strat.Columns = COLUMNS_SPLIT_ON + "=";
					} else {
						// Counting the numbered entries opens the next slot; "=Price&show1=" holds
						// two entries, so "&show2=" is appended.
						String[] numberOfColumns = stripEmpties(strategyColumns[1].split(COLUMNS_NUMBERSSPLIT_ON));
						int noColmns = numberOfColumns.length;

						strat.SingleConfig = strategyColumns[0];
						strat.Columns = COLUMNS_SPLIT_ON + strategyColumns[1] + COLUMNS_NUMBERSSPLIT_ON
								+ Integer.toString(noColmns) + "=";
					}

					// With no "&Background=" part, the background is white; with no
					// "&Foreground=" part, the strategy is black on white.
					String[] colorsSplit = configSplit.length > 1
							? stripEmpties(configSplit[1].split(BACKGROUND_SPLIT)) : new String[0];

					if (colorsSplit.length == 2) {
						strat.ForeGroundColor = Integer.parseInt(colorsSplit[0]);
						strat.BackGroundColor = Integer.parseInt(colorsSplit[1]);
					} else if (colorsSplit.length == 1) {
						strat.ForeGroundColor = Integer.parseInt(colorsSplit[0]);
						strat.BackGroundColor = Color.WHITE.getRGB();
					} else {
						strat.ForeGroundColor = Color.BLACK.getRGB();
						strat.BackGroundColor = Color.WHITE.getRGB();
					}

					// Color and column parsing happen first, so a bad number skips this segment
					// and goes to the catch.
					if (DisabledState.length == 2) {
						strat.Disabled = true;
					}
					result.add(strat);
				}
			} catch (Exception ex) {
				// The failing segment and any after it are lost; if nothing was parsed, the empty
				// list makes setConfiguration keep the columns config.
				MultiStrategy.logger.warn("Parsing multistrat", ex);

				if (result.isEmpty())
					return result;

				// Append a default strategy after the ones parsed so far
				Strategies strat = new Strategies();
				strat.SingleConfig = DEFAULT_CONFIG;
				strat.ForeGroundColor = Color.BLACK.getRGB();
				strat.BackGroundColor = Color.WHITE.getRGB();
				result.add(strat);
			}

			return result;
		}

		/**
		 * Parses before stopping anything, then replaces every strategy. The first segment's
		 * columns become the shared columns config before any watcher is configured, so setConfig
		 * appends the new columns.
		 */
		public void setConfiguration(String config) {
			List<Strategies> newStrategies = generateMultiStrategy(config);

			this.removeAllStrategies();

			// Segments beyond the cap are dropped one by one, each logged with its parsed name.
			while (newStrategies.size() > MAX_STRATEGIES) {
				String name = parseWindowName(newStrategies.get(MAX_STRATEGIES).SingleConfig);
				MultiStrategy.logger.info("Multistrategy over limit ignoring: " + name);
				newStrategies.remove(MAX_STRATEGIES);
			}

			if (newStrategies.size() > 0) {
				// An empty parse leaves the strategy list empty and the columns config unchanged.
				this.columnsConfig = newStrategies.get(0).Columns;
				
				for (Strategies s : newStrategies) {
					DataWatcher data = new DataWatcher();

					// setConfig starts the stream before colors and the disabled flag are set;
					// setDisabled(true) then stops it again.
					data.setConfig(s.SingleConfig);
					data.setForeground(new Color(s.ForeGroundColor));
					data.setBackground(new Color(s.BackGroundColor));
					data.setDisabled(s.Disabled);

					strategies.add(data);
				}
			}
		}

		/**
		 * Reapplying each watcher's own config rewrites its column suffix with the current columns
		 * config and restarts its stream.
		 */
		public void updateColumns() {
			for (DataWatcher data : strategies) {
				data.setConfig(data._config);
			}
		}
	}

	/**
	 * Renders the strategy name column as wrapping text. The text is looked up at paint time from
	 * the row's watcher, and the row height is raised to fit one or two lines but never lowered.
	 */
	private static class StrategyNameCellRenderer extends javax.swing.JTextArea implements TableCellRenderer {
		private RowDataTable rowDataTable;
		private javax.swing.JTable table;
		private Color color;
		private int row;
		private int column;

		@SuppressWarnings("unused")
		private boolean isSelected;
		@SuppressWarnings("unused")
		private boolean hasFocus;

		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.setWrapStyleWord(true);
			super.setLineWrap(true);
			setOpaque(true);

			// The table font is used, so row heights follow the font the user chose.
			java.awt.Font tableFont = table.getFont();
			setFont(tableFont);

			this.table = table;
			rowDataTable = (RowDataTable) table;
			color = rowDataTable.getForeground();
			this.row = row;
			this.column = column;
			this.isSelected = isSelected;

			if (isSelected) {
				this.setBackground(table.getSelectionBackground());
				this.setForeground(table.getSelectionForeground());
			} else {
				this.setBackground(table.getBackground());
				this.setForeground(table.getForeground());
			}

			this.hasFocus = hasFocus;

			return this;
		}

		/**
		 * Reads the watcher's name from the row being painted; rows with no watcher stored show no
		 * text.
		 */
		protected void paintComponent(java.awt.Graphics g) {
			TableModel tm = rowDataTable.getModel();
			RowDataTableModel rModel = (RowDataTableModel) tm;

			// Rows beyond the model's count show no text.
			if (row > rModel.getRowCount()) {
				setText("");
			} else {
				RowData rowData = rModel.getRow(row);
				if (rowData.getData().containsKey(DataWatcher.class)) {
					DataWatcher watcher = (DataWatcher) rowData.getData().get(DataWatcher.class);
					setText(watcher._name);
				} else {
					setText("");
				}
			}

			try {
				TableColumn col = table.getColumnModel().getColumn(this.column);

				// With a 14 pixel font height, one line needs 17, raised to the 20 pixel minimum,
				// and two lines need 34.
				int fontHeight = getFontMetrics(getFont()).getHeight() + 3;
				int singleRowHeight = fontHeight;
				int doubleRowHeight = fontHeight * 2;

				if (singleRowHeight < 20) {
					singleRowHeight = 20;
				}
				int textWidth = getFontMetrics(getFont()).stringWidth(getText());
				if (textWidth > col.getPreferredWidth()) {
					// Text wider than the column's preferred width gets the two-line height;
					// heights are only raised, so a row sized for a longer name keeps its height.
					if (table.getRowHeight(this.row) < doubleRowHeight)
						table.setRowHeight(this.row, doubleRowHeight);
				} else {
					if (table.getRowHeight(this.row) < singleRowHeight)
						table.setRowHeight(this.row, singleRowHeight);
				}
			} catch (Throwable e) {
				MultiStrategy.logger.warn(
						"Exception setting rowheight for description: " + getText() + ", row: " + this.row
								+ ", column: " + this.column, e);
			}

			// A 2 pixel empty border on every side keeps the text off the cell edges.
			super.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
			super.paintComponent(g);
		}
	}
}
