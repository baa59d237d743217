/*
 * Shows a checkbox that turns the repeat delay on, next to a minute spinner that the checkbox
 * enables, above OK and Cancel. The dialog keeps no copy of its settings: the getters and setters
 * go straight to the two widgets. So a caller sets them before showing the dialog, checks
 * getReturnStatus afterwards, and only then reads them. Both buttons hide and dispose the dialog
 * and differ only in the status they leave.
 */
package com.meldevik.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Dialog for the alert window's "Don't Repeat For..." setting: whether an alert for a symbol that
 * was shown a short time ago is left out, and for how many minutes.
 */
public class NoRepeat extends JDialog {

    /**
     * 1 after OK; 0 after Cancel or closing the window.
     */
    private int returnStatus = 0;
    private JCheckBox ckSymbolDelay;
    private JSpinner spinTimeDelay;
    private JButton btnOK;
    private JButton btnCancel;

    public NoRepeat(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Don't Repeat For");
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * @return 1 if the user pressed OK, otherwise 0.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    public boolean getSymbolDelayEnabled() {
        return ckSymbolDelay.isSelected();
    }

    /**
     * setSelected fires the item listener only when the state changes, so the spinner is enabled
     * here too. That keeps it in step when the box is already in the wanted state.
     */
    public void setSymbolDelayEnabled(boolean value) {
        ckSymbolDelay.setSelected(value);
        spinTimeDelay.setEnabled(value);
    }

    /**
     * @return The delay in minutes; 0 means a symbol is never repeated.
     */
    public int getTimeDelay() {
        // The cast holds because the model was built from int values and setTimeDelay boxes an
        // int.
        return (Integer) spinTimeDelay.getValue();
    }

    public void setTimeDelay(int minutes) {
        // Negative input is raised to 0, so -3 stores 0, which getTimeDelay then reports as never
        // repeating.
        spinTimeDelay.setValue(Math.max(0, minutes));
    }

    private void initComponents() {
        ckSymbolDelay = new JCheckBox("Don't show the same symbol again for");
        spinTimeDelay = new JSpinner(new SpinnerNumberModel(5, 0, 1440, 1));
        btnOK = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Disabled to match the unticked box; the listener below enables it whenever the box is
        // ticked.
        spinTimeDelay.setEnabled(false);
        ckSymbolDelay.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                spinTimeDelay.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
            }
        });

        JPanel delayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        delayPanel.add(ckSymbolDelay);
        delayPanel.add(spinTimeDelay);
        delayPanel.add(new JLabel("minutes"));

        JPanel notePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        notePanel.add(new JLabel("0 minutes shows each symbol only once."));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        mainPanel.add(delayPanel);
        mainPanel.add(notePanel);

        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                doClose(1);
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

    /**
     * The widgets keep their values after dispose, so the getters still work once this returns.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
