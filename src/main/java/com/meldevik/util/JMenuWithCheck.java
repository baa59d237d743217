package com.meldevik.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * A submenu whose title carries a check mark, like a check box menu item that also opens a menu.
 * The check is only shown; the owner decides when to change it.
 */
@SuppressWarnings("serial")
public class JMenuWithCheck extends JMenu {

    private static final int ICON_SIZE = 12;

    private boolean checked = false;

    public JMenuWithCheck() {
        // The icon keeps its space when unchecked, so checked and unchecked titles line up.
        setIcon(new CheckIcon());
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        repaint();
    }

    /**
     * Draws a check mark in the text color while the menu is checked, and nothing otherwise.
     */
    private class CheckIcon implements Icon {
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (checked) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(c.getForeground());
                g2.drawLine(x + 2, y + 6, x + 5, y + 9);
                g2.drawLine(x + 5, y + 9, x + 10, y + 2);
                g2.drawLine(x + 2, y + 7, x + 5, y + 10);
                g2.drawLine(x + 5, y + 10, x + 10, y + 3);
                g2.dispose();
            }
        }

        public int getIconWidth() {
            return ICON_SIZE;
        }

        public int getIconHeight() {
            return ICON_SIZE;
        }
    }
}
