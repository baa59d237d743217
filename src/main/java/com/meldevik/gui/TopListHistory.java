/*
 * Modal or modeless dialog that edits a top list strategy in place: whether to use a history time,
 * whether to include pre and post market data, and the maximum record count. The constructor
 * builds the components, takes the given strategy and fills the controls from it, and the two
 * check box listeners keep the date picker and the other box enabled or disabled. OK writes the
 * controls back into the same strategy object and Cancel leaves it untouched. Both set the result
 * flag, click the hidden mock button and dispose the dialog, so callers read getDialogResultOK and
 * getTopListStrategy afterwards.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.util.ExitAction;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerDateModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Dialog that lets the user choose the history time, whether to include pre
 * and post market data and the maximum record count of a top list strategy.
 */
public class TopListHistory extends JDialog {

    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(TopListHistory.class.getName());
    /**
     * Captured at construction and used when the strategy's time cannot be put into the date
     * picker.
     */
    private final Date startTime = new Date();
    /**
     * Replaced by the constructor's argument right after initComponents, so the default instance
     * is only held briefly.
     */
    private ConfigWindowManager.TopListStrategy topListStrategy = new ConfigWindowManager.TopListStrategy();
    /**
     * Never added to the layout; it carries an ExitAction on this dialog and is clicked
     * programmatically on both OK and Cancel.
     */
    private final JButton mockButton = new JButton();
    /**
     * Stays false unless OK is pressed; closing with the window button disposes the dialog without
     * changing it.
     */
    private boolean isDialogResultOK = false;
    private JButton btnCancel;
    private JButton btnOK;
    private JCheckBox ckHistory;
    private JCheckBox ckMarket;
    private JSpinner historyDateTimePicker;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JTextField txtBoxMaxRecordCount;

    public TopListHistory(java.awt.Frame parent, boolean modal, ConfigWindowManager.TopListStrategy topListStrategy, boolean inRealTime) {

        super(parent, modal);
        // Components must exist before the strategy and time zone are applied to them below.
        initComponents();
        this.topListStrategy = topListStrategy;
        setTitle("Select History Range");
        mockButton.setAction(new ExitAction(this, "Mock"));
        ((JSpinner.DateEditor) historyDateTimePicker.getEditor()).getFormat().setTimeZone(
                Environment.getInstance().getTimeZone());
        loadTimePeriod();

        // Clearing the boxes fires their listeners when they were checked, so a history time
        // loaded above ends with the picker disabled and both boxes enabled again.
        if (inRealTime) {
            ckMarket.setSelected(false);
            ckHistory.setSelected(false);
        }
    }

    /**
     * Setting a check box to a new state fires its item listener, so the enabled states of the
     * picker and the other box follow from the values set here.
     */
    private void loadTimePeriod() {
        if (topListStrategy.isHistory()) {
            ckHistory.setSelected(true);
            try {
                // SpinnerDateModel rejects a null or non-Date value with IllegalArgumentException;
                // any such failure falls back to startTime.
                historyDateTimePicker.setValue(topListStrategy.getTime());
            } catch (Exception e) {
                historyDateTimePicker.setValue(startTime);
            }
        } else {
            ckHistory.setSelected(false);
            historyDateTimePicker.setValue(new Date());
        }

        // Only ever sets the box; if history was also set, the history listener disabled this box
        // first and this listener then disables the picker and the history box.
        if (topListStrategy.isOutsideMarketHours()) {
            ckMarket.setSelected(true);
        }

        // For a strategy with 250 max records the field shows "250".
        txtBoxMaxRecordCount.setText(Integer.toString(topListStrategy.getMaxRecords()));

        // A box that is already unchecked fires no event when set false, so the picker, enabled by
        // default, would stay on without this step.
        if (ckMarket.isSelected() == false && ckHistory.isSelected() == false) {
            historyDateTimePicker.setEnabled(false);
        }
    }

    /**
     * Whether the user chose to use historical data.
     *
     * @return true if the history box is checked
     */
    public boolean isHistoryChecked() {
        return ckHistory.isSelected();
    }

    /**
     * Whether the user chose to include pre and post market data.
     * 
     * @return true if the pre and post market box is checked
     */
    public boolean isOutsideHoursChecked() {
        return ckMarket.isSelected();
    }

