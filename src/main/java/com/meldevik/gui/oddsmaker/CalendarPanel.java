package com.meldevik.gui.oddsmaker;

import com.meldevik.gui.Environment;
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/*
 * NOTE: This class will summarize the data in the trade records passed in.
 */
@SuppressWarnings("serial")
public class CalendarPanel extends javax.swing.JPanel implements MouseListener
{

  // <editor-fold defaultstate="collapsed" desc="--- Private Variables ---">
  /**
   * The layout to use for the main panel.
   */
  private GridLayout gridLayout;

  /**
   * The number of columns in the calendar, one per day of the week.
   */
  private final int DAYS_IN_A_WEEK = 7;

  /**
   * Captions shown at the top of each day-of-week column.
   */
  private final String[] DAYS_OF_THE_WEEK = {"S","M","T","W","Th","F","S"};

   /**
   * The most consecutive winning days of all trades.
   */
  private int mostConsecutiveWinningDays = 0;
  /**
   * The most consecutive losing days of all trades.
   */
  private int mostConsecutiveLosingDays = 0;
  /**
   * The longest run of consecutive winning days.
   * @return 
   */
  public int getMostConsecutiveWinningDays()
  {
    return mostConsecutiveWinningDays;
  }
  /**
   * The longest run of consecutive losing days.
   * @return 
   */
  public int getMostConsecutiveLosingDays()
  {
    return mostConsecutiveLosingDays;
  }

  /**
   * The highest P/L we've seen for any one day.
   */
  private DayResult mostProfitableDay = null;
  /**
   * The lowest P/L we've seen for any one day.
   */
  private DayResult leastProfitableDay = null;
  /**
   * Retrieve details on the most profitable day.
   * @return 
   */
  public DayResult getMostProfitableDay()
  {
    return mostProfitableDay;
  }
  /**
   * Retrieve details on the least profitable day.
   * @return 
   */
  public DayResult getLeastProfitableDay()
  {
      return leastProfitableDay;
  }

  /**
   * The listeners.
   */
  private final List<CalendarListener> calendarListeners = new ArrayList<>();

  /**
   * Calendar will use the exit date as the date of the trade 
   * (instead of the entry date).
   */
  private boolean useExitDate = false;

  /**
   * TRUE if the calendar will use the exit date as the date of the trade 
   * (instead of the entry date).
   * @return 
   */
  public boolean getUseExitDate()
  {
    return useExitDate;
  }
  /**
   * Sets if the calendar will use the exit date as the date of the trade 
   * (instead of the entry date).
   * @param value 
   */
  public void setUseExitDate(boolean value)
  {
    // Extremes and streaks are grouped by this flag when setTradeRecords runs, so set it first.
    this.useExitDate = value;
  }


  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="--- Public Methods ---">
  /**
  * Add an outside object which will be alerted of events from this object.
  * @param toAdd The object to add.
  */
  public void addListener(CalendarListener toAdd)
  {
    // Duplicates are not checked; a listener added twice is notified twice.
    calendarListeners.add(toAdd);
  }  

  /**
   * Creates new form CalendarPanel
   */
  public CalendarPanel()
  {
    initComponents();
  }

  private CalendarType calendarType = CalendarType.Small;
  public void setCalendarType(CalendarType calendarType)
  {
    // Takes effect on the next addTrades or showMonth.
    this.calendarType = calendarType;
  }
  public CalendarType getCalendarType()
  {
    return calendarType;
  }
  
  public enum CalendarType
  {
    Large,Small
  }
  
  /**
   * Initialize the UI in the calendar, clearing it and adding the
   * day-of-week headers.
   */
  public void initialize()
  {
    // Clears every cell, the day-of-week headers included, so the headers are re-added below and
    // must stay the first seven components of the grid.
    jPanelMain.removeAll();

    // Zero rows lets the grid grow one row per seven cells. The -1 gaps make neighbouring cells
    // overlap by a pixel, so their white borders draw as single lines.
    gridLayout = new GridLayout(0, DAYS_IN_A_WEEK, -1, -1);
    jPanelMain.setLayout(gridLayout);

    // Add the labels for each day of the week.
    for(String dayOfWeek : DAYS_OF_THE_WEEK)
    {
      JLabel labelDayOfWeek = new JLabel(dayOfWeek,JLabel.CENTER);
      labelDayOfWeek.setBorder(new LineBorder(Color.WHITE));
      jPanelMain.add(labelDayOfWeek);
    }
  }

