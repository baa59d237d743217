/*
 * Runs an OddsMaker back-test and shows its results. The full constructor starts a run and shows a
 * progress panel, which XML progress messages keep updating. When the CSV of trades arrives,
 * SetCSV swaps in the tabbed results view. ComputeOddsmakerResults then parses the rows into the
 * shared tradeRecords list. Every summary label, chart, calendar and grouped performance table is
 * derived from that list. The resultsDisplayed flag separates the first fill, where computed
 * defaults win, from later spinner and combo edits, whose handlers redraw only their own view once
 * it is true.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.XmlHelper;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataItem;
import org.w3c.dom.Element;

/**
 * One instance receives the calendar, performance-table, run-manager, configuration-loader and
 * image-cache callbacks. Each event therefore lands on the same fields that the views are built
 * from, and no separate listener objects keep their own copies of the trades or widgets.
 */
public class OddsMakerResultsDialog extends javax.swing.JDialog implements CalendarListener, PerformanceTableListener, OddsMakerManager.Callbacks, ConfigWindowManager.IConfigWindowManagerCallback, ImageCacheManager.CachedImageAvailable {

    /**
     * All the trade records derived from the csv results
     */
    private List<OddsMakerTradeRecord> tradeRecords = new ArrayList<>();

    /**
     * A list of added columns (display names), the first one is the fallback report column
     */
    private List<String> addedColumns = new ArrayList<>();

    /**
     * A list of added columns (keys) for populating the combo box select menu
     */
    private Map<String, String> addedColumnsForCombobox = new HashMap<String, String>();

    /**
     * Maximum Buying Power Required
     */
    private double maxBuyingPowerRequired = 0.0;

    /**
     * Indicates group trades by exit date instead of entry date
     */
    private Boolean useExitDate = false;

    /**
     * Divides the number of weekdays spanned by the trades to get the years used for the projected
     * annual return. For example, 510 weekdays give 2.0 years and 255 give exactly one.
     */
    private final int TRADING_DAYS_IN_A_YEAR = 255;

    /**
     * Whether we have results already, so that changing UI doesn't do anything stupid
     */
    private Boolean resultsDisplayed = false;

    /**
     * Equity Curve Chart
     */
    private JFreeChart chartEquityCurve = null;

    /**
     * Performance result price interval
     */
    private double priceInterval = 0.0;
    /**
     * Performance result price having at least
     */
    private Integer priceHavingAtLeast = 0;
    /**
     * Performance result price metric
     */
    private PerformanceMetric priceMetric = PerformanceMetric.PF;

    /**
     * Performance result TOD interval
     */
    private double timeofdayInterval = 0.0;
    /**
     * Performance result TOD having at least
     */
    private Integer timeofdayHavingAtLeast = 0;
    /**
     * Performance result TOD metric
     */
    private PerformanceMetric timeofdayMetric = PerformanceMetric.PF;

    /**
     * Performance result symbol top
     */
    private double symbolTop = 0.0;
    /**
     * Performance result symbol having at least
     */
    private Integer symbolHavingAtLeast = 0;
    /**
     * Performance result symbol metric
     */
    private PerformanceMetric symbolMetric = PerformanceMetric.TotalGain;

    /**
     * Performance result other column interval
     */
    private double otherInterval = 0.0;
    /**
     * Performance result other column having at least
     */
    private Integer otherHavingAtLeast = 0;
    /**
     * Performance result other column metric
     */
    private PerformanceMetric otherMetric = PerformanceMetric.PF;
    /**
     * Other report column
     */
    private String otherReportColumn = "";

    /**
     * Other report column value based on user selecting a different column
     */
    private String otherReportColumnDataSourceChangeValue = "";

    /**
     * Possible price intervals
     */
    private double possiblePriceIntervals[] = {0.1, 0.2, 0.3, 0.4, 0.5, 1.0, 2.0, 3.0, 5.0, 10.0, 20.0, 25.0, 30.0, 50.0, 100.0, 500.0, 1000.0, 5000.0, 10000.0, 50000.0, 100000.0, 500000.0, 1000000.0, 5000000.0, 10000000.0};
    /**
     * Possible minute intervals
     */
    private double possibleMinuteIntervals[] = {1.0, 2.0, 3.0, 5.0, 10.0, 15.0, 30.0, 60.0};
    /**
     * Desired number of buckets
     */
    private int desiredBuckets = 10;

    /**
     * Settings of the run being shown. Parsing reads it for stop, target and direction, the charts
     * for percent versus dollar success type, and populateStrategySettings for the Settings tab.
     * The two-argument constructor used by main leaves it null.
     */
    private OddsMakerManager.OddsMakerRequest request;

    /**
     * Replaced with a fresh panel, listener and trade set on each buildCalendar call, so the
     * instance created here only holds the slot until results are computed.
     */
    private CalendarPanel calendarSmall = new CalendarPanel();

    /**
     * Full-size calendar for the Calendar tab. Like the small one, it is rebuilt by buildCalendar
     * from the current trades and grouping mode each time results are computed.
     */
    private CalendarPanel calendarLarge = new CalendarPanel();

    /**
     * Source of the run manager and the image cache. It is needed by sendOddsMakerRequest and by
     * Run Again, and is set only by the constructor that starts a run.
     */
    private ConnectionMaster connectionMaster;

    /**
     * Shared image cache for alert and filter icons. The constructor registers this dialog with it
     * so onCachedImageAvailable is told when images arrive.
     */
    private ImageCacheManager imageCacheManager;

    /**
     * Colour scales for the summary labels, keyed by metric. Their stops are filled in by
     * initializeGradientInfos before any results are computed, and GetColor is called on them
     * while the labels are set.
     */
    GradientInfo gradientInfoPf = new GradientInfo();
    GradientInfo gradientInfoWinRate = new GradientInfo();
    GradientInfo gradientInfoAvgWinLoss = new GradientInfo();
    GradientInfo gradientInfoReturn = new GradientInfo();

    /**
     * The run currently feeding callbacks. sendOddsMakerRequest stops any previous instance before
     * replacing it, so an older run is stopped before the new one starts.
     */
    private OddsMakerManager.OddsMaker oddsMaker;

    /**
     * Raw CSV text of the results in view. It is kept unchanged so Save Detailed Results writes
     * exactly what was parsed, whether it came from the server or from a file.
     */
    private String csv = "";

    /**
     * Set by SetCSV. oddsMakerCSV ignores any CSV delivered once it is true, while loading a file
     * still calls SetCSV directly and so can replace the results.
     */
    private boolean receivedCsv = false;

    /**
     * Latest progress element handed from oddsMakerProgressXml to showOddsMakerProgress, which
     * reads it into a local and clears the field before using it.
     */
    private Element progressMessage;

    /**
     * Lets only the first progress message raise the dialog to the front. Later messages leave the
     * window order alone so the user can move other windows above it.
     */
    private boolean needToBringToFront = true;

    /**
     * Cleared when results are loaded from a file. From then on, populateStrategySettings shows
     * placeholder text instead of the request's settings and disables Collaborate.
     */
    private boolean resultsFromServer = true;
    
    /**
     * Strategy built from the loaded alert configuration in onLoaded. Its alerts and minimum and
     * maximum filters become the icon row above the tabs.
     */
    private ConfigWindowManager.AlertStrategy alertStrategy;

    /**
     * Choices for the position-size combo. Shares uses the spinner value as the share count for
     * every trade. Dollars treats it as a dollar amount and getShareSize divides it by each
     * trade's entry price, rounding up.
     */
    private enum PositionSizingType {

        Shares,
        Dollars
    }

    /**
     * Metrics offered by the four performance combo boxes. drawBarChart picks the bar value from
     * the chosen constant, and toString supplies both the combo text and the chart's value-axis
     * title.
     */
    private enum PerformanceMetric {

        PF("Profit Factor"),
        WinPercent("Win Percent"),
        AvgGain("Average Gain"),
        TotalGain("Total Gain"),
        NumTrades("Number of Trades"),
        PercentOfTotal("Percent of Trades");

        private final String display;

        private PerformanceMetric(String s) {
            display = s;
        }

        /**
         * Returns the readable label instead of the constant name, so combo boxes show "Profit
         * Factor" rather than "PF".
         */
        public String toString() {
            return display;
        }
    }

    /**
     * Creates new form OddsMakerResultsDialog
     */
    public OddsMakerResultsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Only the form is built here. No request, connection or run is set up, so the dialog
        // shows its placeholder values until SetCSV is called.
        initComponents();