    public boolean getDialogResultOK() {
        return isDialogResultOK;
    }

    /**
     * @return the topListStrategy
     */
    public ConfigWindowManager.TopListStrategy getTopListStrategy() {
        return topListStrategy;
    }

    /**
     * Generated form layout; it creates every control and wires the check boxes and buttons to the
     * handlers below.
     */
    private void initComponents() {

        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        // GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        ckHistory = new JCheckBox();
        ckMarket = new JCheckBox();
        jLabel1 = new JLabel();
        txtBoxMaxRecordCount = new JTextField();
        historyDateTimePicker = new JSpinner();
        btnOK = new JButton();
        btnCancel = new JButton();

        // Closing through the window frame disposes the dialog without clicking the mock button.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Historical Data", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP));

        ckHistory.setText("Set time and date for Historical Data");
        ckHistory.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                ckHistoryItemStateChanged(evt);
            }
        });

        ckMarket.setText("Include pre and post market");
        ckMarket.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                ckMarketItemStateChanged(evt);
            }
        });

        jLabel1.setText("Max Record Count");

        // A default SpinnerDateModel starts at the current time with no bounds.
        historyDateTimePicker.setModel(new SpinnerDateModel());
        historyDateTimePicker.setVerifyInputWhenFocusTarget(false);


        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(ckHistory).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addGroup(jPanel1Layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(txtBoxMaxRecordCount)).addComponent(ckMarket)).addComponent(historyDateTimePicker, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)).addGap(0, 21, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGap(15, 15, 15).addComponent(ckHistory).addGap(10, 10, 10).addComponent(historyDateTimePicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(ckMarket).addGap(18, 18, 18).addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(txtBoxMaxRecordCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jLabel1)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCancel).addGap(20, 20, 20)));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(9, 9, 9).addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(btnCancel).addComponent(btnOK)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }

    /**
     * Copies the controls into the strategy given to the constructor, so the caller's reference
     * shows the new values without a copy being returned.
     */
    private void btnOKActionPerformed(ActionEvent evt) {

        int maxRec = 100;

        try {
            // Trimming lets " 250 " parse to 250; empty, non-numeric or out-of-int-range text such
            // as "abc" throws and leaves 100.
            maxRec = Integer.parseInt(txtBoxMaxRecordCount.getText().trim());
        } catch (Exception e) {
            maxRec = 100;
        }

        if (ckHistory.isSelected()) {

            Date d = (Date) historyDateTimePicker.getValue();
            topListStrategy.setHistory(true);
            // The time is written only when history is checked; otherwise the strategy keeps its
            // earlier time and only its history flag is cleared.
            topListStrategy.setTime((Date) historyDateTimePicker.getValue());

        } else {
            topListStrategy.setHistory(false);
        }

        if (ckMarket.isSelected()) {
            topListStrategy.setOutsideMarketHours(true);
        } else {
            topListStrategy.setOutsideMarketHours(false);
        }

        topListStrategy.setMaxRecords(maxRec);

        // The flag is set before the mock button click, so anything its ExitAction reads already
        // sees the final result.
        isDialogResultOK = true;
        mockButton.doClick();
        dispose();

    }

    /**
     * Checking history enables the picker and locks the market box, so the user can select only
     * one of the two boxes at a time.
     */
    private void ckHistoryItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            historyDateTimePicker.setEnabled(true);
            ckMarket.setEnabled(false);
        } else {
            historyDateTimePicker.setEnabled(false);
            ckMarket.setEnabled(true);
        }
    }

    /**
     * The picker is disabled in both branches: with market checked it has no use, and when market
     * is cleared the history box was disabled and unchecked, so the picker stays off until history
     * is checked again.
     */
    private void ckMarketItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            historyDateTimePicker.setEnabled(false);
            ckHistory.setEnabled(false);
        } else {
            historyDateTimePicker.setEnabled(false);
            ckHistory.setEnabled(true);
        }
    }

    /**
     * Leaves the strategy unchanged and reports a false result.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        isDialogResultOK = false;
        mockButton.doClick();
        dispose();
    }

}
