/*
 * Collects the settings for one backtest run in a modal Swing dialog and turns them into an
 * OddsMakerManager.OddsMakerRequest: the window in which trades may start, a timed exit, a profit
 * target and stop loss, an advanced exit condition, the number of test days and the result
 * columns. The constructor builds every control, hides the advanced panel, binds Escape to cancel
 * and sizes the time sliders from the market open and close times that Environment supplies. Each
 * slider's change handler rewrites a value label and moves it above the slider thumb; the start
 * and end sliders also pull each other back so the start never passes the end. Radio buttons are
 * kept exclusive by their own change handlers, not by a ButtonGroup. A caller shows the dialog,
 * checks getReturnStatus once it closes, then calls getOddsMakerRequest; setOddsMakerRequest loads
 * earlier settings back into the controls.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.gui.Environment;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A modal dialog whose result is read after it closes: the return status says whether a simulate
 * button was pressed, and the controls stay readable after dispose, so getOddsMakerRequest still
 * works then.
 */
public class OddsMakerConfig extends javax.swing.JDialog {

    /**
     * Used for just two warnings: each move of the start time value label, and a failure while
     * updating that label.
     */
    private static final Logger logger = Logger.getLogger(OddsMakerConfig.class.getName());

    /**
     * Trade direction sent to the request as success direction up. It starts true; Simulate Sell
     * sets it false before closing, while Simulate Buy leaves it unchanged, so Buy sends whatever
     * the default or setIsLong left here.
     */
    private boolean _isLong = true;

    /**
     * True means a long test, the value getOddsMakerRequest passes as success direction up.
     */
    public boolean getIsLong() {
        return _isLong;
    }

    /**
     * Lets a caller fix the direction before showing the dialog; pressing Simulate Sell still
     * overrides it with false.
     */
    public void setIsLong(boolean value) {
        _isLong = value;
    }
    /**
     * Upper bound, in days, of the test days and daily exit days sliders. It is assigned in the
     * constructor before setSlidersMinMax runs; read any earlier, the blank final would still hold
     * 0 and both sliders would get a maximum of 0.
     */
    private final int ODDS_MAKER_BACKTEST_DAYS;
    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * A return status code - returned if a simulate button has been pressed
     */
    public static final int RET_OK = 1;

    /**
     * Kept from the constructor; main passes null here.
     */
    private ConnectionMaster _connectionMaster;

    /**
     * Alert text for the exit condition. It starts empty, is replaced by setOddsMakerRequest only
     * when the incoming request has a non-null alert, and is copied into every request built by
     * getOddsMakerRequest.
     */
    private String exitCondition = "";
    /**
     * The strategy under test, fixed at construction and copied unchanged into every request.
     */
    private String entryCondition = "";

    /**
     * Creates new form OddsMakerConfig
     */
    public OddsMakerConfig(java.awt.Frame parent, boolean modal, ConnectionMaster connectionMaster, String entryCondition) {
        // Modality is the caller's choice; with modal true, the caller's setVisible(true) blocks
        // until doClose hides the dialog.
        super(parent, modal);
        // Stored as given; null is accepted, as main shows.
        _connectionMaster = connectionMaster;
        this.entryCondition = entryCondition;
        // Must run first: every control field is null until initComponents creates it, and every
        // later step here touches those controls.
        initComponents();
        // The dialog opens with the advanced exit panel collapsed; the panel's hidden listener
        // then runs sizeForm, which shrinks the dialog height to end below the risk management
        // panel.
        jPanelAdvanced.setVisible(false);

        // Key of the binding that joins the Escape stroke in the input map to the action in the
        // action map; the two puts must use the same key.
        String cancelName = "cancel";
        // The root pane's ancestor-of-focused map makes Escape work whichever child control has
        // the focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        // Escape ends the dialog the same way as the Cancel button and the window close box,
        // leaving the status RET_CANCEL.
        actionMap.put(cancelName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });

