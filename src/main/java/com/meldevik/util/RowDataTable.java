/*
 * Displays RowData rows in a Swing table whose columns come from a RowDataTableColumnModel built
 * from ColumnInfo entries; the column model calls back onHeaderUpdated when header icons become
 * available. Row and column edits are passed on to the RowDataTableModel. When sorting is enabled
 * and a sort column is set, applySortAndFilter installs a fresh TableRowSorter that orders by that
 * one column and hides excluded rows; otherwise the table has no row sorter. getViewCsv turns the
 * rows as currently shown into quoted CSV, and saveGridContent writes that text to a file picked
 * in a save dialog.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;
import com.meldevik.gui.MultiStrategy;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Table with a model where the rows are of type RowData
 */
public class RowDataTable extends JTable implements RowDataTableColumnModel.HandleHeaderUpdate {
    AlertColors alertColors = AlertColors.getDefault();
    Font font = null;
    /**
     * Receives the component built by the standard renderer, which is null if that step threw, and
     * returns the component actually painted.
     */
    public interface Customizer {
        Component prepareRenderer(TableCellRenderer renderer, Component original, int row, int column);
    }

    @Override
    public void onHeaderUpdated() {
        // Repaints the header so icon headers can draw images that have just been cached.
        getTableHeader().repaint();
    }

