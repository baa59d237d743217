package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ITopList;
import com.meldevik.data.RowData;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.Depressible;
import com.meldevik.util.GradientColorChooser;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.ISortIndicator;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableColumnState;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.SaveGridContent;
import com.meldevik.util.TIContentJCheckBoxMenuItem;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Serves as the list's callback target, the listener for every popup and header menu item, the
 * table's row customizer, the strategy loader's callback and a saveable layout. It holds at most
 * one running list at a time, in topListData.
 */
final public class TopListPanel
    extends JPanel
    implements
        ITopList.Callbacks,
        ActionListener,
        RowDataTable.Customizer,
        ConfigWindowManager.IConfigWindowManagerCallback,
        ISaveLayout
{

    /**
     * The logging system to use for this class.
     */
    private final static Logger logger =
            Logger.getLogger(TopListPanel.class.getName());

    /**
     * The running list. It is null before the first setConfiguration and after dispose, and each
     * setConfiguration stops the old one before replacing it; onTopListStatus compares the sender
     * with this field to drop reports from a list that has already been replaced.
     */
    private ITopList topListData = null;

    /**
     * Source of the top-list manager used by setConfiguration and of the connection passed to
     * strategy loading and to the configure and color dialogs.
     */
    ConnectionMaster connectionMaster;

    /**
     * Config string of the running list. setConfiguration replaces it; unfreezing restarts from
     * it, and SaveLayout writes it as the CONFIG attribute.
     */
    String config = "";

    /**
     * Single model behind the table; every row lookup here goes through it with a model index, so
     * view rows must be converted first when the table is sorted.
     */
    RowDataTableModel topListTableModel = new RowDataTableModel();

    /**
     * Decides each row's background and foreground in prepareRenderer. The color dialog may
     * replace this instance on OK, so anything holding the old reference stops affecting
     * rendering.
     */
    GradientColorChooser gradientColorChooser;

    private JFrame parentFrame = null;

    /**
     * Loader for the strategy of the current config. setStrategy calls abandon on it before
     * creating a new one, and onLoaded calls abandon on whichever loader finished.
     */
    private ConfigWindowManager configWindowManager;

    /**
     * Saved column states keyed by position. Because a TreeMap iterates keys in ascending order,
     * applyListState moves the columns into place in that order. saveListState fills it from the
     * table in view order, and restore fills it from the ORDER element, where keys may have gaps.
     */
    private TreeMap<Integer, RowDataTableColumnState> columnStates =
            new TreeMap<>();
    /**
     * Columns last installed from a status report. It is null until the first status arrives, and
     * fixCellHeaders, refreshColumns and getSortingColumnIndex walk it.
     */
    private List<ColumnInfo> columns = null;

    /**
     * Each column's own text-header flag as it was before text headers were forced on, so turning
     * text headers off can put it back. It is keyed by the ColumnInfo instance, so column objects
     * from a later status start with no entry.
     */
    private final HashMap<ColumnInfo, Boolean> originallyIcon =
            new HashMap<>();

    /**
     * Starts true here, while restore falls back to false when the attribute is missing.
     */
    private boolean textHeaders = true;

    /**
     * Set by the configure dialog's OK so that the next installNewColumns rebuilds the grid even
     * when the new columns equal the old ones; installNewColumns clears it once used.
     */
    private boolean changingStrategy = false;

    /**
     * Header foreground captured in the constructor and put back when freezing ends;
     * textFrozenColor below is the header color while frozen.
     */
    private Color lafForeGroundColor = null;
    private Color textFrozenColor = new Color(30, 142, 255);

    /**
     * Context menu of the table and the scroll pane; its items are built once in addPopupMenuItems
     * and dispatched by identity in actionPerformed.
     */
    private JPopupMenu popupMenu = new JPopupMenu();

    private JMenuItem configureToolStripMenuItem = null;
    private JMenuItem collaborateToolStripMenuItem = null;
    private JMenuItem selectColorsToolStripMenuItem = null;
    private JMenuItem timeFrameToolStripMenuItem = null;
    private JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
    private JCheckBoxMenuItem realTimeToolStripMenuItem = null;
    private JCheckBoxMenuItem graphicalIndicatorToolStripMenuItem = null;
    private JCheckBoxMenuItem freezeToolStripMenuItem = null;
    private JMenu saveMenu = null;
    private JMenuItem saveToCloudToolStripMenuItem = null;
    private JMenuItem saveContentsToolStripMenuItem = null;
    private JMenuItem settingsToolStripMenuItem = null;

    /**
     * Header context menu; makeColumnContextMenu empties and refills it on every right-click.
     */
    private final JPopupMenu popupMenuHeader = new JPopupMenu();

    /**
     * Replaced by each makeColumnContextMenu call, so actionPerformed's identity checks match only
     * the items of the latest header menu.
     */
    private TIContentJCheckBoxMenuItem sortDescendingMenuItem = null;
    private TIContentJCheckBoxMenuItem sortAscendingMenuItem = null;
    private JCheckBoxMenuItem serverSortMenuItem = null;
    /**
     * Set from a column's prefer-text value by the Graphical Indicator item and applied to every
     * column refreshColumns rebuilds.
     */
    private boolean isGraphicalMode;
    /**
     * Name returned by the last save-contents dialog; it becomes the next suggestion, and null
     * means the default name is built.
     */
    private String fileNameSavedContents = null;

    /**
     * Every combo made by getHistoryCombobox is appended here; the menu actions only drive element
     * 0.
     */
    ArrayList cBoxes = new ArrayList();

    private final int COMBO_WIDTH = 120;
    private final int COMBO_HEIGHT = 26;
    /**
     * Both flags are set just before code itself calls setSelectedIndex on the history combo, so
     * the combo's listener sees the flag, clears it and returns instead of starting a second list
     * or opening another dialog. The history flag is checked first, so with both set one event
     * clears only that one.
     */
    private boolean usingContextMenuHistory = false;
    private boolean usingContextMenuRealTime = false;

    // Top List Strategy variable

    private ConfigWindowManager.TopListStrategy topListStrategy;
        
    /**
     * May be null; every use through its window master is guarded.
     */
    private final TopListPair topListPair;

    JPopupMenu getPopup()
    {
        return popupMenu;
    }
    
    /**
     * Local sort state: localSortEnabled chooses local over server sort, localSortType is the
     * direction, and localSortColumn holds an internal code from restore that
     * getSortingColumnIndex later resolves into selectedSortColumnInfo.
     */
    private boolean localSortEnabled = false;
    private TopListSortType localSortType =
            TopListSortType.Descending;
    private String localSortColumn = "";
    /**
     * Internal code of the column the server sorts by, taken from each status report.
     */
    private String serverSortField = "";

    /**
     * Column chosen for local sort. fixCellHeaders and the header menu compare it by identity,
     * while the header double-click and getSortingColumnIndex compare internal codes, so a rebuilt
     * column list can match by code but not by identity.
     */
    private ColumnInfo selectedSortColumnInfo = null;
    private javax.swing.JPanel pnlTopListFooter;
    private javax.swing.JScrollPane scrollPane;
    private RowDataTable topListWindow;

    /**
     * Ascending and Descending make the table sort rows itself; ServerSort leaves rows in the
     * order they arrive.
     */
    private enum TopListSortType
    {
        Ascending, Descending, ServerSort
    };

    /**
     * Builds the widgets first because every later step uses topListWindow. getRoot yields null
     * until the panel sits inside a window, so parentFrame is refreshed in addNotify. The gradient
     * chooser is loaded before setConfiguration starts the list, so rendering has colors to use
     * once rows arrive.
     */
    public TopListPanel(
            ConnectionMaster connectionMaster,
            String config,
            TopListPair topListPair)
    {
        this.topListPair = topListPair;
        initComponents();
        parentFrame = (JFrame) SwingUtilities.getRoot(this);
        this.config = config;
        this.connectionMaster = connectionMaster;
        this.lafForeGroundColor = getForeground();

        topListWindow.setFillsViewportHeight(true);
        topListWindow.setTableModel(topListTableModel, this);
        topListWindow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A header double-click cycles the sort on one column: the first double-click on column A
        // gives A descending, the second A ascending, the third server sort, and the fourth
        // descending again. Double-clicking column B while A is sorted starts B at descending. A
        // right-click opens the per-column sort menu instead.
        topListWindow.getTableHeader().addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    int columnId =
                            topListWindow.columnAtPoint(e.getPoint());
                    TableColumn tableColumn =
                            topListWindow.getColumnModel().getColumn(columnId);
                    if (tableColumn instanceof RowDataTableColumn)
                    {
                        RowDataTableColumn column =
                                (RowDataTableColumn) tableColumn;

                        // localSortEnabled is checked first, so selectedSortColumnInfo is only
                        // dereferenced while a local sort is on.
                        if ((localSortEnabled) &&
                                (selectedSortColumnInfo.getInternalCode()
                                        .equals(column.columnInfo.getInternalCode())))
                        {
                            if (localSortType == TopListSortType.Descending)
                            {
                                localSortType = TopListSortType.Ascending;
                            }
                            else if (localSortType == TopListSortType.Ascending)
                            {
                                // Leaving Ascending clears the local sort entirely, so the next
                                // double-click on any column takes the else branch.
                                localSortType = TopListSortType.ServerSort;
                                localSortEnabled = false;
                            }
                            doSorting();
                        }
                        else
                        {
                            localSortEnabled = true;
                            selectedSortColumnInfo = column.columnInfo;
                            localSortType = TopListSortType.Descending;
                            doSorting();
                        }
                    }
                }

                else if (SwingUtilities.isRightMouseButton(e))
                {
                    // A double-click is handled above, so the right button only acts on clicks
                    // that are not double-clicks.
                    int column = topListWindow.columnAtPoint(e.getPoint());
                    TableColumn tableColumn =
                            topListWindow.getColumnModel().getColumn(column);
                    if (tableColumn instanceof RowDataTableColumn)
                    {
                        RowDataTableColumn rowDataTableColumn =
                                (RowDataTableColumn) tableColumn;
                        ColumnInfo columnInfo =
                                rowDataTableColumn.columnInfo;
                        makeColumnContextMenu(
                                columnInfo,
                                e.getComponent(),
                                e.getX(),
                                e.getY());
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
            }
        });

        // A double-click on a row passes that row's "symbol" value to the window master's
        // symbol-linking listeners; rows without a symbol, or a panel without a pair, do nothing.
        topListWindow.addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    // A double-click below the rows leaves no row selected.
                    if (topListWindow.getSelectedRow() < 0)
                    {
                        return;
                    }
                    // The selection is a view index; the model may be ordered differently under
                    // local sort, so it is converted before the row lookup.
                    int row = topListWindow.convertRowIndexToModel(topListWindow
                            .getSelectedRow());
                    RowData rowData = topListTableModel.getRow(row);
                    if (null != rowData)
                    {
                        String symbol =
                                rowData.getAsString("symbol", null);
                        if ((null != topListPair)
                                && (symbol != null))
                        {
                            topListPair.getWindowMaster()
                                    .fireSymbolLinkingListener(symbol);
                        }
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
            }
        });

        // Before the context menu appears, the row under the click is selected and the Graphical
        // Indicator item is enabled and checked for the column under it. Opened from the scroll
        // pane instead of the table, the item is disabled and unchecked and the symbol stays null.
        // The menu and the symbol are then passed to the window master's popup listeners.
        popupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                String symbol = null;
                if (popupMenu.getInvoker() instanceof javax.swing.JTable)
                {
                    javax.swing.JTable invoker =
                            (javax.swing.JTable) popupMenu.getInvoker();
                    // The click point is read from the table's client property under this key;
                    // both the row lookup and processGraphicMenuItem use it.
                    Point p =
                            (Point) invoker
                                    .getClientProperty("popupTriggerLocation");
                    int row = topListWindow.rowAtPoint(p);
                    RowData rowData = topListTableModel.getRow(row);
                    if (null != rowData)
                    {
                        // The row is selected only when the model returns data for it.
                        topListWindow.setRowSelectionInterval(row, row);
                    }
                    symbol = processGraphicMenuItem(p);
                }

                else
                {
                    graphicalIndicatorToolStripMenuItem.setEnabled(false);
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                }

                if (null != topListPair)
                {
                    topListPair
                            .getWindowMaster()
                            .firePopupListener(
                                    popupMenu,
                                    symbol);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });

        // Colors are loaded before any row can be rendered, since prepareRenderer asks this
        // chooser for every cell.
        gradientColorChooser = new GradientColorChooser();
        gradientColorChooser.loadColors();

        addPopupMenuItems();

        // The strategy loads asynchronously while the list starts, so status and strategy can
        // arrive in either order; onLoaded redraws the headers when the columns came first.
        setStrategy(config);
        setConfiguration(config);
    }
    
    /**
     * Rebuilds the header menu for one column with descending, ascending and server-sort items.
     * Descending or ascending is shown checked only when local sort is on in that direction and
     * this same ColumnInfo instance is the sort column; server sort is checked whenever local sort
     * is off. The three items report to actionPerformed.
     */
    private void makeColumnContextMenu(
            ColumnInfo columnInfo,
            Component component,
            int x,
            int y)
    {
        popupMenuHeader.removeAll();

        sortDescendingMenuItem =
                new TIContentJCheckBoxMenuItem(
                        columnInfo,
                        "Sort by " + columnInfo.getDescription()
                                + " Descending");
        sortDescendingMenuItem
                .setSelected((localSortEnabled) && (localSortType == TopListSortType.Descending) && (selectedSortColumnInfo == columnInfo));
        sortDescendingMenuItem.addActionListener(this);
        popupMenuHeader.add(sortDescendingMenuItem);

        sortAscendingMenuItem =
                new TIContentJCheckBoxMenuItem(
                        columnInfo,
                        "Sort by " + columnInfo.getDescription()
                                + " Ascending");
        sortAscendingMenuItem
                .setSelected((localSortEnabled) && (localSortType == TopListSortType.Ascending) && (selectedSortColumnInfo == columnInfo));
        sortAscendingMenuItem.addActionListener(this);
        popupMenuHeader.add(sortAscendingMenuItem);

        serverSortMenuItem = new JCheckBoxMenuItem("Use Server Sort");
        serverSortMenuItem.setSelected(!localSortEnabled);
        serverSortMenuItem.addActionListener(this);
        popupMenuHeader.add(serverSortMenuItem);

        popupMenuHeader.show(component, x, y);
    }

    /**
     * The footer uses BorderLayout, so the selector sits at its west edge.
     */
    public void addComponent(Selector selector)
    {
        pnlTopListFooter.add(selector, BorderLayout.WEST);
    }

    /**
     * Once the panel is in a hierarchy the root can be found; a root that is not a JFrame leaves
     * parentFrame null, and the dialogs opened here take parentFrame as owner.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        Component root = SwingUtilities.getRoot(this);
        parentFrame = (root instanceof JFrame) ? (JFrame) root : null;
    }

    /**
     * Calls abandon on any earlier loader, then starts loading the strategy for configString with
     * this panel as the callback, which ends in onLoaded.
     */
    private void setStrategy(String configString)
    {
        if (configWindowManager != null)
        {
            configWindowManager.abandon();
        }
        configWindowManager = new ConfigWindowManager();
        configWindowManager.loadFromServer(
                connectionMaster,
                ConfigWindowManager.ConfigurationType.TOP_LIST,
                this,
                configString);
    }

    /**
     * Called by the manager when loading finishes. The work moves to the event thread, and the
     * manager is abandoned once the strategy has been read. The strategy is read from the manager
     * that finished: by then setStrategy may have started a newer one (a restored window loads
     * twice), which has nothing loaded yet.
     */
    @Override
    public void onLoaded(final ConfigWindowManager configurationWindowManager)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Built from the manager that finished rather than the configWindowManager field,
                // as the comment above explains.
                topListStrategy =
                        new ConfigWindowManager.TopListStrategy(
                                configurationWindowManager
                                        .getCurrentSettings());
                configurationWindowManager.abandon();
                // The list may have come first, with the server sort's arrow of the old strategy.
                if (null != columns)
                {
                    // Redraws the pressed state and sort arrows, since the server sort arrow
                    // direction comes from this strategy.
                    fixCellHeaders();
                }
            }
        });
    }

    private void setTextFrozenColor(Color color)
    {
        textFrozenColor = color;
    }

    private Color getTextFrozenColor()
    {
        return textFrozenColor;
    }

    /**
     * Stops the running list; the panel's widgets are left as they are.
     */
    void dispose()
    {
        clearConfiguration();
    }

    /**
     * Stops and forgets the running list; a second call does nothing because the field is then
     * null.
     */
    private void clearConfiguration()
    {
        if (null != topListData)
        {
            topListData.stop();
            topListData = null;
        }
    }

    /**
     * The old list is stopped before a new one is requested, so only one list reports at a time.
     * Callbacks are set before start so no report is missed, and the old rows are removed right
     * away while the old columns stay until the new list's status installs its own.
     */
    public void setConfiguration(String config)
    {
        clearConfiguration();
        this.config = config;
        topListData =
                connectionMaster.getTopListManager()
                        .getTopList(config);
        topListData.setCallbacks(this);
        topListWindow.removeAllRows();
        topListData.start();
    }

    /**
     * Finds the model index of the column that sorts the table. A local sort code left by restore
     * is first resolved to a column by internal code, and if none matches, local sort falls back
     * to server sort. Table columns are then walked in view order for the local column or the
     * server sort field. With no match, local sort is switched off and view column 0 becomes the
     * sort column; an empty column model gives null. Example: a restored LOCALSORTCODE that the
     * new list lacks ends in server sort by the reported field.
     */
    private Integer getSortingColumnIndex()
    {
        if ((localSortEnabled) && (null == selectedSortColumnInfo))
        {
            // With several columns sharing the code, the last one wins, since the loop does not
            // stop at a match.
            for (ColumnInfo column : columns)
            {
                if (localSortColumn.equals(column.getInternalCode()))
                {
                    selectedSortColumnInfo = column;
                }
            }

            if (null == selectedSortColumnInfo)
            {
                localSortEnabled = false;
                localSortType = TopListSortType.ServerSort;
                localSortColumn = "";
            }
        }

        Enumeration<TableColumn> tableColumns =
                topListWindow.getRowDataTableColumnModel().getColumns();
        boolean found = false;
        // Each column in this model is cast to RowDataTableColumn; columns are only ever added
        // through addColumn with a ColumnInfo.
        while (tableColumns.hasMoreElements())
        {
            RowDataTableColumn tableColumn =
                    (RowDataTableColumn) (tableColumns.nextElement());

            if (localSortEnabled &&
                    (selectedSortColumnInfo.getInternalCode()
                            .equals(tableColumn.columnInfo.getInternalCode())))
            {
                found = true;
                return tableColumn.getModelIndex();
            }
            else if (!localSortEnabled &&
                    (serverSortField.equals(tableColumn.columnInfo
                            .getInternalCode())))
            {
                found = true;
                return tableColumn.getModelIndex();
            }
        }

        if (!found)
        {
            if (localSortEnabled)
            {
                localSortEnabled = false;
                localSortType = TopListSortType.ServerSort;
                localSortColumn = "";
            }

            // The fallback to column 0 also records it as selectedSortColumnInfo, so the headers
            // show it as the chosen column the next time local sort is turned on without picking
            // one.
            if (topListWindow.getRowDataTableColumnModel().getColumnCount() != 0)
            {
                TableColumn tableColumn =
                        topListWindow.getRowDataTableColumnModel()
                                .getColumn(0);
                RowDataTableColumn rowDataTableColumn =
                        (RowDataTableColumn) tableColumn;
                selectedSortColumnInfo =
                        rowDataTableColumn.columnInfo;
                topListWindow.setSortingColumnIndex(0);
                return 0;
            }
        }
        return null;
    }

    /**
     * The first getSortingColumnIndex call is made for its side effects: it resolves the restored
     * column or falls back to server sort before the direction is chosen. The table sorts only
     * while local sort is on; otherwise its own sorting is disabled and rows stay in arrival
     * order. Headers are redrawn last so they show the final state.
     */
    private void doSorting()
    {
        getSortingColumnIndex();

        if (localSortEnabled && localSortType == TopListSortType.Ascending)
        {
            topListWindow.setSortType(RowDataTable.SortType.Ascending);
            topListWindow.setSortingEnabled(true);
        }
        else if (localSortEnabled && localSortType == TopListSortType.Descending)
        {
            topListWindow.setSortType(RowDataTable.SortType.Descending);
            topListWindow.setSortingEnabled(true);
        }
        else
        {
            topListWindow.setSortingEnabled(false);
        }
        // Use Server Sort only clears localSortEnabled, so localSortType keeps its old value and
        // this branch still sets the sorting column index while sorting is disabled; only the
        // double-click cycle and restore set ServerSort.
        if (localSortType != TopListSortType.ServerSort)
        {
            topListWindow.setSortingColumnIndex(getSortingColumnIndex());
        }
        topListWindow.applySortAndFilter();
        fixCellHeaders();
    }

    String getConfig()
    {
        return config;
    }

    /**
     * Builds the context menu once: configure, collaborate, a History folder, a Display folder, a
     * Save folder and the shared connection item. Every item except the connection item reports to
     * actionPerformed. The menu is attached to both the table and the scroll pane, which is why
     * the popup listener handles an invoker that is not a table.
     */
    private void addPopupMenuItems()
    {
        configureToolStripMenuItem = new JMenuItem("Configure...");
        configureToolStripMenuItem.addActionListener(this);
        popupMenu.add(configureToolStripMenuItem);

        collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
        collaborateToolStripMenuItem.addActionListener(this);
        popupMenu.add(collaborateToolStripMenuItem);

        final JMenu HistoryMenuFolder = new JMenu("History");

        timeFrameToolStripMenuItem = new JMenuItem("Time Frame");
        timeFrameToolStripMenuItem.addActionListener(this);

        realTimeToolStripMenuItem = new JCheckBoxMenuItem("Real Time");
        // Real Time starts checked, matching the combo's initial index 0 in getHistoryCombobox.
        realTimeToolStripMenuItem.setSelected(true);
        realTimeToolStripMenuItem.addActionListener(this);

        HistoryMenuFolder.add(realTimeToolStripMenuItem);
        HistoryMenuFolder.add(timeFrameToolStripMenuItem);

        popupMenu.add(HistoryMenuFolder);

        popupMenu.addSeparator();

        final JMenu displayMenuFolder = new JMenu("Display");

        selectColorsToolStripMenuItem = new JMenuItem("Select Colors...");
        selectColorsToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(selectColorsToolStripMenuItem);

        textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
        textHeadersToolStripMenuItem.setSelected(textHeaders);
        textHeadersToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(textHeadersToolStripMenuItem);

        graphicalIndicatorToolStripMenuItem =
                new JCheckBoxMenuItem("Graphical Indicator");
        graphicalIndicatorToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(graphicalIndicatorToolStripMenuItem);

        freezeToolStripMenuItem = new JCheckBoxMenuItem("Freeze", false);
        freezeToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(freezeToolStripMenuItem);
        
        settingsToolStripMenuItem = new JMenuItem("Options...");
        settingsToolStripMenuItem.addActionListener(this);
        displayMenuFolder.add(settingsToolStripMenuItem);

        popupMenu.add(displayMenuFolder);

        popupMenu.addSeparator();

        saveMenu = new JMenu("Save...");
        saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
        saveToCloudToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveToCloudToolStripMenuItem);

        saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
        saveContentsToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveContentsToolStripMenuItem);

        popupMenu.add(saveMenu);

        popupMenu.add(AutoFactory.getConnectionMenuItem());

        topListWindow.setComponentPopupMenu(popupMenu);
        scrollPane.setComponentPopupMenu(popupMenu);
    }

    /**
     * Returns the symbol of the row under the point and sets the Graphical Indicator item for the
     * column under it. Off every row it returns an empty string and leaves the item as the
     * previous menu left it; a row without data gives null. The item is enabled only for columns
     * whose graphics value is "%R" or "RBCone", and is checked when that column does not prefer
     * text. Example: a click on an "RBCone" column that prefers text gives the item enabled and
     * unchecked.
     */
    private String processGraphicMenuItem(Point p)
    {
        // column the context menu was opened on
        int column = topListWindow.columnAtPoint(p);

        if (topListWindow.rowAtPoint(p) < 0)
        {
            return "";
        }

        int row =
                topListWindow.convertRowIndexToModel(topListWindow
                        .rowAtPoint(p));
        RowData rowData = topListTableModel.getRow(row);
        String symbol;
        if (null == rowData)
        {
            symbol = null;
        }
        else
        {
            symbol = rowData.getAsString("symbol", null);
        }
        // A point beside the columns still yields the row's symbol but leaves the item untouched.
        if (column < 0)
        {
            return symbol;
        }
        TableColumn tableColumn =
                topListWindow.getColumnModel().getColumn(column);
        if (tableColumn instanceof RowDataTableColumn)
        {
            RowDataTableColumn rowDataTableColumn =
                    (RowDataTableColumn) tableColumn;
            ColumnInfo columnInfo =
                    rowDataTableColumn.columnInfo;

            if (columnInfo.getGraphics().equals("%R") ||
                    columnInfo.getGraphics().equals("RBCone"))
            {
                graphicalIndicatorToolStripMenuItem.setEnabled(true);
                if (rowDataTableColumn.getPreferText())
                {
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                }
                else
                {
                    graphicalIndicatorToolStripMenuItem.setSelected(true);
                }
            }
            else
            {
                graphicalIndicatorToolStripMenuItem.setEnabled(false);
                graphicalIndicatorToolStripMenuItem.setSelected(false);
            }
        }
        return symbol;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        // Lays out the table inside a scroll pane in the center, with a footer panel below it
        // whose BorderLayout lets addComponent place a selector at its west edge. The table gets a
        // four-by-four model of empty cells with placeholder titles here.
        scrollPane = new javax.swing.JScrollPane();
        topListWindow = new RowDataTable();
        pnlTopListFooter = new javax.swing.JPanel();

        setLayout(new java.awt.BorderLayout());

        topListWindow
                .setModel(new javax.swing.table.DefaultTableModel(
                        new Object[][]
                        {
                                {
                                        null,
                                        null,
                                        null,
                                        null
                                },
                                {
                                        null,
                                        null,
                                        null,
                                        null
                                },
                                {
                                        null,
                                        null,
                                        null,
                                        null
                                },
                                {
                                        null,
                                        null,
                                        null,
                                        null
                                }
                        }, new String []
                        {
                                "Title 1",
                                "Title 2",
                                "Title 3",
                                "Title 4"
                        }));
        scrollPane.setViewportView(topListWindow);

        add(scrollPane, java.awt.BorderLayout.CENTER);

        pnlTopListFooter.setLayout(new java.awt.BorderLayout());

        add(pnlTopListFooter, java.awt.BorderLayout.PAGE_END);
    }

    /**
     * Dispatches on the identity of the menu item that fired, covering both the context menu items
     * and the most recent header menu items. Items are compared to fields, so a header item from
     * an older menu no longer matches.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() instanceof JMenuItem)
        {
            JMenuItem menuItem = (JMenuItem) e.getSource();
            if (menuItem == configureToolStripMenuItem)
            {
                openConfigWindow();
            }

            else if (menuItem == collaborateToolStripMenuItem)
            {
                CollaborateForm collaborateForm =
                        new CollaborateForm(parentFrame, true);
                collaborateForm.setConfig(config);
                collaborateForm.setLocationRelativeTo(this);
                collaborateForm.setVisible(true);

                int returnStatus = collaborateForm.getReturnStatus();

                // A return status of 1 switches the panel to the config from the form: the combo
                // and the Real Time item show real time, then a new list and a new strategy are
                // started for it.
                if (returnStatus == 1)
                {
                    JComboBox box = (JComboBox) cBoxes.get(0);
                    usingContextMenuRealTime = true;
                    realTimeToolStripMenuItem.setSelected(true);
                    box.setSelectedIndex(0);
                    setConfiguration(collaborateForm.getConfig());
                    setStrategy(collaborateForm.getConfig());
                }
            }

            else if (menuItem == realTimeToolStripMenuItem)
            {
                // Clicking the checked item would uncheck it, so it is checked again; this item
                // only ever switches back to real time.
                realTimeToolStripMenuItem.setSelected(true);

                // History and outside-hours are cleared in the strategy and a config is rebuilt
                // from it, so the restarted list keeps every other setting of the current
                // strategy.
                topListStrategy.setHistory(false);
                topListStrategy.setOutsideMarketHours(false);

                JComboBox box = (JComboBox) cBoxes.get(0);
                usingContextMenuRealTime = true;
                box.setSelectedIndex(0);

                String newConfig =
                        topListStrategy.makeConfigString();
                setConfiguration(newConfig);
            }

            else if (menuItem == timeFrameToolStripMenuItem)
            {
                // The dialog receives the current strategy and whether real time is checked. Its
                // result is applied when its window closes: on OK the list restarts from the
                // returned strategy, and the combo shows index 1 when history or outside hours was
                // chosen, otherwise index 0 together with the Real Time item.
                final TopListHistory tHistory =
                        new TopListHistory(
                                parentFrame,
                                true,
                                topListStrategy,
                                realTimeToolStripMenuItem.isSelected());
                tHistory.setLocationRelativeTo(this);
                tHistory.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        if (tHistory.getDialogResultOK())
                        {
                            topListStrategy =
                                    tHistory.getTopListStrategy();

                            String newConfig =
                                    topListStrategy.makeConfigString();
                            setConfiguration(newConfig);

                            JComboBox box = (JComboBox) cBoxes.get(0);

                            if (!tHistory.isHistoryChecked() &&
                                    !tHistory.isOutsideHoursChecked())
                            {
                                usingContextMenuRealTime = true;
                                realTimeToolStripMenuItem.setSelected(true);
                                box.setSelectedIndex(0);
                            }
                            else
                            {
                                realTimeToolStripMenuItem.setSelected(false);
                                usingContextMenuHistory = true;
                                box.setSelectedIndex(1);
                            }
                        }
                        tHistory.dispose();
                    }
                });
                tHistory.setVisible(true);
            }

            else if (menuItem == settingsToolStripMenuItem)
            {
                // Opens the options dialog on this table; the dialog works on topListWindow
                // directly, so its changes do not pass back through this panel.
                WindowSettings settings =
                        new WindowSettings(
                                parentFrame,
                                true,
                                topListWindow,
                                false,
                                null,
                                ConfigWindowManager.ConfigurationType.TOP_LIST);
                settings.setLocationRelativeTo(this);
                settings.setVisible(true);
            }

            else if (menuItem == freezeToolStripMenuItem)
            {
                // Freezing saves the column layout, stops the list so rows stop changing, marks
                // the column model frozen and colors the header. Configure and collaborate are
                // disabled while frozen, since both would start a new list.
                if (freezeToolStripMenuItem.isSelected())
                {
                    saveListState();
                    topListData.stop();
                    TableModel t =
                            topListWindow.getModel();
                    RowDataTableModel model = (RowDataTableModel) t;
                    model.getColumnModel().setIsFrozen(true);
                    fixCellHeaders();

                    topListWindow.getTableHeader().setForeground(
                            textFrozenColor);
                    configureToolStripMenuItem.setEnabled(false);
                    collaborateToolStripMenuItem.setEnabled(false);
                }
                else
                {
                    // setConfiguration below stops topListData, which is the list started while
                    // frozen, if any; stopping the list already stopped when freezing does nothing.
                    saveListState();
                    // Unfreezing restarts the list from the unchanged config, which clears the
                    // rows until new data arrives; refreshColumns then rebuilds the columns and
                    // reapplies the layout saved just above.
                    TableModel t =
                            topListWindow.getModel();
                    RowDataTableModel model = (RowDataTableModel) t;
                    model.getColumnModel().setIsFrozen(false);
                    setConfiguration(config);
                    refreshColumns();
                    fixCellHeaders();

                    topListWindow.getTableHeader().setForeground(
                            lafForeGroundColor);
                    configureToolStripMenuItem.setEnabled(true);
                    collaborateToolStripMenuItem.setEnabled(true);
                }
                logger.debug("freezeToolStripMenuItem selected");
            }

            else if (menuItem == textHeadersToolStripMenuItem)
            {
                // Toggles text headers, resets the header height to 20 pixels at its current width
                // and rebuilds the columns, which forces text headers on or restores each column's
                // own flag.
                textHeaders = !textHeaders;
                textHeadersToolStripMenuItem.setSelected(textHeaders);

                topListWindow.getTableHeader().setSize(topListWindow
                        .getTableHeader().getWidth(), 20);

                refreshColumns();
                // Before the first status there are no columns to press or sort by.
                if (null != columns)
                {
                    fixCellHeaders();
                    doSorting();
                }
                topListWindow.getTableHeader().repaint();
            }

            else if (menuItem == graphicalIndicatorToolStripMenuItem)
            {
                // The popup's invoker is cast to a table here; the item is enabled only from the
                // table branch of the popup listener, which is how this branch is reached.
                popupMenu.getInvoker();
                javax.swing.JTable invoker2 =
                        (javax.swing.JTable) popupMenu.getInvoker();
                Point p =
                        (Point) invoker2
                                .getClientProperty("popupTriggerLocation");
                int column = topListWindow.columnAtPoint(p);
                if (column < 0)
                {
                    return;
                }

                TableColumn tableColumn =
                        topListWindow.getColumnModel().getColumn(column);
                RowDataTableColumn rowDataTableColumn =
                        (RowDataTableColumn) tableColumn;
                // Checking the item means showing graphics, so prefer-text is set to the inverse
                // of the check state; the table is invalidated and repainted to redraw that
                // column.
                rowDataTableColumn
                        .setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());
                topListWindow.invalidate();
                topListWindow.repaint();

                // The column's value is kept in isGraphicalMode, which refreshColumns applies to
                // every column it rebuilds.
                isGraphicalMode = rowDataTableColumn.getPreferText();
            }

            else if (menuItem == selectColorsToolStripMenuItem)
            {
                // Without a running list there are no columns to offer, so the color dialog is not
                // opened.
                if (topListData != null)
                {
                    final TopListColorChooser chooser =
                            new TopListColorChooser(
                                    parentFrame,
                                    true,
                                    connectionMaster,
                                    config,
                                    topListTableModel);
                    chooser.setLocationRelativeTo(this);
                    // The dialog gets the current chooser and the list's columns; on OK the panel
                    // takes the chooser the dialog returns, so new colors apply from the next
                    // repaint.
                    chooser.gradientColorChooser = gradientColorChooser;

                    chooser.columns =
                            topListData.getTopListInfo().getColumns();
                    chooser.addWindowListener(new WindowAdapter()
                    {
                        @Override
                        public void windowClosing(WindowEvent e)
                        {
                            if (chooser.getDialogResultOK())
                            {
                                gradientColorChooser = chooser
                                        .getGradientColorChooser();
                            }
                            chooser.dispose();
                        }
                    });
                    chooser.setVisible(true);
                }
            }

            else if (menuItem == saveContentsToolStripMenuItem)
            {
                // The name chosen last time is suggested again; the first time the suggestion is
                // built from the list's short window name.
                String suggestedFilename = fileNameSavedContents;
                if (null == suggestedFilename)
                {
                    suggestedFilename =
                            "Top List Contents - " + getShortWindowName();
                }
                fileNameSavedContents =
                        SaveGridContent
                                .createDialog(
                                        suggestedFilename,
                                        topListWindow,
                                        this);
            }
            else if (menuItem == saveToCloudToolStripMenuItem)
            {
                SaveToCloud saveToCloud =
                        new SaveToCloud(parentFrame, true, topListPair, getShortWindowName());
                saveToCloud.setLocationRelativeTo(this);
                saveToCloud.setVisible(true);
            }
            else if (menuItem == sortDescendingMenuItem)
            {
                // Both header menu sort items set the chosen column and direction and turn local
                // sort on, as a double-click would.
                localSortEnabled = true;
                selectedSortColumnInfo =
                        sortDescendingMenuItem.getColumnInfo();
                localSortType = TopListSortType.Descending;
                doSorting();
            }

            else if (menuItem == sortAscendingMenuItem)
            {
                localSortEnabled = true;
                selectedSortColumnInfo =
                        sortAscendingMenuItem.getColumnInfo();
                localSortType = TopListSortType.Ascending;
                doSorting();
            }
            else if (menuItem == serverSortMenuItem)
            {
                // Only clears local sort; the direction and column are kept, so a later
                // double-click on that column resumes the cycle from its stored direction.
                localSortEnabled = false;
                doSorting();
            }
        }
    }

    /**
     * Strips the exact substrings "hist=1&" and "omh=1&" from the config, restarts the list and
     * strategy with the result and shows real time in the combo and the menu. Example:
     * "a=1&hist=1&omh=1&b=2" becomes "a=1&b=2"; a trailing "hist=1" with no ampersand after it is
     * left in place.
     */
    public void resetComboAndContextFromOutside()
    {
        String currentConfig = config;
        String firstConfig = currentConfig.replace("hist=1&", "");
        String finalConfig = firstConfig.replace("omh=1&", "");

        setConfiguration(finalConfig);
        setStrategy(finalConfig);

        JComboBox box = (JComboBox) cBoxes.get(0);
        usingContextMenuRealTime = true;
        realTimeToolStripMenuItem.setSelected(true);
        box.setSelectedIndex(0);
    }

    /**
     * Example: "Top List: A/B" becomes "Top_List__A_B", each space, colon and slash turning into
     * one underscore.
     */
    private String quoteFilename(String fileName)
    {
        String regex = "[^-_.A-Za-z0-9]";
        /*
         * Matches every character that is not a hyphen, underscore,
         * period, letter or digit.
         */

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileName);

        /*
         * Replacement string.
         */
        String replacement = "_";

        /*
         * Create String with regex chars replaced with replacement.
         */
        String quoted = matcher.replaceAll(replacement);
        return quoted;
    }

    /**
     * Colors one cell component. The gradient chooser picks colors from the row's data, with the
     * table's own colors when it returns no pair. A selected row then takes the environment's
     * selected-row colors, and otherwise a recent row takes the recent-row colors, so selection
     * wins over recency and both win over the gradient.
     */
    @Override
    public Component prepareRenderer(
            TableCellRenderer renderer,
            Component component,
            int row,
            int column)
    {
        int rowIndex = -2;

        try
        {
            // The renderer receives a view row; the model row is needed to read the row's data.
            rowIndex =
                    topListWindow
                            .convertRowIndexToModel(row);
            if (rowIndex == -2)
            {
                return null;
            }
            RowData data = topListTableModel.getRow(rowIndex);

            boolean rowIsSelected = topListWindow.isRowSelected(row);

            final GradientColorChooser.ColorPair colorPair =
                    gradientColorChooser.GetColors(data);

            if (null != colorPair)
            {
                component.setBackground(colorPair.background);
                component.setForeground(colorPair.foreground);
            }
            else
            {
                component.setBackground(topListWindow
                        .getBackground());
                component.setForeground(topListWindow
                        .getForeground());
            }

            // selected and recent rows override the gradient colors
            if (rowIsSelected)
            {
                component
                        .setForeground(Environment.getInstance()
                                .getSelectedRowForegroundColor());
                component
                        .setBackground(Environment.getInstance()
                                .getSelectedRowBackgroundColor());
            }
            else if (data.isRecent())
            {
                component
                        .setForeground(Environment.getInstance()
                                .getRecentRowForegroundColor());
                component
                        .setBackground(Environment.getInstance()
                                .getRecentRowBackgroundColor());
            }
        }
        catch (GradientInfo.EmptyException ex)
        {
            // When the gradient data is empty the component is returned with whatever colors were
            // set before the exception.
            logger.warn("no color data", ex);
        }
        return component;
    }

    /**
     * Rows arrive off the event thread and are applied on it. An empty batch is ignored, so the
     * table keeps showing the previous rows; any other batch replaces all rows, and the window
     * name shows the batch's time range.
     */
    @Override
    public void onTopListData(
            final List<RowData> rows,
            final Date start,
            final Date end,
            ITopList sender)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (rows.isEmpty())
                {
                    return;
                }
                topListWindow.removeAllRows();
                topListWindow.addRows(rows);
                updateWindowName(start, end);
            }

        });
    }

    @Override
    public void onTopListStatus(final ITopList sender)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // A list already replaced (a restored window first starts an empty one) may still
                // report; its columns would take the place of the restored widths.
                if (sender != topListData)
                {
                    return;
                }
                // Columns are installed before sorting, because getSortingColumnIndex walks the
                // table's columns, and the server sort field is stored before doSorting so the
                // fallback and arrows use the new field.
                installNewColumns(sender.getTopListInfo().getColumns());
                serverSortField = sender.getTopListInfo().getServerSort();
                updateWindowName(null, null);
                doSorting();
            }
        });
    }

    /**
     * Full name last built by updateWindowName, including any time range and date.
     */
    private String windowName = "";

    String getWindowName()
    {
        return windowName;
    }

    private static String formatTime(final Date time)
    {
        return Environment.getInstance().
                getFormattedDateTime(time, "h:mm:ss");
    }

    /**
     * Builds the window name from the short name and an optional time range. Example with both
     * times: "Name:  9:30:00 - 10:15:00"; with only a start: "Name:  9:30:00". The end time, or
     * the start when there is no end, adds month/day/year when it falls before today's midnight in
     * the preferred time zone. The result goes to the window master, except that a pair currently
     * named "Top List Wizard" keeps that name.
     */
    private void updateWindowName(
            final Date start,
            final Date end)
    {
        final String shortName = getShortWindowName();
        final StringBuilder result = new StringBuilder(shortName);
        if ((null != start) || (null != end))
        {
            result.append(":  ");
            if (null != start)
            {
                result.append(formatTime(start));
            }
            if ((null != start) && (null != end))
            {
                result.append(" - ");
            }
            if (null != end)
            {
                result.append(formatTime(end));
            }

            final Date date = (null == end ? start : end);
            final Calendar midnight = Environment.getInstance().
                    getCalendarInPreferredTimeZone();
            // Only hours, minutes and seconds are cleared, so midnight here keeps the current
            // milliseconds.
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            if (date.compareTo(midnight.getTime()) < 0)
            {
                final Calendar toFormat = Environment.getInstance().
                        getCalendarInPreferredTimeZone();
                toFormat.setTime(date);
                // Calendar.MONTH is zero-based
                result.append(
                        String.format(
                                "  %d/%d/%d",
                                toFormat.get(Calendar.MONTH) + 1,
                                toFormat.get(Calendar.DAY_OF_MONTH),
                                toFormat.get(Calendar.YEAR)));
            }
        }
        windowName = result.toString();
        if (null != topListPair)
        {
            String test = topListPair.getWindowMaster().getCurrentPanelPairName();
            if(test.equals("Top List Wizard")) {
                topListPair.getWindowMaster().setWindowName(test);
            } else {
                topListPair.getWindowMaster().setWindowName(windowName,shortName);
            }
        }
    }

    /**
     * Returns the list's own window name, or an empty string when there is no list, no info yet or
     * no name.
     */
    private String getShortWindowName()
    {
        String result = "";
        if (null != topListData)
        {
            final ITopList.TopListInfo info = topListData.getTopListInfo();
            if (null != info)
            {
                result = info.getWindowName();
            }
        }
        if (null == result)
        {
            result = "";
        }
        return result;
    }


    /**
     * Creates a new combo on each call and appends it to cBoxes; the menu actions only drive the
     * first one. Picking Real Time (index 0) clears history and outside-hours in the strategy and
     * restarts the list. Picking Time Frame (index 1) opens the history dialog; on OK the combo
     * settles on 1 when history or outside hours was chosen, otherwise on 0, and on cancel it goes
     * back to whichever the Real Time item shows.
     */
    public JComboBox getHistoryCombobox()
    {
        final JComboBox historyCombo = new JComboBox();
        historyCombo.setPreferredSize(new Dimension(
                COMBO_WIDTH,
                COMBO_HEIGHT));
        historyCombo.addItem("Real Time");
        historyCombo.addItem("Time Frame");
        historyCombo.setSelectedIndex(0);
        historyCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A flag set by a menu action means this event came from code, not from the user,
                // so it is consumed and ignored.
                if (usingContextMenuHistory)
                {
                    usingContextMenuHistory = false;
                    return;
                }
                else if (usingContextMenuRealTime)
                {
                    usingContextMenuRealTime = false;
                    return;
                }
                else if (historyCombo.getSelectedIndex() == 0)
                {
                    realTimeToolStripMenuItem.setSelected(true);
                    topListStrategy.setHistory(false);
                    topListStrategy.setOutsideMarketHours(false);
                    historyCombo.setSelectedIndex(0);
                    String newConfig =
                            topListStrategy.makeConfigString();
                    setConfiguration(newConfig);
                }
                // This check is a separate if, so after the Real Time branch it is tested again
                // against the current index.
                if (historyCombo.getSelectedIndex() == 1)
                {
                    final TopListHistory tHistory =
                            new TopListHistory(
                                    parentFrame,
                                    true,
                                    topListStrategy,
                                    realTimeToolStripMenuItem.isSelected());
                    tHistory.setLocationRelativeTo(TopListPanel.this);
                    tHistory.addWindowListener(new WindowAdapter()
                    {
                        @Override
                        public void windowClosing(WindowEvent e)
                        {
                            if (tHistory.getDialogResultOK())
                            {
                                topListStrategy =
                                        tHistory.getTopListStrategy();

                                String newConfig =
                                        topListStrategy.makeConfigString();
                                setConfiguration(newConfig);

                                if (tHistory.isHistoryChecked() ||
                                        tHistory.isOutsideHoursChecked())
                                {
                                    historyCombo.setSelectedIndex(1);
                                    realTimeToolStripMenuItem.setSelected(false);
                                }
                                else
                                {
                                    realTimeToolStripMenuItem.setSelected(true);
                                    historyCombo.setSelectedIndex(0);
                                }
                            }
                            else
                            {
                                if (realTimeToolStripMenuItem.isSelected())
                                {
                                    historyCombo.setSelectedIndex(0);
                                }
                                else
                                {
                                    historyCombo.setSelectedIndex(1);
                                }
                            }
                            tHistory.dispose();
                        }
                    });
                    tHistory.setVisible(true);
                }
            }
        });
        cBoxes.add(historyCombo);
        return historyCombo;
    }

    /**
     * Rebuilds every column from columns, keeping the layout: the current state is saved first,
     * all columns are removed and re-added, and the saved state is reapplied. With text headers
     * on, each column's own flag is remembered once and then forced on; with them off, a
     * remembered flag is put back. Example: a column whose flag was false is stored as false and
     * shown as text, and turning text headers off sets it back to false.
     */
    private void refreshColumns()
    {
        if (null != columns)
        {
            logger.debug("In refresh columns and columns aren't null");
            try
            {
                saveListState();

                topListWindow.removeAllColumns();

                for (ColumnInfo column : columns)
                {
                    if (textHeaders)
                    {
                        if (!originallyIcon.containsKey(column))
                        {
                            originallyIcon.put(column, column.getTextHeader());
                        }
                        column.setTextHeader(true);
                    }
                    else
                    {
                        if (originallyIcon.containsKey(column))
                        {
                            column.setTextHeader(originallyIcon.get(column));
                        }
                    }
                    RowDataTableColumnModel cModel =
                            (RowDataTableColumnModel) topListWindow
                                    .getColumnModel();
                    topListWindow.addColumn(column);

                    // The chooser is given all columns added so far after each add, so after the
                    // loop it has the full set.
                    gradientColorChooser.setColumnInfo(cModel.getAllColumns());

                    RowDataTableColumn tc = cModel.getTableColumn(column);
                    tc.setPreferText(isGraphicalMode);
                }
                applyListState();
            }
            catch (Exception e)
            {
                // An exception stops the rebuild where it happened and is only logged, which can
                // leave the table with some of the columns.
                logger.warn("Got exception in refreshColumns: ", e);
            }
        }
        else
        {
            logger.warn("In refresh columns and columns are null");
        }
    }

    /**
     * Sets the pressed state and sort indicator of every column header. A column is pressed when
     * it is the local sort column by identity, or, with local sort off, when its internal code
     * equals the server sort field. Without a running list or its info nothing changes.
     */
    private void fixCellHeaders()
    {
        if (null == topListData)
        {
            return;
        }
        if (null == topListData.getTopListInfo())
        {
            return;
        }
        
        for (ColumnInfo columnInfo : columns)
        {
            updatePressState(
                    columnInfo,
                    (localSortEnabled && (selectedSortColumnInfo == columnInfo)) ||
                            ((!localSortEnabled) && (serverSortField.equals(columnInfo.getInternalCode())))
            );
        }
        // Without a row sorter nothing else repaints the header, as after Use Server Sort.
        topListWindow.getTableHeader().repaint();
    }

    /**
     * A header renderer may support being pressed, showing a sort arrow, both or neither. Under
     * server sort the field's column shows the arrow in the strategy's biggest-on-top direction;
     * before the strategy has loaded the direction is left as it was, and onLoaded redraws it
     * later. Every other column shows the arrow only as the local sort column, pointing down for
     * Descending.
     */
    private void updatePressState(
            ColumnInfo columnInfo,
            boolean needsToBePressed)
    {
        final RowDataTableColumn tableColumn =
                ((RowDataTableColumnModel) topListWindow
                        .getColumnModel()).getTableColumn(columnInfo);
        if (null != tableColumn)
        {
            final TableCellRenderer headerCellRenderer =
                    tableColumn.getHeaderRenderer();
            if (headerCellRenderer instanceof Depressible)
            {
                final Depressible header =
                        (Depressible) headerCellRenderer;
                header.setIsPressed(needsToBePressed);
            }
            if (headerCellRenderer instanceof ISortIndicator)
            {
                final ISortIndicator sortIndicator =
                        (ISortIndicator) headerCellRenderer;
                if ((!localSortEnabled) && (serverSortField.equals(columnInfo.getInternalCode())))
                {
                    sortIndicator.setIsSorting(true);
                    if (topListStrategy != null)
                    {
                        sortIndicator.setSortDescending(topListStrategy.getBiggestOnTop());
                    }
                }
                else
                {
                    sortIndicator.setIsSorting(localSortEnabled && (selectedSortColumnInfo == columnInfo));
                    sortIndicator.setSortDescending(localSortType == TopListSortType.Descending);                    
                }
            }
        }
    }

    /**
     * Rebuilds the grid only when the reported columns differ from the installed ones, or when the
     * configure dialog flagged a strategy change; an identical report leaves widths and order
     * untouched.
     */
    private void installNewColumns(List<ColumnInfo> newColumns)
    {
        if (ColumnInfo.equal(columns, newColumns) && !changingStrategy)
        {
            logger.info("Columns were the same");
        }
        else
        {
            logger.info("Columns were different or user changing strategy - refreshing columns now");
            changingStrategy = false;
            // set columns to newState
            columns = newColumns;
            // Refresh grid with new columns
            refreshColumns();
        }
    }

    /**
     * Scans the saved states in ascending key order and returns the first with the given internal
     * code, or null when none has it.
     */
    private RowDataTableColumnState getColumnStateFromInternalCode(String internalCode)
    {

        Set st = columnStates.keySet();
        Iterator itr = st.iterator();

        while (itr.hasNext())
        {
            Integer id = (Integer) itr.next();

            RowDataTableColumnState columnState = columnStates.get(id);
            if (internalCode.equals(columnState.getInternalCode()))
            {
                return columnState;
            }
        }

        return null;
    }

    /**
     * Two passes. The first gives each column its saved width and, for "%R" or "RBCone" columns
     * only, its saved text preference. The second moves the columns with a saved state into
     * positions 0, 1, 2 in ascending key order, so gaps in the keys collapse and columns without a
     * state end up after them. Example: states {0: C, 3: A} on a table A, B, C give C, A, B.
     */
    private void applyListState()
    {
        Enumeration<TableColumn> tableColumns = topListWindow
                .getRowDataTableColumnModel().getColumns();
        HashMap<String, RowDataTableColumn> columnsByInternalCode = new HashMap<>();
        while (tableColumns.hasMoreElements())
        {
            RowDataTableColumn tableColumn = (RowDataTableColumn) (tableColumns
                    .nextElement());
            String internalCode =
                    tableColumn.columnInfo.getInternalCode();
            columnsByInternalCode.put(internalCode, tableColumn);
            String graphics =
                    tableColumn.columnInfo.getGraphics();
            RowDataTableColumnState columnState =
                    getColumnStateFromInternalCode(internalCode);
            if (null != columnState)
            {
                tableColumn.setWidth(columnState.getWidth());
                tableColumn.setPreferredWidth(columnState.getWidth());
                if (graphics.equals("%R") || graphics.equals("RBCone"))
                {
                    // only set if graphic
                    tableColumn.setPreferText(columnState.isPreferText());
                }
            }
        }

        Set st = columnStates.keySet();
        Iterator itr = st.iterator();
        int orderIndex = 0;

        while (itr.hasNext())
        {
            Integer orderId = (Integer) itr.next();
            RowDataTableColumnState columnState = columnStates.get(orderId);
            RowDataTableColumn tableColumn = columnsByInternalCode
                    .get(columnState.getInternalCode());
            if (null != tableColumn)
            {
                // The view position is looked up again for each move, since every earlier move
                // shifts the columns in between.
                int viewIndex =
                        topListWindow.convertColumnIndexToView(tableColumn
                                .getModelIndex());
                logger.debug("Moving column " + columnState.getInternalCode() + " ("
                        + viewIndex + ", " + tableColumn.getModelIndex()
                        + ") to position " + orderIndex);
                topListWindow.getColumnModel().moveColumn(viewIndex,
                        orderIndex);
                orderIndex++;
            }
        }

    }

    /**
     * Keeps the previous states when the table has no columns, so an empty table, as before the
     * first status, does not erase states loaded by restore.
     */
    private void saveListState()
    {
        TreeMap<Integer, RowDataTableColumnState> currentColumnStates =
                topListWindow.getColumnStatesInViewOrder();
        if (!currentColumnStates.isEmpty())
        {
            columnStates = currentColumnStates;
        }
    }

    /**
     * Writes the config, colors, text-header flag, sort settings, header and cell fonts, and
     * per-column order and state. LOCALSORTCODE is written only while local sort is on and a
     * column is known, while LOCALSORTTYPE is always written. The column elements come from the
     * table's current columns in view order, so the ORDER children read back by restore list codes
     * in display order.
     */
    @Override
    public void SaveLayout(org.w3c.dom.Element description)
    {
        description.setAttribute("CONFIG", config);
        org.w3c.dom.Element colors =
                XmlHelper.newElement(description, "COLORS");
        gradientColorChooser.save(colors);

        XmlHelper.setAttribute(description, "TEXTHEADERS", textHeaders);
        XmlHelper.setAttribute(description, "LOCALSORTENABLED", localSortEnabled);
        if ((localSortEnabled) && (selectedSortColumnInfo != null))
        {
        XmlHelper.setAttribute(description, "LOCALSORTCODE", selectedSortColumnInfo.getInternalCode());
        }

        XmlHelper.setAttribute(description, "LOCALSORTTYPE", localSortType.toString());
        
        Font cellFont = topListWindow.getFont();
        Font hdrFont = topListWindow.getTableHeader().getFont();
        Element headerFont = XmlHelper.newElement(description, "HEADER_FONT");
        XmlHelper.setAttribute(headerFont, "HEADER", hdrFont);
        Element clFont = XmlHelper.newElement(description, "CELL_FONT");
        XmlHelper.setAttribute(clFont, "CELL", cellFont);        

        saveListState();

        org.w3c.dom.Element columnsNode = XmlHelper.newElement(description, "COLUMNS");
        org.w3c.dom.Element ordersElement = XmlHelper.newElement(columnsNode, "ORDER");
        org.w3c.dom.Element statesElement = XmlHelper.newElement(columnsNode, "STATE");

        for (int i = 0; i < topListWindow.getColumnCount(); i++)
        {
            org.w3c.dom.Element orderElement = XmlHelper.newElement(ordersElement, "COLUMN");

            org.w3c.dom.Element stateElement = XmlHelper.newElement(statesElement, "COLUMN");
            TableColumn col =
                    topListWindow.getColumnModel().getColumn(i);
            RowDataTableColumn tableColumn = (RowDataTableColumn) col;
            RowDataTableColumnState columnState =
                    new RowDataTableColumnState(tableColumn);
            XmlHelper.setAttribute(orderElement, "CODE", columnState.getInternalCode());
            columnState.saveTo(stateElement);
        }

    }

    @Override
    public String WindowType()
    {
        return "TOP_LIST";
    }

    /**
     * Restarts the list and strategy from the saved config with "hist=1&" and "omh=1&" removed,
     * then reads the display settings. A local sort column is only stored as a code and resolved
     * when the new list's status arrives. Column states are keyed by each code's place in ORDER;
     * the counter also advances for codes with no saved state, so keys can skip numbers, which
     * applyListState collapses.
     */
    public void restore(org.w3c.dom.Element description)
    {
        String newConfig = getConfigStringFromXml(description);
        String firstConfig = newConfig.replace("hist=1&", "");
        String finalConfig = firstConfig.replace("omh=1&", "");

        setConfiguration(finalConfig);
        setStrategy(finalConfig);
        textHeaders = XmlHelper.getBooleanAttribute(description, "TEXTHEADERS", false);
        textHeadersToolStripMenuItem.setSelected(textHeaders);

        localSortEnabled = XmlHelper.getBooleanAttribute(description, "LOCALSORTENABLED", false);

        if (!localSortEnabled)
        {
            localSortType = TopListSortType.ServerSort;
            localSortColumn = "";
        }
        else
        {
            // The direction and column are read only when local sort was saved as on; otherwise
            // server sort with no column is set.
            localSortType = TopListSortType.valueOf(XmlHelper.getStringAttribute(description, "LOCALSORTTYPE", "ServerSort"));
            localSortColumn = XmlHelper.getStringAttribute(description, "LOCALSORTCODE", "");
        }

        gradientColorChooser.load(XmlHelper.getChildElement(description, "COLORS"));

        org.w3c.dom.Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");

        org.w3c.dom.Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");

        HashMap<String, RowDataTableColumnState> columnStateByInternalCode =
                new HashMap<>();
        for (org.w3c.dom.Element node
                : XmlHelper.getChildElements(statesElement))
        {
            if (null != node)
            {
                RowDataTableColumnState columnState =
                        new RowDataTableColumnState(node);
                columnStateByInternalCode.put(columnState.getInternalCode(), columnState);
            }
        }
        // The states kept from before are cleared, so only columns named in both ORDER and STATE
        // are restored.
        columnStates.clear();
        org.w3c.dom.Element orderElement = XmlHelper.getChildElement(columnsElement, "ORDER");
        int i = 0;
        for (org.w3c.dom.Element node
                : XmlHelper.getChildElements(orderElement))
        {
            String internalCode = XmlHelper.getStringAttribute(node, "CODE", "");
            if (!"".equals(internalCode))
            {
                RowDataTableColumnState columnState =
                        columnStateByInternalCode.get(internalCode);
                if (null != columnState)
                {
                    columnStates.put(i, columnState);
                }
            }
            i++;
        }

        org.w3c.dom.Element headrFontElement = XmlHelper.getChildElement(description, "HEADER_FONT");

        // Both fonts fall back to plain SansSerif 12 when the saved element or attribute is
        // missing.
        Font f = XmlHelper.getFontAttribute(headrFontElement, "HEADER",
                new Font("SansSerif", Font.PLAIN, 12));
        topListWindow.setTheFont(f);
        topListWindow.getTableHeader().setFont(f);

        org.w3c.dom.Element cellFontElement = XmlHelper.getChildElement(description, "CELL_FONT");
        Font cellFont = XmlHelper.getFontAttribute(cellFontElement, "CELL", new Font("SansSerif", Font.PLAIN, 12));
        topListWindow.setFont(cellFont);
        
    }

    /**
     * Builds the config to restore from CONFIG plus column options from the saved states. Each
     * invisible Symbol, Type, Time or Description column adds a numbered skip parameter, and a
     * visible Quality column adds add_quality once. Example: CONFIG "x" with invisible Symbol,
     * invisible Time and visible Quality gives "x&skip0=Symbol&skip1=Time&add_quality=1". The
     * numbering follows the order of the STATE children.
     */
    private String getConfigStringFromXml(org.w3c.dom.Element description)
    {
        final StringBuilder result =
                new StringBuilder(XmlHelper.getStringAttribute(description, "CONFIG", null));

        boolean addQuality = false;
        int skipColumnsCount = 0;

        Element columnsElement = XmlHelper.getChildElement(description, "COLUMNS");

        Element statesElement = XmlHelper.getChildElement(columnsElement, "STATE");

        {
            for (org.w3c.dom.Element node : XmlHelper.getChildElements(statesElement))
            {
                String code = XmlHelper.getStringAttribute(node, "CODE", "");

                if ((XmlHelper.getBooleanAttribute(node, "VISIBLE", false)) &&
                        ("Quality".equals(code)))
                {
                    addQuality = true;
                }
                else if ((!XmlHelper.getBooleanAttribute(node, "VISIBLE", false)) &&
                        ("Symbol".equals(code) ||
                                "Type".equals(code) ||
                                "Time".equals(code) ||
                                "Description".equals(code)))
                {
                    result.append("&skip");
                    result.append(skipColumnsCount);
                    result.append("=");
                    result.append(code);
                    skipColumnsCount++;
                }
            }
        }

        if (addQuality)
        {
            result.append("&add_quality=1");
        }

        return result.toString();
    }

    /**
     * Opens the configure dialog on the current config. The column layout is saved before the
     * dialog opens, so the rebuild that follows keeps widths and order. On OK the returned
     * strategy is taken with history and outside-hours cleared, changingStrategy forces the next
     * status to rebuild the columns, the combo and Real Time item show real time, and the list
     * restarts with the new config.
     */
    public void openConfigWindow()
    {
        final ConfigWindow configWindow =
                new ConfigWindow(
                        parentFrame,
                        true,
                        false,
                        false,
                        false,
                        connectionMaster,
                        ConfigWindowManager.ConfigurationType.TOP_LIST,
                        config);
        configWindow.setLocationRelativeTo(this);
        saveListState();
        configWindow.addWindowListener((new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                if (configWindow.getDialogResultOK())
                {
                    topListStrategy =
                            configWindow.getTopListStrategy();
                    topListStrategy.setOutsideMarketHours(false);
                    topListStrategy.setHistory(false);
                    String newConfig =
                            configWindow.getTopListStrategy()
                                    .makeConfigString();

                    changingStrategy = true;
                    // Set combobox text to real time
                    JComboBox box = (JComboBox) cBoxes.get(0);
                    // The flag is set before the combo changes so its listener does not start
                    // another list for the same change.
                    usingContextMenuRealTime = true;
                    realTimeToolStripMenuItem.setSelected(true);
                    box.setSelectedIndex(0);
                    setConfiguration(newConfig);
                }
                configWindow.dispose();
            }
        }));
        configWindow.setVisible(true);
        logger.debug("configureToolStripMenuItem selected");
    }
}
