/*
 * Runs an OddsMaker backtest for one request, shows its live progress, and then turns the returned
 * trade CSV into summary figures, charts, two calendars and grouped performance tables in one
 * Swing window. CSV text from oddsMakerCSV or from Load Results goes through SetCSV into
 * ComputeOddsmakerResults. That method parses each row into an OddsMakerTradeRecord in
 * tradeRecords, and every later figure, table, calendar and trade viewer reads that list. The
 * resultsDisplayed flag orders the work: while it is false, the first build picks grouping widths
 * from the data, keeps groups of any size, and the spinner and combo handlers do nothing. Once it
 * is true, each control change reruns only its own section. Alert settings and cached icons arrive
 * through callbacks that hand their work to the Swing event thread.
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
import java.awt.event.ItemEvent;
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
import java.util.AbstractMap.SimpleEntry;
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jfree.chart.ChartFactory;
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
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.Element;

/**
 * Implements five callback interfaces: calendar day events, performance-table double-clicks,
 * OddsMaker progress and CSV delivery, alert configuration loading, and image cache updates. Each
 * arrives through the interface methods below, some on the event thread and some on whatever
 * thread the caller uses.
 */
public class OddsMakerResults extends JFrame implements
        CalendarListener,
        PerformanceTableListener,
        OddsMakerManager.Callbacks,
        ConfigWindowManager.IConfigWindowManagerCallback,
        ImageCacheManager.CachedImageAvailable {

    /**
     * Trades in CSV row order, cleared and refilled by each ComputeOddsmakerResults call. The
     * summary labels, equity pass, grouping tabs, calendars and trade viewers all read this one
     * list, and computeEquityCurve writes each trade's share count back into its entries.
     */
    private List<OddsMakerTradeRecord> tradeRecords = new ArrayList<OddsMakerTradeRecord>();
    /**
     * Descriptions of the added columns, in header order. generateOtherColumnPerformance falls
     * back to the first entry when the column combo has no selection.
     */
    private List<String> addedColumns = new ArrayList<String>();
    /**
     * Maps each added column's header to its description. Its keys fill the column combo, in
     * HashMap iteration order rather than header order, and are checked when a preset report
     * column is applied.
     */
    private Map<String, String> addedColumnsForCombobox = new HashMap<String, String>();
    /**
     * Largest buying power seen in the last computeEquityCurve pass. That pass resets it to 0
     * before walking the trades, so a recompute never keeps an older maximum.
     */
    private double maxBuyingPowerRequired = 0;
    /**
     * When true, the calendars, day totals and date span use exit times instead of entry times.
     */
    private Boolean useExitDate = false;
    private final int TRADING_DAYS_IN_A_YEAR = 255;
    /**
     * Read by every control handler and by each generate method. While false, those methods push
     * their default metric into the metric combo instead of reading it, and the handlers return
     * without work.
     */
    private Boolean resultsDisplayed = false;
    /**
     * The equity chart most recently built by drawEquityCurves, replaced on every recompute.
     */
    private JFreeChart chartEquityCurve = null;

    // user selections
    private double priceInterval = 0.0;
    private Integer priceHavingAtLeast = 0;
    /**
     * Default metric for the price tab, pushed into its combo on the first build. Afterwards the
     * combo's own selection is used.
     */
    private PerformanceMetric priceMetric = PerformanceMetric.PF;

    private double timeofdayInterval = 0.0;
    private Integer timeofdayHavingAtLeast = 0;
    private PerformanceMetric timeofdayMetric = PerformanceMetric.PF;

    private double symbolTop = 0.0;
    private Integer symbolHavingAtLeast = 0;
    /**
     * The symbol tab starts on Total Gain, while the price, time-of-day and other-column tabs
     * start on profit factor.
     */
    private PerformanceMetric symbolMetric = PerformanceMetric.TotalGain;

    private double otherInterval = 0.0;
    private Integer otherHavingAtLeast = 0;
    private PerformanceMetric otherMetric = PerformanceMetric.PF;
    /**
     * A header to report on once. generateOtherColumnPerformance uses it only when it is among the
     * added headers, copies it to otherReportColumnDataSourceChangeValue and then clears it back
     * to the empty string.
     */
    private String otherReportColumn = "";
    private String otherReportColumnDataSourceChangeValue = "";

    /**
     * Candidate bucket widths, smallest first; getGroupingInterval takes the first one that gives
     * at most 12 groups. Time-of-day grouping uses this list too, with the widths read as minutes.
     */
    private double[] possiblePriceIntervals = new double[]{.1, .2, .3, .4, .5, 1, 2, 3, 5, 10, 20, 25, 30, 50,
        100, 500, 1000, 5000, 10000, 50000, 100000, 500000, 1000000, 5000000, 10000000};

    /**
     * Candidate widths in minutes for time-of-day grouping. getTODPerformance passes this list,
     * not the price list, to getGroupingInterval, so a time bucket is never narrower than 1 minute
     * or wider than 60 on the first pass.
     */
    private double[] possibleMinuteIntervals = new double[]{1, 2, 3, 5, 10, 15, 30, 60};
    private int desiredBuckets = 10;
    /**
     * The run's settings. Trade parsing reads stop and target use and direction from it, the bar
     * charts and symbol sort read percent-or-dollar success from it, the Settings tab shows it,
     * and Run Again opens its configuration dialog from its entry condition.
     */
    private OddsMakerManager.OddsMakerRequest request;
    /**
     * Both calendars are rebuilt by buildCalendar on every build. These initial instances are
     * never shown.
     */
    private CalendarPanel calendarSmall = new CalendarPanel();
    private CalendarPanel calendarLarge = new CalendarPanel();
    /**
     * Null in the file-only constructor, which never starts a run and never registers with the
     * image cache.
     */
    private ConnectionMaster connectionMaster;
    private ImageCacheManager imageCacheManager;

    /**
     * Colour scales for the summary labels, filled by initializeGradientInfos in both constructors
     * and read through GetColor when the labels are set.
     */
    GradientInfo gradientInfoPf = new GradientInfo();
    GradientInfo gradientInfoWinRate = new GradientInfo();
    GradientInfo gradientInfoAvgWinLoss = new GradientInfo();
    GradientInfo gradientInfoReturn = new GradientInfo();
    /**
     * The OddsMaker currently reporting to this window through the Callbacks methods.
     * sendOddsMakerRequest stops the previous one before replacing it.
     */
    private OddsMakerManager.OddsMaker oddsMaker;
    /**
     * The CSV text of the last build, from the server or from a file. Save Detailed Results writes
     * exactly this text back out.
     */
    private String csv = "";
    private boolean receivedCsv = false;
    /**
     * The latest progress element, handed from oddsMakerProgressXml to showOddsMakerProgress. The
     * latter takes it and sets the field back to null.
     */
    private Element progressMessage;
    /**
     * Cleared after the window is raised on the first progress message.
     */
    private boolean needToBringToFront = true;
    /**
     * Becomes false after Load Results, and the Settings tab then shows N/A.
     */
    private boolean resultsFromServer = true;
    /**
     * Parsed alert settings. Set only when onLoaded receives non-null settings, otherwise left
     * null.
     */
    private ConfigWindowManager.AlertStrategy alertStrategy;

    /**
     * The results panel stays detached until SetCSV attaches it. The image callback is registered
     * before the alert settings load, so icons that arrive later still get drawn. The request goes
     * out last, once the window is built.
     */
    public OddsMakerResults(OddsMakerManager.OddsMakerRequest request, ConnectionMaster connectionMaster, OddsMakerConfig oddsMakerConfig, String windowName) {
        this.request = request;
        this.connectionMaster = connectionMaster;
        imageCacheManager = connectionMaster.getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);

        setTitle("OddsMaker Results");
        // initComponents puts jPanelMain in the content pane. It is hidden and removed straight
        // away so that the progress panel, added by sendOddsMakerRequest, is what shows while the
        // run is going.
        initComponents();
        jPanelMain.setVisible(false);
        this.remove(jPanelMain);
        // With a BorderLayout, the calendar that buildCalendar adds without a constraint fills the
        // whole panel.
        panelCalendar.setLayout(new BorderLayout());
        initializeGradientInfos();

        ConfigWindowManager configManager = new ConfigWindowManager();
        // The loader reports back through onLoaded, which this class implements. The request's
        // entry condition selects which alert configuration is fetched.
        configManager.loadFromServer(connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, this, request.getEntryCondition());
        // Sent last, after the window and the icon loading are set up.
        sendOddsMakerRequest();
    }

    /**
     * Runs on the event thread because it adds components. Each icon label gets a name so that
     * onCachedImageAvailable can find its image later: alerts use their internal code, filters use
     * a WSF_MIN_ or WSF_MAX_ prefix. Max filters also look up their image by the min code, so the
     * prefix is the only thing that tells the two kinds apart.
     */
    @Override
    public void onLoaded(final ConfigWindowManager configManager) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // With no settings, no icons are added and alertStrategy stays null.
                if (null != configManager.getCurrentSettings()) {
                    alertStrategy = new ConfigWindowManager.AlertStrategy(configManager.getCurrentSettings());
                    for (ConfigWindowManager.Alert alert : alertStrategy.getAlerts()) {
                        JLabel picLabel = null;
                        // When the cache returns null for an image it does not hold yet, the label
                        // starts with no icon, and onCachedImageAvailable sets one when the image
                        // arrives.
                        ImageIcon image = imageCacheManager.getAlert(alert.getInternalCode());
                        picLabel = new JLabel(image);
                        String toolText = alert.getDescription();

                        // Only alerts that have a quality value get the filter part in their
                        // tooltip. The others show just their description.
                        if (alertStrategy.getAlertQualities().containsKey(alert)) {
                            String textValue = alertStrategy.getAlertQualities().get(alert);
                            // Numeric values are shown in Double form, so "5.50" reads as 5.5; any
                            // other text is kept as it is.
                            Double value = ServerFormats.tryParseDouble(textValue);
                            if (null != value) {
                                textValue = value.toString();
                            }

                            toolText = toolText + "; Filter = " + textValue + " (" + alert.getFilterDescription() + ")";
                        }

                        picLabel.setToolTipText(toolText);
                        picLabel.setName(alert.getInternalCode());
                        jPanelIcons.add(picLabel);
                    }
                    for (ConfigWindowManager.Filter minFilter : alertStrategy.getMinFilters().keySet()) {
                        JLabel picLabel = null;
                        ImageIcon image = imageCacheManager.getFilter(minFilter.getMinCode());
                        picLabel = new JLabel(image);
                        String toolText = "Min " + minFilter.getDescription();
                        // The value is read twice from the map, once as the display text and once
                        // for parsing. A non-numeric value keeps its original text in the tooltip.
                        String textValue = alertStrategy.getMinFilters().get(minFilter);
                        Double value = ServerFormats.tryParseDouble(alertStrategy.getMinFilters().get(minFilter));
                        if (null != value) {
                            textValue = value.toString();
                        }

                        // The tooltip joins prefix, description, value and units, giving text
                        // shaped like "Min description = 5.5 (units)".
                        toolText = toolText + " = " + textValue + " (" + minFilter.getUnits() + ")";
                        picLabel.setToolTipText(toolText);
                        picLabel.setName("WSF_MIN_" + minFilter.getMinCode());
                        jPanelIcons.add(picLabel);
                    }
                    for (ConfigWindowManager.Filter maxFilter : alertStrategy.getMaxFilters().keySet()) {
                        JLabel picLabel = null;
                        ImageIcon image = imageCacheManager.getFilter(maxFilter.getMinCode());
                        picLabel = new JLabel(image);
                        String toolText = "Max " + maxFilter.getDescription();
                        String textValue = alertStrategy.getMaxFilters().get(maxFilter);
                        Double value = ServerFormats.tryParseDouble(alertStrategy.getMaxFilters().get(maxFilter));
                        if (null != value) {
                            textValue = value.toString();
                        }

                        // Same tooltip shape as the min filters, with a "Max" prefix.
                        toolText = toolText + " = " + textValue + " (" + maxFilter.getUnits() + ")";
                        picLabel.setToolTipText(toolText);
                        picLabel.setName("WSF_MAX_" + maxFilter.getMinCode());
                        jPanelIcons.add(picLabel);
                    }
                }
            }
        });
    }

    /**
     * Fills in only labels that still have no icon, so nothing already drawn is replaced. Every
     * label in jPanelIcons is named by onLoaded, so getName is never null here.
     */
    @Override
    public void onCachedImageAvailable() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Component component : jPanelIcons.getComponents()) {
                    if (component instanceof JLabel) {
                        JLabel iconLabel = (JLabel) component;
                        String iconName = iconLabel.getName();
                        // The two filter prefixes are tested before the alert branch. Otherwise a
                        // filter label's name would be looked up as an alert code.
                        if (iconName.startsWith("WSF_MIN_")) {
                            // The name is the prefix plus the min code set in onLoaded, so
                            // removing the prefix text leaves that code for the filter lookup.
                            String minFilterCode = iconName.replace("WSF_MIN_", "");
                            ImageIcon image = imageCacheManager.getFilter(minFilterCode);
                            if (null != image && null == iconLabel.getIcon()) {
                                iconLabel.setIcon(image);
                            }
                        } else if (iconName.startsWith("WSF_MAX_")) {
                            // Max labels carry the min code too, so this branch looks up the same
                            // filter image as a min label with the same code.
                            String maxFilterCode = iconName.replace("WSF_MAX_", "");
                            ImageIcon image = imageCacheManager.getFilter(maxFilterCode);
                            if (null != image && null == iconLabel.getIcon()) {
                                iconLabel.setIcon(image);
                            }
                        } else {
                            // Alert labels are named by the bare internal code, so the name is
                            // passed to getAlert unchanged.
                            ImageIcon image = imageCacheManager.getAlert(iconLabel.getName());
                            if (null != image && null == iconLabel.getIcon()) {
                                iconLabel.setIcon(image);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops any run already in progress so that only one OddsMaker reports to this window. The
     * progress panel is built after start.
     */
    private void sendOddsMakerRequest() {
        if (null != oddsMaker) {
            oddsMaker.stop();
        }
        // The manager supplies an OddsMaker for this request. Callbacks are attached before start,
        // so reports sent once it starts already reach this window.
        oddsMaker = connectionMaster.getOddsMakerManager().getOddsMaker(request);
        oddsMaker.setCallbacks(this);
        oddsMaker.start();     
        // Each call adds a new progress panel to the frame. The field then refers to the newest
        // one, which SetCSV later hides and removes.
        setupProgressPanel();
    }

    /**
     * Progress widgets updated by showOddsMakerProgress. Each setupProgressPanel call replaces
     * them with fresh instances.
     */
    JProgressBar progressBar = new JProgressBar();
    JLabel progressLabel = new JLabel();
    JPanel progressPanel = new JPanel();
    JSlider progressSlider = new JSlider();
    JLabel winRateLabel = new JLabel();
    
    /**
     * Lays the progress widgets out in one GridBagLayout column, one row each: status text at row
     * 0, progress bar at row 1, win-rate slider at row 2, and win-rate text at row 3.
     */
    private void setupProgressPanel() {
        progressPanel = new JPanel();
        progressBar = new JProgressBar();
        progressBar.setSize(500, 100);
        progressBar.setForeground(Color.red);
        progressBar.setMinimum(0);
        // The bar range 0 to 100 matches the PERCENT_COMPLETE attribute it shows.
        progressBar.setMaximum(100);
        
        progressLabel = new JLabel();
        winRateLabel = new JLabel();
        progressSlider = new JSlider();
        progressSlider.setMinimum(40);
        // A new JSlider's value is 50, which sits inside this range and stays there until the
        // first progress message moves it.
        progressSlider.setMaximum(60);
        
        progressPanel.setLayout(new GridBagLayout());
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        
        GridBagConstraints progressConstraints = new GridBagConstraints();
        progressConstraints.gridx = 0;
        progressConstraints.gridy = 1;
        
        GridBagConstraints sliderConstraints = new GridBagConstraints();
        sliderConstraints.gridx = 0;
        sliderConstraints.gridy = 2;
        
        GridBagConstraints winrateConstraints = new GridBagConstraints();
        winrateConstraints.gridx = 0;
        winrateConstraints.gridy = 3;
        
        // Components are added out of visual order. The gridy values alone decide the rows.
        progressPanel.add(progressBar, progressConstraints);
        progressPanel.add(progressLabel, labelConstraints);
        progressPanel.add(progressSlider, sliderConstraints);
        progressPanel.add(winRateLabel, winrateConstraints);
        
        // Adding to a JFrame adds to its content pane. The content pane's BorderLayout puts a
        // component added without a constraint in the center.
        this.add(progressPanel);
    }

    /**
     * Builds the window without a connection and without starting a run, so results arrive only
     * through Load Results. The progress fields keep their initial empty components, which SetCSV
     * hides and removes.
     */
    public OddsMakerResults(OddsMakerManager.OddsMakerRequest request) {
        this.request = request;
        setTitle("OddsMaker Results");
        initComponents();
        panelCalendar.setLayout(new BorderLayout());
        initializeGradientInfos();
    }

    /**
     * Colour stops for the summary labels: green at good values, white at neutral, red at poor.
     * The neutral points are 1.0 for profit factor, 50 for win rate, 1.1 for average winner/loser
     * and 0 for return.
     */
    private void initializeGradientInfos() {
        gradientInfoPf.Add(5, Color.GREEN);
        // Stops are given highest value first. The values between stops are coloured by
        // GradientInfo.GetColor.
        gradientInfoPf.Add(1.0, Color.WHITE);
        gradientInfoPf.Add(0.5, Color.RED);

        gradientInfoWinRate.Add(80, Color.GREEN);
        gradientInfoWinRate.Add(50.0, Color.WHITE);
        gradientInfoWinRate.Add(30.0, Color.RED);

        gradientInfoAvgWinLoss.Add(3, Color.GREEN);
        gradientInfoAvgWinLoss.Add(1.1, Color.WHITE);
        gradientInfoAvgWinLoss.Add(0.5, Color.RED);

        gradientInfoReturn.Add(20, Color.GREEN);
        gradientInfoReturn.Add(0.0, Color.WHITE);
        gradientInfoReturn.Add(-20, Color.RED);
    }

    /**
     * Builds one trade from a header-to-value map. Returns null when Entry Price does not parse
     * as a number, and also on any other exception, such as a missing or non-numeric entry time,
     * so no partly filled record is returned. Stop and target prices are read only when the
     * request uses them. Also adds the typed Symbol, timeofday (minutes after local
     * midnight) and Price filters that the grouping tabs read.
     */
    public static OddsMakerTradeRecord getTradeFromCsvRecord(Map<String, String> record, Boolean isLong, Boolean usingStop, Boolean usingTarget) {
        OddsMakerTradeRecord tradeRecord = new OddsMakerTradeRecord();

        try {
            // Symbol may be null when the column is missing. Nothing here rejects that, so such a
            // trade is kept with a null symbol.
            tradeRecord.setSymbol(record.get("Symbol"));

            // The entry time is given in whole seconds since the epoch.
            Date entryTime = getDateFromTimeT(Long.valueOf(record.get("Entry Time (time_t)")));
            tradeRecord.setEntryTime(entryTime);
            // The exit time comes from whichever time column matches the exit reason; see
            // getExitTime.
            tradeRecord.setExitTime(getExitTime(record));

            Double entryPrice = tryParseDouble(record.get("Entry Price"));
            tradeRecord.setEntryPrice(entryPrice);

            if (null == entryPrice) {
                return null;
            }

            // A non-numeric exit price is stored as null and the trade is kept. A missing Exit
            // Price column makes tryParseDouble throw instead, and the trade is dropped.
            Double exitPrice = tryParseDouble(record.get("Exit Price"));
            tradeRecord.setExitPrice(exitPrice);

            // The direction comes from the request and is the same for every trade in a run.
            tradeRecord.setIsLong(isLong);

            // When the stop is in use, a missing Stop Loss Price column throws in tryParseDouble
            // and drops the row. When it is not in use, the column is never read. The same holds
            // for the target.
            if (usingStop) {
                Double stopPrice = tryParseDouble(record.get("Stop Loss Price"));
                tradeRecord.setStopPrice(stopPrice);
            }

            if (usingTarget) {
                Double targetPrice = tryParseDouble(record.get("Profit Target Price"));
                tradeRecord.setTargetPrice(targetPrice);
            }

            // getExitTime also reads Reason For Exit. A reason it does not recognise leaves the
            // exit time at the epoch, new Date(0).
            tradeRecord.setExitReason(record.get("Reason For Exit"));
            // Exchange and Entry Alert are optional columns and are set only when present.
            if (record.containsKey("Exchange")) {
                tradeRecord.setExchange(record.get("Exchange"));
            }

            if (record.containsKey("Entry Alert")) {
                tradeRecord.setEntryAlert(record.get("Entry Alert"));
            }

            // These typed filters come before ComputeOddsmakerResults adds every raw column under
            // its header. A CSV header named Symbol or Price is then added a second time under the
            // same name, and how addFilter treats a repeated name is up to OddsMakerTradeRecord.
            tradeRecord.addFilter("Symbol", tradeRecord.getSymbol());
            tradeRecord.addFilter("timeofday", minutesSinceMidnight(tradeRecord.getEntryTime()));
            tradeRecord.addFilter("Price", entryPrice);
        } catch (Exception e) {
            // Nothing is logged here. The caller sees only the null and drops the row.
            e.toString();
            return null;
        }

        return tradeRecord;
    }

    /**
     * Returns the minutes from local midnight to the timestamp's clock time. The timestamp is
     * moved onto today's date, so only its time of day counts: 09:45 on any day gives 585. Returns
     * null if anything throws, such as for a null timestamp.
     */
    private static Long minutesSinceMidnight(Date timestamp) {
        Long totalMinutes = null;
        try {
            Calendar now = GregorianCalendar.getInstance();

            Calendar midnight = (Calendar) now.clone();
            // Setting the date fields alone would keep the clone's current clock time, so hour,
            // minute and second are given as 0 here, and milliseconds are cleared on the next
            // line.
            midnight.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            Calendar timeStampToday = dateToCalendar(timestamp);
            // Only year, month and day are overwritten, so the timestamp's own hour, minute,
            // second and millisecond are kept on today's date.
            timeStampToday.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

            // The difference is truncated to whole minutes, so 09:45:59 also gives 585.
            totalMinutes = dateDiff(midnight.getTime(), timeStampToday.getTime(), TimeUnit.MINUTES);
        } catch (Exception e) {
            // On failure the result stays null, and that null goes into the timeofday filter.
            e.toString();
        }

        return totalMinutes;
    }

    /**
     * Builds a time on today's date by counting the given minutes forward from 12 o'clock of the
     * current AM or PM half. Seconds and milliseconds keep the values they had when the calendar
     * was created.
     */
    private static Date timeFromMinutesSinceMidnight(int minutesSinceMidnight) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // HOUR is the 12-hour field, so setting it to 0 after noon gives 12:00 PM, not midnight.
        // Adding 585 minutes then lands on 9:45 PM, which hh:mm still prints as 09:45.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.MINUTE, minutesSinceMidnight);
        return calendar.getTime();
    }

    /**
     * Returns b minus a, truncated toward zero by TimeUnit.convert, so 119,999 ms is 1 minute. The
     * result is negative when b is earlier than a.
     */
    private static Long dateDiff(Date a, Date b, TimeUnit timeUnit) {
        long diffInMillies = b.getTime() - a.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null for text that is not a number. A null string throws NullPointerException from
     * Double.valueOf, which this catch does not cover.
     */
    private static Double tryParseDouble(String s) {
        Double value = null;
        try {
            // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3" and
            // "NaN", so those parse rather than returning null.
            value = Double.valueOf(s);
        } catch (NumberFormatException e) {
        }

        return value;
    }

    /**
     * Uses the default time zone and locale, like the other date helpers here.
     */
    private static Calendar dateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Picks the time column that goes with Reason For Exit. Four reasons are recognised by exact,
     * case-sensitive text. Any other reason, or none, keeps the epoch date new Date(0).
     */
    private static Date getExitTime(Map<String, String> record) {
        Date date = new Date(0);
        String exitReason = record.get("Reason For Exit");
        try {
            // Calling equals on the constant keeps a null reason from throwing.
            if ("Stop Loss".equals(exitReason)) {
                String datetimeString = record.get("Stop Loss Time (time_t)");
                // Long.valueOf of a null or blank string throws NumberFormatException, which the
                // catch below handles, so a missing time column also keeps the epoch date.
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
     * time_t is in seconds and Date wants milliseconds. A null argument throws on unboxing; the
     * exception is caught and null is returned.
     */
    private static Date getDateFromTimeT(Long time_t) {
        Date date = null;
        try {
            // Seconds are scaled to milliseconds in long arithmetic: 1,000,000,000 seconds become
            // 1,000,000,000,000 ms.
            date = new Date(time_t * 1000L);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Swaps the progress panel for the results panel and rebuilds every tab from this text.
     * receivedCsv stops oddsMakerCSV from applying a second server CSV. Load Results calls this
     * method directly, so it can replace the results any number of times.
     */
    public void SetCSV(String csvText) throws IOException {
        csv = csvText;
        receivedCsv = true;
        progressPanel.setVisible(false);
        jPanelMain.setVisible(true);
        // Removing a component that is not attached does nothing, and adding jPanelMain moves it
        // if it is already attached, so repeated loads never stack panels.
        this.remove(progressPanel);
        // Added with no constraint, so after this the results panel sits in the content pane's
        // center, not at PAGE_START where initComponents placed it.
        this.add(jPanelMain);
        setOddsMakerResultsDefaults();
        startOddsMakerResults();
    }

    private void setOddsMakerResultsDefaults() {
    }

    private void startOddsMakerResults() {
        ComputeOddsmakerResults();
    }

    /**
     * Parses csv into tradeRecords, fills the summary labels, and then builds the equity pass, the
     * price, time-of-day, symbol and other-column tabs, and the calendars, in that order. The
     * counts and averages here use each trade's gross profitDollars, without commission or
     * slippage, while the return labels set in computeEquityCurve include both.
     */
    private void ComputeOddsmakerResults() {
        // Cleared first so the listeners fired by removeAllItems, setValue and setSelectedItem
        // during the rebuild skip their handlers. It also makes getHavingAtLeast return 1 and
        // getGroupingInterval pick its own width on this pass.
        resultsDisplayed = false;
        // All three collections are cleared so that a reload replaces the earlier results instead
        // of adding to them.
        tradeRecords.clear();
        addedColumns.clear();
        addedColumnsForCombobox.clear();
        comboBoxChooseColumn.removeAllItems();
        Boolean foundAddedColumns = false;
        String firstAddedFilter = "";
        // opencsv's CSVReader with its default settings splits on commas and honours double-quoted
        // fields, so a quoted field may contain commas.
        Reader reader = new StringReader(csv);
        au.com.bytecode.opencsv.CSVReader csvParser = new au.com.bytecode.opencsv.CSVReader(reader);
        List<String[]> lines = null;
        try {
            lines = csvParser.readAll();
        } catch (IOException e) {
            e.toString();
        }
        // The first CSV row is the header, and the values in later rows are matched to it by
        // position.
        String[] headers = lines.get(0);

        for (String header : headers) {
            // Added columns are recognised only by their header text; see isAddedColumn.
            if (isAddedColumn(header)) {
                foundAddedColumns = true;
                String description = OddsMakerUtils.getDescriptionFromHeader(header);
                // addedColumns keeps descriptions in header order, while the combo map is keyed by
                // the header itself.
                addedColumns.add(description);
                addedColumnsForCombobox.put(header, description);
                if (firstAddedFilter == "") {
                    firstAddedFilter = header;
                }
            }
        }

        // Rebinding fires item events on comboBoxChooseColumn. resultsDisplayed is false at this
        // point, so its handler does nothing.
        bindOtherCombobox();
        if (foundAddedColumns) {
        }

        int totalRecords = lines.size() - 1;

        int count = 0;
        int i = 0;
        for (String[] line : lines) {
            count++;
            // count skips the header row. i counts only the rows that became trades.
            if (count == 1) continue;

            try {
                // Stop and target count as used only when set and above 0. These flags and the
                // direction are the same for every row, though they are re-read from the request
                // on each row.
                Boolean usingStop = request.getStopLoss() != null && request.getStopLoss() > 0;
                Boolean usingTarget = request.getProfitTarget() != null && request.getProfitTarget() > 0;
                Boolean isLong = request.isSuccessDirectionUp();
                Map<String, String> record = new HashMap<String, String>();
                // Values are matched to headers by position. Fields beyond the header's length are
                // ignored, and with a repeated header name the later column's value wins in the
                // map.
                for (int j = 0; j < headers.length; j++) {
                    String key = headers[j];
                    // A row shorter than the header throws here, and the catch below drops that
                    // row.
                    String value = line[j];
                    record.put(key, value);
                }
                // A null trade, meaning no parsable entry time or price, makes addFilter throw,
                // so that row is dropped as well.
                OddsMakerTradeRecord tradeRecord = getTradeFromCsvRecord(record, isLong, usingStop, usingTarget);
                for (String header : headers) {
                    // Every CSV column is added as a filter under its header name, after the typed
                    // Symbol, timeofday and Price filters. That is what lets added columns be
                    // grouped by header.
                    tradeRecord.addFilter(header, record.get(header));
                }
                tradeRecords.add(tradeRecord);

                i++;
            } catch (Exception e) {
                // A failing row is dropped without a message, so tradeRecords can hold fewer
                // trades than the CSV has data rows.
                e.toString();
            }
        }

        // Must stay ahead of computeEquityCurve and buildCalendar, which both read the first and
        // last trade without checking.
        if (tradeRecords.size() == 0) {
            // resultsDisplayed stays false, as cleared above, so spinner and combo changes do
            // nothing until a CSV with trades is loaded. The summary labels and charts keep
            // whatever the previous build left.
            showNoTradesResult();
            return;
        }

        showResultsCompleteStatus();

        int winningTrades = getWinningTrades();
        // Break-even trades, with profit 0, count as losers here but add nothing to losing
        // dollars.
        int losingTrades = getLosingTrades();
        // At least 1 here, so the rates below never divide by zero.
        int totalTrades = tradeRecords.size();
        double winningProfit = 0.0;
        double averageWinner = 0.0;
        // Each average is taken only when its count is above 0; otherwise it stays 0.
        if (winningTrades > 0) {
            winningProfit = getWinningProfit();
            averageWinner = winningProfit / winningTrades;
        }

        double losingProfit = 0.0;
        double averageLoser = 0.0;
        // losingTrades includes break-even trades, so losing dollars are spread over them too: 500
        // lost across 4 losers and 1 break-even gives an average of -100.
        if (losingTrades > 0) {
            losingProfit = getLosingProfit();
            // losingProfit is positive, so averageLoser is negative and is displayed as "$-x".
            averageLoser = -losingProfit / losingTrades;
        }

        // Rounded to one decimal: 37 winners out of 120 is 30.833..., shown as 30.8.
        double winRate = Math.round(((double) winningTrades / totalTrades) * 100 * 10) / 10.0;
        double loseRate = 100 - winRate;
        // With no losing dollars the ratio would divide by zero. The value 3 lands the label on
        // the green stop of gradientInfoAvgWinLoss.
        double avgWinnerLoserRatio = 3;
        if (Math.abs(averageLoser) > 0) {
            avgWinnerLoserRatio = averageWinner / Math.abs(averageLoser);
        }

        // Winning dollars over losing dollars, rounded to two decimals: 1,250 over 500 gives 2.5.
        // With losingProfit at 0 the quotient is Infinity, or NaN when both are 0. Math.round
        // turns those into Long.MAX_VALUE and 0 respectively, before the /100.
        double profitFactor = Math.round(winningProfit / losingProfit * 100) / 100.0;
        // Every step from here to the end of the try is skipped if one of them throws. The profit
        // factor text is set above it and is always shown.
        labelProfitFactor.setText(String.valueOf(profitFactor));
        try {
            labelProfitFactor.setCustomBackgroundColor(gradientInfoPf.GetColor(profitFactor));
            // 120 trades at 30.8% give "120 (30.8% winners)", with "(37 of 120)" as the tooltip.
            labelTotalTrades.setText(String.valueOf(totalTrades) + " (" + String.valueOf(winRate) + "% winners)");
            labelTotalTrades.setCustomBackgroundColor(gradientInfoWinRate.GetColor(winRate));
            labelTotalTrades.setToolTipText("(" + String.valueOf(winningTrades) + " of " + String.valueOf(totalTrades) + ")");
            labelWinRate.setText(String.valueOf(winRate) + "%");
            labelWinRate.setCustomBackgroundColor(gradientInfoWinRate.GetColor(winRate));

            // Rounded to cents by Math.round: 12.3456 becomes 12.35. String.valueOf drops trailing
            // zeros, so 12.50 is shown as 12.5.
            String averageWinnerDisplay = String.valueOf(Math.round(averageWinner * 100) / 100.0);
            String averageLoserDisplay = String.valueOf(Math.round(averageLoser * 100) / 100.0);
            labelAvgWinnerLoser.setText("$" + averageWinnerDisplay + " / $" + averageLoserDisplay);
            // The colour follows the ratio of the average winner to the size of the average loser.
            // 150 against -100 gives 1.5, a little above the white stop at 1.1.
            labelAvgWinnerLoser.setCustomBackgroundColor(gradientInfoAvgWinLoss.GetColor(avgWinnerLoserRatio));
        } catch (Exception e) {
        }

        // computeEquityCurve reads the sizing, cost and starting-equity spinners. The grouping
        // tabs below do not read those spinners.
        computeEquityCurve();
        // true has no effect on this pass, since resultsDisplayed is already false. It matters
        // only when the method is called later.
        generatePricePerformance(true);
        generateTODPerformance();
        generateSymbolPerformance();

        // The Other Filters tab is filled only when the CSV contains added columns.
        if (foundAddedColumns) {
            generateOtherColumnPerformance(true);
        }

        // Built after the equity pass and the grouping tabs. It needs tradeRecords and useExitDate
        // only.
        buildCalendar();
        panelOther.validate();
        // Set only after every tab is built. From here on, spinner and combo changes rerun their
        // section using the user's values.
        resultsDisplayed = true;
        // Runs after resultsDisplayed is set. It only writes label text, the icon panel and the
        // Collaborate button, so no spinner or combo handler fires.
        populateStrategySettings();
    }

    /**
     * Hover events on a calendar day change nothing in this window.
     */
    @Override
    public void CalendarDayMouseEnter(DayOfWeekLabel label) {
        label.toString();
    }

    @Override
    public void CalendarDayMouseLeave(DayOfWeekLabel label) {
        label.toString();
    }

    /**
     * Filters the trade viewer to the clicked day, by exit date or entry date to match how the
     * calendars were filled. Errors are swallowed so the calendar's event handling is not
     * interrupted.
     */
    @Override
    public void CalendarDayMouseDoubleClicked(DayOfWeekLabel label) {
        label.toString();
        try {
            // The viewer gets the full trade list and no extra columns. It narrows to the clicked
            // day itself.
            OddsMakerTrades tradesViewer = new OddsMakerTrades(tradeRecords, new ArrayList<String>());
            if (useExitDate) {
                tradesViewer.applyCloseDateFilter(label.getDay());
            } else {
                tradesViewer.applyOpenDateFilter(label.getDay());
            }
            tradesViewer.pack();
            tradesViewer.setVisible(true);
        } catch (Throwable e) {
            e.toString();
        }
    }

    /**
     * Results loaded from a file carry no request settings. For those, every setting shows N/A and
     * Collaborate is disabled.
     */
    private void populateStrategySettings() {
        if (resultsFromServer) {
        } else {
            showLoadFromCSVStatus();
            return;
        }

        Calendar cal = Calendar.getInstance();
        // Market open and close come from Environment in local time. Only the hh:mm a text of each
        // result is shown.
        cal.setTime(Environment.getInstance().getMarketOpenLocalTime());
        // The start is minutes after the open and the end is minutes before the close. An open of
        // 09:30 with a start of 5 gives 09:35 AM; a close of 16:00 with an end of 15 gives 03:45
        // PM.
        cal.add(Calendar.MINUTE, request.getEntryTimeStart());
        Date startTime = cal.getTime();

        cal.setTime(Environment.getInstance().getMarketCloseLocalTime());
        cal.add(Calendar.MINUTE, -request.getEntryTimeEnd());
        Date endTime = cal.getTime();

        String startTimeFormatted = new SimpleDateFormat("hh:mm a").format(startTime);
        String endTimeFormatted = new SimpleDateFormat("hh:mm a").format(endTime);
        labelSettingTimeRangeValue.setText(startTimeFormatted + " - " + endTimeFormatted);

        // Timeout types other than the four handled here leave the label's previous text in place.
        if (request.getTimeoutType() == OddsMakerManager.TimeoutType.MinutesAfterEntry) {
            labelSettingTimedExitValue.setText(request.getTimeoutMinutes() + " minutes after entry");
        } else if (request.getTimeoutType() == OddsMakerManager.TimeoutType.Close) {
            // This exit is shown as a clock time: a close of 16:00 with 10 minutes before it gives
            // 03:50 PM.
            cal.setTime(Environment.getInstance().getMarketCloseLocalTime());
            cal.add(Calendar.MINUTE, -request.getBeforeCloseMinutes());

            String timeFormatted = new SimpleDateFormat("hh:mm a").format(cal.getTime());
            labelSettingTimedExitValue.setText(timeFormatted);
        } else if (request.getTimeoutType() == OddsMakerManager.TimeoutType.Open) {
            labelSettingTimedExitValue.setText("At open after " + request.getAtOpenDays() + " days");
        } else if (request.getTimeoutType() == OddsMakerManager.TimeoutType.FutureClose) {
            labelSettingTimedExitValue.setText("At close after " + request.getAtCloseDays() + " days");
        }

        // Both 0 and null read as "None". Other values are rounded to two decimals, so 1.234 shows
        // as 1.23 and 2.5 as 2.5.
        if (null != request.getStopLoss() && request.getStopLoss() != 0.0) {
            labelSettingStopExitValue.setText(String.valueOf(Math.round(request.getStopLoss() * 100) / 100.0));
        } else {
            labelSettingStopExitValue.setText("None");
        }

        if (null != request.getProfitTarget() && request.getProfitTarget() != 0.0) {
            labelSettingProfitTargetValue.setText(String.valueOf(Math.round(request.getProfitTarget() * 100) / 100.0));
        } else {
            labelSettingProfitTargetValue.setText("None");
        }

        // Exit types not listed here leave the previous text in place.
        if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.None) {
            labelSettingAdvancedExitsValue.setText("None");
        } else if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.TrailingBars) {
            // Math.round on a double gives a long, so 3.0 trailing bars shows as "3 trailing
            // bars".
            labelSettingAdvancedExitsValue.setText(Math.round(request.getExitConditionTrailingStop()) + " trailing bars");
        } else if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.TrailingPercent) {
            labelSettingAdvancedExitsValue.setText((Math.round(request.getExitConditionTrailingStop() * 100) / 100.0) + " trailing stop");
        } else if (request.getExitConditionType() == OddsMakerManager.ExitConditionType.Alert) {
            try {
                // getWindowName turns the exit alert's condition into a window name. On an
                // encoding error only the generic text is shown.
                labelSettingAdvancedExitsValue.setText("Alert exit: " + Environment.getInstance().getWindowName(request.getExitConditionAlert()));
            } catch (UnsupportedEncodingException ex) {
                labelSettingAdvancedExitsValue.setText("Alert exit.");
            }
        }

        labelSettingTestDaysValue.setText(String.valueOf(request.getDaysOfTest()));

        // Enabled only on this server-results path. showLoadFromCSVStatus disables it.
        buttonCollaborate.setEnabled(true);
    }

    /**
     * Also clears the strategy icons, which describe the server request rather than the loaded
     * file.
     */
    private void showLoadFromCSVStatus() {
        String fromCSVNotAvailableMessage = "N/A - results from CSV file";
        labelSettingAdvancedExitsValue.setText(fromCSVNotAvailableMessage);
        labelSettingTestDaysValue.setText(fromCSVNotAvailableMessage);
        labelSettingProfitTargetValue.setText(fromCSVNotAvailableMessage);
        labelSettingStopExitValue.setText(fromCSVNotAvailableMessage);
        labelSettingTimedExitValue.setText(fromCSVNotAvailableMessage);
        labelSettingTimeRangeValue.setText(fromCSVNotAvailableMessage);
        buttonCollaborate.setEnabled(false);
        jPanelIcons.removeAll();
    }

    /**
     * The title takes its dates from the first and last trade in list order. Both calendars are
     * recreated on every run, and the old ones are removed from their panels.
     */
    private void buildCalendar() {

        calendarSmall = new CalendarPanel();
        calendarSmall.addListener(this);
        calendarSmall.initialize();
        // useExitDate decides whether each calendar files a trade under its entry day or its exit
        // day.
        calendarSmall.setTrades(tradeRecords, useExitDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");

        // The title uses entry times even when useExitDate is set. The MM/dd pattern has no year,
        // so a span that crosses a year end shows the later date as the smaller number.
        OddsMakerTradeRecord firstTrade = tradeRecords.get(0);
        OddsMakerTradeRecord lastTrade = tradeRecords.get(tradeRecords.size() - 1);
        String smallCalendarTitleText = dateFormat.format(firstTrade.getEntryTime()) + " - " + dateFormat.format(lastTrade.getEntryTime());
        JLabel labelSmallCalendarTitle = new JLabel(smallCalendarTitleText);

        panelCalendarTitle.removeAll();
        panelCalendarTitle.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        panelCalendarTitle.add(labelSmallCalendarTitle);

        panelCalendar.removeAll();
        panelCalendar.add(calendarSmall);

        calendarLarge = new CalendarPanel();
        calendarLarge.setCalendarType(CalendarPanel.CalendarType.Large);
        calendarLarge.addListener(this);
        calendarLarge.initialize();
        calendarLarge.setTrades(tradeRecords, useExitDate);
        panelLargeCalendar.removeAll();
        panelLargeCalendar.add(calendarLarge);
        // The summary reads its streaks and best and worst days from the small calendar, which
        // holds the same trades as the large one.
        createDaySummary(calendarSmall);
    }

    /**
     * Lays out header/value pairs in a two-column grid. The -1 gaps overlap neighbouring cells by
     * one pixel, so adjacent borders draw as a single line. The given calendar must already hold
     * the trades.
     */
    private void createDaySummary(CalendarPanel calendar) {
        GridLayout gridLayout = new java.awt.GridLayout(0, 2, -1, -1);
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

        // Streak lengths come from the calendar's own day totals, not from getDayResults.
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

        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");
        // #,###.00 always prints two decimals and groups thousands: 1234.5 becomes 1,234.50, and
        // 0.5 prints as .50 with no leading zero.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.00");

        CustomJLabel labelBiggestWinningDayHeader = new CustomJLabel("Biggest Winning Day");
        labelBiggestWinningDayHeader.setCustomBackgroundColor(Color.GREEN);
        labelBiggestWinningDayHeader.setBorder(paddingAndLineBorder);
        panelSummary.add(labelBiggestWinningDayHeader);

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
     * Items are keyed by the header, which is also the filter name stored on each trade.
     */
    private void bindOtherCombobox() {
        comboBoxChooseColumn.removeAllItems();
        for (String column : addedColumnsForCombobox.keySet()) {
            String description = addedColumnsForCombobox.get(column);
            // All three ChooserItem arguments are the header. The description is looked up but is
            // not passed.
            comboBoxChooseColumn.addItem(new ChooserItem(column, column, column));
        }
    }

    /**
     * Passing true lets the width be picked from the data even after results are shown; the first
     * build passes true.
     */
    private void generatePricePerformance(boolean ignoreUserSetting) {
        List<PerformanceResult> performance = getPricePerformance(ignoreUserSetting);
        ArrayList<RowData> performanceRowDatas = new ArrayList<RowData>();
        // The column layout comes from the first result. Every result in one run has the same type
        // and column.
        ArrayList<ColumnInfo> columns = null;
        for (PerformanceResult result : performance) {
            if (null == columns) {
                columns = result.getColumnInfo();
            }

            RowData resultRowData = result.toRowData();
            performanceRowDatas.add(resultRowData);
        }

        // installPerformanceTable registers this window on the table, and the table is given the
        // PerformanceResult list, so a clicked group can be reported to
        // PerformanceResultDoubleClicked.
        RowDataTableModel performanceTableModel = new RowDataTableModel(columns, performanceRowDatas);
        PerformanceResultsTable performanceTable = new PerformanceResultsTable(performanceTableModel, columns);
        performanceTable.setPerformanceResults(performance);
        installPerformanceTable(performanceTable, panelPriceTable);

        PerformanceMetric metric = priceMetric;
        // On the first pass the default metric is pushed into the combo; the combo's handler stays
        // idle while resultsDisplayed is false. After that, the combo is the source of the metric.
        if (resultsDisplayed) {
            metric = (PerformanceMetric) comboBoxPriceMetric.getSelectedItem();
        } else {
            comboBoxPriceMetric.setSelectedItem(metric);
        }

        drawBarChart(performance, metric, panelPriceGraphs, false);
        panelPrice.validate();
        panelPriceGraphs.validate();
        performanceTable.validate();
    }

    /**
     * Returns the last column with a matching wire name, or null if there is none.
     */
    private ColumnInfo getColumnInfo(List<ColumnInfo> columns, String wireName) {
        ColumnInfo columnInfo = null;
        for (ColumnInfo column : columns) {
            if (column.getWireName().equals(wireName)) {
                columnInfo = column;
            }
        }
        return columnInfo;
    }

    /**
     * Same steps as generatePricePerformance, on the timeofday filter with minute widths. It takes
     * no ignore flag: the first pass picks a width from the data, and later passes use the spinner
     * as it stands.
     */
    private void generateTODPerformance() {
        List<PerformanceResult> performance = getTODPerformance();
        ArrayList<RowData> performanceRowDatas = new ArrayList<RowData>();
        ArrayList<ColumnInfo> columns = null;
        String longestMain = "";
        for (PerformanceResult result : performance) {
            if (null == columns) {
                columns = result.getColumnInfo();
            }

            RowData resultRowData = result.toRowData();
            performanceRowDatas.add(resultRowData);
            // Tracks the widest group label so that the Main column's size hint fits every row.
            if (longestMain.length() < resultRowData.getAsString("Main").length()) {
                longestMain = resultRowData.getAsString("Main");
            }
        }

        // Guarded because columns stays null when there are no groups.
        ColumnInfo mainColumn = (null == columns) ? null : getColumnInfo(columns, "Main");
        if (null != mainColumn) {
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
     * Sizes the table and its panel to the columns' preferred width plus 30 pixels. The chart
     * beside it (weightx 1.0 against 0.1) then takes the remaining width. Columns are sized again
     * after validate, once the table sits in its scroll pane.
     */
    private void installPerformanceTable(final PerformanceResultsTable table, final JPanel panel) {
        table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Each rebuild creates a new table and registers this window on it. The old table goes
        // when panel.removeAll drops its scroll pane.
        table.addListener(this);
        table.sizeColumns();
        int totalColumnWidth = table.getTotalPreferredWidth() + 30;
        // getHeight is the table's current height, which is 0 for a new table that has not been
        // laid out.
        table.setMinimumSize(new java.awt.Dimension(totalColumnWidth, table.getHeight()));
        table.setPreferredSize(new java.awt.Dimension(totalColumnWidth, table.getHeight()));
        table.setFillsViewportHeight(true);

        Dimension preferredContainerSize = new java.awt.Dimension(totalColumnWidth, table.getPreferredSize().height);
        table.setPreferredScrollableViewportSize(preferredContainerSize);
        JScrollPane scrollPane = new JScrollPane(table);

        panel.removeAll();
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setPreferredSize(preferredContainerSize);
        panel.setMinimumSize(preferredContainerSize);
        panel.validate();
        table.validate();
        table.sizeColumns();
    }

    /**
     * Same steps as the price tab, but groups by symbol. No width is involved, only the top count
     * and the minimum number of trades.
     */
    private void generateSymbolPerformance() {
        List<PerformanceResult> performance = getSymbolPerformance();
        ArrayList<RowData> performanceRowDatas = new ArrayList<RowData>();
        ArrayList<ColumnInfo> columns = null;
        for (PerformanceResult result : performance) {
            if (null == columns) {
                columns = result.getColumnInfo();
            }

            RowData resultRowData = result.toRowData();
            performanceRowDatas.add(resultRowData);
        }

        RowDataTableModel performanceTableModel = new RowDataTableModel(columns, performanceRowDatas);
        PerformanceResultsTable performanceTable = new PerformanceResultsTable(performanceTableModel, columns);
        performanceTable.setPerformanceResults(performance);
        installPerformanceTable(performanceTable, panelSymbolTable);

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
     * Column choice: a preset otherReportColumn that is still among the added headers is used once
     * and then cleared. Otherwise the combo selection is used, or the first added column when
     * nothing is selected. Any failure is swallowed, leaving the previous table and chart in
     * place.
     */
    private void generateOtherColumnPerformance(Boolean ignoreUserSpecifiedGrouping) {
        try {
            String reportColumn = "";
            if (otherReportColumn == "") {
                if (null == comboBoxChooseColumn.getSelectedItem() && addedColumns.size() > 0) {
                    reportColumn = addedColumns.get(0);
                } else {
                    // The report column is whatever text the selected item's toString returns. The
                    // trades are then grouped by the filter with that name.
                    reportColumn = comboBoxChooseColumn.getSelectedItem().toString();
                }
            } else if (addedColumnsForCombobox.containsKey(otherReportColumn)) {
                // otherReportColumnDataSourceChangeValue keeps the applied preset after
                // otherReportColumn is cleared.
                reportColumn = otherReportColumn;
                otherReportColumnDataSourceChangeValue = otherReportColumn;
                otherReportColumn = "";
            }

            if (reportColumn.equals("") || null == reportColumn) {
                return;   // no added columns
            }

            // The flag is true for column and metric changes, which pick a width from the data
            // again, and false for interval and minimum changes, which keep the spinner value.
            List<PerformanceResult> performance = getOtherColumnPerformance(reportColumn, ignoreUserSpecifiedGrouping);
            ArrayList<RowData> performanceRowDatas = new ArrayList<RowData>();
            ArrayList<ColumnInfo> columns = null;
            for (PerformanceResult result : performance) {
                if (null == columns) {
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
            e.toString();
        }
    }

    /**
     * Draws one bar per group, in the order of results. The profit factor is capped at 10 so that
     * an infinite factor (no losing dollars), or one very large group, does not flatten the other
     * bars. A branch below replaces that value for the other metrics. Gain metrics follow the
     * request: percent when isSuccessTypePercent is set, dollars otherwise.
     */
    private void drawBarChart(List<PerformanceResult> results, PerformanceMetric metric, JPanel panel, boolean displayXValues) {
        // create a dataset...
        DefaultCategoryDataset datasetPerformance = new DefaultCategoryDataset();
        for (PerformanceResult result : results) {
            // Main holds the group label, and the bar's category key is that label.
            // DefaultCategoryDataset replaces a value added again under the same row and column
            // keys, so labels must differ between groups.
            String group = (String) result.getMain();
            double profitFactorMax = 10.0;
            double value;
            if (result.getProfitFactor() == Double.POSITIVE_INFINITY) {
                value = profitFactorMax;
            } else if (null == result.getProfitFactor()) {
                value = Double.NaN;
            } else if (result.getProfitFactor() > profitFactorMax) {
                value = profitFactorMax;
            } else {
                value = result.getProfitFactor();
            }

            if (metric == PerformanceMetric.AvgGain) {
                if (request.isSuccessTypePercent()) {
                    value = result.getAvgGainPercent();
                } else {
                    value = result.getAvgGainDollars();
                }
            } else if (metric == PerformanceMetric.NumTrades) {
                value = result.getNumTrades();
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

            // One series with an empty row key, so all bars share one colour, set below.
            datasetPerformance.addValue(value, "", group);
        }
        // Legend off because there is a single unnamed series. Tooltips stay on.
        JFreeChart chartPerformance = ChartFactory.createBarChart(
                "", // chart title 
                "Group No.", // domain axis label 
                metric.toString(), // range axis label 
                datasetPerformance, // data 
                PlotOrientation.VERTICAL, // orientation 
                false, // include legend 
                true, // tooltips? 
                false // URLs? 
                );

        CategoryPlot plot = (CategoryPlot) chartPerformance.getPlot();
        BarRenderer barRenderer = (BarRenderer) plot.getRenderer();
        barRenderer.setSeriesPaint(0, Color.BLUE);

        // A new chart panel replaces the previous one on every call.
        ChartPanel chartPanel = new ChartPanel(chartPerformance);
        chartPanel.setLayout(new BorderLayout());
        chartPanel.setSize(500, 500);
        panel.removeAll();
        panel.add(chartPanel);
        panel.validate();
    }

    /**
     * Groups trades by their entry minute of day, read from the timeofday filter that
     * getTradeFromCsvRecord stores as minutes after midnight.
     */
    private List<PerformanceResult> getTODPerformance() {
        List<Double> allValues = getAllValues("timeofday");
        List<PerformanceResult> performance = new ArrayList<PerformanceResult>();
        if (allValues.size() > 0) {
            // The first pass chooses among the minute widths. Entries from minute 570 to minute
            // 960 span 390: 30 gives 13 groups, which is too many, so the last candidate, 60, is
            // used.
            double todGroupingInterval = getGroupingInterval(allValues, possibleMinuteIntervals, desiredBuckets, Double.parseDouble(spinnerTODInterval.getValue().toString()), false);
            if (timeofdayInterval != 0.0) {
                todGroupingInterval = priceInterval;
                spinnerTODInterval.setValue(todGroupingInterval);
                timeofdayInterval = 0.0;
            }

            // SpinnerNumberModel fires a change only when the new value differs from the old, so
            // writing back an unchanged width does not call generateTODPerformance again.
            spinnerTODInterval.setValue(todGroupingInterval);
            // This spinner has the default model, which starts at 0 with no bounds. A minimum of 0
            // keeps every group.
            int havingAtLeast = getHavingAtLeast((Integer) spinnerTODHavingAtLeast.getValue());
            if (priceHavingAtLeast != 0) {
                havingAtLeast = priceHavingAtLeast;
                spinnerPriceHavingAtLeast.setValue(havingAtLeast);
                priceHavingAtLeast = 0;
            }

            performance = getPerformanceResults("timeofday", todGroupingInterval, havingAtLeast, PerformanceResultType.TimeOfDay);
        }

        return performance;
    }

    /**
     * Groups trades by symbol. The trade-count check stands in for the non-empty value list that
     * the other tabs check.
     */
    private List<PerformanceResult> getSymbolPerformance() {
        List<PerformanceResult> performance = new ArrayList<PerformanceResult>();
        if (tradeRecords.size() > 0) {
            int havingAtLeast = getHavingAtLeast((Integer) spinnerSymbolHavingAtLeast.getValue());
            if (priceHavingAtLeast != 0) {
                havingAtLeast = priceHavingAtLeast;
                spinnerPriceHavingAtLeast.setValue(havingAtLeast);
                priceHavingAtLeast = 0;
            }

            // The Show Top spinner is bounded 1 to 100 and defaults to 10. Unlike the
            // having-at-least value, it is read from the spinner on the first pass too.
            int showTopSymbols = (Integer) spinnerSymbolShowTop.getValue();
            performance = getSymbolResults(showTopSymbols, havingAtLeast);
        }

        return performance;
    }

    /**
     * The width is chosen from the raw Entry Price column, while the trades are grouped by the
     * typed Price filter. Both hold the same Entry Price value.
     */
    private List<PerformanceResult> getPricePerformance(boolean ignoreUserSetting) {
        List<Double> allValues = getAllValues("Entry Price");
        List<PerformanceResult> performance = new ArrayList<PerformanceResult>();
        if (allValues.size() > 0) {
            double priceGroupingInterval = getGroupingInterval(allValues, possiblePriceIntervals, desiredBuckets, Double.parseDouble(spinnerPriceInterval.getValue().toString()), ignoreUserSetting);
            // A non-zero preset overrides the computed width once and is then cleared, so later
            // runs fall back to the spinner.
            if (priceInterval != 0.0) {
                priceGroupingInterval = priceInterval;
                spinnerPriceInterval.setValue(priceGroupingInterval);
                priceInterval = 0.0;
            }

            // An unchanged value fires no change event, so this write-back does not re-enter
            // generatePricePerformance.
            spinnerPriceInterval.setValue(priceGroupingInterval);
            int havingAtLeast = getHavingAtLeast((Integer) spinnerPriceHavingAtLeast.getValue());
            if (priceHavingAtLeast != 0) {
                havingAtLeast = priceHavingAtLeast;
                spinnerPriceHavingAtLeast.setValue(havingAtLeast);
                priceHavingAtLeast = 0;
            }

            performance = getPerformanceResults("Price", priceGroupingInterval, havingAtLeast, PerformanceResultType.Price);
        }

        return performance;
    }

    /**
     * Groups trades by the numeric value of one added column, using the price candidate widths.
     */
    private List<PerformanceResult> getOtherColumnPerformance(String column, Boolean ignoreUserSpecifiedGrouping) {
        tradeRecords.size();
        List<Double> allValues = getAllValues(column);
        List<PerformanceResult> performance = new ArrayList<PerformanceResult>();
        if (allValues.size() > 0) {
            double groupingInterval = getGroupingInterval(allValues, possiblePriceIntervals, desiredBuckets, Double.parseDouble(spinnerOtherInterval.getValue().toString()), ignoreUserSpecifiedGrouping);
            if (otherInterval != 0.0) {
                groupingInterval = otherInterval;
                spinnerOtherInterval.setValue(groupingInterval);
                otherInterval = 0.0;
            }

            spinnerOtherInterval.setValue(groupingInterval);
            if (groupingInterval != (Double) spinnerOtherInterval.getValue()) {
                spinnerOtherInterval.setValue(groupingInterval);
            }

            // This spinner's model starts at 1 with a minimum of 1.
            int havingAtLeast = getHavingAtLeast((Integer) spinnerOtherHavingAtLeast.getValue());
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
     * Builds one group per symbol, ordered by the sorter that matches the request's success type
     * (percent or dollars). Groups below havingAtLeast are skipped without being counted. So up to
     * showTop qualifying symbols are returned, numbered from 1.
     */
    private List<PerformanceResult> getSymbolResults(int showTop, int havingAtLeast) {
        List<PerformanceResult> performanceResults = new ArrayList<PerformanceResult>();
        Map<String, PerformanceResult> performanceBySymbol = new HashMap<String, PerformanceResult>();

        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            // A new result is created for every trade but is kept only when the symbol has not
            // been seen before.
            PerformanceResult result = new PerformanceResult();
            String symbol = tradeRecord.getSymbol();
            if (performanceBySymbol.containsKey(symbol)) {
                result = performanceBySymbol.get(symbol);
            } else {
                performanceBySymbol.put(symbol, result);
            }

            // Trades at or below 0 go to the losing side as their absolute value: -25 adds 25 to
            // losing dollars, and a break-even trade adds 0.
            if (tradeRecord.profitDollars() > 0) {
                result.setWinningProfit(result.getWinningProfit() + tradeRecord.profitDollars());
                result.setNumWinningTrades(result.getNumWinningTrades() + 1);
            } else {
                result.setLosingProfit(result.getLosingProfit() + Math.abs(tradeRecord.profitDollars()));
            }

            result.setNumTrades(result.getNumTrades() + 1);
            result.setMain(tradeRecord.getSymbol());
            result.setPerformanceResultType(PerformanceResultType.Symbol);
            result.setColumnName("Symbol");
            result.setTotalDollars(result.getTotalDollars() + tradeRecord.profitDollars());
            result.setTotalPercent(result.getTotalPercent() + tradeRecord.profitPercent());
        }

        List<PerformanceResult> allPerformanceResults = new ArrayList<PerformanceResult>(performanceBySymbol.values());
        // The sorter classes decide the order. This code only chooses between the percent sorter
        // and the dollar sorter.
        if (request.isSuccessTypePercent()) {
            Collections.sort(allPerformanceResults, new PerformanceResultProfitPercentSorter());
        } else {
            Collections.sort(allPerformanceResults, new PerformanceResultProfitDollarsSorter());
        }

        int i = 0;
        Integer totalRecords = tradeRecords.size();

        for (PerformanceResult result : allPerformanceResults) {
            String symbol = (String) result.getReportValue();
            // Win rate in percent: 3 winners out of 4 trades gives 75.0.
            result.setWinRate(Double.parseDouble(result.getNumWinningTrades().toString()) / result.getNumTrades() * 100);
            result.setAvgGainDollars(result.getTotalDollars() / result.getNumTrades());
            result.setAvgGainPercent(result.getTotalPercent() / result.getNumTrades());
            result.setReportValue(symbol);
            // The share of all trades: 12 out of 240 is 5.
            result.setPercentOfTotal((result.getNumTrades() / Double.parseDouble(totalRecords.toString()) * 100));

            if (result.getNumTrades() >= havingAtLeast) {
                i++;
                result.setGroupNumber(i);
                performanceResults.add(result);
            }

            // The break test comes after the add, so the loop stops as soon as showTop groups are
            // kept.
            if (i >= showTop) {
                break;
            }
        }

        return performanceResults;
    }

    /**
     * Buckets every trade by floor(value / groupingInterval) on the given filter column and totals
     * each bucket. Percent of total is taken over all trades, including those in groups that
     * havingAtLeast later drops. groupingInterval must be above 0.
     */
    private List<PerformanceResult> getPerformanceResults(String column, Double groupingInterval, int havingAtLeast, PerformanceResultType type) {
        List<PerformanceResult> performanceResults = new ArrayList<PerformanceResult>();
        // HashMap accepts a null key. That is how every trade with no value for the column ends up
        // in the single "(blanks)" group.
        Map<Double, PerformanceResult> performanceByMinValue = new HashMap<Double, PerformanceResult>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Double filterValue = tradeRecord.getFilterValueAsDouble(column);

            // null values get put in a group of their own
            Double floorOfRange = null;
            if (null != filterValue) {
                // The bucket key is the interval index, not the value itself. 12.37 with an
                // interval of 5 gives floor(2.474) = 2, the bucket from 10 up to 15. Negative
                // values floor downward, so -0.3 with an interval of 1 lands in key -1.
                floorOfRange = Math.floor(filterValue / groupingInterval);
            }

            PerformanceResult result = new PerformanceResult();
            if (performanceByMinValue.containsKey(floorOfRange)) {
                result = performanceByMinValue.get(floorOfRange);
            } else {
                performanceByMinValue.put(floorOfRange, result);
            }

            // Type and column are set again for each trade added to the group, to the same values
            // every time.
            result.setPerformanceResultType(type);
            result.setColumnName(column);


            // Same win and loss split as getSymbolResults.
            if (tradeRecord.profitDollars() > 0) {
                result.setWinningProfit(result.getWinningProfit() + tradeRecord.profitDollars());
                result.setNumWinningTrades(result.getNumWinningTrades() + 1);
            } else {
                result.setLosingProfit(result.getLosingProfit() + Math.abs(tradeRecord.profitDollars()));
            }

            result.setNumTrades(result.getNumTrades() + 1);
            if (null != filterValue) {
                // Blank trades share the null key, so they never get a numeric range label.
                result.setMain(getColumnReportLabel(column, floorOfRange, groupingInterval));
            } else {
                result.setMain("(blanks)");
            }
            result.setTotalDollars(result.getTotalDollars() + tradeRecord.profitDollars());
            result.setTotalPercent(result.getTotalPercent() + tradeRecord.profitPercent());
        }

        List<Double> allKeys = new ArrayList<Double>(performanceByMinValue.keySet());
        // Groups are numbered in ascending key order, with the blanks group last. Numbering
        // happens before the having-at-least cut, so the group numbers shown can skip.
        allKeys = sortListWithNulls(allKeys);

        int i = 0;
        Integer totalRecords = tradeRecords.size();
        for (Double minValue : allKeys) {
            i++;
            PerformanceResult result = performanceByMinValue.get(minValue);
            result.setGroupNumber(i);
            // numTrades is at least 1 in every group, since a group only exists once a trade has
            // been added to it.
            result.setWinRate(Double.parseDouble(result.getNumWinningTrades().toString()) / result.getNumTrades() * 100);
            // Averages per group: 30 dollars total over 4 trades gives 7.5.
            result.setAvgGainDollars(result.getTotalDollars() / result.getNumTrades());
            result.setAvgGainPercent(result.getTotalPercent() / result.getNumTrades());

            if (null != minValue) {
                // Key times interval gives the bucket's lower bound, so key 2 at interval 5 covers
                // 10 to 15. The blanks group keeps a null min and no max.
                // PerformanceResultDoubleClicked passes both to the trade filter as they are.
                result.setReportMin(minValue * groupingInterval);
            } else {
                result.setReportMin(minValue);
            }

            if (null != minValue) {
                result.setReportMax((minValue * groupingInterval) + groupingInterval);
            }

            // Share of all trades: 7 of 56 gives 12.5.
            result.setPercentOfTotal((result.getNumTrades() / Double.parseDouble(totalRecords.toString()) * 100));

            if (result.getNumTrades() >= havingAtLeast) {
                performanceResults.add(result);
            }
        }

        return performanceResults;
    }

    /**
     * Sorts ascending and appends the null key, if present, last. The map's keys hold at most one
     * null.
     */
    private List<Double> sortListWithNulls(List<Double> toSort) {
        List<Double> sortableList = getListWithoutNulls(toSort);
        Collections.sort(sortableList);
        if (sortableList.size() < toSort.size()) {
            sortableList.add(null);
        }
        return sortableList;
    }

    /**
     * Returns a new list without nulls, in the original order. The input list is not changed.
     */
    private List<Double> getListWithoutNulls(List<Double> theList) {
        List<Double> toReturn = new ArrayList<Double>();
        for (Double value : theList) {
            if (null != value) {
                toReturn.add(value);
            }
        }

        return toReturn;
    }

    /**
     * Only the timeofday filter gets clock-time labels. Every other column, Price included, gets a
     * numeric range.
     */
    private String getColumnReportLabel(String column, Double floorOfRange, Double groupingInterval) {
        if (column.equals("timeofday")) {
            return getTODReportLabel(floorOfRange, groupingInterval);
        }

        // The end is shown 0.01 below the next bucket's start so neighbouring labels do not share
        // a number. Widths above 10 round to whole numbers: key 3 at width 20 spans 60 to 79.99
        // and is shown as "60.0 - 80.0". Key 7 at width 0.5 is shown as "3.5 - 3.99".
        double start = floorOfRange * groupingInterval;
        double end = start + groupingInterval - 0.01;
        double roundingPower = 2.0;
        if (groupingInterval > 10) {
            roundingPower = 0.0;
        }

        // roundBy is 100 for two decimals or 1 for whole numbers. String.valueOf of the double
        // still prints a trailing ".0".
        double roundBy = Math.pow(10, roundingPower);
        String label = String.valueOf(Math.round(start * roundBy) / roundBy) + " - " + String.valueOf(Math.round(end * roundBy) / roundBy);

        return label;
    }

    private String getTODReportLabel(Double level, Double range) {
        // Level and range are in minutes since midnight, and end is the bucket's last whole
        // minute. Level 19 at range 30 spans 570 to 599, shown as 09:30 - 09:59. The pattern has
        // no AM/PM marker, so only the hh:mm part of the built time matters.
        Double start = level * range;
        Double end = start + range - 1;
        Date startTime, endTime;
        // intValue truncates. That loses nothing for the whole-minute widths in
        // possibleMinuteIntervals, but a fractional width typed into the spinner loses its
        // fraction here.
        startTime = timeFromMinutesSinceMidnight(start.intValue());
        endTime = timeFromMinutesSinceMidnight(end.intValue());
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
        return (dateFormat.format(startTime) + " - " + dateFormat.format(endTime));
    }

    private List<OddsMakerTradeRecord> getValidTradeRecords(String column, Boolean onlyNulls) {
        List<OddsMakerTradeRecord> validRecords = new ArrayList<OddsMakerTradeRecord>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Double filterValue = tradeRecord.getFilterValueAsDouble(column);
            if (null != filterValue && !onlyNulls) {
                validRecords.add(tradeRecord);
                continue;
            }

            if (null != filterValue && onlyNulls) {
                validRecords.add(tradeRecord);
            }
        }

        return validRecords;
    }

    /**
     * Before results are shown the minimum is 1, so the first pass keeps every group whatever the
     * spinners hold.
     */
    private int getHavingAtLeast(Integer userSpecified) {
        Integer value = 1;
        if (resultsDisplayed) {
            value = userSpecified;
        }

        return value;
    }

    /**
     * Once results are shown and the caller does not ask to ignore it, the spinner value is used
     * as is. Otherwise this walks the candidate widths, smallest first, and keeps the first one
     * that splits max minus min into at most 12 groups. Prices from 3.50 to 48.00 give a range of
     * 44.5. A width of 1 yields 44.5 groups and 3 yields 14.8, but 5 yields 8.9, so 5 is chosen.
     * If no candidate is wide enough, the last one is returned. When every value is equal the
     * range is 0 and the first candidate wins. numberList must not be empty: getMin and getMax
     * return null for it, and the subtraction would unbox null.
     */
    private double getGroupingInterval(List<Double> numberList, double[] possibleIntervals, int desiredBuckets, double userSpecified, Boolean ignoreUserSpecified) {
        if (resultsDisplayed && !ignoreUserSpecified) {
            return userSpecified;
        }

        Double minValue = getMin(numberList);
        Double maxValue = getMax(numberList);
        Double range = maxValue - minValue;
        double roundInterval = possibleIntervals[0];
        // pick the smallest interval that splits the range into at most 12 groups
        for (int i = 1; i < possibleIntervals.length; i++) {
            if (range / roundInterval <= 12) {
                break;
            } else {
                roundInterval = possibleIntervals[i];
            }
        }

        return roundInterval;
    }

    /**
     * Returns the largest value, or null for an empty list. A null element would throw on
     * unboxing; getAllValues never adds one.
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
     * Returns the smallest value, or null for an empty list. Like getMax, it expects no null
     * elements.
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
     * Collects distinct non-null values. Duplicates would not change the min or max, which is all
     * getGroupingInterval needs. The contains check makes this quadratic in the number of trades.
     */
    private List<Double> getAllValues(String column) {
        List<Double> allValues = new ArrayList<Double>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Double columnValue = tradeRecord.getFilterValueAsDouble(column);
            if (null != columnValue && !allValues.contains(columnValue)) {
                allValues.add(columnValue);
            }
        }
        return allValues;
    }

    /**
     * Rebuilds every money-based chart and both return labels from tradeRecords, using the current
     * sizing, commission, slippage and starting-equity spinners. tradeRecords must not be empty,
     * because the first and last trade are read below without a check; ComputeOddsmakerResults
     * returns early when it has no trades. This pass also stores each trade's share count, which
     * the buying-power sums read back.
     */
    private void computeEquityCurve() {
        List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurvePercent = new ArrayList<SimpleEntry<OddsMakerTradeRecord, Double>>();
        List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveGrossDollars = new ArrayList<SimpleEntry<OddsMakerTradeRecord, Double>>();
        List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommission = new ArrayList<SimpleEntry<OddsMakerTradeRecord, Double>>();
        List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommissionAndSlippage = new ArrayList<SimpleEntry<OddsMakerTradeRecord, Double>>();
        List<SimpleEntry<OddsMakerTradeRecord, Double>> drawDownCurve = new ArrayList<SimpleEntry<OddsMakerTradeRecord, Double>>();
        List<SimpleEntry<OddsMakerTradeRecord, Double>> buyingPowerCurve = new ArrayList<SimpleEntry<OddsMakerTradeRecord, Double>>();

        // The NaN starting values are replaced from the spinners before any trade is processed.
        double cumulativeGrossDollars = Double.NaN;
        double cumulativeDollarsIncCommission = Double.NaN;
        double cumulativeDollarsIncCommAndSlippage = Double.NaN;
        double cumulativePercent = 0.0;

        // The combo's model holds the PositionSizingType values, so the cast always matches.
        PositionSizingType positionSizingType = (PositionSizingType) comboBoxPositionSize.getSelectedItem();
        // Read through the text form. The position spinner has an Integer model with a minimum of
        // 1.
        int sizingValue = Integer.valueOf(spinnerPositionSize.getValue().toString());
        double roundTripCommission = Double.NaN;
        double slippagePerTrade = Double.NaN;
        double mostRecentEquityHigh = Double.NaN;
        maxBuyingPowerRequired = 0.0;
        // Both dates stay at the epoch until a trade beats the running maximum. The first trade
        // always sets the positions date, since its count of 1 exceeds the starting 0.
        Date whenMaxBuyingPower = new Date(0);
        Date whenMaxSimultaneousPositions = new Date(0);
        cumulativeGrossDollars = Double.valueOf(spinnerStartingEquity.getValue().toString());
        cumulativeDollarsIncCommission = cumulativeGrossDollars;
        cumulativeDollarsIncCommAndSlippage = cumulativeGrossDollars;
        roundTripCommission = Double.valueOf(spinnerCommission.getValue().toString());
        slippagePerTrade = Double.valueOf(spinnerSlippage.getValue().toString());
        mostRecentEquityHigh = cumulativeGrossDollars;
        int maxSimultaneousPositions = 0;

        // getSortedTradeRecords returns this same list, so both paths walk the trades in CSV row
        // order.
        List<OddsMakerTradeRecord> sortedTradeRecords = tradeRecords;
        if (useExitDate) {
            sortedTradeRecords = getSortedTradeRecords();
        }

        for (OddsMakerTradeRecord tradeRecord : sortedTradeRecords) {
            int shareSize = getShareSize(tradeRecord, positionSizingType, sizingValue);
            tradeRecord.setShares(shareSize);

            double grossProfit = tradeRecord.profitDollars();
            double profitIncComm = grossProfit - roundTripCommission;
            // Commission is charged once per round trip and slippage once per share. A 50.00 gross
            // gain on 100 shares, with 7.99 commission and 0.10 slippage, nets 50 - 7.99 - 10 =
            // 32.01.
            double profitIncCommAndSlippage = profitIncComm - (slippagePerTrade * shareSize);
            cumulativeGrossDollars += grossProfit;
            cumulativeDollarsIncCommission += profitIncComm;
            cumulativeDollarsIncCommAndSlippage += profitIncCommAndSlippage;
            // Percent gains are summed, not compounded: +2% followed by -1% gives 1%.
            cumulativePercent += tradeRecord.profitPercent();

            equityCurveGrossDollars.add(new SimpleEntry<OddsMakerTradeRecord, Double>(tradeRecord, cumulativeGrossDollars));
            equityCurveCommission.add(new SimpleEntry<OddsMakerTradeRecord, Double>(tradeRecord, cumulativeDollarsIncCommission));
            equityCurveCommissionAndSlippage.add(new SimpleEntry<OddsMakerTradeRecord, Double>(tradeRecord, cumulativeDollarsIncCommAndSlippage));
            equityCurvePercent.add(new SimpleEntry<OddsMakerTradeRecord, Double>(tradeRecord, cumulativePercent));

            // The peak tracks net equity after costs and starts at the starting equity, so
            // drawdown is 0 at every new high.
            if (cumulativeDollarsIncCommAndSlippage > mostRecentEquityHigh) {
                mostRecentEquityHigh = cumulativeDollarsIncCommAndSlippage;
            }

            // Drawdown is the percent below that peak: a peak of 110,000 with equity at 104,500
            // gives -5. A starting equity of 0, the spinner's minimum, puts 0 in the divisor here.
            double percentOffMostRecentEquityHigh = ((cumulativeDollarsIncCommAndSlippage - mostRecentEquityHigh) / mostRecentEquityHigh) * 100;
            drawDownCurve.add(new SimpleEntry<OddsMakerTradeRecord, Double>(tradeRecord, percentOffMostRecentEquityHigh));

            // Calculate buying power
            List<OddsMakerTradeRecord> simultaneousPositions = getSimultaneousPositions(tradeRecord);
            int numSimultaneousPositions = 1;
            double buyingPowerRequired = tradeRecord.getEntryPrice() * shareSize;
            if (simultaneousPositions.size() > 0) {
                // The other open positions are priced with getShares. Their sizes were stored
                // earlier in this loop, or by an earlier run for trades not yet reached.
                buyingPowerRequired = getBuyingPowerRequired(simultaneousPositions) + (tradeRecord.getEntryPrice() * shareSize);
                numSimultaneousPositions = simultaneousPositions.size() + 1;
            }

            buyingPowerCurve.add(new SimpleEntry<OddsMakerTradeRecord, Double>(tradeRecord, buyingPowerRequired));

            // Strictly greater, so ties keep the earlier trade's entry time.
            if (numSimultaneousPositions > maxSimultaneousPositions) {
                whenMaxSimultaneousPositions = tradeRecord.getEntryTime();
                maxSimultaneousPositions = numSimultaneousPositions;
            }

            // Strictly greater here too, so the first trade to reach the maximum keeps its time.
            if (buyingPowerRequired > maxBuyingPowerRequired) {
                whenMaxBuyingPower = tradeRecord.getEntryTime();
                maxBuyingPowerRequired = buyingPowerRequired;
            }
        }

        // The N/A text is shown only for an empty trade list.
        if (tradeRecords.size() > 0) {
            DecimalFormat formatter = new DecimalFormat("#,###.00");
            labelBuyingPower.setText("$" + formatter.format(maxBuyingPowerRequired));
            // The tooltip prints the raw double and the Date.toString form, not the formatted
            // values used on the label.
            labelBuyingPower.setToolTipText("<html>Maximum Buying Power Required:<br>" + String.valueOf(maxBuyingPowerRequired) + "<br>from " + String.valueOf(whenMaxBuyingPower) + "<br>Maximum Simultaneous Positions:<br>" + String.valueOf(maxSimultaneousPositions) + "<br>from " + String.valueOf(whenMaxSimultaneousPositions) + "</html>");
        } else {
            labelBuyingPower.setText("N/A");
        }

        // The span for the weekday count runs from the first row's entry time to the last row's,
        // or between their exit times when useExitDate is set.
        Date firstTradeDate = tradeRecords.get(0).getEntryTime();
        Date lastTradeDate = tradeRecords.get(tradeRecords.size() - 1).getEntryTime();
        if (useExitDate) {
            firstTradeDate = sortedTradeRecords.get(0).getExitTime();
            lastTradeDate = sortedTradeRecords.get(sortedTradeRecords.size() - 1).getExitTime();
        }

        int weekdays = 0;
        // Counts Monday-to-Friday dates only; holidays are not removed. Each step keeps the first
        // trade's time of day. So the last trade's date is counted only when that time of day
        // falls before the last trade's time.
        while (firstTradeDate.before(lastTradeDate)) {
            Calendar c = Calendar.getInstance();
            c.setTime(firstTradeDate);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                weekdays++;
            }

            c.add(Calendar.DATE, 1);
            firstTradeDate = c.getTime();
        }

        // A single trade, or a first and last at the same instant, counts 0 weekdays, and both
        // return labels then keep their previous text.
        if (weekdays > 0) {
            double startingEquity = Double.valueOf(spinnerStartingEquity.getValue().toString());
            // Starting at 50,000 and ending at 56,000 gives 0.12 here and 12.0% on the label.
            // totalEquityChangePercent below is a plain ratio (1.12), not a percent.
            double strategyReturnPercent = (cumulativeDollarsIncCommAndSlippage - startingEquity) / startingEquity;
            double totalEquityChangePercent = cumulativeDollarsIncCommAndSlippage / startingEquity;
            double strategyReturn = strategyReturnPercent * 100;
            // The label is clamped to "> 1000%" and "< -100%". NaN comes from 0/0, which happens
            // when both starting and final equity are 0.
            if (strategyReturn > 1000) {
                labelStrategyReturn.setText("> 1000%");
            } else if (strategyReturn < -100) {
                labelStrategyReturn.setText("< -100%");
            } else if (Double.isNaN(strategyReturn)) {
                labelStrategyReturn.setText("NaN");
            } else{
                double strategyReturnRounded = Math.round(strategyReturn * 10) / 10.0;
                labelStrategyReturn.setText(String.valueOf(strategyReturnRounded) + "%");
            }

            // 255 weekdays count as one year. Ending at 1.21 times the starting equity after 510
            // weekdays is 2 years, so the annual figure is 1.21^(1/2) - 1 = 10%. A ratio below 0
            // puts a negative base under a fractional power, which gives NaN.
            double years = weekdays / Double.valueOf(255);  // using 255 trading days in a year here
            // 51 weekdays are 0.2 years, so the equity ratio is raised to the 5th power: 1.02
            // becomes about 1.104, shown as 10.4%.
            double cagr = (Math.pow(totalEquityChangePercent, (1 / years)) - 1) * 100;
            // The checks run in order, so the total-return test below is reached only when the
            // annual figure lies between -1000 and 1000.
            if(cagr > 1000){
                labelAnnualReturn.setText("> 1000%");
            }else if(cagr < -1000){
                labelAnnualReturn.setText("< -1000%");
            }else if(strategyReturn < -100){
                labelAnnualReturn.setText("< -100%");
            }else if(Double.isNaN(cagr)){
                labelAnnualReturn.setText("NaN");
            }else{
                double cagrRounded = Math.round(cagr * 10) / 10.0;
                labelAnnualReturn.setText(String.valueOf(cagrRounded) + "%");
            }
        }

        // Day totals use the same entry-or-exit choice as the calendars.
        HashMap<String, DayResult> dayResults = getDayResults(tradeRecords, useExitDate);
        // The same span as the weekday count, rebuilt because that loop moved firstTradeDate
        // forward.
        firstTradeDate = sortedTradeRecords.get(0).getEntryTime();
        lastTradeDate = sortedTradeRecords.get(sortedTradeRecords.size() - 1).getEntryTime();
        if (useExitDate) {
            firstTradeDate = sortedTradeRecords.get(0).getExitTime();
            lastTradeDate = sortedTradeRecords.get(sortedTradeRecords.size() - 1).getExitTime();
        }

        List<SimpleEntry<Date, Double>> dailyProfit = new ArrayList<SimpleEntry<Date, Double>>();
        List<SimpleEntry<Date, Integer>> dailyTrades = new ArrayList<SimpleEntry<Date, Integer>>();

        // Each weekday in the span becomes one bar, with 0 for days without trades. The last day
        // is counted under the same time-of-day rule as the weekday loop above.
        while (firstTradeDate.before(lastTradeDate)) {
            Calendar c = Calendar.getInstance();
            c.setTime(firstTradeDate);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                String yyyymmdd = new SimpleDateFormat("yyyy-MM-dd").format(firstTradeDate);
                // Uses the same yyyy-MM-dd key in the same default time zone as getDayResults, so
                // every day with trades is found.
                if (dayResults.containsKey(yyyymmdd)) {
                    DayResult dayResult = dayResults.get(yyyymmdd);
                    dailyProfit.add(new SimpleEntry<Date, Double>(firstTradeDate, dayResult.Profit()));
                    dailyTrades.add(new SimpleEntry<Date, Integer>(firstTradeDate, dayResult.NumTrades));
                } else {
                    // day with no trades
                    dailyProfit.add(new SimpleEntry<Date, Double>(firstTradeDate, 0.0));
                    dailyTrades.add(new SimpleEntry<Date, Integer>(firstTradeDate, 0));
                }
            }

            c.add(Calendar.DATE, 1);
            firstTradeDate = c.getTime();
        }

        // Four charts are drawn from the lists built above. None of them depends on another.
        drawDailyChart(dailyProfit, dailyTrades);
        drawEquityCurves(equityCurveGrossDollars, equityCurveCommission, equityCurveCommissionAndSlippage);
        drawDrawdownCurve(drawDownCurve);
        drawBuyingPowerCurve(buyingPowerCurve);
    }

    /**
     * Plots buying power against the trade's position in the walk, starting at 1 for the first
     * trade.
     */
    private void drawBuyingPowerCurve(List<SimpleEntry<OddsMakerTradeRecord, Double>> buyingPowerCurve) {
        XYSeries series = new XYSeries("Buying Power");
        int tradeCount = 0;
        for (SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : buyingPowerCurve) {
            tradeCount++;
            double buyingPower = curvePoint.getValue();
            series.add((double) tradeCount, buyingPower);
        }

        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series);
        JFreeChart chartBuyingPower = ChartFactory.createXYLineChart(
                "Buying Power Required",
                "Trade",
                "Buying Power",
                dataset,
                PlotOrientation.VERTICAL,
                true,
                true,
                false);

        XYPlot plot = (XYPlot) chartBuyingPower.getPlot();
        XYItemRenderer r = plot.getRenderer();
        r.setSeriesPaint(0, Color.BLUE);

        ChartPanel chartPanel = new ChartPanel(chartBuyingPower);
        panelBuyingPower.removeAll();
        panelBuyingPower.add(chartPanel);
    }

    /**
     * Same layout as the buying-power chart, with drawdown percent on the y axis. The values are 0
     * or below while the peak is positive.
     */
    private void drawDrawdownCurve(List<SimpleEntry<OddsMakerTradeRecord, Double>> drawDownCurve) {
        XYSeries series = new XYSeries("Drawdown");
        int tradeCount = 0;
        for (SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : drawDownCurve) {
            tradeCount++;
            double drawdown = curvePoint.getValue();
            series.add((double) tradeCount, drawdown);
        }

        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series);
        JFreeChart chartDrawdown = ChartFactory.createXYLineChart(
                "Drawdown",
                "Trade",
                "Drawdown",
                dataset,
                PlotOrientation.VERTICAL,
                true,
                true,
                false);

        XYPlot plot = (XYPlot) chartDrawdown.getPlot();
        XYItemRenderer r = plot.getRenderer();
        r.setSeriesPaint(0, Color.BLUE);

        ChartPanel chartPanel = new ChartPanel(chartDrawdown);
        panelDrawdown.removeAll();
        panelDrawdown.add(chartPanel);
    }

    /**
     * Builds two bar charts for panelDailyChart's two-row grid: profit per day on top, trade count
     * below.
     */
    private void drawDailyChart(List<SimpleEntry<Date, Double>> dailyProfit, List<SimpleEntry<Date, Integer>> dailyTrades) {
        DefaultCategoryDataset datasetProfit = new DefaultCategoryDataset();
        for (SimpleEntry<Date, Double> dayProfit : dailyProfit) {
            String mmdd = new SimpleDateFormat("MM-dd").format(dayProfit.getKey());
            double profit = dayProfit.getValue();
            datasetProfit.addValue(profit, "", mmdd);
        }

        JFreeChart chartProfit = ChartFactory.createBarChart(
                "Profit per Day", // chart title 
                "Day", // domain axis label 
                "Profit", // range axis label 
                datasetProfit, // data 
                PlotOrientation.VERTICAL, // orientation 
                false, // include legend 
                true, // tooltips? 
                false // URLs? 
                );

        CategoryPlot plot = (CategoryPlot) chartProfit.getPlot();
        DailyBarRenderer barRenderer = new DailyBarRenderer(datasetProfit);
        plot.setRenderer(barRenderer);

        CategoryAxis axis = plot.getDomainAxis();
        // Labels are tilted 45 degrees so that one category per weekday stays readable.
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        ChartPanel chartPanel = new ChartPanel(chartProfit);
        // The profit chart goes in first, so the grid places it in the top row.
        panelDailyChart.removeAll();
        panelDailyChart.add(chartPanel);

        DefaultCategoryDataset datasetTrades = new DefaultCategoryDataset();
        for (SimpleEntry<Date, Integer> dayTrades : dailyTrades) {
            String mmdd = new SimpleDateFormat("MM-dd").format(dayTrades.getKey());
            int trades = dayTrades.getValue();
            datasetTrades.addValue(trades, "", mmdd);
        }

        JFreeChart chartTrades = ChartFactory.createBarChart(
                "Trades per Day", // chart title 
                "Day", // domain axis label 
                "Trades", // range axis label 
                datasetTrades, // data 
                PlotOrientation.VERTICAL, // orientation 
                false, // include legend 
                true, // tooltips? 
                false // URLs? 
                );

        plot = (CategoryPlot) chartTrades.getPlot();
        axis = plot.getDomainAxis();
        axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        BarRenderer tradesBarRenderer = (BarRenderer) plot.getRenderer();
        tradesBarRenderer.setSeriesPaint(0, Color.BLUE);

        ChartPanel chartPanelTrades = new ChartPanel(chartTrades);
        panelDailyChart.add(chartPanelTrades);
        panelDailyChart.validate();
    }

    /**
     * Groups trades by calendar day in the default time zone, using exit time when useExitDate is
     * set and entry time otherwise. Each DayResult keeps the timestamp of the first trade seen
     * that day. Break-even trades add nothing to Winners or to losing dollars, but still count in
     * NumTrades.
     */
    public static HashMap<String, DayResult> getDayResults(List<OddsMakerTradeRecord> tradeRecords, boolean useExitDate) {
        HashMap<String, DayResult> resultsByDay = new HashMap<String, DayResult>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            Date referenceDate = tradeRecord.getEntryTime();
            if (useExitDate) {
                referenceDate = tradeRecord.getExitTime();
            }
            // The key uses the default time zone, the same as the day walk in computeEquityCurve,
            // which looks days up by this key.
            String yyyymmdd = new SimpleDateFormat("yyyy-MM-dd").format(referenceDate);
            DayResult dayResult = null;
            if (resultsByDay.containsKey(yyyymmdd)) {
                dayResult = resultsByDay.get(yyyymmdd);
            } else {
                dayResult = new DayResult(referenceDate);
                resultsByDay.put(yyyymmdd, dayResult);
            }

            dayResult.NumTrades++;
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
     * Sums entry price times stored share count: 100 shares at 20 plus 50 shares at 40 gives
     * 4,000.
     */
    private double getBuyingPowerRequired(List<OddsMakerTradeRecord> positions) {
        double buyingPower = 0.0;
        for (OddsMakerTradeRecord trade : positions) {
            buyingPower += trade.getEntryPrice() * trade.getShares();
        }

        return buyingPower;
    }

    /**
     * Scans every trade on each call, so the buying-power pass is quadratic in the trade count.
     * The tests are strict: a trade counts only if it entered before the reference trade and exits
     * after the reference trade's entry. So a trade never counts itself, and trades that share the
     * entry time, or exit exactly at it, add nothing.
     */
    private List<OddsMakerTradeRecord> getSimultaneousPositions(OddsMakerTradeRecord referenceTrade) {
        List<OddsMakerTradeRecord> simultaneousPositions = new ArrayList<OddsMakerTradeRecord>();
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.getEntryTime().before(referenceTrade.getEntryTime()) &&
                    tradeRecord.getExitTime().after(referenceTrade.getEntryTime())) {
                simultaneousPositions.add(tradeRecord);
            }
        }

        return simultaneousPositions;
    }

    /**
     * Returns the field itself, not a copy, in its current order.
     */
    private List<OddsMakerTradeRecord> getSortedTradeRecords() {
        return this.tradeRecords;
    }

    /**
     * Plots cumulative equity per trade for the gross series and, when costs are set, for the
     * after-commission and after-all-costs series, with the y range fitted by
     * getExtremeChartValue. Min and max start at the starting equity, so the trade-0 anchor always
     * lies inside the range.
     */
    private void drawEquityCurves(List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveGross, List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommission, List<SimpleEntry<OddsMakerTradeRecord, Double>> equityCurveCommissionAndSlippage) {
        XYSeries series = new XYSeries("Gross Equity Curve");
        double minChartValue = Double.valueOf(spinnerStartingEquity.getValue().toString());
        double maxChartValue = Double.valueOf(spinnerStartingEquity.getValue().toString());
        DecimalFormat formatter = new DecimalFormat("#,###.00");

        int tradeCount = 0;
        Double startingEquity = Double.valueOf(spinnerStartingEquity.getValue().toString());
        // This shared point at trade 0 anchors every series at the starting equity.
        XYDataItem firstPoint = new XYDataItem(new Integer(0), startingEquity);
        series.add(firstPoint);
        // Holds the last gross equity value, which labels the gross line's end.
        double lastValueNetEquity = 0.0;
        for (SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : equityCurveGross) {
            tradeCount++;
            series.add((double) tradeCount, curvePoint.getValue());
            if (curvePoint.getValue() > maxChartValue) {
                maxChartValue = curvePoint.getValue();
            }

            if (curvePoint.getValue() < minChartValue) {
                minChartValue = curvePoint.getValue();
            }

            lastValueNetEquity = curvePoint.getValue();
        }

        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series);

        // The commission series is added only when commission is non-zero. The net series below is
        // added when commission or slippage is non-zero. Colours are set by series index, so with
        // commission 0 and slippage above 0, the net series sits at index 1 and takes that colour.
        double lastValueCommission = 0.0;
        if (Double.valueOf(spinnerCommission.getValue().toString()) != 0.0) {
            XYSeries commissionSeries = new XYSeries("Including Commissions");
            commissionSeries.add(firstPoint);
            tradeCount = 0;
            for (SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : equityCurveCommission) {
                tradeCount++;
                commissionSeries.add((double) tradeCount, curvePoint.getValue());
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
        if (Double.valueOf(spinnerCommission.getValue().toString()) != 0.0 || Double.valueOf(spinnerSlippage.getValue().toString()) != 0.0) {
            XYSeries netSeries = new XYSeries("Including Commissions and Slippage");
            netSeries.add(firstPoint);
            tradeCount = 0;
            for (SimpleEntry<OddsMakerTradeRecord, Double> curvePoint : equityCurveCommissionAndSlippage) {
                tradeCount++;
                netSeries.add((double) tradeCount, curvePoint.getValue());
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

        chartEquityCurve = ChartFactory.createXYLineChart(
                "Equity Curve",
                "Trade",
                "Cumulative Dollars",
                dataset,
                PlotOrientation.VERTICAL,
                true,
                true,
                false);

        XYPlot xyPlot = (XYPlot) chartEquityCurve.getXYPlot();
        XYItemRenderer r = xyPlot.getRenderer();
        r.setSeriesPaint(0, new Color(3, 36, 1));
        r.setSeriesStroke(0, new BasicStroke(2.0f));

        r.setSeriesPaint(1, new Color(6, 119, 0));
        r.setSeriesStroke(1, new BasicStroke(2.0f));

        r.setSeriesPaint(2, new Color(10, 218, 0));
        r.setSeriesStroke(2, new BasicStroke(2.0f));

        // Every curve list has one entry per trade, so this is the x of the last point.
        int totalTrades = equityCurveCommission.size();

        // A flat reference line at the starting equity, from trade 0 to the last trade.
        XYLineAnnotation startingEquityAnnotation = new XYLineAnnotation(
                0.0, startingEquity,
                equityCurveCommission.size(), startingEquity);
        xyPlot.addAnnotation(startingEquityAnnotation);

        // End labels sit at the last trade's x, at each series' final value.
        XYTextAnnotation grossEquityAnnotation = new XYTextAnnotation("$" + formatter.format(lastValueNetEquity), totalTrades, lastValueNetEquity);
        xyPlot.addAnnotation(grossEquityAnnotation);

        XYTextAnnotation netEquityAnnotation = new XYTextAnnotation("$" + formatter.format(lastValueCommission), totalTrades, lastValueCommission);
        xyPlot.addAnnotation(netEquityAnnotation);

        XYTextAnnotation netAndSlippageAnnotation = new XYTextAnnotation("$" + formatter.format(lastValueCommissionSlippage), totalTrades, lastValueCommissionSlippage);
        xyPlot.addAnnotation(netAndSlippageAnnotation);

        xyPlot.setBackgroundPaint(new Color(220, 220, 220));
        ValueAxis yAxis = xyPlot.getRangeAxis();
        // The lower bound is computed first, then the upper.
        yAxis.setRange(getExtremeChartValue(maxChartValue, minChartValue, false), getExtremeChartValue(maxChartValue, minChartValue, true));

        ChartPanel chartPanel = new ChartPanel(chartEquityCurve);
        panelEquityCurve.removeAll();
        panelEquityCurve.add(chartPanel, BorderLayout.CENTER);
        panelEquityCurve.validate();
    }

    /**
     * Pads the plotted range by 2% plus 100, then rounds to the nearest 100. The extra 100 exceeds
     * the 50 that rounding can move a bound, so no plotted point falls outside the axis. Max
     * 112,340 and min 95,000 (range 17,340) give bounds of 112,800 and 94,600.
     */
    private double getExtremeChartValue(double maxPlottedValue, double minPlottedValue, Boolean isMax) {
        double chartRange = maxPlottedValue - minPlottedValue;
        if (isMax) {
            double value = maxPlottedValue + (chartRange * .02) + 100;
            value = (Math.round(value / 100)) * 100;
            return value;
        }

        double value = minPlottedValue - (chartRange * .02) - 100;
        value = (Math.round(value / 100)) * 100;
        return value;

    }

    /**
     * In Shares mode the spinner value is the share count. In Dollars mode the share count is
     * rounded up, so a position can slightly exceed the amount: 10,000 at 37.50 is 266.67, giving
     * 267 shares. The entry price must be non-null. An entry price of 0 makes the quotient
     * infinite, and the int cast turns that into Integer.MAX_VALUE.
     */
    private int getShareSize(OddsMakerTradeRecord tradeRecord, PositionSizingType positionSizingType, Integer sizingValue) {
        if (positionSizingType == PositionSizingType.Shares) {
            return sizingValue;
        }

        double exactShareSize = sizingValue / tradeRecord.getEntryPrice();
        int roundedShareSize = (int) Math.ceil(exactShareSize);
        return roundedShareSize;
    }

    /**
     * Symbol groups filter on the exact symbol. Every other group filters its column to the range
     * from reportMin to reportMax. Only Other groups add their column to the trade viewer.
     */
    @Override
    public void PerformanceResultDoubleClicked(PerformanceResult result) {
        List<String> otherColumns = new ArrayList<String>();
        if (result.getPerformanceResultType() == PerformanceResultType.Other) {
            otherColumns.add(result.getColumnName());
        }

        OddsMakerTrades tradesViewer = new OddsMakerTrades(tradeRecords, otherColumns);
        if (result.getPerformanceResultType() == PerformanceResultType.Symbol) {
            // Symbol groups pass Main, the symbol text, as the exact value to match.
            tradesViewer.applyFilter(result.getColumnName(), result.getMain());
        } else {
            tradesViewer.applyFilter(result.getColumnName(), result.getReportMin(), result.getReportMax());
        }

        tradesViewer.pack();
        tradesViewer.setVisible(true);
    }

    /**
     * Plain-text progress is not shown. Only the XML form below updates the panel.
     */
    @Override
    public void oddsMakerProgress(String progress, OddsMakerManager.OddsMaker sender) {
    }

    @Override
    public void oddsMakerProgressXml(final Element progress, final OddsMakerManager.OddsMaker sender) {
        // Stores the element and renders it at once, on the thread the manager calls from.
        progressMessage = progress;
        showOddsMakerProgress();
    }

    /**
     * Each progress message is taken once and the field is cleared, so a repeat call without a new
     * message returns early. The window is raised on the first progress message only.
     */
    private void showOddsMakerProgress() {
        if (needToBringToFront) {
            this.toFront();
            needToBringToFront = false;
        }
        
        Element progress = progressMessage;
        progressMessage = null;
        
        if(null == progress){
            return;
        }
        
        // A missing attribute reads as 0.0.
        Double totWinners = XmlHelper.getDoubleAttribute(progress, "TOTAL_WINNERS", 0.0);
        Double totCount = XmlHelper.getDoubleAttribute(progress, "TOTAL_COUNT", 0.0);
        Double complete = XmlHelper.getDoubleAttribute(progress, "PERCENT_COMPLETE", 0.0);
        
        // intValue truncates: 37.9 fills the bar to 37, while the label prints 37.9.
        progressBar.setValue(complete.intValue());
        progressLabel.setText(complete + "% complete");
        
        // 27 winners out of 50 gives 54. A count of 0 gives NaN, whose intValue is 0, and the
        // label then shows "NaN% winners".
        Double winRate = (totWinners / totCount) * 100;
        int winRateAsInt = winRate.intValue();
        // The slider starts at 40 to 60 and only widens to fit the live win rate. A rate of 0 does
        // not lower the minimum, so before any winners arrive the thumb stays at the low end.
        if(progressSlider.getMinimum() > winRateAsInt && winRateAsInt != 0){
            progressSlider.setMinimum(winRateAsInt);
        }
        if(progressSlider.getMaximum() < winRateAsInt){
            progressSlider.setMaximum(winRateAsInt);
        }
        if(progressSlider.getMinimum() > winRateAsInt){
            progressSlider.setValue(progressSlider.getMinimum());
        }else{
            progressSlider.setValue(winRateAsInt);
        }
        
        // %.1f follows the default locale, so its decimal separator may differ from the other
        // labels.
        winRateLabel.setText(String.format("%.1f", winRate) + "% winners");
    }

    /**
     * Status updates need no display in this window.
     */
    @Override
    public void oddsMakerStatus(OddsMakerManager.OddsMaker sender) {
        sender.toString();
    }

    @Override
    public void oddsMakerCSV(final String csv, final OddsMakerManager.OddsMaker sender) {
        // Only the first CSV from the server is applied; later ones are ignored.
        if (!receivedCsv) {
            try {
                // SetCSV updates Swing components directly, on the thread that delivers the CSV.
                SetCSV(csv);
            } catch (IOException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The URL form is ignored. Results arrive through oddsMakerCSV.
     */
    @Override
    public void oddsMakerCsvUrl(String url, OddsMakerManager.OddsMaker sender) {
    }

    /**
     * toString gives the text shown in the metric combos and on the chart's value axis.
     */
    private enum PerformanceMetric {

        PF("Profit Factor"),
        WinPercent("Win Percent"),
        AvgGain("Average Gain"),
        TotalGain("Total Gain"),
        NumTrades("Number of Trades"),
        PercentOfTotal("Percent of Trades");
        private final String display;

        PerformanceMetric(String displayName) {
            display = displayName;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    /**
     * Shares: the spinner value is the share count. Dollars: the spinner value is the dollar
     * amount per trade, which getShareSize turns into shares.
     */
    private enum PositionSizingType {

        Shares,
        Dollars;
    }

    /**
     * Sum of gross profit over trades above 0.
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
     * Returned as a positive amount.
     */
    private double getLosingProfit() {
        double losingProfit = 0.0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() < 0) {
                losingProfit += tradeRecord.profitDollars();
            }
        }

        return Math.abs(losingProfit);
    }

    /**
     * Counts trades at or below 0, so winners plus losers always equals the number of trades.
     */
    private int getLosingTrades() {
        int losingTrades = 0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() <= 0) {
                losingTrades++;
            }
        }

        return losingTrades;
    }

    /**
     * Counts trades with gross profit above 0.
     */
    private int getWinningTrades() {
        int winningTrades = 0;
        for (OddsMakerTradeRecord tradeRecord : tradeRecords) {
            if (tradeRecord.profitDollars() > 0) {
                winningTrades++;
            }
        }

        return winningTrades;
    }

    private void showResultsCompleteStatus() {
    }

    private void showNoTradesResult() {
    }

    /**
     * A header qualifies only with both characters somewhere in it. "Name (a) [b]" qualifies,
     * while a header with only one of them does not.
     */
    private Boolean isAddedColumn(String header) {
        // headers of added columns contain both '(' and '['
        if (header.contains("(") && header.contains("[")) {
            return true;
        }

        return false;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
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

        // Closing disposes only this window. Other windows stay open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelMain.setLayout(new java.awt.GridBagLayout());

        panelMainTab.setBorder(null);
        panelMainTab.setLayout(new java.awt.GridBagLayout());

        panelResults.setBorder(null);
        panelResults.setPreferredSize(new java.awt.Dimension(277, 288));
        // An 11-row, 2-column grid of heading and value cells. The -1 gaps overlap the cell
        // borders.
        panelResults.setLayout(new java.awt.GridLayout(11, 2, -1, -1));

        labelProfitFactorHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelProfitFactorHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelProfitFactorHeading.setLabelFor(labelProfitFactor);
        labelProfitFactorHeading.setText("Profit Factor");
        labelProfitFactorHeading.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panelResults.add(labelProfitFactorHeading);

        labelProfitFactor.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Design-time text, replaced when ComputeOddsmakerResults fills the labels.
        labelProfitFactor.setText("1.0");
        panelResults.add(labelProfitFactor);

        labelWinRateHeading.setFont(new java.awt.Font("sansserif", 1, 12)); // NOI18N
        labelWinRateHeading.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        labelWinRateHeading.setLabelFor(labelWinRate);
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

        spinnerStartingEquity.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(50000), Integer.valueOf(0), null, Integer.valueOf(1000)));
        spinnerStartingEquity.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        spinnerStartingEquity.setMinimumSize(new java.awt.Dimension(20, 28));
        spinnerStartingEquity.setName(""); // NOI18N
        spinnerStartingEquity.setPreferredSize(new java.awt.Dimension(20, 28));
        // Overrides the model's initial 50,000, making 100,000 the effective default. The model
        // allows 0, which the return and drawdown math divides by.
        spinnerStartingEquity.setValue(100000);
        spinnerStartingEquity.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinnerStartingEquityStateChanged(evt);
            }
        });
        panelResults.add(spinnerStartingEquity);

        // A raw DefaultComboBoxModel over the enum values, so the selected item is a
        // PositionSizingType.
        comboBoxPositionSize.setModel(new DefaultComboBoxModel(PositionSizingType.values()));
        comboBoxPositionSize.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        comboBoxPositionSize.setMinimumSize(new java.awt.Dimension(0, 0));
        comboBoxPositionSize.setPreferredSize(new java.awt.Dimension(10, 10));
        comboBoxPositionSize.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboBoxPositionSizeItemStateChanged(evt);
            }
        });
        panelResults.add(comboBoxPositionSize);

        // Position size defaults to 100, steps by 1 and cannot go below 1.
        spinnerPositionSize.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(100), Integer.valueOf(1), null, Integer.valueOf(1)));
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

        // Commission per round trip defaults to 7.99, steps by 1.0 and cannot go below 0.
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

        // Slippage per share defaults to 0.10, steps by 0.01 and cannot go below 0.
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

        panelSummary.setLayout(new java.awt.GridLayout(1, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        panelMainTab.add(panelSummary, gridBagConstraints);

        panelEquityCurve.setBorder(null);
        panelEquityCurve.setLayout(new java.awt.BorderLayout());
        tabbedPaneChart.addTab("Equity Curve", panelEquityCurve);

        panelDailyChart.setLayout(new java.awt.GridLayout(2, 1));
        tabbedPaneChart.addTab("Daily", panelDailyChart);

        panelDrawdown.setLayout(new java.awt.BorderLayout());
        tabbedPaneChart.addTab("Drawdown", panelDrawdown);

        panelBuyingPower.setLayout(new java.awt.BorderLayout());
        tabbedPaneChart.addTab("Buying Power", panelBuyingPower);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // A value of 0 is GridBagConstraints.REMAINDER, so the chart tabs take the rest of the row
        // and column beside the summary stack.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelMainTab.add(tabbedPaneChart, gridBagConstraints);

        tabbedPaneMain.addTab("Results", panelMainTab);

        panelLargeCalendar.setLayout(new java.awt.BorderLayout());
        tabbedPaneMain.addTab("Calendar", panelLargeCalendar);

        panelOptimization.setLayout(new java.awt.BorderLayout());

        java.awt.GridBagLayout panelPriceLayout = new java.awt.GridBagLayout();
        // Minimum sizes for the price tab's first column and first row. The second entries are 0.
        panelPriceLayout.columnWidths = new int[] {356, 0};
        panelPriceLayout.rowHeights = new int[] {68, 0};
        panelPrice.setLayout(panelPriceLayout);

        panelPriceVariables.setLayout(new java.awt.GridBagLayout());

        labelPriceInterval.setText("Price Interval");
        labelPriceInterval.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelPriceVariables.add(labelPriceInterval, gridBagConstraints);

        // The minimum of 0.01 keeps the price grouping width above 0.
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

        spinnerPriceHavingAtLeast.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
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

        // Each metric combo uses an enum-backed model. The first item, profit factor, is selected
        // until the first build sets the tab's default.
        comboBoxPriceMetric.setModel(new DefaultComboBoxModel(PerformanceMetric.values()));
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

        // No model is set for this spinner or the next, so both use the default unbounded integer
        // model starting at 0.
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

        comboBoxTODMetric.setModel(new DefaultComboBoxModel(PerformanceMetric.values()));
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

        // Show Top defaults to 10 within a range of 1 to 100.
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

        spinnerSymbolHavingAtLeast.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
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

        comboBoxSymbolMetric.setModel(new DefaultComboBoxModel(PerformanceMetric.values()));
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

        java.awt.GridBagLayout panelOtherLayout = new java.awt.GridBagLayout();
        panelOtherLayout.columnWidths = new int[] {356, 0};
        panelOtherLayout.rowHeights = new int[] {68, 0};
        panelOther.setLayout(panelOtherLayout);

        panelOtherVariables.setPreferredSize(new java.awt.Dimension(300, 82));
        panelOtherVariables.setLayout(new java.awt.GridBagLayout());

        labelOtherHavingAtLeast.setText("Having at least");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        panelOtherVariables.add(labelOtherHavingAtLeast, gridBagConstraints);

        // The interval spinner for added columns defaults to 0.01 and steps by 0.01.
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

        spinnerOtherHavingAtLeast.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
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

        comboBoxOtherMetric.setModel(new DefaultComboBoxModel(PerformanceMetric.values()));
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelMain.add(tabbedPaneMain, gridBagConstraints);
        tabbedPaneMain.getAccessibleContext().setAccessibleDescription("");

        // Icons flow left to right and wrap. onLoaded fills this panel and onCachedImageAvailable
        // fills in icons that arrive late.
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanelMain.add(jPanelButtons, gridBagConstraints);

        getContentPane().add(jPanelMain, java.awt.BorderLayout.PAGE_START);

        pack();
    }// </editor-fold>                        

    /**
     * Ignored until results are shown, which also covers the values set during the first build.
     */
    private void spinnerStartingEquityStateChanged(javax.swing.event.ChangeEvent evt) {                                                   
        if (resultsDisplayed) {
            computeEquityCurve();
        }    }                                                  

    /**
     * Any sizing, cost or equity change reruns only the equity pass. The profit factor, win rate
     * and average labels stay as they are.
     */
    private void spinnerPositionSizeStateChanged(javax.swing.event.ChangeEvent evt) {                                                 
        if (resultsDisplayed) {
            computeEquityCurve();
        }   
    }                                                

    private void spinnerCommissionStateChanged(javax.swing.event.ChangeEvent evt) {                                               
        if (resultsDisplayed) {
            computeEquityCurve();
        }   
    }                                              

    private void spinnerSlippageStateChanged(javax.swing.event.ChangeEvent evt) {                                             
        if (resultsDisplayed) {
            computeEquityCurve();
        }
    }                                            

    private void comboBoxPositionSizeItemStateChanged(java.awt.event.ItemEvent evt) {                                                      
        // A combo fires DESELECTED for the old item and SELECTED for the new one. Reacting only to
        // SELECTED recomputes once per change.
        if (evt.getStateChange() == ItemEvent.SELECTED && resultsDisplayed) {
            computeEquityCurve();
        }
    }                                                     

    /**
     * A new column choice passes true, so a width is picked again from that column's data.
     */
    private void comboBoxChooseColumnItemStateChanged(java.awt.event.ItemEvent evt) {                                                      
        if (evt.getStateChange() == ItemEvent.SELECTED && resultsDisplayed) {
            generateOtherColumnPerformance(true);
        }
    }                                                     

    private void comboBoxOtherMetricItemStateChanged(java.awt.event.ItemEvent evt) {                                                     
        if (evt.getStateChange() == ItemEvent.SELECTED && resultsDisplayed) {
            generateOtherColumnPerformance(true);
        }
    }                                                    

    /**
     * Interval and minimum changes pass false, so the interval the user entered is kept.
     */
    private void spinnerOtherIntervalStateChanged(javax.swing.event.ChangeEvent evt) {                                                 
        if (resultsDisplayed) {
            generateOtherColumnPerformance(false);
        }
    }                                                

    private void spinnerOtherHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {                                                       
        if (resultsDisplayed) {
            generateOtherColumnPerformance(false);
        }
    }                                                      

    /**
     * Symbol controls rerun only the symbol tab.
     */
    private void spinnerSymbolShowTopStateChanged(javax.swing.event.ChangeEvent evt) {                                                  
        if (resultsDisplayed) {
            generateSymbolPerformance();
        }
    }                                                 

    private void spinnerSymbolHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {                                                        
        if (resultsDisplayed) {
            generateSymbolPerformance();
        }
    }                                                       

    private void comboBoxSymbolMetricItemStateChanged(java.awt.event.ItemEvent evt) {                                                      
        if (evt.getStateChange() == ItemEvent.SELECTED && resultsDisplayed) {
            generateSymbolPerformance();
        }
    }                                                     

    /**
     * Time-of-day controls rerun only their own tab.
     */
    private void spinnerTODIntervalStateChanged(javax.swing.event.ChangeEvent evt) {                                                
        if (resultsDisplayed) {
            generateTODPerformance();
        }
    }                                               

    private void spinnerTODHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {                                                     
        if (resultsDisplayed) {
            generateTODPerformance();
        }
    }                                                    

    private void comboBoxTODMetricItemStateChanged(java.awt.event.ItemEvent evt) {                                                   
        if (evt.getStateChange() == ItemEvent.SELECTED && resultsDisplayed) {
            generateTODPerformance();
        }
    }                                                  

    /**
     * Price changes pass false, so the user's interval is kept instead of being recomputed from
     * the data.
     */
    private void spinnerPriceIntervalStateChanged(javax.swing.event.ChangeEvent evt) {                                                  
        if (resultsDisplayed) {
            generatePricePerformance(false);
        }
    }                                                 

    private void spinnerPriceHavingAtLeastStateChanged(javax.swing.event.ChangeEvent evt) {                                                       
        if (resultsDisplayed) {
            generatePricePerformance(false);
        }
    }                                                      

    /**
     * A metric change also passes false, so the groups stay as the spinner sets them and only the
     * bars change metric.
     */
    private void comboBoxPriceMetricItemStateChanged(java.awt.event.ItemEvent evt) {                                                     
        if (evt.getStateChange() == ItemEvent.SELECTED && resultsDisplayed) {
            generatePricePerformance(false);
        }
    }                                                    

    /**
     * Writes the CSV exactly as received, so Load Results can rebuild the same view from it.
     */
    private void buttonSaveResultsActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        JFileChooser fileChooser = new JFileChooser();
        int resultCode = fileChooser.showSaveDialog(this);
        if (resultCode == JFileChooser.APPROVE_OPTION) {
            File chosenFile = fileChooser.getSelectedFile();
            try {
                // FileWriter uses the platform's default charset and overwrites an existing file.
                BufferedWriter out = new BufferedWriter(new FileWriter(chosenFile));
                try {
                    out.write(csv);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
        }    }                                                 

    /**
     * resultsFromServer is cleared so the Settings tab shows N/A instead of the current request's
     * settings. Lines are rejoined with the platform's line separator before parsing.
     */
    private void buttonLoadResultsActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        JFileChooser fileChooser = new JFileChooser();
        int resultCode = fileChooser.showOpenDialog(this);
        if (resultCode == JFileChooser.APPROVE_OPTION) {
            try {
                BufferedReader br = null;
                File chosenFile = fileChooser.getSelectedFile();
                // Cleared before the file is opened, so even when opening fails, any later build
                // shows N/A on the Settings tab.
                resultsFromServer = false;
                br = new BufferedReader(new FileReader(chosenFile.getAbsoluteFile()));
                StringBuilder sb = new StringBuilder();
                try {
                    String line = br.readLine();

                    while (line != null) {
                        sb.append(line);
                        sb.append(System.getProperty("line.separator"));
                        line = br.readLine();
                    }
                } finally {
                    br.close();
                }

                // Reading errors are logged below, and a file that is read is applied through
                // SetCSV in full.
                SetCSV(sb.toString());
            } catch (FileNotFoundException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }                                                 

    /**
     * Opens a new results window only when the dialog's return status is 1. This window stays open
     * either way.
     */
    private void buttonRunAgainActionPerformed(java.awt.event.ActionEvent evt) {                                               
        OddsMakerConfig oddsMakerConfig = new OddsMakerConfig(this, true, connectionMaster, this.request.getEntryCondition());
        oddsMakerConfig.setVisible(true);
        if (oddsMakerConfig.getReturnStatus() == 1) {
            OddsMakerManager.OddsMakerRequest request = oddsMakerConfig.getOddsMakerRequest();
            String windowName = "";
            try {
                windowName = Environment.getInstance().getWindowName(request.getEntryCondition());
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The new window starts its own OddsMaker run from its constructor.
            OddsMakerResults oddsMakerResults = new OddsMakerResults(request, connectionMaster, oddsMakerConfig, windowName);
            oddsMakerResults.setVisible(true);
        }
    }                                              

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(OddsMakerResults.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // A standalone window with an empty request and no connection; it only shows results
            // through Load Results.
            public void run() {
                new OddsMakerResults(new OddsMakerManager.OddsMakerRequest()).setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton buttonCollaborate;
    private javax.swing.JButton buttonLoadResults;
    private javax.swing.JButton buttonRunAgain;
    private javax.swing.JButton buttonSaveResults;
    /**
     * The column combo holds ChooserItem objects. The metric and sizing combos hold enum values.
     */
    private javax.swing.JComboBox comboBoxChooseColumn;
    private javax.swing.JComboBox comboBoxOtherMetric;
    private javax.swing.JComboBox comboBoxPositionSize;
    private javax.swing.JComboBox comboBoxPriceMetric;
    private javax.swing.JComboBox comboBoxSymbolMetric;
    private javax.swing.JComboBox comboBoxTODMetric;
    private javax.swing.JPanel jPanelButtons;
    /**
     * Holds one named label per alert and per min or max filter.
     */
    private javax.swing.JPanel jPanelIcons;
    /**
     * Root of the results view. It is detached while a server run is in progress.
     */
    private javax.swing.JPanel jPanelMain;
    private javax.swing.JLabel labelAnnualReturn;
    private javax.swing.JLabel labelAnnualReturnHeading;
    private CustomJLabel labelAvgWinnerLoser;
    private javax.swing.JLabel labelAvgWinnerLoserHeading;
    private javax.swing.JLabel labelBuyingPower;
    private javax.swing.JLabel labelBuyingPowerHeading;
    private javax.swing.JLabel labelCommissionHeading;
    private javax.swing.JLabel labelHavingAtLeast;
    private javax.swing.JLabel labelOtherColumn;
    private javax.swing.JLabel labelOtherHavingAtLeast;
    private javax.swing.JLabel labelOtherInterval;
    private javax.swing.JLabel labelPriceInterval;
    private CustomJLabel labelProfitFactor;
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
    private CustomJLabel labelTotalTrades;
    private javax.swing.JLabel labelTotalTradesHeading;
    private CustomJLabel labelWinRate;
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
    // End of variables declaration                   
}
