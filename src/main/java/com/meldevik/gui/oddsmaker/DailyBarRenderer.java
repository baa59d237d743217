package com.meldevik.gui.oddsmaker;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Paints the bar of each day of the "Profit per Day" chart green for a profit and red for a loss.
 */
public class DailyBarRenderer extends BarRenderer {

    private final DefaultCategoryDataset dataset;

    public DailyBarRenderer(DefaultCategoryDataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public Paint getItemPaint(int row, int column) {
        Number value = dataset.getValue(row, column);
        if (null != value && value.doubleValue() < 0) {
            return Color.RED;
        }
        return Color.GREEN;
    }
}
