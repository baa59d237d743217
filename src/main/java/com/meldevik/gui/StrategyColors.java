/*
 * Holds the colors being chosen on the sample label itself. The constructor copies the strategy's
 * current pair onto the label, and the two chooser buttons change it. Only OK writes the label's
 * colors back to the watcher and notifies the table model. Closing the window or pressing Cancel
 * just disposes the dialog, so the watcher never sees colors picked in a chooser.
 */
package com.meldevik.gui;

import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Dialog that picks the text and background colors of one multi-strategy strategy. A sample line
 * shows the pair as it will look in the table. OK copies the pair to the strategy and repaints the
 * table; Cancel leaves both as they were.
 */
public class StrategyColors extends JDialog {

    private final MultiStrategy.DataWatcher watcher;
    private final RowDataTableModel tableModel;
    /**
     * 1 after OK; 0 after Cancel or closing the window.
     */
    private int returnStatus = 0;
    private JLabel lblSample;
    private JButton btnForeground;
    private JButton btnBackground;
    private JButton btnOK;
    private JButton btnCancel;

    public StrategyColors(java.awt.Frame parent, boolean modal, MultiStrategy.DataWatcher watcher, RowDataTableModel tableModel) {
        super(parent, modal);
        this.watcher = watcher;
        this.tableModel = tableModel;
        initComponents();
        setTitle("Strategy Colors");
        // These run after initComponents because lblSample is created there.
        lblSample.setForeground(watcher.getForeground());
        lblSample.setBackground(watcher.getBackground());
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * @return 1 if the user pressed OK, otherwise 0.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void initComponents() {
        lblSample = new JLabel("AAPL  Sample strategy row", SwingConstants.CENTER);
        btnForeground = new JButton("Text Color...");
        btnBackground = new JButton("Background Color...");
        btnOK = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // A JLabel is not opaque by default and would not paint its background, so without this
        // the background color would never show.
        lblSample.setOpaque(true);
        // A fixed preferred size keeps the sample the same size whatever its text, and pack sizes
        // the dialog from it.
        lblSample.setPreferredSize(new Dimension(260, 30));
        lblSample.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        btnForeground.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The chooser opens on the sample's current text color and blocks until the user
                // closes it.
                Color color = JColorChooser.showDialog(StrategyColors.this, "Text Color", lblSample.getForeground());
                // null means the chooser was cancelled.
                if (null != color) {
                    lblSample.setForeground(color);
                }
            }
        });
        btnBackground.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Mirrors the text button for the background color, and likewise leaves the sample
                // as it was when the chooser returns null.
                Color color = JColorChooser.showDialog(StrategyColors.this, "Background Color", lblSample.getBackground());
                if (null != color) {
                    lblSample.setBackground(color);
                }
            }
        });

        // One row of two columns, so both chooser buttons get the same width.
        JPanel choosePanel = new JPanel(new GridLayout(1, 2, 8, 0));
        choosePanel.add(btnForeground);
        choosePanel.add(btnBackground);

        JPanel mainPanel = new JPanel(new BorderLayout(0, 8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        mainPanel.add(lblSample, BorderLayout.CENTER);
        mainPanel.add(choosePanel, BorderLayout.SOUTH);

        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The watcher receives whatever the sample shows, which is its starting pair if
                // neither chooser was used.
                watcher.setForeground(lblSample.getForeground());
                watcher.setBackground(lblSample.getBackground());
                // Every row of this strategy is painted with the new colors.
                tableModel.fireTableDataChanged();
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
     * Both buttons end here and only the status differs; after OK the watcher has already been
     * updated by the time this runs.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
