package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * An optimization table: one row per PerformanceResult, in the order of the results given to
 * setPerformanceResults. Double-clicking a row tells the listeners which result it shows.
 */
public class PerformanceResultsTable extends RowDataTable {

    private List<PerformanceResult> performanceResults = new ArrayList<PerformanceResult>();
    private final List<PerformanceTableListener> listeners = new ArrayList<PerformanceTableListener>();

    public PerformanceResultsTable(RowDataTableModel model, ArrayList<ColumnInfo> columns) {
        super(model, columns);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int row = rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        // The model rows are in the order of the results, whatever the view's sort.
                        PerformanceResult result = performanceResults.get(convertRowIndexToModel(row));
                        for (PerformanceTableListener listener : listeners) {
                            listener.PerformanceResultDoubleClicked(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * The results shown, in the same order as the rows of the model.
     */
    public void setPerformanceResults(List<PerformanceResult> performanceResults) {
        this.performanceResults = performanceResults;
    }

    public void addListener(PerformanceTableListener listener) {
        listeners.add(listener);
    }
}
