/*
 * Tests OddsMakerResultsDialog by loading a generated CSV of six long trades and reading its
 * labels, tables, calendar and chart through named fields. csv builds the rows from a small table
 * with entry times from time(), one hour apart, and show creates the dialog and loads the CSV on
 * the event thread. Trade windows and file choosers opened by double clicks or buttons are found
 * by scanning Window.getWindows. StandIn.closeWindows runs after each test.
 */
package com.meldevik.gui.oddsmaker;

import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.findAll;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.RowData;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The results screen computed from a results CSV: the Results, Calendar, Optimization and Settings
 * tabs, the trade lists opened from them, and saving and loading the CSV.
 */
public class OddsMakerResultsDialogTest {

    /**
     * Six long trades, Monday to Friday of one week, in local time. Profits per share: +1 and
     * +0.5 on Monday, then +2, +3, -2, -1, so the days run win, win, win, lose, lose.
     */
    static String csv() {
        StringBuilder csv = new StringBuilder("Symbol,Entry Time (time_t),Entry Price,Exit Price,Stop Loss Price,"
                + "Profit Target Price,Reason For Exit,Timeout Time (time_t),Volume (Shares) [TV]\n");
        // Each trade is symbol, day, entry price, exit price and volume; a day of 4 falls on the
        // Monday.
        Object[][] trades = {
            {"AAA", 4, 10, 11, 1000}, {"BBB", 4, 20, 20.5, 2500}, {"AAA", 5, 10, 12, 4000},
            {"AAA", 6, 30, 33, 5500}, {"BBB", 7, 20, 18, 7000}, {"BBB", 8, 40, 39, 8500}};
        // Incremented after each trade, so the six entries fall at hours 10 through 15 and no two
        // share a time.
        int hour = 10;
        for (Object[] trade : trades) {
            // time gives milliseconds; dividing by 1000 gives the seconds that the time_t columns
            // hold.
            long entry = time((Integer) trade[1], hour++) / 1000;
            csv.append(trade[0]).append(',').append(entry).append(',').append(trade[2]).append(',')
                    .append(trade[3]).append(",0,0,Timeout,").append(entry + 600).append(',').append(trade[4]).append('\n');
        }
        return csv.toString();
    }