        // Escape anywhere in the focused window runs the same close path as Cancel. The status is
        // set to RET_CANCEL and the dialog is hidden and disposed.
        String cancelName = "cancel";
        javax.swing.InputMap inputMap = getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), cancelName);
        javax.swing.ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
    }

    /**
     * Builds the dialog for one request and starts the run at once. It removes the results view
     * behind a progress panel, asks the server for the entry condition's alert settings and sets
     * up colour scales before the first callback can need them.
     */
    public OddsMakerResultsDialog(java.awt.Frame parent, boolean modal, OddsMakerManager.OddsMakerRequest request, ConnectionMaster connectionMaster, OddsMakerConfig oddsMakerConfig, String windowName) {
        super(parent, modal);

        this.request = request;
        this.connectionMaster = connectionMaster;
        // Registering before any icon is requested means images that finish loading later reach
        // onCachedImageAvailable, which fills in labels created without an icon.
        this.imageCacheManager = connectionMaster.getImageCacheManager();
        this.imageCacheManager.addCachedImageAvailableCallback(this);
        this.setTitle("OddsMaker Results");
        initComponents();
        // The results panel is hidden and removed from the dialog until SetCSV adds it back.
        // During the run only the progress panel built by setupProgressPanel is shown.
        jPanelMain.setVisible(false);
        remove(jPanelMain);
        // A BorderLayout lets the small calendar added by buildCalendar fill the whole cell
        // reserved for it in the Results tab.
        panelCalendar.setLayout(new BorderLayout());
        initializeGradientInfos();

        // Loads the saved alert configuration for the entry condition. onLoaded receives the
        // loaded manager and builds the row of alert and filter icons from its current settings.
        ConfigWindowManager configManager = new ConfigWindowManager();
        configManager.loadFromServer(connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, this, request.getEntryCondition());

        // Called last, after the results panel has been removed, so the progress panel added
        // inside it is the only content while the run is going.
        sendOddsMakerRequest();
    }
    
    /**
     * Builds one icon label per alert, per minimum filter and per maximum filter, each with a
     * tooltip giving its description and setting. The work is posted to the event thread because
     * it adds Swing components. Labels are named with the alert code, or with WSF_MIN_ or WSF_MAX_
     * plus the filter code, so images that load later can be matched to them.
     */
    public void onLoaded(final ConfigWindowManager configManager)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Without current settings nothing is added, and the icon row above the tabs stays
                // empty.
                if (null != configManager.getCurrentSettings())
                {
                    alertStrategy = new ConfigWindowManager.AlertStrategy(configManager.getCurrentSettings());
                    for (ConfigWindowManager.Alert alert : alertStrategy.getAlerts())
                    {
                        javax.swing.JLabel picLabel = null;
                        // The cached image can be null if it has not loaded yet. The label is
                        // still added with no icon, and onCachedImageAvailable sets the icon when
                        // it arrives.
                        ImageIcon image = imageCacheManager.getAlert(alert.getInternalCode());
                        picLabel = new javax.swing.JLabel(image);
                        String toolText = alert.getDescription();
                        if (alertStrategy.getAlertQualities().containsKey(alert))
                        {
                            String textValue = (String)alertStrategy.getAlertQualities().get(alert);
                            // Values that parse as numbers are reprinted through Double.toString,
                            // so "5" shows as 5.0. Text that does not parse is shown unchanged.
                            Double value = ServerFormats.tryParseDouble(textValue);
                            if (null != value)
                            {
                                textValue = value.toString();
                            }
                            // A tooltip comes out as the alert description, then "; Filter = ",
                            // the value and the filter description in parentheses. Alerts without
                            // a quality keep just their description.
                            toolText = toolText + "; Filter = " + textValue + " (" + alert.getFilterDescription() + ")";
                        }
                        picLabel.setToolTipText(toolText);
                        picLabel.setName(alert.getInternalCode());
                        jPanelIcons.add(picLabel);
                    }

                    //min filters
                    for (ConfigWindowManager.Filter minFilter : alertStrategy.getMinFilters().keySet())
                    {
                        javax.swing.JLabel picLabel = null;
                        ImageIcon image = imageCacheManager.getFilter(minFilter.getMinCode());
                        picLabel = new javax.swing.JLabel(image);
                        String toolText = "Min " + minFilter.getDescription();
                        String textValue = alertStrategy.getMinFilters().get(minFilter);
                        Double value = ServerFormats.tryParseDouble(alertStrategy.getMinFilters().get(minFilter));
                        if (null != value)
                        {
                            textValue = value.toString();
                        }

                        toolText = toolText + " = " + textValue + " (" + minFilter.getUnits() + ")";
                        picLabel.setToolTipText(toolText);
                        // The prefix lets onCachedImageAvailable tell filter labels from alert
                        // labels, whose names are the bare internal code, and recover the code for
                        // the cache lookup.
                        picLabel.setName("WSF_MIN_" + minFilter.getMinCode());
                        jPanelIcons.add(picLabel);
                    }

                    //max filters
                    for (ConfigWindowManager.Filter maxFilter : alertStrategy.getMaxFilters().keySet())
                    {
                        javax.swing.JLabel picLabel = null;
                        // Maximum filters also look their image up by getMinCode, the same key
                        // their minimum counterparts use. The label name carries that code after
                        // WSF_MAX_.
                        ImageIcon image = imageCacheManager.getFilter(maxFilter.getMinCode());
                        picLabel = new javax.swing.JLabel(image);
                        String toolText = "Max " + maxFilter.getDescription();
                        String textValue = alertStrategy.getMaxFilters().get(maxFilter);
                        Double value = ServerFormats.tryParseDouble(alertStrategy.getMaxFilters().get(maxFilter));
                        if (null != value)
                        {
                            textValue = value.toString();
                        }
                        toolText = toolText + " = " + textValue  + " (" + maxFilter.getUnits() + ")";
                        picLabel.setToolTipText(toolText);
                        picLabel.setName("WSF_MAX_" + maxFilter.getMinCode());
                        jPanelIcons.add(picLabel);
                    }
                }
            }
        });
        
    }
    
    /**
     * Walks the icon labels on the event thread and sets an icon only on labels that still have
     * none. The name prefix chooses between the filter lookup and the alert lookup. Labels that
     * already show an image are left alone, so repeated calls change nothing already set.
     */
    public void onCachedImageAvailable()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                for (Component component : jPanelIcons.getComponents())
                {
                    if (component instanceof javax.swing.JLabel)
                    {
                        javax.swing.JLabel iconLabel = (javax.swing.JLabel)component;
                        // Every label added by onLoaded has a name, which startsWith needs. A
                        // label added without one would make this call throw.
                        String iconName = iconLabel.getName();
                        if (iconName.startsWith("WSF_MIN_"))
                        {
                            // Removing the prefix recovers the filter code that onLoaded stored,
                            // which is the key passed back to getFilter.
                            String minFilterCode = iconName.replace("WSF_MIN_", "");
                            ImageIcon image = imageCacheManager.getFilter(minFilterCode);
                            if ((null != image) && (null == iconLabel.getIcon()))
                            {
                                iconLabel.setIcon(image);
                            }
                        }
                        else if (iconName.startsWith("WSF_MAX_"))
                        {
                            String maxFilterCode = iconName.replace("WSF_MAX_", "");
                            ImageIcon image = imageCacheManager.getFilter(maxFilterCode);
                            if ((null != image) && (null == iconLabel.getIcon()))
                            {
                                iconLabel.setIcon(image);
                            }
                        }
                        else
                        {
                            ImageIcon image = imageCacheManager.getAlert(iconLabel.getName());
                            if ((null != image) && (null == iconLabel.getIcon()))
                            {
                                iconLabel.setIcon(image);
                            }
                        }
                    }
                }
            }
        });
        
    }

    /**
     * Initial instances are placeholders. setupProgressPanel replaces all six before each run, and
     * showOddsMakerProgress updates whichever instances are current.
     */
    ProgressBarWithColor progressBar = new ProgressBarWithColor();
    javax.swing.JLabel progressLabel = new javax.swing.JLabel();
    javax.swing.JPanel progressPanel = new javax.swing.JPanel();
    ProgressBarWithColor progressBarWinners = new ProgressBarWithColor();
    ProgressBarWithColor progressBarLosers = new ProgressBarWithColor();
    javax.swing.JLabel winRateLabel = new javax.swing.JLabel();

    /**
     * Values stored by doClose and read through getReturnStatus. The close paths in this class set
     * RET_CANCEL.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    
    /**
     * Stops any earlier run and gets a new one for the current request. It registers this dialog
     * for that run's callbacks, starts it, and then shows a fresh progress panel.
     */
    private void sendOddsMakerRequest() {
        //run oddsmaker
        if(null != oddsMaker ){
            oddsMaker.stop();
        }
            
        oddsMaker = connectionMaster.getOddsMakerManager().getOddsMaker(request);
        oddsMaker.setCallbacks(this);
        oddsMaker.start();
        setupProgressPanel();
    }
    
    /**
     * Builds a new progress panel for each run. It holds an overall bar from 0 to 100, green
     * winners and red losers bars from 0 to 1000, a percent label and a win-rate label, all
     * stacked in one GridBag column.
     */
    private void setupProgressPanel(){

        progressPanel = new javax.swing.JPanel();              
        progressBar = new ProgressBarWithColor();     
        progressBar.setSize(500, 100);
        progressBar.setForeground(new Color(0, 192, 192));
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressLabel = new javax.swing.JLabel();
        winRateLabel = new javax.swing.JLabel();
        progressBarWinners = new ProgressBarWithColor();
        progressBarWinners.setSize(500, 100);
        progressBarWinners.setForeground(Color.GREEN);
        progressBarWinners.setMinimum(0);
        // The winners and losers bars share this 0–1000 scale. showOddsMakerProgress gives the
        // losers bar 1000 minus the winners value, so the two always add up to 1000.
        progressBarWinners.setMaximum(1000);
        progressBarLosers = new ProgressBarWithColor();
        progressBarLosers.setSize(500, 100);
        progressBarLosers.setForeground(Color.RED);
        progressBarLosers.setMinimum(0);
        progressBarLosers.setMaximum(1000);
        
        progressPanel.setLayout(new GridBagLayout());
        
        // The gridy values fix the vertical order whatever order add is called in: percent label
        // in row 0, overall bar 1, winners 2, losers 3 and win-rate text 4.
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        GridBagConstraints progressConstraints = new GridBagConstraints();
        progressConstraints.gridx = 0;
        progressConstraints.gridy = 1;
        GridBagConstraints winnerConstraints = new GridBagConstraints();
        winnerConstraints.gridx = 0;
        winnerConstraints.gridy = 2;
        GridBagConstraints loserConstraints = new GridBagConstraints();
        loserConstraints.gridx = 0;
        loserConstraints.gridy = 3;
        GridBagConstraints winrateConstraints = new GridBagConstraints();
        winrateConstraints.gridx = 0;
        winrateConstraints.gridy = 4;
                
        progressPanel.add(progressBar, progressConstraints);
        progressPanel.add(progressLabel, labelConstraints);
        progressPanel.add(progressBarWinners, winnerConstraints);
        progressPanel.add(progressBarLosers, loserConstraints);
        progressPanel.add(winRateLabel, winrateConstraints);
        
        // Added to the content pane's centre, the default slot for JDialog.add. It sits where
        // jPanelMain will go once SetCSV swaps the panels.
        this.add(progressPanel);
    }

    /**
     * Builds the results view without starting a run or loading alert settings. The CSV has to be
     * supplied through SetCSV, and connectionMaster stays unset.
     */
    public OddsMakerResultsDialog(OddsMakerManager.OddsMakerRequest request) {
        this.request = request;
        setTitle("OddsMaker Results");
        initComponents();
        panelCalendar.setLayout(new BorderLayout());
        initializeGradientInfos();
    }

    /**
     * Sets three colour stops per metric: a high green stop, a white middle stop and a low red
     * stop. For profit factor these are 5.0 green, 1.0 white and 0.5 red.
     */
    private void initializeGradientInfos() {
        gradientInfoPf.Add(5.0, java.awt.Color.GREEN);
        gradientInfoPf.Add(1.0, java.awt.Color.WHITE);
        gradientInfoPf.Add(0.5, java.awt.Color.RED);

        // Win-rate stops are in percent, matching the 0–100 winRate computed in
        // ComputeOddsmakerResults. A 50.0% rate sits on the white stop.
        gradientInfoWinRate.Add(80.0, java.awt.Color.GREEN);
        gradientInfoWinRate.Add(50.0, java.awt.Color.WHITE);
        gradientInfoWinRate.Add(30.0, java.awt.Color.RED);

        // Used for average winner divided by the size of the average loser. The white stop is 1.1,
        // not 1.0, and 3.0, the fallback ratio when there are no losses, sits on the green stop.
        gradientInfoAvgWinLoss.Add(3.0, java.awt.Color.GREEN);
        gradientInfoAvgWinLoss.Add(1.1, java.awt.Color.WHITE);
        gradientInfoAvgWinLoss.Add(0.5, java.awt.Color.RED);

        // Stops for percent returns, centred on 0.0 with green at +20 and red at -20.
        gradientInfoReturn.Add(20.0, java.awt.Color.GREEN);
        gradientInfoReturn.Add(0.0, java.awt.Color.WHITE);
        gradientInfoReturn.Add(-20.0, java.awt.Color.RED);
    }

    /**
     * Builds one trade from a CSV row keyed by header name. A blank or non-numeric entry price
     * returns null. Any exception while filling fields also returns null, so no half-filled
     * record is returned. Stop and target prices are read only when the request uses them.
     * Symbol, time of day in minutes and entry price are also stored as filters under "Symbol",
     * "timeofday" and "Price" for the grouping tables.
     */
    public static OddsMakerTradeRecord getTradeFromCsvRecord(Map<String, String> record, Boolean isLong, Boolean usingStop, Boolean usingTarget) {
        // Filled step by step. Any exception thrown by a later step discards the partly filled
        // record through the catch below.
        OddsMakerTradeRecord tradeRecord = new OddsMakerTradeRecord();
        try {
            tradeRecord.setSymbol(record.get("Symbol"));
            // Long.valueOf throws NumberFormatException on a blank or missing time column, so such
            // rows end in the catch and return null rather than a trade with no entry time.
            Date entryTime = getDateFromTimeT(Long.valueOf(record.get("Entry Time (time_t)")));
            tradeRecord.setEntryTime(entryTime);
            // getExitTime picks the time column that matches the exit reason. It returns the epoch
            // when the reason is not recognised or the time does not parse.
            tradeRecord.setExitTime(getExitTime(record));
            // tryParseDouble returns null instead of throwing for non-numeric text, so a bad price
            // is caught by the null check below rather than by the catch.
            Double entryPrice = tryParseDouble(record.get("Entry Price"));
            tradeRecord.setEntryPrice(entryPrice);
            if (null == entryPrice) {
                return null;
            }
            Double exitPrice = tryParseDouble(record.get("Exit Price"));
            tradeRecord.setExitPrice(exitPrice);
            tradeRecord.setIsLong(isLong);
            // Unboxing usingStop or usingTarget throws if either is null, which also ends in the
            // catch and a null return.
            if (usingStop) {
                Double stopPrice = tryParseDouble(record.get("Stop Loss Price"));
                tradeRecord.setStopPrice(stopPrice);
            }
            if (usingTarget) {
                Double targetPrice = tryParseDouble(record.get("Profit Target Price"));
                tradeRecord.setTargetPrice(targetPrice);
            }

            tradeRecord.setExitReason(record.get("Reason For Exit"));
            // Optional columns are copied only when the header row has them. Otherwise the
            // exchange and entry alert keep whatever the new record held.
            if (record.containsKey("Exchange")) {
                tradeRecord.setExchange(record.get("Exchange"));
            }
            if (record.containsKey("Entry Alert")) {
                tradeRecord.setEntryAlert(record.get("Entry Alert"));
            }
            // These three filters are the keys the Symbol, Time of Day and Price tabs group on.
            // They are added after the fields they copy are set.
            tradeRecord.addFilter("Symbol", tradeRecord.getSymbol());
            // Time of day is stored in minutes after midnight. For example, an entry at 9:45 local
            // time stores 585, and getTODPerformance groups on this value.
            tradeRecord.addFilter("timeofday", minutesSinceMidnight(tradeRecord.getEntryTime()));
            tradeRecord.addFilter("Price", entryPrice);
        } catch (Exception e) {
            e.toString();
            return null;
        }
        return tradeRecord;
    }

    /**
     * Measures the time of day in minutes. It moves the timestamp's clock time onto today's date
     * and counts minutes from today's local midnight, so only the time of day counts. Any
     * exception is swallowed and null is returned, which leaves the timeofday value empty.
     */
    private static Long minutesSinceMidnight(Date timestamp) {
        Long totalMinutes = null;
        try {
            // Create a calendar object and clear hours, minutes, seconds for today
            Calendar now = GregorianCalendar.getInstance();
            // Cloning keeps the current calendar's time zone and settings. The clone is then reset
            // to midnight, with milliseconds cleared separately because set does not touch them.
            Calendar midnight = (Calendar) now.clone();
            midnight.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            midnight.set(Calendar.MILLISECOND, 0);

            // Create a calendar object and set the date from the timestamp we were supplied 
            Calendar timeStampToday = dateToCalendar(timestamp);
            // Only year, month and day are replaced. The timestamp's hours, minutes, seconds and
            // milliseconds stay, so the difference below is its time of day.
            timeStampToday.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            // TimeUnit.convert truncates leftover seconds. A 14:30:59 timestamp gives 870 minutes,
            // not 871.
            totalMinutes = dateDiff(midnight.getTime(), timeStampToday.getTime(), TimeUnit.MINUTES);
        } catch (Exception e) {
            e.toString();
        }
        return totalMinutes;
    }

    /**
     * Turns a minute count back into a Date on today's date, for getTODReportLabel to format. It
     * zeroes the hour and minute fields of the current time and adds the minutes. Only the hh:mm
     * part of the result is read, so 585 prints as 09:45.
     */
    private static Date timeFromMinutesSinceMidnight(int minutesSinceMidnight) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.MINUTE, minutesSinceMidnight);
        return calendar.getTime();
    }

    /**
     * Returns the time from the first date to the second in the given unit. The millisecond
     * difference is converted with TimeUnit.convert, which truncates toward zero, so 119 seconds
     * become 1 minute.
     */
    private static Long dateDiff(Date from, Date to, TimeUnit timeUnit) {
        long diffInMillies = to.getTime() - from.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null for text that is not a number. A null argument makes Double.valueOf throw
     * NullPointerException, which this catch does not cover, so callers get the exception instead.
     */
    private static Double tryParseDouble(String s) {
        Double value = null;
        try {
            value = Double.valueOf(s);
        } catch (NumberFormatException nfe) {
            //do nothing     
        }
        return value;
    }

    private static Calendar dateToCalendar(java.util.Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Picks the time column that matches the exit reason: stop loss, profit target, timeout or
     * exit alert. An unknown reason, or a time that does not parse, leaves the result at new
     * Date(0), the epoch.
     */
    private static Date getExitTime(Map<String, String> record) {
        Date date = new Date(0);
        // Reason strings are compared exactly, so any difference in case or spacing falls back to
        // the epoch default.
        String exitReason = record.get("Reason For Exit");

        try {
            if ("Stop Loss".equals(exitReason)) {
                String datetimeString = record.get("Stop Loss Time (time_t)");
                date = getDateFromTimeT(Long.valueOf(datetimeString));
            } else if ("Profit Target".equals(exitReason)) {
                String datetimeString = record.get("Profit Target Time (time_t)");
                date = getDateFromTimeT(Long.valueOf(datetimeString));
            } else if ("Timeout".equals(exitReason)) {
                String datetimeString = record.get("Timeout Time (time_t)");
                date = getDateFromTimeT(Long.valueOf(datetimeString));
            } else if ("Exit Alert".equals(exitReason)) {
                String datetimeString = record.get("Exit Alert Time (time_t)");
                date = getDateFromTimeT(Long.valueOf(datetimeString));
            }
        } catch (NumberFormatException e) {
            // keep the default exit time when the time column is missing or blank
        }
        return date;
    }

    /**
     * Converts Unix seconds to a Date by multiplying by 1000 to get milliseconds, so 60 becomes
     * one minute after the epoch. A null argument throws on unboxing inside the try, and the
     * method then returns null.
     */
    private static Date getDateFromTimeT(Long time_t) {
        Date date = null;
        try {
            date = new Date(time_t * 1000);
        } catch (Exception e) {

        }
        return date;
    }

    /**
     * Stores the CSV, swaps the progress panel for the results panel, and computes every view from
     * the text. oddsMakerCSV calls it for server results and the Load Results button for files.
     */
    public void SetCSV(String csvText) throws IOException {
        csv = csvText;
        // Set before computing so any later CSV from the same run is ignored by oddsMakerCSV.
        receivedCsv = true;
        progressPanel.setVisible(false);
        jPanelMain.setVisible(true);
        remove(progressPanel);
        // add places the results view in the content pane's centre, the same slot the progress
        // panel used.
        add(jPanelMain);
        setOddsMakerResultsDefaults();
        startOddsMakerResults();

    }

    private void setOddsMakerResultsDefaults() {
    }

    /**
     * Single entry point for computing results from the stored csv text.
     */
    private void startOddsMakerResults() {
        ComputeOddsmakerResults();
    }

    /**
     * Rebuilds everything from csv. It resets shared state, finds added filter columns in the
     * header row, turns each data row into a trade record, and fills the summary labels. It then
     * draws the equity charts, the grouped tables, the calendars and the Settings tab.
     * resultsDisplayed stays false throughout, so combo and spinner changes made along the way do
     * not recompute.
     */
    private void ComputeOddsmakerResults() {
        resultsDisplayed = false;
        tradeRecords.clear();
        addedColumns.clear();
        addedColumnsForCombobox.clear();
        // Clearing the combo can fire item events. While resultsDisplayed is false their handlers
        // do nothing.
        comboBoxChooseColumn.removeAllItems();
        Boolean foundAddedColumns = false;
        String firstAddedFilter = "";
        // parse the CSV from the entries list
        Reader reader = new StringReader(csv);
        // opencsv's CSVReader with its default comma separator and double-quote quoting, so quoted
        // fields may contain commas.
        au.com.bytecode.opencsv.CSVReader csvParser = new au.com.bytecode.opencsv.CSVReader(reader);
        List<String[]> lines = null;
        try {
            lines = csvParser.readAll();
        } catch (IOException e) {
            e.toString();
        }
       
        // The first row is taken as the headers. Every record map below is keyed by these strings,
        // so the fixed names used in getTradeFromCsvRecord must match them exactly.
        String[] headers = lines.get(0);
        for (String header : headers) {
            // Added columns are headers that contain both '(' and '['. Their descriptions feed the
            // fallback list and their raw text feeds the column chooser.
            if (isAddedColumn(header)) {

                foundAddedColumns = true;

                // pull out a column name 
                String description = OddsMakerUtils.getDescriptionFromHeader(header);
                addedColumns.add(description);
                addedColumnsForCombobox.put(header, description);
                // The identity check matches only while firstAddedFilter still holds the literal
                // assigned above, so it records the first added header.
                if (firstAddedFilter == "") {
                    firstAddedFilter = header;
                }
            }
        }
        // Adding items to the combo can select the first one and fire an item event. With
        // resultsDisplayed false that event draws nothing.
        bindOtherCombobox();
        if (foundAddedColumns) {
        }
        // get CSV records
        int totalRecords = lines.size() - 1;
        int count = 0;
        int i = 0;
        for (String[] line : lines) {
            count++;
            if (count == 1) {
                continue;   // skip the headers row
            }
            try {
                // A stop or target counts only when the request has a positive value. Null or zero
                // means no stop or target price is read from the rows.
                Boolean usingStop = (request.getStopLoss() != null && request.getStopLoss() > 0);
                Boolean usingTarget = (request.getProfitTarget() != null && request.getProfitTarget() > 0);
                Boolean isLong = request.isSuccessDirectionUp();
                // create dict record from headers
                Map<String, String> record = new HashMap<>();
                // A row shorter than the header row throws ArrayIndexOutOfBoundsException here and
                // is skipped by the catch. Cells beyond the last header are ignored.
                for (int j = 0; j < headers.length; j++) {
                    String key = headers[j];
                    String value = line[j];
                    record.put(key, value);
                }
                // A null return (no usable entry time or price) makes the next call throw, so such rows
                // are dropped as well.
                OddsMakerTradeRecord tradeRecord = getTradeFromCsvRecord(record, isLong, usingStop, usingTarget);

                // add all other filters that might be included
                for (String header : headers) {
                    // Every raw cell is stored as a filter under its header text. This is how
                    // getOtherColumnPerformance later finds an added column's value by header.
                    tradeRecord.addFilter(header, record.get(header));
                }

                tradeRecords.add(tradeRecord);
                i++;
            } catch (Exception e) {
                e.toString();
            }
        }
        // With no usable rows the method stops here. No charts or tables are drawn and
        // resultsDisplayed stays false, so later spinner changes do nothing.
        if (tradeRecords.size() == 0) {
            showNoTradesResult();
            return;
        }
        showResultsCompleteStatus();
        // Winners have profit above zero and losers are every other trade. A break-even trade
        // counts as a loser, and winners plus losers always equals totalTrades.
        int winningTrades = getWinningTrades();
        int losingTrades = getLosingTrades();
        int totalTrades = tradeRecords.size();
        double winningProfit = 0.0;
        double averageWinner = 0.0;
        if (winningTrades > 0) {
            winningProfit = getWinningProfit();
            // For example, 1,500 of winning profit over 6 winners gives an average winner of 250.
            averageWinner = winningProfit / winningTrades;  // average profit of a winning trade
        }
        double losingProfit = 0.0;
        double averageLoser = 0.0;
        if (losingTrades > 0) {
            // getLosingProfit returns a positive total, so the average loser computed next is
            // negative. Losses totalling 300 over 4 trades give -75.
            losingProfit = getLosingProfit();
            averageLoser = (-losingProfit) / losingTrades;    // average loss of a losing trade
        }
        // The percentage is rounded to one decimal: 7 winners of 12 gives 58.333…, shown as 58.3.
        double winRate = Math.round((((double) winningTrades / (double) totalTrades) * 100) * 10.0) / 10.0;
        double loseRate = 100.0 - winRate;
        double avgWinnerLoserRatio = 3.0; // large number, in case none lost
        // With no losses the average loser is 0, so the fixed 3.0 set above is kept and the label
        // takes the green end of its scale.
        if (Math.abs(averageLoser) > 0) {
            avgWinnerLoserRatio = averageWinner / Math.abs(averageLoser);
        }
        // Gross wins over gross losses, rounded to two decimals. For example, 1,500 / 600 = 2.5.
        // With no losing profit the division gives Infinity, or NaN when both totals are zero, and
        // the label shows that text.
        double profitFactor = Math.round((winningProfit / losingProfit) * 100.0) / 100.0;

        // update results panel
        labelProfitFactor.setText(String.valueOf(profitFactor));
        // An exception in this block skips the remaining label updates here, but the charts and
        // tables below still run.
        try {
            labelProfitFactor.setCustomBackgroundColor(gradientInfoPf.GetColor(profitFactor));

            // Shows the count with the win rate, for example "12 (58.3% winners)". The tooltip
            // gives the raw counts "(7 of 12)".
            labelTotalTrades.setText(String.valueOf(totalTrades) + " (" + String.valueOf(winRate) + "% winners)");
            labelTotalTrades.setCustomBackgroundColor(gradientInfoWinRate.GetColor(winRate));
            labelTotalTrades.setToolTipText("(" + String.valueOf(winningTrades) + " of " + String.valueOf(totalTrades) + ")");
            labelWinRate.setText(String.valueOf(winRate) + "%");
            labelWinRate.setCustomBackgroundColor(gradientInfoWinRate.GetColor(winRate));

            // Both averages are rounded to cents, for example 12.347 becomes 12.35. The loser
            // keeps its minus sign, giving text like "$250.0 / $-75.0".
            String averageWinnerDisplay = String.valueOf(Math.round(averageWinner * 100.0) / 100.0);
            String averageLoserDisplay = String.valueOf(Math.round(averageLoser * 100.0) / 100.0);
            labelAvgWinnerLoser.setText("$" + averageWinnerDisplay + " / $" + averageLoserDisplay);
            labelAvgWinnerLoser.setCustomBackgroundColor(gradientInfoAvgWinLoss.GetColor(avgWinnerLoserRatio));
        } catch (Exception e) {

        }

        // Uses the current starting-equity, position-size, commission and slippage controls. It
        // also stores each trade's share count on its record.
        computeEquityCurve();
        // true makes the first price grouping use an interval computed from the data rather than
        // the spinner's starting value.
        generatePricePerformance(true);
        generateTODPerformance();
        generateSymbolPerformance();
        // Only CSVs with added filter columns get an Other Filters table. Otherwise that tab keeps
        // whatever it held before.
        if (foundAddedColumns) {
            generateOtherColumnPerformance(true);
        }
        buildCalendar();
        panelOther.validate();
        // From here on, each spinner and combo handler redraws its own view, and getHavingAtLeast
        // and getGroupingInterval start reading the user's values.
        resultsDisplayed = true;
        // Runs after the results are marked as shown. The settings text depends only on the
        // request and on where the results came from.
        populateStrategySettings();
    }

    /**
     * Mouse entered a day on the calendar.
     */
    @Override
    public void CalendarDayMouseEnter(DayOfWeekLabel label) {
        label.toString();
    }

    /**
     * Mouse left a day on the calendar.
     */
    @Override
    public void CalendarDayMouseLeave(DayOfWeekLabel label) {
        label.toString();
    }

    /**
     * User double-clicked on a day on the calendar.
     */
    @Override
    public void CalendarDayMouseDoubleClicked(DayOfWeekLabel label) {
        label.toString();
        // A new trades window opens on all trades with no extra columns. It is then filtered to
        // the clicked day by exit or entry date, matching how the calendars grouped trades.
        try {
            OddsMakerTrades tradesViewer = new OddsMakerTrades(tradeRecords, new ArrayList<String>());
            if (useExitDate) {
                tradesViewer.applyCloseDateFilter(label.getDay());
            } else {
                tradesViewer.applyOpenDateFilter(label.getDay());
            }

            tradesViewer.pack();
            tradesViewer.setVisible(true);
        } catch (Throwable e) {
            // Any failure to build or show the viewer, including an Error, is caught here, so
            // nothing propagates back into the calendar's mouse handling.
            e.toString();
        }
    }

    /**
     * Fills the Settings tab from the request when results came from the server, formatting times
     * against the market open and close. After a file load it shows the not-available text
     * instead.
     */
    private void populateStrategySettings() {
        if (resultsFromServer) {
            Calendar cal = Calendar.getInstance();
            // The entry window starts at market open plus entryTimeStart minutes. With the open at
            // 9:30 and 15 minutes, it shows 09:45 AM.
            cal.setTime(Environment.getInstance().getMarketOpenLocalTime());
            cal.add(Calendar.MINUTE, request.getEntryTimeStart());
            java.util.Date startTime = cal.getTime();

            cal.setTime(Environment.getInstance().getMarketCloseLocalTime());
            // The end is counted back from the close. A 4:00 PM close with entryTimeEnd of 30
            // gives 03:30 PM.
            cal.add(Calendar.MINUTE, -request.getEntryTimeEnd());
            java.util.Date endTime = cal.getTime();

            String startTimeFormatted = new SimpleDateFormat("hh:mm a").format(startTime);
            String endTimeFormatted = new SimpleDateFormat("hh:mm a").format(endTime);

            labelSettingTimeRangeValue.setText(startTimeFormatted + " - " + endTimeFormatted);
            // The timed-exit text depends on the timeout type. A type not matched below leaves the
            // label's previous text.
            if (request.getTimeoutType() == OddsMakerManager.TimeoutType.MinutesAfterEntry) {
                labelSettingTimedExitValue.setText(request.getTimeoutMinutes() + " minutes after entry");
            } else if (request.getTimeoutType() == OddsMakerManager.TimeoutType.Close) {
                cal.setTime(Environment.getInstance().getMarketCloseLocalTime());
                // Minutes before the close are subtracted from the market close, the same way as
                // the entry window's end time.
                cal.add(Calendar.MINUTE, -request.getBeforeCloseMinutes());
                String timeFormatted = new SimpleDateFormat("hh:mm a").format(cal.getTime());
                labelSettingTimedExitValue.setText(timeFormatted);
            } else if (request.getTimeoutType() == OddsMakerManager.TimeoutType.Open) {
                labelSettingTimedExitValue.setText("At open after " + request.getAtOpenDays() + " days");
            } else if (request.getTimeoutType() == OddsMakerManager.TimeoutType.FutureClose) {
                labelSettingTimedExitValue.setText("At close after " + request.getAtCloseDays() + " days");
            }

            // Null and zero both show "None". Other values are rounded to two decimals, so 1.234
            // shows as 1.23.
            if (null != request.getStopLoss() && request.getStopLoss() != 0.0) {
                labelSettingStopExitValue.setText(String.valueOf(Math.round(request.getStopLoss() * 100.0) / 100.0));
            } else {
                labelSettingStopExitValue.setText("None");
            }
            if (null != request.getProfitTarget() && request.getProfitTarget() != 0.0) {
                labelSettingProfitTargetValue.setText(String.valueOf(Math.round(request.getProfitTarget() * 100.0) / 100.0));
            } else {
                labelSettingProfitTargetValue.setText("None");
            }

            if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.None) {
                labelSettingAdvancedExitsValue.setText("None");
            } else if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.TrailingBars) {
                // Math.round turns the bar count into a whole number, so 5.0 shows as "5 trailing
                // bars".
                labelSettingAdvancedExitsValue.setText(Math.round(request.getExitConditionBars()) +" trailing bars");
            } else if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.TrailingPercent) {
                // Trailing stop percent rounded to two decimals, then shown with " trailing stop".
                labelSettingAdvancedExitsValue.setText(Math.round(request.getExitConditionTrailingStop() * 100.0) / 100.0 + " trailing stop");
            } else if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.Alert) {
                try {
                    // The exit alert is shown by its window name. An encoding error falls back to
                    // the plain text "Alert exit.".
                    labelSettingAdvancedExitsValue.setText("Alert exit: " + Environment.getInstance().getWindowName(request.getExitConditionAlert()));
                } catch (UnsupportedEncodingException ex) {
                    labelSettingAdvancedExitsValue.setText("Alert exit.");
                }
            }
            labelSettingTestDaysValue.setText(String.valueOf(request.getDaysOfTest()));
            // Collaborate is enabled only for server results. showLoadFromCSVStatus turns it off
            // for file results.
            buttonCollaborate.setEnabled(true);
            
        } else {
            // from csv
            showLoadFromCSVStatus();
        }

    }
    
    //show "N/A - results from CSV file" where the strategy settings aren't available
    private void showLoadFromCSVStatus(){
        String fromCSVNotAvailableMessage = "N/A - results from CSV file";
        
        labelSettingAdvancedExitsValue.setText(fromCSVNotAvailableMessage);
        labelSettingTestDaysValue.setText(fromCSVNotAvailableMessage);
        labelSettingProfitTargetValue.setText(fromCSVNotAvailableMessage);
        labelSettingStopExitValue.setText(fromCSVNotAvailableMessage);
        labelSettingTimedExitValue.setText(fromCSVNotAvailableMessage);
        labelSettingTimeRangeValue.setText(fromCSVNotAvailableMessage);
        buttonCollaborate.setEnabled(false);
        // The alert and filter icons built in onLoaded are cleared along with the settings text.
        jPanelIcons.removeAll();    //remove existing icons
    }

    /**
     * Builds fresh small and large calendar panels from the trades, gives the small one a
     * date-span title, and fills the day summary below it. Both calendars register this dialog as
     * listener, so day double-clicks reach CalendarDayMouseDoubleClicked.
     */
    private void buildCalendar() {

        calendarSmall = new CalendarPanel();
        calendarSmall.addListener(this);
        calendarSmall.initialize();
        calendarSmall.setTrades(tradeRecords, useExitDate);

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
        // The title uses the entry times of the first and last records in list order, for example
        // "03/01 - 03/28". The list is non-empty here because ComputeOddsmakerResults returns
        // early on no trades.
        OddsMakerTradeRecord firstTrade = tradeRecords.get(0);
        OddsMakerTradeRecord lastTrade = tradeRecords.get(tradeRecords.size() - 1);
        String smallCalendarTitleText = dateFormat.format(firstTrade.getEntryTime()) + " - " + dateFormat.format(lastTrade.getEntryTime());
        JLabel labelSmallCalendarTitle = new JLabel(smallCalendarTitleText);

        panelCalendarTitle.removeAll();
        panelCalendarTitle.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        panelCalendarTitle.add(labelSmallCalendarTitle);

        // Old contents are removed first, so recomputing replaces the calendars rather than
        // stacking a second one beside them.
        panelCalendar.removeAll();
        panelCalendar.add(calendarSmall);

        // The large calendar gets the same trades and grouping mode as the small one, so both
        // views count the same days.
        calendarLarge = new CalendarPanel();
        calendarLarge.setCalendarType(CalendarPanel.CalendarType.Large);
        calendarLarge.addListener(this);
        calendarLarge.initialize();
        calendarLarge.setTrades(tradeRecords, useExitDate);

        panelLargeCalendar.removeAll();
        panelLargeCalendar.add(calendarLarge);

        // The summary statistics are read from the small calendar's computed day results.
        createDaySummary(calendarSmall);
    }

    /**
     * Builds a two-column grid of heading and value pairs. It shows the longest runs of winning
     * and losing days, and the best and worst day with profit and date.
     */
    private void createDaySummary(CalendarPanel calendar) {
        // Zero rows and two columns let GridLayout add as many rows as needed. The -1 gaps overlap
        // neighbouring one-pixel borders so adjacent cells share a line.
        GridLayout gridLayout = new GridLayout(0, 2, -1, -1);
        panelSummary.setLayout(gridLayout);
        panelSummary.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        Border whiteLineBorder = BorderFactory.createLineBorder(Color.WHITE);
        Border paddingBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
        Border paddingAndLineBorder = BorderFactory.createCompoundBorder(whiteLineBorder, paddingBorder);

        panelSummary.removeAll();
        CustomJLabel labelConsecutiveWinnerHeader = new CustomJLabel("Most Win Days in a Row");
        labelConsecutiveWinnerHeader.setCustomBackgroundColor(Color.GREEN);
        labelConsecutiveWinnerHeader.setBorder(paddingAndLineBorder);
        panelSummary.add(labelConsecutiveWinnerHeader);
        JLabel labelConsecutiveWinner = new JLabel(String.valueOf(calendar.getMostConsecutiveWinningDays()));
        labelConsecutiveWinner.setBorder(paddingAndLineBorder);
        panelSummary.add(labelConsecutiveWinner);

        CustomJLabel labelConsecutiveLoserHeader = new CustomJLabel("Most Lose Days in a Row");
        labelConsecutiveLoserHeader.setCustomBackgroundColor(Color.PINK);
        labelConsecutiveLoserHeader.setBorder(paddingAndLineBorder);
        panelSummary.add(labelConsecutiveLoserHeader);
        JLabel labelConsecutiveLoser = new JLabel(String.valueOf(calendar.getMostConsecutiveLosingDays()));
        labelConsecutiveLoser.setBorder(paddingAndLineBorder);
        panelSummary.add(labelConsecutiveLoser);

        // Dates are shown without leading zeros, for example 3/7.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");
        // "#,###.00" adds thousands separators and two decimals: 1234.5 prints as 1,234.50 and -40
        // as -40.00. Values under one print without a leading zero, for example .50.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.00");

        CustomJLabel labelBiggestWinningDayHeader = new CustomJLabel("Biggest Winning Day");
        labelBiggestWinningDayHeader.setCustomBackgroundColor(Color.GREEN);
        labelBiggestWinningDayHeader.setBorder(paddingAndLineBorder);
        panelSummary.add(labelBiggestWinningDayHeader);
        // Profit() and Day are read without a null check, so the calendar must report a day here.
        // It does so when it has at least one trade.
        DayResult biggestWinningDay = calendar.getMostProfitableDay();
        JLabel labelBiggestWinningDay = new JLabel(decimalFormat.format(biggestWinningDay.Profit()) + " on " + dateFormat.format(biggestWinningDay.Day));
        labelBiggestWinningDay.setBorder(paddingAndLineBorder);
        panelSummary.add(labelBiggestWinningDay);

        DayResult biggestLosingDay = calendar.getLeastProfitableDay();
        CustomJLabel labelBiggestLosingDayHeader = new CustomJLabel("Biggest Losing Day");
        labelBiggestLosingDayHeader.setCustomBackgroundColor(Color.PINK);
        labelBiggestLosingDayHeader.setBorder(paddingAndLineBorder);
        panelSummary.add(labelBiggestLosingDayHeader);
        JLabel labelBiggestLosingDay = new JLabel(decimalFormat.format(biggestLosingDay.Profit()) + " on " + dateFormat.format(biggestLosingDay.Day));
        labelBiggestLosingDay.setBorder(paddingAndLineBorder);
        panelSummary.add(labelBiggestLosingDay);

    }

    /**
     * Fills the column chooser with one ChooserItem per added header, built from the raw header.
     * The order follows the HashMap's key order, not the column order in the CSV.
     */
    private void bindOtherCombobox() {
        comboBoxChooseColumn.removeAllItems();
        for (String column : addedColumnsForCombobox.keySet()) {
            String description = addedColumnsForCombobox.get(column);

            // The header string is passed for all three ChooserItem arguments.
            comboBoxChooseColumn.addItem(new ChooserItem(column, column, column));
        }
    }

    /**
     * Groups trades by entry price into a table and a bar chart for the Price tab.
     * ignoreUserSetting set to true makes the interval come from the data. false keeps the
     * spinner's value once results are shown.
     */
    private void generatePricePerformance(boolean ignoreUserSetting) {
        List<PerformanceResult> performance = getPricePerformance(ignoreUserSetting);
        ArrayList<RowData> performanceRowDatas = new ArrayList<>();
        ArrayList<ColumnInfo> columns = null;
        for (PerformanceResult result : performance) {
            if(null == columns)
            {
                // All results share one column layout, so it is taken from the first result and
                // reused for the table model and the table.
                columns = result.getColumnInfo();
            }
            RowData resultRowData = result.toRowData();
            performanceRowDatas.add(resultRowData);
        }
        RowDataTableModel performanceTableModel = new RowDataTableModel(columns, performanceRowDatas);
        PerformanceResultsTable performanceTable = new PerformanceResultsTable(performanceTableModel, columns);
        performanceTable.setPerformanceResults(performance);
        installPerformanceTable(performanceTable, panelPriceTable);
        // Before results are shown, the stored default metric is pushed into the combo. Afterwards
        // the combo's current choice is drawn.
        PerformanceMetric metric = priceMetric;
        if (resultsDisplayed) {
            metric = (PerformanceMetric) comboBoxPriceMetric.getSelectedItem();
        } else {
            // Selecting the item fires an item event, whose handler does nothing while
            // resultsDisplayed is false.
            comboBoxPriceMetric.setSelectedItem(metric);
        }

        drawBarChart(performance, metric, panelPriceGraphs, false);
        panelPrice.validate();
        panelPriceGraphs.validate();
        performanceTable.validate();
    }
    
    /**
     * Linear search by wire name. If several columns match, the last one wins, and null is
     * returned when none match.
     */
    private ColumnInfo getColumnInfo(List<ColumnInfo> columns, String wireName)
    {
        ColumnInfo columnInfo = null;
        for (ColumnInfo column : columns)
        {
            // getWireName must not return null for any column, because equals is called on it.
            if (column.getWireName().equals(wireName))
            {
                columnInfo = column;
            }
        }
        return columnInfo;
    }

    /**
     * Follows the same flow as the price tab but groups by minutes after midnight. It sets the
     * Main column's size hint from the longest label so the time ranges fit the column.
     */
    private void generateTODPerformance() {
        
        List<PerformanceResult> performance = getTODPerformance();
        ArrayList<RowData> performanceRowDatas = new ArrayList<>();
        ArrayList<ColumnInfo> columns = null;
        String longestMain = "";
        for (PerformanceResult result : performance) {
            if(null == columns)
            {
                columns = result.getColumnInfo();
            }
            RowData resultRowData = result.toRowData();
            performanceRowDatas.add(resultRowData);
            // Labels such as "09:30 - 09:44" are compared by length to find the widest one.
            if (longestMain.length() < resultRowData.getAsString("Main").length())
            {
                longestMain = resultRowData.getAsString("Main");
            }
        }
        // columns stays null when no group met the minimum, and the lookup is skipped in that
        // case.
        ColumnInfo mainColumn = (null == columns) ? null : getColumnInfo(columns, "Main");
        if (null != mainColumn)
        {
            mainColumn.setSizeHint(longestMain);
        }
        RowDataTableModel performanceTableModel = new RowDataTableModel(columns, performanceRowDatas);
        PerformanceResultsTable performanceTable = new PerformanceResultsTable(performanceTableModel, columns);
        performanceTable.setPerformanceResults(performance);

        installPerformanceTable(performanceTable, panelTODTable);
        PerformanceMetric metric = timeofdayMetric;
        if (resultsDisplayed) {
            metric = (PerformanceMetric) comboBoxTODMetric.getSelectedItem();
        } else {
            comboBoxTODMetric.setSelectedItem(metric);
        }
        drawBarChart(performance, metric, panelTODGraphs, false);
        panelTimeOfDay.validate();
        panelTODGraphs.validate();
        performanceTable.validate();
    }

    /**
     * Wraps a table in a scroll pane sized to its columns and replaces the panel's contents with
     * it. sizeColumns runs once to get the widths that size the table and panel, and again after
     * the panel is validated.
     */
    private void installPerformanceTable(PerformanceResultsTable table, JPanel panel) {
        // 4 is JTable.AUTO_RESIZE_ALL_COLUMNS, so extra width is shared by every column.
        table.setAutoResizeMode(4);
        // Registers this dialog so a double-clicked row reaches PerformanceResultDoubleClicked.
        table.addListener(this);
        table.sizeColumns();
        // 30 pixels are added to the total column width. Columns totalling 400 give 430 for the
        // table, the viewport and the panel.
        int totalColumnWidth = table.getTotalPreferredWidth() + 30;
        table.setMinimumSize(new Dimension(totalColumnWidth, table.getHeight()));
        table.setPreferredSize(new Dimension(totalColumnWidth, table.getHeight()));
        table.setFillsViewportHeight(true);
        Dimension preferredContainerSize = new Dimension(totalColumnWidth, table.getPreferredSize().height);
        table.setPreferredScrollableViewportSize(preferredContainerSize);
        JScrollPane scrollPane = new JScrollPane(table);
        panel.removeAll();
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setPreferredSize(preferredContainerSize);
        panel.setMinimumSize(preferredContainerSize);
        panel.validate();
        table.validate();
        // The second sizing pass runs on the validated table, after it has been placed in its
        // scroll pane.
        table.sizeColumns();
    }

    /**
     * Builds the By Symbol tab from the symbols with the largest total gain. It uses the Show Top
     * and Having at Least spinners, and the same metric handling as the other tabs.
     */
    private void generateSymbolPerformance() {
        List<PerformanceResult> performance = getSymbolPerformance();
        ArrayList<RowData> performanceRowDatas = new ArrayList<>();
        ArrayList<ColumnInfo> columns = null;
        for (PerformanceResult result : performance) {
            if (null == columns)
            {
                columns = result.getColumnInfo();
            }
            RowData resultRowData = result.toRowData();
            performanceRowDatas.add(resultRowData);
        }
        RowDataTableModel performanceTableModel = new RowDataTableModel(columns, performanceRowDatas);
        PerformanceResultsTable performanceTable = new PerformanceResultsTable(performanceTableModel, columns);
        performanceTable.setPerformanceResults(performance);
        installPerformanceTable(performanceTable, panelSymbolTable);
        // The stored default metric is Total Gain, matching the order the symbols are sorted in.
        PerformanceMetric metric = symbolMetric;
        if (resultsDisplayed) {
            metric = (PerformanceMetric) comboBoxSymbolMetric.getSelectedItem();
        } else {
            comboBoxSymbolMetric.setSelectedItem(metric);
        }

        drawBarChart(performance, metric, panelSymbolGraphs, false);
        panelSymbol.validate();
        panelSymbolGraphs.validate();
        performanceTable.validate();
    }

    /**
     * Builds the Other Filters tab for one added column. It uses a pending otherReportColumn if it
     * names a known header, otherwise the chooser's selection, otherwise the first added
     * description. Any exception is caught, leaving the previous table and chart in place.
     */
    private void generateOtherColumnPerformance(Boolean ignoreUserSpecifiedGrouping) {
        try {
            String reportColumn = "";
            // without a requested column, use the chosen one (or the first added column)
            if (otherReportColumn == "") {
                // The fallback value comes from addedColumns, which holds the descriptions
                // produced by OddsMakerUtils rather than raw headers.
                if(null == comboBoxChooseColumn.getSelectedItem() && addedColumns.size() > 0)
                {
                    reportColumn = addedColumns.get(0);     //default to first available value
                }
                else
                {
                    reportColumn = comboBoxChooseColumn.getSelectedItem().toString();
                }
            } else {
                // a requested column is used only if it is among the available filters
                if (addedColumnsForCombobox.containsKey(otherReportColumn)) {
                    // The pending column is used once. It is copied to
                    // otherReportColumnDataSourceChangeValue and cleared, so the next call goes
                    // back to the chooser.
                    reportColumn = otherReportColumn;
                    otherReportColumnDataSourceChangeValue = otherReportColumn;
                    otherReportColumn = "";
                }
            }

            // A pending column that is not a known header leaves reportColumn empty, and the
            // method returns without redrawing.
            if (reportColumn.equals("") || null == reportColumn) {
                return;
            }

            List<PerformanceResult> performance = getOtherColumnPerformance(reportColumn, ignoreUserSpecifiedGrouping);
            ArrayList<RowData> performanceRowDatas = new ArrayList<>();
            ArrayList<ColumnInfo> columns = null;
            for (PerformanceResult result : performance) {
                if(null == columns)
                {
                    columns = result.getColumnInfo();
                }
                RowData resultRowData = result.toRowData();
                performanceRowDatas.add(resultRowData);
            }
            RowDataTableModel performanceTableModel = new RowDataTableModel(columns, performanceRowDatas);
            PerformanceResultsTable performanceTable = new PerformanceResultsTable(performanceTableModel, columns);
            performanceTable.setPerformanceResults(performance);
            installPerformanceTable(performanceTable, panelOtherTable);
            PerformanceMetric metric = otherMetric;
            if (resultsDisplayed) {
                metric = (PerformanceMetric) comboBoxOtherMetric.getSelectedItem();
            } else {
                comboBoxOtherMetric.setSelectedItem(metric);
            }
            drawBarChart(performance, metric, panelOtherGraphs, false);
            panelOther.validate();
        } catch (Throwable e) {
            // Any failure, including an Error, is swallowed so a bad column cannot interrupt the
            // recompute that called this method.
            e.toString();
        }
    }

    /**
     * Plots one bar per result, labelled by its Main text, with the value chosen by metric. Profit
     * factor is computed first and capped at 10, so an infinite or large factor draws as 10 and a
     * missing one as a gap. The gain metrics follow the request's success type, percent or
     * dollars.
     */
    private void drawBarChart(List<PerformanceResult> results, PerformanceMetric metric, JPanel panel, boolean displayXValues) {
        org.jfree.data.category.DefaultCategoryDataset datasetPerformance = new org.jfree.data.category.DefaultCategoryDataset();
        for (PerformanceResult result : results) {
            String group = result.getMain();
            // Cap example: factors of 2.5, 14 and Infinity plot as 2.5, 10 and 10. Any metric
            // other than PF replaces this value below.
            double profitFactorMax = 10;
            double value = 0;
            if (result.getProfitFactor() == Double.POSITIVE_INFINITY) {
                value = profitFactorMax;
            } else if (null == result.getProfitFactor()) {
                // NaN leaves an empty bar for the group.
                value = Double.NaN;
            } else if (result.getProfitFactor() > profitFactorMax) {
                value = profitFactorMax;
            } else {
                value = result.getProfitFactor();
            }
            if (metric == PerformanceMetric.AvgGain) {
                // Percent success type plots percent gains. Otherwise the dollar figures are used,
                // for both average and total gain.
                if (request.isSuccessTypePercent()) {
                    value = result.getAvgGainPercent();
                } else {
                    value = result.getAvgGainDollars();
                }
            } else if (metric == PerformanceMetric.NumTrades) {
                value = result.getNumTrades().intValue();
            } else if (metric == PerformanceMetric.TotalGain) {
                if (request.isSuccessTypePercent()) {
                    value = result.getTotalPercent();
                } else {
                    value = result.getTotalDollars();
                }
            } else if (metric == PerformanceMetric.WinPercent) {
                value = result.getWinRate();
            } else if (metric == PerformanceMetric.PercentOfTotal) {
                value = result.getPercentOfTotal();
            }
            // All bars go in one unnamed series, with the group label as the category. Two groups
            // with the same Main text therefore share one bar, and the later value replaces the
            // earlier one.
            datasetPerformance.addValue(value, "", group);
        }
        // The chart has no legend, has tooltips and no URLs. The value axis is titled with the
        // metric's display name.
        JFreeChart chartPerformance = org.jfree.chart.ChartFactory.createBarChart("", "Group No.", metric.toString(), datasetPerformance, PlotOrientation.VERTICAL, false, true, false);
        CategoryPlot plot = chartPerformance.getCategoryPlot();
        BarRenderer barRenderer = (BarRenderer) plot.getRenderer();
        barRenderer.setSeriesPaint(0, Color.BLUE);
        ChartPanel chartPanel = new ChartPanel(chartPerformance);
        chartPanel.setLayout(new BorderLayout());
        chartPanel.setSize(500, 500);
        // Previous charts are removed first, so the panel holds only the new one.
        panel.removeAll();
        panel.add(chartPanel);
        panel.validate();
    }

    /**
     * Returns the time-of-day groups. On the first fill the interval is chosen from
     * possibleMinuteIntervals so the day's range fits in about twelve buckets. After that, the
     * spinner's value is used.
     */
    private List<PerformanceResult> getTODPerformance() {
        List<Double> allValues = getAllValues("timeofday");
        List<PerformanceResult> performance = new ArrayList<>();
        if (allValues.size() > 0) {
            // The spinner text is parsed as a double, so both integer and decimal spinner values
            // are accepted.
            double todGroupingInterval = getGroupingInterval(allValues, possibleMinuteIntervals, desiredBuckets, Double.parseDouble(spinnerTODInterval.getValue().toString()), false);
            // a preset interval overrides the computed one once
            if (timeofdayInterval != 0) {
                todGroupingInterval = priceInterval;
                spinnerTODInterval.setValue(todGroupingInterval);
                timeofdayInterval = 0.0;
            }
            spinnerTODInterval.setValue(todGroupingInterval);
            // Before results are shown the minimum is 1, so every group is listed on the first
            // fill.
            int havingAtLeast = getHavingAtLeast((Integer) spinnerTODHavingAtLeast.getValue());
            // a preset minimum overrides the spinner value once
            if (priceHavingAtLeast != 0) {
                havingAtLeast = priceHavingAtLeast;
                spinnerPriceHavingAtLeast.setValue(havingAtLeast);
                priceHavingAtLeast = 0;
            }
            // Buckets are keyed on the "timeofday" value written in getTradeFromCsvRecord.
            performance = getPerformanceResults("timeofday", todGroupingInterval, havingAtLeast, PerformanceResultType.TimeOfDay);
        }
        return performance;
    }

    /**
     * Returns the top symbols. On the first fill the minimum is 1 and the Show Top spinner
     * supplies the count.
     */
    private List<PerformanceResult> getSymbolPerformance() {
        List<PerformanceResult> performance = new ArrayList<>();
        if (tradeRecords.size() > 0) {
            int havingAtLeast = getHavingAtLeast((Integer) spinnerSymbolHavingAtLeast.getValue());
            // a preset minimum overrides the spinner value once
            if (priceHavingAtLeast != 0) {
                havingAtLeast = priceHavingAtLeast;
                spinnerPriceHavingAtLeast.setValue(havingAtLeast);
                priceHavingAtLeast = 0;
            }
            // The Show Top model allows 1 to 100, which bounds how many symbols are listed.
            int showTopSymbols = (Integer)spinnerSymbolShowTop.getValue();
            // With no trades the list stays empty and the table and chart are built from nothing.
            performance = getSymbolResults(showTopSymbols, havingAtLeast);
        }
        return performance;
    }

    /**
     * Groups by the "Price" filter. The interval is derived from the distinct values of the raw
     * "Entry Price" column, and both hold the same number for each trade.
     */
    private List<PerformanceResult> getPricePerformance(boolean ignoreUserSetting) {
        // Only distinct values are collected, since getGroupingInterval needs just the minimum and
        // maximum.
        List<Double> allValues = getAllValues("Entry Price");
        List<PerformanceResult> performance = new ArrayList<>();
        if (allValues.size() > 0) {
            double priceGroupingInterval = getGroupingInterval(allValues, possiblePriceIntervals, desiredBuckets, Double.parseDouble(spinnerPriceInterval.getValue().toString()), ignoreUserSetting);
            // a preset interval overrides the computed one once
            if (priceInterval != 0) {
                priceGroupingInterval = priceInterval;
                spinnerPriceInterval.setValue(priceGroupingInterval);
                priceInterval = 0.0;
            }
            // SpinnerNumberModel fires a change only when the new value differs from the old one.
            // Writing back the value the spinner already holds does not re-enter
            // generatePricePerformance.
            spinnerPriceInterval.setValue(priceGroupingInterval);
            // A preset in priceHavingAtLeast replaces the spinner value once and is then reset to
            // zero.
            int havingAtLeast = getHavingAtLeast((Integer) spinnerPriceHavingAtLeast.getValue());
            // a preset minimum overrides the spinner value once
            if (priceHavingAtLeast != 0) {
                havingAtLeast = priceHavingAtLeast;
                spinnerPriceHavingAtLeast.setValue(havingAtLeast);
                priceHavingAtLeast = 0;
            }
            // Buckets use the "Price" filter added in getTradeFromCsvRecord, not the raw column.
            performance = getPerformanceResults("Price", priceGroupingInterval, havingAtLeast, PerformanceResultType.Price);
        }
        return performance;
    }

    /**
     * Works like the price grouping but over an added column. It uses the price interval ladder
     * and its own preset fields, which are cleared after one use.
     */
    private List<PerformanceResult> getOtherColumnPerformance(String column,
            Boolean ignoreUserSpecifiedGrouping) {
        int tradeCount = tradeRecords.size();
        List<Double> allValues = getAllValues(column);
        List<PerformanceResult> performance = new ArrayList<>();
        if (allValues.size() > 0) {
            // When ignoreUserSpecifiedGrouping is true, a fresh interval is computed from this
            // column's values even after results are shown.
            double groupingInterval = getGroupingInterval(allValues, possiblePriceIntervals, desiredBuckets, Double.parseDouble(spinnerOtherInterval.getValue().toString()), ignoreUserSpecifiedGrouping);
            if (otherInterval != 0) {
                groupingInterval = otherInterval;
                spinnerOtherInterval.setValue(groupingInterval);
                otherInterval = 0.0;
            }
            spinnerOtherInterval.setValue(groupingInterval);

            if (groupingInterval != (Double) spinnerOtherInterval.getValue()) {
                spinnerOtherInterval.setValue(groupingInterval);
            }
            int havingAtLeast = getHavingAtLeast((Integer) spinnerOtherHavingAtLeast.getValue());
            // A preset in otherHavingAtLeast replaces the spinner value once and is then reset to
            // zero.
            if (otherHavingAtLeast != 0) {
                havingAtLeast = otherHavingAtLeast;
                spinnerOtherHavingAtLeast.setValue(otherHavingAtLeast);
                otherHavingAtLeast = 0;
            }
            performance = getPerformanceResults(column, groupingInterval, havingAtLeast, PerformanceResultType.Other);
        }
        return performance;
    }

    /**
     * Aggregates trades per symbol, sorts the symbols by total percent or dollars according to the
     * request, and fills in the derived rates. It keeps the first showTop symbols that have at
     * least havingAtLeast trades.
     */
    private List<PerformanceResult> getSymbolResults(int showTop, int havingAtLeast) {
        List<PerformanceResult> performanceResults = new ArrayList<>();
        Map<String, PerformanceResult> performanceBySymbol = new HashMap<>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            PerformanceResult result = new PerformanceResult();
            String symbol = tradeRecord.getSymbol();
            if (performanceBySymbol.containsKey(symbol)) {
                result = performanceBySymbol.get(symbol);
            } else {
                performanceBySymbol.put(symbol, result);
            }
            // Break-even trades add nothing to losing profit but still count as non-winners in the
            // win rate.
            if (tradeRecord.profitDollars() > 0) {
                result.setWinningProfit(result.getWinningProfit() + tradeRecord.profitDollars());
                result.setNumWinningTrades(result.getNumWinningTrades() + 1);
            } else {
                result.setLosingProfit(result.getLosingProfit() + Math.abs(tradeRecord.profitDollars()));
            }
            result.setPerformanceResultType(PerformanceResultType.Symbol);
            result.setColumnName("Symbol");
            result.setNumTrades(result.getNumTrades() + 1);
            result.setMain(tradeRecord.getSymbol());
            result.setTotalDollars(result.getTotalDollars() + tradeRecord.profitDollars());
            result.setTotalPercent(result.getTotalPercent() + tradeRecord.profitPercent());
        }

        // order by profit
        List<PerformanceResult> allPerformanceResults = new ArrayList<>(performanceBySymbol.values());
        // The sorters are PerformanceResult comparators, one on total percent and one on total
        // dollars, matching the request's success type.
        if (request.isSuccessTypePercent()) {
            Collections.sort(allPerformanceResults, new PerformanceResultProfitPercentSorter());
        } else {
            Collections.sort(allPerformanceResults, new PerformanceResultProfitDollarsSorter());
        }
        // record the values for all intervals where there were results
        int i = 0;
        Integer totalRecords = tradeRecords.size();
        for (PerformanceResult result : allPerformanceResults) {
            String symbol = result.getReportValue();
            // Win rate in percent: 3 winners of 4 trades gives 75.0.
            result.setWinRate((Double.parseDouble(result.getNumWinningTrades().toString()) / (double) result.getNumTrades()) * 100);
            result.setAvgGainDollars(result.getTotalDollars() / (double) result.getNumTrades());
            result.setAvgGainPercent(result.getTotalPercent() / (double) result.getNumTrades());
            result.setReportValue(symbol);
            // Share of all trades in percent: 4 trades out of 200 gives 2.0.
            result.setPercentOfTotal((double) result.getNumTrades() / Double.parseDouble(totalRecords.toString()) * 100.00);

            // make sure there's more than x number of trades for the symbol if necessary
            if (result.getNumTrades() >= havingAtLeast) {
                // Symbols below the minimum are skipped without using up a top slot, and group
                // numbers count only the symbols kept.
                ++i;
                result.setGroupNumber(i);
                performanceResults.add(result);
            }
            // Checked after every symbol, so with showTop 10 the loop ends as soon as ten have
            // been kept.
            if (i >= showTop) {
                // break if we've already added show Top number;
                break;
            }
        }
        return performanceResults;
    }

    /**
     * Buckets trades by floor(value / interval) for one filter column, adding up wins, losses and
     * totals per bucket. Trades without a numeric value share one null-keyed bucket labelled
     * "(blanks)". Buckets are then numbered in ascending order with blanks last, given their
     * bounds and rates, and kept only if they have enough trades.
     */
    private List<PerformanceResult> getPerformanceResults(String column, Double groupingInterval, int havingAtLeast, PerformanceResultType type) {
        List<PerformanceResult> performanceResults = new ArrayList<>();
        Map<Double, PerformanceResult> performanceByMinValue = new HashMap<>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Double filterValue = tradeRecord.getFilterValueAsDouble(column);
            Double floorOfRange = null;
            if (null != filterValue) {
                // Example: a price of 23.70 with interval 5 gives floor(4.74) = 4, the bucket
                // covering 20 to 25.
                floorOfRange = Math.floor(filterValue / groupingInterval);
            }
            PerformanceResult result = new PerformanceResult();
            // HashMap accepts a null key, which collects every trade that has no numeric value.
            if (performanceByMinValue.containsKey(floorOfRange)) {
                result = performanceByMinValue.get(floorOfRange);
            } else {
                performanceByMinValue.put(floorOfRange, result);
            }
            result.setPerformanceResultType(type);
            result.setColumnName(column);
            if (tradeRecord.profitDollars() > 0) {
                result.setWinningProfit(result.getWinningProfit() + tradeRecord.profitDollars());
                result.setNumWinningTrades(result.getNumWinningTrades() + 1);
            } else {
                result.setLosingProfit(result.getLosingProfit() + Math.abs(tradeRecord.profitDollars()));
            }
            result.setNumTrades(result.getNumTrades() + 1);
            // Every trade in a bucket produces the same label, so rewriting it on each trade keeps
            // it unchanged.
            if (null != filterValue) {
                result.setMain(getColumnReportLabel(column, floorOfRange, groupingInterval));
            } else {
                result.setMain("(blanks)");
            }

            result.setTotalDollars(result.getTotalDollars() + tradeRecord.profitDollars());
            result.setTotalPercent(result.getTotalPercent() + tradeRecord.profitPercent());
        }

        List<Double> allKeys = new ArrayList<>(performanceByMinValue.keySet());
        // Sorted ascending with the blanks bucket placed last, so group numbers follow the value
        // order.
        allKeys = sortListWithNulls(allKeys);
        // record the values for all intervals where there were results
        int i = 0;
        Integer totalRecords = tradeRecords.size();
        for (Double minValue : allKeys) {
            // Numbering includes buckets later dropped by the minimum, so the kept groups may skip
            // numbers.
            i++;
            PerformanceResult result = performanceByMinValue.get(minValue);
            result.setGroupNumber(i);
            result.setWinRate((Double.parseDouble(result.getNumWinningTrades().toString()) / (double) result.getNumTrades()) * 100);
            result.setAvgGainDollars(result.getTotalDollars() / (double) result.getNumTrades());
            result.setAvgGainPercent(result.getTotalPercent() / (double) result.getNumTrades());
            if (null != minValue) {
                // Bucket 4 with interval 5 gets a minimum of 20, and a maximum of 25 below. The
                // blanks bucket gets a null minimum and no maximum.
                result.setReportMin(minValue * groupingInterval);
            } else {
                result.setReportMin(minValue);
            }
            if (null != minValue) {
                result.setReportMax(minValue * groupingInterval + groupingInterval);
            }
            // Percent of all trades, including trades that went into the blanks bucket.
            result.setPercentOfTotal((double) result.getNumTrades() / Double.parseDouble(totalRecords.toString()) * 100.00);

            // make sure there's more than x number of trades for the price if necessary
            if (result.getNumTrades() >= havingAtLeast) {
                // Buckets below the minimum are left out of the list but were still counted in the
                // group numbers above.
                performanceResults.add(result);
            }
        }
        return performanceResults;
    }

    /**
     * Returns a new list, leaving the input unchanged. The single null is added only if the input
     * held at least one.
     */
    private List<Double> sortListWithNulls(List<Double> toSort) {
        // Sort the non-null values and put a single null (the blanks group) at the end
        List<Double> sortableList = getListWithoutNulls(toSort);
        Collections.sort(sortableList);
        if (sortableList.size() < toSort.size()) {
            sortableList.add(null);
        }
        return sortableList;
    }

    private List<Double> getListWithoutNulls(List<Double> theList) {
        List<Double> toReturn = new ArrayList<>();
        for (Double value : theList) {
            if (null != value) {
                toReturn.add(value);
            }
        }
        return toReturn;
    }

    /**
     * Labels a bucket as "start - end". Time-of-day buckets are handed to getTODReportLabel.
     * Others end 0.01 below the next start and are rounded to two decimals, or to whole numbers
     * when the interval exceeds 10. Bucket 4 of 5 gives "20.0 - 24.99" and bucket 2 of 20 gives
     * "40.0 - 60.0".
     */
    private String getColumnReportLabel(String column, Double floorOfRange, Double groupingInterval) {
        if (column.equals("timeofday")) {
            return getTODReportLabel(floorOfRange, groupingInterval);
        } else {
            double start = floorOfRange * groupingInterval;
            // Subtracting 0.01 keeps neighbouring labels from showing the same boundary, as long
            // as decimals are shown.
            double end = start + groupingInterval - 0.01;
            double roundingPower = 2.0;
            // Above 10 the rounding is to whole numbers, so the 0.01 gap disappears from the
            // label.
            if (groupingInterval > 10.0) {
                roundingPower = 0.0;
            }
            double roundBy = Math.pow(10.0, roundingPower);
            String label = String.valueOf((Math.round(start * roundBy) / roundBy)) + " - " + String.valueOf((Math.round(end * roundBy) / roundBy));
            return label;
        }
    }

    /**
     * Formats a time-of-day bucket. Bucket 39 of 15 minutes starts at minute 585 and ends at 599,
     * shown as "09:45 - 09:59".
     */
    private String getTODReportLabel(Double level, Double range) {
        Double start = level * range;
        // The end is one minute before the next bucket starts, so adjacent labels do not overlap.
        Double end = start + range - 1.0;

        java.util.Date startTime = timeFromMinutesSinceMidnight(start.intValue());
        java.util.Date endTime = timeFromMinutesSinceMidnight(end.intValue());

        // hh is the 12-hour clock with no AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
        return dateFormat.format(startTime) + " - " + dateFormat.format(endTime);
    }

    /**
     * Collects the trades whose value in the given column parses as a number.
     */
    private List<OddsMakerTradeRecord> getValidTradeRecords(String column, Boolean onlyNulls) {
        List<OddsMakerTradeRecord> validRecords = new ArrayList<>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Double filterValue = tradeRecord.getFilterValueAsDouble(column);
            if (null != filterValue && !onlyNulls) {
                validRecords.add(tradeRecord);
            } else if (null != filterValue && onlyNulls) {
                validRecords.add(tradeRecord);
            }
        }
        return validRecords;
    }

    /**
     * Before results are shown the minimum is forced to 1, so the first fill lists every group.
     * After that the spinner value is used.
     */
    private int getHavingAtLeast(Integer userSpecified) {
        Integer value = 1;
        if (resultsDisplayed) {
            value = userSpecified;
        }
        return value.intValue();
    }

    /**
     * Picks the first interval from the ladder that splits the data's range into at most 12
     * buckets, or the last interval if none does. Once results are shown, the user's value is
     * returned instead, unless ignoreUserSpecified asks for a fresh computation.
     */
    private double getGroupingInterval(List<Double> numberList, double possibleIntervals[], int desiredBuckets, double userSpecified, Boolean ignoreUserSpecified) {
        if (resultsDisplayed && !ignoreUserSpecified) {
            return userSpecified;
        }
        Double minValue = getMin(numberList);
        Double maxValue = getMax(numberList);
        Double range = maxValue - minValue;
        // Example: prices from 4.20 to 87.50 give a range of 83.3. Intervals 0.1 through 5.0 give
        // more than 12 buckets, and 10.0 gives 8.33, so 10.0 is chosen.
        double roundInterval = possibleIntervals[0];
        for (int i = 1; i < possibleIntervals.length; i++) {
            double buckets = range / roundInterval;
            // A range of zero passes at once, returning the smallest interval in the ladder.
            if (buckets <= 12.0) {
                break;
            }
            roundInterval = possibleIntervals[i];
        }
        return roundInterval;
    }

    /**
     * Returns null for an empty list. Callers check the size first, so the range subtraction never
     * sees a null.
     */
    private Double getMax(List<Double> numberList) {
        Double max = null;
        if (numberList.size() > 0) {
            for (Double value : numberList) {
                if (null == max || value > max) {
                    max = value;
                }
            }
        }
        return max;
    }

    /**
     * Returns null for an empty list, and the smallest value otherwise.
     */
    private Double getMin(List<Double> numberList) {
        Double min = null;
        if (numberList.size() > 0) {
            for (Double value : numberList) {
                if (null == min || value < min) {
                    min = value;
                }
            }
        }
        return min;
    }

    /**
     * Collects the distinct numeric values of one filter across all trades. Trades whose value is
     * missing or does not parse are left out.
     */
    private List<Double> getAllValues(String column) {
        List<Double> allValues = new ArrayList<>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Double columnValue = tradeRecord.getFilterValueAsDouble(column);
            // contains compares Double values with equals, so equal prices are kept once.
            if (null != columnValue && !allValues.contains(columnValue)) {
                allValues.add(columnValue);
            }
        }
        return allValues;
    }

    /**
     * Replays the trades in list order against the starting equity. It builds three cumulative
     * dollar curves (gross, after commission, after commission and slippage) plus drawdown and
     * buying-power curves. It also sets the buying power, strategy return and annual return labels
     * and draws the daily charts. Every input is read from the current controls, which is why
     * their handlers call this method again once results are shown.
     */
    private void computeEquityCurve() {
        List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurvePercent = new ArrayList<>();
        List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveGrossDollars = new ArrayList<>();
        List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommission = new ArrayList<>();
        List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommissionAndSlippage = new ArrayList<>();
        List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> drawDownCurve = new ArrayList<>();
        List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> buyingPowerCurve = new ArrayList<>();

        // These NaN starting values are replaced from the spinners below before anything reads
        // them.
        double cumulativeGrossDollars = Double.NaN;
        double cumulativeDollarsIncCommission = Double.NaN;
        double cumulativeDollarsIncCommAndSlippage = Double.NaN;
        double cumulativePercent = 0.0;
        // The position-size mode read here decides, through getShareSize, whether the spinner is a
        // share count or a dollar amount.
        PositionSizingType positionSizingType = (PositionSizingType) comboBoxPositionSize.getSelectedItem();
        // Parsed as an integer, in line with the model's whole-number steps from a minimum of 1.
        int sizingValue = Integer.valueOf(spinnerPositionSize.getValue().toString());
        double roundTripCommission = Double.NaN;
        double slippagePerTrade = Double.NaN;
        double mostRecentEquityHigh = Double.NaN;

        maxBuyingPowerRequired = 0.0;
        Date whenMaxBuyingPower = new Date(0);
        Date whenMaxSimultaneousPositions = new Date(0);

        // The three running totals and the equity high all start from the same starting equity.
        cumulativeGrossDollars = Double.valueOf(spinnerStartingEquity.getValue().toString());
        cumulativeDollarsIncCommission = cumulativeGrossDollars;
        cumulativeDollarsIncCommAndSlippage = cumulativeGrossDollars;
        roundTripCommission = Double.valueOf(spinnerCommission.getValue().toString());
        slippagePerTrade = Double.valueOf(spinnerSlippage.getValue().toString());
        mostRecentEquityHigh = cumulativeGrossDollars;

        int maxSimultaneousPositions = 0;
        // The shared list is used as is, so the replay follows the order rows were parsed.
        List<OddsMakerTradeRecord> sortedTradeRecords = tradeRecords;
        if (useExitDate) {
            sortedTradeRecords = getSortedTradeRecords();
        }
        for (OddsMakerTradeRecord tradeRecord : sortedTradeRecords) {
            int shareSize = getShareSize(tradeRecord, positionSizingType, sizingValue);
            // The size is stored on the record because getBuyingPowerRequired reads it back
            // whenever this trade is still open when a later one enters.
            tradeRecord.setShares(shareSize);
            // Commission and slippage are applied to each trade's dollar profit as read from the
            // record.
            double grossProfit = tradeRecord.profitDollars();
            // Commission is a flat charge per round trip. Slippage below scales with shares: 0.10
            // × 218 shares = 21.80.
            double profitIncComm = grossProfit - roundTripCommission;
            // With 7.99 commission and 21.80 slippage, a gross profit of 100.00 nets 70.21.
            double profitIncCommAndSlippage = profitIncComm - (slippagePerTrade * shareSize);

            cumulativeGrossDollars = cumulativeGrossDollars + grossProfit;
            cumulativeDollarsIncCommission = cumulativeDollarsIncCommission + profitIncComm;
            cumulativeDollarsIncCommAndSlippage = cumulativeDollarsIncCommAndSlippage + profitIncCommAndSlippage;
            // The percent curve adds up per-trade percent profits and does not compound them.
            cumulativePercent = cumulativePercent + tradeRecord.profitPercent();
            equityCurveGrossDollars.add(new AbstractMap.SimpleEntry<>(tradeRecord, cumulativeGrossDollars));
            equityCurveCommission.add(new AbstractMap.SimpleEntry<>(tradeRecord, cumulativeDollarsIncCommission));
            equityCurveCommissionAndSlippage.add(new AbstractMap.SimpleEntry<>(tradeRecord, cumulativeDollarsIncCommAndSlippage));
            equityCurvePercent.add(new AbstractMap.SimpleEntry<>(tradeRecord, cumulativePercent));

            // draw down
            if (cumulativeDollarsIncCommAndSlippage > mostRecentEquityHigh) {
                // The high-water mark follows only the fully netted curve, starting at the
                // starting equity.
                mostRecentEquityHigh = cumulativeDollarsIncCommAndSlippage;
            }
            // Drawdown is the percent below that high: zero at a new high and negative otherwise.
            // 95,000 against a high of 100,000 gives -5.0.
            double percentOffMostRecentEquityHigh = ((cumulativeDollarsIncCommAndSlippage - mostRecentEquityHigh) / mostRecentEquityHigh) * 100.0;
            drawDownCurve.add(new AbstractMap.SimpleEntry<>(tradeRecord, percentOffMostRecentEquityHigh));

            // buying power
            List<OddsMakerTradeRecord> simultaneousPositions = getSimultaneousPositions(tradeRecord);
            // Counts this trade plus the positions still open when it enters.
            int numSimultaneousPositions = 1;
            // Buying power for a trade on its own is entry price times shares; positions still open
            // at its entry add their own entry cost. Example: 100 shares at 25.00 with nothing open need 2,500.
            double buyingPowerRequired = tradeRecord.getEntryPrice() * shareSize;
            if (simultaneousPositions.size() > 0) {
                // Open positions are costed with the share counts stored on their records. For
                // earlier trades in list order those were set earlier in this same pass.
                buyingPowerRequired = getBuyingPowerRequired(simultaneousPositions) + tradeRecord.getEntryPrice() * shareSize;
                numSimultaneousPositions = simultaneousPositions.size() + 1;
            }
            buyingPowerCurve.add(new AbstractMap.SimpleEntry<>(tradeRecord, buyingPowerRequired));
            // Strict comparisons keep the first time each maximum is reached.
            if (numSimultaneousPositions > maxSimultaneousPositions) {
                whenMaxSimultaneousPositions = tradeRecord.getEntryTime();
                maxSimultaneousPositions = numSimultaneousPositions;
            }
            // maxBuyingPowerRequired ends the loop holding the largest value seen, and
            // whenMaxBuyingPower holds the entry time of that trade.
            if (buyingPowerRequired > maxBuyingPowerRequired) {
                whenMaxBuyingPower = tradeRecord.getEntryTime();
                maxBuyingPowerRequired = buyingPowerRequired;
            }
        }

        // The label shows the maximum in dollars, and the tooltip holds the raw values, their
        // times and the maximum number of simultaneous positions.
        if (tradeRecords.size() > 0) {
            DecimalFormat formatter = new DecimalFormat("#,###.00");
            labelBuyingPower.setText("$" + formatter.format(maxBuyingPowerRequired));
            // The HTML tooltip uses Date.toString for the times, in the default time zone.
            labelBuyingPower.setToolTipText("<html>Maximum Buying Power Required:<br>" + String.valueOf(maxBuyingPowerRequired) + "<br>from " + String.valueOf(whenMaxBuyingPower) + "<br>Maximum Simultaneous Positions:<br>" + String.valueOf(maxSimultaneousPositions) + "<br>from " + String.valueOf(whenMaxSimultaneousPositions) + "</html>");
        } else {
            labelBuyingPower.setText("N/A");
        }

        // draw return labels
        Date firstTradeDate = tradeRecords.get(0).getEntryTime();
        // With exit dates the span is taken from the first and last records' exit times instead.
        Date lastTradeDate = tradeRecords.get(tradeRecords.size() - 1).getEntryTime();
        if (useExitDate) {
            firstTradeDate = sortedTradeRecords.get(0).getExitTime();
            lastTradeDate = sortedTradeRecords.get(sortedTradeRecords.size() - 1).getExitTime();
        }
        int weekdays = 0;
        // Counts weekdays by stepping one day at a time from the first trade time while it is
        // still before the last. Weekends are skipped and holidays are not. A Monday 9:30 start
        // with the last trade a week later at the same time gives 5.
        while (firstTradeDate.before(lastTradeDate)) {
            Calendar weekdayCal = Calendar.getInstance();
            weekdayCal.setTime(firstTradeDate);
            int dayOfWeek = weekdayCal.get(Calendar.DAY_OF_WEEK);
            if ((dayOfWeek != Calendar.SUNDAY) && (dayOfWeek != Calendar.SATURDAY)) {
                ++weekdays;
            }
            weekdayCal.add(Calendar.DATE, 1);
            firstTradeDate = weekdayCal.getTime();
        }
        // When all trades fall on one day or weekend, no weekday is counted and the return labels
        // keep their earlier text.
        if (weekdays > 0) {
            double startingEquity = Double.valueOf(spinnerStartingEquity.getValue().toString());
            // Return over the whole test, net of costs. Ending at 110,000 from 100,000 gives 0.10,
            // shown as 10.0%.
            double strategyReturnPercent = (cumulativeDollarsIncCommAndSlippage - startingEquity) / startingEquity;
            double totalEquityChangePercent = cumulativeDollarsIncCommAndSlippage / startingEquity;
            double strategyReturn = strategyReturnPercent * 100;
            // Extremes are shown as bounds rather than numbers: above 1000% or below -100%.
            if (strategyReturn > 1000) {
                labelStrategyReturn.setText("> 1000%");
            } else if (strategyReturn < -100) {
                labelStrategyReturn.setText("< -100%");
            } else if (Double.isNaN(strategyReturn)) {
                labelStrategyReturn.setText("NaN");
            } else {
                double strategyReturnRounded = Math.round(strategyReturn * 10.0) / 10.0;
                labelStrategyReturn.setText(String.valueOf(strategyReturnRounded) + "%");
            }
            // 510 weekdays give 2.0 years. Ending at 121,000 from 100,000 then gives 1.21^(1/2) −
            // 1, or 10.0% a year.
            double years = (double) weekdays / (double) TRADING_DAYS_IN_A_YEAR;
            // A negative ending equity makes Math.pow return NaN. That case is caught by the
            // strategy-return check below and shown as "< -100%".
            double cagr = (Math.pow(totalEquityChangePercent, (1.0 / years)) - 1) * 100;
            if (cagr > 1000) {
                labelAnnualReturn.setText("> 1000%");
            } else if (cagr < -1000) {
                // Both CAGR bounds are checked before the NaN test, and comparisons with NaN are
                // false, so NaN falls through to that test.
                labelAnnualReturn.setText("< -1000%");
            } else if (strategyReturn < -100) {
                labelAnnualReturn.setText("< -100%");
            } else if (Double.isNaN(cagr)) {
                labelAnnualReturn.setText("NaN");
            } else {
                double cagrRounded = Math.round(cagr * 10.0) / 10.0;
                labelAnnualReturn.setText(String.valueOf(cagrRounded) + "%");
            }
        }

        // daily results
        HashMap<String, DayResult> dayResults = getDayResults(tradeRecords, useExitDate);
        // iterate days from start to finish
        firstTradeDate = sortedTradeRecords.get(0).getEntryTime();
        // The daily range is taken from the same list the curves used, by entry time or by exit
        // time.
        lastTradeDate = sortedTradeRecords.get(sortedTradeRecords.size() - 1).getEntryTime();
        if (useExitDate) {
            firstTradeDate = sortedTradeRecords.get(0).getExitTime();
            lastTradeDate = sortedTradeRecords.get(sortedTradeRecords.size() - 1).getExitTime();
        }
        List<AbstractMap.SimpleEntry<Date, Double>> dailyProfit = new ArrayList<>();
        List<AbstractMap.SimpleEntry<Date, Integer>> dailyTrades = new ArrayList<>();
        // Every weekday in the span gets an entry, with zero profit and zero trades when nothing
        // traded. Quiet days therefore show as empty bars rather than being left out.
        while (firstTradeDate.before(lastTradeDate)) {
            Calendar dailyCal = Calendar.getInstance();
            dailyCal.setTime(firstTradeDate);
            int dayOfWeek = dailyCal.get(Calendar.DAY_OF_WEEK);
            if ((dayOfWeek != Calendar.SUNDAY) && (dayOfWeek != Calendar.SATURDAY)) {
                String yyyymmdd = new SimpleDateFormat("yyyy-MM-dd").format(firstTradeDate);
                if (dayResults.containsKey(yyyymmdd)) {
                    DayResult dayResult = dayResults.get(yyyymmdd);
                    dailyProfit.add(new AbstractMap.SimpleEntry<>(firstTradeDate, dayResult.Profit()));
                    dailyTrades.add(new AbstractMap.SimpleEntry<>(firstTradeDate, dayResult.NumTrades));
                } else {
                    dailyProfit.add(new AbstractMap.SimpleEntry<>(firstTradeDate, 0.0));
                    dailyTrades.add(new AbstractMap.SimpleEntry<>(firstTradeDate, 0));
                }
            }
            dailyCal.add(Calendar.DATE, 1);
            firstTradeDate = dailyCal.getTime();
        }
        // Each draw method replaces its own panel's contents, so recomputing never stacks charts.
        drawDailyChart(dailyProfit, dailyTrades);
        drawEquityCurves(equityCurveGrossDollars, equityCurveCommission, equityCurveCommissionAndSlippage);
        drawDrawdownCurve(drawDownCurve);
        drawBuyingPowerCurve(buyingPowerCurve);
    }

    /**
     * Plots buying power against trade number, starting at 1, and replaces the panel's previous
     * chart.
     */
    private void drawBuyingPowerCurve(List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> buyingPowerCurve) {
        org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("Buying Power");
        int tradeCount = 0;
        for (AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : buyingPowerCurve) {
            // The x value is the trade's position in the replay order, not a date.
            tradeCount++;
            double buyingPower = curvePoint.getValue();
            series.add(tradeCount, buyingPower);
        }
        org.jfree.data.xy.XYSeriesCollection dataset = new org.jfree.data.xy.XYSeriesCollection();
        dataset.addSeries(series);
        JFreeChart chartBuyingPower = org.jfree.chart.ChartFactory.createXYLineChart("Buying Power Required", "Trade", "Buying Power", dataset, PlotOrientation.VERTICAL, true, true, false);
        XYPlot plot = chartBuyingPower.getXYPlot();
        XYItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesPaint(0, Color.BLUE);
        ChartPanel chartPanel = new ChartPanel(chartBuyingPower);
        panelBuyingPower.removeAll();
        panelBuyingPower.add(chartPanel);
    }

    /**
     * Plots drawdown percent against trade number, starting at 1, and replaces the panel's
     * previous chart.
     */
    private void drawDrawdownCurve(List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> drawDownCurve) {
        org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("Drawdown");
        int tradeCount = 0;
        for (AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : drawDownCurve) {
            tradeCount++;
            double drawdown = curvePoint.getValue();
            series.add(tradeCount, drawdown);
        }
        org.jfree.data.xy.XYSeriesCollection dataset = new org.jfree.data.xy.XYSeriesCollection();
        dataset.addSeries(series);
        JFreeChart chartDrawdown = org.jfree.chart.ChartFactory.createXYLineChart("Drawdown", "Trade", "Drawdown", dataset, PlotOrientation.VERTICAL, true, true, false);
        XYPlot plot = chartDrawdown.getXYPlot();
        XYItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesPaint(0, Color.BLUE);
        ChartPanel chartPanel = new ChartPanel(chartDrawdown);
        panelDrawdown.removeAll();
        panelDrawdown.add(chartPanel);
    }

    /**
     * Builds two bar charts, profit per day and trades per day, stacked by panelDailyChart's
     * two-row grid. Days are labelled MM-dd, so the same date in two different years shares one
     * bar.
     */
    private void drawDailyChart(List<AbstractMap.SimpleEntry<Date, Double>> dailyProfit, List<AbstractMap.SimpleEntry<Date, Integer>> dailyTrades) {
        org.jfree.data.category.DefaultCategoryDataset datasetProfit = new org.jfree.data.category.DefaultCategoryDataset();
        for (AbstractMap.SimpleEntry<Date, Double> dayProfit : dailyProfit) {
            // A new SimpleDateFormat is made per point, formatted in the default time zone.
            String mmdd = new SimpleDateFormat("MM-dd").format(dayProfit.getKey());
            double profit = dayProfit.getValue();
            datasetProfit.addValue(profit, "", mmdd);
        }
        JFreeChart chartProfit = org.jfree.chart.ChartFactory.createBarChart("Profit per Day", "Day", "Profit", datasetProfit, PlotOrientation.VERTICAL, false, true, false);
        CategoryPlot plot = chartProfit.getCategoryPlot();
        // DailyBarRenderer is built from the profit dataset and replaces the default renderer for
        // the profit chart only.
        DailyBarRenderer barRenderer = new DailyBarRenderer(datasetProfit);
        plot.setRenderer(barRenderer);
        CategoryAxis axis = plot.getDomainAxis();
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        ChartPanel chartPanel = new ChartPanel(chartProfit);
        panelDailyChart.removeAll();
        panelDailyChart.add(chartPanel);

        org.jfree.data.category.DefaultCategoryDataset datasetTrades = new org.jfree.data.category.DefaultCategoryDataset();
        for (AbstractMap.SimpleEntry<Date, Integer> dayTrades : dailyTrades) {
            String mmdd = new SimpleDateFormat("MM-dd").format(dayTrades.getKey());
            int trades = dayTrades.getValue();
            datasetTrades.addValue(trades, "", mmdd);
        }
        JFreeChart chartTrades = org.jfree.chart.ChartFactory.createBarChart("Trades per Day", "Day", "Trades", datasetTrades, PlotOrientation.VERTICAL, false, true, false);
        plot = chartTrades.getCategoryPlot();
        axis = plot.getDomainAxis();
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        BarRenderer tradesBarRenderer = (BarRenderer) plot.getRenderer();
        tradesBarRenderer.setSeriesPaint(0, Color.BLUE);
        ChartPanel chartPanelTrades = new ChartPanel(chartTrades);
        // Added after the profit chart, so it fills the grid's second row.
        panelDailyChart.add(chartPanelTrades);
        panelDailyChart.validate();
    }

    /**
     * Groups trades by local calendar day of entry, or of exit when useExitDate is true, keyed
     * yyyy-MM-dd. Each DayResult holds the first trade's date, counts, winners, winning and losing
     * sums, and dollar and percent totals. Break-even trades count as neither winners nor losses.
     */
    public static HashMap<String, DayResult> getDayResults(List<OddsMakerTradeRecord> tradeRecords, boolean useExitDate) {
        HashMap<String, DayResult> resultsByDay = new HashMap<>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Date referenceDate = tradeRecord.getEntryTime();
            if (useExitDate) {
                referenceDate = tradeRecord.getExitTime();
            }
            // The key covers the date only, so trades at different times on the same day share one
            // result.
            String yyyymmdd = new SimpleDateFormat("yyyy-MM-dd").format(referenceDate);
            DayResult dayResult = null;
            if (resultsByDay.containsKey(yyyymmdd)) {
                dayResult = resultsByDay.get(yyyymmdd);
            } else {
                // The DayResult keeps the reference date of the first trade seen for that day.
                dayResult = new DayResult(referenceDate);
                resultsByDay.put(yyyymmdd, dayResult);
            }
            dayResult.NumTrades++;
            // The same above-zero rule as the summary counts decides which trades are winners.
            if (tradeRecord.profitDollars() > 0) {
                dayResult.Winners++;
                dayResult.WinningProfit += tradeRecord.profitDollars();
            } else {
                dayResult.LosingProfit += Math.abs(tradeRecord.profitDollars());
            }
            dayResult.TotalDollars += tradeRecord.profitDollars();
            dayResult.TotalPercent += tradeRecord.profitPercent();
        }
        return resultsByDay;
    }

    /**
     * Sums entry price times stored share count. For example, 200 shares at 10.00 plus 100 at
     * 25.00 gives 4,500.
     */
    private double getBuyingPowerRequired(List<OddsMakerTradeRecord> positions) {
        double buyingPower = 0.0;
        for (OddsMakerTradeRecord trade : positions) {
            buyingPower = buyingPower + (trade.getEntryPrice() * trade.getShares());
        }
        return buyingPower;
    }

    /**
     * Collects trades that entered strictly before the reference trade and exited strictly after
     * its entry, meaning they were still open when it entered. Trades that share its entry time,
     * or exit exactly at it, are not included.
     */
    private List<OddsMakerTradeRecord> getSimultaneousPositions(OddsMakerTradeRecord referenceTrade) {
        List<OddsMakerTradeRecord> simultaneousPositions = new ArrayList<>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.getEntryTime().before(referenceTrade.getEntryTime()) && tradeRecord.getExitTime().after(referenceTrade.getEntryTime())) {
                simultaneousPositions.add(tradeRecord);
            }
        }
        return simultaneousPositions;
    }

    /**
     * Returns the shared list itself, not a copy, so the exit-date path replays trades in parse
     * order.
     */
    private List<OddsMakerTradeRecord> getSortedTradeRecords() {
        return tradeRecords;
    }

    /**
     * Always draws the gross curve. It adds a commission curve when commission is non-zero, and a
     * net curve when commission or slippage is non-zero, each starting at trade 0 at the starting
     * equity. It labels the final values, draws a line at the starting equity and fits the y range
     * around every plotted point.
     */
    private void drawEquityCurves(List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveGross, List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommission, List<AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommissionAndSlippage) {
        org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("Gross Equity Curve");
        double minChartValue = Double.valueOf(spinnerStartingEquity.getValue().toString());
        double maxChartValue = Double.valueOf(spinnerStartingEquity.getValue().toString());
        DecimalFormat formatter = new DecimalFormat("#,###.00");
        int tradeCount = 0;
        Double startingEquity = Double.valueOf(spinnerStartingEquity.getValue().toString());
        // This point at x = 0 is the first entry of each series, so every curve starts from the
        // same place.
        XYDataItem firstPoint = new XYDataItem(new Integer(0), startingEquity);
        series.add(firstPoint);
        double lastValueNetEquity = 0.0;
        for (AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : equityCurveGross) {
            tradeCount++;
            series.add(tradeCount, curvePoint.getValue());
            if (curvePoint.getValue() > maxChartValue) {
                maxChartValue = curvePoint.getValue();
            }
            if (curvePoint.getValue() < minChartValue) {
                minChartValue = curvePoint.getValue();
            }
            lastValueNetEquity = curvePoint.getValue();
        }
        org.jfree.data.xy.XYSeriesCollection dataset = new org.jfree.data.xy.XYSeriesCollection();
        dataset.addSeries(series);

        double lastValueCommission = 0.0;
        // The commission spinner is read again here, so this check and the curve values come from
        // the same current setting.
        if (Double.valueOf(spinnerCommission.getValue().toString()) != 0) {
            org.jfree.data.xy.XYSeries commissionSeries = new org.jfree.data.xy.XYSeries("Including Commissions");
            commissionSeries.add(firstPoint);
            tradeCount = 0;
            for (AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : equityCurveCommission) {
                tradeCount++;
                commissionSeries.add(tradeCount, curvePoint.getValue());
                if (curvePoint.getValue() > maxChartValue) {
                    maxChartValue = curvePoint.getValue();
                }
                if (curvePoint.getValue() < minChartValue) {
                    minChartValue = curvePoint.getValue();
                }
                lastValueCommission = curvePoint.getValue();
            }
            dataset.addSeries(commissionSeries);
        }

        double lastValueCommissionSlippage = 0.0;
        // The net curve is drawn when either cost is non-zero, so slippage alone still produces
        // it.
        if (Double.valueOf(spinnerCommission.getValue().toString()) != 0 || Double.valueOf(spinnerSlippage.getValue().toString()) != 0) {
            org.jfree.data.xy.XYSeries netSeries = new org.jfree.data.xy.XYSeries("Including Commissions and Slippage");
            netSeries.add(firstPoint);
            tradeCount = 0;
            for (AbstractMap.SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : equityCurveCommissionAndSlippage) {
                tradeCount++;
                netSeries.add(tradeCount, curvePoint.getValue());
                if (curvePoint.getValue() > maxChartValue) {
                    maxChartValue = curvePoint.getValue();
                }
                if (curvePoint.getValue() < minChartValue) {
                    minChartValue = curvePoint.getValue();
                }
                lastValueCommissionSlippage = curvePoint.getValue();
            }
            dataset.addSeries(netSeries);
        }

        chartEquityCurve = org.jfree.chart.ChartFactory.createXYLineChart("Equity Curve", "Trade", "Cumulative Dollars", dataset, PlotOrientation.VERTICAL, true, true, false);
        XYPlot xyPlot = chartEquityCurve.getXYPlot();
        XYItemRenderer rendererEquityCurve = xyPlot.getRenderer();
        // Series indexes follow the order the series were added. Without a commission series, the
        // net curve takes index 1 and the darker colour.
        rendererEquityCurve.setSeriesPaint(0, new Color(3, 36, 1));
        rendererEquityCurve.setSeriesStroke(0, new BasicStroke(2.0f));
        rendererEquityCurve.setSeriesPaint(1, new Color(6, 119, 0));
        rendererEquityCurve.setSeriesStroke(1, new BasicStroke(2.0f));
        rendererEquityCurve.setSeriesPaint(2, new Color(10, 218, 0));
        rendererEquityCurve.setSeriesStroke(2, new BasicStroke(2));

        int totalTrades = equityCurveCommission.size();
        // Horizontal reference line at the starting equity, running from trade 0 to the last
        // trade.
        XYLineAnnotation startingEquityAnnotation = new XYLineAnnotation(0, startingEquity, equityCurveCommission.size(), startingEquity);
        xyPlot.addAnnotation(startingEquityAnnotation);
        XYTextAnnotation grossEquityAnnotation = new XYTextAnnotation("$" + formatter.format(lastValueNetEquity), totalTrades, lastValueNetEquity);
        xyPlot.addAnnotation(grossEquityAnnotation);
        XYTextAnnotation netEquityAnnotation = new XYTextAnnotation("$" + formatter.format(lastValueCommission), totalTrades, lastValueCommission);
        xyPlot.addAnnotation(netEquityAnnotation);
        XYTextAnnotation netAndSlippageAnnotation = new XYTextAnnotation("$" + formatter.format(lastValueCommissionSlippage), totalTrades, lastValueCommissionSlippage);
        xyPlot.addAnnotation(netAndSlippageAnnotation);

        xyPlot.setBackgroundPaint(new Color(220, 220, 220));
        ValueAxis yAxis = xyPlot.getRangeAxis();
        // Bounds are padded and rounded to hundreds by getExtremeChartValue, so no point touches
        // the plot's top or bottom edge.
        yAxis.setRange(getExtremeChartValue(maxChartValue, minChartValue, false), getExtremeChartValue(maxChartValue, minChartValue, true));

        ChartPanel chartPanel = new ChartPanel(chartEquityCurve);
        panelEquityCurve.removeAll();
        panelEquityCurve.add(chartPanel, BorderLayout.CENTER);
        panelEquityCurve.validate();
    }

    /**
     * Pads the plotted range by 2% plus 100 and rounds to the nearest 100. Max 112,000 and min
     * 96,000 give a 16,000 range, so the top is 112,420 rounded to 112,400 and the bottom 95,580
     * rounded to 95,600. The extra 100 keeps rounding from cutting into the points.
     */
    private double getExtremeChartValue(double maxPlottedValue, double minPlottedValue, Boolean isMax) {
        double chartRange = maxPlottedValue - minPlottedValue;
        if (isMax) {
            double value = maxPlottedValue + (chartRange * 0.02) + 100;
            // Math.round on hundreds rounds half up. A value of 112,450 becomes 112,500.
            value = Math.round(value / 100.00) * 100;
            return value;
        } else {
            double value = minPlottedValue - (chartRange * 0.02) - 100;
            value = Math.round(value / 100.00) * 100;
            return value;
        }
    }

    /**
     * Returns the share count for one trade. Shares mode returns the spinner value unchanged.
     */
    private int getShareSize(OddsMakerTradeRecord tradeRecord, PositionSizingType positionSizingType, Integer sizingValue) {
        if (positionSizingType == PositionSizingType.Shares) {
            return sizingValue.intValue();
        } else {
            // Dollars mode rounds up, so the position can cost slightly more than the amount:
            // 1,000 at 3.00 gives 334 shares costing 1,002.
            double exactShareSize = ((double) sizingValue) / tradeRecord.getEntryPrice();
            int roundedShareSize = (int) Math.ceil(exactShareSize);
            return roundedShareSize;
        }
    }

    /**
     * Opens a trades viewer filtered to the double-clicked performance result.
     */
    @Override
    public void PerformanceResultDoubleClicked(PerformanceResult result) {
        List<String> otherColumns = new ArrayList<>();
        if (result.getPerformanceResultType() == PerformanceResultType.Other) {
            // Results from an added column pass that column to the viewer so the grouped value is
            // shown for each trade.
            otherColumns.add(result.getColumnName());
        }
        OddsMakerTrades tradesViewer = new OddsMakerTrades(tradeRecords, otherColumns);
        if (result.getPerformanceResultType() == PerformanceResultType.Symbol) {
            // Symbol groups are filtered by exact symbol text. Numeric groups are filtered by the
            // bucket's minimum and maximum.
            tradesViewer.applyFilter(result.getColumnName(), result.getMain());
        } else {
            // For the blanks bucket the minimum is null and the maximum is whatever the result
            // held.
            tradesViewer.applyFilter(result.getColumnName(), result.getReportMin(), result.getReportMax());
        }
        tradesViewer.pack();
        tradesViewer.setVisible(true);
    }

    public void oddsMakerProgress(String progress, OddsMakerManager.OddsMaker sender) {

    }

    /**
     * Keeps the newest progress element and renders it at once. showOddsMakerProgress reads the
     * field and clears it.
     */
    public void oddsMakerProgressXml(Element progress, OddsMakerManager.OddsMaker sender)
    {
        progressMessage = progress;
        showOddsMakerProgress();
    }

    /**
     * Raises the dialog once, then updates the progress bars from the latest message, ignoring
     * calls made after that message was consumed.
     */
    private void showOddsMakerProgress() {
        if (needToBringToFront) {
            // Only the first progress message brings the dialog forward.
            this.toFront();
            needToBringToFront = false;
        }
        // The field is cleared before rendering, so a second call without a new message returns at
        // the null check.
        Element progress = progressMessage;
        progressMessage = null;
        if (null == progress) {
            return;
        }
        // Missing attributes default to 0.0, so a message without counts leaves the bars at their
        // lowest values.
        Double totWinners = XmlHelper.getDoubleAttribute(progress, "TOTAL_WINNERS", 0.0);
        Double totCount = XmlHelper.getDoubleAttribute(progress, "TOTAL_COUNT", 0.0);
        Double complete = XmlHelper.getDoubleAttribute(progress, "PERCENT_COMPLETE", 0.0);
        progressBar.setValue(complete.intValue());
        progressLabel.setText(complete + "% complete");

        // the bars fill up to 1000 not 100, so we can show a decimal percent
        Double winRate = (totWinners / totCount) * 1000;
        // 125 winners of 200 give 625, shown as 62.5% winners. With a count of 0 the ratio is NaN,
        // intValue gives 0, and the losers bar shows 1000.
        int winRateAsInt = winRate.intValue();
        // The losers bar takes the remainder, so the two bars always fill the 1000 scale together.
        int loseRateAsInt = 1000 - winRateAsInt;
        progressBarWinners.setValue(winRateAsInt);
        progressBarLosers.setValue(loseRateAsInt);
        // Dividing by 10 turns the 0–1000 scale back into a percent with one decimal.
        winRateLabel.setText(String.format("%.1f", (winRate / 10)) + "% winners");
    }

    public void oddsMakerStatus(OddsMakerManager.OddsMaker sender) {
        sender.toString();

    }

    /**
     * Only the first CSV is applied. Later deliveries, and any delivery after a file load, are
     * ignored.
     */
    @Override
    public void oddsMakerCSV(String csv, OddsMakerManager.OddsMaker sender) {
        // receivedCsv is set inside SetCSV, so a second call in the same run finds it true.
        if (!receivedCsv) {
            try {
                SetCSV(csv);
            } catch (IOException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    @Override
    public void oddsMakerCsvUrl(String url, OddsMakerManager.OddsMaker sender) {

    }

    /**
     * Sum of the profits that are above zero.
     */
    private double getWinningProfit() {
        double winningProfit = 0.0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() > 0) {
                winningProfit += tradeRecord.profitDollars();
            }
        }
        return winningProfit;
    }

    /**
     * Returns the loss total as a positive number: -40 and -60 give 100. Break-even trades add
     * nothing.
     */
    private double getLosingProfit() {
        double losingProfit = 0.0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() < 0) {
                losingProfit += tradeRecord.profitDollars();
            }
        }
        // The sum is built from negative profits and returned as its absolute value.
        return Math.abs(losingProfit);
    }

    /**
     * Counts profit at or below zero, so break-even trades are losers here even though
     * getLosingProfit adds nothing for them.
     */
    private int getLosingTrades() {
        int losingTrades = 0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() <= 0) {
                losingTrades += 1;
            }
        }
        return losingTrades;
    }

    /**
     * Counts profits above zero. Together with getLosingTrades this covers every trade exactly
     * once.
     */
    private int getWinningTrades() {
        int winningTrades = 0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() > 0) {
                winningTrades += 1;
            }
        }
        return winningTrades;
    }

    private void showResultsCompleteStatus() {
    }

    private void showNoTradesResult() {
    }

    /**
     * Both characters must appear somewhere in the header, and their order and position are not
     * checked.
     */
    private Boolean isAddedColumn(String header) {
        if (header.contains("(") && header.contains("[")) {
            return true;
        }
        return false;
    }

    /**
     * Holds RET_CANCEL until doClose records another value.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelMain = new javax.swing.JPanel();
        tabbedPaneMain = new javax.swing.JTabbedPane();
        panelMainTab = new javax.swing.JPanel();
        panelResults = new javax.swing.JPanel();
        labelProfitFactorHeading = new javax.swing.JLabel();
        labelProfitFactor = new CustomJLabel();
        labelWinRateHeading = new javax.swing.JLabel();
        labelWinRate = new CustomJLabel();
        labelTotalTradesHeading = new javax.swing.JLabel();
        labelTotalTrades = new CustomJLabel();
        labelAvgWinnerLoserHeading = new javax.swing.JLabel();
        labelAvgWinnerLoser = new CustomJLabel();
        labelStrategyReturnHeading = new javax.swing.JLabel();
        labelStrategyReturn = new javax.swing.JLabel();
        labelAnnualReturnHeading = new javax.swing.JLabel();
        labelAnnualReturn = new javax.swing.JLabel();
        labelBuyingPowerHeading = new javax.swing.JLabel();
        labelBuyingPower = new javax.swing.JLabel();
        labelStartingEquityHeading = new javax.swing.JLabel();
        spinnerStartingEquity = new javax.swing.JSpinner();
        comboBoxPositionSize = new javax.swing.JComboBox<>();
        spinnerPositionSize = new javax.swing.JSpinner();
        labelCommissionHeading = new javax.swing.JLabel();
        spinnerCommission = new javax.swing.JSpinner();
        labelSlippageHeading = new javax.swing.JLabel();
        spinnerSlippage = new javax.swing.JSpinner();
        panelCalendarTitle = new javax.swing.JPanel();
        panelCalendar = new javax.swing.JPanel();
        panelSummary = new javax.swing.JPanel();
        tabbedPaneChart = new javax.swing.JTabbedPane();
        panelEquityCurve = new javax.swing.JPanel();
        panelDailyChart = new javax.swing.JPanel();
        panelDrawdown = new javax.swing.JPanel();
        panelBuyingPower = new javax.swing.JPanel();
        panelLargeCalendar = new javax.swing.JPanel();
        panelOptimization = new javax.swing.JPanel();
        tabbedPaneOptimization = new javax.swing.JTabbedPane();
        panelPrice = new javax.swing.JPanel();
        panelPriceVariables = new javax.swing.JPanel();
        labelPriceInterval = new javax.swing.JLabel();
        spinnerPriceInterval = new javax.swing.JSpinner();
        labelHavingAtLeast = new javax.swing.JLabel();
        spinnerPriceHavingAtLeast = new javax.swing.JSpinner();
        panelPricePerfChooser = new javax.swing.JPanel();
        comboBoxPriceMetric = new javax.swing.JComboBox<>();
        panelPriceTable = new javax.swing.JPanel();
        panelPriceGraphs = new javax.swing.JPanel();
        panelTimeOfDay = new javax.swing.JPanel();
        panelTODVariables = new javax.swing.JPanel();
        labelTODInterval = new javax.swing.JLabel();
        spinnerTODInterval = new javax.swing.JSpinner();
        labelTODHavingAtLeast = new javax.swing.JLabel();
        spinnerTODHavingAtLeast = new javax.swing.JSpinner();
        panelTODPerfChooser = new javax.swing.JPanel();
        comboBoxTODMetric = new javax.swing.JComboBox<>();
        panelTODTable = new javax.swing.JPanel();
        panelTODGraphs = new javax.swing.JPanel();
        panelSymbol = new javax.swing.JPanel();
        panelSymbolVariables = new javax.swing.JPanel();
        labelSymbolShowTop = new javax.swing.JLabel();
        spinnerSymbolShowTop = new javax.swing.JSpinner();
        labelSymbolHavingAtLeast = new javax.swing.JLabel();
        spinnerSymbolHavingAtLeast = new javax.swing.JSpinner();
        panelSymbolPerfChooser = new javax.swing.JPanel();
        comboBoxSymbolMetric = new javax.swing.JComboBox<>();
        panelSymbolTable = new javax.swing.JPanel();
        panelSymbolGraphs = new javax.swing.JPanel();
        panelOther = new javax.swing.JPanel();
        panelOtherVariables = new javax.swing.JPanel();
        labelOtherHavingAtLeast = new javax.swing.JLabel();
        spinnerOtherInterval = new javax.swing.JSpinner();
        labelOtherInterval = new javax.swing.JLabel();
        spinnerOtherHavingAtLeast = new javax.swing.JSpinner();
        labelOtherColumn = new javax.swing.JLabel();
        comboBoxChooseColumn = new javax.swing.JComboBox<>();
        panelOtherPerfChooser = new javax.swing.JPanel();
        comboBoxOtherMetric = new javax.swing.JComboBox<>();
        panelOtherTable = new javax.swing.JPanel();
        panelOtherGraphs = new javax.swing.JPanel();
        panelSettings = new javax.swing.JPanel();
        labelSettingTimeRange = new javax.swing.JLabel();
        labelSettingTimeRangeValue = new javax.swing.JLabel();
        labelSettingTimedExit = new javax.swing.JLabel();
        labelSettingTimedExitValue = new javax.swing.JLabel();
        labelSettingStopExit = new javax.swing.JLabel();
        labelSettingStopExitValue = new javax.swing.JLabel();
        labelSettingProfitTarget = new javax.swing.JLabel();
        labelSettingProfitTargetValue = new javax.swing.JLabel();
        labelSettingAdvancedExits = new javax.swing.JLabel();
        labelSettingAdvancedExitsValue = new javax.swing.JLabel();
        labelSettingTestDays = new javax.swing.JLabel();
        labelSettingTestDaysValue = new javax.swing.JLabel();
        labelSettingCollaborate = new javax.swing.JLabel();
        buttonCollaborate = new javax.swing.JButton();
        labelSettingBottom = new javax.swing.JLabel();
        jPanelIcons = new javax.swing.JPanel();
        jPanelButtons = new javax.swing.JPanel();
        buttonRunAgain = new javax.swing.JButton();
        buttonSaveResults = new javax.swing.JButton();
        buttonLoadResults = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Closing the window goes through doClose, so the status is set and the dialog is
        // disposed, not just hidden.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanelMain.setLayout(new java.awt.GridBagLayout());

        panelMainTab.setBorder(null);
        panelMainTab.setLayout(new java.awt.GridBagLayout());

        panelResults.setBorder(null);
        panelResults.setPreferredSize(new java.awt.Dimension(277, 288));
        // Cells fill left to right, so each heading sits beside its value. The position-size combo
        // takes a heading's place beside its spinner.
        panelResults.setLayout(new java.awt.GridLayout(11, 2, -1, -1));

        labelProfitFactorHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelProfitFactorHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelProfitFactorHeading.setText("Profit Factor");
        labelProfitFactorHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelProfitFactorHeading);

        labelProfitFactor.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Placeholder texts like this one are replaced by ComputeOddsmakerResults and
        // computeEquityCurve once results are computed.
        labelProfitFactor.setText("1.0");
        panelResults.add(labelProfitFactor);

        labelWinRateHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelWinRateHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelWinRateHeading.setText("Win Rate");
        labelWinRateHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelWinRateHeading);

        labelWinRate.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        labelWinRate.setText("50.0%");
        panelResults.add(labelWinRate);

        labelTotalTradesHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelTotalTradesHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelTotalTradesHeading.setText("Total Trades");
        labelTotalTradesHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelTotalTradesHeading);

        labelTotalTrades.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        labelTotalTrades.setText("100");
        panelResults.add(labelTotalTrades);

        labelAvgWinnerLoserHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelAvgWinnerLoserHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelAvgWinnerLoserHeading.setText("Avg Winner/Loser");
        labelAvgWinnerLoserHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelAvgWinnerLoserHeading);

        labelAvgWinnerLoser.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        labelAvgWinnerLoser.setText("$0.10/$-0.28");
        panelResults.add(labelAvgWinnerLoser);

        labelStrategyReturnHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelStrategyReturnHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelStrategyReturnHeading.setText("Strategy Return");
        labelStrategyReturnHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelStrategyReturnHeading);

        labelStrategyReturn.setText("0.0%");
        labelStrategyReturn.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelStrategyReturn);

        labelAnnualReturnHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelAnnualReturnHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelAnnualReturnHeading.setText("Proj. Annual Return");
        labelAnnualReturnHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelAnnualReturnHeading);

        labelAnnualReturn.setText("0.0%");
        labelAnnualReturn.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelAnnualReturn);

        labelBuyingPowerHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelBuyingPowerHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelBuyingPowerHeading.setText("Buying Power Req.");
        labelBuyingPowerHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelBuyingPowerHeading);

        labelBuyingPower.setText("$1000");
        labelBuyingPower.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelBuyingPower);

        labelStartingEquityHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelStartingEquityHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelStartingEquityHeading.setText("Starting Equity");
        labelStartingEquityHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelStartingEquityHeading);

        // The model starts at 50,000 with no upper bound, but the setValue below makes 100,000 the
        // value used.
        spinnerStartingEquity.setModel(new javax.swing.SpinnerNumberModel(50000, 0, null, 1000));
        spinnerStartingEquity.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        spinnerStartingEquity.setMinimumSize(new java.awt.Dimension(20, 28));
        spinnerStartingEquity.setName(""); // NOI18N
        spinnerStartingEquity.setPreferredSize(new java.awt.Dimension(20, 28));
        // Set before the change listener is attached, so this value does not trigger a recompute.
        spinnerStartingEquity.setValue(100000);
        spinnerStartingEquity.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerStartingEquityStateChanged(evt);
            }
        });
        panelResults.add(spinnerStartingEquity);

        // The entries are the PositionSizingType constants, so the first one, Shares, is selected
        // at start.
        comboBoxPositionSize.setModel(new javax.swing.DefaultComboBoxModel<>(PositionSizingType.values()));
        comboBoxPositionSize.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        comboBoxPositionSize.setMinimumSize(new java.awt.Dimension(0, 0));
        comboBoxPositionSize.setPreferredSize(new java.awt.Dimension(10, 10));
        comboBoxPositionSize.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxPositionSizeItemStateChanged(evt);
            }
        });
        panelResults.add(comboBoxPositionSize);

        // A minimum of 1 keeps the position size positive, which both sizing modes rely on.
        spinnerPositionSize.setModel(new javax.swing.SpinnerNumberModel(100, 1, null, 1));
        spinnerPositionSize.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        spinnerPositionSize.setMinimumSize(new java.awt.Dimension(20, 28));
        spinnerPositionSize.setPreferredSize(new java.awt.Dimension(20, 28));
        spinnerPositionSize.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerPositionSizeStateChanged(evt);
            }
        });
        panelResults.add(spinnerPositionSize);

        labelCommissionHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelCommissionHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelCommissionHeading.setText("Commission");
        labelCommissionHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelCommissionHeading);

        // Default round-trip commission of 7.99, never below zero, stepping by 1.0.
        spinnerCommission.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(7.99d), Double.valueOf(0.0d), null, Double.valueOf(1.0d)));
        spinnerCommission.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        spinnerCommission.setMinimumSize(new java.awt.Dimension(20, 28));
        spinnerCommission.setPreferredSize(new java.awt.Dimension(20, 28));
        spinnerCommission.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerCommissionStateChanged(evt);
            }
        });
        panelResults.add(spinnerCommission);

        labelSlippageHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSlippageHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelSlippageHeading.setText("Slippage");
        labelSlippageHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelSlippageHeading);

        // Slippage per share, default 0.10, stepping by one cent, and never negative.
        spinnerSlippage.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.1d), Double.valueOf(0.0d), null, Double.valueOf(0.01d)));
        spinnerSlippage.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        spinnerSlippage.setMinimumSize(new java.awt.Dimension(20, 28));
        spinnerSlippage.setPreferredSize(new java.awt.Dimension(20, 28));
        spinnerSlippage.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerSlippageStateChanged(evt);
            }
        });
        panelResults.add(spinnerSlippage);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Adds 50 pixels of width to the summary grid beyond its preferred size.
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        panelMainTab.add(panelResults, gridBagConstraints);

        panelCalendarTitle.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        panelMainTab.add(panelCalendarTitle, gridBagConstraints);

        panelCalendar.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.ipady = 50;
        panelMainTab.add(panelCalendar, gridBagConstraints);

        panelSummary.setLayout(new java.awt.GridLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        panelMainTab.add(panelSummary, gridBagConstraints);

        panelEquityCurve.setBorder(null);
        panelEquityCurve.setLayout(new java.awt.BorderLayout());
        tabbedPaneChart.addTab("Equity Curve", panelEquityCurve);

        // Two rows: profit per day above trades per day, matching the two charts drawDailyChart
        // adds.
        panelDailyChart.setLayout(new java.awt.GridLayout(2, 1));
        tabbedPaneChart.addTab("Daily", panelDailyChart);

        panelDrawdown.setLayout(new java.awt.BorderLayout());
        tabbedPaneChart.addTab("Drawdown", panelDrawdown);

        panelBuyingPower.setLayout(new java.awt.BorderLayout());
        tabbedPaneChart.addTab("Buying Power", panelBuyingPower);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, making the chart
        // tabs the last cell of their row and column. Weights of 1 give them all the extra space.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelMainTab.add(tabbedPaneChart, gridBagConstraints);

        // The Results tab holds the summary grid, calendar and charts, and comes first in the tab
        // order.
        tabbedPaneMain.addTab("Results", panelMainTab);

        panelLargeCalendar.setLayout(new java.awt.BorderLayout());
        tabbedPaneMain.addTab("Calendar", panelLargeCalendar);

        panelOptimization.setLayout(new java.awt.BorderLayout());

        panelPrice.setLayout(new java.awt.GridBagLayout());

        panelPriceVariables.setLayout(new java.awt.GridBagLayout());

        labelPriceInterval.setText("Price Interval");
        labelPriceInterval.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelPriceVariables.add(labelPriceInterval, gridBagConstraints);

        // A minimum of 0.01 keeps the price interval positive, since getPerformanceResults divides
        // by it.
        spinnerPriceInterval.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.01d), Double.valueOf(0.01d), null, Double.valueOf(0.01d)));
        spinnerPriceInterval.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerPriceIntervalStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelPriceVariables.add(spinnerPriceInterval, gridBagConstraints);

        labelHavingAtLeast.setText("Having at least");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelPriceVariables.add(labelHavingAtLeast, gridBagConstraints);

        // A minimum of 1 means every group needs at least one trade to be listed.
        spinnerPriceHavingAtLeast.setModel(new javax.swing.SpinnerNumberModel(1, 1, null, 1));
        spinnerPriceHavingAtLeast.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerPriceHavingAtLeastStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        panelPriceVariables.add(spinnerPriceHavingAtLeast, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panelPrice.add(panelPriceVariables, gridBagConstraints);

        panelPricePerfChooser.setLayout(new java.awt.BorderLayout());

        // Every metric combo is filled with all PerformanceMetric constants, in declaration order.
        comboBoxPriceMetric.setModel(new javax.swing.DefaultComboBoxModel(PerformanceMetric.values()));
        comboBoxPriceMetric.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxPriceMetricItemStateChanged(evt);
            }
        });
        panelPricePerfChooser.add(comboBoxPriceMetric, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelPrice.add(panelPricePerfChooser, gridBagConstraints);

        panelPriceTable.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The table gets a small share of extra width and the chart beside it gets the rest.
        gridBagConstraints.weightx = 0.1;
        panelPrice.add(panelPriceTable, gridBagConstraints);

        panelPriceGraphs.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelPrice.add(panelPriceGraphs, gridBagConstraints);

        tabbedPaneOptimization.addTab("Price", panelPrice);

        panelTimeOfDay.setLayout(new java.awt.GridBagLayout());

        panelTODVariables.setMinimumSize(new java.awt.Dimension(153, 56));
        panelTODVariables.setPreferredSize(new java.awt.Dimension(153, 56));
        panelTODVariables.setLayout(new java.awt.GridBagLayout());

        labelTODInterval.setText("Minute Interval");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelTODVariables.add(labelTODInterval, gridBagConstraints);

        // No model is set, so this spinner uses JSpinner's default SpinnerNumberModel: integer
        // values starting at 0 with no bounds.
        spinnerTODInterval.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerTODIntervalStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelTODVariables.add(spinnerTODInterval, gridBagConstraints);

        labelTODHavingAtLeast.setText("Having at Least");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelTODVariables.add(labelTODHavingAtLeast, gridBagConstraints);

        // This spinner also uses the default integer model. getHavingAtLeast casts its value to
        // Integer.
        spinnerTODHavingAtLeast.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerTODHavingAtLeastStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        panelTODVariables.add(spinnerTODHavingAtLeast, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panelTimeOfDay.add(panelTODVariables, gridBagConstraints);

        panelTODPerfChooser.setLayout(new java.awt.BorderLayout());

        comboBoxTODMetric.setModel(new javax.swing.DefaultComboBoxModel(PerformanceMetric.values()));
        comboBoxTODMetric.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxTODMetricItemStateChanged(evt);
            }
        });
        panelTODPerfChooser.add(comboBoxTODMetric, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelTimeOfDay.add(panelTODPerfChooser, gridBagConstraints);

        panelTODTable.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        panelTimeOfDay.add(panelTODTable, gridBagConstraints);

        panelTODGraphs.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelTimeOfDay.add(panelTODGraphs, gridBagConstraints);

        tabbedPaneOptimization.addTab("Time of Day", panelTimeOfDay);

        panelSymbol.setLayout(new java.awt.GridBagLayout());

        panelSymbolVariables.setLayout(new java.awt.GridBagLayout());

        labelSymbolShowTop.setText("Show Top");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelSymbolVariables.add(labelSymbolShowTop, gridBagConstraints);

        // Show Top allows 1 to 100 symbols, with a default of 10.
        spinnerSymbolShowTop.setModel(new javax.swing.SpinnerNumberModel(10, 1, 100, 1));
        spinnerSymbolShowTop.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerSymbolShowTopStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelSymbolVariables.add(spinnerSymbolShowTop, gridBagConstraints);

        labelSymbolHavingAtLeast.setText("Having at Least");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelSymbolVariables.add(labelSymbolHavingAtLeast, gridBagConstraints);

        // A minimum of 1, like the other Having at Least spinners that have an explicit model.
        spinnerSymbolHavingAtLeast.setModel(new javax.swing.SpinnerNumberModel(1, 1, null, 1));
        spinnerSymbolHavingAtLeast.setMinimumSize(new java.awt.Dimension(61, 28));
        spinnerSymbolHavingAtLeast.setName(""); // NOI18N
        spinnerSymbolHavingAtLeast.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerSymbolHavingAtLeastStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelSymbolVariables.add(spinnerSymbolHavingAtLeast, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panelSymbol.add(panelSymbolVariables, gridBagConstraints);

        panelSymbolPerfChooser.setLayout(new java.awt.BorderLayout());

        comboBoxSymbolMetric.setModel(new javax.swing.DefaultComboBoxModel(PerformanceMetric.values()));
        comboBoxSymbolMetric.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxSymbolMetricItemStateChanged(evt);
            }
        });
        panelSymbolPerfChooser.add(comboBoxSymbolMetric, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelSymbol.add(panelSymbolPerfChooser, gridBagConstraints);

        panelSymbolTable.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        panelSymbol.add(panelSymbolTable, gridBagConstraints);

        panelSymbolGraphs.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelSymbol.add(panelSymbolGraphs, gridBagConstraints);

        tabbedPaneOptimization.addTab("By Symbol", panelSymbol);

        panelOther.setLayout(new java.awt.GridBagLayout());

        panelOtherVariables.setPreferredSize(new java.awt.Dimension(300, 82));
        panelOtherVariables.setLayout(new java.awt.GridBagLayout());

        labelOtherHavingAtLeast.setText("Having at least");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelOtherVariables.add(labelOtherHavingAtLeast, gridBagConstraints);

        // The other-column interval allows 0.0, unlike the price interval's minimum of 0.01.
        spinnerOtherInterval.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.01d), Double.valueOf(0.0d), null, Double.valueOf(0.01d)));
        spinnerOtherInterval.setPreferredSize(new java.awt.Dimension(200, 28));
        spinnerOtherInterval.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerOtherIntervalStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelOtherVariables.add(spinnerOtherInterval, gridBagConstraints);

        labelOtherInterval.setText("Interval");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelOtherVariables.add(labelOtherInterval, gridBagConstraints);

        // The minimum trades per group for added columns is 1 by default, with no upper bound.
        spinnerOtherHavingAtLeast.setModel(new javax.swing.SpinnerNumberModel(1, 1, null, 1));
        spinnerOtherHavingAtLeast.setPreferredSize(new java.awt.Dimension(60, 28));
        spinnerOtherHavingAtLeast.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerOtherHavingAtLeastStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelOtherVariables.add(spinnerOtherHavingAtLeast, gridBagConstraints);

        labelOtherColumn.setText("Column");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelOtherVariables.add(labelOtherColumn, gridBagConstraints);

        // Choosing a column redraws only after results are shown, and it recomputes the interval
        // for that column.
        comboBoxChooseColumn.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxChooseColumnItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelOtherVariables.add(comboBoxChooseColumn, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panelOther.add(panelOtherVariables, gridBagConstraints);

        panelOtherPerfChooser.setLayout(new java.awt.BorderLayout());

        comboBoxOtherMetric.setModel(new javax.swing.DefaultComboBoxModel(PerformanceMetric.values()));
        comboBoxOtherMetric.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxOtherMetricItemStateChanged(evt);
            }
        });
        panelOtherPerfChooser.add(comboBoxOtherMetric, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelOther.add(panelOtherPerfChooser, gridBagConstraints);

        panelOtherTable.setPreferredSize(new java.awt.Dimension(200, 200));
        panelOtherTable.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 0.1;
        panelOther.add(panelOtherTable, gridBagConstraints);

        panelOtherGraphs.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelOther.add(panelOtherGraphs, gridBagConstraints);

        // The Other Filters tab is filled only when the CSV has added columns.
        tabbedPaneOptimization.addTab("Other Filters", panelOther);

        panelOptimization.add(tabbedPaneOptimization, java.awt.BorderLayout.CENTER);

        tabbedPaneMain.addTab("Optimization", panelOptimization);

        panelSettings.setLayout(new java.awt.GridBagLayout());

        labelSettingTimeRange.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingTimeRange.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelSettingTimeRange.setText("Initiate Trades Between:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingTimeRange, gridBagConstraints);

        labelSettingTimeRangeValue.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelSettingTimeRangeValue.setText("time here");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingTimeRangeValue, gridBagConstraints);

        labelSettingTimedExit.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingTimedExit.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelSettingTimedExit.setText("Timed Exit:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingTimedExit, gridBagConstraints);

        labelSettingTimedExitValue.setText("exit here");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingTimedExitValue, gridBagConstraints);

        labelSettingStopExit.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingStopExit.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelSettingStopExit.setText("Stop Exit:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingStopExit, gridBagConstraints);

        labelSettingStopExitValue.setText("stop exit");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingStopExitValue, gridBagConstraints);

        labelSettingProfitTarget.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingProfitTarget.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelSettingProfitTarget.setText("Profit Target Exit:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingProfitTarget, gridBagConstraints);

        labelSettingProfitTargetValue.setText("profit target exit");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingProfitTargetValue, gridBagConstraints);

        labelSettingAdvancedExits.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingAdvancedExits.setText("Advanced Exits:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingAdvancedExits, gridBagConstraints);

        labelSettingAdvancedExitsValue.setText("advanced exits");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingAdvancedExitsValue, gridBagConstraints);

        labelSettingTestDays.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingTestDays.setText("Test Days:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingTestDays, gridBagConstraints);

        labelSettingTestDaysValue.setText("teset days");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingTestDaysValue, gridBagConstraints);

        labelSettingCollaborate.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelSettingCollaborate.setText("Collaborate:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(labelSettingCollaborate, gridBagConstraints);

        buttonCollaborate.setText("Collaborate");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSettings.add(buttonCollaborate, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.weighty = 1.0;
        panelSettings.add(labelSettingBottom, gridBagConstraints);

        tabbedPaneMain.addTab("Settings", panelSettings);

        // The tabs take row 1 and all spare space, between the icon row above and the buttons
        // below.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelMain.add(tabbedPaneMain, gridBagConstraints);

        // Alert and filter icons from onLoaded flow left to right in row 0, above the tabs.
        jPanelIcons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanelMain.add(jPanelIcons, gridBagConstraints);

        jPanelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        buttonRunAgain.setText("Run Again");
        buttonRunAgain.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        buttonRunAgain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonRunAgainActionPerformed(evt);
            }
        });
        jPanelButtons.add(buttonRunAgain);

        buttonSaveResults.setText("Save Detailed Results");
        buttonSaveResults.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSaveResultsActionPerformed(evt);
            }
        });
        jPanelButtons.add(buttonSaveResults);

        buttonLoadResults.setText("Load Results");
        buttonLoadResults.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonLoadResultsActionPerformed(evt);
            }
        });
        jPanelButtons.add(buttonLoadResults);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(cancelButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanelMain.add(jPanelButtons, gridBagConstraints);

        // jPanelMain sits at PAGE_START. The constructor that starts a run removes it until SetCSV
        // adds it back.
        getContentPane().add(jPanelMain, java.awt.BorderLayout.PAGE_START);

        // pack sizes the dialog to the form's preferred size before any results exist.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancel closes the same way as Escape and the window's close box.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        doClose(RET_CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog

    /**
     * A starting-equity change rebuilds only the equity charts and return labels. The grouped
     * tables are left as they are.
     */
    private void spinnerStartingEquityStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerStartingEquityStateChanged
        if (resultsDisplayed) {
            computeEquityCurve();
        }
    }//GEN-LAST:event_spinnerStartingEquityStateChanged

    private void comboBoxPositionSizeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboBoxPositionSizeItemStateChanged
        // Only the SELECTED half of a selection change triggers a recompute, so one change
        // recomputes once.
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            if (resultsDisplayed) {
                computeEquityCurve();
            }
        }
    }//GEN-LAST:event_comboBoxPositionSizeItemStateChanged

    private void spinnerPositionSizeStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerPositionSizeStateChanged
        if (resultsDisplayed) {
            computeEquityCurve();
        }
    }//GEN-LAST:event_spinnerPositionSizeStateChanged

    private void spinnerCommissionStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerCommissionStateChanged
        if (resultsDisplayed) {
            computeEquityCurve();
        }
    }//GEN-LAST:event_spinnerCommissionStateChanged

    private void spinnerSlippageStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerSlippageStateChanged
        if (resultsDisplayed) {
            computeEquityCurve();
        }
    }//GEN-LAST:event_spinnerSlippageStateChanged

    /**
     * false keeps the interval the user just entered instead of recomputing it from the data.
     */
    private void spinnerPriceIntervalStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerPriceIntervalStateChanged
        if (resultsDisplayed) {
            generatePricePerformance(false);
        }
    }//GEN-LAST:event_spinnerPriceIntervalStateChanged

    private void spinnerPriceHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerPriceHavingAtLeastStateChanged
        if (resultsDisplayed) {
            generatePricePerformance(false);
        }
    }//GEN-LAST:event_spinnerPriceHavingAtLeastStateChanged

    /**
     * Changing the metric keeps the user's interval and only changes what the bars show.
     */
    private void comboBoxPriceMetricItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboBoxPriceMetricItemStateChanged
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            if (resultsDisplayed) {
                generatePricePerformance(false);
            }
        }
    }//GEN-LAST:event_comboBoxPriceMetricItemStateChanged

    private void spinnerTODIntervalStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerTODIntervalStateChanged
        if (resultsDisplayed) {
            generateTODPerformance();
        }
    }//GEN-LAST:event_spinnerTODIntervalStateChanged

    private void spinnerTODHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerTODHavingAtLeastStateChanged
        if (resultsDisplayed) {
            generateTODPerformance();
        }
    }//GEN-LAST:event_spinnerTODHavingAtLeastStateChanged

    private void comboBoxTODMetricItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboBoxTODMetricItemStateChanged
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            if (resultsDisplayed) {
                generateTODPerformance();
            }
        }
    }//GEN-LAST:event_comboBoxTODMetricItemStateChanged

    private void spinnerSymbolShowTopStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerSymbolShowTopStateChanged
        if (resultsDisplayed) {
            generateSymbolPerformance();
        }
    }//GEN-LAST:event_spinnerSymbolShowTopStateChanged

    private void spinnerSymbolHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerSymbolHavingAtLeastStateChanged
        if (resultsDisplayed) {
            generateSymbolPerformance();
        }
    }//GEN-LAST:event_spinnerSymbolHavingAtLeastStateChanged

    private void comboBoxSymbolMetricItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboBoxSymbolMetricItemStateChanged
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            if (resultsDisplayed) {
                generateSymbolPerformance();
            }
        }
    }//GEN-LAST:event_comboBoxSymbolMetricItemStateChanged

    private void spinnerOtherIntervalStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerOtherIntervalStateChanged
        if (resultsDisplayed) {
            generateOtherColumnPerformance(false);
        }
    }//GEN-LAST:event_spinnerOtherIntervalStateChanged

    private void spinnerOtherHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinnerOtherHavingAtLeastStateChanged
        if (resultsDisplayed) {
            generateOtherColumnPerformance(false);
        }
    }//GEN-LAST:event_spinnerOtherHavingAtLeastStateChanged

    private void comboBoxChooseColumnItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboBoxChooseColumnItemStateChanged
        // Only the SELECTED event redraws, and only after results are shown, so filling the
        // chooser during a compute draws nothing.
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            if (resultsDisplayed) {
                generateOtherColumnPerformance(true);
            }
        }
    }//GEN-LAST:event_comboBoxChooseColumnItemStateChanged

    private void comboBoxOtherMetricItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboBoxOtherMetricItemStateChanged
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            if (resultsDisplayed) {
                // Changing the metric here also recomputes the interval from the data, unlike the
                // price and time-of-day metric combos.
                generateOtherColumnPerformance(true);
            }
        }
    }//GEN-LAST:event_comboBoxOtherMetricItemStateChanged

    private void buttonRunAgainActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonRunAgainActionPerformed
        // Opens the config dialog modally, seeded with this run's entry condition. A new results
        // dialog opens only when the config dialog returns status 1 with a request, and this
        // dialog stays open.
        JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
        OddsMakerConfig oddsMakerConfig = new OddsMakerConfig(topFrame, true, connectionMaster, this.request.getEntryCondition());
        oddsMakerConfig.setVisible(true);
        // run again only if the config dialog was confirmed
        if (oddsMakerConfig.getReturnStatus() == 1 && null != oddsMakerConfig.getOddsMakerRequest()) {
            //run oddsmaker
            OddsMakerManager.OddsMakerRequest request = oddsMakerConfig.getOddsMakerRequest();
            String windowName = "";
            try {
                // The window name is looked up for the new dialog's constructor. On an encoding
                // error it stays empty and the error is logged.
                windowName = Environment.getInstance().getWindowName(request.getEntryCondition());
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The new dialog is non-modal and starts its own run from its constructor.
            OddsMakerResultsDialog oddsMakerResults = new OddsMakerResultsDialog(topFrame, false, request, connectionMaster, oddsMakerConfig, windowName);
            oddsMakerResults.setVisible(true);
        }
    }//GEN-LAST:event_buttonRunAgainActionPerformed

    /**
     * Writes the raw CSV text, exactly as received or loaded, to the chosen file, replacing any
     * existing contents. Errors are only logged.
     */
    private void buttonSaveResultsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonSaveResultsActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        // Nothing is written unless the user approves the save dialog.
        int resultCode = fileChooser.showSaveDialog(this);
        BufferedWriter out;
        if (resultCode == JFileChooser.APPROVE_OPTION) {
            File chosenFile = fileChooser.getSelectedFile();
            try {
                out = new BufferedWriter(new FileWriter(chosenFile));
                try {
                    out.write(csv);
                    out.flush();
                } finally {
                    // close runs in the finally block, so the file is closed even when the write
                    // fails.
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_buttonSaveResultsActionPerformed

    /**
     * Reads the chosen file line by line, joins the lines with the platform separator, and
     * recomputes every view from the text.
     */
    private void buttonLoadResultsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonLoadResultsActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        int resultCode = fileChooser.showOpenDialog(this);
        if (resultCode == JFileChooser.APPROVE_OPTION) {
            BufferedReader br = null;
            try {
                File chosenFile = fileChooser.getSelectedFile();
                // Cleared before reading, so even a read that fails leaves the next compute set up
                // for file results.
                resultsFromServer = false;
                br = new BufferedReader(new FileReader(chosenFile.getAbsoluteFile()));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    // readLine removes line endings, so one separator is added back after every
                    // line, including the last.
                    sb.append(System.getProperty("line.separator"));
                    line = br.readLine();
                }
                SetCSV(sb.toString());
            } catch (FileNotFoundException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // br stays null if opening the file failed, and then there is nothing to close.
                if (null != br) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }//GEN-LAST:event_buttonLoadResultsActionPerformed

    /**
     * Records the status before hiding and disposing, so getReturnStatus returns it afterwards.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Uses Nimbus when it is installed. Otherwise the default look and feel stays, and
            // failures while setting it are logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(OddsMakerResultsDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(OddsMakerResultsDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(OddsMakerResultsDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(OddsMakerResultsDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Built with the short constructor, so it shows the empty form with no run or
                // data.
                OddsMakerResultsDialog dialog = new OddsMakerResultsDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing this demo dialog ends the whole JVM.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonCollaborate;
    private javax.swing.JButton buttonLoadResults;
    private javax.swing.JButton buttonRunAgain;
    private javax.swing.JButton buttonSaveResults;
    private javax.swing.JButton cancelButton;
    /**
     * A raw JComboBox that holds the ChooserItem entries added by bindOtherCombobox.
     */
    private javax.swing.JComboBox comboBoxChooseColumn;
    private javax.swing.JComboBox<PositionSizingType> comboBoxPositionSize;
    private javax.swing.JComboBox<PerformanceMetric> comboBoxOtherMetric;
    private javax.swing.JComboBox<PerformanceMetric> comboBoxPriceMetric;
    private javax.swing.JComboBox<PerformanceMetric> comboBoxSymbolMetric;
    private javax.swing.JComboBox<PerformanceMetric> comboBoxTODMetric;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelIcons;
    private javax.swing.JPanel jPanelMain;
    private javax.swing.JLabel labelAnnualReturn;
    private javax.swing.JLabel labelAnnualReturnHeading;
    private com.meldevik.gui.oddsmaker.CustomJLabel labelAvgWinnerLoser;
    private javax.swing.JLabel labelAvgWinnerLoserHeading;
    private javax.swing.JLabel labelBuyingPower;
    private javax.swing.JLabel labelBuyingPowerHeading;
    private javax.swing.JLabel labelCommissionHeading;
    private javax.swing.JLabel labelHavingAtLeast;
    private javax.swing.JLabel labelOtherColumn;
    private javax.swing.JLabel labelOtherHavingAtLeast;
    private javax.swing.JLabel labelOtherInterval;
    private javax.swing.JLabel labelPriceInterval;
    private com.meldevik.gui.oddsmaker.CustomJLabel labelProfitFactor;
    private javax.swing.JLabel labelProfitFactorHeading;
    private javax.swing.JLabel labelSettingAdvancedExits;
    private javax.swing.JLabel labelSettingAdvancedExitsValue;
    private javax.swing.JLabel labelSettingBottom;
    private javax.swing.JLabel labelSettingCollaborate;
    private javax.swing.JLabel labelSettingProfitTarget;
    private javax.swing.JLabel labelSettingProfitTargetValue;
    private javax.swing.JLabel labelSettingStopExit;
    private javax.swing.JLabel labelSettingStopExitValue;
    private javax.swing.JLabel labelSettingTestDays;
    private javax.swing.JLabel labelSettingTestDaysValue;
    private javax.swing.JLabel labelSettingTimeRange;
    private javax.swing.JLabel labelSettingTimeRangeValue;
    private javax.swing.JLabel labelSettingTimedExit;
    private javax.swing.JLabel labelSettingTimedExitValue;
    private javax.swing.JLabel labelSlippageHeading;
    private javax.swing.JLabel labelStartingEquityHeading;
    private javax.swing.JLabel labelStrategyReturn;
    private javax.swing.JLabel labelStrategyReturnHeading;
    private javax.swing.JLabel labelSymbolHavingAtLeast;
    private javax.swing.JLabel labelSymbolShowTop;
    private javax.swing.JLabel labelTODHavingAtLeast;
    private javax.swing.JLabel labelTODInterval;
    private com.meldevik.gui.oddsmaker.CustomJLabel labelTotalTrades;
    private javax.swing.JLabel labelTotalTradesHeading;
    private com.meldevik.gui.oddsmaker.CustomJLabel labelWinRate;
    private javax.swing.JLabel labelWinRateHeading;
    private javax.swing.JPanel panelBuyingPower;
    private javax.swing.JPanel panelCalendar;
    private javax.swing.JPanel panelCalendarTitle;
    private javax.swing.JPanel panelDailyChart;
    private javax.swing.JPanel panelDrawdown;
    private javax.swing.JPanel panelEquityCurve;
    private javax.swing.JPanel panelLargeCalendar;
    private javax.swing.JPanel panelMainTab;
    private javax.swing.JPanel panelOptimization;
    private javax.swing.JPanel panelOther;
    private javax.swing.JPanel panelOtherGraphs;
    private javax.swing.JPanel panelOtherPerfChooser;
    private javax.swing.JPanel panelOtherTable;
    private javax.swing.JPanel panelOtherVariables;
    private javax.swing.JPanel panelPrice;
    private javax.swing.JPanel panelPriceGraphs;
    private javax.swing.JPanel panelPricePerfChooser;
    private javax.swing.JPanel panelPriceTable;
    private javax.swing.JPanel panelPriceVariables;
    private javax.swing.JPanel panelResults;
    private javax.swing.JPanel panelSettings;
    private javax.swing.JPanel panelSummary;
    private javax.swing.JPanel panelSymbol;
    private javax.swing.JPanel panelSymbolGraphs;
    private javax.swing.JPanel panelSymbolPerfChooser;
    private javax.swing.JPanel panelSymbolTable;
    private javax.swing.JPanel panelSymbolVariables;
    private javax.swing.JPanel panelTODGraphs;
    private javax.swing.JPanel panelTODPerfChooser;
    private javax.swing.JPanel panelTODTable;
    private javax.swing.JPanel panelTODVariables;
    private javax.swing.JPanel panelTimeOfDay;
    private javax.swing.JSpinner spinnerCommission;
    private javax.swing.JSpinner spinnerOtherHavingAtLeast;
    private javax.swing.JSpinner spinnerOtherInterval;
    private javax.swing.JSpinner spinnerPositionSize;
    private javax.swing.JSpinner spinnerPriceHavingAtLeast;
    private javax.swing.JSpinner spinnerPriceInterval;
    private javax.swing.JSpinner spinnerSlippage;
    private javax.swing.JSpinner spinnerStartingEquity;
    private javax.swing.JSpinner spinnerSymbolHavingAtLeast;
    private javax.swing.JSpinner spinnerSymbolShowTop;
    private javax.swing.JSpinner spinnerTODHavingAtLeast;
    private javax.swing.JSpinner spinnerTODInterval;
    private javax.swing.JTabbedPane tabbedPaneChart;
    private javax.swing.JTabbedPane tabbedPaneMain;
    private javax.swing.JTabbedPane tabbedPaneOptimization;
    // End of variables declaration//GEN-END:variables

    private int returnStatus = RET_CANCEL;
}
