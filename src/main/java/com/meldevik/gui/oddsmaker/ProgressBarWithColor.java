package com.meldevik.gui.oddsmaker;

import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * A progress bar that fills with its foreground colour. Some looks and feels paint their own bar
 * and ignore the foreground, so this one always keeps the basic UI, which paints with it.
 */
public class ProgressBarWithColor extends JProgressBar {

    @Override
    public void updateUI() {
        setUI(new BasicProgressBarUI());
    }
}