    /** A local time on a day of March 2024 (the 4th is a Monday). */
    static long time(int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear resets the unset fields, milliseconds included, so equal arguments give equal
        // times; the result depends on the default time zone, which one test changes.
        cal.clear();
        cal.set(2024, Calendar.MARCH, day, hour, 0, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Kept in a field so that chooseFile clicks buttons on whichever dialog the test last
     * assigned.
     */
    private OddsMakerResultsDialog dialog;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @After
    public void closeWindows() throws Exception {
        StandIn.closeWindows();
    }

    private OddsMakerResultsDialog show(OddsMakerManager.OddsMakerRequest request, String csv) throws Exception {
        return onEdt(() -> {
            OddsMakerResultsDialog shown = new OddsMakerResultsDialog(request);
            shown.SetCSV(csv);
            return shown;
        });
    }

    private static OddsMakerManager.OddsMakerRequest longRequest() {
        OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
        request.setSuccessDirectionUp(true);
        return request;
    }

    private static List<RowData> rows(JPanel tablePanel) {
        // Reads the first PerformanceResultsTable in the panel.
        return findAll(tablePanel, PerformanceResultsTable.class).get(0).getRowDatas();
    }

    /** The trade list window that a double-click opened, and its rows. */
    private static List<RowData> openedTrades() throws Exception {
        return onEdt(() -> {
            // Returns the rows of the first showing OddsMakerTrades window.
            for (Window window : Window.getWindows()) {
                if (window instanceof OddsMakerTrades && window.isShowing()) {
                    return findAll((OddsMakerTrades) window, com.meldevik.util.RowDataTable.class).get(0).getRowDatas();
                }
            }
            throw new AssertionError("no trades window");
        });
    }

    private static String text(Object owner, String label) throws Exception {
        return ((JLabel) field(owner, label)).getText();
    }

    @Test
    public void resultsTabShowsProfitFactorTradesAndWinRate() throws Exception {
        dialog = show(longRequest(), csv());
        // 6.5 won against 3 lost.
        assertEquals("2.17", text(dialog, "labelProfitFactor"));
        // Four of the six trades gain: 4 / 6 = 66.7%.
        assertEquals("6 (66.7% winners)", text(dialog, "labelTotalTrades"));
        assertEquals("66.7%", text(dialog, "labelWinRate"));
        // 100 shares a trade: 350 - 6 round trips of 7.99 - 600 shares of 0.10 slippage = 242.06
        // on 100,000 of starting equity, then on 50,000.
        assertEquals("0.2%", text(dialog, "labelStrategyReturn"));
        // 242.06 / 100,000 is 0.24%, shown as 0.2%; on 50,000 it is 0.48%, shown as 0.5%.
        onEdt(() -> {
            ((JSpinner) field(dialog, "spinnerStartingEquity")).setValue(50000);
            return null;
        });
        assertEquals("0.5%", text(dialog, "labelStrategyReturn"));
    }

    @Test
    public void calendarCountsStreaksOfWinningAndLosingDays() throws Exception {
        dialog = show(longRequest(), csv());
        CalendarPanel calendar = field(dialog, "calendarSmall");
        // Monday +1.5, Tuesday +2 and Wednesday +3 make three winning days in a row; Thursday -2
        // and Friday -1 make two losing days.
        assertEquals(3, calendar.getMostConsecutiveWinningDays());
        assertEquals(2, calendar.getMostConsecutiveLosingDays());
        // 100 shares a trade.
        assertEquals(300.0, calendar.getMostProfitableDay().Profit(), 1e-9);
        assertEquals(-200.0, calendar.getLeastProfitableDay().Profit(), 1e-9);
        // Monday's key is its date as year-month-day; its two gains of 100 and 50 average 75.
        DayResult monday = OddsMakerResultsDialog.getDayResults(field(dialog, "tradeRecords"), false).get("2024-03-04");
        assertEquals(2, monday.NumTrades);
        assertEquals(2, monday.Winners);
        assertEquals(75.0, monday.AvgGainDollars(), 1e-9);
    }

    @Test
    public void calendarDaysAreKeyedInTheLocalTimeZone() throws Exception {
        java.util.TimeZone saved = java.util.TimeZone.getDefault();
        // The zone is changed before the CSV is built, so the trade times and the calendar's day
        // labels both use it.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            dialog = show(longRequest(), csv());
            CalendarPanel calendar = field(dialog, "calendarSmall");
            String tuesday = onEdt(() -> {
                for (DayOfWeekLabel day : findAll(calendar, DayOfWeekLabel.class)) {
                    if (OddsMakerUtils.sameDay(day.getDay(), new java.util.Date(time(5, 12)))) {
                        return day.getText() + " " + day.getToolTipText();
                    }
                }
                return null;
            });
            // Tuesday has one trade and it wins, so the label reads 5 and the tooltip reports 1 of
            // 1.
            assertTrue(tuesday, tuesday.startsWith("5 <html>Win Rate: 100.0% (1 of 1)"));
        } finally {
            java.util.TimeZone.setDefault(saved);
        }
    }

    @Test
    public void doubleClickingADayListsThatDaysTrades() throws Exception {
        dialog = show(longRequest(), csv());
        CalendarPanel calendar = field(dialog, "calendarSmall");
        onEdt(() -> {
            for (DayOfWeekLabel day : findAll(calendar, DayOfWeekLabel.class)) {
                if (OddsMakerUtils.sameDay(day.getDay(), new java.util.Date(time(4, 12)))) {
                    // Calls the calendar's handler directly with a double click on Monday's label.
                    calendar.mouseClicked(new MouseEvent(day, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
                }
            }
            return null;
        });
        List<RowData> trades = openedTrades();
        assertEquals(2, trades.size());
    }

    @Test
    public void priceGroupsAndTheirShareOfTrades() throws Exception {
        dialog = show(longRequest(), csv());
        List<RowData> rows = rows(field(dialog, "panelPriceTable"));
        // Prices 10 to 40 give a 3.00 interval: 9-12, 18-21, 30-33, 39-42.
        assertEquals(4, rows.size());
        // Entry prices 10, 20, 10, 30, 20 and 40 give two trades in the first group and one in the
        // last.
        assertEquals("9.0 - 11.99", rows.get(0).getAsString("Main"));
        assertEquals(2, rows.get(0).getAsInt("NumTrades", 0));
        assertEquals("39.0 - 41.99", rows.get(3).getAsString("Main"));
        onEdt(() -> {
            ((JComboBox<?>) field(dialog, "comboBoxPriceMetric")).setSelectedIndex(5);
            return null;
        });
        CategoryDataset chart = findAll((JPanel) field(dialog, "panelPriceGraphs"), ChartPanel.class).get(0)
                .getChart().getCategoryPlot().getDataset();
        assertEquals("Percent of Trades", ((JComboBox<?>) field(dialog, "comboBoxPriceMetric")).getSelectedItem().toString());
        // The first group holds 2 of 6 trades (33.3%), and the fourth holds 1 of 6 (16.7%).
        assertEquals(100.0 / 3, chart.getValue(0, 0).doubleValue(), 1e-9);
        assertEquals(100.0 / 6, chart.getValue(0, 3).doubleValue(), 1e-9);
    }

    @Test
    public void doubleClickingASymbolListsOnlyItsTrades() throws Exception {
        dialog = show(longRequest(), csv());
        PerformanceResultsTable table = findAll((JPanel) field(dialog, "panelSymbolTable"), PerformanceResultsTable.class).get(0);
        onEdt(() -> {
            int row = 0;
            // Looks for BBB's row in column 1 of the view.
            while (!"BBB".equals(table.getValueAt(row, 1))) {
                row++;
            }
            java.awt.Rectangle cell = table.getCellRect(row, 1, true);
            // Every mouse listener is called directly with a double click inside BBB's cell.
            for (java.awt.event.MouseListener listener : table.getMouseListeners()) {
                listener.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0,
                        cell.x + 1, cell.y + 1, 2, false));
            }
            return null;
        });
        List<RowData> trades = openedTrades();
        // BBB has three of the six trades.
        assertEquals(3, trades.size());
        for (RowData trade : trades) {
            assertEquals("BBB", trade.getAsString("Symbol"));
        }
    }

    @Test
    public void otherFiltersKeepTheUsersInterval() throws Exception {
        dialog = show(longRequest(), csv());
        // With the default interval each of the six volumes gets its own row.
        assertEquals(6, rows(field(dialog, "panelOtherTable")).size());
        onEdt(() -> {
            ((JSpinner) field(dialog, "spinnerOtherInterval")).setValue(2500.0);
            return null;
        });
        // The spinner keeps the value the user set rather than one recomputed from the data.
        assertEquals(2500.0, ((JSpinner) field(dialog, "spinnerOtherInterval")).getValue());
        assertEquals(4, rows(field(dialog, "panelOtherTable")).size());
    }

    @Test
    public void settingsTabShowsStopTargetAndTrailingStopToTheCent() throws Exception {
        OddsMakerManager.OddsMakerRequest request = longRequest();
        request.setStopLoss(0.25);
        request.setProfitTarget(1.5);
        request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingPercent);
        request.setExitConditionTrailingStop(0.75);
        dialog = show(request, csv());
        assertEquals("0.25", text(dialog, "labelSettingStopExitValue"));
        assertEquals("1.5", text(dialog, "labelSettingProfitTargetValue"));
        // The trailing stop is shown to the cent, followed by its kind.
        assertEquals("0.75 trailing stop", text(dialog, "labelSettingAdvancedExitsValue"));
    }

