/*
 * Shows RowData rows in a JTable whose columns come from a RowDataTableColumnModel built from
 * ColumnInfo entries, and whose cells come from a RowDataTableModel. applySortAndFilter places a
 * TableRowSorter between model and view that hides rows flagged EXCLUDE and orders rows by one
 * chosen column. Changes to the sort settings only take effect the next time it runs;
 * setSortingEnabled, addColumn and setTableModel call it themselves. An optional Customizer may
 * replace each rendered cell component, and the model's contents can be exported as CSV to a file
 * the user picks. The column model calls back through HandleHeaderUpdate so the header repaints
 * when icons arrive.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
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

public class RowDataTable extends JTable implements RowDataTableColumnModel.HandleHeaderUpdate
{

    /**
     * Called by the column model when cached header icons become available, so the header is drawn
     * again with them.
     */
    @Override
    public void onHeaderUpdated()
    {
        getTableHeader().repaint();
    }

    /**
     * @return the rowDatas
     */
    public List<RowData> getRowDatas()
    {
        return model.getRowDatas();
    }

    public enum SortType {Descending, Ascending};

    /**
     * Builds the CSV from the model in model order: a header row of column descriptions, then one
     * line per model row. Because the sorter is bypassed, rows hidden by the EXCLUDE filter are
     * still written. Every field is wrapped in double quotes and inner quotes are doubled; for
     * example, He said "hi" becomes "He said ""hi""". A null cell becomes an empty quoted field.
     */
    public String getViewCsv()
    {
        String csv = "";
        int rowCount = model.getRowCount();
        int columnCount = model.getColumnCount();
        // Each row starts with an empty separator so that no leading comma is written; the
        // separator becomes "," after the first field.
        String comma = ""; // no comma the first time
        for (int i = 0; i < columnCount; i++)
        {
            RowDataTableColumn column = (RowDataTableColumn) model.getColumnModel().getColumn(i);
            String headerDescription = column.columnInfo.getDescription();
            csv += comma + "\"" + String.valueOf(headerDescription).replace("\"", "\"\"") + "\"";
            comma = ",";
        }
        csv += "\n";
        for (int i = 0; i < rowCount; i++)
        {
            comma = "";

            for (int j = 0; j < columnCount; j++)
            {
                Object value = model.getValueAt(i,  j);
                String asString = "";
                if (null != value)
                {
                    asString = value.toString().replace("\"", "\"\"");
                }
                csv += comma + "\"" + asString + "\"";

                comma = ",";

            }
            csv += "\n";
        }
        return csv;
    }

    /**
     * Replaces each character other than '-', '_', '.', ASCII letters and digits with '_'. For
     * example, "Alerts 3/4" becomes "Alerts_3_4".
     */
    private String quoteFilename(String fileName)
    {
        String regex = "[^-_.A-Za-z0-9]";
        Pattern allNonSafeFilenamePattern = Pattern.compile(regex);
        Matcher allNonSafeFilenameMatcher = allNonSafeFilenamePattern.matcher(fileName);

        String quoted = allNonSafeFilenameMatcher.replaceAll("_");
        return quoted;

    }

    /**
     * Opens a save dialog preset to the sanitised name and writes getViewCsv() to the chosen file.
     * Returns the file's name on success, or null if the user cancels or the write throws an
     * IOException; the failure is only logged. The writer is closed in the finally block whether
     * or not the write succeeded.
     */
    public String saveGridContent(String proposedFileName)
    {


        final JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV File", "csv");
        fileChooser.setFileFilter(filter);

        String quotedFilename = quoteFilename(proposedFileName);
        // Only a lowercase or uppercase ".csv" suffix counts, so "report.Csv" becomes
        // "report.Csv.csv".
        if (!quotedFilename.endsWith(".csv") && !quotedFilename.endsWith(".CSV"))
        {
            quotedFilename += ".csv";
        }

        fileChooser.setSelectedFile(new File(quotedFilename));

        int resultCode = fileChooser.showSaveDialog(this);
        if (resultCode == JFileChooser.APPROVE_OPTION) {

            File chosenFile = fileChooser.getSelectedFile();
            String csv = getViewCsv();

            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(chosenFile));
                out.write(csv);
                out.flush();
                return chosenFile.getName();
            } catch (IOException ex) {
                logger.warn(RowDataTable.class.getName(), ex);
            } finally {
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        logger.warn(RowDataTable.class.getName(), ex);
                    }
                }
            }
        }

        return null;

    }

    /**
     * Hook that receives the component the default rendering produced for a view cell (possibly
     * null) and returns the component to paint.
     */
    public interface Customizer
    {
        Component prepareRenderer(TableCellRenderer renderer,  Component component, int row, int column);
    }

    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());
    public TableRowSorter<RowDataTableModel> sorter;
    private boolean sortingEnabled = false;

    /**
     * @return the sortingEnabled
     */
    public boolean getSortingEnabled() {
        return sortingEnabled;
    }

    /**
     * @param value the sortingEnabled to set
     */
    public void setSortingEnabled(boolean value)
    {
        // Re-applies at once; turning sorting off does not remove a sorter that is already
        // installed, because applySortAndFilter does nothing in that case.
        sortingEnabled = value;
        applySortAndFilter();
    }

    /**
     * Held as a model column index, so it stays valid after the user drags columns into a
     * different view order.
     */
    private Integer sortingColumnIndex = null;


    private ArrayList<ColumnInfo> columns;

    private Customizer customizer;

    private RowDataTableModel model;
    private RowDataTableColumnModel columnModel;
    private GradientColorChooser gradientColorChooser;

    /**
     * @return the sortingColumnIndex
     */
    public Integer getSortingColumnIndex() {
        return sortingColumnIndex;
    }

    /**
     * @param columnIndex the view index of the column to sort by
     */
    public void setSortingColumnIndex(int columnIndex)
    {
        // The caller passes a view index; it is converted here, so a column dragged to view
        // position 0 that is model column 3 is stored as 3.
        this.sortingColumnIndex = this.convertColumnIndexToModel(columnIndex);
    }

    int totalPreferredWidth = 0;
    /**
     * Pixel padding added to each measured size-hint string in sizeColumns.
     */
    private final int widthBuffer = 5;
    private SortType sortType = SortType.Ascending;


    /**
     * @return the sortType
     */
    public SortType getSortType() {
        return sortType;
    }

    /**
     * @param sortType the sortType to set
     */
    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    /**
     * Only flips the stored order; the table is re-sorted the next time applySortAndFilter runs.
     */
    public void toggleSortType()
    {
        if (this.sortType == SortType.Ascending)
        {
            this.sortType = SortType.Descending;
        }
        else
        {
            this.sortType = SortType.Ascending;
        }
    }

    private GroupType groupType = GroupType.KeepNewest;

    /**
     * Each constant carries a display label returned by toString, so a list or combo box showing
     * these values shows "Keep Newest" rather than "KeepNewest".
     */
    public enum GroupType {KeepNewest("Keep Newest"), KeepOldest("Keep Oldest"), KeepAll("Keep All");

        private final String display;

        GroupType(String s)
        {
            display = s;
        }

        public String toString()
        {
            return display;
        }
    }
    /**
     * @return the groupType
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * Turning off automatic column creation before setModel keeps JTable from rebuilding columns
     * from the model and discarding the ColumnInfo-based columns. The header callback is
     * registered before the column model is installed, and columns are sized only once they exist.
     * Sorting stays off until setSortingEnabled and setSortingColumnIndex are called.
     */
    public RowDataTable(RowDataTableModel model, ArrayList<ColumnInfo> columns)
    {
        this.columns = columns;
        this.model = model;

        this.columnModel = new RowDataTableColumnModel(columns);

        this.getTableHeader().setResizingAllowed(true);

        this.setAutoCreateColumnsFromModel(false);
        this.columnModel.addHandleHeaderUpdateCallback(this);
        super.setColumnModel(columnModel);
        super.setModel(this.model);

        sizeColumns();

        this.setAutoCreateRowSorter(false);
        setRowSelectionAllowed(true);

    }




    /**
     * Has no table model yet; setTableModel supplies one. The applySortAndFilter call here does
     * nothing, because sortingEnabled starts false.
     */
    public RowDataTable()
    {
        this.columnModel = new RowDataTableColumnModel();
        this.setAutoCreateColumnsFromModel(false);
        columnModel.addHandleHeaderUpdateCallback(this);
        this.setColumnModel(columnModel);
        applySortAndFilter();

    }


    /**
     * The entry identifier is a model row index. A row is hidden only when getAsInt("EXCLUDE", 0)
     * returns 1; any other value shows the row.
     */
    private RowFilter<Object, Number> rowDataRowFilter = new RowFilter<Object, Number>()
    {
        public boolean include(RowFilter.Entry<? extends Object, ? extends Number> entry)
        {
            RowDataTableModel model = (RowDataTableModel) entry.getModel();
            Number index = entry.getIdentifier();
            RowData rowData = model.getRow(index.intValue());
            boolean exclude = rowData.getAsInt("EXCLUDE",0) == 1;
            return !exclude;
         }
    };

    /**
     * Builds a new sorter on each call, bound to the current model, so it must run again after
     * setTableModel. It runs only when sorting is enabled and a sort column is set. Exactly one
     * sort key is used, ascending or descending according to sortType. Every column is then marked
     * not sortable, so header clicks cannot change the order; only setSortKeys from this method
     * decides it. Any Throwable is logged and the previous sorter stays in place.
     */
    public void applySortAndFilter()
    {
        try
        {
            if (sortingEnabled && null != sortingColumnIndex)
            {
                sorter = new TableRowSorter<RowDataTableModel>(model);
                sorter.setRowFilter(rowDataRowFilter);
                sorter.modelStructureChanged();
                this.setRowSorter(sorter);
                List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
                if (sortType == SortType.Ascending)
                {
                    sortKeys.add(new RowSorter.SortKey(this.sortingColumnIndex, SortOrder.ASCENDING));
                }
                else
                {
                    sortKeys.add(new RowSorter.SortKey(this.sortingColumnIndex, SortOrder.DESCENDING));
                }

                sorter.setSortKeys(sortKeys);
                Enumeration<TableColumn> tableColumns = columnModel.getColumns();


                while (tableColumns.hasMoreElements())
                {
                    TableColumn column = tableColumns.nextElement();
                    sorter.setSortable(column.getModelIndex(), false);

                }

                this.setAutoCreateRowSorter(false);
            }
        }
        catch (Throwable e)
        {
            logger.warn("Error applying sort: ", e);
        }
    }

    public int getTotalPreferredWidth()
    {
        return totalPreferredWidth;
    }

    /**
     * Only RowDataTableColumn entries are sized. A non-empty size hint sets both the preferred and
     * the minimum width to the hint's pixel width in the table font plus 5. For example, a hint
     * measuring 40 px gives a width of 45. totalPreferredWidth is reset on each call and sums only
     * the hinted columns. A non-null maximum hint caps the width in the same way.
     */
    public void sizeColumns()
    {
        FontMetrics fontMetrics = getFontMetrics(getFont());
        Enumeration<TableColumn> tableColumns = columnModel.getColumns();
        this.totalPreferredWidth = 0;

        while (tableColumns.hasMoreElements())
        {
            TableColumn column = tableColumns.nextElement();
            if (column instanceof RowDataTableColumn) {
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) column;
                String sizeHint = rowDataTableColumn.columnInfo.getSizeHint();
                if (null != sizeHint && ! "".equals(sizeHint))
                {

                    int preferredWidth = fontMetrics.stringWidth(sizeHint) + this.widthBuffer;
                    totalPreferredWidth += preferredWidth;

                    rowDataTableColumn.setPreferredWidth(preferredWidth);
                    rowDataTableColumn.setMinWidth(preferredWidth);

                }
                String maxWidthSizeHint = rowDataTableColumn.columnInfo.getMaxWidthSizeHint();
                if (null != maxWidthSizeHint)
                {

                    int maxWidth = fontMetrics.stringWidth(maxWidthSizeHint) + this.widthBuffer;
                    rowDataTableColumn.setMaxWidth(maxWidth);
                }
            }
        }
    }



    private int getMinimumWidth(int preferredWidth)
    {
        Double minAsDouble = Math.max(Math.floor((double)preferredWidth * 0.5d), 30.0);
        Double minRounded = Math.floor(minAsDouble);
        Integer minAsInt = new Integer(minRounded.intValue());
        return minAsInt;
    }

    public void addRow(RowData row)
    {
        model.addRow(row);
    }

    public void insertRow(RowData row)
    {
        model.insertRow(row);
    }

    public void addRows(List<RowData> rows)
    {
        model.addRows(rows);
    }

    public void removeRow(RowData row)
    {
        model.removeRow(row);
    }

    /**
     * The index is a model index, not a view index, and it is resolved through getRow before the
     * RowData is removed.
     */
    public void removeRow(int row)
    {
        model.removeRow(model.getRow(row));
    }

    /**
     * Clears the model's list directly as well, after the model has fired its delete event.
     */
    public void removeAllRows()
    {
        model.removeAllRows();
        this.getRowDatas().clear();
    }

    /**
     * Goes through the model so that both the model's column list and the shared column model gain
     * the column, then rebuilds the sorter for the new structure.
     */
    public void addColumn(ColumnInfo inf)
    {
        logger.warn("Adding column: " + inf.getDescription() + ", internalCode=" + inf.getInternalCode());
        model.addNewColumn(inf);
        applySortAndFilter();
    }

    public void removeAllColumns()
    {
        model.removeAllColumns();
    }

    /**
     * Gives the model this table's column model, so later addNewColumn calls on the model update
     * the columns shown here. The sort and filter are rebuilt because any existing sorter is bound
     * to the previous model.
     */
    public void setTableModel(RowDataTableModel model, Customizer customizer)
    {
        this.model = model;
        this.customizer = customizer;
        this.model.setColumnModel(this.columnModel);
        super.setModel(this.model);
        applySortAndFilter();

    }


    /**
     * If the standard rendering throws, the error is logged and the customizer receives a null
     * component. A failing customizer leaves the component from the standard rendering in place.
     * The return value may be null.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

        Component c = null;

        try
        {
            c = super.prepareRenderer(renderer, row, column);

        }
        catch (Throwable e)
        {
            logger.warn("Exception for row: " + row + " and column: " + column, e);
        }

       try
       {
           if (null != this.customizer)
            {
                 c = customizer.prepareRenderer(renderer, c, row, column);
            }
       }
       catch (Throwable e)
       {
           logger.warn(e);
       }

        return c;

    }


    /**
     * Records the mouse position before Swing works out where the popup goes, so popup code can
     * read the click point from the client property.
     */
    @Override
    public Point getPopupLocation(MouseEvent e)
    {
        this.setPopupTriggerLocation(e);
        return super.getPopupLocation(e);
    }

    protected void setPopupTriggerLocation(MouseEvent e)
    {
        // Stored under the "popupTriggerLocation" client property; the property is set to null
        // when there is no event.
        this.putClientProperty("popupTriggerLocation", e != null ? e.getPoint() : null);
    }
}
