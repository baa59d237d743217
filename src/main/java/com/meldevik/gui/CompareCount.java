/*
 * Shows a live chart that compares two streams of alerts: one drawn in green ("bull"), one in red
 * ("bear"), a blue percent line, and a cylinder panel for their running share. Each stream is
 * owned by an inner ConfigManager that subscribes to an IStreamingAlerts provider, turns each
 * batch of rows into a per-second rate, and writes weighted-average points into a fast and a slow
 * TimeSeries. A Swing Timer calls StartNewDataPoint on both managers each period, which freezes
 * the open point and starts the next. After every batch and every tick the manager calls
 * CheckMinMax, which redraws the percent line, the cylinder, the Y range and the point markers.
 * Settings come from an XML Element or the config dialog through setSettings, which restarts both
 * providers and the timer; the chart itself is built on a later tick.
 */
package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AutoFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.w3c.dom.Element;

/**
 * This is the contents of a single windows that is part of the CompareCountPair.
 *
 */
public class CompareCount extends JPanel implements ActionListener, ICompareCountMainControl, ISaveLayout {

    /**
     * Used for the demo check (login manager) and passed to the config dialog.
     */
    private final ConnectionMaster _connectionMaster;

    /**
     * Feeds the green datasetBull; _bearishSeries feeds the red datasetBear. Both are wired to
     * their series in setSettings.
     */
    private final ConfigManager _bullishSeries;
    private final ConfigManager _bearishSeries;
    /**
     * Cap on points per series; at this size the oldest point is deleted before a new one is
     * added. At 5 seconds per point, 720 points span 3600 seconds, one hour.
     */
    private static final int MAXCOUNT = 720;
    /**
     * Milliseconds added to the clock in demo mode: -1200000 / 60000 = -20 minutes, matching the
     * demo text in the window title.
     */
    private static final long DEMOTIMEDELAY = -1200000;

    /**
     * Smallest span of the alerts axis. SetYAxisScale pins the range to 0..0.2 while all bull and
     * bear values stay at or below it, and initCharts uses it as the auto-range minimum size.
     */
    private static final double _minYValue = 0.2;

    private JFrame parentFrame = null;
    /**
     * Drives the per-period ticks. defineTimer replaces it, and every path that changes settings
     * or disposes the window stops it first.
     */
    private Timer timer1;
    private JMenuItem  configureToolStripMenuItem = null;
    private JMenuItem  clearToolStripMenuItem = null;
    private JRadioButtonMenuItem  showPointsToolStripMenuItem = null;
    private JRadioButtonMenuItem  showPercentToolStripMenuItem = null;
    private JRadioButtonMenuItem  showBothToolStripMenuItem = null;
    private JMenuItem  saveToCloudToolStripMenuItem = null;
    private ActionListener chartUpdater;
    /**
     * Replaced by a new menu in addPopupMenuItems; initCharts installs that menu on the chart
     * panel.
     */
    private JPopupMenu popupMenu = new JPopupMenu();


    /**
     * clearAllPoints and setConfiguration point this at the live _settings object itself, not at a
     * clone.
     */
    public Settings savedSettings; //settings reapplied by the Clear menu item


    private JSplitPane chartSplitPane;
    private static final Logger logger = Logger.getLogger(CompareCount.class.getName());

    /**
     * May be null: the popup listener and setTheTitle check it, but getWindowMaster and WindowType
     * do not.
     */
    private final CompareCountPair compareCountPair;
    
	/**
	 * Receives the SYMBOL of every incoming row, including historical rows, in red for bear and
	 * green for bull; clearAllPoints resets it.
	 */
	private final TickerSymbol symbolTicker;

    /**
     * Create new CompareCount form
     */
    public CompareCount(ConnectionMaster connectionMaster, Element description, CompareCountPair compareCountPair) {
        // The order of these steps matters. initComponents must create topPanel before it is used
        // below, and the datasets must exist before setConfiguration hands their series to the
        // ConfigManagers. The menu items must exist before UpdateWindowTitle and
        // UpdateSelectedMenuItem read them.
        this.compareCountPair = compareCountPair;
        parentFrame = (JFrame)SwingUtilities.getRoot(this);
        pnlCompareCountFooter = new JPanel();
        pnlCompareCountFooter.setLayout(new BorderLayout());

    	_connectionMaster = connectionMaster;
        this.initComponents();
        symbolTicker = new TickerSymbol();
        // initComponents set this panel's BorderLayout, so the ticker sits below topPanel.
        this.add(symbolTicker, BorderLayout.SOUTH);
        datasetBull = createDatasetBull();
        datasetBear = createDatasetBear();
        datasetPercent = createDatasetPercent();
        _bullishSeries =  new ConfigManager(connectionMaster, this);
        _bearishSeries =  new ConfigManager(connectionMaster, this);
        // Replaces the GroupLayout that initComponents gave topPanel, so the footer and the split
        // pane can be added by region.
        topPanel.setLayout(new BorderLayout());
        topPanel.add(pnlCompareCountFooter, BorderLayout.SOUTH);
        cylinderPanel = new CompareCountPanel();
        addPopupMenuItems();
        setConfiguration(description);
    	UpdateWindowTitle();
        UpdateSelectedMenuItem();
    }
    
