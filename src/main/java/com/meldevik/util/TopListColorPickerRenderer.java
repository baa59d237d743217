/*
 * Renders each list value, a map entry from a number to a ColorForPoint, as a row of three opaque
 * swatches on a fresh panel. The row shows the Below color, then the number on the At color, then
 * the Above color. A selected row also gets an icon read from a classpath image. If that image
 * cannot be read, a warning is logged and the row shows without it.
 */
package com.meldevik.util;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class TopListColorPickerRenderer extends DefaultListCellRenderer {

	private static final Logger logger = Logger.getLogger(TopListColorPickerRenderer.class.getName());
    private final int LABEL_WIDTH = 18;
    private final int LABEL_HEIGHT = 18;
    private final int IDEAL_WIDTH = 30;
    String pathArrow="/resources/color_chooser.png";

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
    {
        // The cast is unchecked, so the list must hold entries keyed by Double with ColorForPoint
        // values.
        Map.Entry<Double, ColorForPoint> entry = (Map.Entry<Double, ColorForPoint>) value;
        JPanel result = new JPanel();
        result.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        JLabel belowLabel = new JLabel();
        belowLabel.setPreferredSize(new Dimension(LABEL_WIDTH, LABEL_HEIGHT));
        belowLabel.setBackground(entry.getValue().Below);
        JLabel atLabel = new JLabel();
        String numberString = getNumberString(entry);
        // The middle label is at least IDEAL_WIDTH (30) pixels wide and widens to fit longer
        // numbers.
        int atWidth = getStringLength(numberString,IDEAL_WIDTH);
    
        atLabel.setPreferredSize(new Dimension(atWidth, LABEL_HEIGHT));
        atLabel.setText(numberString);
        atLabel.setHorizontalAlignment(SwingConstants.CENTER);
        atLabel.setBackground(entry.getValue().At);
        atLabel.setForeground(GradientInfo.AltColor(entry.getValue().At));
        JLabel aboveLabel = new JLabel();
        aboveLabel.setPreferredSize(new Dimension(LABEL_WIDTH, LABEL_HEIGHT));
        aboveLabel.setBackground(entry.getValue().Above);
        
        
 
        // A JLabel paints its background only when opaque, so without these calls the swatch
        // colors would not appear.
        belowLabel.setOpaque(true);
        atLabel.setOpaque(true);
        aboveLabel.setOpaque(true);
        
        result.add(belowLabel);
        result.add(atLabel);
        result.add(aboveLabel);
        
        if (isSelected)
        {
            try 
            {
                JLabel arrowLabel = new JLabel();
                arrowLabel.setOpaque(true);
                BufferedImage image;
                // A missing resource makes the stream null, so ImageIO.read throws
                // IllegalArgumentException, which the catch below handles.
                try (InputStream in = getClass().getResourceAsStream(pathArrow))
                {
                    image = ImageIO.read(in);
                }
                ImageIcon imageIcon = new ImageIcon(image);
                arrowLabel.setIcon(imageIcon);
                result.add(arrowLabel);
            } 
            catch (IOException | IllegalArgumentException ex) 
            {
                logger.warn(ex);
            }
        }

        return result;
    }
    
    
    /**
     * Measures the text in this renderer's font and returns the larger of that width and ideal.
     * For example, a 12-pixel string with ideal 30 gives 30, and a 40-pixel string gives 40.
     */
    public int getStringLength(String text,int ideal)
    {
       int testWidth = ideal;
       Canvas c = new Canvas();
       FontMetrics  metrics = c.getFontMetrics (this.getFont());
       
       if(metrics.stringWidth (text)>=testWidth)
           return metrics.stringWidth (text);
       else
           return testWidth;
    }
    
    /**
     * Whole keys print with no decimal part, so 5.0 gives "5", while 2.5 gives "2.5".
     */
    static public String getNumberString(Map.Entry<Double, ColorForPoint> item) 
    {
        String retVal;
        if(item.getKey() % 1 ==0) 
        {
            int result = (int) item.getKey().doubleValue();
            retVal =Integer.toString(result);
        } 
        else 
        {
            retVal = item.getKey().toString();
        }
        
        return retVal;
    }
}
