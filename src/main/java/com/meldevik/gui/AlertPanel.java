package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IHistory.HistoryDisposition;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.oddsmaker.OddsMakerConfig;
import com.meldevik.gui.oddsmaker.OddsMakerResultsDialog;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AlertColors;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.Depressible;
import com.meldevik.util.ISortIndicator;
import com.meldevik.util.RowDataRowSorter;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableColumnState;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.SaveGridContent;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A column of alerts.
 * 
 * This GUI object does not assume that it is being used at the top-level.
 * That is, you can have multiple copies for display in a notebook interface.
 * 
 * In particular, it supports switching configurations on the fly.
 */
@SuppressWarnings("serial")
public class AlertPanel extends javax.swing.JPanel implements
RowDataTable.Customizer, ActionListener, IHistory.Callbacks,
IStreamingAlerts.Callbacks, MouseListener, ISaveLayout {
	/**
	 * Counter for rows made by the Send Test Rowdata item; it is incremented before use, so the
	 * first test row gets ID 1 and a description ending in "1".
	 */
	private int lastTestRowDataId = 0;
    /**
     * For debugging and logging.
     */
    private static final Logger logger = 
        Logger.getLogger(AlertPanel.class.getName());
    
    /**
     * Needed to perform queries.
     */
    ConnectionMaster connectionMaster;
    
    /**
     * Source of the per-alert-type colour class; prepareRenderer asks it for the Bullish, Bearish
     * or Neutral class of every row that is neither selected nor recent.
     */
    GeneralInfoManager generalInfo;
    
    /**
     * The current configuration string, as a CGI parameter list.
     */
    String config = "";
    

	/**
	 * Saved column widths, text preferences and order, keyed by position in view order;
	 * applyListState moves columns in the TreeMap's ascending key order, and restore fills it from
	 * the ORDER list of a saved layout.
	 */
	private TreeMap<Integer, RowDataTableColumnState> columnStates = new TreeMap<Integer, RowDataTableColumnState>();
    
    /**
     * The data that we will be displaying in this table.
     * This should always be valid, even when nothing is selected, so the
     * do-it-yourself renderer doesn't check for nulls.
     */
    RowDataTableModel alertsTableModel = new RowDataTableModel();
    
	/**
	 * True while the panel shows a history request rather than real-time alerts; SaveLayout uses
	 * it to write the live-mode sort and no-repeat settings instead of the history ones.
	 */
	private boolean currentlyUsingHistory = false;
	/**
	 * Time frame from the Time Frame dialog or a default one; its start and end times are reused
	 * when the no-repeat dialog re-runs history, and openConfigWindow pushes a new configuration
	 * into it.
	 */
	private HistoryTimeFrame.ConfigHistory currentConfigHistory = null;
	
    
    /**
     * Run historical queries.
     * null if no query is running.  We expect this variable to be
     * overwritten every time the user starts a new query, or re-configures
     * the current one.
     */
    private IHistory history = null;

	/**
     * Get streaming alerts based on the same configuration as above.
     * null if streaming alerts are not running.  We expect this 
     * variable to be overwritten every time the user starts a new query, or 
     * re-configures the current one.
     */
    private IStreamingAlerts streamingAlerts = null;

	/**
	 * Set by openConfigWindow so the next installNewColumns rebuilds the columns even when the new
	 * strategy's columns equal the old ones; installNewColumns clears it again.
	 */
	private boolean changingStrategy = false;
    
    
    /**
     * Window name handed to the backtest dialog; updateWindowName refreshes it whenever a named
     * streaming subscription is shown.
     */
    private String oddsMakerName;
    
    /**
     * The columns currently installed in the table.  null until the first
     * set of columns arrives from the server.
     */
    private List<ColumnInfo> columns = null;
	/** 
	 * Set to true if user selects "Don't repeat for..." and confirms it.
	 * History mode turns this off; previousNoRepeatModeSetting remembers the
	 * value so that it can be turned back on when returning to real time.
	 */
	private boolean inNoRepeatMode = false;
	/**
	 * Holds the user's no-repeat choice while history forces it off, so that enableLiveAlerts and
	 * openConfigWindow can put it back.
	 */
	private boolean previousNoRepeatModeSetting = false;
	/**
	 * No-repeat interval in minutes; shouldBeInserted multiplies it by 60 000 to get milliseconds,
	 * and zero means a symbol already seen is not shown again while no-repeat mode is on.
	 */
	private int repeatInterval = 0;
	/**
	 * Per symbol, the server time of the last alert let through by no-repeat filtering; it is
	 * cleared when the configuration, the mode or the interval changes, so filtering starts fresh.
	 */
	private final HashMap<String, Date> symbolDelayTable = new HashMap<String, Date>();
	/**
	 * Emptied at the start of every showStreamingAlerts batch.
	 */
	private final ArrayList<String> newlyProcessedList = new ArrayList<String>();
	/**
	 * Symbols of rows added in grouped mode while no-repeat is off; it is emptied at the start of
	 * every showStreamingAlerts batch, so it only describes the latest batch.
	 */
	private final ArrayList<String> notInRepeatList = new ArrayList<String>();
	/**
	 * Group type, sort type and sort column copied from groupSortBy when history mode starts;
	 * restoreGroupSortByData and SaveLayout put them back so the live-mode grouping survives a
	 * history session.
	 */
	private RowDataTable.GroupType selectedGroupTypeBak;
	private RowDataTable.SortType selectedSortTypeBak;
	private ColumnInfo selectedSortColumnInfoBak;
	/**
	 * One modal group-and-sort dialog reused for the panel's lifetime; besides being shown, its
	 * getters are read in several places as the current group and sort choice.
	 */
	private GroupSortBy groupSortBy;
	/**
	 * Guards the backup above so it is taken once per history session: the first history switch
	 * saves, later switches in the same session keep the live settings, and enableLiveAlerts
	 * resets it.
	 */
	private boolean groupSortBySaved = false;
	/**
	 * Whether sorting was on in live mode before history began; enableLiveAlerts uses it to choose
	 * between restoring Group and Sort By and going back to Newest First.
	 */
	private boolean wasSortingEnabled;
	/**
	 * Sort column name read from a saved layout; it cannot be matched until the server sends
	 * columns, so restoreSortByIfNecessary resolves it on the next streaming configuration event
	 * while needToRestoreSortBy is set.
	 */
	private String importSortBy;
	private boolean needToRestoreSortBy = false;
	/**
	 * Group type applied to incoming rows; deletionList reads it to decide which rows of a symbol
	 * to drop, and KeepAll skips duplicate removal entirely.
	 */
	private RowDataTable.GroupType selectedGroupType = RowDataTable.GroupType.KeepNewest;
	/**
	 * True when Group and Sort By is active rather than Newest First; it selects the branch in
	 * showStreamingAlerts that merges, de-duplicates and groups rows instead of inserting them one
	 * by one with insertRow.
	 */
	private boolean sortingEnabled = false;
	private RowDataTable.SortType selectedSortType = RowDataTable.SortType.Ascending;
	/**
	 * Column to sort by; null until chosen or restored, in which case sortRows falls back to the
	 * sorter built with true.
	 */
	private ColumnInfo selectedSortColumnInfo;
	/**
	 * False while showStreamingAlerts is working on a batch; createGroupSortByDialog waits for it
	 * to become true before re-sorting the table.
	 */
	private boolean streamingAlertsComplete = true;

	private boolean textHeaders = true; /* default is to get text headers */

	/**
	 * Last file name chosen in the Save Contents dialog, offered again next time; while null, a
	 * name built from the window name is suggested instead.
	 */
	private String fileNameSavedContents = null;

	/**
	 * Holds the preferText value last set through the Graphical Indicator item; refreshColumns
	 * applies it to every rebuilt column.
	 */
	private boolean isGraphicalMode;
	/**
	 * Backtest settings kept between dialog runs, written by SaveLayout and replaced with a
	 * freshly loaded request by restore.
	 */
	private OddsMakerManager.OddsMakerRequest oddsMakerRequest = new OddsMakerManager.OddsMakerRequest();


	/**
	 * History combo boxes made by getHistoryCombobox; only the first one is read, and menu
	 * handling and updateTimeFrameMenuItems assume it exists.
	 */
	ArrayList cBoxes = new ArrayList();
	/**
	 * One-shot flag set just before the panel changes the combo selection itself; the combo
	 * listener sees it, clears it and ignores that event, so a programmatic change does not start
	 * a second query.
	 */
	private boolean usedContextMenuHistoryTimeFrame = false;
	/**
	 * Tells the Today, Yesterday and Time Frame handlers that the request came from the combo: it
	 * bypasses the toggle check in the Today and Yesterday handlers and lets a cancelled Time
	 * Frame dialog put the combo back on its previous entry.
	 */
	private boolean usingHistoryCombo = false;
	/**
	 * Index of the last combo entry that led to an action, restored when the Time Frame dialog is
	 * cancelled from the combo.
	 */
	private int visitedHistoryComboIndex = 0;
	/**
	 * Panel foreground colour captured at construction; FontCellRenderer uses it to draw the More
	 * entry as available.
	 */
	private final Color FOREGROUND = getForeground();
	private final int COMBO_WIDTH = 133;
	private final int COMBO_HEIGHT = 26;
	/**
	 * When true, the chosen sound file is played for each alert row shown; set from the Options
	 * dialog and saved in the layout.
	 */
	private boolean isInSoundMode = false;
	private File soundFile;
	/**
	 * Speed check items, filled in the constructor from slowest to fastest, so mutualExcludeItems
	 * can leave exactly one checked.
	 */
	private final ArrayList<javax.swing.JMenuItem> speedMenuItems = new ArrayList<javax.swing.JMenuItem>();
	/**
	 * Alerts held back while fake streaming is on; newStreamingAlerts appends to it and the timer
	 * releases it from the front, keeping arrival order.
	 */
	private final ArrayList<RowData> queuedStreamingAlerts = new ArrayList<RowData>();
	/**
	 * Time by which the timer should have released the whole queue; reset to the estimated input
	 * period minus 100 ms after each fake-streaming batch.
	 */
	private Calendar queueFinish;
	/**
	 * Target gap in milliseconds between released alerts; kept at 1 or more so the timer's
	 * division cannot be by zero.
	 */
	private int queuePeriod;
	/**
	 * Swing timers fire on the event dispatch thread, the same thread the invokeLater callbacks
	 * use, so the queue is shared between them without locking.
	 */
	private Timer streamingAlertsTimer;
	private ActionListener streamingAlertsTimerAction;
	
	/**
	 * Reports whether incoming alerts are being queued and paced by the timer, which is the case
	 * for every speed but Normal.
	 */
	public boolean getFakeStreaming() {
		return fakeStreaming;
	}
	
	/** 
	 * True when incoming alerts are queued and released by the timer
	 * at the selected speed instead of being shown immediately.
	 */
	private boolean fakeStreaming = false;

	/**
	 * Current timer delay in milliseconds; the default of 50 is the same as the Fastest setting.
	 */
	private int streamingAlertIntervalMS = 50;
	
	public int getStreamingAlertIntervalMS() {
		return streamingAlertIntervalMS;
	}
	
	/**
	 * Restarts the timer with the new delay and no initial delay, so the new pace applies from the
	 * next tick instead of after one more old interval.
	 */
	public void setStreamingAlertIntervalMS(int value) {
		streamingAlertIntervalMS = value;
		if ( streamingAlertsTimer != null )
			streamingAlertsTimer.stop();
		streamingAlertsTimer.setDelay(value);
		streamingAlertsTimer.setInitialDelay(0);
		streamingAlertsTimer.start();
	}

	/**
	 * Owner frame passed to the modal dialogs this panel opens.
	 */
	private JFrame parentFrame = null;
	/**
	 * Link to the window master, used for symbol linking, popup extensions, cloud saving and the
	 * window title; it may be null, and the code checks before using it.
	 */
	private final AlertPair alertPair; 
	
	/**
	 * The connection master is saved in a member variable and used to create
	 * more queries.
	 * @param config The initial configuration string.
	 * @see setConfiguration()
	 */
	public AlertPanel(ConnectionMaster connectionMaster,String config, AlertPair alertPair) {
		
		// initComponents must run first because every later step uses alertWindow, scrollPane or
		// the footer panel it creates.
		initComponents();
		this.alertPair = alertPair;
		this.parentFrame = (JFrame) SwingUtilities.getRoot(this);
		this.connectionMaster = connectionMaster;
        this.generalInfo = connectionMaster.getGeneralInfoManager();
		this.config = config;
        // Installs the shared model and registers this panel as the table customizer, so
        // prepareRenderer below colours the cells.
        alertWindow.setTableModel(alertsTableModel, this);
        alertWindow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Header double-clicks reach mouseClicked below, which opens the group-and-sort dialog for
		// the clicked column.
		alertWindow.getTableHeader().addMouseListener(this);

		// Built once here and reused; its getters also serve as the live source of group and sort
		// choices.
		groupSortBy = new GroupSortBy(parentFrame, true);
		
		// Double-clicking a row passes that row's SYMBOL value to the window master's symbol
		// linking listener.
		alertWindow.addMouseListener(new java.awt.event.MouseListener() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if ( e.getClickCount() == 2 ) {
					// Converts the selected view row to a model index, since grouping and sorting
					// can make the two differ.
					int row = alertWindow.convertRowIndexToModel(alertWindow.getSelectedRow());
					RowData rowData = alertsTableModel.getRow(row);
					if ( null != rowData ) {
						String symbol = rowData.getData().get("SYMBOL").toString();
						if ( null != alertPair && symbol != null )
							alertPair.getWindowMaster().fireSymbolLinkingListener(symbol);
					}
				}
			}
			public void mousePressed(java.awt.event.MouseEvent e) {
			}
			public void mouseReleased(java.awt.event.MouseEvent e) {
			}
			public void mouseEntered(java.awt.event.MouseEvent e) {
			}
			public void mouseExited(java.awt.event.MouseEvent e){
			}
		}
		);
		// Before the popup opens: select the row under the click, set up the Graphical Indicator
		// item for the column there, refresh the history labels, and let the window master add
		// entries for the clicked symbol.
		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
	
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}	
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				String symbol = null;

				Object source = popupMenu.getInvoker();
				if ( source instanceof javax.swing.JTable ) {

					JTable invoker = (JTable) popupMenu.getInvoker();
					// The trigger point is read from the invoker's popupTriggerLocation client
					// property; the row and column found there decide what the menu acts on.
					Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
					int row = alertWindow.rowAtPoint(p);
					RowData rowData = alertsTableModel.getRow(row);
					if ( null != rowData ) {
						alertWindow.setRowSelectionInterval(row, row);
					}
					
					symbol = processGraphicMenuItem(p);
				} else {
					// Opened outside the table, so there is no column to offer the graphical
					// indicator for.
					graphicalIndicatorToolStripMenuItem.setEnabled(false);
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				}
				updateTimeFrameMenuItems();
				if ( null != alertPair ) {
					alertPair.getWindowMaster().firePopupListener(popupMenu, symbol);
				}

			}
       });
		// Menu items must exist before setConfiguration below, whose updateGuiFromState sets their
		// enabled and checked state.
		addPopupMenuItems();
       
       speedMenuItems.add(slowestToolStripMenuItem);
       speedMenuItems.add(slowToolStripMenuItem);
       speedMenuItems.add(normalToolStripMenuItem);
       speedMenuItems.add(fastToolStripMenuItem);
       speedMenuItems.add(fasterToolStripMenuItem);
       speedMenuItems.add(fastestToolStripMenuItem);
       
       // The timer starts now and keeps ticking even when nothing is queued; an empty queue makes
       // each tick return at once.
       defineTimer();
       
       // Starts the first subscription, or none when the configuration is empty.
       setConfiguration(config);
	}

    /**
     * Allow the window master to add a component to the footer.
     */
    public void addComponent(Selector selector) {
    	// The selector sits on the footer's west side, with the backtest button on the east.
    	pnlAlertFooter.add(selector,BorderLayout.WEST);
    }

	/**
     * Consume a new configuration string.  This stops any current streaming
     * alerts or history request, clears the table and, if the configuration
     * is not empty, starts a new streaming alerts subscription.  Even if you
     * are setting the configuration to the same old value, you get a new
     * subscription and a clean slate.
     */
    public final void setConfiguration(String config) {
        // Stopping and nulling the old sources first means their late callbacks no longer match
        // the current source and are ignored.
        clearOldData();
        if (null == config) config = ""; // Save us from NullPointerException
        this.config = config;
        if (!"".equals(config)) {
            // Each call gets a new subscription object; the callbacks compare the sender with this
            // field by identity to drop data from older ones.
            streamingAlerts = connectionMaster.getStreamingAlertsManager().
                    getAlerts(config);
            streamingAlerts.setCallbacks(this);
            streamingAlerts.start();
        }
        updateGuiFromState();
	}

	/**
	 * To support testing.
     * @return The configuration string for this alert.
	 */
	String getConfig() {
		return config;
	}
	
    /**
     * Color each row by selection, recency and alert type.
     */
    @Override
    public Component prepareRenderer(
    		final TableCellRenderer renderer, 
    		final Component component, 
    		final int row, 
    		final int column) {
    	int rowIndex = -2;
        try {
        	// Converts from view row to model row first, because grouping and sorting can reorder
        	// the view.
        	rowIndex = alertWindow.convertRowIndexToModel(row);
        	if ( rowIndex == -2 ) return null;
            RowData data = alertsTableModel.getRow(rowIndex);
    		// Precedence: selection colours win, then the recent-row colours marked on rows of the
    		// latest grouped batch, then the alert type's Bullish, Bearish or Neutral colours from
    		// the table's colour set.
    		boolean rowIsSelected = alertWindow.isRowSelected(row);
            final String alertType = data.getAsString("TYPE");
            if ( null == component )
            	return null;
            if ( rowIsSelected ) {
            	component.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
            	component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());   
            } else if ( data.isRecent() ){
            	component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
            	component.setBackground(Environment.getInstance().getRecentRowBackgroundColor()); 
            } else {
	            switch(generalInfo.getAlertColor(alertType)) {
	            case Bullish:
	            	component.setForeground(alertWindow.getAlertColors().getBullishFg());
	            	component.setBackground(alertWindow.getAlertColors().getBullishBg());
	            	break;
	            case Bearish:
	            	component.setForeground(alertWindow.getAlertColors().getBearishFg());
	            	component.setBackground(alertWindow.getAlertColors().getBearishBg());
	            	break;
	            case Neutral:
	            	component.setForeground(alertWindow.getAlertColors().getNeutralFg());
	            	component.setBackground(alertWindow.getAlertColors().getNeutralBg());
	            	break;
	            default:
	            	// An alert type with any other colour class gets only an orange background;
	            	// the foreground stays as the renderer left it.
	            	component.setBackground(Color.ORANGE);
	            	break;
	            }
            }
        } catch (Exception e){
            // A failure is logged with the view row, column and model row, and the component is
            // still returned so painting goes on.
            logger.warn("Exception in prepareRenderer: " +row +", column: " + column + ", modelRow: " + rowIndex, e);
        } 
        return component;
    }
    
	/**
	 * Menu items are created in addPopupMenuItems; actionPerformed compares the event source with
	 * these fields by identity.
	 */
	private javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();
	private javax.swing.JMenuItem configureToolStripMenuItem = null;
	private javax.swing.JMenuItem collaborateToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem liveToolStripMenuItem = null;
	private javax.swing.JMenuItem moreToolStripMenuItem = null;
	private javax.swing.JMenuItem timeFrameToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem todayTimeFrameToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem yesterdayTimeFrameToolStripMenuItem = null;
	private javax.swing.JMenuItem settingsToolStripMenuItem = null;
	private javax.swing.JMenu viewModeMenu = null;
	private javax.swing.JMenu saveMenu = null;
	private javax.swing.JCheckBoxMenuItem newestFirstToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem groupAndSortByToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem dontRepeatForToolStripMenuItem = null;
	private javax.swing.JMenuItem clearToolStripMenuItem = null;
	private javax.swing.JMenuItem selectColorsToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
	private javax.swing.JMenuItem graphicalIndicatorToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem slowestToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem slowToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem normalToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem fastToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem fasterToolStripMenuItem = null;
	private javax.swing.JCheckBoxMenuItem fastestToolStripMenuItem = null;
	private javax.swing.JMenuItem runOddsMakerToolStripMenuItem = null;
	private javax.swing.JMenuItem saveToCloudToolStripMenuItem = null;
	private javax.swing.JMenuItem saveContentsToolStripMenuItem = null;
	/**
	 * Debug item that logs every table row at warn level through actionPerformed.
	 */
	private javax.swing.JMenuItem debuggingForDave = null;
	/**
	 * Debug item that pushes a fake HB alert for symbol TEST through the current subscription.
	 */
	private javax.swing.JMenuItem sendTestRowDataMenuItem = null;
    
    javax.swing.JPopupMenu getPopup()
    {
    	return popupMenu;
    }
    
	/**
	 * Bounds of the last history request, kept so that a group-type change can re-run the same
	 * request.
	 */
	private Date currentHistoryStartTime;

	private Date currentHistoryEndTime;
	
	/**
	 * Relabels the Today and Yesterday entries in both the menu and the combo: before 08:00 or at
	 * the weekend they read Last Trading Day and Previous Trading Day. Combo entries 1 and 2 are
	 * replaced and the old selection index restored, with the skip flag set so the combo listener
	 * ignores the resulting event.
	 */
	private void updateTimeFrameMenuItems()
	{
		
		JComboBox box = (JComboBox)cBoxes.get(0);
		int index = box.getSelectedIndex();
		usedContextMenuHistoryTimeFrame = true; 
		if(isPriorToPreMarket()|| isTheWeekend())
		{
			todayTimeFrameToolStripMenuItem.setText("Last Trading Day");
			yesterdayTimeFrameToolStripMenuItem.setText("Previous Trading Day");
			// Remove then insert at the same index keeps the five entries in their places; index 2
			// is removed only after index 1 is re-inserted, so the positions line up.
			box.removeItemAt(1);
			box.insertItemAt("Last Trading Day", 1);
			box.removeItemAt(2);
			box.insertItemAt("Previous Trading Day", 2);
			usedContextMenuHistoryTimeFrame = true; 
			box.setSelectedIndex(index);
		}
		else
		{
			todayTimeFrameToolStripMenuItem.setText("Today");
			yesterdayTimeFrameToolStripMenuItem.setText("Yesterday");
			box.removeItemAt(1);
			box.insertItemAt("Today", 1);
			box.removeItemAt(2);
			box.insertItemAt("Yesterday", 2);
			usedContextMenuHistoryTimeFrame = true; 
			box.setSelectedIndex(index);
		}
	}
	

	
	
	private boolean isTheWeekend() 
	{
		Calendar now = Environment.getInstance().getCalendarInPreferredTimeZone();
		// Calendar numbers Saturday as 7 and Sunday as 1, so this is true on Saturday and Sunday
		// in the preferred time zone.
		return now.get(Calendar.DAY_OF_WEEK) == 7 || now.get(Calendar.DAY_OF_WEEK) == 1;
	}

	private boolean isPriorToPreMarket()
	{
		Calendar now = Environment.getInstance().getCalendarInPreferredTimeZone();
		int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		// True from 00:00 up to 07:59 in the preferred time zone.
		return hourOfDay >= 0 && hourOfDay < 8;
	}

	/**
	 * Builds the context menu; every item reports to actionPerformed, which tells them apart by
	 * identity.
	 */
	private void addPopupMenuItems() {
        debuggingForDave = new javax.swing.JMenuItem("Dump rowdatas");
        debuggingForDave.addActionListener(this);
		
        sendTestRowDataMenuItem = new javax.swing.JMenuItem("Send Test Rowdata");
        sendTestRowDataMenuItem.addActionListener(this);

		configureToolStripMenuItem = new javax.swing.JMenuItem("Configure...");
		configureToolStripMenuItem.addActionListener(this);
		popupMenu.add(configureToolStripMenuItem);
		
		collaborateToolStripMenuItem = new javax.swing.JMenuItem("Collaborate...");
		collaborateToolStripMenuItem.addActionListener(this);
		popupMenu.add(collaborateToolStripMenuItem);
		
		javax.swing.JMenu historyMenuFolder = new javax.swing.JMenu("History");

		// Real Time starts checked because the panel begins in live mode.
		liveToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Real Time", true);
		liveToolStripMenuItem.addActionListener(this);
		todayTimeFrameToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Today", false);
		todayTimeFrameToolStripMenuItem.addActionListener(this);
		yesterdayTimeFrameToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Yesterday", false);
		yesterdayTimeFrameToolStripMenuItem.addActionListener(this);
		moreToolStripMenuItem = new javax.swing.JMenuItem("More");
		moreToolStripMenuItem.addActionListener(this);
		timeFrameToolStripMenuItem = new javax.swing.JMenuItem("Time Frame...");
		timeFrameToolStripMenuItem.addActionListener(this);
		historyMenuFolder.add(liveToolStripMenuItem);
		historyMenuFolder.add(todayTimeFrameToolStripMenuItem);
		historyMenuFolder.add(yesterdayTimeFrameToolStripMenuItem);
		historyMenuFolder.add(moreToolStripMenuItem);
		historyMenuFolder.add(timeFrameToolStripMenuItem);
		popupMenu.add(historyMenuFolder);

		runOddsMakerToolStripMenuItem = new javax.swing.JMenuItem("Backtest Strategy");
		runOddsMakerToolStripMenuItem.addActionListener(this);
		popupMenu.add(runOddsMakerToolStripMenuItem);
		
		popupMenu.addSeparator();

		javax.swing.JMenu displayMenuFolder = new javax.swing.JMenu("Display");

		clearToolStripMenuItem = new javax.swing.JMenuItem("Clear");
		clearToolStripMenuItem.addActionListener(this);
		displayMenuFolder.add(clearToolStripMenuItem);
		
		selectColorsToolStripMenuItem = new javax.swing.JMenuItem("Select Colors...");
		selectColorsToolStripMenuItem.addActionListener(this);
		displayMenuFolder.add(selectColorsToolStripMenuItem);

		viewModeMenu = new javax.swing.JMenu("View Mode");

		newestFirstToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Newest First");
		newestFirstToolStripMenuItem.setSelected(true);
		newestFirstToolStripMenuItem.addActionListener(this);
		viewModeMenu.add(newestFirstToolStripMenuItem);

		groupAndSortByToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Group and Sort By...");
		groupAndSortByToolStripMenuItem.addActionListener(this);
		viewModeMenu.add(groupAndSortByToolStripMenuItem);

		
		dontRepeatForToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Don't Repeat For...");
		// Starts matching inNoRepeatMode, which is false at construction.
		dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
		dontRepeatForToolStripMenuItem.addActionListener(this);
		viewModeMenu.add(dontRepeatForToolStripMenuItem);

		displayMenuFolder.add(viewModeMenu);
		
		textHeadersToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Text Headers");
		textHeadersToolStripMenuItem.setSelected(textHeaders);
		textHeadersToolStripMenuItem.addActionListener(this);
		displayMenuFolder.add(textHeadersToolStripMenuItem);
		
		graphicalIndicatorToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Graphical Indicator");
		graphicalIndicatorToolStripMenuItem.addActionListener(this); 
		displayMenuFolder.add(graphicalIndicatorToolStripMenuItem);
		
		javax.swing.JMenu speedMenu = new javax.swing.JMenu("Speed");

		slowestToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Slowest");
		slowestToolStripMenuItem.addActionListener(this);
		speedMenu.add(slowestToolStripMenuItem);
		slowToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Slow");
		slowToolStripMenuItem.addActionListener(this);
		speedMenu.add(slowToolStripMenuItem);
		normalToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Normal");
		// Normal is the initial speed, so alerts are shown as they arrive until another speed is
		// chosen.
		normalToolStripMenuItem.setSelected(true);
		normalToolStripMenuItem.addActionListener(this);
		speedMenu.add(normalToolStripMenuItem);
		fastToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Fast");
		fastToolStripMenuItem.setSelected(false);
		fastToolStripMenuItem.addActionListener(this);
		speedMenu.add(fastToolStripMenuItem);
		fasterToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Faster");
		fasterToolStripMenuItem.setSelected(false);
		fasterToolStripMenuItem.addActionListener(this);
		speedMenu.add(fasterToolStripMenuItem);
		fastestToolStripMenuItem = new javax.swing.JCheckBoxMenuItem("Fastest");
		fastestToolStripMenuItem.setSelected(false);
		fastestToolStripMenuItem.addActionListener(this);
		speedMenu.add(fastestToolStripMenuItem);

		displayMenuFolder.add(speedMenu);

		settingsToolStripMenuItem = new javax.swing.JMenuItem("Options...");
		settingsToolStripMenuItem.addActionListener(this);
		displayMenuFolder.add(settingsToolStripMenuItem);
		
		popupMenu.add(displayMenuFolder);
		
		popupMenu.addSeparator();

		saveMenu = new javax.swing.JMenu("Save...");
		
		saveToCloudToolStripMenuItem = new javax.swing.JMenuItem("Save To Cloud...");
		saveToCloudToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveToCloudToolStripMenuItem);

		saveContentsToolStripMenuItem = new javax.swing.JMenuItem("Save Contents...");
		saveContentsToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveContentsToolStripMenuItem);


        
		popupMenu.add(saveMenu);
		
		// The same popup is attached to the table and to the scroll pane, so a right-click below
		// the last row opens it too.
		popupMenu.add(AutoFactory.getConnectionMenuItem());
		alertWindow.setComponentPopupMenu(popupMenu);
		scrollPane.setComponentPopupMenu(popupMenu);
	}
	
	/**
	 * Retrieve the name of the "window" for use inside the window title bar,
	 * in a report, or on an alert.
	 */
	private String getWindowNameFromData() {
		// Streaming is preferred when both exist; setConfiguration and setConfigHistory each clear
		// the other source first, so normally only one is set.
		String result = null;
		if ( null != streamingAlerts ) {
			result = streamingAlerts.getWindowName();
		} else if ( null != history ) {
			result = history.getWindowName();
		}
		if ( null == result ) result = "";
		return result;
	}
	
	/**
	 * Opens the modal strategy editor on the current configuration. Column state is saved first so
	 * that widths and order can be reapplied to the rebuilt columns.
	 */
	public void openConfigWindow() {
		final ConfigWindow configWindow = new ConfigWindow(parentFrame, true, false, false, false, connectionMaster,  ConfigWindowManager.ConfigurationType.ALERTS,config);
		configWindow.setLocationRelativeTo(this);
		saveListState();
		configWindow.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				if (configWindow.getDialogResultOK()) {
					// On OK: back to real time with a fresh subscription, a forced column rebuild,
					// an empty no-repeat table and the user's no-repeat choice restored.
					resetToRealTimeAfterStrategyChange();
					currentlyUsingHistory = false;
                    String newConfig = configWindow.getAlertStrategy().makeConfigString();
                    // Set before setConfiguration; the column event from the new subscription
                    // arrives later through invokeLater and then rebuilds columns even if they are
                    // unchanged.
                    changingStrategy = true;
					setConfiguration(newConfig);
					if (currentConfigHistory != null)
						currentConfigHistory.setConfig(newConfig);
					symbolDelayTable.clear();
					inNoRepeatMode = previousNoRepeatModeSetting;
					dontRepeatForToolStripMenuItem.setEnabled(true);
					dontRepeatForToolStripMenuItem.setSelected(previousNoRepeatModeSetting);
				}
				configWindow.dispose();
			} });
		configWindow.setVisible(true);
        logger.debug("configureToolStripMenuItem selected");
	}
	
	private void resetToRealTimeAfterStrategyChange() {
		liveToolStripMenuItem.setSelected(true);
		todayTimeFrameToolStripMenuItem.setSelected(false);
		yesterdayTimeFrameToolStripMenuItem.setSelected(false);
		JComboBox box;
		box = (JComboBox)cBoxes.get(0);
		usedContextMenuHistoryTimeFrame = true;
		box.setSelectedIndex(0);
	}

	/**
	 * Respond to menu items and other events.  Each of the specific items handled
	 * here are either documented in the method that handles them, or do little
	 * other than invoke a method.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only menu items are handled here; other action sources fall through.
		if ( e.getSource() instanceof javax.swing.JMenuItem ) {
			javax.swing.JMenuItem menuItem = (javax.swing.JMenuItem) e.getSource();
			final JComboBox box;
			// Several branches move the combo, so the combo made by getHistoryCombobox must exist
			// before any menu item is used.
			box = (JComboBox)cBoxes.get(0);
            if (menuItem == configureToolStripMenuItem) 
			{
				openConfigWindow();
			} else if (menuItem == liveToolStripMenuItem) 
			{
				// Swing has already toggled the check item on click, so its new state says which
				// mode to enter.
				currentlyUsingHistory = !liveToolStripMenuItem.isSelected();
	            if (!currentlyUsingHistory) 
				{

					enableLiveAlerts();
					// Set before moving the combo so its listener does not start live alerts a
					// second time.
					usedContextMenuHistoryTimeFrame = true; 
					box.setSelectedIndex(0);
				
	            } else 
				{
	            	enableHistory();
	            }
			} else if (menuItem == debuggingForDave) {
				// For debugging
				int i = 0;
				for (RowData rowData : alertWindow.getRowDatas()) {
					logger.warn("RowData Dump #" + i + " " + rowData);
					++i;
				}
			} else if (menuItem == sendTestRowDataMenuItem) {
				if (null == streamingAlerts) {
					logger.warn("Fake data not available at this time.");
				} else {
					List<RowData> rowDatas
					= new ArrayList<RowData>();
					// Builds one alert with symbol TEST, the current Unix time in seconds and type
					// HB, and feeds it through the subscription as if it came from the server.
					long now = System.currentTimeMillis () / 1000;
					RowData rowData = new RowData();
					rowData.getData().put("SYMBOL", "TEST");
					rowData.getData().put("c_D_Symbol", "TEST");
					rowData.getData().put("EXCHANGE", "NYSE");
					rowData.getData().put("TIME", String.valueOf(now));
					rowData.getData().put("c_D_Time", String.valueOf(now));
					rowData.getData().put("DESCRIPTION", "Test description " + (++lastTestRowDataId));
					rowData.getData().put("ID", lastTestRowDataId);
					rowData.getData().put("TYPE", "HB");
					rowData.getData().put("c_D_Type", "HB");
					rowDatas.add(rowData);
					logger.warn("Sending test rowdata with id " + lastTestRowDataId);
					streamingAlerts.sendRowData(rowDatas);
				}
			} else if (menuItem == moreToolStripMenuItem) 
			{
				
                // Only reachable while More is enabled, which updateGuiFromState allows only for a
                // history in the MoreAvailable state; the table is cleared and the same history
                // continues.
                alertWindow.removeAllRows();
                history.start();                            

			} else if (menuItem == timeFrameToolStripMenuItem) 
			{
				// A non-zero status means OK was pressed; the combo then shows the Time Frame
				// entry without firing its listener.
				if(processTimeFrameMenuItem() != 0)
				{
					usedContextMenuHistoryTimeFrame = true; 
					box.setSelectedIndex(4);
				}
			} else if (menuItem == todayTimeFrameToolStripMenuItem) 
			{
				// The combo moves after the handler, with the skip flag set, so the query is not
				// started twice.
				processTodayTimeFrameMenuItem();
				usedContextMenuHistoryTimeFrame = true; 
				box.setSelectedIndex(1);
			} else if (menuItem == yesterdayTimeFrameToolStripMenuItem) 
			{
				processYesterdayTimeFrameMenuItem();
				usedContextMenuHistoryTimeFrame = true; 
				box.setSelectedIndex(2);
			} else if (menuItem == collaborateToolStripMenuItem) {
	            CollaborateForm collaborateForm = new CollaborateForm(parentFrame, true);
	            collaborateForm.setConfig(config);
	            collaborateForm.setLocationRelativeTo(this);
	            collaborateForm.setVisible(true);
	            int returnStatus = collaborateForm.getReturnStatus();
	            // Status 1 means the user accepted the shared configuration, which replaces the
	            // current one with a new subscription.
	            if (returnStatus == 1) {
	                setConfiguration(collaborateForm.getConfig());
	            }
			} else if (menuItem == clearToolStripMenuItem) 
			{
				alertWindow.removeAllRows();
			} else if (menuItem == selectColorsToolStripMenuItem) 
			{
				final AlertColorPicker form;
                form = AlertColorPicker.Find();
                form.setAlertColors(alertWindow.getAlertColors());
                form.setLocationRelativeTo(this);
                form.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        if (form.getDialogResultOK()) {
                            alertWindow.setAlertColors(form.getAlertColors());
                            // Repaints every row with the new colour set.
                            alertsTableModel.fireTableDataChanged();
                        }
                    }
                });
                form.setVisible(true);
			} else if (menuItem == textHeadersToolStripMenuItem) 
			{
				textHeaders = !textHeaders;
				textHeadersToolStripMenuItem.setSelected(textHeaders);
				// The header height is reset to 20 before the columns are rebuilt with the new
				// header style.
				alertWindow.getTableHeader().setSize(alertWindow.getTableHeader().getWidth(), 20);
				refreshColumns();
				fixCellHeaders();
			} else if (menuItem == dontRepeatForToolStripMenuItem) 
			{
				// On OK the new mode and interval take effect with a fresh subscription, and a
				// running history is re-run over its time frame.
				NoRepeat noRepeat = new NoRepeat(parentFrame, true);
				noRepeat.setSymbolDelayEnabled(inNoRepeatMode);
				noRepeat.setTimeDelay(repeatInterval);
				noRepeat.setLocationRelativeTo(this); 
				noRepeat.setVisible(true);
                if (noRepeat.getReturnStatus() == 1) {
                	inNoRepeatMode = noRepeat.getSymbolDelayEnabled();
                	repeatInterval = noRepeat.getTimeDelay();
                	dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
            		symbolDelayTable.clear();
                	setConfiguration(config); 
                    if (currentlyUsingHistory)
                    	setConfigHistory(config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
    			}
				// Records the current state as the one to restore after history, whether or not
				// the dialog was accepted.
				previousNoRepeatModeSetting = inNoRepeatMode;
				dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
			} else if (menuItem == newestFirstToolStripMenuItem) 
			{
				// Swing toggled the item on click; toggling it back means the branch below runs
				// only when Newest First was off, so choosing it while active changes nothing.
				newestFirstToolStripMenuItem.setSelected(!newestFirstToolStripMenuItem.isSelected());
				if(!newestFirstToolStripMenuItem.isSelected())
				{
					// Outside history, grouping is not to be restored later; during history the
					// live setting is kept for enableLiveAlerts.
					if ( !currentlyUsingHistory ) {
						wasSortingEnabled = false;
					}
					logger.info("Entered newestFirstToolStripMenuItem logic = " + newestFirstToolStripMenuItem.isSelected());
                	newestFirstToolStripMenuItem.setSelected(true);
					sortingEnabled = false;
                    groupAndSortByToolStripMenuItem.setSelected(false);
                    dontRepeatForToolStripMenuItem.setEnabled(true);
					alertWindow.setSortingEnabled(false);
					alertWindow.applySortAndFilter();
					// Data is reloaded from the source so rows return to arrival order: a new
					// subscription when live, or a re-run of history.
					if ( null != streamingAlerts ) {
						setConfiguration(config); 
					} else if ( null != history ) {
						alertWindow.removeAllRows();
						currentlyUsingHistory = true;
						enableHistory();						
					}
				}

				fixCellHeaders();
			} else if (menuItem == groupAndSortByToolStripMenuItem) 
			{
				if(selectedSortColumnInfo == null)
				{
					// With no sort column chosen yet, the first view column is offered.
					TableColumn tableColumn = alertWindow.getColumnModel().getColumn(0);
    				RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
    				selectedSortColumnInfo = rowDataTableColumn.columnInfo;
				}
			    
				createGroupSortByDialog(selectedSortColumnInfo);
			} else if (menuItem == slowestToolStripMenuItem) 
			{
				slowest();
			} else if (menuItem == slowToolStripMenuItem) 
			{
				slow();
			} else if (menuItem == fastToolStripMenuItem) 
			{
				fast();
			} else if (menuItem == fasterToolStripMenuItem) 
			{
				faster();
			} else if (menuItem == fastestToolStripMenuItem) 
			{
				fastest();
			} else if (menuItem == normalToolStripMenuItem) 
			{
				normal();
			} else if (menuItem == runOddsMakerToolStripMenuItem) 
			{
				startOddsMaker();
			} else if (menuItem == settingsToolStripMenuItem) 
			{
				final com.meldevik.gui.WindowSettings settings;
				// The Options dialog works on the table directly; on OK the sound settings are
				// copied back.
				settings = new com.meldevik.gui.WindowSettings(parentFrame,true,alertWindow,isInSoundMode,soundFile, ConfigWindowManager.ConfigurationType.ALERTS);
				settings.setLocationRelativeTo(this);
				settings.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						if (settings.getDialogResultOK()) {
							isInSoundMode = settings.getIsInSoundMode();
							soundFile = settings.getUsersSoundChoice();
						}
					} });
				settings.setVisible(true);
			} else if (menuItem == saveContentsToolStripMenuItem) 
			{
	        	// Suggests the last name saved, else one built from the window name.
	        	String suggestedFilename = fileNameSavedContents;
	        	if ( null == suggestedFilename ) 
					suggestedFilename = "Alerts Contents - " + getWindowNameFromData();
	        	fileNameSavedContents = SaveGridContent.createDialog(suggestedFilename, alertWindow, this);
			} else if (menuItem == saveToCloudToolStripMenuItem) 
			{
				final SaveToCloud saveToCloud;
				
				saveToCloud = new SaveToCloud(parentFrame,true,alertPair,getWindowNameFromData());
				saveToCloud.setLocationRelativeTo(this);
				saveToCloud.setVisible(true);

			} else if (menuItem == graphicalIndicatorToolStripMenuItem) 
			{
				// The Graphical Indicator item is enabled only over a %R or RBCone column;
				// checking it turns off text preference for that column, and isGraphicalMode
				// copies the result for later rebuilds.
				JTable invoker = (JTable) popupMenu.getInvoker();
				Point p = (Point) invoker.getClientProperty("popupTriggerLocation");
				int column = alertWindow.columnAtPoint(p);
				if (column < 0)
					return;
				TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
				RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
				rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem
						.isSelected());
				alertWindow.invalidate();
				alertWindow.repaint();
				isGraphicalMode = rowDataTableColumn.getPreferText();

			}
		}
	}
	/**
	 * Builds a new history combo with Real Time, Today, Yesterday, More and Time Frame, and adds
	 * it to cBoxes; only the first one created is used by the menu code. Choosing an entry runs
	 * the same handlers as the menu, except when the panel itself set the selection.
	 */
	public 
	JComboBox getHistoryCombobox()
	{

		
		final JComboBox historyCombo = new JComboBox();
		historyCombo.setPreferredSize(new Dimension(COMBO_WIDTH,COMBO_HEIGHT));
		historyCombo.addItem("Real Time");
		historyCombo.addItem("Today");
		historyCombo.addItem("Yesterday");
		historyCombo.addItem("More");
		historyCombo.addItem("Time Frame");
		historyCombo.setSelectedIndex(0);
		historyCombo.setRenderer(new FontCellRenderer());

		historyCombo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // A selection made by the panel itself: consume the flag and do nothing.
                if(usedContextMenuHistoryTimeFrame){
                    usedContextMenuHistoryTimeFrame = false;
                    return;
                }
                int index = historyCombo.getSelectedIndex();
            	switch(index) {
            		case 0:
            			visitedHistoryComboIndex = 0;
                		enableLiveAlerts();
            			break;
            		case 1:
            			usingHistoryCombo = true;
            			visitedHistoryComboIndex = 1;
                		processTodayTimeFrameMenuItem();
            			break;
            		case 2:
            			usingHistoryCombo = true;
            			visitedHistoryComboIndex = 2;
                		processYesterdayTimeFrameMenuItem();
            			break;
            		case 3:
            			visitedHistoryComboIndex = 3;
                        // More does nothing unless the history reports MoreAvailable;
                        // FontCellRenderer greys it out otherwise.
                        if (null != history) {
                            if (history.getHistoryDisposition() ==
                                HistoryDisposition.MoreAvailable) {
                                alertWindow.removeAllRows();
                                history.start();                            
                            }
                        }
            			break;
            		// Index 4, Time Frame, opens the dialog.
            		default:
            			usingHistoryCombo = true;
                		processTimeFrameMenuItem();
            			break;
            	}
            }
        });
		cBoxes.add(historyCombo);
		// The labels depend on the clock; the flag that updateTimeFrameMenuItems leaves set is
		// cleared so the user's first choice is not ignored.
		updateTimeFrameMenuItems();
		usedContextMenuHistoryTimeFrame= false;
		return historyCombo;
	
	
	}
	/**
	 * Opens the time frame dialog and returns its status, 1 on OK. The chosen setting is stored
	 * even on cancel. On OK the history runs with its start and end, Today and Yesterday are
	 * unchecked, and the live group and sort settings are backed up once per history session.
	 */
	private int processTimeFrameMenuItem()
	{
		HistoryTimeFrame historyTimeFrame = new HistoryTimeFrame(parentFrame, true, config);
		historyTimeFrame.setLocationRelativeTo(this);
		historyTimeFrame.setVisible(true);
		int returnStatus = historyTimeFrame.getReturnStatus();
		currentConfigHistory = historyTimeFrame.getHistorySetting();
		if (returnStatus == 1) {
			setConfigHistory(config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
			visitedHistoryComboIndex = 4;
			todayTimeFrameToolStripMenuItem.setSelected(false);
			yesterdayTimeFrameToolStripMenuItem.setSelected(false);
			if (!groupSortBySaved)
			{
				// wasSortingEnabled is only raised here, never lowered, so a live sort survives a
				// chain of history requests.
				if(sortingEnabled)
					wasSortingEnabled = sortingEnabled;
				saveGroupSortByData();
				groupSortBySaved = true;
			}
		}

	else
	{
		// Cancelled from the combo: put the combo back on the entry that was last acted on.
		if(usingHistoryCombo)
		{
			usingHistoryCombo = false;
			JComboBox box = (JComboBox)cBoxes.get(0);
			box.setSelectedIndex(visitedHistoryComboIndex);
		}
	}
		return returnStatus;

	}
	private void processTodayTimeFrameMenuItem()
	{
		// From the menu, Swing has already flipped the item, so flipping again restores its old
		// state: if Today was already active it is now selected and the method returns without a
		// new query. Calls from the combo always go on.
		todayTimeFrameToolStripMenuItem.setSelected(!todayTimeFrameToolStripMenuItem.isSelected());
		if (todayTimeFrameToolStripMenuItem.isSelected() && !usingHistoryCombo)
		{
			return;
		}
		else
			usingHistoryCombo = false;
		// Trace: start begins at today 00:00 and the end calendar at now. With the default offsets
		// start moves forward to tomorrow 00:00 and end becomes today 00:00; Saturday, Sunday, and
		// Monday before 08:00 give Saturday 00:00 and Friday 00:00; other days before 08:00 give
		// today 00:00 and yesterday 00:00. As in the Yesterday handler, the start argument is the
		// later bound.
		Calendar startTime = Environment.getInstance().getCalendarInPreferredTimeZone();
		startTime.set(Calendar.HOUR_OF_DAY , 0);
		startTime.set(Calendar.MINUTE , 0);
		startTime.set(Calendar.SECOND, 0);
		Calendar yesterdayMidnight = Environment.getInstance().getCalendarInPreferredTimeZone();
		int todayDaysBack = -1;
		int yesterdayDaysBack = 0;
		// The day of week is read from the end calendar, which still holds the current time.
		if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
		{
			// go back one day (Friday)
			// and zero days (Saturday)
			todayDaysBack = 0;
			yesterdayDaysBack = 1;
		}
		else if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{
			todayDaysBack = 1;
			yesterdayDaysBack = 2;
		}
		else if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && isPriorToPreMarket())
		{
			todayDaysBack = 2;
			yesterdayDaysBack = 3;
		}		
		else if (isPriorToPreMarket())
		{
			// go back zero days
			// and one day (Yesterday)
			todayDaysBack = 0;
			yesterdayDaysBack = 1;
		}
		startTime.add(Calendar.DATE, -todayDaysBack);
		yesterdayMidnight.add(Calendar.DATE, -yesterdayDaysBack);
		yesterdayMidnight.set(Calendar.HOUR_OF_DAY , 0);
		yesterdayMidnight.set(Calendar.MINUTE , 0);
		yesterdayMidnight.set(Calendar.SECOND, 0);
		// The checks are set after the computation so Today ends selected whichever path called
		// it.
		todayTimeFrameToolStripMenuItem.setSelected(true);
		yesterdayTimeFrameToolStripMenuItem.setSelected(false);
		setConfigHistory(config, startTime.getTime(), yesterdayMidnight.getTime());
	}
	private void processYesterdayTimeFrameMenuItem()
	{
		// Same toggle check as the Today handler: choosing an active Yesterday again from the menu
		// does nothing.
		yesterdayTimeFrameToolStripMenuItem.setSelected(!yesterdayTimeFrameToolStripMenuItem.isSelected());
		if (yesterdayTimeFrameToolStripMenuItem.isSelected() && !usingHistoryCombo)
		{
			
			return;
		}
		else
			usingHistoryCombo = false;
		// Start is the later bound, today 00:00 by default, and end the earlier one; the offsets
		// below shift both back past the weekend.
		Calendar todayMidnight = Environment.getInstance().getCalendarInPreferredTimeZone();
		todayMidnight.set(Calendar.HOUR_OF_DAY , 0);
		todayMidnight.set(Calendar.MINUTE , 0);
		todayMidnight.set(Calendar.SECOND, 0);
		Calendar yesterdayMidnight = Environment.getInstance().getCalendarInPreferredTimeZone();
		int todayDaysBack = 0;  // go back zero days
		int yesterdayDaysBack = 1;  // and one day unless changed below
		if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
		{
			// go back one day (Friday), and two days (Thursday)
			todayDaysBack = 1;
			yesterdayDaysBack = 2;
		}
		else if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{
			// go back two days (Friday)
			// and three days (Thursday)
			todayDaysBack = 2;
			yesterdayDaysBack = 3;
		}
		else if (yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && isPriorToPreMarket())
		{
			// go back three days (Friday)
			// and four day (Thursday)
			todayDaysBack = 3;
			yesterdayDaysBack = 4;
		}
		else if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
		{
			todayDaysBack = 2;
			yesterdayDaysBack = 3;
		}
		else if(yesterdayMidnight.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && isPriorToPreMarket())
		{
			todayDaysBack = 3;
			yesterdayDaysBack = 4;
		}
		else if (isPriorToPreMarket())
		{
			// Wednesday to Friday before 08:00: go back one day and two days
			todayDaysBack = 1;
			yesterdayDaysBack = 2;
		}
		// By default the dates are today 00:00 and yesterday 00:00. Saturday, Sunday and Monday
		// before 08:00 all give Friday 00:00 and Thursday 00:00. Monday from 08:00 gives Saturday
		// and Friday, and so does Tuesday before 08:00. Wednesday to Friday before 08:00 give
		// yesterday 00:00 and the day before.
		todayMidnight.add(Calendar.DATE, -todayDaysBack);
		yesterdayMidnight.add(Calendar.DATE, -yesterdayDaysBack);
		yesterdayMidnight.set(Calendar.HOUR_OF_DAY , 0);
		yesterdayMidnight.set(Calendar.MINUTE , 0);
		yesterdayMidnight.set(Calendar.SECOND, 0);
		todayTimeFrameToolStripMenuItem.setSelected(false);
		yesterdayTimeFrameToolStripMenuItem.setSelected(true);
		setConfigHistory(config, todayMidnight.getTime(), yesterdayMidnight.getTime());
	}
	private void slowest() 
	{
		// Every speed but Normal turns queueing on and sets the timer delay in milliseconds. With
		// ticks this far apart, the finish time set in newStreamingAlerts, at most 1.9 s after a
		// batch, has often passed by the next tick, and such a tick releases the whole queue at
		// once.
		fakeStreaming = true;
		setStreamingAlertIntervalMS(7368);
		mutualExcludeItems(slowestToolStripMenuItem);
	}
	private void slow() 
	{
		fakeStreaming = true;
		setStreamingAlertIntervalMS(2714);
		mutualExcludeItems(slowToolStripMenuItem);
	}
	private void normal() 
	{
		// Normal turns queueing off; the timer keeps its delay, and newStreamingAlerts flushes
		// anything still queued ahead of the next batch.
		fakeStreaming = false;
		mutualExcludeItems(normalToolStripMenuItem);
	}
	private void fast() 
	{
		fakeStreaming = true;
		setStreamingAlertIntervalMS(368);
		mutualExcludeItems(fastToolStripMenuItem);
	}
	private void faster() 
	{
		fakeStreaming = true;
		setStreamingAlertIntervalMS(136);
		mutualExcludeItems(fasterToolStripMenuItem);
	}
	private void fastest() 
	{
		fakeStreaming = true;
		setStreamingAlertIntervalMS(50);
		mutualExcludeItems(fastestToolStripMenuItem);
	}
	/**
	 * Greys the More entry at index 3 unless the current history reports MoreAvailable, in which
	 * case it takes the panel's original foreground; a "More" value rendered at index 0 is greyed
	 * too.
	 */
	class FontCellRenderer extends DefaultListCellRenderer 
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		    JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		    if(null != history &&  history.getHistoryDisposition() == HistoryDisposition.MoreAvailable)
		    {
		    	if(index == 3)
				{
		    		label.setForeground(FOREGROUND);
				}
		    }
		    else
		    {
		    	if(index == 3 || (index == 0 && value.toString().equals("More")))
				{
		    		label.setForeground(Color.GRAY);
				}
		    }
		 return label;
		}
	}
	/**
	 * Opens the modal backtest setup with the current configuration and window name. On OK with a
	 * request, that request is kept for next time, its entry condition is set to the current
	 * configuration, and a non-modal results dialog opens.
	 */
	private void startOddsMaker() {
	    OddsMakerConfig oddsMakerConfig = new OddsMakerConfig(parentFrame, true, connectionMaster, config, oddsMakerName);
		oddsMakerConfig.setOddsMakerRequest(oddsMakerRequest);
		oddsMakerConfig.setLocationRelativeTo(this);
		oddsMakerConfig.setVisible(true);
        if (oddsMakerConfig.getReturnStatus() == 1 && null != oddsMakerConfig.getOddsMakerRequest()) {
        	oddsMakerRequest = oddsMakerConfig.getOddsMakerRequest();
            oddsMakerRequest.setEntryCondition(config);
	    	String windowName = getWindowNameFromData();
			JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
	        OddsMakerResultsDialog oddsMakerResults = new OddsMakerResultsDialog(topFrame, false, oddsMakerRequest, connectionMaster, oddsMakerConfig, windowName);
	        oddsMakerResults.setVisible(true);
        }
	}
	private void saveGroupSortByData()
	{
		// Copies the dialog's current choices into the backup fields.
		selectedSortTypeBak = groupSortBy.getSortType();
		selectedSortColumnInfoBak = groupSortBy.getSortColumn();
		selectedGroupTypeBak = groupSortBy.getGroupType();
	}
	private void restoreGroupSortByData()
	{
		// Pushes the backups back into the dialog and turns table sorting on; callers set
		// sortingEnabled and the menu checks themselves.
		groupSortBy.setSortType(selectedSortTypeBak);
		groupSortBy.setSortColumn(selectedSortColumnInfoBak);
		groupSortBy.setGroupType(selectedGroupTypeBak);
		alertWindow.setSortingEnabled(true);
		alertWindow.applySortAndFilter();
	}
	private String processGraphicMenuItem(Point p)
	{
		// Returns the SYMBOL of the row under p, or null when there is no row data there, and sets
		// the Graphical Indicator item: enabled only for %R or RBCone columns and checked when
		// that column does not prefer text. Past the last column the item keeps its previous
		// state.
		int column = alertWindow.columnAtPoint(p);
		int row = alertWindow.convertRowIndexToModel(alertWindow.rowAtPoint(p));
		RowData rowData = alertsTableModel.getRow(row);
		String symbol;
		if ( null == rowData )
			symbol = null;
		else
			symbol = rowData.getAsString("SYMBOL", null);
		if (column < 0) {
			return symbol;
		}
		TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
		if(tableColumn instanceof RowDataTableColumn )
		{
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
			if (columnInfo.getGraphics().equals("%R") || columnInfo.getGraphics().equals("RBCone")) {
				graphicalIndicatorToolStripMenuItem.setEnabled(true);
				if(rowDataTableColumn.getPreferText())
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				else 
					graphicalIndicatorToolStripMenuItem.setSelected(true);
			} else {
				graphicalIndicatorToolStripMenuItem.setEnabled(false);
				graphicalIndicatorToolStripMenuItem.setSelected(false);
			}
		}
		return symbol;
	}
	/** 
	 * Check only the given speed menu item and uncheck the others.
	 */
	private void mutualExcludeItems(javax.swing.JMenuItem menuItem)
	{
		// Items are matched by label text, so the speed labels must all differ.
		for(javax.swing.JMenuItem t : speedMenuItems)
		{
			if(t.getText().equals(menuItem.getText()))
			{
				t.setSelected(true);
			}
			else
			{
				t.setSelected(false);
			}
		}
	}

	private void enableHistory() 
	{
    	// Switches to history with no time bounds: the live sort settings are backed up, a default
    	// time frame is loaded and the request starts with null start and end. Unlike
    	// processTimeFrameMenuItem, this backs up on every call and copies sortingEnabled as it
    	// is.
    	liveToolStripMenuItem.setSelected(false);
        currentlyUsingHistory = true;
		wasSortingEnabled = sortingEnabled;
		saveGroupSortByData();
		groupSortBySaved = true;
    	currentConfigHistory = new HistoryTimeFrame().getHistorySetting();
        setConfigHistory(config, null, null);
	}
	public void enableLiveAlerts() 
	{
		
		// Returns to streaming: combo and menu go to Real Time, a fresh subscription starts, and
		// no-repeat and grouping come back from their pre-history values. setConfiguration can run
		// several times here; each run replaces the subscription and clears the table, so only the
		// last one delivers rows.
		JComboBox box = (JComboBox)cBoxes.get(0);
		usedContextMenuHistoryTimeFrame = true; 
		box.setSelectedIndex(0);
    	liveToolStripMenuItem.setSelected(true);
		todayTimeFrameToolStripMenuItem.setSelected(false);
		yesterdayTimeFrameToolStripMenuItem.setSelected(false);
		currentlyUsingHistory = false;
		setConfiguration(config);
		symbolDelayTable.clear();
		/*
		 *  No repeating should always be disabled and unchecked when in history
		 *  When switching back to streaming, make it the same as normal mode
		 */
		if(!dontRepeatForToolStripMenuItem.isEnabled())
		{
			dontRepeatForToolStripMenuItem.setEnabled(true);
			inNoRepeatMode = previousNoRepeatModeSetting;
			dontRepeatForToolStripMenuItem.setSelected(previousNoRepeatModeSetting);
			if(inNoRepeatMode)
				setConfiguration(config);
		}
		groupSortBySaved = false;
        // wasSortingEnabled decides whether the backed-up grouping is reapplied or the view
        // returns to Newest First.
        if (wasSortingEnabled)
        {
            sortingEnabled = true;
            groupAndSortByToolStripMenuItem.setSelected(true);
            newestFirstToolStripMenuItem.setSelected(false);
            restoreGroupSortByData();
        }
        else 
        {
            sortingEnabled = false;
            newestFirstToolStripMenuItem.setSelected(true);
            groupAndSortByToolStripMenuItem.setSelected(false);
        }
		if(null != streamingAlerts)
		{
			setConfiguration(config);	
		}	
		/*
		 * In live mode, when no repeat is turned on with keep oldest,
		 * it is an invalid option. This will turn it off and make it uneditable
		 * when in keep oldest mode in live alerts mode.
		 */
		if(sortingEnabled && groupSortBy.getGroupType() == RowDataTable.GroupType.KeepOldest)
		{
			inNoRepeatMode = false;
			 dontRepeatForToolStripMenuItem.setEnabled(false);
			 dontRepeatForToolStripMenuItem.setSelected(false);
		}
		else if(groupSortBy.getGroupType() == RowDataTable.GroupType.KeepNewest)
		{
			dontRepeatForToolStripMenuItem.setEnabled(true);
		}
		else if(groupSortBy.getGroupType() == RowDataTable.GroupType.KeepAll)
		{
			dontRepeatForToolStripMenuItem.setEnabled(true);
		}
	}
	/**
	 * Stop any data sources, then turn off the timer, just to be clean.
	 */
	void dispose() {
		// Stops both sources first, then the timer; without this the Swing timer keeps firing
		// after the panel is discarded.
		clearOldData();
		if ( null != streamingAlertsTimer ) {
			streamingAlertsTimer.stop();
			streamingAlertsTimer.removeActionListener(streamingAlertsTimerAction);
			streamingAlertsTimer = null;
		}
	}

	
	/**
	 * Stop any existing data sources, remove old data from the display and free
	 * resources.  This also checks that we really have something to clean up
	 * for each resource, because this must be able to launch a new data set
	 * immediately after construction.
	 */
	private void clearOldData() {
		alertWindow.removeAllRows();    
		if (null != streamingAlerts) {
			streamingAlerts.stop();
			streamingAlerts = null;
			// Queued alerts came from the stopped subscription, so they are dropped with it.
			queuedStreamingAlerts.clear();
		}
		if (null != history) {
			history.stop();
			history = null;
		}
		updateGuiFromState();
	}
	
	/**
	 * Keep menu items consistent with our current state, so the
	 * GUI makes sense.
	 */
	private void updateGuiFromState() {
		// Real Time is checked exactly when no history is set; Clear is disabled during history,
		// and More is enabled only when the history has more to load.
		liveToolStripMenuItem.setSelected(null == history);  
		clearToolStripMenuItem.setEnabled(null == history);
		moreToolStripMenuItem.setEnabled(
			null != history &&
			history.getHistoryDisposition() == HistoryDisposition.MoreAvailable);
		updateWindowName();
	}
		   
    /**
     * Keep the window name in sync with the data.  This is useful if
     * we are requesting more or the user changes the configuration.
     * 
     * We should call this method whenever the IHistory Disposition changes.
	 */
    private void updateWindowName() {
        // Example: a history named Scan with more to load gives "History: Scan  (More available)";
        // an unnamed history still loading gives "History  (Loading)".
        if (null != history) {
        	String result = "History";
        	String userContribution = getWindowNameFromData();
        	if (!"".equals(userContribution)) {
        		result += ": ";
        		result += userContribution;
        	}
            if (history.getHistoryDisposition() ==
                HistoryDisposition.MoreAvailable) {
                result += "  (More available)";
            } else if (history.getHistoryDisposition() ==
                HistoryDisposition.Working) {
                result += "  (Loading)";
            } 
            setTheTitle(result);
        } else if (null != streamingAlerts) {
        	// Streaming: a null name gives an empty title, an empty name gives "Alerts", otherwise
        	// the name itself, with a delayed-data notice added and cloud saving disabled for demo
        	// logins.
        	String currentWindowName = streamingAlerts.getWindowName();
        	if ( null == currentWindowName ) {
        		setTheTitle("");
        	} else if ("".equals(streamingAlerts.getWindowName())) {
        		setTheTitle("Alerts");
        	} else {
                if (connectionMaster.getLoginManager().isDemo()) {
                    setTheTitle(streamingAlerts.getWindowName() +
                            " --DEMO Mode-All Data Delayed 20 Minutes");
                    oddsMakerName = streamingAlerts.getWindowName();
                    saveToCloudToolStripMenuItem.setEnabled(false);
                } else {
                    setTheTitle(streamingAlerts.getWindowName());
                    oddsMakerName = streamingAlerts.getWindowName();
                    saveToCloudToolStripMenuItem.setEnabled(true);
                }
        	}
        } else {
            setTheTitle("Alerts");
        }
        setTheTitle(getTheTitle());
    }
    
	/**
     * Consume a new configuration string and a pair of dates.  This may come 
     * from user action, for example, when the user selects a history
     * menu item and commits a new date range.  This stops any current data
     * source and starts a new history request.
     * 
     * @see setConfiguration(String) <b><code>setConfiguration(String)</code></b>
     */
	public void setConfigHistory(String config, Date startTime, Date endTime) 
	{
		// Stops any streaming subscription, so history and streaming do not run together.
		clearOldData();
		// No-repeat is off during history; the item stays greyed out until enableLiveAlerts or a
		// new strategy turns it back on.
		inNoRepeatMode = false;
		dontRepeatForToolStripMenuItem.setEnabled(false);
		dontRepeatForToolStripMenuItem.setSelected(false);
		// Remembered so createGroupSortByDialog can re-run the same request after a group-type
		// change.
		currentHistoryStartTime = startTime;
		currentHistoryEndTime = endTime;
        this.config = config;
        HistoryManager.HistoryRequest r =
                new HistoryManager.HistoryRequest();
                r.setConfig(config);
                r.setStartTime(startTime);
                r.setEndTime(endTime);
                r.setMaxCount(null);
        history = connectionMaster.getHistoryManager().getHistory(r);
        // Callbacks are registered before start so events from the start reach this panel.
        history.setCallbacks(this);
        history.start();
    }
    /**
     * Consume a new batch of historical data and load it into the table.
     * @param alerts A batch of historical alerts that are new to the system.
     * @param sender The object that is sending us these new alerts.  Data
     * from any source other than the current history request is ignored.
     * @see com.meldevik.data.IHistory.Callbacks#onHistoryData(java.util.List, 
     * com.meldevik.data.IHistory)
     */
	@Override
    public void onHistoryData(
    	final List<RowData> alerts, 
    	final IHistory sender) {
        // Called from another thread; the work is posted to the Swing thread, and a batch from a
        // replaced history is dropped by the identity check.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (sender == history) {
                    for (RowData r : alerts){
			// No-repeat filtering, which also records each admitted symbol's time;
			// setConfigHistory turns the mode off, so rows normally pass unfiltered.
			if ( inNoRepeatMode &&
			! shouldBeInserted( r ))
			{
			    continue ;
			}
				alertWindow.addRow(r);
		    }
                }
            }
        });
    }
    
    /**
     * The history has changed to a new state.  Now we need to update the
     * columns, the sorting and the window name.
     */
    @Override
    public void onHistoryStatus(
            final IHistory sender) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (sender == history) {
                	// Columns are installed when the history supplies them; installNewColumns
                	// skips the rebuild when they are unchanged.
                	if ( null != history.getColumns() ) {
                    	installNewColumns(history.getColumns());
                    }
                    updateGuiFromState();
					// Once loading has finished or paused with more available, the dialog's
					// choices are read again and the loaded rows are regrouped and re-sorted.
					if (sortingEnabled && history.getHistoryDisposition() != HistoryDisposition.Working && (history.getHistoryDisposition() == HistoryDisposition.Done || history.getHistoryDisposition() == HistoryDisposition.MoreAvailable))
					{
						selectedGroupType = groupSortBy.getGroupType();
						selectedSortColumnInfo = groupSortBy.getSortColumn();
						selectedSortType = groupSortBy.getSortType();
						updateGroupSortByData();
						doSorting();
						alertWindow.applySortAndFilter();
					}
					updateWindowName();
                }
            }
        });
    }
    
    private void applyListState() {
    	// First pass: apply saved widths to installed columns by internal code, and the text
    	// preference only to %R or RBCone columns; unmatched columns keep their widths.
    	Enumeration<TableColumn> tableColumns = alertWindow.getRowDataTableColumnModel().getColumns();
    	HashMap<String, RowDataTableColumn> columnsByInternalCode = new HashMap<String, RowDataTableColumn>();
    	while ( tableColumns.hasMoreElements() ) {
            RowDataTableColumn tableColumn = (RowDataTableColumn) tableColumns.nextElement();
    		String internalCode = tableColumn.columnInfo.getInternalCode();
            String graphics = tableColumn.columnInfo.getGraphics();
    		columnsByInternalCode.put(internalCode, tableColumn);
    		RowDataTableColumnState columnState = getColumnStateFromInternalCode(internalCode);
    		if ( null != columnState ) {
    			tableColumn.setWidth(columnState.getWidth());
    			tableColumn.setPreferredWidth(columnState.getWidth());
	            if (graphics.equals("%R") || graphics.equals("RBCone")) {
	        		tableColumn.setPreferText(columnState.isPreferText());
	            }
    		}
    	}
    	// Second pass: walk saved states in key order and move each installed column to the next
    	// free position. Example: saved order {0: Time, 1: Symbol, 3: Type} with Symbol not
    	// installed moves Time to 0 and Type to 1.
    	Set<Integer> keys = columnStates.keySet();
    	Iterator<Integer> iterator = keys.iterator();
    	int orderIndex = 0;
    	while ( iterator.hasNext() ) {
    		Integer orderId = iterator.next();
    		RowDataTableColumnState columnState = columnStates.get(orderId);
    		String internalCode = columnState.getInternalCode();
    		RowDataTableColumn tableColumn = columnsByInternalCode.get(internalCode);
    		if ( null != tableColumn ) {
	    		int viewIndex = alertWindow.convertColumnIndexToView(tableColumn.getModelIndex());
	    		logger.debug("Moving column " + columnState.getInternalCode() + " (" + viewIndex + ", " + tableColumn.getModelIndex() + ") to position " + orderIndex);
	    		alertWindow.getColumnModel().moveColumn(viewIndex, orderIndex);
	    		++orderIndex;
    		}
    	}
    }

	private RowDataTableColumnState getColumnStateFromInternalCode(String internalCode) {
		// Linear scan by internal code; null when no saved state has that code.
		Set<Integer> keys = columnStates.keySet();
    	Iterator<Integer> iterator = keys.iterator();
    	while ( iterator.hasNext() ) {
    		Integer id = iterator.next();
    		RowDataTableColumnState columnState = columnStates.get(id);
    		if(internalCode.equals(columnState.getInternalCode()))
    			return columnState;
    	}
		return null;
	}
    
    private void saveListState() {
    	TreeMap<Integer, RowDataTableColumnState> currentColumnStates = alertWindow.getColumnStatesInViewOrder();
    	// An empty column set leaves the earlier state alone, so saving before any columns arrive
    	// does not wipe what restore loaded.
    	if ( ! currentColumnStates.isEmpty() ) {
    		columnStates = currentColumnStates;
    	}
    }
    /** 
	 * The text header setting each column had before text headers were forced on.
	 */
    private final HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>();
    
    /**
     * Refresh the columns in the main table and reapply the saved state
     * (width, order) to them.
     */
    private void refreshColumns() {
    	// Nothing happens until installNewColumns has set columns.
    	if (null != columns) {
            logger.debug("In refresh columns and columns aren't null");
    		try {
	        	saveListState();
		        alertWindow.removeAllColumns();
		        for (ColumnInfo column : columns) {
                    // With text headers on, each column's own header setting is remembered once
                    // before text is forced; turning text headers off puts the remembered setting
                    // back.
                    if(textHeaders){
                    	if(!originallyIcon.containsKey(column))
                    		originallyIcon.put(column, column.getTextHeader());
                        column.setTextHeader(true);
					}
					else if(originallyIcon.containsKey(column))
                        column.setTextHeader(originallyIcon.get(column));

                    RowDataTableColumnModel cModel = (RowDataTableColumnModel)alertWindow.
                    	getColumnModel();
					alertWindow.addColumn(column);
				
				RowDataTableColumn tc = cModel.
					getTableColumn(column);
					// Every column gets the same preferText value from isGraphicalMode.
					tc.setPreferText(isGraphicalMode);
		        }
		        applyListState();
    		} catch (Exception e ){
    			// A failure is logged; columns added before it stay in the table.
    			logger.warn("Got exception in refreshColumns: ", e);
    		}
    	} else {
            logger.warn("In refresh columns and columns are null");
        }
    }
    
    /**
     * Update all the information related to columns.
     */
    private void installNewColumns(List<ColumnInfo> newColumns) {
        // A forced rebuild after a strategy change also reapplies the saved widths and order.
        if (!ColumnInfo.equal(columns, newColumns) || changingStrategy == true) {
            logger.info("Columns were different - refreshing columns now");
            changingStrategy = false;
            columns = newColumns;
            refreshColumns();
        } else {
            logger.info("Columns were the same");
        }
    }
    
    /**
     * Receive new data from streaming alerts.
     * @param data A list of alerts that are new to the system.
     * @param source The object that is sending us these new alerts.  Data
     * from any source other than the current subscription is ignored.
     * @see com.meldevik.data.IStreamingAlerts.Callbacks 
     */
	@Override
	public void streamingAlertsData(
			final List<RowData> data,
			final IStreamingAlerts source) {
        // Subscription threads call this; the work moves to the Swing thread, where the table and
        // the queue are touched.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (source == streamingAlerts) { // Protect against old data
                	newStreamingAlerts(data);
                }
            }
        });		
	}
    
    /**
     * Consume new data from streaming alerts.
     * @param data A list of alerts that are new to the system.
     * @see streamingAlertsData()
     */
    private void newStreamingAlerts(List<RowData> data) 
	{
		if (fakeStreaming ) 
		{
			queuedStreamingAlerts.addAll(data);
			if(queuedStreamingAlerts.size() > 0)
			{
				int estimatedInputPeriod;
				// Example: 20 alerts reach an empty queue; fewer than 35, so the period is 1000
				// ms, queuePeriod is 1000 / 20 = 50 ms and queueFinish is now plus 900 ms. A batch
				// arriving before the queue drains recomputes both from the combined size.
				if(data.size() < 35 )
					estimatedInputPeriod = 1000;
				else
					estimatedInputPeriod = 2000;
				queuePeriod = Math.max(1, estimatedInputPeriod / queuedStreamingAlerts.size());
				queueFinish = Calendar.getInstance();
				queueFinish.add(Calendar.MILLISECOND , estimatedInputPeriod - 100);
			}
		} 
		else 
		{
			// The queue is flushed before the new batch so arrival order holds after switching
			// back to Normal.
			if(queuedStreamingAlerts.size() > 0)
			{
				showStreamingAlerts(queuedStreamingAlerts);
				queuedStreamingAlerts.clear();
			}
			showStreamingAlerts(data);
		}

	}
	/**
	 * Model index of the row at the viewport's top-left corner.
	 */
	private int getFirstDisplayedRowIndex() {
        final JViewport viewPort = scrollPane.getViewport();
        final Point p = viewPort.getViewPosition();
        return alertWindow.convertRowIndexToModel(alertWindow.rowAtPoint(p));
	}
	
	/**
	 * -1 when no column lies under the viewport's origin, for example before columns are
	 * installed; showStreamingAlerts then drops the batch.
	 */
	private int getFirstDisplayedColumnIndex() {
        final JViewport viewPort = scrollPane.getViewport();
        final Point p = viewPort.getViewPosition();
        return alertWindow.columnAtPoint(p);
	}

	private List<RowData> sortRowsInitial(List<RowData> data)
	{
		// Sorts a copy with the default RowDataRowSorter; the input list is left as it was.
		List<RowData> sortedData = new ArrayList<RowData>();
		
		for(RowData r : data)
			sortedData.add(r);
		
		Collections.sort(sortedData, new RowDataRowSorter());
		
		return sortedData;
	}
	private List<RowData> sortRows(
			List<RowData> rows, 
			ColumnInfo sortColumnInfo, 
			RowDataTable.SortType sortType) {
		// Returns a sorted copy. With no column the sorter built with true is used; D_Quality or a
		// column with a non-empty format keeps the given order; otherwise rows are sorted by that
		// column and reversed for Descending.
		List<RowData> sortedData = new ArrayList<RowData>();
		for(RowData r : rows) {
			sortedData.add(r);
		}
		if (null == sortColumnInfo) {
			Collections.sort(sortedData, new RowDataRowSorter(true));
		} else {
			final String sortInternalCode = sortColumnInfo.getInternalCode();
			final String sortFormat = sortColumnInfo.getFormat();
			if (!"D_Quality".equals(sortInternalCode)) {
				if ("".equals(sortFormat)) {
					Collections.sort(sortedData, new RowDataRowSorter(sortColumnInfo));
					if (sortType == RowDataTable.SortType.Descending) 
						Collections.reverse(sortedData);
				}
			}
		}
		return sortedData;

	}
	private List<Integer> deletionList(List<RowData> rows, List<RowData> data)
	{
		// Lists table indices to remove after a batch was added to rows. For each new row, table
		// rows of the same symbol are compared by TIME; the caller has already added the new rows,
		// so the new row itself is among them.
		List<Integer> toDelete = new ArrayList<Integer>();
		if (selectedGroupType == RowDataTable.GroupType.KeepAll) return toDelete; // Perf shortcut
		// check if the symbol is already there
		for(RowData rowData : data)
		{
			int matchIndex = 0;
			boolean matchFound = false;
			boolean deleteMatchedData = false;
			// Parsed once per new row; same-symbol table rows are compared with this number.
			Double newRowDataTime = ServerFormats.tryParseDouble(rowData.getAsString("TIME"));
			// Seeds the no-repeat table for a symbol not seen yet; a shouldBeInserted call below
			// for the same row then finds zero elapsed time and returns false.
			if ( inNoRepeatMode )
			{
			    String symbol = rowData.getAsString("SYMBOL");
			    Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
			    if ( !symbolDelayTable.containsKey( symbol ) )
				symbolDelayTable.put( symbol, time );
			}
			for(RowData row : rows)
			{
				if(rowData.getAsString("SYMBOL").equals(row.getAsString("SYMBOL")))
				{
					// check time
					Double rowDataTime = ServerFormats.tryParseDouble(row.getAsString("TIME"));
					// Equal times: the first such row is the match to keep and any later one is an
					// extra copy.
					if(Objects.equals(newRowDataTime, rowDataTime))
					{
						if(!matchFound)
						{
							// this is the match we will keep
							matchIndex = rows.indexOf(row);
							matchFound = true;
						}
						else
						{
							// this is an extra match we can delete
							toDelete.add(rows.indexOf(row));
						}
					}
					else if(newRowDataTime > rowDataTime)
					{
						// Table row older than the new one: KeepNewest deletes it, in no-repeat
						// mode only if the new row passes shouldBeInserted; otherwise the kept
						// match is flagged for deletion.
						if (selectedGroupType == RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData) )
						{
							toDelete.add(rows.indexOf(row));
						}
						else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && !inNoRepeatMode)
						{
							toDelete.add(rows.indexOf(row));
						}
						else
						{
							// row data is newer so deleted is older
							deleteMatchedData = true;
						}
					}
					else
					{
						// rowdata is older so deleted is newer
						if (selectedGroupType == RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData) )
						{
							// Table row newer than the new one: KeepNewest flags the kept match;
							// otherwise the newer table row goes.
							deleteMatchedData = true;
						}
						else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && !inNoRepeatMode)
						{
							deleteMatchedData = true;
						}
						else
							toDelete.add(rows.indexOf(row));
					}
				}
				/*
				 * The delete check comes at the end because we need to
				 * check all the rows for rowdatas with the same symbol before we delete
				 * the match
				 */
				if ( deleteMatchedData && matchFound ) {
					toDelete.add(matchIndex);
				}
			}
		}
		// Repeated indices are removed, keeping first-seen order; the caller sorts descending
		// before removing so earlier removals do not shift later indices.
		List<Integer> toReturn = new ArrayList<Integer>();
		for (Integer i : toDelete) {
			if(!toReturn.contains(i)){
				toReturn.add(i);
			}	
		}
		return toReturn;
	}
	//used post history load
	private List<Integer> deletionList(List<RowData> rows)
	{
		// Compares each row only with the next one, so duplicates are found only where the
		// preceding sort puts equal symbols side by side. Example: A at 10:05 followed by A at
		// 10:00: the current row is newer, so KeepNewest deletes index 1 and other group types
		// delete index 0; equal times count as not newer.
		List<Integer> toDelete = new ArrayList<Integer>();
		if (selectedGroupType == RowDataTable.GroupType.KeepAll) return toDelete; // Perf shortcut
		// check if the symbol is already there
		for(RowData rowData : rows)
		{
			if(rows.indexOf(rowData)  < rows.size()-1 )
			{
				RowData nextRow = rows.get(rows.indexOf(rowData) + 1);
				String currentSymbol = rowData.getAsString("SYMBOL");
				String nextSymbol = nextRow.getAsString("SYMBOL");
				if(currentSymbol .equals(nextSymbol))
				{	
					Date currentTime = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
					Date nextTime = ServerFormats.decodeServerTime(nextRow.getAsString("TIME"));
					if (currentTime.getTime() > nextTime.getTime())
					{
						// current row is newer than the next one
						if (selectedGroupType == RowDataTable.GroupType.KeepNewest)
							toDelete.add(rows.indexOf(nextRow));
						else
							toDelete.add(rows.indexOf(rowData));
					}
					else
					{
						// current row is not newer than the next one
						if (selectedGroupType == RowDataTable.GroupType.KeepNewest)
							toDelete.add(rows.indexOf(rowData));
						else
							toDelete.add(rows.indexOf(nextRow));
						
					}
				}
			}
		}
		// A row between two of the same symbol can be flagged twice; each index is kept once.
		List<Integer> toReturn = new ArrayList<Integer>();
		for (Integer i : toDelete) {
			if(!toReturn.contains(i)){
				RowData rowData = rows.get(i);
				toReturn.add(i);
			}	
		}
		return toReturn;
	}
	private List<RowData> removeDuplicateData(List<RowData> data)
	{
		// Copies, sorts in default order and removes the rows flagged by the neighbour check from
		// the highest index down; empty input gives an empty list, and the input list is not
		// changed.
		List<RowData> localData = new ArrayList<RowData>();
		List<RowData> sortedRows = new ArrayList<RowData>();
		for(RowData r : data)
			localData.add(r);
			if (localData.size() > 0 && localData != null)
			{
				sortedRows = sortRowsInitial(localData);
				localData.clear();
				List<Integer> deletionList = deletionList(sortedRows);
				if (deletionList.size() > 0) {
					Collections.sort(deletionList, Collections.reverseOrder());
					for (Integer i : deletionList)
					{
						RowData rowData = sortedRows.get(i);
						String symbol = rowData.getAsString("SYMBOL");
						sortedRows.remove(rowData);
					}
				}
			}
			return sortedRows;
	}
    private void showStreamingAlerts(List<RowData> data) {
    	// Both lists describe only the current batch.
    	notInRepeatList.clear();
    	newlyProcessedList.clear();
        streamingAlertsComplete = false;
        boolean removedItems = false;
        int firstColumn = getFirstDisplayedColumnIndex();
        // With no column under the viewport origin the batch is dropped, and the completion flag
        // is restored first so waiters are not blocked.
        if (firstColumn == -1) {
            streamingAlertsComplete = true;
            return;
        } 
        
		// add the row to the table in the correct logical location
		if (sortingEnabled && data.size() > 0)
		{
			// Only the rows of this batch stay marked recent, so prepareRenderer highlights just
			// the latest arrivals.
			for (RowData rowData : alertWindow.getRowDatas()) 
				rowData.setRecent(false);
			// The batch is first de-duplicated within itself, then deletionList compares it with
			// the whole table.
			List<RowData> trimmedData = removeDuplicateData(data);
			// add the new data bulk
			for(RowData rowData : trimmedData)
			{
				rowData.setRecent(true);
				if (!inNoRepeatMode) notInRepeatList.add(rowData.getAsString("SYMBOL"));
				alertWindow.addRow(rowData);
				if (isInSoundMode)
					Environment.playSound(soundFile);

			}
			

			List<RowData> rows = alertWindow.getRowDatas();
			List<Integer> deletionList = deletionList(rows,trimmedData);
			if(deletionList.size() >0)
			{
				// Removing from the highest index down keeps the remaining indices valid.
				Collections.sort(deletionList, Collections.reverseOrder());
				
				for(Integer i : deletionList)
				{
					RowData rowDataToRemove = alertWindow.getRowDatas().get(i);
					alertWindow.removeRow(rowDataToRemove);
				}
			}
				
			
				
		}	
		else
		{
		// Newest First path: rows are inserted one at a time; rows with no symbol bypass no-repeat
		// filtering.
		for (RowData r : data) {
			String symbol = r.getAsString("SYMBOL", ""); // "" is only added to keep it safe
			// So the string is never null and will never cause exceptions.
			if (!"".equals(symbol)) {
				if ( !inNoRepeatMode 
						|| shouldBeInserted( r ) ) { 
					alertWindow.insertRow(r);
					if (isInSoundMode)
						Environment.playSound(soundFile);
				}
			} 
			else {
				alertWindow.insertRow(r);
				if (isInSoundMode)
					Environment.playSound(soundFile);
			}	
		}
		// Copies the dialog's current choices so a later grouped merge uses them.
		selectedGroupType = groupSortBy.getGroupType();
		selectedSortColumnInfo = groupSortBy.getSortColumn();
		selectedSortType = groupSortBy.getSortType();
		if(alertWindow.getRowDatas().size() >0) 
		{
		}
		}
		streamingAlertsComplete = true;
    }

	private final int SECONDS_IN_A_MINUTE = 60;
	
	private final int MILLISECONDS_IN_A_SECOND = 1000;
    private boolean shouldBeInserted(RowData rowData)	{
   		// Example with repeatInterval 5: an alert for a symbol at 9:30 is stored and shown; one at
   		// 9:33 is 180 000 ms later, under 300 000, and is refused; one at 9:36 is 360 000 ms
   		// later, so it is shown and 9:36 becomes the stored time.
   		String symbol = rowData.getAsString("SYMBOL", ""); // "" is only added to keep it safe
		Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
		// If the list doesn't contain the symbol, just add it
		if(!symbolDelayTable.containsKey(symbol))
		{
			symbolDelayTable.put(symbol, time);
			return true;
		}
		// A repeat with no interval set, or outside no repeat mode, is not added
		else if ( repeatInterval == 0 || !inNoRepeatMode) return false;		    
		else
		{
		    Date tableTime = symbolDelayTable.get( symbol );
		    long elapsedMilliseconds = time.getTime() - tableTime.getTime();
		    
		    if ( elapsedMilliseconds  >= SECONDS_IN_A_MINUTE*MILLISECONDS_IN_A_SECOND*repeatInterval)
		    {
			symbolDelayTable.put(symbol, time);
				return true;
		    }
		}
		return false;
    }
    /**
     * Receive a new configuration and columns from streaming alerts.
     * @param source The object that is sending us these new columns.  Data
     * from any source other than the current subscription is ignored.
     * @see com.meldevik.data.IStreamingAlerts.Callbacks 
     */
	@Override
    public void streamingAlertsConfig(final IStreamingAlerts source) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Takes the server's copy of the configuration, installs columns, resolves a sort
                // column from a restored layout and refreshes header states; columns must be
                // installed before restoreSortByIfNecessary scans them.
                if (source == streamingAlerts) { // Protect against old data
                	logger.debug("Received streamingAlertsConfig event.");
                	config = source.getConfig();
                    installNewColumns(source.getColumns());
                    updateGuiFromState();
                    restoreSortByIfNecessary();
                    fixCellHeaders();
                }
            }
        });
	}
    
    @Override
    public void mouseClicked(MouseEvent e) {
		// Registered only on the table header, so a double-click on a header opens the
		// group-and-sort dialog set to that column.
		if (e.getClickCount() == 2) {
			int column = alertWindow.columnAtPoint(e.getPoint());
			if (column < 0)
				return;

			TableColumn tableColumn = alertWindow.getColumnModel().getColumn(
					column);

			if (tableColumn instanceof RowDataTableColumn) {
				RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
				ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
				
				createGroupSortByDialog(columnInfo);
				

			}

		}

	}

	private void createGroupSortByDialog(ColumnInfo columnInfo)
	{
		// Preloads the modal dialog with the installed columns, the given column and the current
		// sort and group choice, then applies the result on OK.
		boolean clearData = false;
		groupSortBy.setColumns(columns);
		groupSortBy.setSortColumn(columnInfo);
		groupSortBy.setSortType(selectedSortType);
		groupSortBy.setGroupType(selectedGroupType);
		groupSortBy.setLocationRelativeTo(this); 
		groupSortBy.setVisible(true);
		int returnStatus = groupSortBy.getReturnStatus();
		
		if(returnStatus == 1)
		{
			needToRestoreSortBy = false;
			// Changing the group type while already grouped reloads the data so rows are regrouped
			// from scratch.
			if (selectedGroupType != groupSortBy.getGroupType()) 
			{
				if(sortingEnabled)
				{
					clearData = true;		
				}
			}
			
	
			newestFirstToolStripMenuItem.setSelected(false);
			groupAndSortByToolStripMenuItem.setSelected(true);
			sortingEnabled = true;
			if(null != streamingAlerts) 
            {
				if(clearData)
				{
					updateGroupSortByData();
					sortingEnabled = true;
					setConfiguration(config);
				}
				else
				{
						// Otherwise new alerts are queued at the slowest pace while the table is
						// re-sorted, and the earlier speed comes back afterwards; the loop waits
						// until the current showStreamingAlerts batch has finished.
						boolean savedFakeStreaming = fakeStreaming;
					int savedStreamingAlertIntervalMS = getStreamingAlertIntervalMS();
					fakeStreaming=true;
					setStreamingAlertIntervalMS(7368);
					while(!streamingAlertsComplete){}
					selectedSortColumnInfo = columnInfo;
									// Toggle the sort direction
									if (selectedSortType == RowDataTable.SortType.Descending)
										selectedSortType = RowDataTable.SortType.Ascending;
									else if (selectedSortType == RowDataTable.SortType.Ascending)
										selectedSortType = RowDataTable.SortType.Descending;
					updateGroupSortByData();
					doSorting();
					fakeStreaming=savedFakeStreaming;
					setStreamingAlertIntervalMS(savedStreamingAlertIntervalMS);
				}
				/*
				 * IF THE RESTORED SORT TYPE IS KEEP OLDEST, THE NO REPEAT MODE
				 * IS UNCHECKED AND GREYED OUT
				 */
				if(sortingEnabled && groupSortBy.getGroupType() == RowDataTable.GroupType.KeepOldest)
				{
					inNoRepeatMode = false;
					 dontRepeatForToolStripMenuItem.setEnabled(false);
					 dontRepeatForToolStripMenuItem.setSelected(false);
				}
				else if(groupSortBy.getGroupType() == RowDataTable.GroupType.KeepNewest)
				{
					dontRepeatForToolStripMenuItem.setEnabled(true);
				}
				doSorting();
				alertWindow.applySortAndFilter();
            }
			else if(null != history) 
			{
				// History: a group-type change re-runs the request with the remembered bounds;
				// otherwise loaded rows are re-sorted in place, and while loading nothing is done
				// here because onHistoryStatus re-sorts when loading ends.
				if(clearData)
				{
					updateGroupSortByData();
					sortingEnabled = true;
					currentlyUsingHistory = true;
					alertWindow.removeAllRows();		
					setConfigHistory(config, currentHistoryStartTime, currentHistoryEndTime);
				}
				else if (history.getHistoryDisposition() != HistoryDisposition.Working
						&& (history.getHistoryDisposition() == HistoryDisposition.Done || history.getHistoryDisposition() == HistoryDisposition.MoreAvailable))
				{
					updateGroupSortByData();
					sortingEnabled = true;
					doSorting();
					alertWindow.applySortAndFilter();
				}
				
			}

		}
		// The check follows sortingEnabled; a cancelled dialog leaves it as it was.
		groupAndSortByToolStripMenuItem.setSelected(sortingEnabled);
	}
	private void updateGroupSortByData()
	{
		// Copies the dialog's choices into the fields and into the table and turns table sorting
		// on; the column index is null when the sort column is not installed.
		Integer columnIndex = getColumnIndex(groupSortBy.getSortColumn());
		selectedSortColumnInfo = groupSortBy.getSortColumn();
		alertWindow.setSortingColumnIndex(columnIndex);
		alertWindow.setSortType(groupSortBy.getSortType());
		selectedGroupType = groupSortBy.getGroupType();
		selectedSortType = groupSortBy.getSortType();
		alertWindow.setSortingEnabled(true);
	}
	private void doSorting()
	{
		// Rebuilds the table from its own rows: de-duplicated, cleared, re-added in sort order,
		// then header states updated.
		List<RowData> trimmedRows = removeDuplicateData(alertWindow.getRowDatas());
		alertWindow.removeAllRows();
		if (trimmedRows.size() > 0) {
			for (RowData row : sortRows(trimmedRows, selectedSortColumnInfo, selectedSortType))
				alertWindow.addRow(row);
		}
		fixCellHeaders();
	}
	/**
	 * Does nothing until columns are installed. When Newest First is off, selectedSortColumnInfo must be
	 * set; only the column with the same internal code is shown pressed.
	 */
	private void fixCellHeaders()
	{
		if (null == columns)
			return;
		// Pressed state is matched by internal code here.
		for(ColumnInfo columnInfo :  columns)
		{
			if (newestFirstToolStripMenuItem.isSelected())
				updatePressState(columnInfo, false);
			else 
			{
				if(selectedSortColumnInfo.getInternalCode().equals(columnInfo.getInternalCode()))
					updatePressState(columnInfo, true);
				else
					updatePressState(columnInfo, false);
			}
		}
	}
	/**
	 * This calls setIsPressed on the renderer and updates its sort indicator.
	 * 
	 * @param columnInfo
	 * 	The column on which we want to set or clear the press state.
	 * @param needsToBePressed
	 * 	True = pushed in, false = released.
	 */
	private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed) {
        RowDataTableColumn tableColumn =
            ((RowDataTableColumnModel)alertWindow.getColumnModel()).
                getTableColumn(columnInfo);
        if (null != tableColumn) {
            TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
            if ( headerCellRenderer instanceof Depressible ) {
	    		Depressible header = (Depressible) headerCellRenderer;
				header.setIsPressed(needsToBePressed);
            }
            if (headerCellRenderer instanceof ISortIndicator) {
        		ISortIndicator sortIndicator = (ISortIndicator) headerCellRenderer;
        		// The sort arrow shows only while sorting is on and only on the column whose
        		// ColumnInfo is the very object held in selectedSortColumnInfo.
        		sortIndicator.setIsSorting(sortingEnabled && selectedSortColumnInfo == columnInfo);
        		sortIndicator.setSortDescending(selectedSortType == RowDataTable.SortType.Descending);
            }
        }
	}	

	private Integer getColumnIndex(ColumnInfo columnInfo)
	{	
		// Model index of the installed column for columnInfo, or null when it is not installed.
		Integer columnIndex = null;
		RowDataTableColumn tableColumn =
                ((RowDataTableColumnModel)alertWindow.getColumnModel()).
                    getTableColumn(columnInfo);
            if (null != tableColumn) 
            	columnIndex =  tableColumn.getModelIndex();
		
		return columnIndex;
	}
	
	
	@Override
	public void mousePressed(MouseEvent e) {
	}
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	@Override
	public void mouseEntered(java.awt.event.MouseEvent e) {
	}
	@Override
	public void mouseExited(java.awt.event.MouseEvent e){
	}
	
	private String currentTitle = "";
	private void setTheTitle(String title) {
		// Stores the title and passes it to the window master, unless the current panel pair is
		// named Alert Wizard, in which case that name is passed instead; nothing is passed when
		// alertPair or its window master is null.
		currentTitle = title;
		if ( null != alertPair && null != alertPair.getWindowMaster() ) {
			String test = alertPair.getWindowMaster().getCurrentPanelPairName();
			if(test.equals("Alert Wizard"))
				alertPair.getWindowMaster().setWindowName(test);
			else
			alertPair.getWindowMaster().setWindowName(currentTitle);
		}
	}
	
	String getTheTitle() {
		return currentTitle;
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents() {

        scrollPane = new javax.swing.JScrollPane();
        alertWindow = new com.meldevik.util.RowDataTable();
        pnlAlertFooter = new javax.swing.JPanel();
        btnBackTest = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        // Placeholder model from the form designer; the constructor replaces it with
        // alertsTableModel.
        alertWindow.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        scrollPane.setViewportView(alertWindow);

        add(scrollPane, java.awt.BorderLayout.CENTER);

        pnlAlertFooter.setLayout(new java.awt.BorderLayout());

        btnBackTest.setText("Backtest Strategy");
        btnBackTest.setBorderPainted(false);
        btnBackTest.setMaximumSize(new java.awt.Dimension(150, 25));
        btnBackTest.setMinimumSize(new java.awt.Dimension(150, 25));
        btnBackTest.setVerifyInputWhenFocusTarget(false);
        btnBackTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBackTestActionPerformed(evt);
            }
        });
        pnlAlertFooter.add(btnBackTest, java.awt.BorderLayout.EAST);
        btnBackTest.getAccessibleContext().setAccessibleDescription("");

        add(pnlAlertFooter, java.awt.BorderLayout.PAGE_END);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Footer button with the same effect as the Backtest Strategy menu item.
     */
    private void btnBackTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBackTestActionPerformed
        startOddsMaker();
    }//GEN-LAST:event_btnBackTestActionPerformed
	public void SaveLayout(Element description) {
		// Writes the configuration, colours, speed flags, backtest request, sound, column order
		// and state, text headers, sorting, group-and-sort choice, no-repeat settings and fonts
		// into description.
		Element speeds = XmlHelper.newElement(description, "STREAMING");
		Element repeat = XmlHelper.newElement(description, "SYMBOL_REPEAT");
		description.setAttribute("CONFIG", config);
		alertWindow.getAlertColors().save(description, "COLORS");
		XmlHelper.setAttribute(speeds, "SLOWEST", slowestToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "SLOWER", slowToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "NORMAL", normalToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FAST", fastToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FASTER", fasterToolStripMenuItem.isSelected());
		XmlHelper.setAttribute(speeds, "FASTEST", fastestToolStripMenuItem.isSelected());
		oddsMakerRequest.save(description);
		XmlHelper.setAttribute(description, "IN_SOUND_MODE", isInSoundMode);
		if (soundFile == null) {
			XmlHelper.setAttribute(description, "SOUND_FILE", "");
		} else {
			XmlHelper.setAttribute(description, "SOUND_FILE", soundFile.getPath());
		}
		saveListState();
		Element columnsNode = XmlHelper.newElement(description, "COLUMNS");
		Element ordersElement = XmlHelper.newElement(columnsNode, "ORDER");
		Element statesElement = XmlHelper.newElement(columnsNode, "STATE");
		// For each column in view order, writes its code to ORDER and its full state to STATE;
		// restore pairs the two lists by code.
		for(int i = 0 ; i < alertWindow.getColumnCount(); i++) {
			final Element orderElement = XmlHelper.newElement(ordersElement, "COLUMN");
			final Element stateElement = XmlHelper.newElement(statesElement, "COLUMN");
		    TableColumn col = alertWindow.getColumnModel().getColumn(i);
		    RowDataTableColumn tableColumn = (RowDataTableColumn)col;
	        RowDataTableColumnState columnState = new RowDataTableColumnState(tableColumn);
			XmlHelper.setAttribute(orderElement, "CODE", columnState.getInternalCode()); 
			columnState.saveTo(stateElement);
		}
		XmlHelper.setAttribute(description, "TEXTHEADERS", textHeaders); 		
		XmlHelper.setAttribute(description, "SORTING_ENABLED", sortingEnabled);
		// In history the live settings are written: the pre-history sorting flag, the backed-up
		// group and sort choice pushed into groupSortBy, and the pre-history no-repeat value.
		// These assignments stay in effect after saving.
		if(currentlyUsingHistory)
		{
			XmlHelper.setAttribute(description, "SORTING_ENABLED", wasSortingEnabled);
			groupSortBy.setSortType(selectedSortTypeBak);
			groupSortBy.setSortColumn(selectedSortColumnInfoBak);
			groupSortBy.setGroupType(selectedGroupTypeBak);
			inNoRepeatMode = previousNoRepeatModeSetting;
		}
		groupSortBy.save(description);
		XmlHelper.setAttribute(repeat, "TIME_INTERVAL", repeatInterval);
		XmlHelper.setAttribute(repeat, "IS_CHECKED", inNoRepeatMode);
		Font cellFont = alertWindow.getFont();
		Font hdrFont = alertWindow.getTableHeader().getFont();
		final Element headerFont = XmlHelper.newElement(description, "HEADER_FONT");
		XmlHelper.setAttribute(headerFont, "HEADER", hdrFont);
		final Element clFont = XmlHelper.newElement(description, "CELL_FONT");
		XmlHelper.setAttribute(clFont, "CELL", cellFont);
	}	
	public void restore(Element description) {
		// The configuration is rebuilt from the XML so hidden default columns are skipped and a
		// visible Quality column is requested.
		String newConfig = getConfigStringFromXml(description);

		setConfiguration(newConfig);
		textHeaders = XmlHelper.getBooleanAttribute(description, "TEXTHEADERS", false);
		textHeadersToolStripMenuItem.setSelected(textHeaders);
		alertWindow.setAlertColors(AlertColors.load(XmlHelper.getChildElement(description, "COLORS")));
		isInSoundMode = XmlHelper.getBooleanAttribute(description, "IN_SOUND_MODE", false);
		String fileTest = XmlHelper.getStringAttribute(description, "SOUND_FILE", "");
		if (fileTest.equals("")) {
			soundFile = null;
		} else {
			soundFile = new File(XmlHelper.getStringAttribute(description, "SOUND_FILE", ""));
		}
		Element headrFontElement = XmlHelper.getChildElement(description, "HEADER_FONT");
		Font f = XmlHelper.getFontAttribute(headrFontElement, "HEADER", new Font("SansSerif", Font.PLAIN, 12));
		alertWindow.setTheFont(f);
		alertWindow.getTableHeader().setFont(f);
		Element cellFontElement = XmlHelper.getChildElement(description, "CELL_FONT");
		Font cellFont = XmlHelper.getFontAttribute(cellFontElement, "CELL", new Font("SansSerif", Font.PLAIN, 12));
		alertWindow.setFont(cellFont);
		Element speeds = XmlHelper.getChildElement(description, "STREAMING");
		// The first true speed flag wins; with none set the speed stays as it is.
		if(XmlHelper.getBooleanAttribute(speeds, "SLOWEST", false)) {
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
		}

		final Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
		final Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");
		final HashMap<String, RowDataTableColumnState> columnStateByInternalCode = new HashMap<String, RowDataTableColumnState>();
		// States are indexed by internal code so ORDER entries can find them.
		for ( Element node : XmlHelper.getChildElements(statesElement) ) {
			if ( null != node ) {
				RowDataTableColumnState columnState = new RowDataTableColumnState(node);
				columnStateByInternalCode.put(columnState.getInternalCode(), columnState);
			}
		}
		columnStates.clear();
		final Element orderElement = XmlHelper.getChildElement(columnsElement, "ORDER");
		XmlHelper.getOuterXml(orderElement, false);
		// i counts every ORDER child, skipped ones included, so positions keep gaps;
		// applyListState uses only the key order.
		int i = 0;
		for ( Element node : XmlHelper.getChildElements(orderElement) ) {
			final String internalCode = XmlHelper.getStringAttribute(node, "CODE", "");
			if ( ! "".equals(internalCode) ) {
				final RowDataTableColumnState columnState = columnStateByInternalCode.get(internalCode);
				if ( null != columnState ) {
					columnStates.put(i, columnState);
				}
			}
			i++;
		}
	    XmlHelper.getOuterXml(description, false);
	    Element repeat = XmlHelper.getChildElement(description, "SYMBOL_REPEAT");
		// Any exception while reading leaves no-repeat off.
		try {
			repeatInterval = XmlHelper.getIntAttribute(repeat, "TIME_INTERVAL", repeatInterval);

			if(XmlHelper.getBooleanAttribute(repeat, "IS_CHECKED", false))
			{
				inNoRepeatMode = true;
				dontRepeatForToolStripMenuItem.setSelected(true);
			}
			else
			{
				inNoRepeatMode = false;
				dontRepeatForToolStripMenuItem.setSelected(false);
			}
		} catch (Exception exp) {
			inNoRepeatMode = false;
			dontRepeatForToolStripMenuItem.setSelected(false);
		}
		previousNoRepeatModeSetting = dontRepeatForToolStripMenuItem.isSelected();
		sortingEnabled = XmlHelper.getBooleanAttribute(description, "SORTING_ENABLED", false);
		groupSortBy.load(description);
		Element groupSortByElement = XmlHelper.getChildElement(description, "GROUP_SORT_BY");
		selectedGroupType = RowDataTable.GroupType.fromString(XmlHelper.getStringAttribute(groupSortByElement, "GROUPTYPE", ""), selectedGroupType);
		selectedSortType = RowDataTable.SortType.fromString(XmlHelper.getStringAttribute(groupSortByElement, "SORTTYPE", ""), selectedSortType);
		// The sort column name is kept for restoreSortByIfNecessary, which runs once columns
		// arrive.
		importSortBy = XmlHelper.getStringAttribute(groupSortByElement, "SORTBY", "");
		if (!"".equals(importSortBy))
			needToRestoreSortBy = true;
		// Cleared until restoreSortByIfNecessary resolves the name against the installed columns.
		selectedSortColumnInfo = null;
		if (sortingEnabled)
		{
			groupAndSortByToolStripMenuItem.setSelected(true);
			newestFirstToolStripMenuItem.setSelected(false);
			/*
			 * When group and sort by is on and keep oldest is set, no repeat
			 * mode is unchecked and greyed out.
			 */
			if(selectedGroupType == RowDataTable.GroupType.KeepOldest)
			{
				dontRepeatForToolStripMenuItem.setEnabled(false);
				dontRepeatForToolStripMenuItem.setSelected(false);
				inNoRepeatMode = false;
			}
			alertWindow.applySortAndFilter();
		}	
		else 
		{
			groupAndSortByToolStripMenuItem.setSelected(false);
			newestFirstToolStripMenuItem.setSelected(true);
		}
		// A fresh request object is loaded, replacing any earlier backtest settings.
		oddsMakerRequest = new OddsMakerManager.OddsMakerRequest();
		oddsMakerRequest.load(description);
	}	
	/**
	 * Converts a saved sort column name to an internal code, then looks for it among the installed
	 * columns. columns must already be set. Only an exact match is also pushed into groupSortBy, and
	 * into the table when sorting is on. A
	 * match found after dropping "c_" (for example "c_D_Symbol" against "D_Symbol") is used only
	 * when no exact match exists.
	 */
	private void restoreSortByIfNecessary() {
		if (needToRestoreSortBy) {
			// Older layouts stored display names; these five map to internal codes and any other
			// value is used as stored.
			if ("Symbol".equals(importSortBy))
				importSortBy = "D_Symbol";
			else if ("Type".equals(importSortBy))
				importSortBy = "D_Type";
			else if ("Time".equals(importSortBy))
				importSortBy = "D_Time";
			else if ("Description".equals(importSortBy))
				importSortBy = "D_Desc";
			else if ("Quality".equals(importSortBy))
				importSortBy = "D_Quality";
				ColumnInfo oldSortCodeImport = null;
				for (ColumnInfo columnInfo : columns) {
					if (importSortBy.equals(columnInfo.getInternalCode())) {
						selectedSortColumnInfo = columnInfo;
						groupSortBy.setSortColumn(columnInfo);
						if (sortingEnabled)
							updateGroupSortByData();
						break;
					} else if (importSortBy.replace("c_", "").equals(columnInfo.getInternalCode())) {
						oldSortCodeImport = columnInfo;
					}
				}
				// The flag is cleared even when no column matched, so the lookup runs once per
				// restore.
				needToRestoreSortBy = false;
				if(selectedSortColumnInfo == null)
					selectedSortColumnInfo = oldSortCodeImport;
			}
	}
	private String getConfigStringFromXml(Element description) {
	// Example: a stored config with hidden Type and Time columns and a visible Quality column
	// gives the stored string plus "&skip0=Type&skip1=Time&add_quality=1".
	StringBuilder newConfig = 
			new StringBuilder(XmlHelper.getStringAttribute(description, "CONFIG", null));
	boolean addQuality = false;
	int skipColumnsCount = 0;
	Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");
	Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");
	
	for ( Element node : XmlHelper.getChildElements(statesElement) ) {
		String code = XmlHelper.getStringAttribute(node, "CODE", "");
		// Visibility defaults to true when the attribute is absent.
		if(XmlHelper.getBooleanAttribute(node, "VISIBLE", true) && "Quality".equals(code))
		{
			addQuality = true;
		}
		else if(!XmlHelper.getBooleanAttribute(node, "VISIBLE", true)
				&& ("Symbol".equals(code) ||
						"Type".equals(code) ||
							"Time".equals(code) ||
								"Description".equals(code) ))
		{
			newConfig.append("&skip");
			newConfig.append(skipColumnsCount);
			newConfig.append("=");
			newConfig.append(code);
			skipColumnsCount++;
		}
	}
	
	if(addQuality)
		newConfig.append("&add_quality=1");
	
	return newConfig.toString();
	}// Variables declaration - do not modify//GEN-BEGIN:variables
    private com.meldevik.util.RowDataTable alertWindow;
    private javax.swing.JButton btnBackTest;
    private javax.swing.JPanel pnlAlertFooter;
    private javax.swing.JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables
	public String WindowType() {
		// Window type tag for this panel kind.
		return "ALERTS";
	}

	/** 
	 * Create and start the timer that releases queued alerts at the
	 * selected speed.
	 */
	private void defineTimer()
	{
    	// Each tick releases just enough alerts to stay on schedule. Continuing 20 queued at 50 ms
    	// spacing: 400 ms after arrival 500 ms remain, so 10 may stay queued and 10 are released;
    	// after queueFinish the ideal size is 0 and the rest go at once.
    	streamingAlertsTimerAction = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// An empty queue returns before queueFinish is read; the queue only fills in the
				// branch of newStreamingAlerts that sets queueFinish.
				if (queuedStreamingAlerts.size() == 0) 
					return;
				int idealQueueSize = (int)((queueFinish.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() ) / queuePeriod );
				if (idealQueueSize < 0)
					idealQueueSize = 0;
				int toSend = queuedStreamingAlerts.size() - idealQueueSize ;
				if (toSend <= 0) return;

				List<RowData> current = new ArrayList<RowData>(toSend);
				for (int i = 0; i < toSend; i++) {
					current.add(queuedStreamingAlerts.get(i));
				}
				// Removes exactly the released alerts from the front, keeping the rest in order.
				queuedStreamingAlerts.subList(0,toSend).clear();
				showStreamingAlerts(current);
				
			}};
    	// Both branches create a new timer with the current interval; an earlier timer is stopped
    	// first.
    	if(streamingAlertsTimer != null)
    		streamingAlertsTimer.stop();
    	if(streamingAlertsTimer == null)
        	streamingAlertsTimer = new Timer(streamingAlertIntervalMS, streamingAlertsTimerAction);
		else
			streamingAlertsTimer = new Timer(getStreamingAlertIntervalMS(), streamingAlertsTimerAction);
        // No initial delay, so queued alerts start flowing on the first tick.
        streamingAlertsTimer.setInitialDelay(0);
        streamingAlertsTimer.start();
	}
}