        // Fixed at 30 by getDaysMax, and set before setSlidersMinMax reads it.
        ODDS_MAKER_BACKTEST_DAYS = getDaysMax();
        // Slider ranges depend on the market hours, so they are set here rather than in
        // initComponents; any slider value outside its new range is pulled to the nearest end.
        this.setSlidersMinMax();
    }

    /**
     * The same dialog, titled with the name of the alert window whose strategy is tested.
     */
    public OddsMakerConfig(java.awt.Frame parent, boolean modal, ConnectionMaster connectionMaster, String entryCondition, String oddsMakerName) {
        // All construction happens in the other constructor; this one only adds a title.
        this(parent, modal, connectionMaster, entryCondition);
        // With a null name the dialog keeps the empty title that the super constructor gave it.
        if (null != oddsMakerName) {
            setTitle("OddsMaker - " + oddsMakerName);
        }
    }

    /**
     * Always 30, the same figure shown by the "30 days" label at the right end of the test days
     * slider.
     */
    private int getDaysMax() {
        int ret = 30;
        return ret;
    }

    /**
     * Builds a fresh request from what the controls show right now, so repeated calls give
     * independent objects. It returns null whenever a selected numeric field does not parse as a
     * double, e.g. "", "1,5" or "2%", so callers must check for null; text in an unselected field
     * is never parsed. Sliders need no check because their values always lie within the ranges set
     * by setSlidersMinMax.
     */
    public OddsMakerManager.OddsMakerRequest getOddsMakerRequest() {

        OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
        // The entry condition passed to the constructor, unchanged.
        request.setEntryCondition(entryCondition);
        request.setSuccessDirectionUp(_isLong);
        // Set here and again just before returning; both calls pass true.
        request.setRequestCsvFile(true);

        // Whole days in the range 1..30 set by setSlidersMinMax.
        request.setDaysOfTest(jSliderTestDays.getValue());
        // Any state other than favorites selected, including neither button selected, sends the
        // strategy columns.
        request.setColumnConfig(radioColumnsFavorites.isSelected() ? OddsMakerManager.OddsMakerColumnConfiguration.Favorites : OddsMakerManager.OddsMakerColumnConfiguration.Strategy);
        // Minutes after the market open, from 0 up to the full session length.
        request.setEntryTimeStart(jSliderStartTime.getValue());
        // The end slider's value, zero or negative, is passed as is: -60 means an hour before the
        // close.
        request.setEntryTimeEnd(jSliderEndTime.getValue());
        // Every request is built for the US location; no control in this dialog chooses another.
        OddsMakerManager.SelectedLocation selectedLocation = OddsMakerManager.SelectedLocation.US;
        request.setLocation(selectedLocation);

        // Only a checked box makes the text count; unchecked, the target is sent as null, meaning
        // none.
        if (chkProfitTarget.isSelected()) {
            Double profitTarget = null;
            try {
                // Double.parseDouble accepts "1" as 1.0 and surrounding whitespace, but throws on
                // empty or non-numeric text, which lands in the catch below.
                profitTarget = Double.parseDouble(txtProfitTarget.getText());
            } catch (Exception e) {
                // The whole request is abandoned, not only this field, so the caller gets null
                // rather than a request with a missing target.
                return null;
            }
            request.setProfitTarget(profitTarget);
        } else {
            request.setProfitTarget(null);
        }
        // Same pattern as the profit target: checked means parse the text, unchecked sends null.
        if (chkStopLoss.isSelected()) {
            Double stopLoss = null;
            try {
                stopLoss = Double.parseDouble(txtStopLoss.getText());
            } catch (Exception e) {
                return null;
            }
            request.setStopLoss(stopLoss);
        } else {
            request.setStopLoss(null);
        }
        // Sent whether or not the stop loss box is checked.
        request.setStopLossWiggle(chkWiggle.isSelected());

        // With % selected the request is marked percent-based; with $ or with neither selected
        // that flag is left as the request created it. The minimum move sent is 0.01 in both
        // cases.
        if (rdoByAtLeastPercent.isSelected()) {
            request.setSuccessTypePercent(true);
            request.setSuccessMinMove(0.01);
        } else {
            request.setSuccessMinMove(0.01);
        }

        // At most one of the four timed exit buttons is normally selected. Each choice reads its
        // own slider, and the two daily choices share the days slider.
        if (rdoExitTimeMinutesAfter.isSelected()) {
            request.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
            request.setTimeoutMinutes(jSliderTimeAfterEntry.getValue());
        } else if (rdoExitTAtTheClose.isSelected()) {
            request.setTimeoutType(OddsMakerManager.TimeoutType.Close);
            // The time stop slider runs from -session length to 0, so negating it turns -30 (30
            // minutes before close) into 30 minutes before the close.
            request.setBeforeCloseMinutes(-1 * jSliderTimeStop.getValue());
        } else if (rdoExitTimeAtTheOpen.isSelected()) {
            request.setTimeoutType(OddsMakerManager.TimeoutType.Open);
            // Days slider value 0..30; 0 is shown to the user as tomorrow at the open.
            request.setAtOpenDays(jSliderDailyExitDays.getValue());
        } else if (rdoExitTimeFutureClose.isSelected()) {
            request.setTimeoutType(OddsMakerManager.TimeoutType.FutureClose);
            request.setAtCloseDays(jSliderDailyExitDays.getValue());
        } else {
            request.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
            request.setTimeoutMinutes(jSliderTimeAfterEntry.getValue());
        }

        // Always set; no control in this dialog changes it.
        request.setXmlMode(true);
        // Sent for every exit type, not only when the exit strategy option is chosen below.
        request.setExitConditionAlert(exitCondition);

        // The four exit condition choices map to four exit types; with none of them selected, the
        // fallback is None.
        if (rdoExitCondPercent.isSelected()) {
            Double percent = null;
            try {
                percent = Double.parseDouble(txtExitCondPercent.getText());
            } catch (Exception e) {
                return null;
            }
            // "0.5" gives a trailing stop of 0.5 percent.
            request.setExitConditionTrailingStop(percent);
            request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingPercent);
        } else if (rdoExitCondBars.isSelected()) {
            Double bars = null;
            try {
                // Also parsed as a double, so a fractional count such as the default "0.5" passes
                // through unchanged.
                bars = Double.parseDouble(txtExitCondBars.getText());
            } catch (Exception e) {
                return null;
            }
            request.setExitConditionBars(bars);
            request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingBars);
        } else if (rdoExitCondAnotherAlert.isSelected()) {
            request.setExitConditionAlert(exitCondition);
            request.setExitConditionType(OddsMakerManager.ExitConditionType.Alert);
        } else {
            // Covers both the None button and the case where no exit condition button is selected.
            request.setExitConditionType(OddsMakerManager.ExitConditionType.None);
        }
        request.setRequestCsvFile(true);
        // The request is complete only after every branch above has run without a parse failure.
        return request;
    }

    /**
     * Sets every control from the request, the inverse of getOddsMakerRequest. The direction is
     * left alone: it is chosen by the Simulate Buy or Simulate Sell button. A text field keeps its
     * text when the request has no value for it.
     */
    public void setOddsMakerRequest(OddsMakerManager.OddsMakerRequest request) {
        // JSlider clamps a value outside its range to the nearest end, so a request from another
        // session length cannot put the slider out of range. Each setValue fires the slider's
        // change handler, which queues a label update.
        jSliderStartTime.setValue(request.getEntryTimeStart());
        // The request keeps the end as minutes before the close; the slider counts them as
        // negative.
        jSliderEndTime.setValue(-request.getEntryTimeEnd());
        // Clamped to 1..30 like any slider value.
        jSliderTestDays.setValue(request.getDaysOfTest());

        // The checkbox mirrors whether the request has a target; the text field is written only
        // when there is a value, e.g. 1.0 becomes "1.0".
        chkProfitTarget.setSelected(null != request.getProfitTarget());
        if (null != request.getProfitTarget()) {
            txtProfitTarget.setText(String.valueOf(request.getProfitTarget()));
        }
        // Same rule as the profit target: the box follows the null check and the text is kept when
        // the value is null.
        chkStopLoss.setSelected(null != request.getStopLoss());
        if (null != request.getStopLoss()) {
            txtStopLoss.setText(String.valueOf(request.getStopLoss()));
        }
        chkWiggle.setSelected(request.isStopLossWiggle());

        // Both buttons are set explicitly, so the pair ends up opposite even though their change
        // handlers would also clear the other one.
        rdoByAtLeastPercent.setSelected(request.isSuccessTypePercent());
        rdoByAtLeastDollar.setSelected(!request.isSuccessTypePercent());

        // Selecting a radio button clears the others of its group through their stateChanged
        // handlers.
        switch (request.getTimeoutType()) {
            case Close:
                rdoExitTAtTheClose.setSelected(true);
                // Undoes the negation in getOddsMakerRequest: 30 minutes before the close puts the
                // slider back at -30.
                jSliderTimeStop.setValue(-request.getBeforeCloseMinutes());
                break;
            case Open:
                rdoExitTimeAtTheOpen.setSelected(true);
                // The two daily choices write the same slider, so whichever case runs last decides
                // its value.
                jSliderDailyExitDays.setValue(request.getAtOpenDays());
                break;
            case FutureClose:
                rdoExitTimeFutureClose.setSelected(true);
                jSliderDailyExitDays.setValue(request.getAtCloseDays());
                break;
            case MinutesAfterEntry:
            // Any other or unknown timeout type is shown as minutes after entry, matching the
            // fallback in getOddsMakerRequest.
            default:
                rdoExitTimeMinutesAfter.setSelected(true);
                jSliderTimeAfterEntry.setValue(request.getTimeoutMinutes());
                break;
        }

        // A null alert keeps the text already held, so loading a request never clears the exit
        // strategy.
        if (null != request.getExitConditionAlert()) {
            exitCondition = request.getExitConditionAlert();
        }
        // Selecting one exit condition button clears the other three through their change
        // handlers; the text fields are filled only for the two trailing stop types.
        switch (request.getExitConditionType()) {
            case TrailingPercent:
                rdoExitCondPercent.setSelected(true);
                txtExitCondPercent.setText(String.valueOf(request.getExitConditionTrailingStop()));
                break;
            case TrailingBars:
                rdoExitCondBars.setSelected(true);
                txtExitCondBars.setText(String.valueOf(request.getExitConditionBars()));
                break;
            case Alert:
                // The alert text itself was already copied into exitCondition above.
                rdoExitCondAnotherAlert.setSelected(true);
                break;
            case None:
            default:
                rdoExitConditionNone.setSelected(true);
                break;
        }

        // Only the favorites button is set; the pair's change handlers keep the strategy button
        // opposite to it.
        radioColumnsFavorites.setSelected(request.getColumnConfig() == OddsMakerManager.OddsMakerColumnConfiguration.Favorites);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        // RET_CANCEL unless Simulate Buy or Simulate Sell closed the dialog; the field starts as
        // RET_CANCEL, so a dialog that was never shown also reports cancel.
        return returnStatus;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every control is created before any is configured, because the listeners and layouts
        // below refer to other fields that must already exist.
        buttonSimulateBuy = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        buttonSimulateSell = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jSliderStartTime = new javax.swing.JSlider();
        labelStartTimeMax = new javax.swing.JLabel();
        labelStartTimeMin = new javax.swing.JLabel();
        labelStartTime = new javax.swing.JLabel();
        labelEndTime = new javax.swing.JLabel();
        labelStartTimeMin1 = new javax.swing.JLabel();
        jSliderEndTime = new javax.swing.JSlider();
        labelStartTimeMax1 = new javax.swing.JLabel();
        jPanelStartTimeValue = new javax.swing.JPanel();
        labelStartTimeValue = new javax.swing.JLabel();
        jPanelEndTimeValue = new javax.swing.JPanel();
        labelEndTimeValue = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        rdoExitTimeMinutesAfter = new javax.swing.JRadioButton();
        rdoExitTAtTheClose = new javax.swing.JRadioButton();
        labelTimeStopMin = new javax.swing.JLabel();
        jSliderTimeStop = new javax.swing.JSlider();
        labelTimeStopMax = new javax.swing.JLabel();
        labelTimeAfterEntryMin = new javax.swing.JLabel();
        jSliderTimeAfterEntry = new javax.swing.JSlider();
        labelTimeAfterEntryMax = new javax.swing.JLabel();
        rdoExitTimeAtTheOpen = new javax.swing.JRadioButton();
        rdoExitTimeFutureClose = new javax.swing.JRadioButton();
        jPanelTimeAfterEntryValue = new javax.swing.JPanel();
        labelTimeAfterEntryValue = new javax.swing.JLabel();
        jPanelTimeStopValue = new javax.swing.JPanel();
        labelTimeStopValue = new javax.swing.JLabel();
        labelDaysLaterMax = new javax.swing.JLabel();
        labelDaysLater = new javax.swing.JLabel();
        labelDaysLaterMin = new javax.swing.JLabel();
        jSliderDailyExitDays = new javax.swing.JSlider();
        jPanelRiskManagement = new javax.swing.JPanel();
        rdoByAtLeastDollar = new javax.swing.JRadioButton();
        rdoByAtLeastPercent = new javax.swing.JRadioButton();
        jPanel4 = new javax.swing.JPanel();
        chkProfitTarget = new javax.swing.JCheckBox();
        lblProfitTargetDollar = new javax.swing.JLabel();
        txtProfitTarget = new javax.swing.JTextField();
        lblProfitTargetPercent = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        chkStopLoss = new javax.swing.JCheckBox();
        lblStopLossDollar = new javax.swing.JLabel();
        txtStopLoss = new javax.swing.JTextField();
        lblStopLossPercent = new javax.swing.JLabel();
        chkWiggle = new javax.swing.JCheckBox();
        buttonShowAdvanced = new javax.swing.JButton();
        jPanelAdvanced = new javax.swing.JPanel();
        rdoExitConditionNone = new javax.swing.JRadioButton();
        rdoExitCondPercent = new javax.swing.JRadioButton();
        rdoExitCondBars = new javax.swing.JRadioButton();
        rdoExitCondAnotherAlert = new javax.swing.JRadioButton();
        btnExitCondConfigure = new javax.swing.JButton();
        jPanel7 = new javax.swing.JPanel();
        labelTestDaysMin = new javax.swing.JLabel();
        jSliderTestDays = new javax.swing.JSlider();
        labelTestDaysMax = new javax.swing.JLabel();
        jPanelTestDaysValue = new javax.swing.JPanel();
        labelTestDaysValue = new javax.swing.JLabel();
        jPanel8 = new javax.swing.JPanel();
        radioColumnsStrategy = new javax.swing.JRadioButton();
        radioColumnsFavorites = new javax.swing.JRadioButton();
        buttonViewFavoriteColumns = new javax.swing.JButton();
        txtExitCondPercent = new javax.swing.JTextField();
        txtExitCondBars = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();

        // The window close box goes through closeDialog and so ends with RET_CANCEL, the same as
        // the Cancel button.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // Simulate Buy closes the dialog with RET_OK and leaves the direction field unchanged.
        buttonSimulateBuy.setForeground(new java.awt.Color(0, 153, 51));
        buttonSimulateBuy.setText("Simulate Buy");
        buttonSimulateBuy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSimulateBuyActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Simulate Sell differs from Buy only in setting the direction to short before closing.
        buttonSimulateSell.setForeground(new java.awt.Color(255, 0, 51));
        buttonSimulateSell.setText("Simulate Sell");
        buttonSimulateSell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSimulateSellActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Initiate Trades Between"));

        // Moving the start slider checks it against the end slider and redraws the start label.
        jSliderStartTime.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderStartTimeStateChanged(evt);
            }
        });

        // Fixed text; the slider's real range comes from the market hours in setSlidersMinMax.
        labelStartTimeMax.setText("4:00 PM");

        labelStartTimeMin.setText("9:30 AM");

        labelStartTime.setText("Start time");

        labelEndTime.setText("End time");

        labelStartTimeMin1.setText("9:30 AM");

        // Moving the end slider checks it against the start slider and redraws the end label.
        jSliderEndTime.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderEndTimeStateChanged(evt);
            }
        });

        labelStartTimeMax1.setText("4:00 PM");

        // A null layout lets setSliderLabelPosition place the value label at any x inside this
        // strip; the same is done for every value panel below.
        jPanelStartTimeValue.setLayout(null);

        // Shows the session start until the first change on the start slider rewrites it.
        labelStartTimeValue.setText("9:30 AM");
        // This listener only writes a warning to the log each time the label moves.
        labelStartTimeValue.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent evt) {
                labelStartTimeValueComponentMoved(evt);
            }
        });
        jPanelStartTimeValue.add(labelStartTimeValue);
        // Starting bounds only; the x is replaced each time setSliderLabelPosition runs.
        labelStartTimeValue.setBounds(527, 0, 50, 16);

        jPanelEndTimeValue.setLayout(null);

        labelEndTimeValue.setText("9:30 AM");
        jPanelEndTimeValue.add(labelEndTimeValue);
        labelEndTimeValue.setBounds(0, 0, 43, 16);

        // Each time row holds a caption, the open-time label, a 577 pixel slider and the
        // close-time label, with its value strip stretched across the full width below it.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(labelEndTime)
                                .addGap(21, 21, 21)
                                .addComponent(labelStartTimeMin1))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(labelStartTime)
                                .addGap(18, 18, 18)
                                .addComponent(labelStartTimeMin)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jSliderStartTime, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(labelStartTimeMax))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jSliderEndTime, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(labelStartTimeMax1))))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanelStartTimeValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanelEndTimeValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(6, 6, 6)))
                .addContainerGap())
        );
        // Vertically the start row, its value strip, an 11 pixel gap, then the end row and its
        // value strip.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(labelStartTimeMin)
                        .addComponent(labelStartTime))
                    .addComponent(labelStartTimeMax)
                    .addComponent(jSliderStartTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelStartTimeValue, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(labelEndTime)
                        .addComponent(labelStartTimeMin1))
                    .addComponent(labelStartTimeMax1)
                    .addComponent(jSliderEndTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelEndTimeValue, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Holds the four timed exit choices: two intraday ones and two daily ones.
        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Trade Exit Configuration"));

        jLabel1.setText("Timed Exits:");

        jLabel2.setText("For Intraday:");

        jLabel3.setText("For Daily:");

        // Minutes after entry is the default timed exit, matching the fallback in
        // getOddsMakerRequest.
        rdoExitTimeMinutesAfter.setSelected(true);
        rdoExitTimeMinutesAfter.setText("Minutes after entry");
        // Selecting this button clears the other three timed exit buttons.
        rdoExitTimeMinutesAfter.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitTimeMinutesAfterStateChanged(evt);
            }
        });

        // Its handler clears the other timed exit buttons when it becomes selected.
        rdoExitTAtTheClose.setText("At Time:");
        rdoExitTAtTheClose.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitTAtTheCloseStateChanged(evt);
            }
        });

        labelTimeStopMin.setText("9:30 AM");

        // Moving the time stop slider only redraws its label.
        jSliderTimeStop.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderTimeStopStateChanged(evt);
            }
        });

        labelTimeStopMax.setText("4:00 PM");

        // Left end of the minutes after entry slider, whose minimum is set to 1 in
        // setSlidersMinMax.
        labelTimeAfterEntryMin.setText("1");

        jSliderTimeAfterEntry.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderTimeAfterEntryStateChanged(evt);
            }
        });

        // Replaced in setSlidersMinMax by the session length in minutes, e.g. "390 min".
        labelTimeAfterEntryMax.setText("30 Min");

        // Exit at the market open some days later, counted on the shared days slider.
        rdoExitTimeAtTheOpen.setText("At Market Open");
        rdoExitTimeAtTheOpen.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitTimeAtTheOpenStateChanged(evt);
            }
        });

        // Exit at the market close some days later, also counted on the shared days slider.
        rdoExitTimeFutureClose.setText("At Market Close");
        rdoExitTimeFutureClose.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitTimeFutureCloseStateChanged(evt);
            }
        });

        jPanelTimeAfterEntryValue.setLayout(null);

        // Placeholder until the minutes slider fires its first change.
        labelTimeAfterEntryValue.setText("10");
        jPanelTimeAfterEntryValue.add(labelTimeAfterEntryValue);
        labelTimeAfterEntryValue.setBounds(61, 0, 14, 16);

        jPanelTimeStopValue.setLayout(null);

        // Placeholder until the time stop slider first changes; the label then shows close time
        // plus the slider's negative offset.
        labelTimeStopValue.setText("9:30 AM");
        jPanelTimeStopValue.add(labelTimeStopValue);
        labelTimeStopValue.setBounds(117, 0, 43, 16);

        // The days slider's right end; its range is 0..30.
        labelDaysLaterMax.setText("Longer");

        // Rewritten by setDailyExitDays into a sentence such as "Tomorrow at the Open".
        labelDaysLater.setText("Days Later");

        labelDaysLaterMin.setText("Shorter");

        // Each change of the days slider rewrites the sentence in labelDaysLater.
        jSliderDailyExitDays.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderDailyExitDaysStateChanged(evt);
            }
        });

        // The intraday rows share one column of 577 pixel sliders with the daily days slider, and
        // the two value strips sit under their sliders.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(rdoExitTimeMinutesAfter)
                                    .addGap(48, 48, 48)
                                    .addComponent(labelTimeAfterEntryMin)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(jSliderTimeAfterEntry, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(labelTimeAfterEntryMax))
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(rdoExitTAtTheClose)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(jPanelTimeAfterEntryValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                            .addComponent(labelTimeStopMin)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                            .addComponent(jSliderTimeStop, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                            .addGap(12, 12, 12)
                                            .addComponent(labelTimeStopMax))
                                        .addComponent(jPanelTimeStopValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(rdoExitTimeFutureClose)
                                .addGap(24, 24, 24)
                                .addComponent(labelDaysLaterMin)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jSliderDailyExitDays, GroupLayout.PREFERRED_SIZE, 577, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(labelDaysLaterMax))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(rdoExitTimeAtTheOpen)
                                .addGap(341, 341, 341)
                                .addComponent(labelDaysLater)))))
                .addContainerGap(23, Short.MAX_VALUE))
        );
        // Vertically: the captions, the minutes row and its strip, the time stop row and its
        // strip, then the open and close choices beside the days sentence and slider.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSliderTimeAfterEntry, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(rdoExitTimeMinutesAfter)
                        .addComponent(labelTimeAfterEntryMin))
                    .addComponent(labelTimeAfterEntryMax))
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(73, 73, 73)
                        .addComponent(jLabel3))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanelTimeAfterEntryValue, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jSliderTimeStop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(labelTimeStopMin)
                                    .addComponent(rdoExitTAtTheClose)))
                            .addComponent(labelTimeStopMax))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanelTimeStopValue, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)))
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(7, 7, 7)
                        .addComponent(rdoExitTimeAtTheOpen)
                        .addGap(0, 0, 0)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(rdoExitTimeFutureClose)
                            .addComponent(labelDaysLaterMin)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelDaysLater)
                        .addGap(3, 3, 3)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jSliderDailyExitDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelDaysLaterMax))))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Holds the $ or % choice, the profit target and stop loss boxes and the advanced toggle.
        jPanelRiskManagement.setBorder(javax.swing.BorderFactory.createTitledBorder("Risk Management"));

        // $ is the default, so requests are not percent-based unless % is picked.
        rdoByAtLeastDollar.setSelected(true);
        rdoByAtLeastDollar.setText("$");
        // These two buttons clear each other through their change handlers; with no ButtonGroup,
        // both can end up cleared.
        rdoByAtLeastDollar.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoByAtLeastDollarStateChanged(evt);
            }
        });

        rdoByAtLeastPercent.setText("%");
        rdoByAtLeastPercent.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoByAtLeastPercentStateChanged(evt);
            }
        });

        // The check box decides whether the text is sent at all.
        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Profit Target"));

        chkProfitTarget.setText("Close position if price gain is");

        lblProfitTargetDollar.setText("$");

        // Default target text, read only while the box is checked.
        txtProfitTarget.setText("1");

        lblProfitTargetPercent.setText("%");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGap(22, 22, 22)
                        .addComponent(lblProfitTargetDollar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtProfitTarget, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblProfitTargetPercent))
                    .addComponent(chkProfitTarget))
                .addContainerGap(49, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(chkProfitTarget)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProfitTargetDollar)
                    .addComponent(txtProfitTarget, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblProfitTargetPercent)))
        );

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Stop Loss"));

        // As with the profit target, the box decides whether the text below is parsed.
        chkStopLoss.setText("Close position if price moves against you by");

        lblStopLossDollar.setText("$");

        // Default stop text, read only while the stop loss box is checked.
        txtStopLoss.setText("1");
        txtStopLoss.setToolTipText("");

        lblStopLossPercent.setText("%");

        // Its state goes into every request, whether or not the stop loss box is checked.
        chkWiggle.setText("+ wiggle");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGap(22, 22, 22)
                        .addComponent(lblStopLossDollar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtStopLoss, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblStopLossPercent)
                        .addGap(64, 64, 64)
                        .addComponent(chkWiggle))
                    .addComponent(chkStopLoss))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addComponent(chkStopLoss)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStopLossDollar)
                    .addComponent(txtStopLoss, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblStopLossPercent)
                    .addComponent(chkWiggle))
                .addGap(0, 6, Short.MAX_VALUE))
        );

        // Toggles the advanced panel; the panel's shown and hidden listeners then resize the
        // dialog.
        buttonShowAdvanced.setText("Show Advanced");
        buttonShowAdvanced.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonShowAdvancedActionPerformed(evt);
            }
        });

        // Places the $/% column, the target panel, the stop panel and the toggle button in one
        // row.
        GroupLayout jPanelRiskManagementLayout = new GroupLayout(jPanelRiskManagement);
        jPanelRiskManagement.setLayout(jPanelRiskManagementLayout);
        jPanelRiskManagementLayout.setHorizontalGroup(
            jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRiskManagementLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rdoByAtLeastDollar)
                    .addComponent(rdoByAtLeastPercent))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonShowAdvanced, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(51, Short.MAX_VALUE))
        );
        // The $/% pair sits 12 pixels from the top while the two sub-panels align at the bottom of
        // the row.
        jPanelRiskManagementLayout.setVerticalGroup(
            jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRiskManagementLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(rdoByAtLeastDollar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rdoByAtLeastPercent))
            .addGroup(jPanelRiskManagementLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(jPanelRiskManagementLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonShowAdvanced))
        );

        // The panel's visibility drives the dialog height through sizeForm.
        jPanelAdvanced.setBorder(javax.swing.BorderFactory.createTitledBorder("Advanced Exit Conditions"));
        // Both listeners call sizeForm, which reads isVisible to choose the new height and button
        // text.
        jPanelAdvanced.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                jPanelAdvancedComponentHidden(evt);
            }
            public void componentShown(java.awt.event.ComponentEvent evt) {
                jPanelAdvancedComponentShown(evt);
            }
        });

        // None is the default exit condition, so requests carry type None unless another is
        // picked.
        rdoExitConditionNone.setSelected(true);
        rdoExitConditionNone.setText("None");
        // Selecting None clears the three other exit condition buttons.
        rdoExitConditionNone.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitConditionNoneStateChanged(evt);
            }
        });

        // Selecting the percent option clears the other three exit condition buttons.
        rdoExitCondPercent.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitCondPercentStateChanged(evt);
            }
        });

        // Selecting the bars option clears the other three exit condition buttons.
        rdoExitCondBars.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitCondBarsStateChanged(evt);
            }
        });

        rdoExitCondAnotherAlert.setText("Exit Strategy");
        // Selecting the exit strategy option clears the other three exit condition buttons.
        rdoExitCondAnotherAlert.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rdoExitCondAnotherAlertStateChanged(evt);
            }
        });

        btnExitCondConfigure.setText("Configure");

        // Test days sit inside the advanced panel, so they are hidden along with it but still read
        // into every request.
        jPanel7.setBorder(javax.swing.BorderFactory.createTitledBorder("Test Days"));

        // Matches the slider minimum of 1 set in setSlidersMinMax.
        labelTestDaysMin.setText("1 day");

        // Unlike the other sliders, this one updates its label at once rather than through
        // invokeLater.
        jSliderTestDays.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderTestDaysStateChanged(evt);
            }
        });

        // Matches ODDS_MAKER_BACKTEST_DAYS, the slider maximum.
        labelTestDaysMax.setText("30 days");

        jPanelTestDaysValue.setLayout(null);

        // Placeholder until the test days slider first changes.
        labelTestDaysValue.setText("1");
        jPanelTestDaysValue.add(labelTestDaysValue);
        labelTestDaysValue.setBounds(126, 0, 7, 16);

        // The slider stretches with the panel, from 214 pixels up, and the value strip spans the
        // whole width below.
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelTestDaysMin)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSliderTestDays, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelTestDaysMax)
                .addContainerGap())
            .addComponent(jPanelTestDaysValue, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelTestDaysMax)
                    .addComponent(labelTestDaysMin)
                    .addComponent(jSliderTestDays, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelTestDaysValue, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Only the favorites button's state is read when the request is built.
        jPanel8.setBorder(javax.swing.BorderFactory.createTitledBorder("Columns in Results:"));

        // Use Columns From Strategy is the default, so favorites are sent only when chosen.
        radioColumnsStrategy.setSelected(true);
        radioColumnsStrategy.setText("Use Columns From Strategy");
        // The two column buttons keep each other opposite on every change event, including
        // rollover and press events.
        radioColumnsStrategy.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                radioColumnsStrategyStateChanged(evt);
            }
        });

        radioColumnsFavorites.setText("Use My Favorites");
        radioColumnsFavorites.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                radioColumnsFavoritesStateChanged(evt);
            }
        });

        buttonViewFavoriteColumns.setText("Set");

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(radioColumnsStrategy)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addComponent(radioColumnsFavorites)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonViewFavoriteColumns)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addComponent(radioColumnsStrategy)
                .addGap(18, 18, 18)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(radioColumnsFavorites)
                    .addComponent(buttonViewFavoriteColumns))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Default percent text, read only when the percent option is selected.
        txtExitCondPercent.setText("0.5");

        // Default bars text, read only when the bars option is selected.
        txtExitCondBars.setText("0.5");

        jLabel4.setText("% Trailing Stop");

        jLabel5.setText("Bars trailing stop");

        // Exit condition choices on the left, then the test days panel and the columns panel to
        // their right.
        GroupLayout jPanelAdvancedLayout = new GroupLayout(jPanelAdvanced);
        jPanelAdvanced.setLayout(jPanelAdvancedLayout);
        jPanelAdvancedLayout.setHorizontalGroup(
            jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rdoExitConditionNone)
                    .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                        .addComponent(rdoExitCondAnotherAlert)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnExitCondConfigure))
                    .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                        .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(rdoExitCondBars)
                            .addComponent(rdoExitCondPercent, GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(txtExitCondPercent, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
                            .addComponent(txtExitCondBars))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel5))))
                .addGap(44, 44, 44)
                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(66, Short.MAX_VALUE))
        );
        jPanelAdvancedLayout.setVerticalGroup(
            jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelAdvancedLayout.createSequentialGroup()
                .addComponent(rdoExitConditionNone)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtExitCondPercent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel4))
                    .addComponent(rdoExitCondPercent))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtExitCondBars, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel5))
                    .addComponent(rdoExitCondBars))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rdoExitCondAnotherAlert)
                    .addComponent(btnExitCondConfigure)))
            .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAdvancedLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelAdvancedLayout.createSequentialGroup()
                        .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())))
        );

        // All panels stack at the same width above a row holding the Buy, Sell and Cancel buttons.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonSimulateBuy, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonSimulateSell, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jPanelAdvanced, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jPanelRiskManagement, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        // A gap that can grow sits between the advanced panel and the button row, so the buttons
        // stay at the bottom when sizeForm changes the height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelRiskManagement, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelAdvanced, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(buttonSimulateBuy)
                    .addComponent(buttonSimulateSell))
                .addContainerGap())
        );

        // Pressing Enter anywhere in the dialog fires Simulate Buy.
        getRootPane().setDefaultButton(buttonSimulateBuy);

        getRootPane().setDefaultButton(buttonSimulateBuy);

        // Sizes the dialog to its layout with the advanced panel still visible; the constructor
        // hides it afterwards.
        pack();
    }// </editor-fold>//GEN-END:initComponents

