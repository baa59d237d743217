/*
 * Plots live alert rates from two streams ("New Highs" and "New Lows") as fast and slow weighted
 * lines, a hidden percent line and a stacked share bar. Each side has a ConfigManager that counts
 * live rows from its stream, turns them into a per-second rate and rewrites the open point of its
 * two TimeSeries on every batch. A Swing Timer created by defineTimer calls StartNewDataPoint on
 * both managers to close that point. After every batch and every tick, a manager calls back into
 * CheckMinMax, which derives the percent point from the latest bull and bear values. Stream
 * callbacks are posted with invokeLater, so all series and chart changes run on the Swing event
 * thread alongside the timer. The charts are built only once, on the first tick at which both fast
 * series hold data.
 */
package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Implements ICompareCountMainControl so each ConfigManager can call back into CheckMinMax and
 * CheckWindowName after it changes its series.
 */
public class CompareCount extends JPanel implements ActionListener, ICompareCountMainControl
{
    private ConnectionMaster _connectionMaster;
    /**
     * Bull side; it feeds datasetBull series 0 (fast) and 1 (slow), and _bearishSeries feeds
     * datasetBear the same way.
     */
    private ConfigManager _bullishSeries;
    private ConfigManager _bearishSeries;
    /**
     * Cap on points kept in each series, percent series included; at the cap the oldest point is
     * dropped before a new one is added. At 5 seconds per point, 720 points cover 3600 seconds.
     */
    private static int MAXCOUNT = 720;
    /**
     * -20 * 60 * 1000 = -1,200,000 ms, so demo logins stamp local times 20 minutes earlier.
     */
    private static long DEMOTIMEDELAY = -20 * 60 * 1000;
    private static double _minYValue = .2;

    private JFrame parentFrame = null;
    private Timer timer1;
    private JMenuItem configureToolStripMenuItem = null;
    private JMenuItem clearToolStripMenuItem = null;
    private JCheckBoxMenuItem showPointsToolStripMenuItem = null;
    private JCheckBoxMenuItem showPercentToolStripMenuItem = null;
    private JCheckBoxMenuItem showBothToolStripMenuItem = null;
    private JMenu saveMenu = null;
    private JMenuItem saveAsToolStripMenuItem = null;
    private JMenuItem saveToCloudToolStripMenuItem = null;
    private JMenuItem saveContentsToolStripMenuItem = null;
    private JMenuItem saveAsDefaultToolStripMenuItem = null;
    /**
     * Fired by timer1; defineTimer builds a new instance on each call.
     */
    private ActionListener chartUpdater;

    private JPopupMenu popupMenu = new JPopupMenu();
    /**
     * clearAllPoints assigns _settings to this field, so it refers to the same object and is not a
     * clone.
     */
    public Settings Settings;

    private JSplitPane chartSplitPane;
    private TimeSeriesCollection datasetBull;
    private TimeSeries seriesBullFast;
    private TimeSeries seriesBullSlow;
    private TimeSeriesCollection datasetBear;
    private TimeSeries seriesBearFast;
    private TimeSeries seriesBearSlow;
    private TimeSeriesCollection datasetPercent;
    private TimeSeries seriesPercent;
    private CategoryDataset datasetStacked;
    private ChartPanel sumChartPanel;
    private ChartPanel xyChartPanel;
    private XYItemRenderer rendererBull;
    private XYItemRenderer rendererBear;
    private XYItemRenderer rendererPercent;
    private ValueAxis rangePercentAxis;
    /**
     * setSettings stores value.clone() here, and getSettings fills this object with the current
     * state before returning its clone.
     */
    private com.meldevik.gui.Settings _settings;

    
    /**
     * Order matters: initComponents creates topPanel, which addPopupMenuItems and initCharts use;
     * the datasets and both managers must exist before setSettings reads datasetBull and
     * datasetBear. The charts themselves are not built here.
     */
    public CompareCount(ConnectionMaster connectionMaster)
    {    	
        parentFrame = (JFrame)SwingUtilities.getRoot(this);           
        this.setLayout(new BorderLayout());
        
        _connectionMaster = connectionMaster;
                
        initComponents();
        
        datasetBull = createDatasetBull();
        datasetBear = createDatasetBear();
        datasetPercent = createDatasetPercent();
        datasetStacked = createDatasetStacked();

        _bullishSeries = new ConfigManager(connectionMaster, this); 
        _bearishSeries = new ConfigManager(connectionMaster, this); 

        // Starts both streams and the timer.
        setSettings(com.meldevik.gui.Settings.DecentSample());
        this.UpdateWindowTitle();

        addPopupMenuItems();
        // The menu is attached to topPanel; initCharts later removes the built-in JFreeChart
        // popups from both chart panels.
        topPanel.setComponentPopupMenu(popupMenu);
    }

