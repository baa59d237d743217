/*
 * Lets the user edit a compare count window's settings in a dialog without touching the caller's
 * object until OK. The constructor clones the given settings, and loadSettings copies that clone
 * into the labels, spinners and radio buttons, fixing out-of-range numbers on the way. Each
 * Configure button opens a ConfigWindow on that side's config string and keeps the result only
 * when that window ends with OK. OK writes every control back into the clone and sets returnStatus
 * to 1. Cancel or closing leaves it at 0. getSettings hands out a further clone.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Dialog for the settings of a compare count window: the bullish and bearish strategies, the
 * seconds per data point, the fast and slow weights and what the chart shows. It edits its own
 * copy of the settings; the caller reads getSettings after OK.
 */
public class CompareCountConfig extends JDialog {

    private final java.awt.Frame parent;
    private final ConnectionMaster connectionMaster;
    private final Settings settings;
    /**
     * 1 after OK; 0 after Cancel or closing the window.
     */
    private int returnStatus = 0;
    private JLabel lblBull;
    private JLabel lblBear;
    private JButton btnBull;
    private JButton btnBear;
    private JSpinner spinSeconds;
    private JSpinner spinFastWeight;
    private JSpinner spinSlowWeight;
    private JRadioButton rbPoints;
    private JRadioButton rbPercent;
    private JRadioButton rbBoth;
    private JButton btnOK;
    private JButton btnCancel;

