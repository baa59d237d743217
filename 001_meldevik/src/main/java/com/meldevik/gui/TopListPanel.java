/*
 * Shows a live top list in a table inside a Swing panel, and lets the user reconfigure, freeze and
 * restyle it from a right-click menu. The panel obtains an ITopList for its config string from the
 * ConnectionMaster's top list manager, registers itself for callbacks and starts it. Status
 * callbacks supply the column list, which is installed only when it differs or a strategy change
 * is pending. Data callbacks replace the table rows, and each cell is colored through the shared
 * GradientColorChooser. Freezing stops the feed, and unfreezing rebuilds it from the stored
 * config.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ITopList;
import com.meldevik.data.RowData;
import com.meldevik.util.Depressible;
import com.meldevik.util.GradientColorChooser;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.IconHeader;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * A panel designed to hold a Top List Window.
 */
public class TopListPanel extends javax.swing.JPanel implements ITopList.Callbacks, ActionListener, RowDataTable.Customizer {
    
    private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());

    /**
     * The running feed. It is null after an unfreeze until setConfiguration replaces it, and it is
     * replaced whenever the configuration changes.
     */
    private ITopList topListData = null;
    ConnectionMaster connectionMaster;
    /**
     * The config string last passed to setConfiguration. The configure, collaborate, color and
     * unfreeze actions all start from it.
     */
    String config = "";
    /**
     * Row store behind topListWindow. prepareRenderer also reads it to look up the RowData for
     * each rendered cell.
     */
    RowDataTableModel topListTableModel = new RowDataTableModel();
    GradientColorChooser gradientColorChooser;
    
    /**
     * Owner passed to every dialog this panel opens. It stays null when the panel's root is not a
     * JFrame.
     */
    private JFrame parentFrame = null;
    
    // Columns to display.
    private List<ColumnInfo> columns = null;

    /**
     * So that they can be reverted.
     */
    private HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<ColumnInfo, Boolean>();
    /**
     * Tracks the Freeze menu state, which is set true when the feed is stopped and false when it
     * is restarted.
     */
    private boolean isFrozen = false;
    /**
     * Starts true, so the Text Headers menu item starts checked and refreshColumns forces text
     * headers on every column.
     */
    private boolean textHeaders = true;

    /**
     * Set just before applying a config from the configuration dialog. It forces the next status
     * callback to rebuild the columns even when the new list equals the old one, and
     * installNewColumns clears it.
     */
    private boolean changingStrategy = false;
	// should be read in when panel is created
    private Color lafForeGroundColor = null;
    /**
     * Header text color while frozen. It is restored to lafForeGroundColor on unfreeze.
     */
    private Color textFrozenColor = new Color(30, 142, 255);


    // <editor-fold defaultstate="collapsed" desc="Popup Menu Items">
    
    private javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();

    private javax.swing.JMenuItem configureToolStripMenuItem = null;
    private javax.swing.JMenuItem collaborateToolStripMenuItem = null;
    private javax.swing.JMenuItem selectColorsToolStripMenuItem = null;
    private javax.swing.JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
    private javax.swing.JCheckBoxMenuItem graphicalIndicatorToolStripMenuItem = null;
    private javax.swing.JCheckBoxMenuItem freezeToolStripMenuItem = null;
    private javax.swing.JMenu saveMenu = null;
    private javax.swing.JMenuItem saveAsToolStripMenuItem = null;
    private javax.swing.JMenuItem saveToCloudToolStripMenuItem = null;
    private javax.swing.JMenuItem saveContentsToolStripMenuItem = null;
    private javax.swing.JMenuItem saveAsDefaultToolStripMenuItem = null;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Local Methods">
    
    /**
     * Set the color property used when frozen
     *
     * @param newColor	the new color value.
     */
    private void setTextFrozenColor(Color newColor) {
        textFrozenColor = newColor;
    }

    /**
     * Get the color property used when frozen
     */
    private Color getTextFrozenColor() {
        return textFrozenColor;
    }

    
    /**
     * The old feed is stopped and dropped before the new one is fetched, so its callbacks do not
     * keep writing into the table. Callbacks are registered before start is called, and old rows
     * are cleared so they are not shown under the new configuration.
     */
    public void setConfiguration(String config) {
    	if (null != topListData) {
    		topListData.stop();
    		topListData = null;
    	}        
        this.config = config;
        topListData = connectionMaster.getTopListManager().getTopList(config);
        topListData.setCallbacks(this);
        topListWindow.removeAllRows();
        topListData.start();
    }

    /**
     * Builds the right-click menu, with every item routed to actionPerformed. The menu is attached
     * to both the table and the scroll pane, so a click in the empty viewport area below the rows
     * also opens it.
     */
    private void addPopupMenuItems() {
        configureToolStripMenuItem = new JMenuItem("Configuration...");

        configureToolStripMenuItem.addActionListener(this);
        popupMenu.add(configureToolStripMenuItem);

        collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
        collaborateToolStripMenuItem.addActionListener(this);
        popupMenu.add(collaborateToolStripMenuItem);

        popupMenu.addSeparator();

        selectColorsToolStripMenuItem = new JMenuItem("Select Colors...");
        selectColorsToolStripMenuItem.addActionListener(this);
        popupMenu.add(selectColorsToolStripMenuItem);

        textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
        // The check mark mirrors the current textHeaders value, which actionPerformed keeps in
        // sync on each toggle.
        textHeadersToolStripMenuItem.setSelected(textHeaders);

        textHeadersToolStripMenuItem.addActionListener(this);
        popupMenu.add(textHeadersToolStripMenuItem);

        // Its enabled and checked state is set per column by processGraphicMenuItem each time the
        // menu opens.
        graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");

        graphicalIndicatorToolStripMenuItem.addActionListener(this);
        popupMenu.add(graphicalIndicatorToolStripMenuItem);

        freezeToolStripMenuItem = new JCheckBoxMenuItem("Freeze", false);

        freezeToolStripMenuItem.addActionListener(this);
        popupMenu.add(freezeToolStripMenuItem);


        popupMenu.addSeparator();


        saveMenu = new JMenu("Save...");


        saveAsToolStripMenuItem = new JMenuItem("Save As...");
        saveAsToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveAsToolStripMenuItem);

        saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
        saveToCloudToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveToCloudToolStripMenuItem);

        saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
        saveContentsToolStripMenuItem.addActionListener(this);


        saveMenu.add(saveContentsToolStripMenuItem);

        saveAsDefaultToolStripMenuItem = new JMenuItem("Save as Default");
        saveAsDefaultToolStripMenuItem.addActionListener(this);
        saveMenu.add(saveAsDefaultToolStripMenuItem);


        popupMenu.add(saveMenu);
        popupMenu.addSeparator();

        topListWindow.setComponentPopupMenu(popupMenu);
        scrollPane.setComponentPopupMenu(popupMenu);
    }

    
    /**
     * The dialogs' owner is the frame that holds this panel, known once the panel is added.
     */
    @Override
    public void addNotify() {
        // parentFrame is null when the root is a window other than a JFrame, and the dialogs are
        // then opened without an owner.
        super.addNotify();
        Component root = javax.swing.SwingUtilities.getRoot(this);
        parentFrame = (root instanceof JFrame) ? (JFrame) root : null;
    }

    /**
     * Sets up the Graphical Indicator item for the column under the right-click point p.
     * columnAtPoint returns -1 when p is past the last column, and the item is then left as it
     * was.
     */
    private void processGraphicMenuItem(Point p) {

		// Get the column over which the popup menu had invoked
        // need to verify that this is the correct column

        int column = topListWindow.columnAtPoint(p);
        if (column < 0) {
            return;
        }
        TableColumn tableColumn = topListWindow.getColumnModel().getColumn(column);
        
        if (tableColumn instanceof RowDataTableColumn) {
            RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
            ColumnInfo ci = rowDataTableColumn.columnInfo;
            // Only columns whose graphics code is "%R" or "RBCone" offer the toggle. For them, the
            // check mark is the inverse of preferText, so a column preferring text shows
            // unchecked.
            if ((ci.getGraphics().equals("%R")) || (ci.getGraphics().equals("RBCone"))) {
                graphicalIndicatorToolStripMenuItem.setEnabled(true);
                if (rowDataTableColumn.getPreferText()) {
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                } else {
                    graphicalIndicatorToolStripMenuItem.setSelected(true);
                }
            } else {
                graphicalIndicatorToolStripMenuItem.setEnabled(false);
                graphicalIndicatorToolStripMenuItem.setSelected(false);
            }
        }
    }
    
    // </editor-fold>


	/**
	 * Creates new form TopListPanel which is a panel on which a top list is displayed.
	 *
	 * @param connectionMaster The connection master.
	 * @param config The configuration.
	 */
    public TopListPanel(ConnectionMaster connectionMaster, String config) {
        // Must come first, since it creates topListWindow and scrollPane, which the rest of the
        // constructor, addPopupMenuItems and setConfiguration all use.
        initComponents();
        // The panel has no parent yet while it is being constructed, so getRoot finds no window
        // here; addNotify sets parentFrame once the panel is added.
        parentFrame = (javax.swing.JFrame) javax.swing.SwingUtilities.getRoot(this);
        this.config = config;
        this.connectionMaster = connectionMaster;
        // Read before any freeze, so unfreezing can put the header text back to this color.
        lafForeGroundColor = getForeground();
        topListWindow.setFillsViewportHeight(true);
        // Replaces the placeholder model from initComponents and registers this panel as the
        // customizer whose prepareRenderer colors cells.
        topListWindow.setTableModel(topListTableModel, this);
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                // The trigger point is read from a client property on the invoking component,
                // which is expected to hold the location of the last popup trigger.
                JTable jtInvoker = (JTable) popupMenu.getInvoker();
                // Get the custom property which had the last location set
                Point p = (Point) jtInvoker.getClientProperty("popupTriggerLocation");
                processGraphicMenuItem(p);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        gradientColorChooser = new GradientColorChooser();
        // Colors are loaded before the first configuration starts, so rows arriving from the feed
        // can be colored at once.
        gradientColorChooser.loadColors();
        addPopupMenuItems();
        // Starts the feed last, after the table model, menu and colors are ready for the
        // callbacks.
        setConfiguration(config);
    }
    
    private void initComponents() {
        scrollPane = new JScrollPane();
        topListWindow = new RowDataTable();
        setLayout(new BorderLayout());
        // A four-by-four placeholder model that the constructor replaces through setTableModel.
        topListWindow.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        scrollPane.setViewportView(topListWindow);
        add(scrollPane, BorderLayout.CENTER);
    }

    // <editor-fold defaultstate="collapsed" desc="Event handlers">
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem) e.getSource();
            if (menuItem == configureToolStripMenuItem) {
                // Configure
                final ConfigWindow configWindow = new ConfigWindow(parentFrame, true, false, false, connectionMaster, ConfigWindowManager.ConfigurationType.TOP_LIST, config);
                configWindow.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        if (configWindow.getDialogResultOK()) {
                            // Load legacy config string from strategy object
                            String newConfig = configWindow.getTopListStrategy().makeConfigString();
                            // Set before setConfiguration so that the status callback of the new
                            // feed rebuilds the columns even if the column list matches.
                            changingStrategy = true;
                            setConfiguration(newConfig);
                        }
                        configWindow.dispose();
                    }
                });
                configWindow.setVisible(true);
                logger.warn("configureToolStripMenuItem selected");
            } else if (menuItem == collaborateToolStripMenuItem) {
                // Collaborate
                CollaborateForm collaborateForm = new CollaborateForm(parentFrame, true);
                collaborateForm.setConfig(config);
                collaborateForm.setVisible(true);
                int returnStatus = collaborateForm.getReturnStatus();
                // A return status of 1 applies the config returned by the form, while any other
                // status leaves the current feed running.
                if (returnStatus == 1) {
                    setConfiguration(collaborateForm.getConfig());
                }
            } else if (menuItem == freezeToolStripMenuItem) {
                // Freeze
                if (freezeToolStripMenuItem.isSelected()) {
                    isFrozen = true;
                    // The feed is stopped, but rows and columns stay as they are, so the table
                    // holds the last snapshot.
                    topListData.stop();

                    TableModel t = topListWindow.getModel();
                    RowDataTableModel model = (RowDataTableModel) t;
                    model.getColumnModel().setIsFrozen(true);
                    refreshColumns();
                    topListWindow.getTableHeader().setForeground(textFrozenColor);
                    // Configure and Collaborate are disabled while frozen because applying either
                    // would call setConfiguration and restart the feed.
                    configureToolStripMenuItem.setEnabled(false);
                    collaborateToolStripMenuItem.setEnabled(false);
                } else {
                    isFrozen = false;
                    // The feed was already stopped on freeze. Nulling it keeps setConfiguration
                    // from stopping it again, and clearing columns means the next status callback
                    // is not compared against the frozen list.
                    topListData = null;
                    columns = null;
                    TableModel t = topListWindow.getModel();
                    RowDataTableModel model = (RowDataTableModel) t;
                    model.getColumnModel().setIsFrozen(false);
                    setConfiguration(config);
                    topListWindow.getTableHeader().setForeground(lafForeGroundColor);
                    configureToolStripMenuItem.setEnabled(true);
                    collaborateToolStripMenuItem.setEnabled(true);
                }
                logger.warn("freezeToolStripMenuItem selected");
            } else if (menuItem == textHeadersToolStripMenuItem) {
                // Text Headers
                textHeaders = !textHeaders;
                textHeadersToolStripMenuItem.setSelected(textHeaders);
                refreshColumns();
                // fixCellHeaders iterates columns, so it is skipped while they are null.
                if (null != columns) {
                    fixCellHeaders();
                }
            } else if (menuItem == graphicalIndicatorToolStripMenuItem) {
                popupMenu.getInvoker();
                JTable jt = (JTable) popupMenu.getInvoker();
                // Get the custom property which had the last location set
                Point p = (Point) jt.getClientProperty("popupTriggerLocation");

                // Get the column over which the popup menu had invoked
                // need to verify that this is the correct column

                int column = topListWindow.columnAtPoint(p);
                if (column < 0) {
                    return;
                }
                TableColumn tableColumn = topListWindow.getColumnModel().getColumn(column);
                // Only columns that passed processGraphicMenuItem's check have the item enabled.
                // The new setting takes effect on the repaint below.
                RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
                rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());
                topListWindow.invalidate();
                topListWindow.repaint();
            } else if (menuItem == selectColorsToolStripMenuItem) {
                // The dialog needs the current feed's column list, so nothing opens while the feed
                // is null after an unfreeze.
                if (topListData != null) {
                    TopListColorChooser chooser = new TopListColorChooser(parentFrame, true, connectionMaster, config, topListTableModel);
                    // The chooser is shared, not copied, so colors chosen in the dialog are the
                    // ones prepareRenderer uses.
                    chooser.gradientColorChooser = gradientColorChooser;
                    chooser.columns = topListData.getTopListInfo().getColumns();
                    chooser.setVisible(true);
                }
            }
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column) {
        // Colors come from the whole row, not the single cell. A null ColorPair leaves the
        // renderer's own colors, and an EmptyException is logged and the cell returned unchanged.
        RowData r = topListTableModel.getRow(row);
        try {
            // Set colors here.
            GradientColorChooser.ColorPair colorPair = gradientColorChooser.GetColors(r);
            if (null != colorPair) {
                component.setBackground(colorPair.background);
                component.setForeground(colorPair.foreground);
            }

        } catch (GradientInfo.EmptyException ex) {
            logger.warn("no color data", ex);
        } 
        
        return component;
    }

    @Override
    public void onTopListData(List<RowData> rows, Date start, Date end, ITopList sender) {
        System.out.println("Start to End: " + start.toString() + " " + end.toString());
        // optimize within here - also join into list and pass that.
        int tally = 0;
        ArrayList<RowData> temp = new ArrayList<RowData>();
        for (RowData r : rows) {
            if (tally == 100) {
                break;
            }
            System.out.println(r);
            temp.add(r);
            tally++;
        }
        topListWindow.removeAllRows();
        topListWindow.addRows(temp);
    }

    @Override
    public void onTopListStatus(ITopList sender) {
        // Removing the columns is ok, but you have to store the settings.
        // Because if the column header settings are changing, then 
        // we'll need to change the column constraints to keep things matching.
        // And if they're not changing, we'll still need that information to
        // decide whether or not to adjust the columns.
        List<ColumnInfo> newColumns = sender.getTopListInfo().getColumns();
        if (changingStrategy || !ColumnInfo.equal(columns, newColumns)) {
            topListWindow.removeAllColumns();
        }
        // Called in every case, but installNewColumns repeats the comparison and does nothing when
        // the lists match and no strategy change is pending.
        installNewColumns(newColumns);
    }
    
    // </editor-fold>

    private void refreshColumns() {

        if (null != columns) {
            logger.warn("In refresh columns and columns aren't null");
            try {

                topListWindow.removeAllColumns();
                for (ColumnInfo column : columns) {
                    // With text headers on, each column's own header setting is recorded once in
                    // originallyIcon, then text is forced. Turning them off restores the recorded
                    // value, and columns never recorded keep their current setting.
                    if (textHeaders) {
                        // Remember the original settings.
                        if (!originallyIcon.containsKey(column)) {
                            originallyIcon.put(column, column.getTextHeader());
                        }
                        column.setTextHeader(true);
                    } else if (originallyIcon.containsKey(column)) {
                        column.setTextHeader(originallyIcon.get(column));
                    }
                    RowDataTableColumnModel cModel = (RowDataTableColumnModel) topListWindow.getColumnModel();
                    // The color chooser is handed the column model's current columns before each
                    // column is added.
                    gradientColorChooser.setColumnInfo(cModel.getAllColumns());
                   
                    topListWindow.addColumn(column);
                }
            } catch (Exception e) {
                // Any exception stops the loop, so the columns not yet added stay missing until
                // the next rebuild.
                logger.warn("Got exception in refreshColumns: ", e);
            }
        } else {
            logger.warn("In refresh columns and columns are null");
        }
    }

    /**
     * Sets every installed column's icon header to not pressed. The caller must make sure columns
     * is non-null.
     */
    private void fixCellHeaders() {
        for (ColumnInfo columnInfo : columns) {
            updatePressState(columnInfo, false);
        }
    }

    /**
     * Looks up the table column for columnInfo and does nothing if it is not in the model. Only
     * header renderers that are both IconHeader and Depressible get a press state.
     */
    private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed) {
        RowDataTableColumnModel tableColumnModel = (RowDataTableColumnModel) topListWindow.getColumnModel();
        RowDataTableColumn tableColumn = tableColumnModel.getTableColumn(columnInfo);
        if (null != tableColumn) {

            TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
            if (headerCellRenderer instanceof IconHeader && headerCellRenderer instanceof Depressible) {
                Depressible header = (Depressible) headerCellRenderer;
                header.setIsPressed(needsToBePressed);
            }
        }
    }

    /**
     * Install new columns to display.  This method should be called when user is updating columns of display.
     */
    private void installNewColumns(List<ColumnInfo> newColumns) {
        // A matching list with no strategy change keeps the current columns. Otherwise the flag is
        // cleared, the new list is stored and the columns are rebuilt.
        if (ColumnInfo.equal(columns, newColumns) && !changingStrategy) {
            logger.warn("Columns were the same");
        } else {
            logger.warn("Columns were different or user changing strategy - refreshing columns now");
            changingStrategy = false;
            columns = newColumns;
            refreshColumns();
        }
    }
    private JScrollPane scrollPane;
    private RowDataTable topListWindow;
}