	/**
	 * Every item routes its click to this class's actionPerformed, which tells them apart by
	 * identity.
	 */
	private void addPopupMenuItems() {
		popupMenu = new JPopupMenu();
        configureToolStripMenuItem = new JMenuItem("Configure...");
        configureToolStripMenuItem.addActionListener(this);
        popupMenu.add(configureToolStripMenuItem);
        
        popupMenu.addSeparator();

		JMenu displayMenuFolder = new JMenu("Display");
		
        clearToolStripMenuItem = new JMenuItem("Clear");
        clearToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(clearToolStripMenuItem);

        showPointsToolStripMenuItem = new JRadioButtonMenuItem("Show Points");
        showPointsToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(showPointsToolStripMenuItem);

        showPercentToolStripMenuItem = new JRadioButtonMenuItem("Show Percent");
        showPercentToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(showPercentToolStripMenuItem);

        showBothToolStripMenuItem = new JRadioButtonMenuItem("Show Both");
        showBothToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(showBothToolStripMenuItem);
	
   	    popupMenu.add(displayMenuFolder);
	    
	    popupMenu.addSeparator();

        saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
        saveToCloudToolStripMenuItem.addActionListener(this);
	    popupMenu.add(saveToCloudToolStripMenuItem);
	    
  		// Each time the menu is about to show, it is passed to the window master's
  		// firePopupListener, but only when there is a pair to reach it through.
  		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				if(null != compareCountPair) {
					compareCountPair.getWindowMaster().firePopupListener(popupMenu, null);
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
  		});

