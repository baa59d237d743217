/*
 * Draws a seven-column calendar grid of trading results, one cell per day, shaded by that day's
 * profit and carrying tooltips that summarise the day's trades. Callers call initialize() to clear
 * the panel and add the weekday header row, then setTrades(), which only appends cells. setTrades
 * groups the trades by entry or exit date, walks day by day from the Sunday of the first traded
 * week, and along the way records the best and worst days and the longest winning and losing
 * streaks for the getters. Mouse events on day labels are passed on to the registered
 * CalendarListener objects.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.util.GradientInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Simple panel to mimic a calendar, intended to fill up its container space.
 */

public class CalendarPanel extends javax.swing.JPanel implements MouseListener {

    /**
     * Small gives one label per weekday with a summary tooltip; Large also stacks a description
     * label under the date and lists that day's best and worst trades in its tooltip.
     */
    public enum CalendarType { Large, Small }
    /**
     * Read inside setTrades as each cell is built, so changing it has no effect on cells that
     * already exist until the next initialize and setTrades.
     */
    private CalendarType calendarType = CalendarType.Small;
    public void setCalendarType(CalendarType calendarType) {
        this.calendarType = calendarType;
    }
    public CalendarType getCalendarType() {
        return this.calendarType;
    }
    
    private final int DAYS_IN_A_WEEK = 7;
    private final String[] DAYS_OF_THE_WEEK = {"S", "M", "T", "W", "Th", "F", "S"};
    private HashMap<String, DayResult> dayResults = null;    
    private int mostConsecutiveWinningDays = 0;
    public int getMostConsecutiveWinningDays() {
        return this.mostConsecutiveWinningDays;
    }
    
    private int mostConsecutiveLosingDays = 0;
    public int getMostConsecutiveLosingDays() {
        return this.mostConsecutiveLosingDays;
    }   
    
    /**
     * Set by setTrades only when it gets at least one day result; an empty trade list leaves the
     * values from the previous call in place.
     */
    private DayResult mostProfitableDay = null;    
    public DayResult getMostProfitableDay() { return this.mostProfitableDay; }
    
    private DayResult leastProfitableDay = null;    
    public DayResult getLeastProfitableDay() { return this.leastProfitableDay; }
    
    /**
     * Every entry gets every enter, exit and double-click event from any day label, in the order
     * the listeners were added.
     */
    private List<CalendarListener> calendarListeners = new ArrayList<CalendarListener>();    
    public void addListener(CalendarListener toAdd) {
        calendarListeners.add(toAdd);
    }
       
    public CalendarPanel() {
        initComponents();
    }
    
    /**
     * Also replaces the GroupLayout set up by the constructor, which is why this must run before
     * any cells are added.
     */
    public void initialize() {
        this.removeAll();  
        
        // Zero rows lets the grid grow by as many weeks as are added; the -1 gaps make
        // neighbouring white borders overlap into single lines.
        gridLayout = new GridLayout(0, 7, -1, -1);
        this.setLayout(gridLayout);
        
        // These seven labels fill the first row, so each later cell lands in the column for its
        // weekday as long as every date adds exactly one cell.
        for (String dayOfWeek : DAYS_OF_THE_WEEK) {
            JLabel labelDayOfWeek = new JLabel(dayOfWeek, JLabel.CENTER);
            labelDayOfWeek.setBorder(new LineBorder(Color.WHITE));
            add(labelDayOfWeek);
        }
    }
    
    private GridLayout gridLayout;
    /**
     * Kept as a field because getTopTradesFromDay reads it later to pick entry or exit time when
     * matching trades to a day.
     */
    private boolean useExitDate = false;
    
