package com.meldevik.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.WindowConstants;

/**
 * Dialog that lets the user choose the time range of an alert history request. Each bound can be
 * left open: with no later bound the history runs up to now, with no earlier bound it goes back
 * as far as the server has alerts.
 */
public class HistoryTimeFrame extends JDialog {

    /**
     * A configuration and the time range to request its history for. As with the history request,
     * the start is the later bound and the end is the earlier one, because alerts come newest
     * first. A null time is no bound.
     */
    public static class ConfigHistory {
        private String config;
        private final Date startTime;
        private final Date endTime;

        public ConfigHistory(String config, Date startTime, Date endTime) {
            this.config = config;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * @return The later bound, or null for up to now.
         */
        public Date getStartTime() {
            return startTime;
        }

        /**
         * @return The earlier bound, or null for no limit.
         */
        public Date getEndTime() {
            return endTime;
        }

        public void setConfig(String config) {
            this.config = config;
        }
    }

    /**
     * 1 after OK; 0 after Cancel or closing the window.
     */
    private int returnStatus = 0;
    /**
     * Open at both ends until the user presses OK.
     */
    private ConfigHistory historySetting;
    private JCheckBox ckStart;
    private JCheckBox ckEnd;
    private JSpinner startTimePicker;
    private JSpinner endTimePicker;
    private JButton btnOK;
    private JButton btnCancel;

    /**
     * A dialog that is never shown, for callers that only want the open-ended setting.
     */
    public HistoryTimeFrame() {
        this(null, false, "");
    }

    /**
     * @param config The configuration whose history the user is choosing.
     */
    public HistoryTimeFrame(java.awt.Frame parent, boolean modal, String config) {
        super(parent, modal);
        historySetting = new ConfigHistory(config, null, null);
        initComponents();
        setTitle("History Time Frame");
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * @return 1 if the user pressed OK, otherwise 0.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    public ConfigHistory getHistorySetting() {
        return historySetting;
    }

    private void initComponents() {
        ckStart = new JCheckBox("Up to");
        ckEnd = new JCheckBox("Back to");
        startTimePicker = new JSpinner(new SpinnerDateModel());
        endTimePicker = new JSpinner(new SpinnerDateModel());
        btnOK = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Pickers show and take times in the user's preferred time zone. The later bound starts
        // at now and the earlier one at midnight today.
        JSpinner.DateEditor startEditor = new JSpinner.DateEditor(startTimePicker, "MM/dd/yyyy hh:mm a");
        JSpinner.DateEditor endEditor = new JSpinner.DateEditor(endTimePicker, "MM/dd/yyyy hh:mm a");
        startEditor.getFormat().setTimeZone(Environment.getInstance().getTimeZone());
        endEditor.getFormat().setTimeZone(Environment.getInstance().getTimeZone());
        startTimePicker.setEditor(startEditor);
        endTimePicker.setEditor(endEditor);
        Calendar calendar = Environment.getInstance().getCalendarInPreferredTimeZone();
        startTimePicker.setValue(calendar.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        endTimePicker.setValue(calendar.getTime());

        startTimePicker.setEnabled(false);
        endTimePicker.setEnabled(false);
        ckStart.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                startTimePicker.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
            }
        });
        ckEnd.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                endTimePicker.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
            }
        });

        JPanel mainPanel = new JPanel(new GridLayout(2, 2, 6, 6));
        mainPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(8, 8, 0, 8),
                BorderFactory.createTitledBorder("Show alerts (unchecked: no limit)")));
        mainPanel.add(ckStart);
        mainPanel.add(startTimePicker);
        mainPanel.add(ckEnd);
        mainPanel.add(endTimePicker);

        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                doClose(0);
            }
        });
        DialogLayout.layOut(this, mainPanel, btnOK, btnCancel);
    }

    private void btnOKActionPerformed() {
        Date startTime = ckStart.isSelected() ? (Date) startTimePicker.getValue() : null;
        Date endTime = ckEnd.isSelected() ? (Date) endTimePicker.getValue() : null;
        if (null != startTime && null != endTime && !startTime.after(endTime)) {
            JOptionPane.showMessageDialog(this, "The \"Up to\" time must be after the \"Back to\" time.",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        historySetting = new ConfigHistory(historySetting.config, startTime, endTime);
        doClose(1);
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