/**
 * Closing with RET_OK tells the caller to read the request; the direction field is left as it was.
 */
private void buttonSimulateBuyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonSimulateBuyActionPerformed
    loadData();
    doClose(RET_OK);
}//GEN-LAST:event_buttonSimulateBuyActionPerformed

/**
 * Same result as Escape or the close box.
 */
private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    doClose(RET_CANCEL);
}//GEN-LAST:event_cancelButtonActionPerformed

/**
 * Window close box handler, added in initComponents.
 */
private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
    doClose(RET_CANCEL);
}//GEN-LAST:event_closeDialog

/**
 * The direction must be set before doClose so that a later getOddsMakerRequest sends a short test.
 */
private void buttonSimulateSellActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonSimulateSellActionPerformed
    _isLong = false;
    loadData();
    doClose(RET_OK);
}//GEN-LAST:event_buttonSimulateSellActionPerformed

    private void loadData() {
    }

    /**
     * Work is pushed to invokeLater so it runs after the current slider event has been dispatched.
     * The start is the open plus the slider minutes; the end is the close plus the end slider's
     * zero or negative minutes. Example with 9:30 to 16:00: end slider -60 gives 15:00, and a
     * start slider at 360 gives 15:30, which is later, so the start slider is pulled back to 330
     * (15:00). That setValue fires this handler again, which now finds no conflict and only
     * redraws the label.
     */
    private void jSliderStartTimeStateChanged(javax.swing.event.ChangeEvent evt) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // A Calendar starting from the open Date keeps its day, so adding minutes gives a
                // full instant that can be compared with the end.
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(Environment.getInstance().getMarketOpenLocalTime());
                startTimeCal.add(Calendar.MINUTE, jSliderStartTime.getValue());

                Calendar endTimeCal = Calendar.getInstance();
                endTimeCal.setTime(Environment.getInstance().getMarketCloseLocalTime());
                endTimeCal.add(Calendar.MINUTE, jSliderEndTime.getValue());

                // keep the start time from passing the end time
                if (startTimeCal.getTimeInMillis() > endTimeCal.getTimeInMillis()) {
                    // The millisecond gap from the open to the end is narrowed to int and then
                    // divided down to minutes: 15:00 minus 9:30 is 19,800,000 ms, giving 330.
                    int enforcedMaxStart = (int) (endTimeCal.getTimeInMillis() - Environment.getInstance().getMarketOpenLocalTime().getTime()) / 1000 / 60;
                    jSliderStartTime.setValue(enforcedMaxStart);
                }
                // Runs whether or not a clamp happened, so the label always matches the final
                // slider value.
                setStartTime();
            }
        });
    }

    /**
     * Sets the favorites button to the opposite of this one; no event fires if the state is
     * already right, so the two handlers do not call each other forever.
     */
    private void radioColumnsStrategyStateChanged(javax.swing.event.ChangeEvent evt) {
        radioColumnsFavorites.setSelected(!radioColumnsStrategy.isSelected());
    }

    /**
     * Mirror of the handler above, keeping the strategy button opposite to favorites.
     */
    private void radioColumnsFavoritesStateChanged(javax.swing.event.ChangeEvent evt) {
        radioColumnsStrategy.setSelected(!radioColumnsFavorites.isSelected());
    }

    /**
     * Acts only when this button becomes selected, clearing the other three; a button that is
     * cleared does nothing here, so all four can end up cleared and getOddsMakerRequest falls back
     * to minutes after entry.
     */
    private void rdoExitTimeMinutesAfterStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitTimeMinutesAfter.isSelected()) {
            rdoExitTAtTheClose.setSelected(false);
            rdoExitTimeAtTheOpen.setSelected(false);
            rdoExitTimeFutureClose.setSelected(false);
        }
    }

    /**
     * Same rule for the time-of-day exit: only becoming selected clears the others.
     */
    private void rdoExitTAtTheCloseStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitTAtTheClose.isSelected()) {
            rdoExitTimeMinutesAfter.setSelected(false);
            rdoExitTimeAtTheOpen.setSelected(false);
            rdoExitTimeFutureClose.setSelected(false);
        }
    }

    /**
     * Same rule for the next-open exit.
     */
    private void rdoExitTimeAtTheOpenStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitTimeAtTheOpen.isSelected()) {
            rdoExitTimeMinutesAfter.setSelected(false);
            rdoExitTAtTheClose.setSelected(false);
            rdoExitTimeFutureClose.setSelected(false);
        }
    }

    /**
     * Same rule for the future-close exit.
     */
    private void rdoExitTimeFutureCloseStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitTimeFutureClose.isSelected()) {
            rdoExitTimeMinutesAfter.setSelected(false);
            rdoExitTAtTheClose.setSelected(false);
            rdoExitTimeAtTheOpen.setSelected(false);
        }
    }

    /**
     * Clears % when $ becomes selected; clicking $ off leaves neither chosen, which requests treat
     * as not percent-based.
     */
    private void rdoByAtLeastDollarStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoByAtLeastDollar.isSelected()) {
            rdoByAtLeastPercent.setSelected(false);
        }
    }

    /**
     * Clears $ when % becomes selected.
     */
    private void rdoByAtLeastPercentStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoByAtLeastPercent.isSelected()) {
            rdoByAtLeastDollar.setSelected(false);
        }
    }

    /**
     * Clears the three other exit condition choices when None becomes selected.
     */
    private void rdoExitConditionNoneStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitConditionNone.isSelected()) {
            rdoExitCondAnotherAlert.setSelected(false);
            rdoExitCondBars.setSelected(false);
            rdoExitCondPercent.setSelected(false);
        }
    }

    /**
     * Clears the other three when the percent trailing stop becomes selected.
     */
    private void rdoExitCondPercentStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitCondPercent.isSelected()) {
            rdoExitCondAnotherAlert.setSelected(false);
            rdoExitCondBars.setSelected(false);
            rdoExitConditionNone.setSelected(false);
        }
    }

    /**
     * Clears the other three when the bars trailing stop becomes selected.
     */
    private void rdoExitCondBarsStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitCondBars.isSelected()) {
            rdoExitCondAnotherAlert.setSelected(false);
            rdoExitCondPercent.setSelected(false);
            rdoExitConditionNone.setSelected(false);
        }
    }

    /**
     * Clears the other three when the exit strategy option becomes selected.
     */
    private void rdoExitCondAnotherAlertStateChanged(javax.swing.event.ChangeEvent evt) {
        if (rdoExitCondAnotherAlert.isSelected()) {
            rdoExitCondBars.setSelected(false);
            rdoExitCondPercent.setSelected(false);
            rdoExitConditionNone.setSelected(false);
        }
    }

    /**
     * Logs at warn level each move, with the label's new x and the event.
     */
    private void labelStartTimeValueComponentMoved(java.awt.event.ComponentEvent evt) {
        logger.warn("labelStartTimeValue moved " + labelStartTimeValue.getLocation().x + ", evt=" + evt);
    }

    /**
     * Mirror of the start handler, run through invokeLater for the same reason. Example with 9:30
     * to 16:00: start slider 330 gives 15:00, and an end slider at -90 gives 14:30, which is
     * earlier, so the end slider is set to -60 (15:00). That setValue fires this handler again,
     * which then only redraws the label.
     */
    private void jSliderEndTimeStateChanged(javax.swing.event.ChangeEvent evt) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(Environment.getInstance().getMarketOpenLocalTime());
                startTimeCal.add(Calendar.MINUTE, jSliderStartTime.getValue());

                Calendar endTimeCal = Calendar.getInstance();
                endTimeCal.setTime(Environment.getInstance().getMarketCloseLocalTime());
                endTimeCal.add(Calendar.MINUTE, jSliderEndTime.getValue());

                // keep the end time from falling before the start time
                if (startTimeCal.getTimeInMillis() > endTimeCal.getTimeInMillis()) {
                    // The gap from the close back to the start is negative: 15:00 minus 16:00 is
                    // -3,600,000 ms, giving -60 minutes.
                    int enforcedMaxEnd = (int) (startTimeCal.getTimeInMillis() - Environment.getInstance().getMarketCloseLocalTime().getTime()) / 1000 / 60;
                    jSliderEndTime.setValue(enforcedMaxEnd);
                }
                // Always runs, so the end label shows the final value after any clamp.
                setEndTime();
            }
        });
    }

    /**
     * Defers the label update until the current event has been handled.
     */
    private void jSliderTimeAfterEntryStateChanged(javax.swing.event.ChangeEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setTimeAfterEntryExit();
            }
        });
    }

    /**
     * Defers rewriting the days sentence until the current event has been handled.
     */
    private void jSliderDailyExitDaysStateChanged(javax.swing.event.ChangeEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setDailyExitDays();
            }
        });
    }

    /**
     * Defers the time stop label update until the current event has been handled.
     */
    private void jSliderTimeStopStateChanged(javax.swing.event.ChangeEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(Environment.getInstance().getMarketOpenLocalTime());
                startTimeCal.add(Calendar.MINUTE, jSliderStartTime.getValue());
                setTimeStop();
            }
        });
    }

    /**
     * Runs at once, during the slider's own event.
     */
    private void jSliderTestDaysStateChanged(javax.swing.event.ChangeEvent evt) {
        setTestDays();
    }

    /**
     * Only visibility changes here; the resize and the button text come from sizeForm through the
     * panel's listeners.
     */
    private void buttonShowAdvancedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonShowAdvancedActionPerformed
        jPanelAdvanced.setVisible(!jPanelAdvanced.isVisible());
    }//GEN-LAST:event_buttonShowAdvancedActionPerformed

    /**
     * Fired after the advanced panel becomes visible.
     */
    private void jPanelAdvancedComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_jPanelAdvancedComponentShown
        sizeForm();
    }//GEN-LAST:event_jPanelAdvancedComponentShown

    /**
     * Keeps the width and sets the height to the bottom of the last visible panel plus the button
     * row height plus 50 pixels. Example: advanced panel at y 420 with height 160 and buttons 25
     * high gives 420 + 160 + 25 + 50 = 655. The location is read from the current layout, so it
     * assumes the panels were laid out by pack.
     */
    private void sizeForm() {

        if (jPanelAdvanced.isVisible()) {
            this.buttonShowAdvanced.setText("Hide Advanced");
            this.setSize(this.getWidth(), jPanelAdvanced.getLocation().y + jPanelAdvanced.getHeight() + buttonSimulateBuy.getHeight() + 50);
        } else {
            this.buttonShowAdvanced.setText("Show Advanced");
            this.setSize(this.getWidth(), this.jPanelRiskManagement.getLocation().y + this.jPanelRiskManagement.getHeight() + buttonSimulateBuy.getHeight() + 50);
        }
    }

    /**
     * Fired after the advanced panel is hidden, including the hide done in the constructor.
     */
    private void jPanelAdvancedComponentHidden(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_jPanelAdvancedComponentHidden
        sizeForm();
    }//GEN-LAST:event_jPanelAdvancedComponentHidden

    /**
     * Shows the whole day count, e.g. "7", and centres it over the thumb.
     */
    private void setTestDays() {

        labelTestDaysValue.setText("" + jSliderTestDays.getValue());
        setSliderLabelPosition(jSliderTestDays, labelTestDaysValue, jPanelTestDaysValue);
    }

    /**
     * Close time plus the slider's zero or negative minutes: with a 16:00 close, -30 shows "03:30
     * PM".
     */
    private void setTimeStop() {

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(com.meldevik.gui.Environment.getInstance().getMarketCloseLocalTime());
        cal.add(Calendar.MINUTE, jSliderTimeStop.getValue());
        Date currentStartTime = cal.getTime();
        labelTimeStopValue.setText(displayTime(currentStartTime));
        setSliderLabelPosition(jSliderTimeStop, labelTimeStopValue, jPanelTimeStopValue);
    }

    /**
     * Builds a sentence from the days value: 0 gives "Tomorrow at the Open", 1 the day after
     * tomorrow, and 3 "Tomorrow + 3 days at the Close". Open or Close is chosen from the
     * future-close button's state at that moment, so the sentence changes only when the slider
     * moves, not when the button changes.
     */
    private void setDailyExitDays() {

        String exitAtTheCloseOpen = "Open";
        if (rdoExitTimeFutureClose.isSelected()) {
            exitAtTheCloseOpen = "Close";
        }

        // Cleared first so that a value matching no branch below leaves the label empty; the
        // slider minimum of 0 keeps this from happening with the ranges set here.
        labelDaysLater.setText("");
        if (jSliderDailyExitDays.getValue() == 0) {
            labelDaysLater.setText("Tomorrow at the " + exitAtTheCloseOpen);
        } else if (jSliderDailyExitDays.getValue() == 1) {
            labelDaysLater.setText("Day after tomorrow (tomorrow + 1 day) at the " + exitAtTheCloseOpen);
        } else if (jSliderDailyExitDays.getValue() > 1) {
            labelDaysLater.setText("Tomorrow + " + jSliderDailyExitDays.getValue() + " days at the " + exitAtTheCloseOpen);
        }
    }

    /**
     * Shows the raw minutes, e.g. "45", centred over the thumb.
     */
    private void setTimeAfterEntryExit() {

        labelTimeAfterEntryValue.setText("" + jSliderTimeAfterEntry.getValue());
        setSliderLabelPosition(jSliderTimeAfterEntry, labelTimeAfterEntryValue, jPanelTimeAfterEntryValue);
    }

    /**
     * Open time plus the slider minutes: with a 9:30 open, 90 gives "11:00 AM". Unlike the other
     * label setters, any exception while computing or placing the label is logged instead of
     * propagated.
     */
    private void setStartTime() {

        try {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(com.meldevik.gui.Environment.getInstance().getMarketOpenLocalTime());
            cal.add(Calendar.MINUTE, jSliderStartTime.getValue());
            Date currentStartTime = cal.getTime();
            labelStartTimeValue.setText(displayTime(currentStartTime));
            setSliderLabelPosition(jSliderStartTime, labelStartTimeValue, jPanelStartTimeValue);
        } catch (Exception e) {
            logger.warn("Could not update the start time label", e);
        }
    }

    /**
     * Close time plus the end slider's zero or negative minutes: with a 16:00 close, -60 shows
     * "03:00 PM".
     */
    private void setEndTime() {

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(com.meldevik.gui.Environment.getInstance().getMarketCloseLocalTime());
        cal.add(Calendar.MINUTE, jSliderEndTime.getValue());
        Date currentEndTime = cal.getTime();
        labelEndTimeValue.setText(displayTime(currentEndTime));
        setSliderLabelPosition(jSliderEndTime, labelEndTimeValue, jPanelEndTimeValue);
    }

    // centers the value label above the slider's current thumb position
    private void setSliderLabelPosition(JSlider slider, JLabel label, JPanel labelPanel) {

        java.awt.Graphics graphics = this.getGraphics();
        int labelWidth = graphics.getFontMetrics().stringWidth(label.getText());
        graphics.dispose();
        // Width is set to the measured text so the centring is right; the height stays as laid
        // out.
        label.setSize(labelWidth, label.getSize().height);
        // The denominator is cast to double so the division is not done in ints, which would yield
        // 0 for every position except the far right.
        double percentMax = (slider.getValue() - slider.getMinimum()) / (double) (slider.getMaximum() - slider.getMinimum());
        int leftHandBuffer = slider.getLocation().x - labelPanel.getLocation().x;
        int rightHandBuffer = labelPanel.getWidth() - slider.getWidth() - leftHandBuffer;
        int sliderLeft = 0 + leftHandBuffer;
        int sliderRight = labelPanel.getWidth() - rightHandBuffer;
        Double distanceFromLeft = ((sliderRight - sliderLeft) * percentMax);
        // labelWidth / 2 is int division, so an odd width is rounded down before the subtraction.
        Double desiredLocationX = (sliderLeft + distanceFromLeft) - (labelWidth / 2);
        int tickX = desiredLocationX.intValue();
        java.awt.Point tickPoint = label.getLocation();
        tickPoint.x = tickX;
        label.setLocation(tickPoint);
    }

    /**
     * Twelve-hour clock with a leading zero and an AM/PM marker, using the default locale and time
     * zone: 9:30 shows as "09:30 AM". A new formatter is made on each call.
     */
    private String displayTime(Date date) {

        return new SimpleDateFormat("hh:mm a").format(date);
    }

    /**
     * The status must be stored before the dialog is hidden: with a modal dialog,
     * setVisible(false) releases the caller, who then reads getReturnStatus. dispose frees the
     * window but the fields keep their values for getOddsMakerRequest.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * The session length in whole minutes sets the time ranges: 9:30 to 16:00 gives 390. End and
     * time stop run from -390 to 0 relative to the close, start from 0 to 390 after the open,
     * minutes after entry from 1 to 390, and the two day sliders up to 30. Each bound change pulls
     * a value outside it to the nearest end; the default JSlider value of 50 becomes 30 on the
     * test days slider and 0 on the end slider.
     */
    private void setSlidersMinMax() {

        java.util.Date marketOpenLocal = Environment.getInstance().getMarketOpenLocalTime();
        java.util.Date marketCloseLocal = Environment.getInstance().getMarketCloseLocalTime();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(marketCloseLocal);
        // The millisecond difference is computed as a long and only the minute count is narrowed
        // to int.
        int totalMinutes = (int) ((marketCloseLocal.getTime() - marketOpenLocal.getTime()) / 1000 / 60);
        // The maximum is moved first while the minimum is still 0, so the value is pulled to 0
        // before the range is extended downward.
        jSliderEndTime.setMaximum(0);
        jSliderEndTime.setMinimum(-totalMinutes);
        jSliderStartTime.setMinimum(0);
        jSliderStartTime.setMaximum(totalMinutes);
        jSliderTimeStop.setMaximum(0);
        jSliderTimeStop.setMinimum(-totalMinutes);
        jSliderTimeAfterEntry.setMinimum(1);
        jSliderTimeAfterEntry.setMaximum(totalMinutes);
        // Keeps the right-hand caption in step with the slider's new maximum.
        labelTimeAfterEntryMax.setText(totalMinutes + " min");

        jSliderDailyExitDays.setMinimum(0);
        jSliderDailyExitDays.setMaximum(ODDS_MAKER_BACKTEST_DAYS);

        // Test days start at 1, so a request never asks for a zero-day test.
        jSliderTestDays.setMinimum(1);
        jSliderTestDays.setMaximum(ODDS_MAKER_BACKTEST_DAYS);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnExitCondConfigure;
    private javax.swing.JButton buttonShowAdvanced;
    private javax.swing.JButton buttonSimulateBuy;
    private javax.swing.JButton buttonSimulateSell;
    private javax.swing.JButton buttonViewFavoriteColumns;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox chkProfitTarget;
    private javax.swing.JCheckBox chkStopLoss;
    private javax.swing.JCheckBox chkWiggle;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    /**
     * Hidden by the constructor and toggled by buttonShowAdvanced; its shown and hidden events
     * drive sizeForm.
     */
    private javax.swing.JPanel jPanelAdvanced;
    private javax.swing.JPanel jPanelEndTimeValue;
    private javax.swing.JPanel jPanelRiskManagement;
    private javax.swing.JPanel jPanelStartTimeValue;
    private javax.swing.JPanel jPanelTestDaysValue;
    private javax.swing.JPanel jPanelTimeAfterEntryValue;
    private javax.swing.JPanel jPanelTimeStopValue;
    /**
     * Shared by both daily exits; its value is sent as days at the open or days at the close
     * depending on the selected button.
     */
    private javax.swing.JSlider jSliderDailyExitDays;
    /**
     * Minutes relative to the close, -session length..0, passed into the request unchanged.
     */
    private javax.swing.JSlider jSliderEndTime;
    /**
     * Minutes after the open, 0..session length.
     */
    private javax.swing.JSlider jSliderStartTime;
    private javax.swing.JSlider jSliderTestDays;
    private javax.swing.JSlider jSliderTimeAfterEntry;
    /**
     * Minutes relative to the close, -session length..0; getOddsMakerRequest negates it.
     */
    private javax.swing.JSlider jSliderTimeStop;
    private javax.swing.JLabel labelDaysLater;
    private javax.swing.JLabel labelDaysLaterMax;
    private javax.swing.JLabel labelDaysLaterMin;
    private javax.swing.JLabel labelEndTime;
    private javax.swing.JLabel labelEndTimeValue;
    private javax.swing.JLabel labelStartTime;
    private javax.swing.JLabel labelStartTimeMax;
    private javax.swing.JLabel labelStartTimeMax1;
    private javax.swing.JLabel labelStartTimeMin;
    private javax.swing.JLabel labelStartTimeMin1;
    private javax.swing.JLabel labelStartTimeValue;
    private javax.swing.JLabel labelTestDaysMax;
    private javax.swing.JLabel labelTestDaysMin;
    private javax.swing.JLabel labelTestDaysValue;
    private javax.swing.JLabel labelTimeAfterEntryMax;
    private javax.swing.JLabel labelTimeAfterEntryMin;
    private javax.swing.JLabel labelTimeAfterEntryValue;
    private javax.swing.JLabel labelTimeStopMax;
    private javax.swing.JLabel labelTimeStopMin;
    private javax.swing.JLabel labelTimeStopValue;
    private javax.swing.JLabel lblProfitTargetDollar;
    private javax.swing.JLabel lblProfitTargetPercent;
    private javax.swing.JLabel lblStopLossDollar;
    private javax.swing.JLabel lblStopLossPercent;
    private javax.swing.JRadioButton radioColumnsFavorites;
    private javax.swing.JRadioButton radioColumnsStrategy;
    private javax.swing.JRadioButton rdoByAtLeastDollar;
    private javax.swing.JRadioButton rdoByAtLeastPercent;
    private javax.swing.JRadioButton rdoExitCondAnotherAlert;
    private javax.swing.JRadioButton rdoExitCondBars;
    private javax.swing.JRadioButton rdoExitCondPercent;
    private javax.swing.JRadioButton rdoExitConditionNone;
    private javax.swing.JRadioButton rdoExitTAtTheClose;
    private javax.swing.JRadioButton rdoExitTimeAtTheOpen;
    private javax.swing.JRadioButton rdoExitTimeFutureClose;
    private javax.swing.JRadioButton rdoExitTimeMinutesAfter;
    private javax.swing.JTextField txtExitCondBars;
    private javax.swing.JTextField txtExitCondPercent;
    private javax.swing.JTextField txtProfitTarget;
    private javax.swing.JTextField txtStopLoss;
    // End of variables declaration//GEN-END:variables
    private int returnStatus = RET_CANCEL;

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /*
         * Set the Nimbus look and feel
         */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try {
            // Picks Nimbus if it is installed; if not, the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure to set the look and feel is logged at SEVERE through java.util.logging,
            // and the dialog is still shown.
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(OddsMakerConfig.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /*
         * Create and display the dialog
         */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A hidden JFrame parent, no connection and an empty entry condition are enough to
                // show the form, since construction reads only Environment's market times.
                OddsMakerConfig dialog = new OddsMakerConfig(new javax.swing.JFrame(), true, null, "");
                // Added after the dialog's own close listener, so closeDialog records RET_CANCEL
                // before this one runs.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Ends the JVM, since the hidden parent frame would otherwise keep the
                        // process running.
                        System.exit(0);
                    }
                });
                // Modal, so this call blocks on the event thread until the dialog is hidden.
                dialog.setVisible(true);
            }
        });
    }
}