    /**
     * Each item registers this panel as its listener, and actionPerformed tells the items apart by
     * comparing the event source with these fields.
     */
    private void addPopupMenuItems()
    {      
		configureToolStripMenuItem = new JMenuItem("Configure");
		configureToolStripMenuItem.addActionListener(this);
		popupMenu.add(configureToolStripMenuItem);

        clearToolStripMenuItem = new JMenuItem("Clear");
        clearToolStripMenuItem.addActionListener(this); 
        popupMenu.add(clearToolStripMenuItem);

        popupMenu.addSeparator();	

        showPointsToolStripMenuItem = new JCheckBoxMenuItem("Show Points.");
        showPointsToolStripMenuItem.addActionListener(this); 
        popupMenu.add(showPointsToolStripMenuItem);	

        showPercentToolStripMenuItem = new JCheckBoxMenuItem("Show Percent");
        showPercentToolStripMenuItem.addActionListener(this); 
        popupMenu.add(showPercentToolStripMenuItem);
        
        showBothToolStripMenuItem = new JCheckBoxMenuItem("Show Both");
        showBothToolStripMenuItem.addActionListener(this); 
        popupMenu.add(showBothToolStripMenuItem);
        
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
        
        popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            	}

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {               
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /**
     * Builds one XYPlot holding three datasets: index 0 bull (renderer from the factory), index 1
     * bear (red), and index 2 percent on its own range axis. Beside it sits a stacked bar chart,
     * and both go into a split pane in topPanel. The timer calls this once both fast series have
     * data.
     */
    private void initCharts()
    {
    	JFreeChart chart1 ;
    	ChartTheme darkness = StandardChartTheme.createDarknessTheme();
    	
        // ChartFactory.setChartTheme is static, so the darkness theme applies to every chart the
        // factory creates afterwards, both charts below included.
        ChartFactory.setChartTheme(darkness);
        
    	// Arguments: no title, axis labels, bull dataset, legend on, tooltips on, URLs off.
    	chart1 = ChartFactory.createTimeSeriesChart(
		    "", 
		    "Time of Day", 
		    "Alerts/Sec", 
		    datasetBull, 
		    true, 
		    true, 
		    false); 

    	ChartUtilities.applyCurrentTheme(chart1);
            
        XYPlot plot = (XYPlot) chart1.getPlot();  

        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));  

        // Access Renderer Index 0
        rendererBull= plot.getRenderer(0);
        // Both bull lines are green and differ only by stroke: fast at 2.0 and slow at 1.0.
        rendererBull.setSeriesPaint(0, Color.GREEN);
        rendererBull.setSeriesPaint(1, Color.GREEN);
        rendererBull.setSeriesStroke(0, new BasicStroke(2.0F));
        rendererBull.setSeriesStroke(1, new BasicStroke(1.0F));

        // don't show hidden series in the legend;
        rendererBull.setSeriesVisibleInLegend(1, false);

        // Modify renderer index 1
        plot.setDataset(1, datasetBear);

        XYLineAndShapeRenderer renderer1 = new XYLineAndShapeRenderer();  

        renderer1.setSeriesPaint(0, Color.RED);
        renderer1.setSeriesPaint(1, Color.RED);
        
        renderer1.setBaseShapesVisible(false);
        renderer1.setBaseShapesFilled(false);
        renderer1.setSeriesStroke(0, new BasicStroke(2.0F));
        renderer1.setSeriesStroke(1, new BasicStroke(1.0F));
        
        // don't show hidden series in the legend;
        renderer1.setSeriesVisibleInLegend(1, false);

        plot.setRenderer(1, renderer1);  
        rendererBear = plot.getRenderer(1); 

        // new axis for percent series (3rd axis with index 2 in plot)
        NumberAxis axis2 = new NumberAxis("% New Highs");  
        axis2.setAutoRangeIncludesZero(true);  

