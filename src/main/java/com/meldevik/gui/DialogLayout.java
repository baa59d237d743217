package com.meldevik.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The layout the small dialogs share: their main panel above a right-aligned row of buttons.
 */
final class DialogLayout {

    private DialogLayout() {
    }

    /** Puts the main panel over the OK and Cancel buttons, and packs the dialog. */
    static void layOut(JDialog dialog, JComponent mainPanel, JButton btnOK, JButton btnCancel) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(btnOK);
        buttonPanel.add(btnCancel);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        dialog.pack();
    }
}