  		// Appended last, so it appears after the menu's own items and separators.
  		popupMenu.add(AutoFactory.getConnectionMenuItem());
	}

	/**
	 * Builds one XYPlot holding three datasets. Index 0 is bull on the default renderer; index 1
	 * is bear, which has no axis mapping and so shares range axis 0. Index 2 is percent on its own
	 * axis, hidden at first. The shown layout is then applied, and the chart is placed in a split
	 * pane beside the cylinder. This runs only once per instance, from the timer.
	 */
	private void initCharts() {

		ChartTheme currentTheme = ChartFactory.getChartTheme();

		// A black Nimbus base gets the JFreeChart darkness theme. ChartFactory's theme is global,
		// so the previous one is restored at the end. Other looks and feels have no nimbusBase.
		if (Color.BLACK.equals(UIManager.get("nimbusBase"))){
			ChartTheme darkness = StandardChartTheme.createDarknessTheme();
			ChartFactory.setChartTheme(darkness);
		}
		
		// Title empty, legend and tooltips on, URLs off.
		JFreeChart chart1 = ChartFactory.createTimeSeriesChart("", "Time of Day", "Alerts/Sec", datasetBull, true,
				true, false);

        ChartUtilities.applyCurrentTheme(chart1);

		XYPlot plot = chart1.getXYPlot();
		plot.setOutlineVisible(true);
		
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));

		// Kept so that SetYAxisScale can switch between a fixed range and auto range.
		rangeAlertsAxis = plot.getRangeAxis(0);

		if (rangeAlertsAxis instanceof NumberAxis) {
			NumberAxis axis = (NumberAxis) rangeAlertsAxis;
			axis.setAutoRangeIncludesZero(true);
			axis.setAutoRangeMinimumSize(_minYValue); // Set the minimum range value.
		}

		DateAxis axisDate = (DateAxis) plot.getDomainAxis();
		// Formats ticks like "2:05 PM" in the application's configured time zone, not the JVM
		// default.
		DateFormat formatter = new SimpleDateFormat("h:mm a");
		formatter.setTimeZone(Environment.getInstance().getTimeZone());
		axisDate.setDateFormatOverride(formatter);

		// Series 0 is the fast line (stroke 2.0, shown in the legend); series 1 is the slow line
		// (stroke 1.0, kept out of the legend). Both are green with filled shapes.
		rendererBull = (XYLineAndShapeRenderer) plot.getRenderer(0);
		rendererBull.setBaseShapesVisible(true);
		rendererBull.setSeriesFillPaint(0, Color.GREEN);
		rendererBull.setSeriesFillPaint(1, Color.GREEN);
		rendererBull.setUseFillPaint(true);
		rendererBull.setSeriesPaint(0, Color.GREEN);
		rendererBull.setSeriesPaint(1, Color.GREEN);
		rendererBull.setSeriesStroke(0, new BasicStroke(2.0f));
		rendererBull.setSeriesStroke(1, new BasicStroke(1.0f));
		rendererBull.setSeriesVisibleInLegend(1, false);

		plot.setDataset(1, datasetBear);

		XYLineAndShapeRenderer renderer1 = new XYLineAndShapeRenderer();
		renderer1.setSeriesPaint(0, Color.RED);
		renderer1.setSeriesPaint(1, Color.RED);
		renderer1.setBaseShapesVisible(true);
		renderer1.setBaseShapesFilled(true);
		renderer1.setSeriesStroke(0, new BasicStroke(2.0f));
		renderer1.setSeriesStroke(1, new BasicStroke(1.0f));
		renderer1.setSeriesVisibleInLegend(1, false);

		plot.setRenderer(1, renderer1);
		// Read back from the plot so that the menu handlers and UpdateXYChart act on the renderer
		// the plot actually uses.
		rendererBear = (XYLineAndShapeRenderer) plot.getRenderer(1);

		NumberAxis axis2 = new NumberAxis("% New Highs");
		axis2.setAutoRangeIncludesZero(true);
		axis2.setLabelPaint(Color.BLUE);
		axis2.setTickLabelPaint(Color.BLUE);

		plot.setDataset(2, datasetPercent);
		plot.setRangeAxis(2, axis2);
		// Without this mapping the percent values, 0 to 100, would be drawn against the alerts
		// axis.
		plot.mapDatasetToRangeAxis(2, 2);
		XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();

		renderer2.setSeriesPaint(0, Color.BLUE);
		renderer2.setBaseShapesVisible(false);
		renderer2.setBaseShapesFilled(false);
		renderer2.setSeriesStroke(0, new BasicStroke(2.0f));
		plot.setRenderer(2, renderer2);
		rendererPercent = (XYLineAndShapeRenderer) plot.getRenderer(2);

		rangePercentAxis = plot.getRangeAxisForDataset(2);
		// The starting state hides the percent line and its axis, which is the Show Points layout.
		rendererPercent.setSeriesVisible(0, false);
		rendererPercent.setSeriesVisibleInLegend(0, false);
		rangePercentAxis.setVisible(false);
		// The ratio never exceeds 100, so 102 leaves a small margin above the highest possible
		// value.
		rangePercentAxis.setRange(0, 102);
		// Then the chosen layout, which a saved layout or the config dialog may have set.
		applyShowChoice();

		xyChartPanel = new ChartPanel(chart1, true);

		// The cylinder sits on the left and the chart on the right. The chart's minimum width of
		// 100 lets the divider shrink it that far.
		chartSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, cylinderPanel, xyChartPanel);
		chartSplitPane.setOneTouchExpandable(false);
		chartSplitPane.setDividerSize(10);
		Dimension minimumSizeXY = new Dimension(100, 10);
		xyChartPanel.setMinimumSize(minimumSizeXY);

		topPanel.add(chartSplitPane, BorderLayout.CENTER);

		topPanel.repaint();
		topPanel.setVisible(true);
		topPanel.validate();

		xyChartPanel.repaint();
		// 0.5 is an even split; clearAllPoints resets the cylinder to the same value.
		cylinderPanel.updateCylinder(.5);

		chartSplitPane.setVisible(true);
		chartSplitPane.repaint();

		// Swaps the ChartPanel's built-in menu for this window's own menu.
		xyChartPanel.setPopupMenu(null);
		xyChartPanel.setPopupMenu(popupMenu);

        // Puts back the theme read at the start, because ChartFactory's theme is global and the
        // darkness theme must not leak into other charts.
        ChartFactory.setChartTheme(currentTheme);
	}

    public void addComponent(Selector selector) {
        // The footer is at the south of topPanel, so the selector ends up bottom-left under the
        // chart.
        pnlCompareCountFooter.add(selector, BorderLayout.WEST);
    }

    public WindowMaster getWindowMaster() {
        return compareCountPair.getWindowMaster();
    }

    /**
     * The title is "CompareCount" unless both providers exist and both report non-empty names. For
     * example, names "Highs" and "Lows" give "Highs vs. Lows", and the two fast series keys (their
     * legend labels) are renamed to match. In demo mode a delay note is appended and Save To Cloud
     * is disabled.
     */
    private void UpdateWindowTitle(){
        setTheTitle("CompareCount");		
        String bullName = "";
        String bearName = "";
        if( !(_bullishSeries._dataProvider==null) && !(_bearishSeries._dataProvider==null) ){
        	bullName = _bullishSeries._dataProvider.getWindowName();
        	bearName = _bearishSeries._dataProvider.getWindowName();
        }	        	
        if(bullName!=null && bearName!=null && !"".equals(bullName) && !"".equals(bearName)){
        	setTheTitle(bullName + " vs. " + bearName);
        	datasetBull.getSeries(0).setKey(bullName); 
        	datasetBear.getSeries(0).setKey(bearName);
        }	        	
        
		if(_connectionMaster.getLoginManager().isDemo()){
        	setTheTitle(getTheTitle()+ " --DEMO Mode-All Data Delayed 20 Minutes");
        	saveToCloudToolStripMenuItem.setEnabled(false);
        }
        else{
        	saveToCloudToolStripMenuItem.setEnabled(true);
        }
    }
	
	/**
	 * Copies the providers' current config strings and the checked display item into _settings
	 * before returning a clone, so the caller works on the clone rather than the live field.
	 */
	public Settings getSettings() {
		_settings.BearConfigString = _bearishSeries.getSettings();
		_settings.BullConfigString = _bullishSeries.getSettings();
		_settings.showBoth = showBothToolStripMenuItem.isSelected();
		_settings.showPercent = showPercentToolStripMenuItem.isSelected();
		_settings.showPoints = showPointsToolStripMenuItem.isSelected();
		return _settings.clone();
	}

	/**
	 * Restarts each provider with its config string; ConfigManager.setSettings stops the old one
	 * first. Then it re-registers the fast series with FastRecentWeight and the slow one with
	 * SlowRecentWeight, which clears their points, and finally recreates the timer.
	 */
	public final void setSettings(Settings value) {
		_settings = value.clone();

		_bullishSeries.setSettings(_settings.BullConfigString);
		_bullishSeries.ResetSeries();
		_bullishSeries.Add(datasetBull.getSeries(0), _settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bullishSeries.Add(datasetBull.getSeries(1), _settings.SlowRecentWeight, _settings.SecondsPerDataPoint);

		_bearishSeries.setSettings(_settings.BearConfigString);
		_bearishSeries.ResetSeries();
		_bearishSeries.Add(datasetBear.getSeries(0), _settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bearishSeries.Add(datasetBear.getSeries(1), _settings.SlowRecentWeight, _settings.SecondsPerDataPoint);

		defineTimer();
	}
	
	
	/**
	 * Same rewiring as the overload above, but Load fills the existing _settings, so that field
	 * must already hold an object. setConfiguration ensures this by applying DecentSample first.
	 */
	public final void setSettings(Element description) {
		_settings.Load(description);

		_bullishSeries.setSettings(_settings.BullConfigString);
		_bullishSeries.ResetSeries();
		_bullishSeries.Add(datasetBull.getSeries(0), _settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bullishSeries.Add(datasetBull.getSeries(1), _settings.SlowRecentWeight, _settings.SecondsPerDataPoint);

		_bearishSeries.setSettings(_settings.BearConfigString);
		_bearishSeries.ResetSeries();
		_bearishSeries.Add(datasetBear.getSeries(0), _settings.FastRecentWeight, _settings.SecondsPerDataPoint);
		_bearishSeries.Add(datasetBear.getSeries(1), _settings.SlowRecentWeight, _settings.SecondsPerDataPoint);

		defineTimer();
	}

	/* (non-Javadoc)
	 * @see com.meldevik.gui.ICompareCountMainControl#CheckMinMax()
	 */
	@Override
	public void CheckMinMax(){
		try{
	        UpdatePercentSeries();
	        UpdateSumSeries();
	        SetYAxisScale();
	        UpdateXYChart();
		}
		catch (Exception e){
			e.toString();			
		}
	
	}

	/* (non-Javadoc)
	 * @see com.meldevik.gui.ICompareCountMainControl#CheckWindowName()
	 */
	@Override
	public void CheckWindowName(){
        // Reached from ConfigManager.streamingAlertsConfig when a provider's config or name
        // changes.
        UpdateWindowTitle();		
	}	

	/**
	 * Stays true once set, so initCharts runs at most once even though defineTimer builds a new
	 * listener on every settings change.
	 */
	private Boolean chartInitialized = false;
    private void defineTimer() {
    	
        // Each tick freezes the open point of both sides first. The chart is built on the first
        // tick after the bull fast series holds at least one point.
        chartUpdater = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _bullishSeries.StartNewDataPoint();
                _bearishSeries.StartNewDataPoint();
                if(_bullishSeries._all_EMASeries.get(0).Series.getItemCount() > 0 && _bullishSeries._all_EMASeries.get(0).Series.getItemCount() > 0){
                	if(!chartInitialized){
                		initCharts();
                		chartInitialized = true;
                	}
                }
            }
        };
        // Without this, a replaced timer would keep firing into the series alongside the new one.
        if (timer1 != null) {
        	timer1.stop();
        }
        // A period of 0 seconds gives a 100 ms timer with the default initial delay. Otherwise the
        // period is N * 1000 ms and the first tick fires at once; for example, 5 gives a tick
        // every 5000 ms.
        if (_settings.SecondsPerDataPoint == 0){
        	timer1 = new Timer(100, chartUpdater);
        }
        else{
        	timer1 = new Timer(_settings.SecondsPerDataPoint * 1000, chartUpdater);
        	timer1.setInitialDelay(0);
        }

        timer1.start();

    }

	/**
	 * Also called by applyShowChoice with synthetic events, so the Show branches must produce the
	 * full layout on their own.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JMenuItem) {
			JMenuItem menuItem = (JMenuItem) e.getSource();
			if (menuItem == configureToolStripMenuItem) {
				// getSettings captures the current config strings and the checked display item, so
				// the dialog opens with them.
				Settings clonedSettings = getSettings();
				CompareCountConfig compareCountConfig;
				compareCountConfig = new CompareCountConfig(parentFrame, true, _connectionMaster,
						clonedSettings);
				compareCountConfig.setLocationRelativeTo(this);
				compareCountConfig.setVisible(true);
				int returnStatus = compareCountConfig.getReturnStatus();
				// Only a return status of 1 applies the dialog's settings. The timer is stopped
				// before the points are cleared so that no tick lands between clearing and the new
				// settings; setSettings then starts a new timer.
				if (returnStatus == 1) {
					if (timer1 != null) {
						timer1.stop();
					}
					clearAllPoints();
					setSettings(compareCountConfig.getSettings());
					UpdateSelectedMenuItem();
					UpdateWindowTitle();

				}

			} else if (menuItem == clearToolStripMenuItem) {
				if (timer1 != null) {
					timer1.stop();
				}
				// clearAllPoints first points savedSettings at the live _settings. This branch
				// therefore reapplies a clone of the settings now in effect, restarting both
				// providers with empty series.
				clearAllPoints();
				setSettings(savedSettings.clone());
				UpdateWindowTitle();

			} else if (menuItem == showPointsToolStripMenuItem) {
				// Show Points: both bull and bear lines are visible with only the fast ones in the
				// legend; the percent line and its axis are hidden.
				rendererBull.setSeriesVisible(0, true);
				rendererBull.setSeriesVisible(1, true);
				rendererBull.setSeriesVisibleInLegend(0, true);
				rendererBull.setSeriesVisibleInLegend(1, false);
				rendererBear.setSeriesVisible(0, true);
				rendererBear.setSeriesVisible(1, true);
				rendererBear.setSeriesVisibleInLegend(0, true);
				rendererBear.setSeriesVisibleInLegend(1, false);
				rendererPercent.setSeriesVisible(0, false);
				rendererPercent.setSeriesVisibleInLegend(0, false);
				rangePercentAxis.setVisible(false);

				UpdateCheckedItems(menuItem);
			}

			else if (menuItem == showPercentToolStripMenuItem) {
				// Show Percent: only the percent line and its axis are shown, and the bull and
				// bear lines leave the legend too.
				rendererBull.setSeriesVisible(0, false);
				rendererBull.setSeriesVisible(1, false);
				rendererBull.setSeriesVisibleInLegend(0, false);
				rendererBull.setSeriesVisibleInLegend(1, false);
				rendererBear.setSeriesVisible(0, false);
				rendererBear.setSeriesVisible(1, false);
				rendererBear.setSeriesVisibleInLegend(0, false);
				rendererBear.setSeriesVisibleInLegend(1, false);
				rendererPercent.setSeriesVisible(0, true);
				rendererPercent.setSeriesVisibleInLegend(0, true);
				rangePercentAxis.setVisible(true);

				UpdateCheckedItems(menuItem);
			}

			else if (menuItem == showBothToolStripMenuItem) {
				// Show Both: the bull and bear lines as in Show Points, plus the percent line and
				// its axis.
				rendererBull.setSeriesVisible(0, true);
				rendererBull.setSeriesVisible(1, true);
				rendererBull.setSeriesVisibleInLegend(0, true);
				rendererBull.setSeriesVisibleInLegend(1, false);
				rendererBear.setSeriesVisible(0, true);
				rendererBear.setSeriesVisible(1, true);
				rendererBear.setSeriesVisibleInLegend(0, true);
				rendererBear.setSeriesVisibleInLegend(1, false);
				rendererPercent.setSeriesVisible(0, true);
				rendererPercent.setSeriesVisibleInLegend(0, true);
				rangePercentAxis.setVisible(true);


				UpdateCheckedItems(menuItem);
			}

			else if (menuItem == saveToCloudToolStripMenuItem) {
				// The dialog receives the current window title.
				SaveToCloud saveToCloud = new SaveToCloud(parentFrame, true, compareCountPair, getTheTitle());

				saveToCloud.setLocationRelativeTo(this);
				saveToCloud.setVisible(true);
			}
		}
	}

	/**
	 * Takes the time of the latest bull fast point and looks up the bear fast point at that same
	 * time. If the match is past the bear series' first item it is used; otherwise the bear
	 * series' last point is used. The ratio is bull / (bull + bear) * 100, so bull 3 and bear 1
	 * give 75; when both are 0 it is 50.
	 */
	private void UpdatePercentSeries() {
		

		int itemCountBull= _bullishSeries._all_EMASeries.get(0).Series.getItemCount();
		int itemCountBear = _bearishSeries._all_EMASeries.get(0).Series.getItemCount();

		RegularTimePeriod time = _bullishSeries._all_EMASeries.get(0).Series.getTimePeriod(itemCountBull - 1);	
		_bearishSeries._all_EMASeries.get(0).Series.getTimePeriod(itemCountBear - 1);		
		// TimeSeries.getIndex returns a negative value when no item has that period, which fails
		// the test below.
		int indexBearAtTime = _bearishSeries._all_EMASeries.get(0).Series.getIndex(time);

            if (itemCountBull > 0 && itemCountBear > 0) {

            	if (indexBearAtTime > 0) {
            		itemCountBear = indexBearAtTime + 1; //we have a matching bear count so we change the index of the look up that we do
            	}

            	double bull =  _bullishSeries._all_EMASeries.get(0).Series.getValue(itemCountBull - 1).doubleValue();
            	double bear = _bearishSeries._all_EMASeries.get(0).Series.getValue(itemCountBear - 1).doubleValue();
            	double sum = bull + bear;
                double ratio;
                if (sum == 0.0){
                 	 ratio = 50.0;
                 } else {
                 	 ratio = (bull) / sum * 100.0;
                 }

				// Deletes the single oldest item, keeping the percent line at MAXCOUNT points.
				if (datasetPercent.getSeries(0).getItemCount() == MAXCOUNT) {
					datasetPercent.getSeries(0).delete(0, 0);
				}

				// addOrUpdate keyed on the bull time means repeated batches within one bucket
				// overwrite the same percent point instead of adding more.
				datasetPercent.getSeries(0).addOrUpdate(time,
							ratio);
		    }            
    }

	/**
	 * Empties all five series with chart notification off, so the chart redraws once at the end
	 * instead of five times. The ConfigManagers' rate and sum counters are not touched here;
	 * ResetSeries in setSettings does that.
	 */
	private void clearAllPoints() {
		if (null != xyChartPanel) {
			xyChartPanel.getChart().setNotify(false);
		}
		datasetBull.getSeries(0).clear();
		datasetBull.getSeries(1).clear();

		datasetBear.getSeries(0).clear();
		datasetBear.getSeries(1).clear();

		datasetPercent.getSeries(0).clear();

		cylinderPanel.updateCylinder(.5);

        // Shares the object, so any later change to _settings is also seen through savedSettings.
        savedSettings = _settings;
		
        if (null != xyChartPanel) {
            xyChartPanel.getChart().setNotify(true);
        }
        symbolTicker.reset();
	}

    /**
     * The fixed 0..0.2 range is kept only when all four bull and bear series peak at or below 0.2.
     * For example, bull peaks of 0.1 and 0.05 with a bear peak of 0.5 switch the axis back to auto
     * range.
     */
    private void SetYAxisScale() {
        if (datasetBull.getSeries(0).getMaxY() <= _minYValue
                && datasetBull.getSeries(1).getMaxY() <= _minYValue) {
        	rangeAlertsAxis.setRange(0, _minYValue);
            if (datasetBear.getSeries(0).getMaxY() <= _minYValue
                    && datasetBear.getSeries(1).getMaxY() <= _minYValue) {
            	rangeAlertsAxis.setRange(0, _minYValue);
            } else {
            	rangeAlertsAxis.setAutoRange(true);
            }
            return;
        }
        rangeAlertsAxis.setAutoRange(true);
    }

    /**
     * Keeps exactly one of the three items checked by hand; no ButtonGroup ties them together.
     */
    private void UpdateCheckedItems(JMenuItem chosenItem) {
		if (chosenItem == showPointsToolStripMenuItem) {
        	showPointsToolStripMenuItem.setSelected(true);
        	showPercentToolStripMenuItem.setSelected(false);
        	showBothToolStripMenuItem.setSelected(false);
    		
    	} else if (chosenItem == showPercentToolStripMenuItem) {
        	showPointsToolStripMenuItem.setSelected(false);
        	showPercentToolStripMenuItem.setSelected(true);
        	showBothToolStripMenuItem.setSelected(false);

    	} else if (chosenItem == showBothToolStripMenuItem) {
        	showPointsToolStripMenuItem.setSelected(false);
        	showPercentToolStripMenuItem.setSelected(false);
        	showBothToolStripMenuItem.setSelected(true);
    	}

	}
    
    /**
     * Series order matters: index 0 is the fast line and index 1 the slow line. Renderer settings
     * and setSettings both address the series by these indexes.
     */
    private TimeSeriesCollection createDatasetBull() {

        final TimeSeriesCollection dataset = new TimeSeriesCollection();
        seriesBullFast = new TimeSeries("New Highs");
        seriesBullFast.setDescription("New Highs");
        seriesBullSlow = new TimeSeries("Slow");
        dataset.addSeries(seriesBullFast);
        dataset.addSeries(seriesBullSlow);

        return dataset;

    }
    
    /**
     * Same layout as the bull dataset: fast at index 0, slow at index 1.
     */
    private TimeSeriesCollection createDatasetBear() {

	    final TimeSeriesCollection dataset = new TimeSeriesCollection();
	    seriesBearFast = new TimeSeries("New Lows");
	    seriesBearFast.setDescription("New Lows");
	    
	    seriesBearSlow = new TimeSeries("Slow");
        dataset.addSeries(seriesBearFast);
        dataset.addSeries(seriesBearSlow);

        return dataset;

    }    

	/**
	 * A single series at index 0, which UpdatePercentSeries appends to and the menu handlers show
	 * or hide.
	 */
	private TimeSeriesCollection createDatasetPercent() {

		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		seriesPercent = new TimeSeries ("Percent");
		dataset.addSeries(seriesPercent);
		
		return dataset;
		
	}
	/**
	 * Builds a one-column category dataset holding 50.0 for each of the two keys.
	 */
	private DefaultCategoryDataset createDatasetStacked() {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();  
				
		dataset.addValue(50.0, "New Highs", "");
		dataset.addValue(50.0, "New Lows", "");  
		
		return dataset;
	}

    /**
     * Splits the running sums the managers have built up since their last ResetSeries, not the
     * latest points. For example, sums of 30 and 10 set the cylinder to 30 / 40 = 0.75. The update
     * is made only when both fast series have the same non-zero point count and both sums are
     * positive.
     */
    private void UpdateSumSeries() {
    	if (datasetBull.getSeries(0).getItemCount() > 0
                && datasetBear.getSeries(0).getItemCount() > 0 
                && datasetBull.getSeries(0).getItemCount() == datasetBear.getSeries(0).getItemCount()
                && _bullishSeries._sumSeries > 0
                && _bearishSeries._sumSeries > 0 
                ) {
    		double denominator = _bullishSeries._sumSeries + _bearishSeries._sumSeries;
            double greenPercent =  _bullishSeries._sumSeries / denominator;

            cylinderPanel.updateCylinder(greenPercent);
        }
	}

    /**
     * Lays the chart out for the checked Show Points / Percent / Both item, once the chart exists.
     */
    private void applyShowChoice() {
        if (null != rendererPercent) {
            for (JMenuItem item : new JMenuItem[] {showPointsToolStripMenuItem, showPercentToolStripMenuItem, showBothToolStripMenuItem}) {
                if (item.isSelected()) {
                    // A synthetic event runs the same branch as a real click, so the layout code
                    // exists in only one place.
                    actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getText()));
                }
            }
        }
    }

    /**
     * The flags are checked in order and later ones win: if showPoints and showBoth are both true,
     * Show Both ends up checked. If all are false, the checked item is left unchanged.
     */
    private void UpdateSelectedMenuItem() {

		if (_settings.showPoints) {
        	showPointsToolStripMenuItem.setSelected(true);
        	showPercentToolStripMenuItem.setSelected(false);
        	showBothToolStripMenuItem.setSelected(false);
    		
    	}
		if (_settings.showPercent) {
        	showPointsToolStripMenuItem.setSelected(false);
        	showPercentToolStripMenuItem.setSelected(true);
        	showBothToolStripMenuItem.setSelected(false);

    	}
		if (_settings.showBoth) {
        	showPointsToolStripMenuItem.setSelected(false);
        	showPercentToolStripMenuItem.setSelected(false);
        	showBothToolStripMenuItem.setSelected(true);
    	}
		applyShowChoice();
	}

    JPopupMenu getPopup() {
        return popupMenu;
    }
    /**
     * Stops the timer and both providers, then clears the chart.
     */
    void dispose() {
        clearConfiguration();
    }
    
    /**
     * Nulling each provider means callbacks already queued on the event thread fail their source
     * == _dataProvider test and are dropped.
     */
    private void clearConfiguration() {
		if (timer1 != null) {
			timer1.stop();
		}

		if (null != _bullishSeries._dataProvider) {
			_bullishSeries._dataProvider.stop();
			_bullishSeries._dataProvider = null;
			_bullishSeries.ResetSeries();
		}

		if (null != _bearishSeries._dataProvider) {
			_bearishSeries._dataProvider.stop();
			_bearishSeries._dataProvider = null;
			_bearishSeries.ResetSeries();
		}
		clearAllPoints();
    }

    /**
     * Point shapes are shown only while a series has fewer than 2 points, since a single point
     * draws no line. From the second point on only lines are drawn.
     */
    private void UpdateXYChart() {

		if (datasetBull.getSeries(0).getItemCount() < 2) {
			rendererBull.setBaseShapesVisible(true);
		} else {
			rendererBull.setBaseShapesVisible(false);
		}

		if (datasetBear.getSeries(0).getItemCount() < 2) {
			rendererBear.setBaseShapesVisible(true);
		} else {
			rendererBear.setBaseShapesVisible(false);
		}

		if (datasetPercent.getSeries(0).getItemCount() < 2) {
			rendererPercent.setBaseShapesVisible(true);
		} else {
			rendererPercent.setBaseShapesVisible(false);
		}
	}

    /**
     * Unlike SaveLayout, this writes _settings as last applied, without pulling in the current
     * menu choice or provider configs.
     */
    void getConfiguration(Element description) {
    	//save the settings into the description
    	_settings.Save(description);
    }

    /**
     * Applying DecentSample first gives _settings an object with its own values before the
     * Element's values are loaded into it. savedSettings then shares that object, so Clear returns
     * to this configuration.
     */
    final void setConfiguration(Element description) {
		Settings settings = savedSettings;
		setSettings(Settings.DecentSample());
		setSettings(description);
		savedSettings = _settings;
		UpdateSelectedMenuItem();
    }

	@Override
	public void SaveLayout(Element description) {
		// getSettings takes in the current Show Points / Percent / Both choice.
		getSettings().Save(description);
	}



	@Override
	public String WindowType() {
		// Reported by the pair, which must not be null here.
		return compareCountPair.getFormType();
	}




    /**
     * Manages one side of the comparison. It holds one provider subscription, the rate gathered in
     * the current bucket (_recentCount), the running sum (_sumSeries) and the two weighted series.
     * Data and config callbacks are moved onto the Swing event thread with invokeLater, the thread
     * the Swing Timer also fires on, so this state is changed from a single thread.
     */
    private class ConfigManager implements IStreamingAlerts.Callbacks {
    	private final ICompareCountMainControl _mainControl;
    	private final ConnectionMaster _connectionMaster;
        /**
         * Public so that the outer class can read names and stop it. It is null when no config
         * string is set.
         */
        public IStreamingAlerts _dataProvider;
        /**
         * Per-second rate summed over the batches of the current bucket; StartNewDataPoint sets it
         * back to 0 after each tick.
         */
        private double _recentCount = 0;
        private String _settings;
        private DefaultCategoryDataset SumSeries;
        /**
         * Divisor for turning row counts into rates. Add overwrites it from the settings.
         */
        private int _secondsPerDataPoint = 5;

        /**
         * Running total of bucket rates that feeds the cylinder share; ResetSeries sets it to 0.
         */
        public double _sumSeries = 0;

        private String LegendText;

		@Override
		public void streamingAlertsData(List<RowData> data,
				final IStreamingAlerts source) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Drops batches from a provider that setSettings or clearConfiguration has
					// already replaced.
					if(source==_dataProvider){
						Date time = new Date();
			            long t = time.getTime();
			            //in demo mode the data is delayed
			            if (_connectionMaster.getLoginManager().isDemo()) {
			                time = new Date(t + DEMOTIMEDELAY);
			            }
						
						int count = 0;
						for (int i = 0; i < data.size(); i++) {
							RowData rowData = data.get(i);
							if (!(rowData.getAsString("HISTORICAL").equals("1"))) {
								count++;
							}
							if (source == _bearishSeries._dataProvider){
								symbolTicker.addSymbol(rowData.getAsString("SYMBOL"), Color.RED);
							} else if (source == _bullishSeries._dataProvider) {
								symbolTicker.addSymbol(rowData.getAsString("SYMBOL"), Color.GREEN);
							}
	
							// Each row overwrites the time, so the last row's server TIME wins. An
							// empty batch keeps the local clock, shifted in demo mode. Unfrozen
							// updates ignore this time anyway.
							time = ServerFormats.decodeServerTime(rowData
									.getAsString("TIME"));
						}
	
						if (_secondsPerDataPoint >= 5){
							_recentCount += (double) count / _secondsPerDataPoint;
						}
						else{
							_recentCount += count / 5.0d;
						}
						if (_recentCount <= 0.01){
							_recentCount = 0d;
						} 
						for (int i = 0; i < _all_EMASeries.size(); i++) {
							_all_EMASeries.get(i).UpdateLastPoint(_recentCount,
									time, false);
						}
	
						// Adds the bucket's running rate so far, not only this batch's share of
						// it.
						UpdateSumSeries(_recentCount);
						_mainControl.CheckMinMax();
					
					}
				}
			});
		}

		@Override
		public void streamingAlertsConfig(final IStreamingAlerts source) {
			SwingUtilities.invokeLater(new Runnable(){ public void run(){
				if (source == _dataProvider) {
					_settings = source.getConfig();
					LegendText = source.getWindowName();
					_mainControl.CheckWindowName();
				}
			}});
			
		}

        /**
         * Handles a time series.
         *
         */
        public class SeriesDescription {
        	
            public TimeSeries Series;
            /**
             * Weight of the newest bucket in the blend, on a 0 to 1 scale going by the arithmetic
             * below.
             */
            public double RecentWeight;
            public List<String> TagList = new java.util.ArrayList<String>();

            public String getLegendText() {
                return Series.getDescription();  
            }

            public final void setLegendText(String value) {
                Series.setDescription(value);
            }

            /**
             * _previousCount is the value frozen at the last tick; _previousCountWeight is the
             * weight built up by history, starting at 0.
             */
            private double _previousCount = 0d;
            private double _previousCountWeight = 0d;
            private Date _time = new Date();
            private final Boolean _firstPoint = true;


            /**
             * Sets the series description to an empty string, replacing the one given when the
             * dataset was created.
             */
            public SeriesDescription(TimeSeries series, double recentWeight) {
                Series = series;
                this.RecentWeight = recentWeight;

                this.setLegendText("");
            }


            public void UpdateLastPoint(double recentCount, Date time, Boolean freeze) {

            	// Only a freeze moves the bucket time. Unfrozen calls ignore the time argument and
            	// rewrite the point at the time of the last freeze; before the first freeze there is
            	// no such time yet, so they make no point.
            	if (freeze) {
            		_time = time;
            	} else if (Series.getItemCount() == 0) {
            		return;
            	}

                if (Series.getItemCount() == MAXCOUNT) {
                    Series.delete(0, 0);
                }
                

                // The value is the weighted mean (r * w + p * W) / (w + W). With w = 0.5, the
                // first freeze gives r and raises W to 0.5. The second freeze gives (0.5r + 0.5p)
                // / 1 and raises W to 1 - 0.5 * 0.5 = 0.75.
                double currentValue = (recentCount * RecentWeight) + (_previousCount * _previousCountWeight);
                currentValue /= RecentWeight + _previousCountWeight;
                
                // Points are keyed by whole second. With a 100 ms timer, up to ten freezes fall in
                // one Second and update a single item.
                Series.addOrUpdate(new Second(_time), currentValue); 

                // Only a freeze moves the blend forward: the value becomes the new history and W
                // approaches 1 as W' = 1 - (1 - W)(1 - w).
                if (freeze) {
                	_previousCount = currentValue;
                	double unknownWeight = 1d - _previousCountWeight;
                	unknownWeight *= 1d - RecentWeight;
                	_previousCountWeight = 1d - unknownWeight;
                }
            }
        }

        public ConfigManager(ConnectionMaster connectionMaster, ICompareCountMainControl mainControl) {
        	_connectionMaster = connectionMaster;
        	_mainControl = mainControl;
        }


        public void SetSumSeries(DefaultCategoryDataset  sumSeries) {
            _sumSeries = 0.0001;
        }

        /**
         * Zero rates are skipped. Any other rate is added to the running total that
         * CompareCount.UpdateSumSeries divides into the cylinder share.
         */
        private void UpdateSumSeries(double recentCount) {

            if (recentCount == 0)
            	return;

            if (_sumSeries == 0) {
                _sumSeries = recentCount;
            } else {
                _sumSeries += recentCount;
            }

        }

        /**
         * Runs on every timer tick: freezes the current point at the current time, shifted in demo
         * mode, and opens the next one. Before the login has answered, whether to shift is not
         * known, so no point is made.
         */
        public void StartNewDataPoint() {

            if (null == _connectionMaster.getLoginManager().getAccountStatus())
                return;
            Date currentTime = new Date();
            long t = currentTime.getTime();
            if (_connectionMaster.getLoginManager().isDemo()) {
                currentTime = new Date(t + DEMOTIMEDELAY);
            }

            // Each series freezes with the same bucket rate and time but blends it with its own
            // weight.
            for (int i = 0; i < _all_EMASeries.size(); i++) {
                	_all_EMASeries.get(i).UpdateLastPoint(_recentCount, currentTime, true);
            }

            UpdateSumSeries(_recentCount);
            _mainControl.CheckMinMax();
            // Cleared only after the freeze and the sum have used it, so the next bucket starts
            // from 0.
            _recentCount = 0.0;
        }

        /**
         * Returns null when no series is registered. Otherwise it reads the fast series'
         * description.
         */
        public String getLegendText() {

            if (_all_EMASeries.isEmpty()) {
                return null;
            }
            else {
            	return _all_EMASeries.get(0).getLegendText();	
            }
            	
        }

        private void setLegendText(String value) {
            if (!_all_EMASeries.isEmpty()) {
                _all_EMASeries.get(0).setLegendText(value);
            }
        }

        public String getSettings() {
            return _settings;
        }

        /**
         * Any running provider is stopped before being replaced. A null config leaves no provider,
         * and the window title then falls back to "CompareCount". Otherwise a provider is fetched
         * for the config, this manager is registered as its callback, and then it is started.
         */
        public void setSettings(String value) {
            _settings = value;
            if (null != _dataProvider) {
                _dataProvider.stop();
            }
            if (null == value) {
                _dataProvider = null;
            } else {
                _dataProvider = _connectionMaster.getStreamingAlertsManager().getAlerts(_settings);
                _dataProvider.setCallbacks(this);
                _dataProvider.start();
            }
        }

        /**
         * Filled by Add in call order, so index 0 is the fast series, which the percent, sum and
         * legend code read. Index 1 is the slow series.
         */
        private final List<SeriesDescription> _all_EMASeries = new java.util.ArrayList<SeriesDescription>();

        /**
         * Only forgets the registrations and counters; the TimeSeries points are cleared by Add
         * when the series are registered again.
         */
        public void ResetSeries() {
            _all_EMASeries.clear();
            _recentCount = 0.0;
            _sumSeries = 0.0;
        }

        /**
         * Also sets the rate divisor for the whole manager, so the last Add decides it. Clearing
         * the series removes points drawn under the previous config.
         */
        public void Add(TimeSeries series, double recentWeight, int secondsPerDataPoint) {
            _secondsPerDataPoint = secondsPerDataPoint;
        	_all_EMASeries.add(new SeriesDescription(series, recentWeight));
            series.clear();
        }

    }

    CompareCountPanel cylinderPanel;
    private final TimeSeriesCollection datasetBull;
    private TimeSeries	seriesBullFast;
    private TimeSeries	seriesBullSlow;
    private final TimeSeriesCollection datasetBear;
    private TimeSeries	seriesBearFast;
    private TimeSeries	seriesBearSlow;
    private final TimeSeriesCollection datasetPercent; 
    private TimeSeries seriesPercent;
    private ChartPanel xyChartPanel;

	private XYLineAndShapeRenderer rendererBull;
	private XYLineAndShapeRenderer rendererBear;
	private XYLineAndShapeRenderer rendererPercent;

	private ValueAxis rangePercentAxis;
	private ValueAxis rangeAlertsAxis;

	private String currentTitle = "";
	private JPanel pnlCompareCountFooter;
	private JPanel topPanel;

	/**
	 * Null until setConfiguration's first setSettings call assigns a clone of DecentSample.
	 */
	private Settings _settings;

    /**
     * Always records the title locally. It is pushed to the window master only once the pair and
     * its master are available.
     */
    private void setTheTitle(String title) {
        currentTitle = title;
        if(null != compareCountPair && null != compareCountPair.getWindowMaster()){
            compareCountPair.getWindowMaster().setWindowName(currentTitle);
        }
    }
    
    public String getTheTitle() {
    	return currentTitle;
    }

    @SuppressWarnings("unchecked")
	private void initComponents(){
        topPanel = new JPanel();
        
        this.setLayout(new BorderLayout());

 
        GroupLayout topPanelLayout = new GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 401, Short.MAX_VALUE)
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 354, Short.MAX_VALUE)
        );

        this.add(topPanel, BorderLayout.CENTER);
	}

	

}