  /**
   * The trade records we are showing on the calendar.
   */
  private List<OddsMakerTradeRecord> allTradeRecords = null;
  /**
   * Sets the trade records from the strategy report.  This will compute 
   * information used on the screen.
   * @param value 
   */
  public void setTradeRecords(List<OddsMakerTradeRecord> value)
  {
    // Must be called before either showMonth method or the month links, which read this list
    // without a null check.
    allTradeRecords = value;
    
    // Calculate the highest profit and lowest profit
    computeExtremeDays();
  }
  
  /**
   * Loop through the trade records and find the days with the highest/lowest
   * values.  Set the 'mostProfitableDay' and 'leastProfitableDay' variables
   * with the results.
   */
  private void computeExtremeDays()
  {
    // Uses useExitDate as it is now; a later flag change does not regroup these results. With no
    // trades, both extremes stay null.
    HashMap<String,DayResult> dayResults = OddsMakerResultsDialog.getDayResults(allTradeRecords, useExitDate);
    mostProfitableDay = getMaxDayProfit(dayResults);
    leastProfitableDay = getMinDayProfit(dayResults);
    
    // Find the number of consecutive winning and losing
    // days.  
    List<String> sortedKeys = new ArrayList<>(dayResults.keySet());
    // Keys match the "yyyy-MM-dd" keys looked up in addTrades, so a plain string sort is
    // chronological.
    Collections.sort(sortedKeys);

    int currentConsecutiveWinningDays = 0;
    int currentConsecutiveLosingDays = 0;
    mostConsecutiveWinningDays = 0;
    mostConsecutiveLosingDays = 0;

    // A streak counts days that have trades, not calendar days, so a day without trades between
    // two winners does not break the run.
    for(String day : sortedKeys)
    {
      DayResult dailyResult = dayResults.get(day);

      // A day with exactly zero profit counts as a losing day.
      if (dailyResult.Profit() > 0)
      { // Winner
        currentConsecutiveLosingDays = 0;
        currentConsecutiveWinningDays++;
      } else
      { // Loser
        currentConsecutiveWinningDays = 0;
        currentConsecutiveLosingDays++;
      }

      if (currentConsecutiveWinningDays > mostConsecutiveWinningDays)
      {
        mostConsecutiveWinningDays = currentConsecutiveWinningDays;
      }

      if (currentConsecutiveLosingDays > mostConsecutiveLosingDays)
      {
        mostConsecutiveLosingDays = currentConsecutiveLosingDays;
      }
    }
    
  }
  
  /**
   * Sets the trades and how they are dated, then shows the month of the newest trade.
   * @param tradeRecords
   * @param useExitDate
   */
  public void setTrades(List<OddsMakerTradeRecord> tradeRecords, boolean useExitDate)
  {
    setUseExitDate(useExitDate);
    setTradeRecords(tradeRecords);
    showMonth();
  }

  /**
   * Show the month based on the most recent day with a trade in the report.
   */
  public void showMonth()
  {
    
    // Assumes the list runs oldest to newest, so the last record gives the newest month. An empty
    // or unset list leaves the calendar as it is.
    if (null != allTradeRecords && allTradeRecords.size() > 0)
    {
        OddsMakerTradeRecord lastTrade = allTradeRecords.get(allTradeRecords.size() - 1);
        if (useExitDate)
        {
            showMonth(lastTrade.getExitTime());
        } else
        {
            showMonth(lastTrade.getEntryTime());
        }
    }

  }
  
