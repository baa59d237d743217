package com.meldevik.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Shows a window's configuration string so the user can copy it and share it, or paste in a
 * string someone else shared and run it in this window.
 */
public class CollaborateForm extends JDialog {

    /**
     * 1 after Run; 0 after Cancel or closing the window.
     */
    private int returnStatus = 0;
    private JLabel lblInstructions;
    private JTextArea txtConfig;
    private JButton btnRun;
    private JButton btnCancel;

    public CollaborateForm(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Collaborate");
    }

    /**
     * @return 1 if the user pressed Run, otherwise 0.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    public void setConfig(String config) {
        txtConfig.setText(config);
        txtConfig.selectAll();
    }

    /**
     * @return The text in the box, without surrounding white space.
     */
    public String getConfig() {
        return txtConfig.getText().trim();
    }

    /**
     * Turns the form into a view of a shared cloud code: the code can be copied, but there is
     * nothing to run.
     */
    public void setCloudOptions() {
        lblInstructions.setText("Copy this code and send it to the people you want to share with.");
        txtConfig.setEditable(false);
        btnRun.setVisible(false);
        btnCancel.setText("Close");
    }

    private void initComponents() {
        lblInstructions = new JLabel("Copy this text to share these settings, or paste settings you were sent and press Run.");
        txtConfig = new JTextArea();
        btnRun = new JButton("Run");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        txtConfig.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(txtConfig);
        scrollPane.setPreferredSize(new Dimension(480, 160));

        JPanel mainPanel = new JPanel(new BorderLayout(0, 6));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        mainPanel.add(lblInstructions, BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        btnRun.addActionListener(new ActionListener() {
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
        DialogLayout.layOut(this, mainPanel, btnRun, btnCancel);
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