    public void setTrades(List<OddsMakerTradeRecord> tradeRecords, boolean useExitDate) {
        
        this.useExitDate = useExitDate;
        
        // The lookup below formats each date as yyyy-MM-dd and checks it against this map's keys.
        HashMap<String, DayResult> dayResults = OddsMakerResults.getDayResults(tradeRecords, useExitDate);
        
        if (dayResults.size() > 0) {

            boolean firstDay = true;
            // Starts at the epoch and is overwritten at the end of every loop pass, weekends
            // included, so the month-change test below compares each weekday with the day just
            // before it.
            Calendar previousDay = Calendar.getInstance();
            previousDay.setTime(new Date(0));

            Date firstDayWithTrades = getFirstDayWithTrades(dayResults);
            Date dayAfterLastTrade = getDayAfterLastTrade(dayResults);
            // Starting on the Sunday of that week lines the first cell up under the S header,
            // since one cell is added per date from here on.
            Date day = OddsMakerUtils.getSundayOfWeek(firstDayWithTrades);
            this.mostProfitableDay = getMaxDayProfit(dayResults);
            this.leastProfitableDay = getMinDayProfit(dayResults);
            
            int currentConsecutiveWinningDays = 0;
            int currentConsecutiveLosingDays = 0;
            this.mostConsecutiveWinningDays = 0;
            this.mostConsecutiveLosingDays = 0;

            Calendar currentDay = Calendar.getInstance();
            currentDay.setTime(day);

            Calendar lastTradeDay = Calendar.getInstance();
            lastTradeDay.setTime(dayAfterLastTrade);
            
            // Each pass adds exactly one component for one calendar date, which keeps the
            // seven-column grid in step with the weekday headers.
            while(currentDay.before(lastTradeDay)) {

                int dayOfWeek = currentDay.get(Calendar.DAY_OF_WEEK);

                if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {

                    // weekends get a blank cell
                    JLabel blank = new JLabel(String.valueOf(""));
                    blank.setBorder(new LineBorder(Color.WHITE));
                    add(blank);

                } else {

                    DayResult dailyResult = null;
                    // Days that are not keys in the map keep the No trades text and a white
                    // background, and they neither break nor extend a streak.
                    String yyyymmdd = new SimpleDateFormat("yyyy-MM-dd").format(currentDay.getTime());
                    DayOfWeekLabel dowLabel = new DayOfWeekLabel();
                    dowLabel.setDay(currentDay.getTime());
                    
                    // show the month (in bold) on the first day and whenever the month changes
                    if (firstDay == false && previousDay.get(Calendar.MONTH) == currentDay.get(Calendar.MONTH)) {
                        dowLabel.setText(new SimpleDateFormat("d").format(currentDay.getTime()));
                    } else {
                        dowLabel.setFont(dowLabel.getFont().deriveFont(Font.BOLD));
                        dowLabel.setText(new SimpleDateFormat("M/d").format(currentDay.getTime()));    
                    }                

                    if (OddsMakerUtils.sameDay(day, firstDayWithTrades)) {
                        dowLabel.setFont(dowLabel.getFont().deriveFont(Font.BOLD));
                    }

                    String dayDescription = "<html>No trades</html>";
                    Color backgroundColor = Color.WHITE;                   
                    
                    if (dayResults.containsKey(yyyymmdd)) {   

                        dailyResult = dayResults.get(yyyymmdd);
                        dayDescription = getToolTipText(dailyResult.Day, Integer.valueOf(dailyResult.NumTrades), 
                                    Integer.valueOf(dailyResult.Winners), Double.valueOf(dailyResult.Profit()), Double.valueOf(dailyResult.AvgGainDollars()));
                        
                        // The current day is shaded against the extremes of the whole range, so
                        // the best day gets the colour of the top stop and the worst day that of
                        // the bottom stop.
                        backgroundColor = getDayBackColor(dailyResult.Profit(), leastProfitableDay.Profit(), mostProfitableDay.Profit());                        
                        
                        // A profit of exactly zero counts as a losing day. Because days with no
                        // trades are skipped, profits of +5, none, +3 give a winning streak of 2.
                        if (dailyResult.Profit() > 0) { 
                            currentConsecutiveLosingDays = 0; 
                            currentConsecutiveWinningDays++; 
                        } else {
                            currentConsecutiveWinningDays = 0; 
                            currentConsecutiveLosingDays++; 
                        }
                        
                        // These maxima are fields that only grow here. Each setTrades with day
                        // results starts them again from zero.
                        if (currentConsecutiveWinningDays > mostConsecutiveWinningDays) {
                            mostConsecutiveWinningDays = currentConsecutiveWinningDays;
                        }                        
                        if (currentConsecutiveLosingDays > mostConsecutiveLosingDays) {
                            mostConsecutiveLosingDays = currentConsecutiveLosingDays;
                        }                        

                        firstDay = false;
                        
                    } 

                    // Registered in both layouts so the hover and double-click events reach the
                    // listeners through this panel.
                    dowLabel.addMouseListener(this);
                    
                    if (this.calendarType == CalendarType.Small) {
                        
                        dowLabel.setToolTipText(dayDescription);
                        dowLabel.setAlignmentX(RIGHT_ALIGNMENT);
                        
                        dowLabel.setBackground(backgroundColor);
                        dowLabel.setCustomBackgroundColor(backgroundColor);                            
                        dowLabel.setBorder(new LineBorder(Color.WHITE));

                        add(dowLabel);
                        
                    } else {
                        
                        // In the Large layout this second label is also a DayOfWeekLabel carrying
                        // the date, so it raises the same listener events as the date label above
                        // it.
                        DayOfWeekLabel labelDayDescription = new DayOfWeekLabel();
                        labelDayDescription.setDay(currentDay.getTime());
                        labelDayDescription.setText(dayDescription);
                        labelDayDescription.addMouseListener(this);      
                        
                        JPanel dayPanel = new JPanel();
                        GridBagLayout gridBag = new GridBagLayout();
                        GridBagConstraints gridBagConstraintsDay = new GridBagConstraints();
                        // The date row stays at its preferred height with 10 pixels of padding,
                        // while weighty on the content row gives it all spare vertical space.
                        gridBagConstraintsDay.fill = GridBagConstraints.HORIZONTAL;
                        gridBagConstraintsDay.gridx = 0;
                        gridBagConstraintsDay.gridy = 0;
                        gridBagConstraintsDay.ipady = 10;
                        gridBagConstraintsDay.weightx = 1.0;
                        gridBagConstraintsDay.anchor = GridBagConstraints.PAGE_START;
                        GridBagConstraints gridBagConstraintsContent = new GridBagConstraints();
                        gridBagConstraintsContent.fill = GridBagConstraints.HORIZONTAL;
                        gridBagConstraintsContent.anchor = GridBagConstraints.PAGE_START;
                        gridBagConstraintsContent.gridx = 0;
                        gridBagConstraintsContent.gridy = 1;
                        gridBagConstraintsContent.weighty = 1.0;                    

                        dayPanel.setLayout(gridBag);
                        labelDayDescription.setAlignmentX(LEFT_ALIGNMENT);
                        
                        dowLabel.setCustomBackgroundColor(backgroundColor);
                        dayPanel.add(dowLabel);
                        gridBag.setConstraints(dowLabel, gridBagConstraintsDay);

                        gridBag.setConstraints(labelDayDescription, gridBagConstraintsContent);
                        dayPanel.add(labelDayDescription);

                        dayPanel.setBorder(new LineBorder(Color.WHITE));
                        
                        add(dayPanel);

                        // profitable
                        List<OddsMakerTradeRecord> mostProfitableTrades = getTopTradesFromDay(tradeRecords, currentDay.getTime(), 10, true);
                        String mostProfitableToolTipText = "<html>Most profitable trades:<br/>";
                        
                        int i = 0;
                        DecimalFormat decimalFormatN2 = new DecimalFormat("#,###.00");
                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");

                        if (mostProfitableTrades.size() > 0) { 
                            for (OddsMakerTradeRecord tradeRecord : mostProfitableTrades) {                            
                                // The pre-increment numbers the lines from 1, and the time shown
                                // is always the entry time even when cells are grouped by exit
                                // date.
                                mostProfitableToolTipText += ++i + ". " + tradeRecord.getSymbol() + " " + decimalFormatN2.format(tradeRecord.profitDollars()) + " from " + timeFormat.format(tradeRecord.getEntryTime()) + "<br/>";
                            }
                        } else {
                            mostProfitableToolTipText += "None";
                        }
                        
                        mostProfitableToolTipText += "<br/>";

                        // unprofitable
                        List<OddsMakerTradeRecord> leastProfitableTrades = getTopTradesFromDay(tradeRecords, currentDay.getTime(), 10, false);                        
                        mostProfitableToolTipText += "Least profitable trades:<br/>";                        

                        i = 0;

                        if (leastProfitableTrades.size() > 0) {
                            for (OddsMakerTradeRecord tradeRecord : leastProfitableTrades) {                            
                                mostProfitableToolTipText += ++i + ". " + tradeRecord.getSymbol() + " " + decimalFormatN2.format(tradeRecord.profitDollars()) + " from " + timeFormat.format(tradeRecord.getEntryTime()) + "<br/>";
                            }
                        } else {
                            mostProfitableToolTipText += "None";    
                        }
                        
                        mostProfitableToolTipText += "</html>";
                        labelDayDescription.setToolTipText(mostProfitableToolTipText);
                        
                    }
        
                }

                previousDay = (Calendar)currentDay.clone();
                currentDay.add(Calendar.DAY_OF_MONTH, 1);

            }
        }
    }
   