  /**
   * Show the trades for the month containing the specified date.
   * @param date
   */
  public void showMonth(Date date)
  {

    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    Calendar firstDayOfMonth = Calendar.getInstance();
    // Calendar.set(year, month, day) keeps the time of day taken from getInstance(), so this bound
    // carries the current clock time.
    firstDayOfMonth.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
    Calendar lastDayOfMonth = Calendar.getInstance();
    lastDayOfMonth.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));

    // The window runs from the Sunday before the 1st to the Saturday after the last day, so grid
    // days from the neighbouring months also get their trades.
    Date firstDate = OddsMakerUtils.getSundayOfWeek(firstDayOfMonth.getTime());
    Date lastDate = OddsMakerUtils.getSaturdayOfWeek(lastDayOfMonth.getTime());

    List<OddsMakerTradeRecord> tradesThisMonth = new ArrayList<>();
    for (OddsMakerTradeRecord tradeRecord : allTradeRecords)
    {
      if (useExitDate)
      {
        // after and before are strict, so a trade exactly on either bound is left out.
        if (tradeRecord.getExitTime().after(firstDate)
          && tradeRecord.getExitTime().before(lastDate))
        {
          tradesThisMonth.add(tradeRecord);
        }
      } else
      {
        if (tradeRecord.getEntryTime().after(firstDate)
            && tradeRecord.getEntryTime().before(lastDate))
        {
          tradesThisMonth.add(tradeRecord);
        }        
      }
    }

    // Holds the date passed in, not the 1st; only its year and month are read. It must be set
    // before the link and title updates, which read it.
    currentMonth = Calendar.getInstance();
    currentMonth.setTime(date);
    jLabelMonthName.setText(getFormattedMonthName(0));

    updatePreviousNextLinks();

    // Clears and rebuilds the grid.
    addTrades(tradesThisMonth);
  }

  /**
   * Update the previous and next links if trades are available.
   */
  private void updatePreviousNextLinks()
  {
    // Both links get the width of ">>>>" so they match whether or not they show text.
    int linkWidth = getFontMetrics(getFont()).stringWidth(">>>>");
    jLabelPreviousMonth.setSize(linkWidth, jLabelPreviousMonth.getHeight());
    jLabelNextMonth.setSize(linkWidth, jLabelNextMonth.getHeight());

    if (allTradeRecords.size() > 0)
    {

      if(previousMonthTradesAvailable())
      {
        jLabelPreviousMonth.setText("<<");
        jLabelPreviousMonth.setToolTipText(getFormattedMonthName(-1));
      }
      else
      {
        // Blank text hides the link but it still receives clicks, so the click handlers check
        // availability again.
        jLabelPreviousMonth.setText("");
      }

      if(nextMonthTradesAvailable())
      {
        jLabelNextMonth.setText(">>");
        jLabelNextMonth.setToolTipText(getFormattedMonthName(1));
      }
      else
      {
        jLabelNextMonth.setText("");
      }

    }
    else
    {
      jLabelPreviousMonth.setText("");
      jLabelNextMonth.setText("");
    }
  }

  /**
   * TRUE if trades are available for the next month.
   *
   * @return
   */
  private boolean nextMonthTradesAvailable()
  {
    if (allTradeRecords.size() > 0)
    {
      Date newestTradeDate = allTradeRecords.get(allTradeRecords.size() - 1).getEntryTime();
      if (useExitDate)
      {
        newestTradeDate = allTradeRecords.get(allTradeRecords.size() - 1).getExitTime();
      }

      Calendar newestTradeCal = Calendar.getInstance();
      newestTradeCal.setTime(newestTradeDate);

      Calendar lastOfMonth = Calendar.getInstance();
      // Finds the last day of the shown month. For March, with the newest trade on April 2, the
      // result is true.
      lastOfMonth.set(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH), 1);
        int daysInMonth = lastOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        lastOfMonth.set(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH), daysInMonth);

      return lastOfMonth.before(newestTradeCal);
    }
    return false;
  }

  /**
   * TRUE if trades are available for the previous month.
   *
   * @return
   */
  private boolean previousMonthTradesAvailable()
  {
    if (allTradeRecords.size() > 0)
    {
      Date oldestTradeDate = allTradeRecords.get(0).getEntryTime();
      if (useExitDate)
      {
        oldestTradeDate = allTradeRecords.get(0).getExitTime();
      }

      Calendar oldestTradeCal = Calendar.getInstance();
      oldestTradeCal.setTime(oldestTradeDate);

      Calendar firstOfMonth = Calendar.getInstance();
      // For March, with the oldest trade on February 27, March 1 is after it and the result is
      // true.
      firstOfMonth.set(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH), 1);


      return firstOfMonth.after(oldestTradeCal);
    }
    return false;
  }

  /**
   * Get the text to display in the month name.
   * @param offset The month offset from the 'currentMonth'.
   * @return 
   */
  private String getFormattedMonthName(int offset)
  {
    // Works on a copy so currentMonth is not moved. From January 2020, offset -1 gives "December
    // 2019"; the month name follows the default locale.
    Calendar targetMonth = (Calendar)currentMonth.clone();
    targetMonth.add(Calendar.MONTH, offset);
    return new SimpleDateFormat("MMMM").format(targetMonth.getTime()) + " " + targetMonth.get(Calendar.YEAR);
  }
  
  /**
   * Add trades to the calendar.  The trades must be for the same month.
   * @param tradeRecords
   */
  public void addTrades(List<OddsMakerTradeRecord> tradeRecords)
  {
    // The trades must already be filtered to the shown grid range. Any day found here is also in
    // the full set, which keeps the extremes used below non-null.
    initialize();

    // Get the results for each day
    HashMap<String,DayResult> dayResults = OddsMakerResultsDialog.getDayResults(tradeRecords, useExitDate);

    if (dayResults.size() > 0)
    {

      Date firstDayWithTrades = tradeRecords.get(0).getEntryTime();
      if (useExitDate)
      {
        firstDayWithTrades = tradeRecords.get(0).getExitTime();
      }

      Calendar firstDayWithTradesCal = Calendar.getInstance();
      firstDayWithTradesCal.setTime(firstDayWithTrades);

      Calendar firstDayOfMonth = Calendar.getInstance();
      firstDayOfMonth.set(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH),1);

      Calendar lastDayOfMonth = Calendar.getInstance();
      lastDayOfMonth.set(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH),1);
      int daysInMonth = lastDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
      lastDayOfMonth.set(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH), daysInMonth);

      Date currentDate = OddsMakerUtils.getSundayOfWeek(firstDayOfMonth.getTime());

      Calendar currentDay = Calendar.getInstance();
      currentDay.setTime(currentDate);

      Date endDate = OddsMakerUtils.getSaturdayOfWeek(lastDayOfMonth.getTime());

      Calendar lastTradeDay = Environment.getInstance().getCalendarInPreferredTimeZone();
      lastTradeDay.setTime(endDate);

      lastTradeDay.add(Calendar.DAY_OF_MONTH, 1);
      // lastTradeDay is one day past the final Saturday, so the loop includes that Saturday and
      // each week fills a full row.
      while (currentDay.before(lastTradeDay))
      {

        int dayOfWeek = currentDay.get(Calendar.DAY_OF_WEEK);

        // Made in the local time zone, like the keys of getDayResults.
        String yyyymmdd = new SimpleDateFormat("yyyy-MM-dd").format(currentDay.getTime());

        DayOfWeekLabel dowLabel = new DayOfWeekLabel();
        dowLabel.setDay(currentDay.getTime());

        if (currentDay.get(Calendar.DAY_OF_MONTH) == 1)
        { // Show the month and the day on the first of the month
          dowLabel.setFont(dowLabel.getFont().deriveFont(Font.BOLD));
          dowLabel.setText(new SimpleDateFormat("M/d").format(currentDay.getTime()));
        } else
        { // Just show the day
          dowLabel.setText(new SimpleDateFormat("d").format(currentDay.getTime()));
        }

        String dayDescription = "";
        // Weekdays without trades read "No trades"; weekends without trades get no tooltip.
        if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)
        {
          dayDescription = "<html>No trades</html>";
        }

        Color backgroundColor = Color.WHITE;

        // Mark the day as gray if it is not in the current month or it is a weekend
        if (currentDay.get(Calendar.MONTH) != currentMonth.get(Calendar.MONTH)
                || dayOfWeek == Calendar.SATURDAY
                || dayOfWeek == Calendar.SUNDAY)
        {
          // A day with trades overrides this gray with a profit color, even on a weekend or
          // outside the month.
          backgroundColor = Color.GRAY;
        }

        // See if there are trades on this date
        if (dayResults.containsKey(yyyymmdd))
        {
          DayResult dailyResult = dayResults.get(yyyymmdd);

          dayDescription = getToolTipText(dailyResult.Day,
                  dailyResult.NumTrades,
                  dailyResult.Winners,
                  dailyResult.Profit(),
                  dailyResult.AvgGainDollars());

          // Colors are scaled against the best and worst days of the whole report, not of this
          // month.
          backgroundColor = getDayBackColor(dailyResult.Profit(), leastProfitableDay.Profit(), mostProfitableDay.Profit());

        }

        dowLabel.addMouseListener(this);
        
        // Small view adds one label per day. Large view adds a panel holding the day number and a
        // description, so the grid gets one component per day either way.
        if(calendarType == CalendarType.Small)
        {
          dowLabel.setToolTipText(dayDescription);
          dowLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
          dowLabel.setBackground(backgroundColor);
          dowLabel.setCustomBackgroundColor(backgroundColor);
          dowLabel.setBorder(new LineBorder(Color.WHITE));
          jPanelMain.add(dowLabel);
        } else
        { // Large view
          
          // We'll show the date, and a few tid-bits about the day
          DayOfWeekLabel labelDayDescription = new DayOfWeekLabel();
          labelDayDescription.setDay(currentDay.getTime());
          labelDayDescription.setText(dayDescription);
          // Both labels carry the day and this listener, so hovering or double-clicking either one
          // reports the same date.
          labelDayDescription.addMouseListener(this);
          
          JPanel dayPanel = new JPanel();
          GridBagLayout gridBag = new GridBagLayout();
          
          GridBagConstraints gridBagConstraintsDay = new GridBagConstraints();
          gridBagConstraintsDay.fill = GridBagConstraints.HORIZONTAL;
          gridBagConstraintsDay.gridx = 0;
          gridBagConstraintsDay.gridy = 0;
          gridBagConstraintsDay.ipady = 10;
          gridBagConstraintsDay.weightx = 1.0;
          gridBagConstraintsDay.anchor = GridBagConstraints.FIRST_LINE_START;
          
          GridBagConstraints gridBagConstraintsContent = new GridBagConstraints();
          gridBagConstraintsContent.fill = GridBagConstraints.HORIZONTAL;
          gridBagConstraintsContent.anchor = GridBagConstraints.FIRST_LINE_START;
          gridBagConstraintsContent.gridx = 0;
          gridBagConstraintsContent.gridy = 1;
          // Only the description row has vertical weight, so it takes the spare height and the day
          // number stays at the top.
          gridBagConstraintsContent.weighty = 1.0;
          
          dayPanel.setLayout(gridBag);
          labelDayDescription.setAlignmentX(JLabel.LEFT_ALIGNMENT);
          dowLabel.setCustomBackgroundColor(backgroundColor);
          dayPanel.add(dowLabel);
          gridBag.setConstraints(dowLabel, gridBagConstraintsDay);
          gridBag.setConstraints(labelDayDescription, gridBagConstraintsContent);
          dayPanel.add(labelDayDescription); 
          dayPanel.setBorder(new LineBorder(Color.WHITE));
          jPanelMain.add(dayPanel);
          
          // Set the tool tip text to get the most profitable trades
          List<OddsMakerTradeRecord> mostProfitableTrades = getTopTradesFromDay(tradeRecords, currentDay.getTime(), 10, true);
          String mostProfitableToolTipText = "<html>Most profitable trades:<br/>";
          DecimalFormat decimalFormatN2 = new DecimalFormat("#,###.00");
          SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
          if(mostProfitableTrades.size() > 0)
          {
            int i=0;
            for(OddsMakerTradeRecord tradeRecord : mostProfitableTrades)
            {
              i++;
              // The time shown is always the entry time, even when days are grouped by exit time.
              mostProfitableToolTipText += i +". " + tradeRecord.getSymbol() + " " + decimalFormatN2.format(tradeRecord.profitDollars()) + " from " + timeFormat.format(tradeRecord.getEntryTime()) + "<br/>";
            }
          } else
          { // No trades
            mostProfitableToolTipText += "None";
          }
          mostProfitableToolTipText += "<br/>";
          
          List<OddsMakerTradeRecord> leastProfitableTrades = getTopTradesFromDay(tradeRecords, currentDay.getTime(), 10, false);
          mostProfitableToolTipText += "Least profitable trades:<br/>";
          if(leastProfitableTrades.size() > 0)
          {
            int i=0;
            for(OddsMakerTradeRecord tradeRecord : leastProfitableTrades)
            {
              i++;
              mostProfitableToolTipText += i + ". " + tradeRecord.getSymbol() + " " + decimalFormatN2.format(tradeRecord.profitDollars()) + " from " + timeFormat.format(tradeRecord.getEntryTime()) + "<br/>";
            }
          } else
          { // No trades
            mostProfitableToolTipText += "None";
          }
          mostProfitableToolTipText += "</html>";
          labelDayDescription.setToolTipText(mostProfitableToolTipText); 
        }

        currentDay.add(Calendar.DAY_OF_MONTH, 1);
        
      }

    }
  }

  /**
   * Get a list of trades from a given day.
   * @param tradeRecords
   * @param fromDay
   * @param toRetrieve
   * @param most TRUE to get the most profitable trades.  FALSE for most losing.
   * @return 
   */
  private List<OddsMakerTradeRecord> getTopTradesFromDay(List<OddsMakerTradeRecord> tradeRecords, Date fromDay, int toRetrieve, boolean most)
  {
    Calendar day = Calendar.getInstance();
    day.setTime(fromDay);
    
    // Get just the trades for this day
    List<OddsMakerTradeRecord> tradesFromDay = new ArrayList<>();
    for(OddsMakerTradeRecord tradeRecord : tradeRecords)
    {
      Date tradeDay = tradeRecord.getEntryTime();
      if(useExitDate)
      {
        tradeDay = tradeRecord.getExitTime();
      }
	  // Matches by calendar day, not by exact time.
	  if (OddsMakerUtils.sameDay(fromDay, tradeDay))
      {
        tradesFromDay.add(tradeRecord);
      }      
    }
    
    // Sort the trades by #Profit
    if(most)
    {
      Collections.sort(tradesFromDay, new ProfitSorter());
    } else
    { // least profitable trades
      // The same comparator reversed, so "least" is the opposite of whatever order ProfitSorter
      // gives.
      Collections.sort(tradesFromDay, Collections.reverseOrder(new ProfitSorter()));
    }
    
    // Return the specific number requested
    List<OddsMakerTradeRecord> toReturn = new ArrayList<>();
    // Returns at most toRetrieve trades, and fewer, or an empty list, when the day has fewer.
    int i=0;
    for(OddsMakerTradeRecord tradeRecord : tradesFromDay)
    {
      i++;
      if(i > toRetrieve)
      {
        break;
      }
      toReturn.add(tradeRecord);
    }
    
    return toReturn;
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="--- Override Methods ---">
  @Override
  public void mousePressed(MouseEvent e){}
  @Override
  public void mouseReleased(MouseEvent e){}
  @Override
  /**
   * When the user hovers over a day we can fire an event to get a list of trades
   * for that day.
   */
  public void mouseEntered(MouseEvent e)
  {
    // Only day labels notify listeners; header labels and the large-view panel do not.
    if(e.getComponent() instanceof DayOfWeekLabel)
    {
      DayOfWeekLabel dowLabel = (DayOfWeekLabel)e.getComponent();

      // Notify listeners
      for(CalendarListener listener : calendarListeners)
      {
        listener.CalendarDayMouseEnter(dowLabel);
      }
    }
  }
  @Override
  public void mouseExited(MouseEvent e)
  {
    if(e.getComponent() instanceof DayOfWeekLabel)
    {
      DayOfWeekLabel dowLabel = (DayOfWeekLabel)e.getComponent();

      // Notify listeners
      for(CalendarListener listener : calendarListeners)
      {
        listener.CalendarDayMouseLeave(dowLabel);
      }
    }
  }   
  @Override
  public void mouseClicked(MouseEvent e)
  {
    // Two or more clicks count, so a triple click also fires.
    if(e.getClickCount() >= 2 && e.getComponent() instanceof DayOfWeekLabel)
      {
      DayOfWeekLabel dowLabel = (DayOfWeekLabel)e.getComponent();

      // Notify listeners
      for(CalendarListener listener : calendarListeners)
      {
        listener.CalendarDayMouseDoubleClicked(dowLabel);
      }
    }
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="--- Private Methods ---">
  /**
   * Get the day background color from the daily profit.
   * @param dailyProfit
   * @param minProfit
   * @param maxProfit
   * @return
   */  
  private Color getDayBackColor(double dailyProfit, double minProfit, double maxProfit)
  {

    GradientInfo gradientInfo = new GradientInfo();
    // Zero maps to white, with the best day at full green and the worst at full red. Days in
    // between shade toward white.
    gradientInfo.Add(maxProfit, Color.GREEN);
    gradientInfo.Add(minProfit, Color.RED);
    gradientInfo.Add((double)0, Color.WHITE);

    try
    {
      Color color = gradientInfo.GetColor(dailyProfit);
      return color;
    }
    catch(GradientInfo.EmptyException e)
    {
    }

    // White is also the result when the gradient has no points.
    return Color.WHITE;
    
  }
  
  /**
   * Get the HTML tooltip text to show for the day.
   * @param day
   * @param trades
   * @param winners
   * @param profit
   * @param avgGain
   * @return 
   */
  private String getToolTipText(Date day, Integer trades, Integer winners, Double profit, Double avgGain)
  {
    // The division is done in double, so 3 winners of 4 trades gives 75.0. With zero trades the
    // result is NaN or Infinity, not an exception.
    Double winrate = Double.parseDouble(winners.toString()) / trades.intValue() * 100;

    // "#.0" drops a leading zero, so 0.5 shows as ".5". Likewise "#.00" shows 0.25 as ".25".
    DecimalFormat decimalFormatN1 = new DecimalFormat("#.0");
    DecimalFormat decimalFormatN2 = new DecimalFormat("#.00");

    String text = "<html>Win Rate: " + decimalFormatN1.format(winrate) + "% (" + winners
            + " of " + trades + ")"
            + "<br/>Profit: " + decimalFormatN2.format(profit)
            + "<br/>Avg Gain: " + decimalFormatN2.format(avgGain) + "</html>";

    return text;
  }

  /**
   * Get the day which is after the last trade day.
   */
  private Date getDayAfterLastTrade(HashMap<String,DayResult> dayResults)
  {
    Calendar lastDate = Environment.getInstance().getCalendarInPreferredTimeZone();
    lastDate.setTime(new Date(0));

    for(Map.Entry<String,DayResult> day : dayResults.entrySet())
    {
      DayResult dayResult = day.getValue();

      Calendar currentDay = Calendar.getInstance();
      currentDay.setTime(dayResult.Day);

      if (lastDate.before(currentDay))
      {
        lastDate.setTime(dayResult.Day);
      }
    }

    // Add one day
    lastDate.add(Calendar.DAY_OF_MONTH, 1);
    return lastDate.getTime();
  }

  /**
   * Get the first day with trades in it.
   */
  private Date getFirstDayWithTrades(HashMap<String,DayResult> dayResults)
  {
    Calendar firstDate = Calendar.getInstance();

    boolean foundDate = false;
    for(Map.Entry<String,DayResult> day : dayResults.entrySet())
    {
      DayResult dayResult = day.getValue();

      Calendar cal = Calendar.getInstance();
      cal.setTime(dayResult.Day);

      if (!foundDate || cal.before(firstDate))
      {
        foundDate = true;
        firstDate.setTime(cal.getTime());
      }
    }

    return firstDate.getTime();
  }
  
  private DayResult getMaxDayProfit(HashMap<String,DayResult> dayResults)
  {
    // Starts at -Double.MAX_VALUE, not Double.MIN_VALUE (the smallest positive double), so
    // all-negative days still match. Returns null for an empty map. On a tie, the day that comes
    // first in the HashMap's unspecified order wins.
    Double maxProfit = -Double.MAX_VALUE;
    DayResult result = null;

    for(Map.Entry<String,DayResult> day : dayResults.entrySet())
    {
      String ymd = day.getKey();
      DayResult dayResult = day.getValue();

      if(dayResult.Profit() > maxProfit)
      {
        maxProfit = dayResult.Profit();
        result = dayResult;
      }
    }

    return result;
  }

  private DayResult getMinDayProfit(HashMap<String,DayResult> dayResults)
  {
    // Returns null for an empty map. Ties go to whichever day comes first in the HashMap's
    // unspecified order.
    Double minProfit = Double.MAX_VALUE;
    DayResult result = null;

    for(Map.Entry<String,DayResult> day : dayResults.entrySet())
    {
      String ymd = day.getKey();
      DayResult dayResult = day.getValue();

      if(dayResult.Profit() < minProfit)
      {
        minProfit = dayResult.Profit();
        result = dayResult;
      }
    }

    return result;
  }

  /**
   * Number of Sundays between two dates.  Any remaining part of a day
   * will be counted as a full day.
   * @param d1
   * @param d2
   * @return
   */
  private int numberOfSundaysBetween(Date d1, Date d2)
  {
    int sundays = 0;
    Calendar c1 = Calendar.getInstance();
    c1.setTime(d1);
    Calendar c2 = Calendar.getInstance();
    c2.setTime(d2);

    while (c1.before(c2))
    {
      // If we have a Sunday
      if (c1.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
      {
        sundays++;
      }

      c1.add(Calendar.DAY_OF_MONTH, 1);
    }

    return sundays;
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="--- Generated Variables ---">
  private javax.swing.JLabel jLabelMonthName;
  private javax.swing.JLabel jLabelNextMonth;
  private javax.swing.JLabel jLabelPreviousMonth;
  private javax.swing.JPanel jPanelMain;
  private javax.swing.JPanel jPanelTitle;
  private Calendar currentMonth;
  // End of variables declaration                   

  private void initComponents() {

    jPanelTitle = new javax.swing.JPanel();
    jLabelPreviousMonth = new javax.swing.JLabel();
    jLabelMonthName = new javax.swing.JLabel();
    jLabelNextMonth = new javax.swing.JLabel();
    jPanelMain = new javax.swing.JPanel();

    setLayout(new java.awt.GridBagLayout());

    jPanelTitle.setLayout(new java.awt.GridBagLayout());

    jLabelPreviousMonth.setText("<<");
    jLabelPreviousMonth.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent evt) {
            jLabelPreviousMonthMouseClicked(evt);
        }
    });
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    jPanelTitle.add(jLabelPreviousMonth, gridBagConstraints);

    jLabelMonthName.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    jLabelMonthName.setText("Month Name 201X");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    jPanelTitle.add(jLabelMonthName, gridBagConstraints);

    jLabelNextMonth.setText(">>");
    jLabelNextMonth.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent evt) {
            jLabelNextMonthMouseClicked(evt);
        }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    jPanelTitle.add(jLabelNextMonth, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    add(jPanelTitle, gridBagConstraints);

    javax.swing.GroupLayout jPanelMainLayout = new javax.swing.GroupLayout(jPanelMain);
    jPanelMain.setLayout(jPanelMainLayout);
    jPanelMainLayout.setHorizontalGroup(
        jPanelMainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGap(0, 400, Short.MAX_VALUE)
    );
    jPanelMainLayout.setVerticalGroup(
        jPanelMainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGap(0, 284, Short.MAX_VALUE)
    );

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    add(jPanelMain, gridBagConstraints);

  }// </editor-fold>                        

    private void jLabelPreviousMonthMouseClicked(java.awt.event.MouseEvent evt) {                                                 
      if (previousMonthTradesAvailable())
      {
        // Works on a copy because showMonth resets currentMonth. Calendar clamps the day, so March
        // 31 minus one month is February 28 or 29.
        Calendar previousMonth = (Calendar) currentMonth.clone();
        previousMonth.add(Calendar.MONTH, -1);
        showMonth(previousMonth.getTime());
      }
    }                                                

    private void jLabelNextMonthMouseClicked(java.awt.event.MouseEvent evt) {                                             
      if (nextMonthTradesAvailable())
      {
        Calendar nextMonth = (Calendar) currentMonth.clone();
        // Calendar clamps the day, so January 31 plus one month is February 28 or 29.
        nextMonth.add(Calendar.MONTH, 1);
        showMonth(nextMonth.getTime());
      }
    }                                            
// </editor-fold>
  
}