    public CompareCountConfig(java.awt.Frame parent, boolean modal, ConnectionMaster connectionMaster, Settings settings) {
        super(parent, modal);
        this.parent = parent;
        this.connectionMaster = connectionMaster;
        // Later edits only reassign fields on this clone, so after Cancel the caller's object
        // still holds its old values.
        this.settings = settings.clone();
        initComponents();
        setTitle("Compare Count Settings");
        // Must come after initComponents, because it writes into controls that are created there.
        loadSettings();
        // Enter anywhere in the dialog presses OK.
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * @return 1 if the user pressed OK, otherwise 0.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * @return A copy of the edited settings.
     */
    public Settings getSettings() {
        return settings.clone();
    }

    private void loadSettings() {
        lblBull.setText(getWindowName(settings.BullConfigString));
        lblBear.setText(getWindowName(settings.BearConfigString));
        // The seconds spinner's model starts at 1, so 0 or a negative stored value is shown as 1.
        spinSeconds.setValue(Math.max(1, settings.SecondsPerDataPoint));
        // For example, a stored 0 shows as 0.001 and 1.5 shows as 1.000.
        spinFastWeight.setValue(limitWeight(settings.FastRecentWeight));
        spinSlowWeight.setValue(limitWeight(settings.SlowRecentWeight));
        // Same precedence as the window's menu: Both, then Percent, then Points.
        if (Boolean.TRUE.equals(settings.showBoth)) {
            rbBoth.setSelected(true);
        } else if (Boolean.TRUE.equals(settings.showPercent)) {
            rbPercent.setSelected(true);
        } else {
            // The flags are Booleans and may be null. Null counts as not set, so settings with no
            // flag set show Points.
            rbPoints.setSelected(true);
        }
    }

    /**
     * The weights divide the averages, so they are kept between MIN_WEIGHT and 1.
     */
    private static double limitWeight(double weight) {
        return Math.min(1.0, Math.max(MIN_WEIGHT, weight));
    }

    private static final double MIN_WEIGHT = 0.001;

    /**
     * The WN part of a config, decoded. Example: "O=1&WN=New+Highs&show0=D_Type" gives "New Highs".
     */
    private static String getWindowName(String config) {
        // A missing config and a config without a WN part get different labels, so the user can
        // tell the two cases apart.
        if (null == config) {
            return "(none)";
        }
        for (String part : config.split("&")) {
            if (part.startsWith("WN=")) {
                try {
                    // substring(3) drops the "WN=" prefix. A malformed escape such as "WN=50%"
                    // makes decode throw IllegalArgumentException, and the raw "50%" is shown
                    // instead.
                    return URLDecoder.decode(part.substring(3), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return part.substring(3);
                }
            }
        }
        return "(No Name)";
    }

    /**
     * Opens the strategy configuration window on one side's config.
     * @return The new config, or null when the user cancelled.
     */
    private String configureStrategy(String config) {
        ConfigWindow configWindow = new ConfigWindow(parent, true, false, false, false, connectionMaster,
                ConfigWindowManager.ConfigurationType.ALERTS, config);
        configWindow.setLocationRelativeTo(this);
        configWindow.setVisible(true); // will block here
        // A cancelled ConfigWindow returns null, so the caller keeps the previous config.
        if (configWindow.getDialogResultOK()) {
            return configWindow.getAlertStrategy().makeConfigString();
        }
        return null;
    }

    private void initComponents() {
        lblBull = new JLabel();
        lblBear = new JLabel();
        btnBull = new JButton("Configure...");
        btnBear = new JButton("Configure...");
        // Seconds run from 1 to 3600 and start at 5. The weight editors show three decimals so
        // that the minimum of 0.001 can be displayed; with two it would look like 0.00.
        spinSeconds = new JSpinner(new SpinnerNumberModel(5, 1, 3600, 1));
        spinFastWeight = new JSpinner(new SpinnerNumberModel(0.5, MIN_WEIGHT, 1.0, 0.01));
        spinSlowWeight = new JSpinner(new SpinnerNumberModel(0.5, MIN_WEIGHT, 1.0, 0.01));
        spinFastWeight.setEditor(new JSpinner.NumberEditor(spinFastWeight, "0.000"));
        spinSlowWeight.setEditor(new JSpinner.NumberEditor(spinSlowWeight, "0.000"));
        rbPoints = new JRadioButton("Show Points");
        rbPercent = new JRadioButton("Show Percent");
        rbBoth = new JRadioButton("Show Both");
        ButtonGroup showGroup = new ButtonGroup();
        showGroup.add(rbPoints);
        showGroup.add(rbPercent);
        showGroup.add(rbBoth);
        btnOK = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        btnBull.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String config = configureStrategy(settings.BullConfigString);
                // Both the label and the stored config change only on a non-null result, so they
                // always describe the same strategy.
                if (null != config) {
                    settings.BullConfigString = config;
                    lblBull.setText(getWindowName(config));
                }
            }
        });
        btnBear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String config = configureStrategy(settings.BearConfigString);
                if (null != config) {
                    settings.BearConfigString = config;
                    lblBear.setText(getWindowName(config));
                }
            }
        });

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        addRow(mainPanel, 0, "Bullish strategy (green):", lblBull, btnBull);
        addRow(mainPanel, 1, "Bearish strategy (red):", lblBear, btnBear);
        addRow(mainPanel, 2, "Seconds per point:", spinSeconds, null);
        addRow(mainPanel, 3, "Fast line weight (0 - 1):", spinFastWeight, null);
        addRow(mainPanel, 4, "Slow line weight (0 - 1):", spinSlowWeight, null);
        JPanel showPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        showPanel.add(rbPoints);
        showPanel.add(rbPercent);
        showPanel.add(rbBoth);
        addRow(mainPanel, 5, "Chart:", showPanel, null);

        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Spinner values come back as a Number whose exact class depends on the model, so
                // they are converted explicitly. The weights go through limitWeight again so that
                // whatever the spinner holds, the saved weight stays within MIN_WEIGHT to 1. The
                // radio buttons share one ButtonGroup and loadSettings always selects one, so
                // exactly one of the three show flags is saved as true.
                settings.SecondsPerDataPoint = ((Number) spinSeconds.getValue()).intValue();
                settings.FastRecentWeight = limitWeight(((Number) spinFastWeight.getValue()).doubleValue());
                settings.SlowRecentWeight = limitWeight(((Number) spinSlowWeight.getValue()).doubleValue());
                settings.showPoints = rbPoints.isSelected();
                settings.showPercent = rbPercent.isSelected();
                settings.showBoth = rbBoth.isSelected();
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
     * Lays out a row across three columns. Column 0 holds the label and column 1 the value, which
     * takes the spare width. Column 2 holds an optional button that keeps its natural size. The
     * same constraints object is reused, because GridBagLayout stores a copy when a component is
     * added. weightx and fill must be reset before the button is added, or it would stretch like
     * the value.
     */
    private static void addRow(JPanel panel, int row, String label, JComponent value, JComponent button) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(value, c);
        if (null != button) {
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            panel.add(button, c);
        }
    }

    /**
     * The status is set before the dialog is hidden, so a caller blocked in setVisible(true) on a
     * modal dialog reads the final value when it resumes.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
