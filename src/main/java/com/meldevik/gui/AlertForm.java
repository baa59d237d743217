/*
 * Shows a live or historical list of alert rows in a table window, with a right-click menu for
 * configuration, history, grouping, repeat suppression and display speed. Rows come from one of
 * two sources that are never active together: an IStreamingAlerts object set up by
 * setConfiguration, or an IHistory object set up by setConfigHistory. clearOldData stops whichever
 * source is current before the other one starts. Streaming batches are moved to the Swing event
 * thread, where they are either shown at once or queued and released by a Swing timer when a paced
 * speed is picked. With grouping on, showStreamingAlerts dedupes each batch and deletes older rows
 * of the same symbol, and no-repeat mode uses symbolDelayTable to drop rows whose symbol was seen
 * within repeatInterval minutes.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AlertColors;
import com.meldevik.util.Depressible;
import com.meldevik.util.IconHeader;
import com.meldevik.util.RowDataRowSorter;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * Acts as its own callback target for every event path: table renderer customizer, menu action
 * listener, history and streaming receiver, and header mouse listener.
 */
@Deprecated
@SuppressWarnings("serial")
public class AlertForm extends javax.swing.JFrame   implements 
  RowDataTable.Customizer,   ActionListener, IHistory.Callbacks, 
  IStreamingAlerts.Callbacks, MouseListener {
	
	
	/**
	 * Counter for the test rows built from the menu; each send increments it before use, so ids
	 * start at 1.
	 */
	private int lastTestRowDataId = 0;
	private static final Logger logger =
		        Logger.getLogger(RowDataTable.class.getName());

    ConnectionMaster connectionMaster;
    GeneralInfoManager generalInfo;
    /**
     * Configuration string of the current source; it is replaced by setConfiguration,
     * setConfigHistory and streamingAlertsConfig.
     */
    String config = "";
    AlertColors alertColors = new AlertColors();
    RowDataTableModel alertsTableModel = new RowDataTableModel();
    /**
     * True while the window shows history. The Real Time item and the no-repeat dialog use it to
     * decide which source to restart.
     */
    private boolean currentlyUsingHistory = false;
    /**
     * Start and end times last taken from the time frame dialog. They are reused when accepting
     * the no-repeat dialog restarts history.
     */
    private HistoryTimeFrame.ConfigHistory currentConfigHistory = null;
    private IHistory history = null;
		
    private IStreamingAlerts streamingAlerts = null;    
    /**
     * Rows held back while fake streaming paces output. Both newStreamingAlerts and the queue
     * timer touch it, and both run on the Swing event thread, so no locking is used.
     */
    private ArrayList<RowData> queuedStreamingAlerts = new ArrayList<RowData>();
    /**
     * Moment by which the current backlog should be drained: now plus the estimated input period
     * minus 100 ms.
     */
    private Date queueFinishTime;
    /**
     * Spacing in milliseconds that the queue aims for between rows; the timer divides the time
     * left by it to get the ideal backlog.
     */
    private int queuePeriod;
    private javax.swing.Timer queueTimer = null;
    private String shortWindowName;
    private String oddsMakerName;
    /**
     * Columns last installed. It is null until a source reports columns, and refreshColumns and
     * fixCellHeaders return early while it is null.
     */
    private List<ColumnInfo> columns = null;
	
	private boolean inNoRepeatMode = false;
    private boolean previousNoRepeatModeSetting = false;
	private int repeatInterval = 0;

	/**
	 * For each symbol, the time of the last row that passed the no-repeat filter. It is cleared
	 * when the no-repeat dialog is accepted.
	 */
	private HashMap<String, java.util.Date> symbolDelayTable = new HashMap<String, java.util.Date>();
	
	private ArrayList<String> newlyProcessedList = new ArrayList<String>();
	private ArrayList<String> notInRepeatList = new ArrayList<String>();
	
    private final ArrayList<JMenuItem> speedMenuItems = new ArrayList<JMenuItem>();
		
	private RowDataTable.GroupType selectedGroupTypeBak;
	private RowDataTable.SortType selectedSortTypeBak;
	
	private ColumnInfo selectedSortColumnInfoBak;
	private boolean groupSortBySaved = false;
	private boolean wasSortingEnabled;
	
	private String importSortBy;
	private boolean needToRestoreSortBy = false;
	
	

	/**
	 * The default grouping keeps only the newest row of each symbol once sorting is enabled.
	 */
	private RowDataTable.GroupType selectedGroupType = RowDataTable.GroupType.KeepNewest;
	private ArrayList<RowData> emptyList = new ArrayList<RowData>();
	/**
	 * Chooses the path in showStreamingAlerts: true for the dedupe-and-group path, false for plain
	 * insertion.
	 */
	private boolean sortingEnabled = false;
	private RowDataTable.SortType selectedSortType = RowDataTable.SortType.Ascending;
	private ColumnInfo selectedSortColumnInfo;
	private boolean streamingAlertsComplete = true;
	private boolean initialSortDataAvailable = false;
	/**
	 * When true, every column shows a text header that overrides its own setting; see
	 * refreshColumns.
	 */
	private boolean textHeaders = true;
	/**
	 * When true, streaming batches are paced through queuedStreamingAlerts instead of being shown
	 * at once.
	 */
	private boolean fakeStreaming = false;

	public boolean getFakeStreaming() {
		return fakeStreaming;
	}

	/**
	 * Tick period of the queue timer. The speed items set it, and Normal leaves it unchanged when
	 * it turns pacing off.
	 */
	private int streamingAlertIntervalMS = 50;

	public int getStreamingAlertIntervalMS() {
		return streamingAlertIntervalMS;
	}
	
    /** Creates new form AlertForm */
    public AlertForm(ConnectionMaster connectionMaster, String config) {
    	// Must run first, because every later step uses alertWindow or scrollPane, which it
    	// creates.
    	initComponents();   // created by form designer.
        this.connectionMaster = connectionMaster;
        this.generalInfo = connectionMaster.getGeneralInfoManager();
        this.config = config;
        // Replaces the placeholder model from initComponents and registers this form as the
        // renderer customizer.
        alertWindow.setTableModel(alertsTableModel, this);
        // Header clicks reach mouseClicked, which opens the group and sort dialog.
        alertWindow.getTableHeader().addMouseListener(this);
        AlertColors alertColors = this.alertColors;
        // The field is replaced by the defaults object returned from the initial instance.
        this.alertColors = alertColors.getDefault();
        // Menu items are built before the speed list is filled, since their fields are null until
        // then.
        addPopupMenuItems();
        speedMenuItems.add(slowestToolStripMenuItem);
        speedMenuItems.add(slowToolStripMenuItem);
        speedMenuItems.add(normalToolStripMenuItem);
        speedMenuItems.add(fastToolStripMenuItem);
        speedMenuItems.add(fasterToolStripMenuItem);
        speedMenuItems.add(fastestToolStripMenuItem);
        // Overrides the EXIT_ON_CLOSE set in initComponents, so closing this window disposes it
        // without ending the program.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Runs last because updateGuiFromState touches the menu items created above.
        setConfiguration(config);        
    }

    public void setConfiguration(String config) {
        // Stops any previous source first. Late batches from that source are then dropped, because
        // streamingAlertsData checks that the sender is still the current one.
        clearOldData();
        this.config = config;
        streamingAlerts = connectionMaster.getStreamingAlertsManager().getAlerts(config);
        // Callbacks are attached before start, so data delivered once the source starts has a
        // receiver.
        streamingAlerts.setCallbacks(this);
        streamingAlerts.start();
        updateGuiFromState();
    }


	@Override
	public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column)
	{
		// Sentinel printed by the catch block, which shows whether the failure came before or
		// after the view-to-model conversion.
		int rowIndex = -2;
		try
		{
			rowIndex = alertWindow.convertRowIndexToModel(row);
			if (rowIndex == -2) { return null; }
            // The model row supplies the TYPE used for colouring and the recent flag.
            RowData data = alertsTableModel.getRow(rowIndex);
            boolean rowIsSelected = alertWindow.isRowSelected(row);
            String alertType = data.getAsString("TYPE");
            if (null == component)
                return null;
            // Colour priority: selection first, then the recent flag set on newly grouped rows,
            // then the colour class of the alert type.
            if (rowIsSelected)
            {
                component.setForeground(Environment.getInstance().
                    getSelectedRowForegroundColor());
                component.setBackground(Environment.getInstance().
                    getSelectedRowBackgroundColor());
            }
            else if (data.isRecent())
            {
                component.setForeground(Environment.getInstance().
                    getRecentRowForegroundColor());
                component.setBackground(Environment.getInstance().
                    getRecentRowBackgroundColor());
            }
            else 
                switch (generalInfo.getAlertColor(alertType))
    		{
    		case Bullish:
    			component.setForeground(alertColors.getBullishFg());
    			component.setBackground(alertColors.getBullishBg());
    			break;
    		case Bearish:
    			component.setForeground(alertColors.getBearishFg());
    			component.setBackground(alertColors.getBearishBg());
    			break;
    		case Neutral:
    			component.setForeground(alertColors.getNeutralFg());
    			component.setBackground(alertColors.getNeutralBg());
    			break;
    		// Alert types outside the three colour classes get an orange background and keep
    		// whatever foreground the renderer set.
    		default:
    			component.setBackground(Color.ORANGE);
    			break;
    		}
		}
		catch (Exception e)
		{
			// Any failure is only logged. The component is still returned, with whatever colours
			// were already set.
			logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: " + rowIndex, e);
		}
		return component;
	}

    private JMenuItem configureToolStripMenuItem = null;
    private JMenuItem collaborateToolStripMenuItem = null;
    private JCheckBoxMenuItem liveToolStripMenuItem = null;
    private JMenuItem moreToolStripMenuItem = null;
    private JMenuItem timeFrameToolStripMenuItem = null;
    private JMenuItem actionsToolStripMenuItem = null;
    private JMenuItem duplicateToolStripMenuItem = null;
    private JMenu viewModeMenu = null;
    private JMenu saveMenu = null;
    private JCheckBoxMenuItem newestFirstToolStripMenuItem  = null;
    private JCheckBoxMenuItem groupAndSortByToolStripMenuItem  = null;
    private JCheckBoxMenuItem dontRepeatForToolStripMenuItem = null;
    private JMenuItem clearToolStripMenuItem = null;
    private JMenuItem selectColorsToolStripMenuItem = null;
    private JMenuItem resizeColumnsToolStripMenuItem  = null;
    private JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
    private JMenuItem graphicalIndicatorToolStripMenuItem = null;
	private JCheckBoxMenuItem slowestToolStripMenuItem = null;
	private JCheckBoxMenuItem slowToolStripMenuItem = null;
	private JCheckBoxMenuItem normalToolStripMenuItem = null;
	private JCheckBoxMenuItem fastToolStripMenuItem = null;
	private JCheckBoxMenuItem fasterToolStripMenuItem = null;
	private JCheckBoxMenuItem fastestToolStripMenuItem = null;
	private JMenuItem runOddsMakerToolStripMenuItem = null;
	private JMenuItem saveAsToolStripMenuItem = null;
	private JMenuItem saveToCloudToolStripMenuItem = null;
	private JMenuItem saveContentsToolStripMenuItem = null;
	private JMenuItem saveAsDefaultToolStripMenuItem = null;
	private JMenuItem debuggingForDave = null;
	private JMenuItem sendTestRowDataMenuItem = null;
	
    /**
     * Builds one popup that the table and the scroll pane share. Each item routes to
     * actionPerformed, which matches it by identity against these fields.
     */
    private void addPopupMenuItems() {
        JPopupMenu popupMenu = new JPopupMenu();
        debuggingForDave = new JMenuItem("Dump rowdatas");
        debuggingForDave.addActionListener(this);
        sendTestRowDataMenuItem = new JMenuItem("Send Test Rowdata");
        sendTestRowDataMenuItem.addActionListener(this);
        configureToolStripMenuItem = new JMenuItem("Configuration...");
        configureToolStripMenuItem.addActionListener(this);
        popupMenu.add(configureToolStripMenuItem);
        collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
        collaborateToolStripMenuItem.addActionListener(this);
        popupMenu.add(collaborateToolStripMenuItem);
        JMenu historyMenuFolder = new JMenu("History");
        // Real Time starts checked, matching a new window that starts on live data.
        liveToolStripMenuItem = new JCheckBoxMenuItem("Real Time", true);
        liveToolStripMenuItem.addActionListener(this);
        moreToolStripMenuItem = new JMenuItem("More");
        moreToolStripMenuItem.addActionListener(this);
        timeFrameToolStripMenuItem = new JMenuItem("Time Frame...");
        timeFrameToolStripMenuItem.addActionListener(this);
        historyMenuFolder.add(liveToolStripMenuItem);
        historyMenuFolder.add(moreToolStripMenuItem);
        historyMenuFolder.add(timeFrameToolStripMenuItem);
        popupMenu.add(historyMenuFolder);
        actionsToolStripMenuItem = new JMenuItem("Actions...");
        actionsToolStripMenuItem.addActionListener(this);
        popupMenu.add(actionsToolStripMenuItem);
        duplicateToolStripMenuItem = new JMenuItem("Duplicate");
        duplicateToolStripMenuItem.addActionListener(this);
        popupMenu.add(duplicateToolStripMenuItem);
        popupMenu.addSeparator();
        clearToolStripMenuItem = new JMenuItem("Clear");
        clearToolStripMenuItem.addActionListener(this);
        popupMenu.add(clearToolStripMenuItem);
        selectColorsToolStripMenuItem = new JMenuItem("Select Colors...");
        selectColorsToolStripMenuItem.addActionListener(this);
        popupMenu.add(selectColorsToolStripMenuItem);
        viewModeMenu = new JMenu("View Mode");
        newestFirstToolStripMenuItem = new JCheckBoxMenuItem("Newest First");
        newestFirstToolStripMenuItem.addActionListener(this);
        viewModeMenu.add(newestFirstToolStripMenuItem);
        groupAndSortByToolStripMenuItem = new JCheckBoxMenuItem("Group and Sort By");
        groupAndSortByToolStripMenuItem.addActionListener(this);
        viewModeMenu.add(groupAndSortByToolStripMenuItem);
        dontRepeatForToolStripMenuItem = new JCheckBoxMenuItem("Don't Repeat For...");
        // The initial checked states mirror the fields: false for no-repeat here, true for text
        // headers below.
        dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
        dontRepeatForToolStripMenuItem.addActionListener(this);
        viewModeMenu.add(dontRepeatForToolStripMenuItem);
        popupMenu.add(viewModeMenu);
        resizeColumnsToolStripMenuItem = new JMenuItem("Resize Columns");
        resizeColumnsToolStripMenuItem.addActionListener(this);
        popupMenu.add(resizeColumnsToolStripMenuItem);
        textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
        textHeadersToolStripMenuItem.setSelected(textHeaders);
        textHeadersToolStripMenuItem.addActionListener(this);
        popupMenu.add(textHeadersToolStripMenuItem);
        graphicalIndicatorToolStripMenuItem = new JMenuItem("Graphical Indicator");
        graphicalIndicatorToolStripMenuItem.addActionListener(this);
        popupMenu.add(graphicalIndicatorToolStripMenuItem);
        JMenu speedMenu = new JMenu("Speed");
        slowestToolStripMenuItem = new JCheckBoxMenuItem("Slowest");
        slowestToolStripMenuItem.addActionListener(this);
        speedMenu.add(slowestToolStripMenuItem);
        slowToolStripMenuItem = new JCheckBoxMenuItem("Slow");
        slowToolStripMenuItem.addActionListener(this);
        speedMenu.add(slowToolStripMenuItem);
        normalToolStripMenuItem = new JCheckBoxMenuItem("Normal");
        // Normal starts checked, matching fakeStreaming being false at start.
        normalToolStripMenuItem.setState(true);
        normalToolStripMenuItem.addActionListener(this);
        speedMenu.add(normalToolStripMenuItem);
        fastToolStripMenuItem = new JCheckBoxMenuItem("Fast");
        fastToolStripMenuItem.setState(false);
        fastToolStripMenuItem.addActionListener(this);
        speedMenu.add(fastToolStripMenuItem);
        fasterToolStripMenuItem = new JCheckBoxMenuItem("Faster");
        fasterToolStripMenuItem.setState(false);
        fasterToolStripMenuItem.addActionListener(this);
        speedMenu.add(fasterToolStripMenuItem);
        fastestToolStripMenuItem = new JCheckBoxMenuItem("Fastest");
        fastestToolStripMenuItem.setState(false);
        fastestToolStripMenuItem.addActionListener(this);
        speedMenu.add(fastestToolStripMenuItem);
        popupMenu.add(speedMenu);
        popupMenu.addSeparator();
        runOddsMakerToolStripMenuItem = new JMenuItem("Backtest Strategy");
        runOddsMakerToolStripMenuItem.addActionListener(this);
        popupMenu.add(runOddsMakerToolStripMenuItem);
        popupMenu.addSeparator();
        saveMenu = new JMenu("Save...");
        saveAsToolStripMenuItem = new JMenuItem("Save As...");
        saveAsToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveAsToolStripMenuItem);
        saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
        saveToCloudToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveToCloudToolStripMenuItem);
        saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
        saveContentsToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveContentsToolStripMenuItem);
        saveAsDefaultToolStripMenuItem = new JMenuItem("Save as Default");
        saveAsDefaultToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveAsDefaultToolStripMenuItem);
        popupMenu.add(saveMenu);
        popupMenu.addSeparator();
        // Attached to both components, so a right-click below the last row, over the scroll pane,
        // also opens the menu.
        alertWindow.setComponentPopupMenu(popupMenu);
        scrollPane.setComponentPopupMenu(popupMenu);
    }

	private RowDataTable alertWindow;
    private JScrollPane scrollPane;

	/**
	 * Lays out a single scroll pane that holds the table, with container gaps and a preferred size
	 * of 460 by 295 that can grow.
	 */
	private void initComponents() {                         
        scrollPane = new JScrollPane();
        alertWindow = new RowDataTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // Placeholder four-by-four model; the constructor swaps in alertsTableModel right after
        // this method returns.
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

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }    
    
	
	/**
	 * Dispatches popup menu clicks by comparing the event source with each stored menu item.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JMenuItem) {
			JMenuItem menuItem = (JMenuItem)e.getSource();
			// Opens the modal configuration dialog; nothing is read back from it here.
			if (menuItem == configureToolStripMenuItem) {
				ConfigWindow configWindow = new ConfigWindow(this, true, false, false, connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, config);
				configWindow.setVisible(true);
				logger.warn("configureToolStripMenuItem selected");
			} else if (menuItem == liveToolStripMenuItem) {
				// Switches between the live and history sources based on the current mode, not on
				// the checkbox state.
				if (currentlyUsingHistory)
					enableLiveAlerts();
				else
					enableHistory();
			} else if (menuItem == debuggingForDave) {
				int i = 0;
				// Logs every row in the table along with its position.
				for (RowData rowData :alertWindow.getRowDatas()) {
					logger.warn("RowData Dump #" + i + " " + rowData);
					i++;
				}				
			} else if (menuItem == sendTestRowDataMenuItem) {
				List<RowData> rowDatas = new ArrayList<RowData>();
				// TIME and c_D_Time hold whole seconds since the epoch, written as a decimal
				// string.
				long now = System.currentTimeMillis()/1000;
				RowData rowData = new RowData();
				rowData.getData().put("SYMBOL", "TEST");
				rowData.getData().put("c_D_Symbol", "TEST");
				rowData.getData().put("EXCHANGE", "NYSE");
				rowData.getData().put("TIME", String.valueOf(now));
				rowData.getData().put("c_D_Time", String.valueOf(now));
				lastTestRowDataId++;
				rowData.getData().put("DESCRIPTION", "Test description " + lastTestRowDataId);
				rowData.getData().put("ID", lastTestRowDataId);
				rowData.getData().put("TYPE", "HB");
				rowData.getData().put("c_D_Type", "HB");
				rowDatas.add(rowData);
				logger.warn("Sending test rowdata with id " + lastTestRowDataId);
				// Sent through the current streaming source; what happens to the row then is up to
				// that object.
				streamingAlerts.sendRowData(rowDatas);
			} else if (menuItem == moreToolStripMenuItem) {
				logger.warn("moreToolStripMenuItem selected");
				// Empties the table and starts the current history again to fetch further rows.
				alertWindow.removeAllRows();
				history.start();
			} else if (menuItem == timeFrameToolStripMenuItem) {
				logger.warn("timeFrameToolStripMenuItem selected");
				HistoryTimeFrame historyTimeFrame = new HistoryTimeFrame(this, true, config);
				historyTimeFrame.setVisible(true);
                // The dialog is modal, so setVisible returns only after it closes; a status of 1
                // means accepted.
                int returnStatus = historyTimeFrame.getReturnStatus();
                // Stored even when the dialog is cancelled, so a later no-repeat restart in
                // history mode uses the last dialog values.
                currentConfigHistory = historyTimeFrame.getHistorySetting();
                if (returnStatus == 1) {
                    currentlyUsingHistory = true;
                    setConfigHistory(config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
                }
			} else if (menuItem == collaborateToolStripMenuItem) {
                // Modal dialog. On acceptance, the returned configuration replaces the current one
                // and streaming restarts.
                CollaborateForm collaborateForm = new CollaborateForm(this, true);
                collaborateForm.setConfig(config);
                collaborateForm.setVisible(true);
                int returnStatus = collaborateForm.getReturnStatus();
                if (returnStatus == 1)
                	setConfiguration(collaborateForm.getConfig());
			} else if (menuItem == clearToolStripMenuItem) {
				alertWindow.removeAllRows();
			} else if (menuItem == textHeadersToolStripMenuItem) {
				// Flips the flag and rebuilds the columns with the new header style. It then
				// restores the pressed sort header on the new renderers.
				textHeaders = !textHeaders;
				textHeadersToolStripMenuItem.setSelected(textHeaders);
				refreshColumns();
				fixCellHeaders();
			} else if (menuItem == dontRepeatForToolStripMenuItem) {
                // On acceptance, the repeat table is emptied and the source restarted, so the new
                // interval applies from scratch. In history mode setConfigHistory follows, which
                // replaces the streaming source just started.
                NoRepeat noRepeat = new NoRepeat(this, true);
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
			} else if (menuItem == newestFirstToolStripMenuItem) {
				// Newest First turns off the grouping path in showStreamingAlerts and unchecks
				// Group and Sort By.
				sortingEnabled = false;
				newestFirstToolStripMenuItem.setSelected(true);
				groupAndSortByToolStripMenuItem.setSelected(false);
				alertWindow.setSortingEnabled(false);	
				alertWindow.applySortAndFilter();
			} else if (menuItem == slowestToolStripMenuItem) {
				//period of 7.368 sec
				fakeStreaming = true;
				streamingAlertIntervalMS = 7368;
				// Checks only this item among the six speed items.
				mutualExcludeItems(slowestToolStripMenuItem);
			} else if (menuItem == slowToolStripMenuItem) {
				//period of 2.714 sec
				fakeStreaming = true;
				streamingAlertIntervalMS = 2714;
				mutualExcludeItems(slowToolStripMenuItem);
			} else if (menuItem == fastToolStripMenuItem) {
				//period of 368 msec
				fakeStreaming = true;
				streamingAlertIntervalMS = 368;
				mutualExcludeItems(fastToolStripMenuItem);
			} else if (menuItem == fasterToolStripMenuItem) {
				//period of 136 msec
				fakeStreaming = true;
				streamingAlertIntervalMS = 136;
				mutualExcludeItems(fasterToolStripMenuItem);
			} else if (menuItem == fastestToolStripMenuItem) {
				//period of 50 msec
				fakeStreaming = true;
				streamingAlertIntervalMS = 50;
				mutualExcludeItems(fastestToolStripMenuItem);
			} else if (menuItem == normalToolStripMenuItem) {
				// Normal turns pacing off but leaves the interval as it was. The next batch
				// flushes any queued rows ahead of itself.
				fakeStreaming = false;
				mutualExcludeItems(normalToolStripMenuItem);
			}
				
			
		}
	}

	
    /**
     * Selects the speed item whose text matches the chosen one and clears the others.
     */
    private void mutualExcludeItems(JMenuItem menuItem) {
        for (JMenuItem t: speedMenuItems) {
              if (t.getText() == menuItem.getText()) {
                  t.setSelected(true);
              } else {
                  t.setSelected(false);
              }
        }                  
         
         
    }    	
	
	/**
	 * Switches to history using the dialog's default setting, with no start or end time.
	 */
	private void enableHistory() {
        liveToolStripMenuItem.setSelected(false);
        currentlyUsingHistory = true;
        currentConfigHistory = (new HistoryTimeFrame()).getHistorySetting();
        setConfigHistory(config, null, null);
    }

    /**
     * Returning to live reloads the current configuration, which also stops and drops the history
     * source.
     */
    private void enableLiveAlerts() {
        liveToolStripMenuItem.setSelected(true);
        currentlyUsingHistory = false;
        setConfiguration(config);
    }

    /**
     * Empties the table, stops and drops both sources, and discards queued rows so the timer
     * releases no old rows after a switch.
     */
    private void clearOldData() {
        alertWindow.removeAllRows();
        if (null != streamingAlerts) {
            streamingAlerts.stop();
            streamingAlerts = null;
            queuedStreamingAlerts.clear();
        }
        if (null != history) {
            history.stop();
            history = null;
        }
        updateGuiFromState();
    }

    /**
     * Syncs the menu with the active source. Real Time is checked and Clear enabled only without
     * history, and More is enabled only while history reports MoreAvailable.
     */
    private void updateGuiFromState() {
        liveToolStripMenuItem.setSelected(null == history);
        clearToolStripMenuItem.setEnabled(null == history);
        moreToolStripMenuItem.setEnabled(null != history
            && history.getHistoryDisposition() ==
            IHistory.HistoryDisposition.MoreAvailable);
        updateWindowName();

    }

    private void updateWindowName() {
        // Title rules. History gives "History", plus ": name" when the name is not empty, plus a
        // more-available or loading note. Streaming gives an empty title for a null name, "Alerts"
        // for an empty name, and otherwise the name, with a delay notice in demo mode.
        String result = getTitle();
        if (null != history) {
            result = "History";
            String userContribution = history.getWindowName();
            if (!"".equals(history.getWindowName())) {
                result += ": ";
                result += userContribution;
                // shortWindowName keeps only the user's part, without the History prefix or the
                // status note.
                shortWindowName = userContribution;
            }
            if (history.getHistoryDisposition() ==
                IHistory.HistoryDisposition.MoreAvailable)
                result += "  (More available)";
            else if (history.getHistoryDisposition() ==
                IHistory.HistoryDisposition.Working)
                result += "  (Loading)";
            setTitle(result);
        } else {	
            if (null != streamingAlerts) {
            	if (null == streamingAlerts.getWindowName()) {
                    setTitle("");
            	} else  {
                   	if ("".equals(streamingAlerts.getWindowName())) {
                		setTitle("Alerts");
                	} else {
                		if (connectionMaster.getLoginManager().isDemo()) {
                    		setTitle(streamingAlerts.getWindowName() + " --DEMO Mode-All Data Delayed 20 Minutes");
                    		oddsMakerName = streamingAlerts.getWindowName();
                    		// Cloud saving is disabled in demo mode and re-enabled otherwise, each
                    		// time the title is refreshed.
                    		saveToCloudToolStripMenuItem.setEnabled(false);
                    	} else {
                    		setTitle(streamingAlerts.getWindowName());
                    		oddsMakerName = streamingAlerts.getWindowName();
                    		saveToCloudToolStripMenuItem.setEnabled(true);
                    	}
                	}
                }
                // In streaming mode shortWindowName is the full title, including the demo notice.
                shortWindowName = getTitle();
            } else {
            	setTitle("Alerts");
            	shortWindowName = getTitle();
            }
        }
    }

    /**
     * Starts a history request for the given range with no count limit, after stopping the
     * previous source. Rows arrive through onHistoryData and status changes through
     * onHistoryStatus.
     */
    public void setConfigHistory(String config, Date startTime, Date endTime) {
        clearOldData();
        this.config = config;
        HistoryManager.HistoryRequest r = new HistoryManager.HistoryRequest();
        r.setConfig(config);
        r.setStartTime(startTime);
        r.setEndTime(endTime);
        r.setMaxCount(null);
        history = connectionMaster.getHistoryManager().getHistory(r);
        history.setCallbacks(this);
        history.start();
    }

    @Override
    public void onHistoryData(List<RowData> alerts, IHistory sender) {
    	// Each row is printed to standard output, then added unless no-repeat mode rejects it;
    	// shouldBeInserted records the rows it accepts.
    	for(RowData r: alerts) {
    		System.out.println(r);
    		if(!inNoRepeatMode || shouldBeInserted(r))
    			alertWindow.addRow(r);
    	}
    }

    @Override
    public void onHistoryStatus(IHistory sender) {
        // Status from an older, replaced history object is ignored.
        if (sender == history) {
            if (null != history.getColumns()) { 
                // Columns are rebuilt only when they differ from the installed set.
                installNewColumns(history.getColumns());
            }
            updateGuiFromState();
            alertWindow.applySortAndFilter();
        }
    }
    
    /**
     * Each column's own text-header flag, saved the first time text headers are forced on and
     * restored when they are turned off.
     */
    private  HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>();
    
    /**
     * Rebuilds all table columns from columns. Any exception is logged, and the table keeps
     * whatever columns were added before it.
     */
    private void refreshColumns() {
        if (null != columns) {
        	logger.warn("In refresh columns and columns aren't null");
            try {
                alertWindow.removeAllColumns();
                for (ColumnInfo column: columns) {
                	if (textHeaders) {
                		// Saves the original flag only once, so toggling repeatedly never
                		// overwrites it with the forced true.
                		if (!originallyIcon.containsKey(column))
                			originallyIcon.put(column, column.getTextHeader());
                		column.setTextHeader(true);
                	} else {
                		if (originallyIcon.containsKey(column))
                			column.setTextHeader(originallyIcon.get(column));
                	}
                    alertWindow.addColumn(column);
                }
                alertWindow.applySortAndFilter();
             } catch (Exception e) {
            	logger.warn("Got exception in refreshColumns: ", e);
             }
        } else {
        	logger.warn("In refresh columns and columns are null");
        }
    }

    /**
     * Swaps in the new list and rebuilds only when ColumnInfo.equal reports a difference, so
     * repeated identical column reports keep the current table columns.
     */
    private void installNewColumns(List<ColumnInfo> newColumns) {
        if (!ColumnInfo.equal(columns, newColumns)) {
        	logger.warn("Columns were different - refreshing columns now");
            columns = newColumns;
            refreshColumns();
        } else {
        	logger.warn("Columns were the same");
        }
    }


    /**
     * Called by the streaming source. The batch is handed to the event thread and dropped there if
     * the source was replaced in the meantime.
     */
    @Override
    public void streamingAlertsData(final List<RowData> data, final IStreamingAlerts source) {
        // On the event thread, where the queue timer takes rows from the same queue.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (source == streamingAlerts) {
                    newStreamingAlerts(data);
                }
            }
        });
    }
    
    /**
     * When fake streaming is on, batches are only queued here and the pacing values are
     * recomputed; a timer shows the rows over the ideal backlog. When it is off, anything still
     * queued is shown before the new batch, which keeps arrival order.
     */
    private void newStreamingAlerts(List<RowData> data) {
  
    	// Pacing example: an empty queue gets a batch of 20 rows. Since 20 is under 35, the period
    	// estimate is 1000 ms, queuePeriod is 1000/20 = 50 ms, and the finish time is now plus 900
    	// ms.
    	if (fakeStreaming) {
    		queuedStreamingAlerts.addAll(data);
    		if (queuedStreamingAlerts.size() > 0) {
    			int estimatedInputPeriod;
    			// The size test uses only the new batch, while the division below uses the whole
    			// queue.
    			if (data.size() < 35) {
    				estimatedInputPeriod = 1000;
   				} else {
   					estimatedInputPeriod = 2000;
    			}
    			// Integer division: with more than 1000 queued rows this gives 0, which the timer
    			// raises to 1 before dividing.
    			queuePeriod = estimatedInputPeriod / queuedStreamingAlerts.size();
    			Calendar queueFinish = Calendar.getInstance();
    			queueFinish.add(Calendar.MILLISECOND, estimatedInputPeriod - 100);
    			queueFinishTime = queueFinish.getTime();
    			startQueueTimer();
    		}
    	} else {
    		if (queuedStreamingAlerts.size() > 0) {
    			//Fake streaming is off - so process items cached in queuedStreamingAlerts
    			showStreamingAlerts(queuedStreamingAlerts);
    			queuedStreamingAlerts.clear();
    		}
    		//Now process this batch of streaming alerts
   			showStreamingAlerts(data);
    	}
    	
    }
    
    /**
     * Creates the timer once and reuses it. Each call updates the delay to the current speed and
     * restarts the timer if it stopped after draining.
     */
    private void startQueueTimer() {
        if (null == queueTimer) {
            // Swing timers fire on the event thread, the same thread that fills the queue.
            queueTimer = new javax.swing.Timer(streamingAlertIntervalMS, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (queuedStreamingAlerts.isEmpty()) {
                        // An empty queue stops the timer; the next queued batch starts it again.
                        queueTimer.stop();
                        return;
                    }
                    // Only the rows over the ideal backlog go out: the time left until
                    // queueFinishTime divided by queuePeriod.
                    int idealQueueSize = (int) ((queueFinishTime.getTime() - System.currentTimeMillis()) / Math.max(1, queuePeriod));
                    // Continuing the 20-row example: 300 ms in, 600 ms remain, so the ideal
                    // backlog is 600/50 = 12 and 8 rows go out. Once the finish time has passed,
                    // the ideal is negative and clamped to 0, so everything left is sent.
                    int toSend = queuedStreamingAlerts.size() - Math.max(0, idealQueueSize);
                    if (toSend <= 0)
                        return;
                    // Copies the head of the queue before clearing it, since subList is only a
                    // view.
                    List<RowData> next = new ArrayList<RowData>(queuedStreamingAlerts.subList(0, toSend));
                    queuedStreamingAlerts.subList(0, toSend).clear();
                    showStreamingAlerts(next);
                }
            });
        }
        queueTimer.setDelay(streamingAlertIntervalMS);
        if (!queueTimer.isRunning())
            queueTimer.start();
    }

    /**
     * Returns the row at the viewport's top-left corner, or -1 when no row is there.
     */
    private int getFirstDisplayedRowIndex() {
        JViewport viewPort = scrollPane.getViewport();
        Point p = viewPort.getViewPosition();
    	return alertWindow.rowAtPoint(p);
   }
    
    /**
     * Returns the column at the viewport's top-left corner. It is -1 when no column is there,
     * which showStreamingAlerts takes to mean no column is shown.
     */
    private int getFirstDisplayedColumnIndex() {
        JViewport viewPort = scrollPane.getViewport();
        Point p = viewPort.getViewPosition();
    	return alertWindow.columnAtPoint(p);
   }
    
    
    /**
     * Sorts a copy with RowDataRowSorter, leaving the caller's list in its original order.
     */
    private List<RowData> sortRowsInitial(List<RowData> data) {
    	List<RowData> sortedData = new ArrayList<RowData>();
    	for (RowData r: data) {
    		sortedData.add(r);
    	}
 		Collections.sort(sortedData, new RowDataRowSorter());
 		return sortedData;
    }
  
    /**
     * Returns indices into rows to delete, comparing each new row with table rows of the same
     * symbol by TIME. On equal times, the first match is kept as matchIndex and later ones are
     * listed. Otherwise KeepNewest lists the older table row when the new row is newer, and flags
     * the match when the new row is older. Other group types, or a no-repeat rejection, do the
     * reverse.
     */
    private List<Integer> deletionList(List<RowData> rows, List<RowData> data) {
    	List<Integer> toDelete = new ArrayList<Integer>();
    	// KeepAll never deletes anything.
    	if (selectedGroupType == RowDataTable.GroupType.KeepAll)
    		return toDelete;
    	for (RowData rowData: data) {
    		int matchIndex = 0;
    		boolean matchFound = false;
    		boolean deleteMatchedData = false;
    		Double newRowDataTime = ServerFormats.tryParseDouble(rowData.getAsString("TIME"));
    		if (inNoRepeatMode) {
        		String symbol = rowData.getAsString("SYMBOL");
        		java.util.Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
        		// Records the first time seen for a symbol, so shouldBeInserted below compares
        		// against it rather than treating the row as a first sighting.
        		if (!symbolDelayTable.containsKey(symbol))
        			symbolDelayTable.put(symbol, time);
    		}
    		// When called from showStreamingAlerts the new rows have already been added, so an
    		// equal-time match can be the new row itself.
    		for (RowData row: rows) {
    			if (rowData.getAsString("SYMBOL").equals(row.getAsString("SYMBOL"))) {
    				Double rowDataTime = ServerFormats.tryParseDouble(row.getAsString("TIME"));
   					if (Objects.equals(newRowDataTime, rowDataTime)) {
   						//Equivalent time stamps - only delete one of the duplicates
     					if (!matchFound) {
    						matchIndex = rows.indexOf(row);
    						matchFound = true;
    					} else {
    						toDelete.add(rows.indexOf(row));
    					}
    				} else if (newRowDataTime > rowDataTime) {
    					//New stuff
    					if (selectedGroupType == RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData)) {
    						toDelete.add(rows.indexOf(row));
    					} else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && !inNoRepeatMode) {
    						toDelete.add(rows.indexOf(row));
    					} else
    						deleteMatchedData = true;
    				} else {
    					//new data is older - it's a delayed alert
    					if (selectedGroupType == RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData)) {
    						deleteMatchedData = true;
    					} else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && !inNoRepeatMode) {
    						deleteMatchedData = true;
    					} else {
    						toDelete.add(rows.indexOf(row));
    					}
    				}
    			}
    			// Checked after every table row, so matchIndex may be listed several times; the
    			// list is de-duplicated at the end.
    			if (deleteMatchedData && matchFound) {
    				toDelete.add(matchIndex);
    			}
    		}
   	    }
    	// Drops repeated indices while keeping first-seen order; callers sort the result in
    	// descending order before deleting.
    	List<Integer> toReturn = new ArrayList<Integer>();
    	for (Integer i: toDelete) {
    		if (!toReturn.contains(i))
    			toReturn.add(i);
    	}
    	return toReturn;
    }
    
    
    /**
     * Finds duplicates within one batch after sortRowsInitial, comparing only neighbouring rows.
     * For each same-symbol pair, KeepNewest lists the row with the earlier TIME and other group
     * types list the later one; on equal times KeepNewest lists the first of the pair. Example
     * with KeepNewest: A at 10, A at 12 and A at 14 lists indices 0 and 1 and keeps the row at 14.
     */
    private List<Integer> deletionList(List<RowData> rows) {
    	List<Integer> toDelete = new ArrayList<Integer>();
    	if (selectedGroupType == RowDataTable.GroupType.KeepAll)
    		return toDelete;
    	for (RowData row: rows) {
    		// The last row has no neighbour and is skipped.
    		if (rows.indexOf(row) < rows.size()-1) {
        		RowData nextRow = rows.get(rows.indexOf(row)+1);
    			String currentSymbol = row.getAsString("SYMBOL");
    			String nextSymbol = nextRow.getAsString("SYMBOL");
    			if (currentSymbol.equals(nextSymbol)) {
    				java.util.Date currentTime = ServerFormats.decodeServerTime(row.getAsString("TIME"));
    				java.util.Date nextTime = ServerFormats.decodeServerTime(nextRow.getAsString("TIME"));
    				if (currentTime.getTime() > nextTime.getTime()) {
    					if (selectedGroupType == RowDataTable.GroupType.KeepNewest)
    						toDelete.add(rows.indexOf(nextRow));
    					else
    						toDelete.add(rows.indexOf(row));
    				} else {
    					if (selectedGroupType == RowDataTable.GroupType.KeepNewest)
    						toDelete.add(rows.indexOf(row));
    					else
    						toDelete.add(rows.indexOf(nextRow));    					
    				}
    			}
       		}
    	}
    	List<Integer> toReturn = new ArrayList<Integer>();
    	for (Integer i: toDelete) {
    		if (!toReturn.contains(i)) {
    			RowData rowData = rows.get(i);
    			toReturn.add(i);
    		}
    	}
    	return toReturn;
    }
    

    /**
     * Returns a sorted copy of data with in-batch duplicates dropped by deletionList(rows); the
     * input list is not changed, and empty input gives an empty list.
     */
    private List<RowData> removeDuplicateData(List<RowData> data) {
    	List<RowData> localData = new ArrayList<RowData>();
    	List<RowData> sortedRows = new ArrayList<RowData>();
    	for (RowData r: data) {
    		localData.add(r);
    	}
    	
    	if (localData.size() > 0) {
    		//do initial sort
    	   	sortedRows = sortRowsInitial(localData);
    		localData.clear();
    		List<Integer> deletionList = deletionList(sortedRows);
    		if (deletionList.size() > 0) {
    			// Removing from the highest index down keeps the remaining indices valid.
    			Collections.sort(deletionList, Collections.reverseOrder());
    			for (Integer i: deletionList) {
    				RowData rowData = sortedRows.get(i);
    				String symbol = rowData.getAsString("SYMBOL");
                    // Removal is by object, taking the first equal row.
                    sortedRows.remove(rowData);
    			}
    		}	
    	}
		return sortedRows;
    }
    
     /**
      * Shows one batch. With grouping on, it clears every recent flag, dedupes the batch, marks
      * its rows as recent and adds them, then deletes the table rows that deletionList picks,
      * highest index first. Otherwise each row is inserted, skipping rows that no-repeat mode
      * rejects. Nothing is shown when no column is visible at the viewport corner.
      */
     private void showStreamingAlerts(List<RowData> data) {
    	notInRepeatList.clear();
    	newlyProcessedList.clear();
    	streamingAlertsComplete = false;
    	boolean removedItems = false;
    	//Nothing to show if no column is displayed
      	int firstColumn = getFirstDisplayedColumnIndex();
    	if (firstColumn == -1) {
			streamingAlertsComplete = true;
			return;
    	}
        if (sortingEnabled && data.size() > 0) {
       		for (RowData rowData: alertWindow.getRowDatas())
    			rowData.setRecent(false);
            List<RowData> trimmedData = removeDuplicateData(data);
    		for (RowData rowData: trimmedData) {
    			rowData.setRecent(true);
    			if (!inNoRepeatMode)
    				notInRepeatList.add(rowData.getAsString("SYMBOL"));
    			alertWindow.addRow(rowData);
    		}
    		List<RowData> rows = alertWindow.getRowDatas();
    		List<Integer> deletionList = deletionList(rows, trimmedData);

    		
    		if (deletionList.size() > 0) {
    			Collections.sort(deletionList, Collections.reverseOrder());
    			for (Integer i: deletionList) {
    				// Rows are fetched again for each deletion; the descending order keeps the
    				// indices, taken before any deletion, pointing at the intended rows.
    				RowData rowDataToRemove = alertWindow.getRowDatas().get(i);
    				alertWindow.removeRow(rowDataToRemove);
    			}
    		}	
    	} else {
        	for (RowData r: data) {
        		String symbol = r.getAsString("SYMBOL", "");
        		if (symbol != "" && inNoRepeatMode && !shouldBeInserted(r))
        			continue;
        		alertWindow.insertRow(r);
        	}
        }
    }
	
	/**
	 * These constants turn repeatInterval, given in minutes, into milliseconds.
	 */
	private final int SECONDS_IN_A_MINUTE  = 60;
	private final int MILLISECONDS_IN_A_SECOND = 1000;
    
    /**
     * No-repeat filter with side effects. A symbol's first row is recorded and accepted. After
     * that, an interval of 0 rejects every later row; otherwise a row is accepted only when its
     * TIME is at least repeatInterval minutes after the recorded one, which then becomes the new
     * baseline. Example with 5 minutes: rows at 0, 3 and 6 minutes are accepted, rejected and
     * accepted.
     */
    private boolean shouldBeInserted(RowData rowData) {
    	String symbol = rowData.getAsString("SYMBOL", "");
    	java.util.Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));

    	if (!symbolDelayTable.containsKey(symbol)) {
    		symbolDelayTable.put(symbol, time);
    	} else {
    		if (repeatInterval == 0) return false;
    		java.util.Date tableTime = symbolDelayTable.get(symbol);
    		long elapsedMilliseconds = time.getTime() - tableTime.getTime();
    		if (elapsedMilliseconds < repeatInterval*SECONDS_IN_A_MINUTE*MILLISECONDS_IN_A_SECOND) {
    			return false;
    		} else {
    			symbolDelayTable.put(symbol,  time);
    		}
    	} 
    	return true;
   	}
    
	/**
	 * Sent by the streaming source once its configuration is known. It stores the configuration
	 * and installs the source's columns if they changed.
	 */
	@Override
	public void streamingAlertsConfig(IStreamingAlerts source) {
		config = source.getConfig();
		installNewColumns(source.getColumns());
	}
	
	/**
	 * A header click on a RowDataTableColumn opens the modal group and sort dialog, preset with
	 * the current choices. On acceptance, the chosen column, sort type and group type are applied,
	 * Newest First is unchecked, sorting is enabled, and doSorting regroups the rows already
	 * shown.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		int column = alertWindow.columnAtPoint(e.getPoint());
		// The click landed past the last column.
		if (column == -1)
			return;
		TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
		if (tableColumn instanceof RowDataTableColumn) {
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn)tableColumn;
			ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
			String columnName = alertWindow.getColumnName(column);
	        GroupSortBy groupSortBy = new GroupSortBy(this, true);
	        groupSortBy.setColumns(columns);
	        groupSortBy.setSortColumn(columnInfo);
	        groupSortBy.setSortType(selectedSortType);
	        groupSortBy.setGroupType(selectedGroupType);
	        
	        groupSortBy.setVisible(true);
	        int returnStatus = groupSortBy.getReturnStatus();
	        if (returnStatus == 1) {
		        Integer columnIndex = getColumnIndex(groupSortBy.getSortColumn());
		        // A chosen column that is not found in the column model leaves everything
		        // unchanged.
		        if (null != columnIndex) {
		        	selectedSortColumnInfo = groupSortBy.getSortColumn();
			   		alertWindow.setSortingColumnIndex(columnIndex);
			   		alertWindow.setSortType(groupSortBy.getSortType());
			   		selectedGroupType = groupSortBy.getGroupType();
			   		newestFirstToolStripMenuItem.setSelected(false);
			   		alertWindow.setSortingEnabled(true);
	    	        sortingEnabled = true;
	    	        doSorting();
			   		alertWindow.applySortAndFilter();
		   		}
	        }
	   	}	
	}

	/**
	 * Regroups the rows already in the table under the current group type by removing them all and
	 * adding back the sorted, deduplicated rows, then updates the header press states.
	 */
	private void doSorting() {
		List<RowData> trimmedRows = removeDuplicateData(alertWindow.getRowDatas());
		alertWindow.removeAllRows();
        if (trimmedRows.size() > 0) {
        	for (RowData row: trimmedRows) {
        		alertWindow.addRow(row);
        	}
        } 
        fixCellHeaders();
	}
	
	/**
	 * Does nothing until columns are installed. With Newest First checked, or no sort column
	 * chosen yet, no header is pressed. Otherwise the column with the internal code of
	 * selectedSortColumnInfo is pressed, matched by code rather than by object.
	 */
	private void fixCellHeaders() {
        if (null == columns)
            return;
        for (ColumnInfo columnInfo: columns) {
        	if (newestFirstToolStripMenuItem.getState() || null == selectedSortColumnInfo) {
        		updatePressState(columnInfo,  false);
        	} else {
	        	if (selectedSortColumnInfo.getInternalCode().equals(columnInfo.getInternalCode())) {
	        		updatePressState(columnInfo, true);
	        	} else {
	        		updatePressState(columnInfo, false);
	        	}
        	}
        }
	}

	/**
	 * Only header renderers that are IconHeaders and also Depressible show a pressed state;
	 * columns missing from the model are skipped.
	 */
	private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed) {
		RowDataTableColumn tableColumn = ((RowDataTableColumnModel)alertWindow.getColumnModel()).getTableColumn(columnInfo);       	
        if (null != tableColumn) {
			TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
        	if (headerCellRenderer instanceof IconHeader) {
        		IconHeader iconHeader = (IconHeader) headerCellRenderer;
        		if (iconHeader instanceof Depressible) {
	        		Depressible header = (Depressible) headerCellRenderer;
	        		header.setIsPressed(needsToBePressed);
        		}
        	}
        }
	}	
	
	/**
	 * Returns the model index of the column for columnInfo, or null when the model has no such
	 * column.
	 */
	private Integer getColumnIndex(ColumnInfo columnInfo) {
		Integer columnIndex = null;
		RowDataTableColumn tableColumn = ((RowDataTableColumnModel)alertWindow.getColumnModel()).getTableColumn(columnInfo); 
		if (null != tableColumn) {
			columnIndex = tableColumn.getModelIndex();
		}
		return columnIndex;
	}
	
	/**
	 * Only clicks matter to this form; the other MouseListener events are ignored.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

}
