package com.meldevik.gui;

import com.meldevik.util.AlertColors;
import com.meldevik.util.ExitAction;

import java.awt.Color;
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
 * Dialog for the text and background colors of bullish, bearish and neutral alerts. The caller
 * reads the result from a window listener when the dialog sends WINDOW_CLOSING.
 */
public class AlertColorPicker extends JDialog {

    /**
     * The dialog now open, if any. A closed dialog is disposed, and the next Find builds a new one.
     */
    private static AlertColorPicker instance = null;

    /**
     * Never shown. Clicking it sends WINDOW_CLOSING when OK or Cancel ends the dialog.
     */
    private final JButton mockButton = new JButton();
    private boolean isDialogResultOK = false;
    /**
     * The colors being edited: a copy, so Cancel leaves the caller's colors alone.
     */
    private AlertColors alertColors = AlertColors.getDefault();
    private JLabel lblBullish;
    private JLabel lblBearish;
    private JLabel lblNeutral;

    /**
     * @return The open color dialog, or a new one if none is open.
     */
    public static AlertColorPicker Find() {
        if (null == instance || !instance.isDisplayable()) {
            instance = new AlertColorPicker();
        }
        return instance;
    }

    private AlertColorPicker() {
        super((java.awt.Frame) null, true);
        initComponents();
        setTitle("Select Colors");
        mockButton.setAction(new ExitAction(this, "Mock"));
    }

    /**
     * True only after OK. Cancel or closing the window leaves it false.
     */
    public boolean getDialogResultOK() {
        return isDialogResultOK;
    }

    /**
     * Shows a copy of the given colors.
     */
    public void setAlertColors(AlertColors value) {
        alertColors = new AlertColors();
        alertColors.setBullishFg(value.getBullishFg());
        alertColors.setBullishBg(value.getBullishBg());
        alertColors.setBearishFg(value.getBearishFg());
        alertColors.setBearishBg(value.getBearishBg());
        alertColors.setNeutralFg(value.getNeutralFg());
        alertColors.setNeutralBg(value.getNeutralBg());
        showColors();
    }

    public AlertColors getAlertColors() {
        return alertColors;
    }

    private void showColors() {
        lblBullish.setForeground(alertColors.getBullishFg());
        lblBullish.setBackground(alertColors.getBullishBg());
        lblBearish.setForeground(alertColors.getBearishFg());
        lblBearish.setBackground(alertColors.getBearishBg());
        lblNeutral.setForeground(alertColors.getNeutralFg());
        lblNeutral.setBackground(alertColors.getNeutralBg());
    }

    /**
     * Asks for a new color starting from the current one; null when the user cancels.
     */
    private Color chooseColor(String title, Color current) {
        return JColorChooser.showDialog(this, title, current);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        lblBullish = new JLabel("Bullish", SwingConstants.CENTER);
        lblBearish = new JLabel("Bearish", SwingConstants.CENTER);
        lblNeutral = new JLabel("Neutral", SwingConstants.CENTER);

        JPanel mainPanel = new JPanel(new GridLayout(3, 3, 6, 6));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        for (final JLabel sample : new JLabel[] { lblBullish, lblBearish, lblNeutral }) {
            sample.setOpaque(true);
            sample.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            final String name = sample.getText();
            JButton btnText = new JButton("Text...");
            btnText.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    Color color = chooseColor(name + " Text", sample.getForeground());
                    if (null != color) {
                        if (sample == lblBullish)
                            alertColors.setBullishFg(color);
                        else if (sample == lblBearish)
                            alertColors.setBearishFg(color);
                        else
                            alertColors.setNeutralFg(color);
                        showColors();
                    }
                }
            });
            JButton btnBackground = new JButton("Background...");
            btnBackground.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    Color color = chooseColor(name + " Background", sample.getBackground());
                    if (null != color) {
                        if (sample == lblBullish)
                            alertColors.setBullishBg(color);
                        else if (sample == lblBearish)
                            alertColors.setBearishBg(color);
                        else
                            alertColors.setNeutralBg(color);
                        showColors();
                    }
                }
            });
            mainPanel.add(sample);
            mainPanel.add(btnText);
            mainPanel.add(btnBackground);
        }
        showColors();

        JButton btnOK = new JButton("OK");
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Set before the mock click, so the caller's listener already sees OK.
                isDialogResultOK = true;
                mockButton.doClick();
                dispose();
            }
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                isDialogResultOK = false;
                mockButton.doClick();
                dispose();
            }
        });
        DialogLayout.layOut(this, mainPanel, btnOK, btnCancel);
    }
}
