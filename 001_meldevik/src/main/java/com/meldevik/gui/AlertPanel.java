/*
 * Shows alert rows from either a live alert stream or a history request in a RowDataTable, and
 * offers a popup menu to change the strategy, view mode, speed, colors and saving.
 * setConfiguration and setConfigHistory both start by calling clearOldData, which stops and drops
 * whichever source was active, so at most one of streamingAlerts and history is set at a time.
 * Live batches arrive in streamingAlertsData and move to the event thread. From there they are
 * either queued for a Swing timer to release at a chosen pace or passed straight to
 * showStreamingAlerts. That method either inserts rows as they come or, with grouping on, adds
 * them and removes the rows they replace, as chosen by the deletionList methods. The no-repeat
 * filter in shouldBeInserted and the column state set up by installNewColumns are shared by the
 * live and history paths.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.GeneralInfoManager;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.oddsmaker.OddsMakerConfig;
import com.meldevik.gui.oddsmaker.OddsMakerResultsDialog;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * The panel plays several roles at once: it is the table customizer whose prepareRenderer colors
 * each cell, the listener for every popup menu item, the callback target for both history and
 * streaming sources, and a mouse listener on the table header that opens the group-and-sort
 * dialog.
 */
public class AlertPanel extends javax.swing.JPanel implements RowDataTable.Customizer, ActionListener, IHistory.Callbacks,IStreamingAlerts.Callbacks,MouseListener {
    /**
     * Incremented before each test row is built, so the first test row gets ID 1 and description
     * "Test description 1".
     */
    private int lastTestRowDataId = 0;
    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());
    ConnectionMaster connectionMaster;
    GeneralInfoManager generalInfo;
    /**
     * The strategy string currently in force; setConfiguration, setConfigHistory and
     * streamingAlertsConfig all replace it, and it seeds the history, collaborate and backtest
     * dialogs.
     */
    String config = "";
    AlertColors alertColors = new AlertColors();
    RowDataTableModel alertsTableModel = new RowDataTableModel();
    private boolean currentlyUsingHistory=false;
    /**
     * Holds the start and end times reused when the no-repeat dialog restarts a history request.
     */
    private HistoryTimeFrame.ConfigHistory currentConfigHistory=null;
    /**
     * Only setConfiguration and setConfigHistory assign a new source here, each after clearOldData
     * has nulled both, so a non-null history means the panel is in history mode.
     */
    private com.meldevik.data.IHistory history=null;
    private com.meldevik.data.IStreamingAlerts streamingAlerts=null;
    /**
     * Rows waiting for the queue timer while fake streaming is on; only code running on the event
     * thread adds to it or takes from it.
     */
    private ArrayList<RowData> queuedStreamingAlerts=new ArrayList<RowData>();
    /**
     * Set when a strategy is accepted in the configuration dialog so the next installNewColumns
     * rebuilds the columns even when they compare equal; installNewColumns resets it.
     */
    private boolean changingStrategy = false;
    /**
     * Moment by which the queued rows should all have been shown; the timer measures the ideal
     * remaining backlog against it.
     */
    private Date queueFinishTime;
    /**
     * Milliseconds per queued row, recomputed from the whole queue on each fake-streaming batch.
     */
    private int queuePeriod;
    private javax.swing.Timer queueTimer = null;
    private String shortWindowName;
    private String oddsMakerName;
    private List<ColumnInfo> columns = null;
    /**
     * When true, both live and history rows go through shouldBeInserted, which admits a symbol
     * again only after repeatInterval minutes.
     */
    private boolean inNoRepeatMode = false;
    /**
     * Copied before the configuration dialog opens and written back when it is accepted, so a
     * strategy change keeps the no-repeat choice.
     */
    private boolean previousNoRepeatModeSetting = false;
    /**
     * Minutes between admitted alerts for one symbol; shouldBeInserted multiplies it by 60 000 to
     * get milliseconds, and 0 admits only the first alert per symbol.
     */
    private int repeatInterval = 0;
    /**
     * Maps each symbol to the time of its last admitted alert; it is cleared whenever the strategy
     * or the no-repeat settings change.
     */
    private HashMap<String, Date> symbolDelayTable = new HashMap<String, Date>();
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
     * Decides which of two same-symbol rows the deletionList methods drop; KeepAll drops nothing.
     */
    private RowDataTable.GroupType selectedGroupType = RowDataTable.GroupType.KeepNewest;
    private ArrayList<RowData> emptyList = new ArrayList<RowData>();
    /**
     * False means newest-first display, where rows are inserted as they arrive; true routes
     * batches through duplicate trimming and grouping.
     */
    private boolean sortingEnabled = false;
    private RowDataTable.SortType selectedSortType = RowDataTable.SortType.Ascending;
    private ColumnInfo selectedSortColumnInfo;
    private boolean streamingAlertsComplete = true;
    private boolean initialSortDataAvailable = false;
    /**
     * While true, every column is forced to a text header, and its own preference is kept in
     * originallyIcon.
     */
    private boolean textHeaders = true;
    /**
     * Name returned by the last grid save, offered again as the suggestion; until then the
     * stream's window name is used.
     */
    private String fileNameSavedContents = null;

    /**
     * True after any speed other than Normal is picked; newStreamingAlerts then queues batches
     * instead of showing them at once.
     */
    private boolean fakeStreaming = false;

    public boolean getFakeStreaming(){
        return fakeStreaming;
    }
    /**
     * Delay of the queue timer; startQueueTimer applies it again on every queued batch, so a new
     * speed takes effect with the next batch.
     */
    private int streamingAlertIntervalMS = 50;

    public int getStreamingAlertIntervalMS()
    {
        return streamingAlertIntervalMS;
    }

    /**
     * Taken once in the constructor and used as the owner of the dialogs opened from the menu and
     * header.
     */
    private JFrame parentFrame = null;

    /**
     * Order matters here: initComponents must create the table before anything touches it, and
     * addPopupMenuItems must build the items before they are put in speedMenuItems and before
     * setConfiguration calls updateGuiFromState, which reads the menu items.
     */
    public AlertPanel(ConnectionMaster connectionMaster, String config) {
        initComponents();
        parentFrame = (JFrame)SwingUtilities.getRoot(this);
        this.connectionMaster = connectionMaster;
        this.generalInfo = connectionMaster.getGeneralInfoManager();
        this.config = config;

        // Passes the panel together with the model; the panel implements RowDataTable.Customizer,
        // whose prepareRenderer is defined below.
        alertWindow.setTableModel(alertsTableModel, this);

        //----------------------------------------------
        //get an instance of AlertColor
        //----------------------------------------------
        alertWindow.getTableHeader().addMouseListener(this);
        // The colors used from here on are those returned by getDefault on the instance created at
        // field initialization.
        AlertColors alertColors;
        alertColors = this.alertColors;
        alertColors = this.alertColors.getDefault();
        this.alertColors = alertColors;    //set up the initial colors for the window.

        // Before the menu appears, the Graphical Indicator item is set for the column under the
        // click, using the point stored in the table's client property; when the scroll pane
        // opened the menu there is no column, so the item is turned off.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {


            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                if( popupMenu.getInvoker() instanceof JTable)
                {
                    final JTable invoker = (JTable) popupMenu.getInvoker();
                    Point p = (Point)invoker.getClientProperty("popupTriggerLocation");
                    processGraphicMenuItem(p);
                }
                else
                {
                    graphicalIndicatorToolStripMenuItem.setEnabled(false);
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                }

            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        // The speed items only exist once addPopupMenuItems has run, so the list is filled after
        // it.
        addPopupMenuItems();
        speedMenuItems.add(slowestToolStripMenuItem);
        speedMenuItems.add(slowToolStripMenuItem);
        speedMenuItems.add(normalToolStripMenuItem);
        speedMenuItems.add(fastToolStripMenuItem);
        speedMenuItems.add(fasterToolStripMenuItem);
        speedMenuItems.add(fastestToolStripMenuItem);
        this.setConfiguration(this.config);
    }

    /**
     * clearOldData runs first so the old source is stopped and its queued rows dropped before the
     * new one starts; callbacks are set before start so the panel receives the new source's first
     * data and column set.
     */
    public void setConfiguration(String config) {
        clearOldData();
        this.config = config;
        streamingAlerts = connectionMaster.getStreamingAlertsManager().getAlerts(config);
        streamingAlerts.setCallbacks(this);
        streamingAlerts.start();

        this.updateGuiFromState();
    }
    /**
     * Colors are chosen in priority order: the selection colors, then the recent-row colors, then
     * the bullish, bearish or neutral pair that generalInfo assigns to the row's TYPE. An unknown
     * type only gets an orange background and keeps its foreground. On any exception the component
     * is still returned with whatever colors were set before the failure.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column){
        // The -2 starting value is what the warning shows if the index conversion itself throws.
        int rowIndex=-2;

        try
        {
            // Converts the view row, which may be sorted, into the model index that
            // alertsTableModel.getRow expects.
            rowIndex = alertWindow.convertRowIndexToModel(row);
            if (rowIndex==-2) return null;      //row sorter seems to be in the middle of something difficult and the row and column don't exist.

            RowData data = alertsTableModel.getRow(rowIndex);
            boolean rowIsSelected = alertWindow.isRowSelected(row);
            String alertType = data.getAsString("TYPE");
            if (null == component) {
                return null;
            }

            if (rowIsSelected) {
                component.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
                component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());
            } else if (data.isRecent()) {
                component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
                component.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
            } else {
                switch (generalInfo.getAlertColor(alertType)) {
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
                    default:
                        component.setBackground(Color.ORANGE);
                        break;
                }
            }
        }
        catch( Exception e)
        {
            logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: " + rowIndex, e);
        }
        
        return component;
        
    }
    
    /**
     * One menu is shared by the table and the scroll pane; the listener above adapts it to the
     * column under the click.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem configureToolStripMenuItem = null;
    private JMenuItem collaborateToolStripMenuItem = null;
    private JCheckBoxMenuItem liveToolStripMenuItem = null;
    private JMenuItem moreToolStripMenuItem = null;
    private JMenuItem timeFrameToolStripMenuItem = null;
    private JMenuItem actionsToolStripMenuItem = null;  //not handled when selected
    private JMenuItem duplicateToolStripMenuItem = null;    //not handled when selected
    private JMenu viewModeMenu = null;
    private JMenu saveMenu = null;
    private JCheckBoxMenuItem newestFirstToolStripMenuItem = null;
    private JCheckBoxMenuItem groupAndSortByToolStripMenuItem = null;
    private JCheckBoxMenuItem dontRepeatForToolStripMenuItem = null;
    private JMenuItem clearToolStripMenuItem = null;
    private JMenuItem selectColorsToolStripMenuItem = null;
    private JMenuItem resizeColumnsToolStripMenuItem = null;
    private JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
    private JMenuItem graphicalIndicatorToolStripMenuItem = null;
    /**
     * The six speed items act as a radio group through speedMenuItems and mutualExcludeItems.
     */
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

    /*
        Add the menu items to the popup menu in a particular order.
    */
    private void addPopupMenuItems() {
        // Its action logs every row the table currently holds, numbered from 0.
        debuggingForDave = new JMenuItem("Dump rowdatas");
        debuggingForDave.addActionListener(this);

        // Its action builds one synthetic row and sends it through the live stream.
        sendTestRowDataMenuItem = new JMenuItem("Send Test Rowdata");
        sendTestRowDataMenuItem.addActionListener(this);
        
        configureToolStripMenuItem = new JMenuItem("Configuration...");
        configureToolStripMenuItem.addActionListener(this);
        popupMenu.add(configureToolStripMenuItem);
        
        collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
        collaborateToolStripMenuItem.addActionListener(this);
        popupMenu.add(collaborateToolStripMenuItem);
        
        //these three items in this order are going into history. 
        JMenu historyMenuFolder = new JMenu("History");
        // Starts checked because the constructor begins with a live stream; updateGuiFromState
        // keeps it checked exactly while no history is loaded.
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
        // Reflects inNoRepeatMode, which is false when the panel is built.
        dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
        dontRepeatForToolStripMenuItem.addActionListener(this);
        viewModeMenu.add(dontRepeatForToolStripMenuItem);
        popupMenu.add(viewModeMenu);
        
        resizeColumnsToolStripMenuItem = new JMenuItem("Resize Columns");
        resizeColumnsToolStripMenuItem.addActionListener(this);
        popupMenu.add(resizeColumnsToolStripMenuItem);

        textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
        // Reflects textHeaders, which starts true.
        textHeadersToolStripMenuItem.setSelected(textHeaders);
        textHeadersToolStripMenuItem.addActionListener(this);
        popupMenu.add(textHeadersToolStripMenuItem);

        graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");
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
        // Normal starts checked because fakeStreaming starts false.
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
        
        
        // Giving the scroll pane the same menu lets a right-click below the last row open it; the
        // invoker is then the scroll pane and the graphical item is disabled.
        alertWindow.setComponentPopupMenu(popupMenu);   //the popup menu adapts to the column it is shown on.
        scrollPane.setComponentPopupMenu(popupMenu);
    }

    /**
     * Each menu item is recognised by comparing the event source with the stored item references.
     * Check-box items have already toggled their own state by the time this runs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if( e.getSource() instanceof JMenuItem)
        {
            JMenuItem menuItem = (JMenuItem)e.getSource();

            if (menuItem == configureToolStripMenuItem) {
                // The current no-repeat choice is saved so it can be restored after
                // setConfiguration. Clearing symbolDelayTable lets the new strategy's alerts start
                // with no repeat history.
                previousNoRepeatModeSetting = inNoRepeatMode;
                final ConfigWindow configWindow = new ConfigWindow(parentFrame, true, false, false, connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, this.config);
                configWindow.addWindowListener(
                        new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Only an accepted dialog changes anything. changingStrategy forces the
                        // columns to be rebuilt, and currentlyUsingHistory is cleared because
                        // setConfiguration switches back to live data.
                        if (configWindow.getDialogResultOK()) {
                            currentlyUsingHistory = false;
                            String newConfig = configWindow.getAlertStrategy().makeConfigString();
                            changingStrategy = true;
                            setConfiguration(newConfig);
                            if (currentConfigHistory != null) {
                                currentConfigHistory.setConfig(newConfig);
                            }
                            symbolDelayTable.clear();
                            inNoRepeatMode = previousNoRepeatModeSetting;
                            dontRepeatForToolStripMenuItem.setEnabled(true);
                            dontRepeatForToolStripMenuItem.setSelected(previousNoRepeatModeSetting);
                        }
                        configWindow.dispose();
                    }
                }
                );
                configWindow.setVisible(true);
                logger.warn("configureToolStripMenuItem selected");
            } else if (menuItem == liveToolStripMenuItem) {
                // The Real Time item toggles between the two modes based on the current mode, not
                // on its own check state.
                if (currentlyUsingHistory) {
                    enableLiveAlerts();
                } else {
                    enableHistory();
                }
        
            } else if (menuItem == debuggingForDave) {
                int i=0;
                List<RowData> datas = alertWindow.getRowDatas();
                for( RowData rowData : datas)
                {
                    logger.warn("RowData Dump #"+ i + " " + rowData );
                    i++;
                }
                
            } else if (menuItem == sendTestRowDataMenuItem) {
                // The row carries the current time in whole seconds since the epoch under both
                // TIME and c_D_Time, plus a fixed symbol, exchange and type, so it looks like a
                // server alert.
                List<RowData> rowDatas = new ArrayList<RowData>();

                long now = System.currentTimeMillis()/1000;
                RowData rowData = new RowData();

                rowData.getData().put("SYMBOL", "TEST");
                rowData.getData().put("c_D_Symbol", "TEST");
                rowData.getData().put("EXCHANGE", "NYSE");
                rowData.getData().put("TIME", String.valueOf(now));
                rowData.getData().put("c_D_Time", String.valueOf(now));
                lastTestRowDataId++;
                rowData.getData().put("DESCRIPTION", "Test description "+ lastTestRowDataId);
                rowData.getData().put("ID", lastTestRowDataId);
                rowData.getData().put("TYPE", "HB");
                rowData.getData().put("c_D_Type", "HB");

                rowDatas.add(rowData);

                logger.warn("Sending test rowdata with id "+ lastTestRowDataId);
                streamingAlerts.sendRowData(rowDatas);

            } else if (menuItem == moreToolStripMenuItem) {
                // More is enabled only when the history reports MoreAvailable, so history is set
                // whenever this runs from the menu; the table is emptied before the request
                // restarts.
                logger.warn("moreToolStripMenuItem selected");
                alertWindow.removeAllRows();
                history.start();
            } else if (menuItem == timeFrameToolStripMenuItem) {
                logger.warn("timeFrameToolStripMenuItem selected");
                // currentConfigHistory takes the dialog's setting even when it is cancelled; only
                // a return status of 1 starts a history request with its times.
                HistoryTimeFrame historyTimeFrame = new HistoryTimeFrame(parentFrame, true, config);
                historyTimeFrame.setVisible(true);
                int returnStatus = historyTimeFrame.getReturnStatus();

                this.currentConfigHistory = historyTimeFrame.getHistorySetting();
                if (returnStatus == 1) {
                    currentlyUsingHistory = true;
                    setConfigHistory(config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
                }
            } else if (menuItem == collaborateToolStripMenuItem) {
                // A return status of 1 replaces the strategy with the one returned by the
                // collaborate form and restarts live data.
                CollaborateForm collaborateForm = new CollaborateForm(parentFrame, true);
                collaborateForm.setConfig(config);
                collaborateForm.setVisible(true);
                int collaborateStatus = collaborateForm.getReturnStatus();
                if (collaborateStatus == 1) {
                    setConfiguration(collaborateForm.getConfig());

                }
            } else if (menuItem == clearToolStripMenuItem) {
                // Clear is enabled only in live mode; see updateGuiFromState.
                alertWindow.removeAllRows();
            } else if (menuItem == selectColorsToolStripMenuItem) {
                // The picker is seeded with the current colors; on OK, fireTableDataChanged makes
                // the table repaint every cell so prepareRenderer applies the new colors.
                final AlertColorPicker form = AlertColorPicker.Find();
                form.setAlertColors(alertColors);
                form.addWindowListener(
                        new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        if (form.getDialogResultOK()) {
                            alertColors = form.getAlertColors();
                            alertsTableModel.fireTableDataChanged();
                        }
                    }
                }
                );

                form.setVisible(true);
            } else if (menuItem == textHeadersToolStripMenuItem) {
                // The columns are rebuilt with the new header style, and the pressed state is
                // reapplied because the rebuilt headers start unpressed.
                textHeaders = !textHeaders;
                textHeadersToolStripMenuItem.setSelected(textHeaders);
                refreshColumns();
                fixCellHeaders();
            } else if (menuItem == dontRepeatForToolStripMenuItem) {
                // On OK the repeat table is cleared and the stream is restarted with the same
                // strategy, so the table refills under the new rule. In history mode the history
                // request is then reissued with the saved start and end times, which replaces the
                // live stream just started.
                NoRepeat noRepeat = new NoRepeat(parentFrame, true);
                noRepeat.setVisible(true);
                if (noRepeat.getReturnStatus() == 1) {
                    inNoRepeatMode = noRepeat.getSymbolDelayEnabled();
                    repeatInterval = noRepeat.getTimeDelay();
                    dontRepeatForToolStripMenuItem.setSelected(inNoRepeatMode);
                    symbolDelayTable.clear();
                    setConfiguration(this.config);
                    if( currentlyUsingHistory)
                        this.setConfigHistory(this.config, currentConfigHistory.getStartTime(), currentConfigHistory.getEndTime());
                }
            } else if (menuItem == newestFirstToolStripMenuItem) {
                // Turns grouping off, so later batches take the insert-as-they-come branch of
                // showStreamingAlerts.
                sortingEnabled = false;
                newestFirstToolStripMenuItem.setSelected(true);
                groupAndSortByToolStripMenuItem.setSelected(false);
                alertWindow.setSortingEnabled(false);
                alertWindow.applySortAndFilter();
            } else if (menuItem == slowestToolStripMenuItem) {
                // Each speed other than Normal turns queuing on and sets the timer delay used from
                // the next queued batch.
                fakeStreaming=true;
                streamingAlertIntervalMS = 7368;
                mutualExcludeItems(slowestToolStripMenuItem);
            } else if (menuItem == slowToolStripMenuItem) {
                fakeStreaming=true;
                streamingAlertIntervalMS = 2714;
                mutualExcludeItems(slowToolStripMenuItem);
            } else if (menuItem == fastToolStripMenuItem) {
                fakeStreaming=true;
                streamingAlertIntervalMS = 368;
                mutualExcludeItems(fastToolStripMenuItem);
            } else if (menuItem == fasterToolStripMenuItem) {
                fakeStreaming=true;
                streamingAlertIntervalMS = 136;
                mutualExcludeItems(fasterToolStripMenuItem);
            } else if (menuItem == fastestToolStripMenuItem) {
                fakeStreaming=true;
                streamingAlertIntervalMS = 50;
                mutualExcludeItems(fastestToolStripMenuItem);
            } else if (menuItem == normalToolStripMenuItem) {
                // Normal turns queuing off and leaves the interval as it was; rows still queued
                // are shown ahead of the next batch by newStreamingAlerts.
                fakeStreaming=false;
                mutualExcludeItems(normalToolStripMenuItem);
            } else if (menuItem == runOddsMakerToolStripMenuItem) {
                // The backtest form is seeded with the stream's strategy. The request's entry
                // condition is then set to this panel's current strategy, and the results dialog
                // is owned by the window that contains the panel.
                OddsMakerConfig oddsMakerConfig = new OddsMakerConfig(parentFrame, true, connectionMaster, streamingAlerts.getConfig());
                oddsMakerConfig.setVisible(true);
                int returnValue = oddsMakerConfig.getReturnStatus();
                if( returnValue == 1) {
                    OddsMakerManager.OddsMakerRequest request = oddsMakerConfig.getOddsMakerRequest();
                    request.setEntryCondition(this.config);
                    String windowName="";
                    if( null != streamingAlerts) windowName = streamingAlerts.getWindowName();
                    JFrame topFrame = (JFrame)SwingUtilities.getWindowAncestor(this);
                    OddsMakerResultsDialog oddsMakerResults = new OddsMakerResultsDialog(topFrame, false, request, connectionMaster, oddsMakerConfig, windowName);
                    oddsMakerResults.setVisible(true);
                }

            } else if (menuItem == saveAsToolStripMenuItem) {
                // A grid save suggests the last returned file name, or the stream's window name
                // the first time.
                String suggestedFilename = fileNameSavedContents;
                if (null == suggestedFilename) {
                    suggestedFilename = streamingAlerts.getWindowName();
                }

                fileNameSavedContents = alertWindow.saveGridContent(suggestedFilename);
            } else if (menuItem == graphicalIndicatorToolStripMenuItem) {
                // The item has already toggled, so a selected item means the graphic is wanted and
                // the column's preferText is set to false; the repaint shows the change at once.
                JTable invoker = (JTable)popupMenu.getInvoker();
                Point p = (Point)invoker.getClientProperty("popupTriggerLocation");
                int column = alertWindow.columnAtPoint(p);
                if (column < 0)
                    return;
                TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn)tableColumn;
                rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected() );
                alertWindow.invalidate();
                alertWindow.repaint();
            }
        }
    }

    /**
     * Enables the graphical item only for columns whose graphics code is %R or RBCone, and checks
     * it when that column is not set to prefer text. A point outside every column, or a column
     * that is not a RowDataTableColumn, leaves the item as it was.
     */
    private void processGraphicMenuItem(Point p) {
        int column = alertWindow.columnAtPoint(p);
        if (column < 0)
            return;
        TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
        if( tableColumn instanceof RowDataTableColumn)
        {
            RowDataTableColumn rowDataTableColumn = (RowDataTableColumn)tableColumn;
            ColumnInfo columnInfo = rowDataTableColumn.columnInfo;

            // only these graphics types can be shown as a graphical indicator
            if( columnInfo.getGraphics().equals("%R") ||
                columnInfo.getGraphics().equals("RBCone"))
            {
                graphicalIndicatorToolStripMenuItem.setEnabled(true);
                if(rowDataTableColumn.getPreferText() ) graphicalIndicatorToolStripMenuItem.setSelected(false);
                else graphicalIndicatorToolStripMenuItem.setSelected(true);
            }
            else
            {
                graphicalIndicatorToolStripMenuItem.setEnabled(false);
                graphicalIndicatorToolStripMenuItem.setSelected(false);
            }
        }
    }

    //select the given speed item and deselect all the others.
    private void mutualExcludeItems(JMenuItem menuItem) {
        // Items are matched by label, and the six labels differ, so only the clicked speed stays
        // checked.
        for (JMenuItem t : speedMenuItems) {
            if (t.getText() == menuItem.getText()) {
                t.setSelected(true);
            } else {
                t.setSelected(false);
            }
        }
    }

    /**
     * History mode starts from a default HistoryTimeFrame setting and requests history with no
     * start or end time.
     */
    private void enableHistory() {
        this.liveToolStripMenuItem.setSelected(false);
        currentlyUsingHistory = true;
        currentConfigHistory = new HistoryTimeFrame().getHistorySetting();
        setConfigHistory(config, null, null);
    }

    /**
     * Returning to live mode restarts the stream with the current strategy, which also stops the
     * history.
     */
    private void enableLiveAlerts() {
        this.liveToolStripMenuItem.setSelected(true);
        currentlyUsingHistory = false;
        setConfiguration(this.config);
    }

    /**
     * Empties the table, stops and drops both sources and the queued rows, then refreshes the menu
     * state; with both sources null the title falls back to "Alerts".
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
        this.updateGuiFromState();

    }

    // Update any and all GUI elements that would change as a result of something
    // having just changed in the underlying streaming or history data.
    private void updateGuiFromState() {
        // These menu states follow from which source is active. Live mode and Clear go with a null
        // history, and More needs a history that reports more data.
        this.liveToolStripMenuItem.setSelected(null == history);
        clearToolStripMenuItem.setEnabled(null == history);
        this.moreToolStripMenuItem.setEnabled(
                null != history &&
                history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable);
        this.updateWindowName();
    }

    //builds the title from either the history state or the streaming window name.
    private void updateWindowName() {
        getTheTitle();
        if (null != history) {
            // For example, a history named "Gaps" with more data waiting gives "History: Gaps
            // (More available)", and an unnamed one still loading gives "History  (Loading)".
            String result = "History";

            String userContribution = history.getWindowName();
            if (!"".equals(history.getWindowName())) {
                result += ": ";
                result += userContribution;
                shortWindowName = userContribution;
            }

            if (history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable) {
                result += "  (More available)";
            } else if (history.getHistoryDisposition() == IHistory.HistoryDisposition.Working) {
                result += "  (Loading)";
            }
            setTheTitle(result);
        } else if (null != streamingAlerts) {

            // A null window name gives an empty title and an empty one gives "Alerts". Otherwise
            // the name is used, with a delay notice appended for demo logins, where cloud saving
            // is also disabled.
            if (null == streamingAlerts.getWindowName()) {
                setTheTitle("");
            } else if ("".equals(streamingAlerts.getWindowName())) {
                setTheTitle("Alerts");
            } else {
                if (this.connectionMaster.getLoginManager().isDemo()) {
                    setTheTitle(streamingAlerts.getWindowName() + " --DEMO Mode-All Data Delayed 20 Minutes");
                    oddsMakerName = streamingAlerts.getWindowName();
                    saveToCloudToolStripMenuItem.setEnabled(false);     //no cloud saving in demo mode
                } else {
                    setTheTitle(streamingAlerts.getWindowName());
                    oddsMakerName = streamingAlerts.getWindowName();
                    saveToCloudToolStripMenuItem.setEnabled(true);
                }

            }
            // shortWindowName takes the full title, including any demo suffix.
            shortWindowName = getTheTitle();
        } else {
            setTheTitle("Alerts");
            shortWindowName = getTheTitle();
        }
    }

    /**
     * Replaces any active source with a history request for the given strategy and times; a null
     * time is passed through to the request as is. Callbacks are set before start so the first
     * status reaches the panel.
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

    /**
     * History rows pass shouldBeInserted only while no-repeat mode is on. With repeatInterval 0,
     * only the first row per symbol since symbolDelayTable was last cleared is then added.
     */
    @Override
    public void onHistoryData(List<RowData> alerts, IHistory sender) {
        for (RowData r : alerts) {
            System.out.println(r);
            // shouldBeInserted also records the symbol's time, so within a batch the
            // earliest-listed alert for a symbol is the one admitted.
            if (inNoRepeatMode && !shouldBeInserted(r)) {
                continue;
            }
            alertWindow.addRow(r);
        }

    }

    /**
     * Status from a replaced history source is ignored. A non-null column list is installed before
     * the title and menu are refreshed and the rows are re-sorted.
     */
    @Override
    public void onHistoryStatus(com.meldevik.data.IHistory sender) {
        if (sender == history) {
            if (null != history.getColumns()) {

                installNewColumns(history.getColumns());
            }

            updateGuiFromState();
            alertWindow.applySortAndFilter();
        }
    }
    /**
     * Remembers each column's own header setting from the first time text headers were forced on,
     * so it can be restored when they are turned off.
     */
    private HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo,Boolean>();

    /**
     * Rebuilds every column from the columns field. With text headers on, each column's own
     * setting is saved once and then forced to text. With them off, a saved setting is restored;
     * for example, a column that wanted an icon gets it back. Columns never seen in text mode keep
     * their own setting. Rows are re-sorted after the columns are added.
     */
    private void refreshColumns() {
        if (null != columns) {
            logger.warn("In refresh columns and columns aren't null");

            try {
                alertWindow.removeAllColumns();
                for (ColumnInfo column : columns) {
                    if (textHeaders) {
                        if( !originallyIcon.containsKey(column)) originallyIcon.put(column, column.getTextHeader());
                        column.setTextHeader(true);
                    }
                    else if(originallyIcon.containsKey(column)) column.setTextHeader(originallyIcon.get(column));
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
     * Column sets that compare equal are kept, to avoid removing and re-adding every column on
     * each status or config callback; an accepted strategy change always rebuilds.
     */
    private void installNewColumns(List<ColumnInfo> newColumns) {
        if (ColumnInfo.equal(columns, newColumns) && !changingStrategy) {
            logger.warn("Columns were the same");
            //columns are the same don't refresh
        } else {
            logger.warn("Columns were different - refreshing columns now");
            changingStrategy = false;
            //get rid of old columns and add new ones    
            columns = newColumns;
            refreshColumns();
        }
    }

    @Override
    public void streamingAlertsData(final List<RowData> data, final IStreamingAlerts source) {
        // Data from a source that has since been replaced is ignored. setConfiguration and
        // clearOldData swap the field before the old source has necessarily gone quiet. The
        // batch goes on on the event thread, where the queue timer takes rows from the same queue.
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
     * While fake streaming, batches are queued here, the pacing values are recomputed from the
     * whole queue, and a timer shows the rows over the ideal backlog. For example, a 20-alert
     * batch with 40 alerts queued gives 1000 / 40 = 25 ms per alert and a finish time 900 ms from
     * now. A batch of 35 or more assumes a 2000 ms input period.
     */
    private void newStreamingAlerts(List<RowData> data) {
        if (fakeStreaming) {
            queuedStreamingAlerts.addAll(data);
            // The division below is reached only with a non-empty queue, so an empty batch
            // arriving with an empty queue changes nothing.
            if (queuedStreamingAlerts.size() > 0) {
                int estimatedInputPeriod;
                // Batches of 35 or more rows are assumed to come every 2000 ms, smaller ones every
                // 1000 ms.
                if (data.size() < 35) {
                    estimatedInputPeriod = 1000;
                } else {
                    estimatedInputPeriod = 2000;
                }
                queuePeriod = estimatedInputPeriod / queuedStreamingAlerts.size();
                java.util.Calendar queueFinish = java.util.Calendar.getInstance();
                // The queue is meant to be drained 100 ms before the next batch is expected.
                queueFinish.add(Calendar.MILLISECOND, estimatedInputPeriod - 100);
                queueFinishTime = queueFinish.getTime();
                startQueueTimer();
            }
        } else {    //displaying live but also we have to clear out the fake streaming queue
            // Rows left from fake streaming are shown before the new batch, so they keep their
            // order.
            if (queuedStreamingAlerts.size() > 0) {
                showStreamingAlerts(queuedStreamingAlerts);
                queuedStreamingAlerts.clear();
            }
            showStreamingAlerts(data);
        }
    }

    /**
     * The timer is created once and then reused. Its delay is updated on every batch, and it
     * restarts if it stopped after emptying the queue.
     */
    private void startQueueTimer() {
        if (null == queueTimer) {
            queueTimer = new javax.swing.Timer(streamingAlertIntervalMS, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (queuedStreamingAlerts.isEmpty()) {
                        queueTimer.stop();
                        return;
                    }
                    // Only the rows over the ideal backlog go out: the time left until
                    // queueFinishTime divided by queuePeriod.
                    int idealQueueSize = (int) ((queueFinishTime.getTime() - System.currentTimeMillis()) / Math.max(1, queuePeriod));
                    int toSend = queuedStreamingAlerts.size() - Math.max(0, idealQueueSize);
                    if (toSend <= 0)
                        return;
                    // The rows are copied before clearing, because subList is a view over the
                    // queue.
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
     * Returns the row under the viewport's top-left corner, or -1 when no row is there.
     */
    private int getFirstDisplayedRowIndex() {
        
        JViewport viewPort=scrollPane.getViewport();
        Point p = viewPort.getViewPosition();
        
        return alertWindow.rowAtPoint(p);
    }

    /**
     * Gives -1 when no column lies under the viewport's top-left corner, for example before any
     * columns are installed; showStreamingAlerts then drops the batch.
     */
    private int getFirstDisplayedColumnIndex() {
        JViewport viewPort=scrollPane.getViewport();
        Point p = viewPort.getViewPosition();
        
        return alertWindow.columnAtPoint(p);
    }

    /**
     * Returns a sorted copy in the order RowDataRowSorter defines; the input list is left as it
     * was.
     */
    private List<RowData> sortRowsInitial(List<RowData> data) {
        List<RowData> sortedData = new ArrayList<RowData>();
        for (RowData r : data) {
            sortedData.add(r);
        }
        Collections.sort(sortedData, new RowDataRowSorter());
        return sortedData;
    }

    /**
     * Returns indices into rows, the whole table, of rows to remove after the new rows in data
     * were added. For each new row it visits every table row with the same symbol and compares
     * TIME values. The first equal-time row is remembered, and it can be the new row itself
     * because the caller added it first. Later equal-time rows are removed. A newer new row
     * removes the older one under KeepNewest, otherwise the new one goes. An older new row goes
     * under KeepNewest, otherwise the existing row goes.
     */
    private List<Integer> deletionList(List<RowData> rows, List<RowData> data) {
        List<Integer> toDelete = new ArrayList<Integer>();

        if (selectedGroupType == RowDataTable.GroupType.KeepAll) {
            return toDelete;
        }

        for (RowData rowData : data) {
            int matchIndex = 0;
            boolean matchFound = false;
            boolean deleteMatchedData = false;
            Double newRowDataTime = ServerFormats.tryParseDouble(rowData.getAsString("TIME"));

            // Recording the symbol here means the shouldBeInserted calls below always find it
            // present, so with a repeat interval of 0 they return false, and otherwise they
            // measure from this time.
            if (inNoRepeatMode) {
                String symbol = rowData.getAsString("SYMBOL");
                Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));

                if (!this.symbolDelayTable.containsKey(symbol)) {
                    symbolDelayTable.put(symbol, time);
                }
            }

        for (RowData row : rows) {
                if (rowData.getAsString("SYMBOL").equals(row.getAsString("SYMBOL"))) {
                    Double rowDataTime = ServerFormats.tryParseDouble(row.getAsString("TIME"));

                    // Example under KeepNewest with no-repeat off: with AAPL at 100 in the table
                    // and a new AAPL at 160, the 100 row is removed; a new AAPL at 90 instead
                    // marks the remembered equal-time row, the new one, for removal.
                    if (Objects.equals(newRowDataTime, rowDataTime)) {
                        if (!matchFound) {
                            matchIndex = rows.indexOf(row);
                            matchFound = true;
                            //remember the match in case it has to be deleted later.
                        } else {
                            toDelete.add(rows.indexOf(row));
                        }
                    } else if (newRowDataTime > rowDataTime) {
                        if (selectedGroupType == RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData)) {
                            toDelete.add(rows.indexOf(row));
                        } else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && !inNoRepeatMode) {
                            toDelete.add(rows.indexOf(row));
                        } else {
                            deleteMatchedData = true;

                        }

                    } else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && inNoRepeatMode && shouldBeInserted(rowData)) {
                        deleteMatchedData = true;
                    } else if (selectedGroupType == RowDataTable.GroupType.KeepNewest && !inNoRepeatMode) {
                        deleteMatchedData = true;
                    } else {
                        toDelete.add(rows.indexOf(row));
                    }
                }

                // This is checked on every pass of the inner loop, so the remembered row is added
                // once both a match and a replacement decision exist.
                if (deleteMatchedData && matchFound) {
                    toDelete.add(matchIndex);
                }
            }
        }

        //quickly convert into a list with no duplicates. 
        List<Integer> toReturn = new ArrayList<Integer>();
        for (Integer i : toDelete) {
            if (!toReturn.contains(i)) {
                toReturn.add(i);
            }
        }

        return toReturn;
    }

    /**
     * Compares only neighbouring rows in the given order, so it catches same-symbol rows that sit
     * next to each other. KeepNewest drops the older row of each pair, and any other group type
     * except KeepAll drops the newer. On equal times the earlier-listed row goes under KeepNewest
     * and the later one otherwise. For example, A at 10, 20 and 30 under KeepNewest marks indices
     * 0 and 1, leaving the row at 30.
     */
    private List<Integer> deletionList(List<RowData> rows) {
        List<Integer> toDelete = new ArrayList<Integer>();

        //if group type is equal to keep all then our job is done and we should just return the empty toDelete list. 
        if (selectedGroupType == RowDataTable.GroupType.KeepAll) {
            return toDelete;
        }

        for (RowData row : rows) {
            //find the index of the next one in the list if it is not the last one. 
            if (rows.indexOf(row) < rows.size() - 1) {
                RowData nextRow = rows.get(rows.indexOf(row) + 1);

                String currentSymbol = row.getAsString("SYMBOL");
                String nextSymbol = nextRow.getAsString("SYMBOL");
                if (currentSymbol.equals(nextSymbol)) {
                    Date currentTime = ServerFormats.decodeServerTime(row.getAsString("TIME"));
                    Date nextTime = ServerFormats.decodeServerTime(nextRow.getAsString("TIME"));
                    //if current row's time is after next rows add next row to the delete list
                    if (currentTime.getTime() > nextTime.getTime()) {
                        if (selectedGroupType == RowDataTable.GroupType.KeepNewest) {
                            toDelete.add(rows.indexOf(nextRow));
                        } else {
                            toDelete.add(rows.indexOf(row));
                        }

                    } else {
                        if (selectedGroupType == RowDataTable.GroupType.KeepNewest) {
                            toDelete.add(rows.indexOf(row));
                        } else {
                            toDelete.add(rows.indexOf(nextRow));
                        }

                    }
                }
            }
        }


        List<Integer> toReturn = new ArrayList<Integer>();
        for (Integer i : toDelete) {
            if (!toReturn.contains(i)) {
                RowData rowData = rows.get(i);
                toReturn.add(i);
            }
        }

        return toReturn;
    }

    /**
     * Returns a sorted copy of data with same-symbol neighbours reduced by deletionList(rows); an
     * empty input gives an empty list, and the input is not changed.
     */
    private List<RowData> removeDuplicateData(List<RowData> data) {
        List<RowData> localData = new ArrayList<RowData>();
        List<RowData> sortedRows = new ArrayList<RowData>();

        for (RowData r : data) {
            localData.add(r);
        }


        if (localData.size() > 0) {
            sortedRows = sortRowsInitial(localData);
            localData.clear();
            List<Integer> deletionList = deletionList(sortedRows);
            if (deletionList.size() > 0) {
                // Removing from the highest index down keeps the remaining indices valid.
                Collections.sort(deletionList, Collections.reverseOrder());
                for (Integer i : deletionList) {
                    RowData rowData = sortedRows.get(i);
                    String symbol = rowData.getAsString("SYMBOL");
                    sortedRows.remove(rowData);
                }
            }
        }
        return sortedRows;
    }

    /**
     * The whole batch is dropped when no column sits at the viewport's top-left corner. With
     * grouping on, older rows lose their recent mark, the trimmed batch is marked recent and
     * added, and then the rows it replaces are removed. In newest-first mode each row is inserted
     * unless the no-repeat filter rejects it.
     */
    private void showStreamingAlerts(List<RowData> data) {
        notInRepeatList.clear();
        newlyProcessedList.clear();
        streamingAlertsComplete = false;
        boolean removedItems = false;
        int firstColumn = getFirstDisplayedColumnIndex();
        if (firstColumn == -1) {
            streamingAlertsComplete = true;
            return;
        }
        if (this.sortingEnabled && data.size() > 0) {
            List<RowData> rows = alertWindow.getRowDatas();
            for (RowData rowData : rows) {
                rowData.setRecent(false);
            }

            List<RowData> trimmedData=removeDuplicateData(data);    //duplicates are gone; add the new rows and then remove the ones they replace
            
            for (RowData rowData : trimmedData) {
                rowData.setRecent(true);
                if (!this.inNoRepeatMode) {
                    notInRepeatList.add(rowData.getAsString("SYMBOL"));
                }
                alertWindow.addRow(rowData);
            }

            rows = alertWindow.getRowDatas();
            List<Integer> deletionList = deletionList(rows, trimmedData);
            if (deletionList.size() > 0) {
                // Each index is looked up again in the current table, highest first, so earlier
                // removals do not shift the indices still to be used.
                Collections.sort(deletionList, Collections.reverseOrder());
                for (Integer i : deletionList) {
                    RowData rowDataToRemove = alertWindow.getRowDatas().get(i);
                    alertWindow.removeRow(rowDataToRemove);
                }
            }


        } else {
            for (RowData r : data) {
                String symbol = r.getAsString("SYMBOL", "");

                // shouldBeInserted is reached only in no-repeat mode, so only then does it update
                // symbolDelayTable.
                if (symbol != "" && this.inNoRepeatMode && !shouldBeInserted(r)) {
                    continue;
                }
                alertWindow.insertRow(r);
            }
        }
    }
    private final int SECONDS_IN_A_MINUTE = 60;
    private final int MILLISECONDS_IN_A_SECOND = 1000;

    /**
     * A symbol seen for the first time is recorded and admitted. With repeatInterval 0 every later
     * alert for it is refused until the table is cleared. Otherwise an alert is admitted only when
     * at least repeatInterval minutes have passed since the last admitted one, and its time
     * becomes the new base. For example, with 5 minutes, alerts at 10:00, 10:03 and 10:05 give
     * admit, refuse (180 000 ms < 300 000 ms), admit. Each call can change the table, so it must
     * run once per row.
     */
    private boolean shouldBeInserted(RowData rowData) {
        String symbol = rowData.getAsString("SYMBOL", "");
        Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));


        if (!symbolDelayTable.containsKey(symbol)) {
            symbolDelayTable.put(symbol, time);
        } else {
            if (repeatInterval == 0) {
                return false;
            } else {
                Date tableTime = symbolDelayTable.get(symbol);
                long elapsedMilliseconds = time.getTime() - tableTime.getTime();
                if (elapsedMilliseconds < (repeatInterval * SECONDS_IN_A_MINUTE * MILLISECONDS_IN_A_SECOND)) {
                    return false;
                } else {
                    symbolDelayTable.put(symbol, time);
                }
            }
        }
        return true;
    }

    /**
     * Adopts the source's strategy string and column set whenever the stream reports its
     * configuration.
     */
    @Override
    public void streamingAlertsConfig(IStreamingAlerts source) {
        config = source.getConfig();
        installNewColumns(source.getColumns());
    }

    /**
     * Registered on the table header in the constructor. A click on a column opens the
     * group-and-sort dialog, seeded with the current choices and the clicked column. If the dialog
     * is accepted and its column exists in the model, sorting replaces newest-first. The existing
     * rows are then re-trimmed under the new group type and re-sorted.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        int column = this.alertWindow.columnAtPoint(e.getPoint());
        if (column < 0)
            return;
        TableColumn tableColumn = alertWindow.getColumnModel().getColumn(column);
        if( tableColumn instanceof RowDataTableColumn)
        {
            RowDataTableColumn rowDataTableColumn = (RowDataTableColumn)tableColumn;
            ColumnInfo columnInfo = rowDataTableColumn.columnInfo;

            alertWindow.getColumnName(column);
            GroupSortBy groupSortBy = new GroupSortBy(parentFrame, true);
            groupSortBy.setColumns(columns);
            groupSortBy.setSortColumn(columnInfo);
            groupSortBy.setSortType(selectedSortType);
            groupSortBy.setGroupType(selectedGroupType);
            groupSortBy.setVisible(true);
            int returnStatus = groupSortBy.getReturnStatus();
            if (returnStatus == 1) {
                Integer columnIndex = this.getColumnIndex(groupSortBy.getSortColumn());
                if (null != columnIndex) {
                    selectedSortColumnInfo = groupSortBy.getSortColumn();
                    alertWindow.setSortingColumnIndex(columnIndex);
                    alertWindow.setSortType(groupSortBy.getSortType());
                    selectedGroupType = groupSortBy.getGroupType();
                    newestFirstToolStripMenuItem.setSelected(false);
                    alertWindow.setSortingEnabled(true);
                    this.sortingEnabled = true;
                    doSorting();
                    alertWindow.applySortAndFilter();
                }
            }

        }
    }

    /**
     * Reduces the current rows with removeDuplicateData, reloads the table with the result, and
     * then presses the header of the sort column.
     */
    private void doSorting(){
        List<RowData> trimmedRows = removeDuplicateData(alertWindow.getRowDatas());
        alertWindow.removeAllRows();
            if( trimmedRows.size() > 0)
            {
                for( RowData row: trimmedRows)
                {
                    alertWindow.addRow(row);
                }

            }
            fixCellHeaders();
    }
    /**
     * Only the header whose internal code matches the chosen sort column is pressed. All are
     * released while Newest First is checked or no sort column has been chosen.
     */
    private void fixCellHeaders() {
        //press the header of the sort column and release all the others
        if (null == columns) {
            return;
        }
        for (ColumnInfo columnInfo : columns) {

            if (newestFirstToolStripMenuItem.getState() || null == this.selectedSortColumnInfo) {
                updatePressState(columnInfo, false);
            } else {
                if (this.selectedSortColumnInfo.getInternalCode().equals(columnInfo.getInternalCode())) {
                    updatePressState(columnInfo, true);
                } else {
                    updatePressState(columnInfo, false);
                }
            }
        }
    }

    /**
     * Only header renderers that are both IconHeader and Depressible can show a pressed state; a
     * column missing from the model is skipped.
     */
    private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed) {
        RowDataTableColumn tableColumn = ((RowDataTableColumnModel) alertWindow.getColumnModel()).getTableColumn(columnInfo);
        if (null != tableColumn) {
            TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
            if (headerCellRenderer instanceof IconHeader && headerCellRenderer instanceof Depressible) {
                Depressible header = (Depressible) headerCellRenderer;
                header.setIsPressed(needsToBePressed);
            }
        }

    }

    /**
     * Returns the model index of the matching column, or null when it is not in the column model;
     * the header dialog's choice is then ignored.
     */
    private Integer getColumnIndex(ColumnInfo columnInfo) {
        Integer columnIndex = null;
        RowDataTableColumn tableColumn = ((RowDataTableColumnModel) alertWindow.getColumnModel()).getTableColumn(columnInfo);
        if (null != tableColumn) {
            columnIndex = tableColumn.getModelIndex();
        }
        return columnIndex;
    }

    /**
     * Only clicks on the header are acted on; the other mouse events do nothing.
     */
    @Override
    public void mousePressed(MouseEvent e) {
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
    /**
     * The title is only kept in this field; setTheTitle changes no window.
     */
    private String currentTitle = "";

    private void setTheTitle(String title) {
        currentTitle = title;
    }

    private String getTheTitle() {
        return currentTitle;
    }
    // Variables declaration - do not modify
    private javax.swing.JScrollPane scrollPane;
    private com.meldevik.util.RowDataTable alertWindow;
    // End of variables declaration

    private void initComponents() {
        // Creates the scroll pane and the table that the rest of the panel works with.
        scrollPane = new javax.swing.JScrollPane();
        alertWindow = new com.meldevik.util.RowDataTable();

        setLayout(new java.awt.BorderLayout());

        // A placeholder model of four empty rows under four titles, in place until the constructor
        // calls setTableModel.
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

        // The scroll pane fills the panel, and its viewport is what the first-displayed row and
        // column lookups read.
        add(scrollPane, java.awt.BorderLayout.CENTER);
    }
}
