/*
 * Tests the Compare Count window inside a shown program that is started once for the class and
 * stopped after it. One test lets live bullish and bearish alert streams fill the chart. It then
 * checks that a double-click on the symbol ticker reaches the host's symbol linking listener, and
 * saves and restores the layout with percent shown. The other test cuts the streams, stops the
 * window's point timer and fires it by hand, feeding alert rows straight into the two series
 * callbacks to check the weighted averages and the percent exactly. Chart state is read from the
 * JFreeChart plot found in the window: dataset 0 for the bulls, 1 for the bears and 2 for the
 * percent.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.find;
import static com.meldevik.StandIn.fullAccount;
import static com.meldevik.StandIn.menuItem;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.open;
import static com.meldevik.StandIn.saveLayout;
import static com.meldevik.StandIn.startShownProgram;
import static com.meldevik.StandIn.stopProgram;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn.EdtAction;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.external.PanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.XmlHelper;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Compare Count window, opened from the program's start against the stand-in server.
 */
public class CompareCountWindowTest {

    private static WindowMaster windowMaster;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startShownProgram(fullAccount("comparecounttester"));
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProgram();
    }

    /**
     * Polls up to 20 seconds for a ChartPanel anywhere inside the window, then fetches its plot on
     * the event thread.
     */
    private static XYPlot waitForChart(final CompareCount compareCount) throws Exception {
        waitFor("the chart", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return null != find(compareCount, ChartPanel.class);
            }
        }, 20000);
        return onEdt(new Callable<XYPlot>() {
            @Override
            public XYPlot call() {
                return find(compareCount, ChartPanel.class).getChart().getXYPlot();
            }
        });
    }

    /**
     * The dataset must be a TimeSeriesCollection; in dataset 0, series 0 is read as the fast
     * average and series 1 as the slow one.
     */
    private static TimeSeries series(XYPlot plot, int dataset, int series) {
        return ((TimeSeriesCollection) plot.getDataset(dataset)).getSeries(series);
    }

    /**
     * Reads the newest item, so the series must hold at least one; with an item count of 0 the
     * index would be -1.
     */
    private static double last(TimeSeries series) {
        return series.getValue(series.getItemCount() - 1).doubleValue();
    }

    @Test
    public void countsBullishAndBearishAlertsIntoTheChartAndTheLayoutKeepsTheShowChoice() throws Exception {
        // Opened by form type alone, the window starts with its default strategies, and their
        // names form the title checked next.
        final CompareCount compareCount = open(windowMaster, CompareCountPair.FORM_TYPE, CompareCount.class);
        final XYPlot plot = waitForChart(compareCount);
        waitFor("the strategies' names in the title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "New Highs vs. New Lows".equals(windowMaster.getWindowName());
            }
        }, 10000);
        // Only the alerts after the start count (the recent ones come marked historical), and the
        // stand-in's new highs and lows may come minutes apart: its volume spikes and three-bar
        // runs come about a minute apart at most, at any hour.
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // Only the two config strings change from DecentSample, so every other sample
                // value stays in force.
                Settings settings = Settings.DecentSample();
                settings.BullConfigString = "form=1&Sh_U3B=on&Sh_VS1=on&WN=Up+Bars";
                settings.BearConfigString = "form=1&Sh_D3B=on&Sh_VS1=on&WN=Down+Bars";
                compareCount.setSettings(settings);
            }
        });
        // Either side rising above zero is enough, and the two-minute limit covers the gaps
        // described above.
        waitFor("alerts counted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return series(plot, 0, 0).getMaxY() > 0 || series(plot, 1, 0).getMaxY() > 0;
            }
        }, 120000);

        // A double-click on a symbol of the ticker reaches the host.
        final AtomicReference<String> linked = new AtomicReference<String>();
        // The listener keeps the last symbol the window sends to the host.
        windowMaster.setSymbolLinkingListener(new PanelPair.SymbolLinkingListener() {
            @Override
            public void onSymbolUpdate(String symbol) {
                linked.set(symbol);
            }
        });
        // The ticker is swept across its width in 10-pixel steps at mid height with double clicks,
        // stopping as soon as a symbol arrives; up to 20 sweeps are tried.
        final TickerSymbol ticker = find(compareCount, TickerSymbol.class);
        // A click restarts the ticker's repaint timer, so the sweeps are a second apart.
        for (int attempt = 0; attempt < 20 && null == linked.get(); attempt++) {
            Thread.sleep(1000);
            onEdt(new EdtAction() {
                @Override
                public void run() {
                    for (int x = 2; x < ticker.getWidth() && null == linked.get(); x += 10)
                        ticker.dispatchEvent(new MouseEvent(ticker, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                                0, x, ticker.getHeight() / 2, 2, false, MouseEvent.BUTTON1));
                }
            });
        }
        // The symbol doubles as the failure message and must be upper-case letters only.
        assertTrue(linked.get(), linked.get().matches("[A-Z]+"));

        onEdt(new EdtAction() {
            @Override
            public void run() {
                // Show Percent in the window's popup menu is what must turn SHOW_PERCENT on and
                // SHOW_POINTS off in the saved settings.
                menuItem(compareCount.getPopup(), "Show Percent").doClick();
            }
        });
        Element window = saveLayout(windowMaster);
        Element settings = XmlHelper.getChildElement(window, "SETTINGS");
        assertTrue(XmlHelper.getBooleanAttribute(settings, "SHOW_PERCENT", false));
        // The default of true means a missing SHOW_POINTS attribute also fails this check.
        assertFalse(XmlHelper.getBooleanAttribute(settings, "SHOW_POINTS", true));

        // The window is opened again from the saved element, so its chart must come back in the
        // percent view.
        CompareCount restored = open(windowMaster, window, CompareCount.class);
        final XYPlot restoredPlot = waitForChart(restored);
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // Range axis 2 carries the percent; renderer 0's series, the points, is hidden,
                // and renderer 2's, the percent, is shown.
                assertTrue(restoredPlot.getRangeAxis(2).isVisible());
                assertFalse(restoredPlot.getRenderer(0).isSeriesVisible(0));
                assertTrue(restoredPlot.getRenderer(2).isSeriesVisible(0));
            }
        });
        // Saving the layout again after the restore must give the same XML text as the first save.
        assertEquals(XmlHelper.getOuterXml(window, false), XmlHelper.getOuterXml(saveLayout(windowMaster), false));
    }

    /**
     * Each row has its own symbol, S0, S1 and so on, and the current time in whole seconds since
     * the epoch; alerts(10) gives S0 to S9.
     */
    private static List<RowData> alerts(int count) {
        List<RowData> rows = new ArrayList<RowData>();
        for (int i = 0; i < count; i++) {
            RowData row = new RowData();
            row.getData().put("SYMBOL", "S" + i);
            row.getData().put("TIME", Long.toString(System.currentTimeMillis() / 1000));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Fast weight 0.5 and slow weight 0.25, 10 seconds per point, no streams: the data is fed by
     * hand and the points are closed by hand, a second apart.
     */
    @Test
    public void weightedAveragesAndPercent() throws Exception {
        final CompareCount compareCount = open(windowMaster, CompareCountPair.FORM_TYPE, CompareCount.class);
        // One-element arrays let the event-thread action hand the timer and the two series
        // callbacks out to the test thread.
        final Timer[] timer = new Timer[1];
        final IStreamingAlerts.Callbacks[] sides = new IStreamingAlerts.Callbacks[2];
        onEdt(new EdtAction() {
            @Override
            public void run() throws Exception {
                Settings settings = Settings.DecentSample();
                // With both config strings null, the series get only what the test feeds them.
                settings.BullConfigString = null;
                settings.BearConfigString = null;
                settings.SecondsPerDataPoint = 10;
                settings.FastRecentWeight = 0.5;
                settings.SlowRecentWeight = 0.25;
                compareCount.setSettings(settings);
                // With the timer stopped, a point closes only when closePoint fires the timer's
                // first action listener by hand.
                timer[0] = (Timer) field(compareCount, "timer1");
                timer[0].stop();
                // These private fields are the bullish and bearish series objects, cast to the
                // callbacks interface so alerts can be fed to them directly.
                sides[0] = (IStreamingAlerts.Callbacks) field(compareCount, "_bullishSeries");
                sides[1] = (IStreamingAlerts.Callbacks) field(compareCount, "_bearishSeries");
            }
        });
        EdtAction closePoint = new EdtAction() {
            @Override
            public void run() {
                timer[0].getActionListeners()[0].actionPerformed(new ActionEvent(timer[0], 0, null));
            }
        };
        // Closing once before any feeding means the ten alerts below go into a point that starts
        // now.
        onEdt(closePoint);
        // 10 alerts in a 10 second point: 1 alert a second.
        sides[0].streamingAlertsData(alerts(10), null);
        Thread.sleep(1100);
        onEdt(closePoint);
        // The new point: 2 a second for the bulls, 0.5 for the bears.
        sides[0].streamingAlertsData(alerts(20), null);
        sides[1].streamingAlertsData(alerts(5), null);
        // The alerts are fed from the test thread, and the chart is awaited only afterwards.
        final XYPlot plot = waitForChart(compareCount);
        // Worked by hand: 2 x 0.5 + 0.5 x 0.75 = 1.375 and 1.375 / 1.25 = 1.1; the slow weight
        // 0.4375 is 1 - 0.75 x 0.75, and 2 x 0.25 + 0.5 x 0.4375 = 0.71875, about 1.045 after
        // division by 0.6875.
        onEdt(new EdtAction() {
            @Override
            public void run() {
                // Fast: (2 x 0.5 + 0.5 x 0.75) / (0.5 + 0.75), the first point's 0.5 weighted by
                // 1 - (1 - 0.5)(1 - 0.5).
                assertEquals(1.1, last(series(plot, 0, 0)), 1e-9);
                // Slow: (2 x 0.25 + 0.5 x 0.4375) / (0.25 + 0.4375).
                assertEquals(0.71875 / 0.6875, last(series(plot, 0, 1)), 1e-9);
                // Bears: (0.5 x 0.5 + 0 x 0.75) / 1.25.
                assertEquals(0.2, last(series(plot, 1, 0)), 1e-9);
                assertEquals(2, series(plot, 0, 0).getItemCount());
                // The percent is the bulls' share of both fast values: 1.1 / (1.1 + 0.2) = 1.1 /
                // 1.3, about 84.6.
                assertEquals(100 * 1.1 / 1.3, last(series(plot, 2, 0)), 1e-9);
            }
        });
    }
}