        plot.setDataset(2, datasetPercent);
        plot.setRangeAxis(2, axis2);  
        // Maps dataset 2 to axis 2, so percent values (0 to 100) scale independently of the
        // alerts/sec axis.
        plot.mapDatasetToRangeAxis(2, 2);  

        XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();  
        renderer2.setSeriesPaint(0, Color.BLUE);
        renderer2.setBaseShapesVisible(false);
        renderer2.setBaseShapesFilled(false);
        renderer2.setSeriesStroke(0, new BasicStroke(2.0F));
        
        plot.setRenderer(2, renderer2);  
        rendererPercent = plot.getRenderer(2); 
        rangePercentAxis = plot.getRangeAxisForDataset(2);

        // The percent line, its legend entry and its axis all start hidden.
        rendererPercent.setSeriesVisible(0, false);
        rendererPercent.setSeriesVisibleInLegend(0, false);
        rangePercentAxis.setVisible(false);

        xyChartPanel = new ChartPanel(chart1, true);

        // sumSeries
        JFreeChart sumChart = ChartFactory.createStackedBarChart(
        		"",  // chart title
        		"Category",  // domain axis label
        		"Values",  // range axis label
        		datasetStacked,  // data
        		PlotOrientation.VERTICAL,  // orientation
        		false,  // include legend
        		true,  // tooltips
        		false  // urls
        		);  

        CategoryPlot plotSum = (CategoryPlot)sumChart.getPlot();
        plotSum.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plotSum.setOutlineVisible(false);
        
        StackedBarRenderer renderer3 = (StackedBarRenderer)plotSum.getRenderer();
        // Bars are drawn as shares of the column total, so the initial 50 and 50 show as two equal
        // halves.
        renderer3.setRenderAsPercentages(true);
        renderer3.setDrawBarOutline(false);
        