    @Test
    public void savedResultsLoadBack() throws Exception {
        dialog = show(longRequest(), csv());
        // A fresh temporary file, deleted when the JVM exits.
        File file = File.createTempFile("oddsmaker", ".csv");
        file.deleteOnExit();
        chooseFile("buttonSaveResults", file);
        // The saved file is byte for byte the CSV that was loaded.
        assertEquals(csv(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A dialog with no CSV, made current so that chooseFile clicks its Load button.
        OddsMakerResultsDialog loaded = onEdt(() -> new OddsMakerResultsDialog(longRequest()));
        dialog = loaded;
        chooseFile("buttonLoadResults", file);
        assertEquals("2.17", text(loaded, "labelProfitFactor"));
        // Results loaded from a file carry no settings, so the settings labels say so.
        assertEquals("N/A - results from CSV file", text(loaded, "labelSettingStopExitValue"));
    }

    /** Clicks the button, then picks the file in the file chooser that opens. */
    private void chooseFile(String button, File file) throws Exception {
        AbstractButton clicked = field(dialog, button);
        // The click is queued, so the test thread stays free to find the chooser while the click's
        // handler waits on it.
        SwingUtilities.invokeLater(clicked::doClick);
        AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
        waitFor("a file chooser", () -> {
            for (Window window : Window.getWindows()) {
                // Takes a JFileChooser from any showing window.
                if (window.isShowing() && !findAll(window, JFileChooser.class).isEmpty()) {
                    chooser.set(findAll(window, JFileChooser.class).get(0));
                }
            }
            return null != chooser.get();
        }, 5000);
        onEdt(() -> {
            chooser.get().setSelectedFile(file);
            // approveSelection confirms the file, as clicking the chooser's approve button would.
            chooser.get().approveSelection();
            return null;
        });
        // An empty call on the event thread returns only after the click's handler has finished
        // saving or loading, so the checks that follow see the result.
        onEdt(() -> null);
    }
}
