/*
 * Draws a vertical two-part bar: a red part on top and a green part below, split by the green
 * fraction passed to updateCylinder. Each part has a translucent gradient and a percentage label.
 * initComponents stacks two labels in a vertical BoxLayout inside the cylinder panel. On every
 * paint, paintComponent resizes the labels to match the stored fractions, fills them with solid
 * color, then overlays the gradient and text through makeCylinder. updateCylinder stores the new
 * values and calls repaint to trigger this.
 */
package com.meldevik.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CompareCountPanel extends JPanel {

    /**
     * Creates new form CompareCountPanel
     */
    public CompareCountPanel() {
        initComponents();
        // Black, top-aligned text on both labels.
        lblGreen.setForeground(Color.BLACK);
        lblGreen.setVerticalAlignment(JLabel.TOP);
        lblRed.setForeground(Color.BLACK);
        lblRed.setVerticalAlignment(JLabel.TOP);

    }

    /**
     * Example: 0.634 gives redPercent 0.366, greenResult round(63.4) = 63 and redResult 37. The
     * two integers always add up to 100, while redPercent keeps the unrounded value. The input is
     * not clamped to 0..1.
     */
    public void updateCylinder(double greenPercent) {

        redPercent = (1 - greenPercent);
        greenResult = (int) Math.round(greenPercent * 100);
        redResult = (int) 100 - greenResult;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {

        // Red height is redPercent of the cylinder height, and green takes the remainder, so the
        // two always fill it. Example: height 257 and redPercent 0.366 give (int)94.06 = 94 red
        // and 163 green.
        lblRed.setSize(cylinder.getWidth(), (int) (redPercent * cylinder.getHeight()));
        lblGreen.setSize(cylinder.getWidth(), (int) ((double) cylinder.getHeight() - lblRed.getHeight()));

        // Green sits directly below red at red's x, so the red part is always on top.
        lblGreen.setLocation((int) lblRed.getLocation().getX(), lblRed.getHeight());
        g.setColor(Color.RED);

        g.fillRect((int) lblRed.getLocation().getX(),
                (int) lblRed.getLocation().getY(),
                lblRed.getWidth(),
                lblRed.getHeight());

        g.setColor(Color.GREEN);
        g.fillRect((int) lblGreen.getLocation().getX(),
                (int) lblGreen.getLocation().getY(),
                lblGreen.getWidth(),
                lblGreen.getHeight());
        g.setColor(Color.BLACK);

        // The panel is set non-opaque, so the superclass paints no background over the rectangles
        // just filled.
        super.paintComponent(g);

        // Called after super.paintComponent so the gradients and text land on top of the solid
        // fills.
        makeCylinder(g, lblGreen);
        makeCylinder(g, lblRed);

    }

    /**
     * Overlays a left-to-right gradient on one label: transparent at the left edge, a white
     * highlight near 23 to 24 percent, and dark toward the right edge. It then writes both
     * percentages and tooltips, whichever label was passed.
     */
    private void makeCylinder(Graphics g, JLabel label) {

        int alpha = 210;
        //Create colors used in the gradient paint
        Color c0 = new Color(75, 75, 75, 0);
        Color c1 = new Color(255, 255, 255, alpha);
        Color c2 = new Color(255, 255, 255, alpha);
        Color c3 = new Color(10, 10, 10, 150);
        Color c4 = new Color(5, 5, 5, 150);

        //Setup coordinates for the display
        Point2D start = new Point2D.Float((float) label.getLocation().getX(),
                (float) label.getLocation().getY());
        Point2D end = new Point2D.Float(label.getWidth(),
                (float) label.getLocation().getY());
        // LinearGradientPaint needs these fractions to be strictly increasing and to match the
        // colors array one for one.
        float[] dist = {0.0f, 0.23f, 0.24f, .9f, 1.0f};
        Color[] colors = {c0, c1, c2, c3, c4};

        //Create linear gradient
        LinearGradientPaint p = new LinearGradientPaint(start, end, dist, colors);
        //Make things look nice
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        //Make the gradient paint the color of this JLabel
        g2.setPaint(p);
        //Fill the drawing area to get the nice looking cylinder
        g2.fillRect((int) label.getLocation().getX(),
                (int) label.getLocation().getY(),
                label.getWidth(),
                label.getHeight());
        g2.dispose();

        //Print the value to screen
        g.drawString(greenResult.toString() + "%",
                (int) lblGreen.getLocation().getX() + (int) (lblGreen.getWidth() / 3),
                (int) lblGreen.getLocation().getY() + (int) (lblGreen.getHeight() / 2));

        g.drawString(redResult.toString() + "%",
                (int) lblRed.getLocation().getX() + (int) (lblRed.getWidth() / 3),
                (int) lblRed.getLocation().getY() + (int) (lblRed.getHeight() / 2));

        // Tooltips are set during painting, so they show the last values painted rather than the
        // last values passed to updateCylinder.
        lblGreen.setToolTipText(greenResult.toString() + "%");
        lblRed.setToolTipText(redResult.toString() + "%");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        cylinder = new javax.swing.JPanel();
        lblRed = new javax.swing.JLabel();
        lblGreen = new javax.swing.JLabel();

        setBorder(null);
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        cylinder.setOpaque(false);
        // Preferred size of the bar area; the GridBag fill and weights let it grow with this
        // panel.
        cylinder.setPreferredSize(new java.awt.Dimension(73, 257));
        cylinder.setLayout(new javax.swing.BoxLayout(cylinder, javax.swing.BoxLayout.Y_AXIS));

        lblRed.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // Fixed minimum and maximum sizes for BoxLayout; paintComponent still sets this label's
        // size on each paint.
        lblRed.setMaximumSize(new java.awt.Dimension(23, 40));
        lblRed.setMinimumSize(new java.awt.Dimension(23, 40));
        cylinder.add(lblRed);

        lblGreen.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cylinder.add(lblGreen);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Internal padding widens and heightens the cylinder cell beyond its preferred size.
        gridBagConstraints.ipadx = 25;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        add(cylinder, gridBagConstraints);
    }// </editor-fold>                        


    // Variables declaration - do not modify
    private JPanel cylinder;
    private JLabel lblGreen;
    private JLabel lblRed;
    // End of variables declaration

    private double redPercent = 0;
    /**
     * Integer so that toString can build the label text. Before the first updateCylinder call,
     * redPercent is 0, so the green part fills the whole height while both labels read 0%.
     */
    private Integer greenResult = 0;
    private Integer redResult = 0;
}