        renderer3.setBaseItemLabelsVisible(false);
        // In this generator, {3} is the item's share of the total formatted with "0.00%", so a
        // share of 0.5 reads "50.00%". The labels themselves are switched off just above.
        renderer3.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator("{3}", NumberFormat.getIntegerInstance(), new DecimalFormat("0.00%")));
        renderer3.setBaseItemLabelFont(new Font("Tahoma", Font.PLAIN, 12));
        renderer3.setBaseItemLabelPaint(Color.BLACK);
       
        CategoryAxis domainAxis = plotSum.getDomainAxis();
        domainAxis.setVisible(false);
      
        ValueAxis rangeAxis = plotSum.getRangeAxis();
        rangeAxis.setVisible(false);

        // colour the bars and remove the gridlines
        CategoryItemRenderer rendererItem = plotSum.getRenderer();
        // Series index follows the order rows were added in createDatasetStacked: 0 is New Highs
        // in green and 1 is New Lows in red.
        rendererItem.setSeriesPaint(0, Color.GREEN);
        rendererItem.setSeriesPaint(1, Color.RED);
        plotSum.setDomainGridlinesVisible(false);
        plotSum.setRangeGridlinesVisible(false);

        sumChartPanel = new ChartPanel(sumChart);

        // both side by side
        chartSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sumChartPanel, xyChartPanel);
        
        chartSplitPane.setOneTouchExpandable(false);       
        chartSplitPane.setDividerSize(10);
        // These minimum widths (50 and 100 pixels) limit how far the divider can be dragged toward
        // either side.
        Dimension minimumSizeSum = new Dimension(50, 10);
        Dimension minimumSizeXY = new Dimension(100, 10);
        sumChartPanel.setMinimumSize(minimumSizeSum);
        xyChartPanel.setMinimumSize(minimumSizeXY);       
        
        // Replaces the GroupLayout from initComponents so the split pane fills topPanel.
        topPanel.setLayout(new BorderLayout());
        topPanel.add(chartSplitPane, BorderLayout.CENTER);
        topPanel.repaint();
        topPanel.setVisible(true);
        topPanel.validate();

        sumChartPanel.repaint();
        xyChartPanel.repaint();
        chartSplitPane.setVisible(true);
        chartSplitPane.repaint();
        // Removes JFreeChart's built-in popup menus from both panels.
        sumChartPanel.setPopupMenu(null);
        xyChartPanel.setPopupMenu(null);      
    }
    
    private void UpdateWindowTitle()
    {
        
    }

    /**
     * Refreshes _settings from both managers' current config strings, which streamingAlertsConfig
     * may have replaced, and from the three menu check states. smallBorders is always written as
     * false.
     */
    public Settings getSettings()
    {
        _settings.BearConfigString = _bearishSeries.getSettings();
        _settings.BullConfigString = _bullishSeries.getSettings();

        _settings.showBoth = showBothToolStripMenuItem.getState();
        _settings.showPercent = showPercentToolStripMenuItem.getState();
        _settings.showPoints = showPointsToolStripMenuItem.getState();
        _settings.smallBorders = false;

        return _settings.clone();
    }

    /**
     * ResetSeries must come before Add; otherwise the old SeriesDescriptions stay at index 0 and 1
     * of _all_EMASeries, where the panel reads them. Add clears each TimeSeries, so the plotted
     * data starts again from empty. Fast series get FastRecentWeight and slow series get
     * SlowRecentWeight.
     */
    public void setSettings(com.meldevik.gui.Settings value)
    {
        _settings = value.clone();

        _bullishSeries.setSettings(_settings.BullConfigString);
        _bullishSeries.ResetSeries();
        _bullishSeries.Add(datasetBull.getSeries(0), _settings.FastRecentWeight, _settings.SecondsPerDataPoint);
        _bullishSeries.Add(datasetBull.getSeries(1), _settings.SlowRecentWeight, _settings.SecondsPerDataPoint);

        _bearishSeries.setSettings(_settings.BearConfigString);
        _bearishSeries.ResetSeries();
        _bearishSeries.Add(datasetBear.getSeries(0), _settings.FastRecentWeight, _settings.SecondsPerDataPoint);
        _bearishSeries.Add(datasetBear.getSeries(1), _settings.SlowRecentWeight, _settings.SecondsPerDataPoint);

        // Replaces the running timer so its interval follows the new SecondsPerDataPoint.
        defineTimer();
    }
    
    /**
     * Called by a manager after each data batch and each timer tick. Any exception from the two
     * steps ends here, so the calling callback or tick still finishes.
     */
    public void CheckMinMax()
    {
        try
        {
            this.UpdatePercentSeries();
            this.SetYAxisScale();
        }
        catch(Exception e)
        {
            e.toString();
        }
    }
    
    public void CheckWindowName()
    {
        this.UpdateWindowTitle();
    }
        
    /**
     * Ensures initCharts runs only once; it is read and set only on the event thread.
     */
    private Boolean chartInitialized = false; 
    private JPanel topPanel;
    
    /**
     * Stops any previous timer first, so only one timer drives StartNewDataPoint at a time.
     */
    private void defineTimer()
    {
        chartUpdater = new ActionListener()  
        {
            public void actionPerformed(ActionEvent e)
            {
                // Close the pending update and start another
                _bullishSeries.StartNewDataPoint();
                _bearishSeries.StartNewDataPoint();

                // The charts wait until both sides hold at least one point, which the first tick
                // after setSettings creates through StartNewDataPoint.
                if (_bullishSeries._all_EMASeries.get(0).Series.getItemCount() > 0 &&
                    _bearishSeries._all_EMASeries.get(0).Series.getItemCount() > 0 &&
                    !chartInitialized)
                {
                    initCharts();
                    chartInitialized = true;
                }
            }
        };

        if (timer1 != null)
            timer1.stop();

        // Without a point interval, ticks come every 100 ms. Otherwise there is one tick per
        // SecondsPerDataPoint.
        if (_settings.SecondsPerDataPoint == 0)
        {
            // set interval to 100 ms
            timer1 = new Timer(100, chartUpdater);  
        }
        else
        {
            // Example: SecondsPerDataPoint = 5 gives a 5000 ms interval.
            timer1 = new Timer(_settings.SecondsPerDataPoint * 1000, chartUpdater);   
        }

        timer1.start();
    }
        
    public void actionPerformed(ActionEvent e) 
    {
        if (e.getSource() instanceof JMenuItem)
    	{	
        	JMenuItem menuItem = ((JMenuItem)e.getSource());
            	
    	
        	if (menuItem == configureToolStripMenuItem)
        	{
        	}
        
            else if(menuItem == showPointsToolStripMenuItem)
            {
                if (showPointsToolStripMenuItem.isSelected())
                {
               }
            }
            else if(menuItem == showPercentToolStripMenuItem)
            {
                if (showPercentToolStripMenuItem.isSelected())
                {
               }
            }
            else if(menuItem == showBothToolStripMenuItem)
            {
                if (showBothToolStripMenuItem.isSelected())
                {
                }
            }
    	}
    }
    
    /**
     * One per side. It owns a single IStreamingAlerts source and its SeriesDescriptions; it adds
     * to _recentCount on each batch and closes the open point on each timer tick.
     */
    private class ConfigManager implements IStreamingAlerts.Callbacks
    {
        private final ICompareCountMainControl _mainControl;
        private ConnectionMaster _connectionMaster;
        private IStreamingAlerts _dataProvider;

        /**
         * Rate added up since the last StartNewDataPoint, which resets it to 0.
         */
        private double _recentCount;
        /**
         * Config string of the stream. setSettings sets it, and streamingAlertsConfig replaces it
         * with the source's own config.
         */
        private String _settings;

        private DefaultCategoryDataset SumSeries ;

        private int _secondsPerDataPoint;
        private double _sumSeries = 0;

        private String LegendText;

        /**
         * Runs on the event thread through invokeLater. Batches from a source other than the
         * current _dataProvider, such as one stopped by setSettings, are dropped.
         */
        @Override
        public void streamingAlertsData(final List<RowData> data, final IStreamingAlerts source) {
        	SwingUtilities.invokeLater(new Runnable() {
                public void run() {   
	        			if (source == _dataProvider)
	        	        {
	                        // Local time is used only when the batch has no rows; otherwise each
	                        // row overwrites time with its decoded TIME, so the last row's server
	                        // time wins.
	                        Date time = new Date();
	                        long t= time.getTime();
	                        if (_connectionMaster.getLoginManager().isDemo())
	                        	time = new Date(t + DEMOTIMEDELAY);
	        	        	
	        	        	int count=0;
	        	        	RowData rowData = new RowData();
	        	        	for (int i=0; i < data.size();i++)
	        	        	{				
	        	        		rowData = (RowData) data.get(i);    
	                                                
	                            // Only rows whose HISTORICAL value is not "1" are counted; any
	                            // other value, null included, counts.
	                            if (!"1".equals(rowData.getAsString("HISTORICAL")))
	        						count ++;
	                            
	                            time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
	        	        	}
	                                        
	                        // Add over time, periodical
	                        if (_secondsPerDataPoint >= 5)
	                            _recentCount += ((double) count) / _secondsPerDataPoint;
	                        else
	                            _recentCount += ((double) count) / 5;
	                        
	                        // Treat negligible rates as zero.
	                        if (_recentCount <= .01)
	                            _recentCount = 0;
	
	                        // freeze = false rewrites the open point of every series, fast and
	                        // slow, with the rate so far.
	                        for (int i = 0; i < _all_EMASeries.size(); i++)
	                        {
	                            _all_EMASeries.get(i).UpdateLastPoint(_recentCount, time, false);
	                        }
	                        
	                        UpdateSumSeries(_recentCount);
	                        _mainControl.CheckMinMax();
	                    }
        		}
            });
        }
     
        
        /**
         * Also posted to the event thread, with the same identity check. The new config string
         * becomes what getSettings returns for this side.
         */
        @Override
        public void streamingAlertsConfig(final IStreamingAlerts source)
        {        
        	SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {   
        				if (source == _dataProvider)
        	        	{
        	                _settings = source.getConfig();
        	                LegendText = source.getWindowName();
        	                _mainControl.CheckWindowName();
        	        	}
                }});      
        }

        /**
         * Wraps one TimeSeries with its weight. TagList holds one tag per point: "1" when the
         * point was added, and "0" when the last point was rewritten in place. UpdatePercentSeries
         * reads these tags.
         */
        public class SeriesDescription
        {
		  
            public TimeSeries Series;
            public double RecentWeight;
            public List<String> TagList = new ArrayList<String>();
           
            public String getLegendText()
            {
                return Series.getDescription();
            }
            public void setLegendText(String value)
            {
                Series.setDescription(value);    
            }

            private  double _previousCount = 0;
            private  double _previousCountWeight = 0;
            private  Boolean _recentHasBeenCreated = false;

            public SeriesDescription(TimeSeries series, double recentWeight)
            {
                Series = series;
                RecentWeight = recentWeight;
                setLegendText("");
            }

            /**
             * With freeze false, the first call after a freeze adds a point and later calls
             * rewrite it; with freeze true, the point is rewritten (or added if none is open) and
             * then closed.
             */
            public void UpdateLastPoint(double recentCount, Date time, Boolean freeze)
            {
                double currentValue;
                
                // Weighted average of the new rate and the closed history. Example: recent 2.0 at
                // weight 0.3 and previous 1.0 at weight 0.51 give (0.6 + 0.51) / 0.81 ≈ 1.37.
                currentValue = recentCount*RecentWeight + _previousCount* _previousCountWeight;
                currentValue /= RecentWeight + _previousCountWeight;

                double[] values = { currentValue };

                if (_recentHasBeenCreated)
                {
                    // The series can be emptied while a point is open (for example by
                    // clearAllPoints), and the update is then dropped.
                    if (Series.getItemCount() == 0)
                        return; // Ignore this point altogether.
                    // Delete then add, so the open point moves to the new timestamp, and its tag
                    // becomes "0".
                    Series.delete(Series.getItemCount() - 1, Series.getItemCount() - 1);    
                    Series.add(new Second(time), currentValue);	
                    TagList.set(Series.getItemCount() - 1, "0"); 
                }
                else
                {
                	// The oldest point and its tag are removed together so TagList stays aligned
                	// with the series.
                	if (Series.getItemCount() == MAXCOUNT)
                	{
                		Series.delete(0,0);
                		TagList.remove(0);
                	}
                	                		
                	int countBefore = Series.getItemCount();
                	// addOrUpdate on a second that already exists only changes the value, so a tag
                	// is added only when the count grew.
                	Series.addOrUpdate(new Second(time), currentValue);	
                	if (Series.getItemCount() > countBefore)
                		TagList.add("1");
                	if (Series.getItemCount() == 1)
                	{;}
                }

                if (freeze)
                {
                    // Reset for Next Point;
                    _recentHasBeenCreated = false;
                    _previousCount = currentValue;
                    double unknownWeight;

                    // History weight grows as 1 - (1 - w)^n. Example: with RecentWeight 0.3, it is
                    // 0.3 after the first freeze and 1 - 0.7 × 0.7 = 0.51 after the second.
                    unknownWeight = 1 - _previousCountWeight;
                    unknownWeight *= (1.0 - RecentWeight);
                    _previousCountWeight = 1.0 - unknownWeight;
                }
                else
                    _recentHasBeenCreated = true;
            }
        }

        /**
         * No stream starts until setSettings is called.
         */
        public ConfigManager(ConnectionMaster connectionMaster, ICompareCountMainControl mainControl)
        {
            _connectionMaster = connectionMaster;  
            _mainControl = mainControl;
        }

        public void SetSumSeries(DefaultCategoryDataset series )
        {
            _sumSeries = .1 / 1000;
        }

        /**
         * Adds nonzero rates to _sumSeries; ResetSeries sets it back to 0.
         */
        private void UpdateSumSeries(double recentCount)
        {
            if (recentCount == 0)
                return;

            if (_sumSeries == 0)
                _sumSeries = recentCount;
            else
                _sumSeries += recentCount;
        } 
        
        /**
         * Called on each timer tick. It closes the open point of each series at local time
         * (shifted for demo), not at server time, then zeroes the rate for the next interval.
         */
        public void StartNewDataPoint()
        {            	
            Date currentTime = new Date();
            long t= currentTime.getTime();
            if (_connectionMaster.getLoginManager().isDemo())
            	currentTime = new Date(t + DEMOTIMEDELAY);
         
            for (int i = 0; i < _all_EMASeries.size(); i++)
            {
                // This will update every series.
                _all_EMASeries.get(i).UpdateLastPoint(_recentCount, currentTime, true);                    	
            }	
            
             //The sum line only update after every "normal" data point
            UpdateSumSeries(_recentCount);

            _mainControl.CheckMinMax();
            _recentCount = 0;
        }

        public String getLegendText()
        {
            if (_all_EMASeries.isEmpty())
                return null;
            // The first series carries the legend text.
            return _all_EMASeries.get(0).getLegendText();
        }
        
        private void setLegendText(String value)
        {
            if (!_all_EMASeries.isEmpty())
                _all_EMASeries.get(0).setLegendText(value);
        }

        public String getSettings()
        {
            return _settings;
        }
        
        /**
         * Stops the old provider before replacing it. A null value leaves this side without a
         * stream; otherwise the new source reports to this manager.
         */
        public void setSettings(String value)
        {
            _settings = value;
            if (null != _dataProvider)
                _dataProvider.stop();
            if (null == value)
                _dataProvider = null;
            else {
                _dataProvider =  _connectionMaster.getStreamingAlertsManager().getAlerts(_settings);
                _dataProvider.setCallbacks(ConfigManager.this);
                _dataProvider.start();
            }
        }
        
        /**
         * Order follows Add: index 0 is fast and index 1 is slow. The panel reads index 0 directly
         * in defineTimer and UpdatePercentSeries.
         */
        private final List<SeriesDescription> _all_EMASeries = new ArrayList<SeriesDescription>();

        /**
         * Drops the descriptions but not the points; the TimeSeries are cleared in Add.
         */
        public void ResetSeries()
        {
            _all_EMASeries.clear();
            _recentCount = 0;
            _sumSeries = 0;
        }

        /**
         * secondsPerDataPoint is stored once per manager, so the last call wins. Clearing the
         * series matches the new description's empty TagList.
         */
        public void Add(TimeSeries series, double recentWeight, int secondsPerDataPoint)
        {
            _secondsPerDataPoint = secondsPerDataPoint;
            _all_EMASeries.add(new SeriesDescription(series, recentWeight));
            series.clear();  
        }    
    }

    public void UpdateChartDisplay(){
    	
    }

    private void SetYAxisScale()
    {
    }
    
    private void UpdateCheckedItems(String item)
    {
        if (item == "Show Points")
        {
            showPointsToolStripMenuItem.setState(true);
            showPercentToolStripMenuItem.setState(false);
            showBothToolStripMenuItem.setState(false);
        }
        else if (item == "Show Percent")
        {
            showPointsToolStripMenuItem.setState(false);
            showPercentToolStripMenuItem.setState(true);
            showBothToolStripMenuItem.setState(false);
        }
        else if (item == "Show Both")
        {
            showPointsToolStripMenuItem.setState(false);
            showPercentToolStripMenuItem.setState(false);
            showBothToolStripMenuItem.setState(true);
        }
    }
    
    /**
     * Runs only when both fast series are non-empty and have equal counts, and their last tags
     * match, so both sides are at the same stage. The ratio is bull / (bull + bear) × 100, and 50
     * when both are 0; for example, bull 3 and bear 1 give 75.
     */
    private void UpdatePercentSeries()
    {
	    if (     datasetBull.getSeries(0).getItemCount() > 0
            && datasetBear.getSeries(0).getItemCount() > 0
            && datasetBull.getSeries(0).getItemCount() == datasetBear.getSeries(0).getItemCount())
	    {	    	
	        if(!_bullishSeries._all_EMASeries.get(0).TagList.get(datasetBull.getSeries(0).getItemCount()-1)
	            .equals(_bearishSeries._all_EMASeries.get(0).TagList.get(datasetBear.getSeries(0).getItemCount()-1)))
	        {            	
	                return;
	        }
	
	        double ratio = 0;
	        double sum = 0;
	        
	        int itemCount = datasetBull.getSeries(0).getItemCount();            
	        double bull = datasetBull.getSeries(0).getValue(itemCount-1).doubleValue();            
	        RegularTimePeriod time = datasetBull.getSeries(0).getTimePeriod(itemCount-1);
	        
	        itemCount = datasetBear.getSeries(0).getItemCount();            
	        double bear = datasetBear.getSeries(0).getValue(itemCount-1).doubleValue();
	        // ending get last point. 
	        
	        sum = bull + bear;
	
	        if (sum == 0)
	            ratio = 50;
	        else
	            ratio = bull / sum * 100; 
	
	        double value = ratio;
	        
	        // A last bull tag of "0" means that point was rewritten in place, so the last percent
	        // point is replaced rather than a new one added.
	        if (_bullishSeries._all_EMASeries.get(0).TagList.get(datasetBull.getSeries(0).getItemCount()-1).equals("0") && datasetPercent.getSeries(0).getItemCount() > 0)
	        {
	            // update the last point
	            int count = datasetPercent.getSeries(0).getItemCount();
	            datasetPercent.getSeries(0).delete(count-1,count-1);
	            // The percent point takes the bull point's time period.
	            datasetPercent.getSeries(0).addOrUpdate(time, value);
	        }
	        else
	        {    
	            // add a new point
	            if (datasetPercent.getSeries(0).getItemCount() == MAXCOUNT)
	            	datasetPercent.getSeries(0).delete(0,0);
	            
	            // When the percent series is at MAXCOUNT, its oldest point is removed first.
	            datasetPercent.getSeries(0).addOrUpdate(time, value);
	        }
	    }
    }
    
    /**
     * Requires initCharts to have run, because both chart panels are created there. Notifications
     * are suspended while the series are cleared, then restored, and both charts are repainted.
     */
    private void clearAllPoints()
    {
        sumChartPanel.getChart().setNotify(false);
        xyChartPanel.getChart().setNotify(false);

        datasetBull.getSeries(0).clear();
        datasetBull.getSeries(1).clear();

        datasetBear.getSeries(0).clear();
        datasetBear.getSeries(1).clear();

        datasetPercent.getSeries().clear();

        Settings = _settings;
      
        sumChartPanel.getChart().setNotify(true);
        xyChartPanel.getChart().setNotify(true);

        sumChartPanel.repaint();
        xyChartPanel.repaint();
    }

    /**
     * Both rows start at 50 under a single column key "", so the bar first shows an even split.
     */
    private CategoryDataset createDatasetStacked() {   
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();     
        dataset.addValue(50, "New Highs", "");
        dataset.addValue(50,"New Lows", "");  
        return dataset;  
    }  
    
    /**
     * The fast series is at index 0 and the slow one at index 1; setSettings and the renderer
     * setup rely on these indices.
     */
    private TimeSeriesCollection createDatasetBull() {

        TimeSeriesCollection dataset = new TimeSeriesCollection();  
        seriesBullFast = new TimeSeries("New Highs");
        seriesBullSlow = new TimeSeries("Slow");
        dataset.addSeries(seriesBullFast);  
        dataset.addSeries(seriesBullSlow);  
        return dataset;  
    }  

    private TimeSeriesCollection createDatasetBear() {

        TimeSeriesCollection dataset = new TimeSeriesCollection();  
        seriesBearFast = new TimeSeries("New Lows");  
        seriesBearSlow = new TimeSeries("Slow");  
        dataset.addSeries(seriesBearFast);  
        dataset.addSeries(seriesBearSlow);  
        return dataset;  
    }  
    
    private TimeSeriesCollection createDatasetPercent() {
        TimeSeriesCollection dataset = new TimeSeriesCollection();           
        seriesPercent = new TimeSeries("Percent");       
        dataset.addSeries(seriesPercent);
        return dataset;  
    }  
    
	/**
	 * Replaces the BorderLayout set in the constructor with a GroupLayout that fills the panel
	 * with topPanel inside container gaps. topPanel's own 389 × 342 gaps apply only until
	 * initCharts gives it a BorderLayout.
	 */
	private void initComponents() {    
		topPanel = new JPanel();

    	GroupLayout topPanelLayout = new GroupLayout(topPanel);
    	topPanel.setLayout(topPanelLayout);
    	topPanelLayout.setHorizontalGroup(
    	    topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        .addGap(0, 389, Short.MAX_VALUE)
    	);
    	topPanelLayout.setVerticalGroup(
    	    topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        .addGap(0, 342, Short.MAX_VALUE)
    	);

    	GroupLayout layout = new GroupLayout(this);
    	this.setLayout(layout);
    	layout.setHorizontalGroup(
    	    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        .addGroup(layout.createSequentialGroup()
    	            .addContainerGap()
    	            .addComponent(topPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    	            .addContainerGap())
    	);
    	layout.setVerticalGroup(
    	    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        .addGroup(layout.createSequentialGroup()
    	            .addContainerGap()
    	            .addComponent(topPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    	            .addContainerGap())
    	);
	}                      

}