    /**
     * Returns up to toRetrieve trades on the same day as fromDay, ordered by ProfitSorter when
     * most is true and in the reverse of that order otherwise. An empty list comes back when no
     * trade matches.
     */
    private List<OddsMakerTradeRecord> getTopTradesFromDay(List<OddsMakerTradeRecord> tradeRecords, Date fromDay, int toRetrieve, boolean most) {
        
        Calendar day = Calendar.getInstance();
        day.setTime(fromDay);
        
        List<OddsMakerTradeRecord> tradesFromDay = new ArrayList<OddsMakerTradeRecord>();
        
        for(OddsMakerTradeRecord tradeRecord : tradeRecords) {
            
            Date tradeDay = tradeRecord.getEntryTime();
            
            // Must match how setTrades grouped the days, or a cell would list trades from a
            // different date than the one it summarises.
            if (useExitDate) {
                tradeDay = tradeRecord.getExitTime();
            }   
            
            if (OddsMakerUtils.sameDay(fromDay, tradeDay)) {
                tradesFromDay.add(tradeRecord);
            }
            
        }
        
        if (most) {
            Collections.sort(tradesFromDay, new ProfitSorter());
        } else {
            Collections.sort(tradesFromDay, Collections.reverseOrder(new ProfitSorter()));
        }       
        
        List<OddsMakerTradeRecord> toReturn = new ArrayList<OddsMakerTradeRecord>();
        
        int i = 0;
        for (OddsMakerTradeRecord tradeRecord : tradesFromDay) {
            // Counts before adding, so exactly toRetrieve items are kept; with 10 requested and 3
            // found, all 3 are returned.
            if (++i > toRetrieve) {
                break;
            }
            toReturn.add(tradeRecord);
        }
        
        return toReturn;        
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
    
    public void mouseEntered(MouseEvent e) {
        
        // Other components such as weekend blanks and header labels also sit in the grid but have
        // no listener, so only day labels get through.
        if (e.getComponent() instanceof DayOfWeekLabel) {

            DayOfWeekLabel dowLabel = (DayOfWeekLabel) e.getComponent();

            for (CalendarListener listener : calendarListeners) {
                listener.CalendarDayMouseEnter(dowLabel);
            }
        }

    }

    public void mouseExited(MouseEvent e) {
        if (e.getComponent() instanceof DayOfWeekLabel) {
            
            DayOfWeekLabel dowLabel = (DayOfWeekLabel)e.getComponent();

            for (CalendarListener listener : calendarListeners) {
                listener.CalendarDayMouseLeave(dowLabel);
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
        // Single clicks are ignored. A click count of 2 or more, for example a triple click,
        // notifies the listeners.
        if (e.getClickCount() >= 2 && e.getComponent() instanceof DayOfWeekLabel) {
            
            DayOfWeekLabel dowLabel = (DayOfWeekLabel)e.getComponent();
            
            for (CalendarListener listener : calendarListeners) {
                listener.CalendarDayMouseDoubleClicked(dowLabel);
            }
        }
    }
    
    /**
     * Builds a gradient with three stops, green at the best day's profit, red at the worst and
     * white at zero, and looks up this day's profit on it.
     */
    private Color getDayBackColor(double dailyProfit, double minProfit, double maxProfit) {
        
        // gradient may throw, catch and return default color
        GradientInfo gradientInfo = new GradientInfo();
        gradientInfo.Add(maxProfit, Color.GREEN);
        gradientInfo.Add(minProfit, Color.RED);
        gradientInfo.Add(0, Color.WHITE);
        
        try {
            Color color = gradientInfo.GetColor(dailyProfit);
            return color;
        } catch(Throwable e) {
            // ignore errors when calculate gradient
        }
        
        return Color.WHITE;
    }    
   
    private String getToolTipText(Date day, Integer trades, Integer winners, Double profit, Double avgGain) {
        // Going through a Double forces floating division; 3 winners of 4 trades gives 75.0. The
        // caller only uses this for days present in the results map.
        Double winrate = Double.parseDouble(winners.toString()) / trades * 100;
        DecimalFormat decimalFormatN1 = new DecimalFormat("#.0");
        DecimalFormat decimalFormatN2 = new DecimalFormat("#.00");
        
        String text = "<html>Win Rate: " + decimalFormatN1.format(winrate) + "% " 
                + "(" + winners + " of " + trades + ")" 
                + "<br/>" + "Profit: " + decimalFormatN2.format(profit)
                + "<br/>" + "Avg Gain: " + decimalFormatN2.format(avgGain) + "</html>";
        
        return text;
    }
    
    /**
     * Starts at the epoch and keeps the latest DayResult.Day it sees, so it returns that date
     * itself with its own time of day and does not add a day.
     */
    private Date getDayAfterLastTrade(HashMap<String, DayResult> dayResults) {
        
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(new Date(0));        

        for (Map.Entry<String, DayResult> day : dayResults.entrySet()) {

            DayResult dayResult = day.getValue();
            Calendar currentDay = Calendar.getInstance();
            currentDay.setTime(dayResult.Day);
            
            if (lastDate.before(currentDay)) {
                lastDate.setTime(dayResult.Day);
            }
        }

        return lastDate.getTime();
    }
    
    private Date getFirstDayWithTrades(HashMap<String, DayResult> dayResults) {
        
        Calendar firstDate = Calendar.getInstance();        
        // The flag lets the first entry seed the minimum; on an empty map the current time would
        // be returned, which setTrades avoids by checking the size first.
        boolean foundDate = false;
        
        for (Map.Entry<String, DayResult> day : dayResults.entrySet()) {

            DayResult dayResult = day.getValue();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dayResult.Day);
            
            if (foundDate == false || cal.before(firstDate) ) {
                foundDate = true;    
                firstDate.setTime(cal.getTime());
            }
        }
        
        return firstDate.getTime();
        
    }
    
    /**
     * Strict comparison keeps the first of several equal profits in HashMap iteration order, which
     * is not fixed. Returns null for an empty map.
     */
    private DayResult getMaxDayProfit(HashMap<String, DayResult> dayResults) {
        
        // The lowest finite double as a start lets any real profit, even a large loss, replace it
        // on the first entry.
        Double maxProfit = -Double.MAX_VALUE;
        DayResult mostProfitableDay = null;
        
        for (Map.Entry<String, DayResult> day : dayResults.entrySet()) {
        
            String ymd = day.getKey();
            DayResult dayResult = day.getValue();
            
            if (dayResult.Profit() > maxProfit) {
                maxProfit = dayResult.Profit();
                mostProfitableDay = dayResult;
            }            
        }
        
        return mostProfitableDay;
    }    
    
    private DayResult getMinDayProfit(HashMap<String, DayResult> dayResults) {
        
        // Mirrors getMaxDayProfit, starting at the largest double so the first entry always
        // replaces it.
        Double minProfit = Double.MAX_VALUE;
        DayResult leastProfitableDay = null;
        
        for (Map.Entry<String, DayResult> day : dayResults.entrySet()) {
        
            String ymd = day.getKey();
            DayResult dayResult = day.getValue();
            
            if (dayResult.Profit() < minProfit) {
                minProfit = dayResult.Profit();
                leastProfitableDay = dayResult;
            }            
        }
        
        return leastProfitableDay;
    }        
    
    /**
     * Counts Sundays in the half-open range from d1 up to but not including d2, one day at a time;
     * if d1 is not before d2 the result is 0.
     */
    private int numberOfSundaysBetween(Date d1, Date d2) { 

        int sundays = 0;

        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);

        while(c1.before(c2)) {
            if (c1.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                sundays++;
            }
            c1.add(Calendar.DAY_OF_MONTH, 1);
        }

        return sundays;
    } 
    
    /**
     * Preferred size is 400 by 300 with no upper limit, so the panel stretches to fill its
     * container until initialize swaps in the grid.
     */
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }                         
}