    /**
     * Needs a model, which only the two-argument constructor or setTableModel provides.
     */
    public List<RowData> getRowDatas() { return model.getRowDatas(); }

    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());
    /**
     * Replaced by a new instance on every applySortAndFilter call and null whenever sorting is
     * off.
     */
    public TableRowSorter<RowDataTableModel> sorter;
    private boolean sortingEnabled = false;
    public boolean getSortingEnabled() { return sortingEnabled; }
    /**
     * Only this setter re-applies sorting; changing the sort column or sort type takes effect on
     * the next call to this method or to applySortAndFilter.
     */
    public void setSortingEnabled(boolean value) {
        sortingEnabled = value;
        applySortAndFilter();
    }

    /**
     * Model index of the column to sort by; while it is null no sorter is installed, even with
     * sorting enabled.
     */
    private Integer sortingColumnIndex = null;
    private ArrayList<ColumnInfo> columns;
    private Customizer customizer;
    private RowDataTableModel model;
    private final RowDataTableColumnModel rowDataTableColumnModel;
    private GradientColorChooser gradientColorChooser;

    public Integer getSortingColumnIndex() {
        return sortingColumnIndex;
    }

    public void setSortingColumnIndex(Integer columnIndex) {
        sortingColumnIndex = columnIndex;
    }

    /**
     * Sum of the widths that sizeColumns derives from size hints; columns without a hint add
     * nothing.
     */
    int totalPreferredWidth = 0;
    /**
     * Pixel margin added to every measured hint width.
     */
    private final int widthBuffer = 5;

    private SortType sortType = SortType.Ascending;
    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    /**
     * Flips the stored direction only; the rows are not re-sorted here.
     */
    public void toggleSortType() {
        if (sortType == SortType.Ascending) {
            sortType = SortType.Descending;
        } else  {
            sortType = SortType.Ascending;
        }
    }

    private GroupType groupType = GroupType.KeepNewest;
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * The custom column model is installed before setModel, and autoCreateColumnsFromModel is off,
     * so setting the model keeps these columns instead of generating default ones. sizeColumns
     * runs last because it walks the installed column model.
     */
    public RowDataTable(RowDataTableModel model, ArrayList<ColumnInfo> columns) {
        this.columns = columns;
        this.model = model;
        this.rowDataTableColumnModel = new RowDataTableColumnModel(columns);
        getTableHeader().setResizingAllowed(true);
        this.autoCreateColumnsFromModel = false;
        this.rowDataTableColumnModel.addHandleHeaderUpdateCallback(this);
        super.setColumnModel(this.rowDataTableColumnModel);
        super.setModel(model);
        sizeColumns();
        setAutoCreateRowSorter(false);
        setRowSelectionAllowed(true);
    }

    /**
     * Leaves the model null until setTableModel is called; sorting starts disabled, so
     * applySortAndFilter here only clears any row sorter.
     */
    public RowDataTable() {
        this.rowDataTableColumnModel = new RowDataTableColumnModel();
        this.autoCreateColumnsFromModel = false;
        this.rowDataTableColumnModel.addHandleHeaderUpdateCallback(this);
        setColumnModel(rowDataTableColumnModel);
        applySortAndFilter();
    }

    public RowDataTableColumnModel getRowDataTableColumnModel() {
        return rowDataTableColumnModel;
    }

    /**
     * The entry identifier is a model row index; a row is hidden only when its "EXCLUDE" value
     * reads as 1, and a missing value counts as 0, so the row is shown. The filter only works
     * while a sorter is installed.
     */
    private final RowFilter<Object, Number> rowDataRowFilter = new RowFilter<Object, Number>() {
        @Override
        public boolean include(Entry<? extends Object, ? extends Number> entry) {
            RowDataTableModel model = (RowDataTableModel) entry.getModel();
            Number index = entry.getIdentifier();
            RowData rowData = model.getRow(index.intValue());
            boolean exclude = rowData.getAsInt("EXCLUDE", 0) == 1;
            return !exclude;
        }
    };

    public final void applySortAndFilter() {
        try {
            if (sortingEnabled && null != sortingColumnIndex) {
                sorter = new TableRowSorter<>(model);
                sorter.setRowFilter(rowDataRowFilter);
                sorter.modelStructureChanged();
                setRowSorter(sorter);

                // A single sort key on the chosen column, with the direction taken from sortType.
                List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
                if (sortType == SortType.Ascending) {
                    sortKeys.add(new RowSorter.SortKey(sortingColumnIndex.intValue(), SortOrder.ASCENDING));
                } else {
                    sortKeys.add(new RowSorter.SortKey(sortingColumnIndex.intValue(), SortOrder.DESCENDING));
                }
                sorter.setSortKeys(sortKeys);
                Enumeration<TableColumn> tableColumns = rowDataTableColumnModel.getColumns();

                // Marking every column unsortable stops header clicks from changing the order,
                // because a TableRowSorter checks sortability only when toggleSortOrder is called;
                // the sort keys set above still apply.
                while (tableColumns.hasMoreElements()) {
                    TableColumn column = tableColumns.nextElement();
                    sorter.setSortable(column.getModelIndex(), false);
                }
                setAutoCreateRowSorter(false);
            } else {
                sorter = null;
                setRowSorter(null);
            }
        } catch (Throwable e) {
            // Any failure is only logged, so the table keeps whatever sorter state had been
            // reached.
            logger.warn("Error applying sort: ", e);
        }
    }

    /**
     * Get the total preferred width for the data
     */
    public int getTotalPreferredWidth() {
        return totalPreferredWidth;
    }

    public void setTheFont(Font font) {
        this.font = font;
    }

    public Font getTheFont() {
        return font;
    }
    
    /**
     * Set the preferred width of each column based on the column size hints.
     */
    public final void sizeColumns() {
        // Hints are measured with the table's current font, not the font set through setTheFont.
        FontMetrics fontMetrics = this.getFontMetrics(getFont());
        Enumeration<TableColumn> tableColumns = rowDataTableColumnModel.getColumns();
        this.totalPreferredWidth = 0;
        int preferredWidth = 0;

        while (tableColumns.hasMoreElements()) {
            TableColumn column = tableColumns.nextElement();

            if (column instanceof RowDataTableColumn) {
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) column;
                preferredWidth = 0;

                String sizeHint = rowDataTableColumn.columnInfo.getSizeHint();
                // For example, a hint measuring 42 pixels gives a preferred and minimum width of
                // 47; this also fixes the column's minimum at that width.
                if (null != sizeHint && !"".equals(sizeHint)) {
                    preferredWidth = fontMetrics.stringWidth(sizeHint) + widthBuffer;
                    totalPreferredWidth += preferredWidth;
                    rowDataTableColumn.setPreferredWidth(preferredWidth);
                    rowDataTableColumn.setMinWidth(preferredWidth);
                }

                String maxWidthSizeHint = rowDataTableColumn.columnInfo.getMaxWidthSizeHint();
                // Only null is skipped here, so an empty max hint measures 0 and caps the column
                // at widthBuffer pixels.
                if(null != maxWidthSizeHint) {
                    int maxWidth = fontMetrics.stringWidth(maxWidthSizeHint) + widthBuffer;
                    rowDataTableColumn.setMaxWidth(maxWidth);
                }
            }
        }
    }

    private int getMinimumWidth(int preferredWidth) {
        Double minAsDouble = Math.max(Math.floor(preferredWidth * 0.5), 30.0);
        Double minRounded = Math.floor(minAsDouble);
        Integer minAsInt = new Integer(minRounded.intValue());
        return minAsInt.intValue();
    }


    public void addRow(RowData row) {
        model.addRow(row);
    }
    public void insertRow(RowData row) {
        model.insertRow(row);
    }
    public void addRows(List<RowData> rows) {
        model.addRows(rows);
    }

    public void removeRow(RowData row) {
        model.removeRow(row);
    }

    /**
     * The argument is a model row index, not a view index, so convert it first when it comes from
     * a sorted or filtered view.
     */
    public void removeRow(int row) {
        model.removeRow(model.getRow(row));
    }

    public void removeAllRows() {
        model.removeAllRows();
    }

    public void addColumn(ColumnInfo inf) {
        logger.info("Adding column: "+ inf.getDescription() + ", internalCode=" + inf.getInternalCode() + ", format=" + inf.getFormat());
        model.addNewColumn(inf);
        // Icon-style columns, with format "i" or code D_Type, raise the row height of the whole
        // table to 20.
        if ("i".equals(inf.getFormat()) || "D_Type".equals(inf.getInternalCode())) {
            setRowHeight(20);
        }
    }

    public void removeAllColumns() {
        model.removeAllColumns();
    }

    public void setTableModel(RowDataTableModel model, Customizer customizer) {
        this.model = model;
        this.customizer = customizer;
        // Gives the new model this table's column model before installing it, then rebuilds the
        // sorter so it no longer refers to the previous model.
        this.model.setColumnModel(this.rowDataTableColumnModel);
        super.setModel(this.model);
        applySortAndFilter();
    }

    /**
     * create a column order -- for saving the view state
     */
    public TreeMap<Integer, RowDataTableColumnState> getColumnStatesInViewOrder() {
        // Keyed by view index, so the TreeMap iterates from left to right as displayed; every
        // column must be a RowDataTableColumn, or the cast fails.
        TreeMap<Integer, RowDataTableColumnState> columnStates = new TreeMap<>();

        for (int i = 0; i < getColumnCount(); i++) {
            RowDataTableColumn column = (RowDataTableColumn)getColumnModel().getColumn(i);
            int viewIndex = this.convertColumnIndexToView(column.getModelIndex());
            RowDataTableColumnState columnState = new RowDataTableColumnState(column);
            columnStates.put(viewIndex, columnState);
        }

        return columnStates;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = null;

        try {
            c = super.prepareRenderer(renderer, row, column);
        } catch (Throwable e) {
            logger.warn("Exception for row: " + row + " and column: " + column, e);
        }

        // The customizer still runs when the default rendering failed, and then receives a null
        // component.
        try {
            if (null != customizer) {
                c = customizer.prepareRenderer(renderer, c, row, column);
            }
        } catch (Throwable e) {
            logger.warn(e);
        }
        return c;
    }

    public AlertColors getAlertColors() {
        return alertColors;
    }

    public void setAlertColors(AlertColors alertColors) {
        this.alertColors = alertColors;
    }

    @Override
    public Point getPopupLocation(MouseEvent event) {
        // Records where the popup was triggered before the standard lookup, so menu handlers can
        // read the "popupTriggerLocation" client property; a null event clears it.
        setPopupTriggerLocation(event);
        return super.getPopupLocation(event);
    }

    protected void setPopupTriggerLocation(MouseEvent event) {
        putClientProperty("popupTriggerLocation", (event != null) ? event.getPoint() : null);
    }

    public enum GroupType {
        KeepNewest("Keep Newest"),
        KeepOldest("Keep Oldest"),
        KeepAll("Keep All");
        private final String display;
        GroupType(String s) {
            display = s;
        }

        public String toString() {
            return display;
        }

        /**
         * Matches either the display text or the constant name, ignoring case, so "keep all" and
         * "KEEPALL" both give KeepAll; null or unmatched text returns def.
         */
        public static GroupType fromString(String text, GroupType def) {
            if (text != null) {
                for (GroupType b : GroupType.values()) {
                    if (text.equalsIgnoreCase(b.display) || text.equalsIgnoreCase(b.name())) {
                        return b;
                    }
                }
            }
            return def;
        }
    };

    public enum SortType {
        Descending("Descending"),
        Ascending("Ascending");
        private final String display;
        SortType(String s) {
            display = s;
        }

        public String toString() {
            return display;
        }

        /**
         * Same matching as GroupType: "descending" or "DESCENDING" gives Descending, anything else
         * gives def.
         */
        public static SortType fromString(String text, SortType def) {
            if (text != null) {
                for (SortType b : SortType.values()) {
                    if (text.equalsIgnoreCase(b.display) || text.equalsIgnoreCase(b.name())) {
                        return b;
                    }
                }
            }
            return def;
        }
    };

    /**
     * Every field is wrapped in double quotes, so commas inside formatted numbers stay in one
     * field. Rows are written in the order the table shows them.
     */
    public String getViewCsv() {
        String csv = "";
        String headerDescription;
        Object value;
        // The row count is taken from the view, so filtered-out rows are not exported, while
        // columns are counted in the model.
        int rowCount = getRowCount();
        int columnCount = model.getColumnCount();
        String asString, number;
        RowDataTableColumn column;
        int timeColumn = -1;
        int multiStrategyNameColumn = -1;

        // Get the column headers
        String comma = "";
        for (int i=0; i < columnCount; i++) {
            column = (RowDataTableColumn)model.getColumnModel().getColumn(i);
            headerDescription = column.columnInfo.getDescription();
            // Each column must have a non-null internal code, or this comparison throws.
            if (column.columnInfo.getInternalCode().equals("D_Time")) {
                timeColumn = i;
            }

            if (column.columnInfo.getInternalCode().equals("StrategyName")) {
                multiStrategyNameColumn = i;
            }
            // Embedded quotes are doubled, so a header reading Say "hi" is written as "Say
            // ""hi""".
            csv += comma + "\"" + String.valueOf(headerDescription).replace("\"", "\"\"") + "\"";
            comma = ",";
        }

        csv += "\n";

        for (int i=0; i < rowCount; i++) {
            comma = "";
            for (int j=0; j < columnCount; j++) {
                // The view column and view row are both converted to model indexes, so the export
                // follows the displayed column order and the sorted, filtered row order.
                int col = convertColumnIndexToModel(j);
                value = model.getValueAt(convertRowIndexToModel(i), col);
                asString = "";
                if (null != value) {
                    if (j == timeColumn) {
                        // The time column holds seconds since the epoch
                        try {
                            // Seconds are multiplied by 1000 for Date and formatted as a 12-hour
                            // clock in the environment time zone; for example, 0 in UTC becomes
                            // 01/01/1970 12:00:00 AM. Text that is not an integer gives an empty
                            // field.
                            Long test = Long.parseLong(value.toString());
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                            simpleDateFormat.setTimeZone(Environment.getInstance().getTimeZone());
                            asString = simpleDateFormat.format(new Date(test*1000L));
                        } catch (NumberFormatException e) {
                            asString = "";
                        }
                    } else {
                        // Numbers get grouping and exactly two decimals using default-locale
                        // symbols, so 1234.5 becomes 1,234.50, -7 becomes -7.00, and 0.5 becomes
                        // .50 because the "#" pattern drops a lone leading zero.
                        if (isNumeric(value.toString())) {
                            number = value.toString().trim();
                            Double result = Double.parseDouble(number);
                            DecimalFormat formatter = new DecimalFormat("#,###.00");
                            asString = formatter.format(result);
                        } else {
                            asString = value.toString();
                        }
                    }
                } else  {
                    // A null cell in the strategy-name column is filled from the DataWatcher
                    // stored in the row data under its class key; other null cells stay empty.
                    if (j == multiStrategyNameColumn) {
                        RowDataTableModel rModel = (RowDataTableModel) getModel();
                        RowData rowData = rModel.getRow(convertRowIndexToModel(i));
                        if (rowData.getData().containsKey(MultiStrategy.DataWatcher.class)) {
                            MultiStrategy.DataWatcher watcher = (MultiStrategy.DataWatcher) rowData.getData().get(MultiStrategy.DataWatcher.class);
                            asString = watcher.getName();
                        } else {
                            asString = "";
                        }
                    }
                }
                csv += comma + "\"" + String.valueOf(asString).replace("\"", "\"\"") + "\"";
                comma = ",";
            }
            csv += "\n";
        }

        return csv;
    }

    /**
     * Every character other than letters, digits, '-', '_' and '.' becomes '_', so "My Scan: 1"
     * becomes "My_Scan__1".
     */
    private String quoteFilename(String fileName) {
        String regex = "[^-_.A-Za-z0-9]";
        String quoted = Pattern.compile(regex).matcher(fileName).replaceAll("_");
        return quoted;
    }

    public String saveGridContent(String proposedFileName) {
        JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV File", "csv");
        fileChooser.setFileFilter(filter);

        String quotedFilename = quoteFilename(proposedFileName);
        // Only the exact suffixes ".csv" and ".CSV" count, so "a.Csv" becomes "a.Csv.csv".
        if (!quotedFilename.endsWith(".csv") && !quotedFilename.endsWith(".CSV")) {
            quotedFilename += ".csv";
        }

        fileChooser.setSelectedFile(new File(quotedFilename));
        int resultCode = fileChooser.showSaveDialog(this);

        // A file the user picks in the dialog is used as chosen, with no ".csv" added.
        if (resultCode == JFileChooser.APPROVE_OPTION) {
            File chosenFile = fileChooser.getSelectedFile();
            String csv = getViewCsv();
            try (BufferedWriter out = new BufferedWriter(new FileWriter(chosenFile))) {
                out.write(csv);
                out.flush();
                out.close();
                // Returns only the file name, not its path; cancelling or a failed write returns
                // null, and a failed write is also logged.
                return chosenFile.getName();
            } catch (IOException ex) {
                logger.warn(RowDataTable.class.getName(), ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Accepts an optional sign, digits and an optional fraction with at least one digit, so values
     * such as "1e5", ".5", "1." or "1,000" are exported as plain text.
     */
    private boolean isNumeric(String inputData) {
        String test = inputData.trim();
        return test.matches("[-+]?\\d+(\\.\\d+)?");
    }
}
