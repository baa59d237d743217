package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.util.AlertTabCustomRenderer;
import com.meldevik.util.AlertTabModel;
import com.meldevik.util.CellPanelEditAndRender;
import com.meldevik.util.ColumnConfigurationRenderer;
import com.meldevik.util.ConfigDemoManager;
import com.meldevik.util.ExitAction;
import com.meldevik.util.FilterTabCustomRenderer;
import com.meldevik.util.FilterTabModel;
import com.meldevik.util.InWords;
import com.meldevik.util.StrategyTreeModel;
import com.meldevik.util.StrategyTreeRenderer;
import com.meldevik.util.SymbolListsCacheManager;
import com.meldevik.util.WrapLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class ConfigWindow extends javax.swing.JDialog implements ConfigWindowManager.IConfigWindowManagerCallback, ImageCacheManager.CachedImageAvailable, SymbolListsCacheManager.Listener, TableModelListener {
    private static final Logger logger = Logger.getLogger(ImageCacheManager.class.getName());

    // Color of search terms when not selected.
    private static Color alertfilterNonSelected = new java.awt.Color(58, 234, 234);
    // Color of search terms when selected.
    Color alertfilterSelected = this.getForeground();

    // Location(s) of search Components on the View.
    Point alertKeyWdTxt = new Point();
    Point alertCboCat = new Point();
    Point filterKeyWdTxt = new Point();
    Point filterCboCat = new Point();
    Point colFilterKeyWdTxt = new Point();
    Point colFilterCboCat = new Point();

    // Used to manage and control the Alert Window.
    private ConfigWindowManager configurationWindowManager;
    // Type of configuration.
    private ConfigWindowManager.ConfigurationType configurationType;
    // Initial configuration / Strategy name that was passed in (not necessarily the same as current setting).
    private String config;

    // Represents the configuration selected, as well as the current setting.
    // Set by: setStrategy().
    private ConfigWindowManager.PrepairedStrategy strategy;
    // Represents the configuration selected, as well as the current setting.
    // Set by: setStrategy().
    private ConfigWindowManager.AlertStrategy alertStrategy;
    // Represents the configuration selected, as well as the current setting.
    // Set by: setStrategy().
    private ConfigWindowManager.TopListStrategy topListStrategy;

    // Last strategy that was double clicked on tree (welcome panel).
    private ConfigWindowManager.StrategyElement currentlySelectedStrategyOnTree;
    // Last strategy that was clicked on tree.
    private ConfigWindowManager.StrategyElement clickedOnTreeStrategy;

    // Server connection.
    private ConnectionMaster connectionMaster;
    // Handles loading of image icons.
    private ImageCacheManager imageCacheManager;
    // Demo manager handed to InWords for describing strategies.
    private ConfigDemoManager cDemoManager;
    // Used for warning message about HeartBeat signal alert.
    private boolean removeHeartBeatAlert = false;
    
    // Carries the ExitAction set in the constructor; clicked when OK is pressed.
    private JButton mockButton = new JButton();

    // Used for client reading and getting back from the dialog.
    private boolean isDialogResultOK = false;

    // Strategies image names and types are stored here.
    private ArrayList<Object> images = new ArrayList<Object>();
    /**
     * Runs parallel to images: 0 alert, 1 max filter, 2 min filter.
     */
    private ArrayList<Integer> imageType = new ArrayList<Integer>();

    // Track changes that have been made to: Alerts and Filters.
    private LinkedList<String> recentChanges = new LinkedList<String>();
    
    /**
     * Pairs the manager's raw category code with the name shown in the combo boxes, as produced by
     * getPleasingCategoryString.
     */
    public class Category {
        public String rawString;
        public String userViewString;
    }
    
    /**
     * Filled once per load by loadAlertFilterCategoryLists. fetchRawCategoryString searches the
     * list of the combo box it is given.
     */
    private ArrayList<Category> alertCategoryList = new ArrayList<Category>();
    private ArrayList<Category> filterCategoryList = new ArrayList<Category>();
    /**
     * Flip comparison map from code to value, with "~" for an alert or for a filter with no value.
     */
    private Map<String, String> alertsFilterInQuestion = new HashMap<String, String>();

    private boolean firstLoadTopList = true;
    private boolean needToInitializeFilterPanel = true;
    private boolean needToInitializeAlertPanel = true;
    private String outsideICode;

    /**
     * Each flag swallows the first action event of its combo box, fired when onLoadedInAWTThread
     * adds the first item.
     */
    private boolean isAlertComboLoading = true;
    private boolean isFilterComboLoading = true;
    
    private boolean updateStrategyFilterPanel = true;
    private boolean updateStrategyAlertPanel = true;
    
    private boolean loadingComplete = false;

    private ArrayList<ConfigWindowManager.Alert> allAlertList = new ArrayList<ConfigWindowManager.Alert>();
    private ArrayList<ConfigWindowManager.Filter> allFilterList = new ArrayList<ConfigWindowManager.Filter>();

    /**
     * Static, so shared by every ConfigWindow; filled by getProperFilters.
     */
    private static ArrayList<Object> uniqueToAlerts = new ArrayList<Object>();
    private static ArrayList<Object> uniqueToTopList = new ArrayList<Object>();
    private static ArrayList<Object> tempFilter_AlertConfig = new ArrayList<Object>();
    private static ArrayList<Object> tempFilter_TopListConfig = new ArrayList<Object>();
    private SymbolListsCacheManager symbolListCache;
    // Used for: columns tab available and selected lists.
    DefaultListModel modelAvail = new DefaultListModel();
    DefaultListModel modelSelect = new DefaultListModel();
    // Used for: columns tab.
    private Map<String, String> displayOnlyFields = new HashMap<String, String>();
    private Map<String, ConfigWindowManager.Filter> masterFilterColumn = new HashMap<String, ConfigWindowManager.Filter>();

    private ArrayList<String> availableColumnFilters = new ArrayList<String>();
    private ArrayList<String> usersChoiceColumnFilters = new ArrayList<String>();
    private ArrayList<String> availableColumnFields = new ArrayList<String>();
    private ArrayList<String> usersChoiceColumnFields = new ArrayList<String>();

    List<ConfigWindowManager.DisplayOnlyField> allDisplayOnlyFields;

    private ConfigWindowManager.PrepairedStrategy originalStrategy = new ConfigWindowManager.PrepairedStrategy();

    private static Color filterNonSelected = new java.awt.Color(58, 234, 234);
    private Color filterSelected = this.getForeground();

    /**
     * Swallows the first action event of cboCategoryColumns in the same way.
     */
    private boolean isComboLoading = true;

    private boolean columnChooserMode = false;

    private boolean isMultiStrategy = false;
    
/**
 * AlertBoolean: a class to set and get an alert, and keep track of the checked status
 * in the Alerts table JTable tblAlertContents.
 */
    public class AlertBoolean {
        public ConfigWindowManager.Alert alert = null;
        public boolean isChecked = false;
        /**
         * Text of the row's quality box. "" means none, and updateCheckedUncheckedAlerts then
         * stores no quality.
         */
        public String filterDescription = "";

        public AlertBoolean(ConfigWindowManager.Alert alrt, boolean isChkd) {
            this.alert = alrt;
            this.isChecked = isChkd;
        }
    }

    /**
     * Rows shown on the Alerts tab: checked alerts first, then unchecked ones.
     */
    private ArrayList<AlertBoolean> checkedAlerts = new ArrayList<AlertBoolean>();
    private ArrayList<AlertBoolean> unCheckedAlerts = new ArrayList<AlertBoolean>();

    /**
     * Rows of the Filters tab, split into filters with a value and filters without. A filter sits
     * in at most one of the two maps, and LinkedHashMap keeps the row order.
     */
    private Map<ConfigWindowManager.Filter, MinMaxValue> valuedFilter = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();
    private Map<ConfigWindowManager.Filter, MinMaxValue> nonValueFilter = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();
    
    /**
     * Min and max text of one filter row; "" means no value.
     */
    public class MinMaxValue {
        public String filterMin = "";
        public String filterMax = "";
    }
    /**
     * Every filter mapped to an empty MinMaxValue, filled by loadImageCache and used as the
     * category map on the Filters tab.
     */
    private Map<ConfigWindowManager.Filter, MinMaxValue> masterFilterMap = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();

    // Relating to the Alert and Filter tabs: image, checkbox, description and txtBox.
    private final int ALERT_FILTER_ICON = 50;
    private final int CHECK_BOX = 20;
    private final int ALERT_DESC = 220;
    private final int ALERT_TEXT_BOX = 120;
    private final int FILTER_DESC = 220;
    private final int FILTER_TEXTBOX = 70;
    /**
     * Passed as the size to the table models and to CellPanelEditAndRender; each table's model and
     * editor get the same value.
     */
    private final int ALERT_TEXT_BOX_SIZE = 8;
    private final int FILTER_TEXT_BOX_SIZE = 5;

    private final int LABEL_WRAP_WIDTH = 50;

    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnAlertHideUnused;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnDelete;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnFilterHideUnused;
    private javax.swing.JButton btnFlip;
    private javax.swing.JButton btnLoadSet;
    private javax.swing.JButton btnNew;
    private javax.swing.JButton btnOK;
    private javax.swing.JButton btnRemove;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JComboBox cboCategoryAlert;
    private javax.swing.JComboBox cboCategoryColumns;
    private javax.swing.JComboBox cboCategoryFilter;
    private javax.swing.JComboBox cboSymbolList;
    private javax.swing.JCheckBox chkAMEX;
    private javax.swing.JCheckBox chkArca;
    private javax.swing.JCheckBox chkIndices;
    private javax.swing.JCheckBox chkNASDAQ;
    private javax.swing.JCheckBox chkNYSE;
    private javax.swing.JCheckBox chkOTC;
    private javax.swing.JCheckBox chkPink;
    private javax.swing.JPanel iconPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JScrollPane jScrollPane7;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JLabel lblAlertCategory;
    private javax.swing.JLabel lblAlertKeyword;
    private javax.swing.JLabel lblChanges;
    private javax.swing.JLabel lblColumnCategory;
    private javax.swing.JLabel lblColumnKeyword;
    private javax.swing.JLabel lblFilterCategory;
    private javax.swing.JLabel lblFilterKeyword;
    private javax.swing.JList lstAvailable;
    private javax.swing.JList lstSelected;
    private javax.swing.JPanel pnlRecentChanges;
    private javax.swing.JPanel pnlSummary;
    private javax.swing.JRadioButton rdoCustSymbolLists;
    private javax.swing.JRadioButton rdoExchange;
    private javax.swing.JScrollPane scrPanelStrategy;
    private javax.swing.JPanel strategyPanelMain;
    private javax.swing.JTree strategyTreeView;
    private javax.swing.JPanel tAlert;
    private javax.swing.JPanel tColumns;
    private javax.swing.JPanel tFilter;
    private javax.swing.JPanel tStrategy;
    private javax.swing.JPanel tSummary;
    private javax.swing.JPanel tSymbolList;
    private javax.swing.JTabbedPane tabStrategies;
    private javax.swing.JTable tblAlertContents;
    private javax.swing.JTable tblFilterContents;
    private javax.swing.JTextField txtAlertKeyWord;
    private javax.swing.JTextPane txtAreaStrategyDescription;
    private javax.swing.JTextField txtFilterKeyword;
    private javax.swing.JTextField txtKeyWordColumns;
    private javax.swing.JTextField txtWindowName;
    

    /**
     * Creates new form ConfigWindow.
     * @param parent
     * @param modal
     * @param columnChooserMode - false = General use. true = Column Edit Dialog mode.
     * @param isMultiStrategy
     * @param connectionMaster
     * @param configurationType
     * @param config - configuration string passed on to the ConfigWindowManager when loading from the server.
     */
    public ConfigWindow(java.awt.Frame parent, boolean modal, boolean columnChooserMode, 
            boolean isMultiStrategy, ConnectionMaster connectionMaster,
            ConfigWindowManager.ConfigurationType configurationType, String config) {
    super(parent, modal);
    initComponents();

    // The mock button carries the exit action fired when OK is pressed.
    mockButton.setAction(new ExitAction(this, "Mock"));

    // WrapLayout lets the change icons flow onto further rows. jScrollPane5 never shows a
    // horizontal scroll bar, so a single FlowLayout row would be cut off. This replaces the
    // FlowLayout set in initComponents.
    WrapLayout wrap = new WrapLayout();
    wrap.setAlignment(java.awt.FlowLayout.LEFT);
    pnlRecentChanges.setLayout(wrap);
    pnlRecentChanges.setSize(tblAlertContents.getWidth(), 25);
    pnlRecentChanges.setAlignmentX(0.0F);

    // Without a connection the dialog stays as initComponents built it: no manager, no listeners
    // and no data load.
    if (null == connectionMaster) {
        return;
    }

    this.connectionMaster = connectionMaster;
    this.configurationType = configurationType;
    this.config = config;
    this.columnChooserMode = columnChooserMode;
    this.isMultiStrategy = isMultiStrategy;

    this.imageCacheManager = this.connectionMaster.getImageCacheManager();
    // From here on, each cached-image notification runs showCurrentSettingsOnStartup again,
    // outside multi-strategy mode.
    this.imageCacheManager.addCachedImageAvailableCallback(this);

    this.symbolListCache = new SymbolListsCacheManager(connectionMaster.getListManager());
    // The listener is added before refreshFromServer, so the refreshed lists reach onChange and
    // the combo box.
    this.symbolListCache.addListener(this);
    this.symbolListCache.refreshFromServer();

    this.cDemoManager = new ConfigDemoManager(connectionMaster);
    // InWords holds the demo manager in a static field, so the manager of the most recently
    // constructed window is the one it uses.
    InWords.cDemoManager = cDemoManager;

    // Enable checkboxes once.
    checkSymbolRadio();
    // rdoExchange starts selected, so the exchange check boxes start enabled and the symbol list
    // controls disabled.
    checkSymbolComboBox();
    // Save locations of controls to move later.
    alertKeyWdTxt = txtAlertKeyWord.getLocation();
    alertCboCat = cboCategoryAlert.getLocation();
    filterKeyWdTxt = txtFilterKeyword.getLocation();
    colFilterKeyWdTxt = txtKeyWordColumns.getLocation();
    colFilterCboCat = cboCategoryColumns.getLocation();

    // Show Categories combobox.
    cboCategoryAlert.setLocation(alertKeyWdTxt);
    cboCategoryAlert.setVisible(true);
    // Hide txtAlertKeyWord textBox.
    txtAlertKeyWord.setVisible(false);
    // Set Keyword label color to non-selected color.
    lblAlertKeyword.setForeground(alertfilterNonSelected);

    // Show Categories combobox.
    cboCategoryFilter.setLocation(filterKeyWdTxt);
    cboCategoryFilter.setVisible(true);
    // Hide txtFilterKeyword textBox.
    txtFilterKeyword.setVisible(false);
    // Set Keyword label color to non-selected color.
    lblFilterKeyword.setForeground(alertfilterNonSelected);

    // Show Categories combobox.
    cboCategoryColumns.setLocation(colFilterKeyWdTxt);
    cboCategoryColumns.setVisible(true);
    // Hide text box.
    txtKeyWordColumns.setVisible(false);
    // Set Keyword label color to non-selected color.
    lblColumnKeyword.setForeground(alertfilterNonSelected);
    
    // Only ALERTS windows get an AlertTabModel with this class as its listener. tableChanged casts
    // the event source to AlertTabModel.
    if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
    // Initializing the Alert Table
        tblAlertContents.setModel(new AlertTabModel(ALERT_TEXT_BOX_SIZE));
        tblAlertContents.getModel().addTableModelListener(this);
        setAlertTabModelParameters();
    }

    // Initialize the Filter Table.
    tblFilterContents.setModel(new FilterTabModel(FILTER_TEXT_BOX_SIZE));
    tblFilterContents.getModel().addTableModelListener(new TableModelListener() {

        public void tableChanged(TableModelEvent e) {
            int column = e.getColumn();

            MinMaxValue minMax = null;

            // Columns 2 and 4 hold the text boxes set up in setFilterTabModelParameters. Changes
            // in other columns are ignored.
            if (column == 2 || column == 4) {
                TableModel m = (TableModel) e.getSource();
                FilterTabModel model = (FilterTabModel) m;

                minMax = model.getMinMaxValue();
                ConfigWindowManager.Filter filter = model.getFilter();

                if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getMinFilters().put(filter, minMax.filterMin);
                    alertStrategy.getMaxFilters().put(filter, minMax.filterMax);
                }
                else {
                    topListStrategy.getMinFilters().put(filter, minMax.filterMin);
                    topListStrategy.getMaxFilters().put(filter, minMax.filterMax);
                }
                // strategy is written as well because it need not be the typed field's object.
                // showCurrentSettingsOnStartup replaces topListStrategy without touching strategy.
                strategy.getMinFilters().put(filter, minMax.filterMin);
                strategy.getMaxFilters().put(filter, minMax.filterMax);

                // The arguments are max first, then min. The call moves the filter between
                // valuedFilter and nonValueFilter and records its codes in the recent changes.
                updateValuesForFilters(filter, minMax.filterMax, minMax.filterMin);
            }
        }
    });
    setFilterTabModelParameters();

    // A blank strategy is set before loading starts, so the strategy fields are non-null while the
    // server load runs. onLoadedInAWTThread later replaces it with the current settings.
    switch (configurationType) {
        case ALERTS:
            setStrategy(new ConfigWindowManager.AlertStrategy());
            setInitialConfig(config);
            break;
        case TOP_LIST:
            // After this removal every later tab index moves down by one. For this reason
            // processTabChange takes Filters as index 1 for TOP_LIST.
            tabStrategies.removeTabAt(1); // Remove the Alert tab for the TopList.
            setStrategy(new ConfigWindowManager.TopListStrategy());
            setInitialConfig(config);
            break;
    }

    /**
     * Case 1: If this is in column chooser mode - then remove all tabs except the column tab.
     * Case 2: If is multi-strategy and not in column chooser mode - then remove the column tab.
     */
    if(columnChooserMode) {
        // Each tab other than Columns is removed by its panel, so a tab that was already removed
        // (the Alerts tab of a Top List) is skipped and Columns is left alone.
        tabStrategies.remove(tStrategy); // Strategy
        tabStrategies.remove(tAlert); // Alerts
        tabStrategies.remove(tFilter); // Filters
        tabStrategies.remove(tSummary); // Summary
        tabStrategies.remove(tSymbolList); // Symbol List(s)
    } else if(isMultiStrategy && !columnChooserMode) {
        // With all six tabs present, index 4 is Columns.
        tabStrategies.removeTabAt(4); // Columns.
    }
    
    // Listener for the clicks in the tree.
    MouseListener ml = new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {
            // The tree's cell renderer is a StrategyTreeRenderer.
            TreeCellRenderer r = strategyTreeView.getCellRenderer();
            StrategyTreeRenderer sRender = (StrategyTreeRenderer) r;

            TreePath selPath = strategyTreeView.getPathForLocation(e.getX(), e.getY());

            if (selPath != null) {
                // The lists are reset on any press on a row. A folder row refills nothing and
                // iconPanel is not redrawn, so it keeps the previous strategy's icons.
                images.clear();
                imageType.clear();
                // A double click delivers two presses. The first has a click count of 1 and
                // previews the strategy; the second has a count of 2 and loads it into all tabs
                // (on a folder it only opens or closes it).
                if (e.getClickCount() == 1) {
                    Object o = selPath.getLastPathComponent();
                    // The cast requires every tree node, folders included, to be a
                    // StrategyElement.
                    ConfigWindowManager.StrategyElement stratElement = (ConfigWindowManager.StrategyElement) o;

                    // Keeping track of the most recent clicked node on the tree.
                    clickedOnTreeStrategy = stratElement;

                    // If there was a currently selected/double clicked strategy on the tree after clicking
                    // on a strategy that is not the one currently loaded on the Strategy tab.
                    if(currentlySelectedStrategyOnTree != null && !clickedOnTreeStrategy.isFolder()) { 
                        // Check and update the button depending upon which strategy we are on.
                        if(clickedOnTreeStrategy.equals(currentlySelectedStrategyOnTree) ) {
                            // Launch Strategy is disabled when the clicked strategy is the one
                            // already loaded. While nothing has been loaded yet
                            // (currentlySelectedStrategyOnTree null), the button is left as it is.
                            btnLoadSet.setEnabled(false);
                        }
                        else {
                            btnLoadSet.setEnabled(true);
                        }
                        
                        iconPanel.removeAll();
                    }
                    
                    // Iterate thru the alerts for the strategy that was clicked.
                    if(clickedOnTreeStrategy.getAlertStrategy() != null && !clickedOnTreeStrategy.isFolder()) {
                        // images and imageType are parallel lists: 0 marks an alert, 1 a max
                        // filter and 2 a min filter. showImage reads both at the same index, so
                        // every add to one needs a matching add to the other.
                        for(ConfigWindowManager.Alert alert : clickedOnTreeStrategy.getAlertStrategy().getAlerts()) {
                            images.add(alert);
                            imageType.add(0);
                        }
                    }

                    if(!clickedOnTreeStrategy.isFolder()) {
                        // Update the Description area.
                        txtAreaStrategyDescription.setText(clickedOnTreeStrategy.getDescription());
                        txtAreaStrategyDescription.setCaretPosition(0);

                        // Iterate thru its Max filters.
                        for (Map.Entry<ConfigWindowManager.Filter, String> entry : clickedOnTreeStrategy.getPrepairedStrategy().getMaxFilters().entrySet()) {
                            images.add(entry.getKey());
                            imageType.add(1);
                        }
                        // Iterate thru its Min filters.
                        for (Map.Entry<ConfigWindowManager.Filter, String> entry : clickedOnTreeStrategy.getPrepairedStrategy().getMinFilters().entrySet()) {
                            images.add(entry.getKey());
                            imageType.add(2);
                        }

                        showImage(images, imageType);
                    }

                }
                else if (e.getClickCount() == 2 && !((ConfigWindowManager.StrategyElement) selPath.getLastPathComponent()).isFolder()) {
                    Object o = selPath.getLastPathComponent();
                    ConfigWindowManager.StrategyElement m = (ConfigWindowManager.StrategyElement) o;

                    // The double-clicked element becomes the loaded strategy before the tabs are
                    // filled, because populateTabsAfterSettingNewStrategy reads
                    // currentlySelectedStrategyOnTree.
                    currentlySelectedStrategyOnTree = m;

                    sRender.setDoubleClickedElement(o);

                    btnLoadSet.setEnabled(false);

                    // Populate the tabs when user double clicks on the strategy node.
                    populateTabsAfterSettingNewStrategy();
                    // The column lists are rebuilt after the new strategy is set, since
                    // loadSelectedAndAvailablePanels reads that strategy's columns.
                    loadSelectedAndAvailablePanels();
                    updateColumnPanels();
                }
            }
        }
    };
    strategyTreeView.addMouseListener(ml);

    // Set change listener on the tabs pane.
    tabStrategies.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            processTabChange();
        }
    });

    // Search listener for the Alerts.
    txtAlertKeyWord.addKeyListener(new KeyListener() {

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            // A search runs on every key release with the trimmed text. The result set mixes
            // types, and processAlertSearchResults keeps only the alerts.
            Set<Object> results = configurationWindowManager.search(txtAlertKeyWord.getText().trim());
            processAlertSearchResults(results);
        }
    });

    // Search listener for the Filters.
    txtFilterKeyword.addKeyListener(new KeyListener() {

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            Set<Object> results = configurationWindowManager.search(txtFilterKeyword.getText().trim());
            processFilterSearchResults(results);
        }
    });
    
    // Search listener for the Columns.
    txtKeyWordColumns.addKeyListener(new KeyListener() {

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            Set<Object> results = configurationWindowManager.search(txtKeyWordColumns.getText().trim());
            processSearchResultsForColumns(results);
        }
    });

    // Listeners for Exchanges checkboxes.
    chkArca.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Only user clicks reach setExchanges. setSelected in loadTheExchanges fires no
            // ActionEvent, so loading the boxes does not write back into the strategy.
            setExchanges(e);
        }
    });

    chkAMEX.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            setExchanges(e);
        }
    });

    chkIndices.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            setExchanges(e);
        }
    });

    chkNASDAQ.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            setExchanges(e);
        }
    });

    chkNYSE.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            setExchanges(e);
        }
    });

    chkPink.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            setExchanges(e);
        }
    });

    chkOTC.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            setExchanges(e);
        }
    });

    // Disable the UI until the images and settings are loaded.
    tabStrategies.setEnabled(false);
    // These stay disabled until showCurrentSettingsOnStartup, or the multi-strategy branch of
    // onLoadedInAWTThread, enables them.
    btnFlip.setEnabled(false);
    btnOK.setEnabled(false);
    btnCancel.setEnabled(false);
    btnLoadSet.setEnabled(false);

    // Closing the window via the top right x disposes it.
    this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
}

    /**
     * The form the data windows call. The fifth argument changes nothing: every caller passes false.
     */
    public ConfigWindow(java.awt.Frame parent, boolean modal, boolean columnChooserMode,
            boolean isMultiStrategy, boolean unused, ConnectionMaster connectionMaster,
            ConfigWindowManager.ConfigurationType configurationType, String config) {
        this(parent, modal, columnChooserMode, isMultiStrategy, connectionMaster, configurationType, config);
    }

    /**
     * For a strategy of a Multi-Strategy window: OK sets the config of its current DataWatcher, or
     * adds a new one for "(New Strategy)".
     */
    public ConfigWindow(java.awt.Frame parent, boolean modal, boolean columnChooserMode,
            boolean isMultiStrategy, boolean unused, ConnectionMaster connectionMaster,
            ConfigWindowManager.ConfigurationType configurationType, String config,
            MultiStrategy multiStrategy) {
        this(parent, modal, columnChooserMode, isMultiStrategy, unused, connectionMaster, configurationType, config);
        this.multiStrategy = multiStrategy;
    }

    /**
     * The extra columns are offered beside the display-only fields, as Multi-Strategy's
     * Strategy Name column.
     */
    public ConfigWindow(java.awt.Frame parent, boolean modal, boolean columnChooserMode,
            boolean isMultiStrategy, boolean unused, ConnectionMaster connectionMaster,
            ConfigWindowManager.ConfigurationType configurationType, String config,
            MultiStrategy multiStrategy, List<ConfigWindowManager.IDisplayColumn> extraColumns) {
        this(parent, modal, columnChooserMode, isMultiStrategy, unused, connectionMaster, configurationType, config, multiStrategy);
        this.extraColumns = extraColumns;
    }

    private MultiStrategy multiStrategy;

    private List<ConfigWindowManager.IDisplayColumn> extraColumns;

/**
 * Table model listener - over-ridden method.
 * param: TableModelEvent event
 * Loads when a check-box is toggled or an alert filter value is edited.
 * This listener is for the Alerts JTable tblAlertContents.
 */
    public void tableChanged(TableModelEvent e) {
        // Runs only for the Alerts table, which is registered for ALERTS in the constructor. The
        // cast requires an AlertTabModel.
        int column = e.getColumn();
        TableModel m = (TableModel) e.getSource();
        AlertTabModel model = (AlertTabModel) m;
        AlertBoolean aBool = model.getCheckedAlert();

        // Column 1 is the check box. A null AlertBoolean from the model means there is no row to
        // update.
        if (column == 1 && !(aBool == null)) {
            // Update the checked and unchecked list of the Alerts. 
            updateCheckedUncheckedAlerts(aBool);
        }
        // Column 3 is the quality text box. Its text becomes an alert quality only while the alert
        // is checked. Text typed on an unchecked row stays in filterDescription and is copied over
        // when the row is checked (updateCheckedUncheckedAlerts).
        if (column == 3 && aBool != null && aBool.isChecked) {
            String result = aBool.filterDescription;
            alertStrategy.getAlertQualities().put(aBool.alert, result);
        }
    }

/**
 * isDialogResultOK gets set by the button btnOK.
 * returns boolean (true=close from btnOK, false=close from btnCancel) 
 */
    public boolean getDialogResultOK() {
        return isDialogResultOK;
    }
    
    /**
     * Return the current strategy.
     * @return
     */
    public ConfigWindowManager.PrepairedStrategy getCurrentStrategy() {
        return strategy;
    }

/**
 * Method used for setting column, filter and row parameters of the Alert tab tblAlertContents JTable.
 */
    private void setAlertTabModelParameters() {
        CellPanelEditAndRender editRen;
        editRen = new CellPanelEditAndRender(ALERT_TEXT_BOX_SIZE);

        // Setting the custom table renderer to tblAlertContents.
        for (int i = 0; i < tblAlertContents.getColumnCount(); i++) {
            TableColumn tCol = tblAlertContents.getColumnModel().getColumn(i);

            if (i == 0 || i == 2 || i == 4) {
                // Using the customized AlertTabCustomRenderer for Alerts.
                tCol.setCellRenderer(new AlertTabCustomRenderer(imageCacheManager));
            }
            if (i == 3) {
                // Using the CellPanelEditAndRender class as the Editor and Renderer for text box panel.
                tCol.setCellEditor(editRen);
                tCol.setCellRenderer(editRen);
            }
        }

        // Initializing the column sizes.
        tblAlertContents.getColumnModel().getColumn(0).setMinWidth(ALERT_FILTER_ICON);
        tblAlertContents.getColumnModel().getColumn(0).setMaxWidth(ALERT_FILTER_ICON);
        tblAlertContents.getColumnModel().getColumn(1).setMinWidth(CHECK_BOX);
        tblAlertContents.getColumnModel().getColumn(1).setMaxWidth(CHECK_BOX);
        tblAlertContents.getColumnModel().getColumn(2).setMinWidth(ALERT_DESC);
        tblAlertContents.getColumnModel().getColumn(2).setMaxWidth(ALERT_DESC);
        tblAlertContents.getColumnModel().getColumn(3).setMinWidth(ALERT_TEXT_BOX);
        tblAlertContents.getColumnModel().getColumn(3).setMaxWidth(ALERT_TEXT_BOX);

        // Hiding the column header from view.
        jScrollPane3.getColumnHeader().setVisible(false);
        // Don't show grid lines.
        tblAlertContents.setShowGrid(false);
        // Alpha 0 makes the selection background fully transparent, so selecting a row does not
        // recolour it.
        tblAlertContents.setSelectionBackground(new java.awt.Color(0, 0, 0, 0));
    }

/**
 * Method used for setting column, filter and row parameters of the Filter tab tblFilterContents JTable.
 */
    private void setFilterTabModelParameters() {
        CellPanelEditAndRender editR;
        editR = new CellPanelEditAndRender(FILTER_TEXT_BOX_SIZE);

        for (int i = 0; i < tblFilterContents.getColumnCount(); i++) {
            TableColumn tCol = tblFilterContents.getColumnModel().getColumn(i);
            if (i == 2 || i == 4) {
                tCol.setCellRenderer(editR);
                tCol.setCellEditor(editR);
            }
            else {
                tCol.setCellRenderer(new FilterTabCustomRenderer(imageCacheManager));
            }
        }

        // Initializing the column sizes.
        tblFilterContents.getColumnModel().getColumn(0).setMinWidth(FILTER_DESC);
        tblFilterContents.getColumnModel().getColumn(0).setMaxWidth(FILTER_DESC);
        tblFilterContents.getColumnModel().getColumn(1).setMinWidth(ALERT_FILTER_ICON);
        tblFilterContents.getColumnModel().getColumn(1).setMaxWidth(ALERT_FILTER_ICON);
        tblFilterContents.getColumnModel().getColumn(2).setMinWidth(FILTER_TEXTBOX);
        tblFilterContents.getColumnModel().getColumn(2).setMaxWidth(FILTER_TEXTBOX);
        tblFilterContents.getColumnModel().getColumn(3).setMinWidth(ALERT_FILTER_ICON);
        tblFilterContents.getColumnModel().getColumn(3).setMaxWidth(ALERT_FILTER_ICON);
        tblFilterContents.getColumnModel().getColumn(4).setMinWidth(FILTER_TEXTBOX);
        tblFilterContents.getColumnModel().getColumn(4).setMaxWidth(FILTER_TEXTBOX);
        jScrollPane4.getColumnHeader().setVisible(false);
        tblFilterContents.setShowGrid(false);
        tblFilterContents.setSelectionBackground(new java.awt.Color(0, 0, 0, 0));
    }

/**
 * Method is an implementation of the interface ImageCacheManager.CachedImageAvailable. 
 * Notified when cached images become available.
 */
    public void onCachedImageAvailable() {
        // The callback is handed to the event thread with invokeLater before any component is
        // touched. Multi-strategy windows ignore it; onLoadedInAWTThread enables their UI instead.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!isMultiStrategy) {
                    showCurrentSettingsOnStartup();
                }
            }
        });
    }

/**
 * Method is an implementation of the interface SymbolListsCacheManager.Listener.
 * Loads the symbol lists again if there is an update to them.
 * params: SymbolListsCacheManager sender - the present list.
 * returns: void.
 */ 
    public void onChange(SymbolListsCacheManager sender) {
        // Rebuilds the combo box from the cache each time the lists change, including after the
        // refresh started in the constructor.
        loadTheSymbolLists();
    }

/**
 * Method to show the alert and filter icons of a strategy on the welcome panel.
 * params: ArrayList<Object> objects, ArrayList<Integer> types
 * returns: void
 */
    private void showImage(ArrayList<Object> objects, ArrayList<Integer> types) {
        // Redraws iconPanel from the parallel lists images and imageType (0 alert, 1 max filter, 2
        // min filter). Types are read from the imageType field by index; both callers pass that
        // field.
        JLabel picLabel = null;
        iconPanel.removeAll();

        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof ConfigWindowManager.Filter) {
                ConfigWindowManager.Filter filterImage = (ConfigWindowManager.Filter) objects.get(i);

                if (imageType.get(i) == 1) {
                    String toolText = "Max " + filterImage.getDescription();
                    // The tooltip gains the strategy's value and units for the matching max code,
                    // and if several entries match, the last one wins. Example: "Max <description>
                    // = 10 (<units>)".
                    if(null != clickedOnTreeStrategy && null != clickedOnTreeStrategy.getPrepairedStrategy()
                            && clickedOnTreeStrategy.getPrepairedStrategy().getMaxFilters() != null) {
                        // Look for and extract the filter parameter value.
                        for(Map.Entry<ConfigWindowManager.Filter, String> entry : clickedOnTreeStrategy.getPrepairedStrategy().getMaxFilters().entrySet()) {
                            if(filterImage.getMaxCode().equals(entry.getKey().getMaxCode()) && entry.getValue() != null) {
                                toolText = toolText + " = " + entry.getValue() + " (" + entry.getKey().getUnits() + ")";
                            }
                        }
                    }
                    ImageIcon image = imageCacheManager.getFilter(filterImage.getMaxCode());
                    picLabel = new JLabel(image);
                    picLabel.setToolTipText(toolText);
                    // The "WSF_" prefix marks filter icons. Alert icons are named by their bare
                    // internal code.
                    picLabel.setName("WSF_" + filterImage.getMaxCode());
                }
                else if (imageType.get(i) == 2) {
                    String toolText = "Min " + filterImage.getDescription();
                    if(null != clickedOnTreeStrategy && null != clickedOnTreeStrategy.getPrepairedStrategy()
                            && clickedOnTreeStrategy.getPrepairedStrategy().getMinFilters() != null) {
                        // Look for and extract the filter parameter value.
                        for(Map.Entry<ConfigWindowManager.Filter, String> entry : clickedOnTreeStrategy.getPrepairedStrategy().getMinFilters().entrySet()) {
                            if(filterImage.getMinCode().equals(entry.getKey().getMinCode()) && entry.getValue() != null) {
                                toolText = toolText + " = " + entry.getValue() + " (" + entry.getKey().getUnits() + ")";
                            }
                        }
                    }
                    ImageIcon image = imageCacheManager.getFilter(filterImage.getMinCode());
                    picLabel = new JLabel(image);
                    picLabel.setToolTipText(toolText);
                    picLabel.setName("WSF_" + filterImage.getMinCode());
                }

                iconPanel.add(picLabel);
            }
            else if (objects.get(i) instanceof ConfigWindowManager.Alert) {
                String textValue = "";
                ConfigWindowManager.Alert alertImage = (ConfigWindowManager.Alert) objects.get(i);
                ImageIcon image = imageCacheManager.getAlert(alertImage.getInternalCode());
                picLabel = new JLabel(image);
                String toolText = alertImage.getDescription();

                if (null != clickedOnTreeStrategy && null != clickedOnTreeStrategy.getAlertStrategy()
                        && clickedOnTreeStrategy.getAlertStrategy().getAlerts() != null) {
                    // Look for and extract the filter parameter value.
                    for (Map.Entry<ConfigWindowManager.Alert, String> entry : clickedOnTreeStrategy.getAlertStrategy().getAlertQualities().entrySet()) {
                        textValue = "";
                        // Alert tooltip example: "<description>; Filter = <value> (<filter
                        // description>)". Alerts without a quality keep the bare description.
                        if (alertImage.getInternalCode().equals(entry.getKey().getInternalCode()) && entry.getValue() != null) {
                            textValue = "; Filter = " + entry.getValue();

                            toolText = toolText + textValue + " (" + entry.getKey().getFilterDescription() + ")";
                        }
                    }
                }
                // The lowered bevel border sets alert icons apart from filter icons, which have no
                // border.
                picLabel.setBorder(BorderFactory.createLoweredBevelBorder());
                picLabel.setToolTipText(toolText);
                picLabel.setName(alertImage.getInternalCode());
                iconPanel.add(picLabel);
            }
        }

        iconPanel.validate();
        iconPanel.repaint();
    }

    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        tabStrategies = new javax.swing.JTabbedPane();
        tStrategy = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        strategyTreeView = new javax.swing.JTree();
        jPanel = new javax.swing.JPanel();
        btnLoadSet = new javax.swing.JButton();
        scrPanelStrategy = new javax.swing.JScrollPane();
        strategyPanelMain = new javax.swing.JPanel();
        txtAreaStrategyDescription = new javax.swing.JTextPane();
        iconPanel = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        tAlert = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        lblAlertCategory = new javax.swing.JLabel();
        lblAlertKeyword = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        cboCategoryAlert = new javax.swing.JComboBox();
        txtAlertKeyWord = new javax.swing.JTextField();
        btnAlertHideUnused = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        tblAlertContents = new javax.swing.JTable();
        tFilter = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        lblFilterCategory = new javax.swing.JLabel();
        lblFilterKeyword = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        txtFilterKeyword = new javax.swing.JTextField();
        cboCategoryFilter = new javax.swing.JComboBox();
        btnFilterHideUnused = new javax.swing.JButton();
        jScrollPane4 = new javax.swing.JScrollPane();
        tblFilterContents = new javax.swing.JTable();
        tSymbolList = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        rdoExchange = new javax.swing.JRadioButton();
        jLabel3 = new javax.swing.JLabel();
        chkNYSE = new javax.swing.JCheckBox();
        chkAMEX = new javax.swing.JCheckBox();
        chkOTC = new javax.swing.JCheckBox();
        chkIndices = new javax.swing.JCheckBox();
        chkArca = new javax.swing.JCheckBox();
        chkNASDAQ = new javax.swing.JCheckBox();
        chkPink = new javax.swing.JCheckBox();
        rdoCustSymbolLists = new javax.swing.JRadioButton();
        jLabel4 = new javax.swing.JLabel();
        cboSymbolList = new javax.swing.JComboBox();
        jLabel5 = new javax.swing.JLabel();
        btnNew = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnDelete = new javax.swing.JButton();
        tColumns = new javax.swing.JPanel();
        lblColumnKeyword = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        lblColumnCategory = new javax.swing.JLabel();
        cboCategoryColumns = new javax.swing.JComboBox();
        txtKeyWordColumns = new javax.swing.JTextField();
        jScrollPane2 = new javax.swing.JScrollPane();
        lstAvailable = new javax.swing.JList();
        jScrollPane7 = new javax.swing.JScrollPane();
        lstSelected = new javax.swing.JList();
        btnAdd = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        tSummary = new javax.swing.JPanel();
        txtWindowName = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        lblChanges = new javax.swing.JLabel();
        jScrollPane5 = new javax.swing.JScrollPane();
        pnlRecentChanges = new javax.swing.JPanel();
        jScrollPane6 = new javax.swing.JScrollPane();
        pnlSummary = new javax.swing.JPanel();
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        btnFlip = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jSplitPane1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        jSplitPane1.setDividerLocation(250);

        strategyTreeView.setModel(new javax.swing.tree.DefaultTreeModel(
            new javax.swing.tree.DefaultMutableTreeNode("root")
        ));
        strategyTreeView.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        strategyTreeView.setRootVisible(false);
        jScrollPane1.setViewportView(strategyTreeView);

        jSplitPane1.setLeftComponent(jScrollPane1);

        btnLoadSet.setText("Launch Strategy");
        btnLoadSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadSetActionPerformed(evt);
            }
        });

        scrPanelStrategy.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        txtAreaStrategyDescription.setEditable(false);
        txtAreaStrategyDescription.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        iconPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        iconPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // Shown until the first showImage call clears iconPanel.
        jLabel10.setFont(new java.awt.Font("sansserif", 2, 36));
        jLabel10.setText("please wait.....");
        iconPanel.add(jLabel10);

        javax.swing.GroupLayout strategyPanelMainLayout = new javax.swing.GroupLayout(strategyPanelMain);
        strategyPanelMain.setLayout(strategyPanelMainLayout);

        strategyPanelMainLayout.setHorizontalGroup(
            strategyPanelMainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(strategyPanelMainLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(strategyPanelMainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(iconPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 334, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtAreaStrategyDescription, javax.swing.GroupLayout.PREFERRED_SIZE, 342, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(20, Short.MAX_VALUE))
        );
        strategyPanelMainLayout.setVerticalGroup(
            strategyPanelMainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(strategyPanelMainLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtAreaStrategyDescription)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(iconPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                .addContainerGap())
        );

        scrPanelStrategy.setViewportView(strategyPanelMain);

        javax.swing.GroupLayout jPanelLayout = new javax.swing.GroupLayout(jPanel);
        jPanel.setLayout(jPanelLayout);
        jPanelLayout.setHorizontalGroup(
            jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelLayout.createSequentialGroup()
                        .addComponent(btnLoadSet)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(scrPanelStrategy, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        jPanelLayout.setVerticalGroup(
            jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrPanelStrategy, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnLoadSet)
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel);

        javax.swing.GroupLayout tStrategyLayout = new javax.swing.GroupLayout(tStrategy);
        tStrategy.setLayout(tStrategyLayout);
        tStrategyLayout.setHorizontalGroup(
            tStrategyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tStrategyLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE)
                .addContainerGap())
        );
        tStrategyLayout.setVerticalGroup(
            tStrategyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tStrategyLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1)
                .addContainerGap())
        );

        // Tabs are added in the order Strategy 0, Alerts 1, Filters 2, Symbol List(s) 3, Columns
        // 4, Summary 5. The removals in the constructor and the index checks in processTabChange
        // and btnOKActionPerformed depend on this order.
        tabStrategies.addTab("Strategy", tStrategy);

        jLabel6.setText("Search Alerts by:");

        lblAlertCategory.setText("Category");
        lblAlertCategory.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblAlertCategoryMouseClicked(evt);
            }
        });

        lblAlertKeyword.setText("Keyword");
        lblAlertKeyword.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblAlertKeywordMouseClicked(evt);
            }
        });

        jLabel7.setText("||");

        cboCategoryAlert.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cboCategoryAlertActionPerformed(evt);
            }
        });
        cboCategoryAlert.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                cboCategoryAlertFocusGained(evt);
            }
        });

        btnAlertHideUnused.setText("Hide Unused");
        btnAlertHideUnused.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlertHideUnusedActionPerformed(evt);
            }
        });

        tblAlertContents.setFont(new java.awt.Font("Arial", 0, 11));
        tblAlertContents.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        tblAlertContents.setAutoscrolls(false);
        tblAlertContents.setRowHeight(40);
        tblAlertContents.setSelectionBackground(new java.awt.Color(55, 103, 138));
        jScrollPane3.setViewportView(tblAlertContents);

        javax.swing.GroupLayout tAlertLayout = new javax.swing.GroupLayout(tAlert);
        tAlert.setLayout(tAlertLayout);
        tAlertLayout.setHorizontalGroup(
            tAlertLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tAlertLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tAlertLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3)
                    .addGroup(tAlertLayout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addGap(18, 18, 18)
                        .addComponent(lblAlertCategory)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel7)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblAlertKeyword)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txtAlertKeyWord, javax.swing.GroupLayout.PREFERRED_SIZE, 137, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cboCategoryAlert, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnAlertHideUnused)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        tAlertLayout.setVerticalGroup(
            tAlertLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tAlertLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(tAlertLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(lblAlertCategory)
                    .addComponent(lblAlertKeyword)
                    .addComponent(jLabel7)
                    .addComponent(txtAlertKeyWord, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cboCategoryAlert, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnAlertHideUnused))
                .addGap(18, 18, 18)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 280, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(12, Short.MAX_VALUE))
        );

        tabStrategies.addTab("Alerts", tAlert);

        jLabel8.setText("Search Filters by:");

        lblFilterCategory.setText("Category");
        lblFilterCategory.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblFilterCategoryMouseClicked(evt);
            }
        });

        lblFilterKeyword.setText("Keyword");
        lblFilterKeyword.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblFilterKeywordMouseClicked(evt);
            }
        });

        jLabel9.setText("||");

        cboCategoryFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cboCategoryFilterActionPerformed(evt);
            }
        });
        cboCategoryFilter.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                cboCategoryFilterFocusGained(evt);
            }
        });

        btnFilterHideUnused.setText("Hide Unused");
        btnFilterHideUnused.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFilterHideUnusedActionPerformed(evt);
            }
        });

        tblFilterContents.setFont(new java.awt.Font("Arial", 0, 11));
        tblFilterContents.setAutoscrolls(false);
        tblFilterContents.setRowHeight(40);
        tblFilterContents.setSelectionBackground(new java.awt.Color(55, 103, 138));
        jScrollPane4.setViewportView(tblFilterContents);

        javax.swing.GroupLayout tFilterLayout = new javax.swing.GroupLayout(tFilter);
        tFilter.setLayout(tFilterLayout);
        tFilterLayout.setHorizontalGroup(
            tFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tFilterLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane4)
                    .addGroup(tFilterLayout.createSequentialGroup()
                        .addComponent(jLabel8)
                        .addGap(18, 18, 18)
                        .addComponent(lblFilterCategory)
                        .addGap(7, 7, 7)
                        .addComponent(jLabel9)
                        .addGap(5, 5, 5)
                        .addComponent(lblFilterKeyword)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txtFilterKeyword, javax.swing.GroupLayout.PREFERRED_SIZE, 137, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cboCategoryFilter, javax.swing.GroupLayout.PREFERRED_SIZE, 162, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnFilterHideUnused)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        tFilterLayout.setVerticalGroup(
            tFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tFilterLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addGroup(tFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(lblFilterCategory)
                    .addComponent(lblFilterKeyword)
                    .addComponent(jLabel9)
                    .addComponent(txtFilterKeyword, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cboCategoryFilter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnFilterHideUnused))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabStrategies.addTab("Filters", tFilter);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Filter by Symbols Listed In", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.TOP));

        buttonGroup1.add(rdoExchange);
        rdoExchange.setSelected(true);
        rdoExchange.setText("Predefined Exchange Symbol Lists");
        // Only rdoExchange has a listener. Choosing the custom lists radio deselects it through
        // buttonGroup1, which fires this item event too.
        rdoExchange.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rdoExchangeItemStateChanged(evt);
            }
        });

        jLabel3.setText("Exchanges");

        chkNYSE.setText("New York Stock Exchange (NYSE)");
        // Each exchange check box's name is the exchange's internal code. getCheckBoxState and
        // setExchanges look exchanges up by that name, so the names must match the manager's
        // codes.
        chkNYSE.setName("X_NYSE");

        chkAMEX.setText("American Stock Exchange (AMEX)");
        chkAMEX.setName("X_AMEX");

        chkOTC.setText("OTC / Bulletin Board");
        chkOTC.setName("X_OTC");

        chkIndices.setText("Indices");
        chkIndices.setName("XX");

        chkArca.setText("NYSE Arca");
        chkArca.setName("X_ARCA");

        chkNASDAQ.setText("NASDAQ");
        chkNASDAQ.setName("XN");

        chkPink.setText("Pink Sheets");
        chkPink.setName("X_PINK");

        buttonGroup1.add(rdoCustSymbolLists);
        rdoCustSymbolLists.setText("Custom Symbol Lists");

        jLabel4.setText("Custom Symbol List to Use");

        cboSymbolList.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cboSymbolListItemStateChanged(evt);
            }
        });

        jLabel5.setText("Please first create a Symbol List.");

        btnNew.setText("New");
        btnNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewActionPerformed(evt);
            }
        });

        btnEdit.setText("Edit");
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });

        btnDelete.setText("Delete");
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(48, 48, 48)
                                .addComponent(chkNYSE))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(chkOTC)
                                    .addComponent(chkAMEX)
                                    .addComponent(chkIndices))))
                        .addGap(76, 76, 76)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(chkPink)
                            .addComponent(chkNASDAQ)
                            .addComponent(chkArca)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(22, 22, 22)
                                .addComponent(jLabel3))
                            .addComponent(rdoExchange)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(rdoCustSymbolLists)
                                    .addGroup(jPanel2Layout.createSequentialGroup()
                                        .addGap(22, 22, 22)
                                        .addComponent(jLabel4)))
                                .addGap(105, 105, 105)
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel5, javax.swing.GroupLayout.PREFERRED_SIZE, 190, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                            .addComponent(btnNew, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(btnEdit, javax.swing.GroupLayout.PREFERRED_SIZE, 84, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(btnDelete, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addGap(6, 6, 6))
                                        .addComponent(cboSymbolList, javax.swing.GroupLayout.PREFERRED_SIZE, 268, javax.swing.GroupLayout.PREFERRED_SIZE)))))))
                .addContainerGap(68, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addComponent(rdoExchange)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(chkNYSE)
                    .addComponent(chkArca))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(chkAMEX)
                    .addComponent(chkNASDAQ))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(chkOTC)
                    .addComponent(chkPink))
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(34, 34, 34)
                        .addComponent(jLabel5)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cboSymbolList, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(chkIndices)
                        .addGap(12, 12, 12)
                        .addComponent(rdoCustSymbolLists)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel4)))
                .addContainerGap(79, Short.MAX_VALUE))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnDelete)
                    .addComponent(btnEdit)
                    .addComponent(btnNew))
                .addGap(34, 34, 34))
        );

        javax.swing.GroupLayout tSymbolListLayout = new javax.swing.GroupLayout(tSymbolList);
        tSymbolList.setLayout(tSymbolListLayout);
        tSymbolListLayout.setHorizontalGroup(
            tSymbolListLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tSymbolListLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        tSymbolListLayout.setVerticalGroup(
            tSymbolListLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tSymbolListLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabStrategies.addTab("Symbol List(s)", tSymbolList);

        tColumns.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Column Configuration", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.TOP));

        lblColumnKeyword.setText("Keyword");
        lblColumnKeyword.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblColumnKeywordMouseClicked(evt);
            }
        });

        jLabel11.setText("||");

        lblColumnCategory.setText("Category");
        lblColumnCategory.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblColumnCategoryMouseClicked(evt);
            }
        });

        cboCategoryColumns.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cboCategoryColumnsActionPerformed(evt);
            }
        });

        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        lstAvailable.setToolTipText("");
        jScrollPane2.setViewportView(lstAvailable);

        jScrollPane7.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane7.setViewportView(lstSelected);

        btnAdd.setText("Add  >>");
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        btnRemove.setText("<<  Remove");
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        jLabel12.setText("Selected:");

        jLabel13.setText("Available:");

        javax.swing.GroupLayout tColumnsLayout = new javax.swing.GroupLayout(tColumns);
        tColumns.setLayout(tColumnsLayout);
        tColumnsLayout.setHorizontalGroup(
            tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, tColumnsLayout.createSequentialGroup()
                .addContainerGap(59, Short.MAX_VALUE)
                .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(tColumnsLayout.createSequentialGroup()
                        .addComponent(lblColumnCategory)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel11)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblColumnKeyword))
                    .addGroup(tColumnsLayout.createSequentialGroup()
                        .addComponent(cboCategoryColumns, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtKeyWordColumns, javax.swing.GroupLayout.PREFERRED_SIZE, 173, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(tColumnsLayout.createSequentialGroup()
                        .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(tColumnsLayout.createSequentialGroup()
                                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 186, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(btnAdd, javax.swing.GroupLayout.PREFERRED_SIZE, 97, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(btnRemove, javax.swing.GroupLayout.PREFERRED_SIZE, 97, javax.swing.GroupLayout.PREFERRED_SIZE)))
                            .addComponent(jLabel13))
                        .addGap(18, 18, 18)
                        .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel12)
                            .addComponent(jScrollPane7, javax.swing.GroupLayout.PREFERRED_SIZE, 185, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addGap(68, 68, 68))
        );
        tColumnsLayout.setVerticalGroup(
            tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tColumnsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblColumnCategory)
                    .addComponent(lblColumnKeyword)
                    .addComponent(jLabel11))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cboCategoryColumns, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtKeyWordColumns, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel12)
                    .addComponent(jLabel13))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(tColumnsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jScrollPane7, javax.swing.GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)
                    .addComponent(jScrollPane2))
                .addGap(16, 16, 16))
            .addGroup(tColumnsLayout.createSequentialGroup()
                .addGap(134, 134, 134)
                .addComponent(btnAdd)
                .addGap(18, 18, 18)
                .addComponent(btnRemove)
                .addContainerGap())
        );

        tabStrategies.addTab("Columns", tColumns);

        txtWindowName.setToolTipText("");

        jLabel1.setText("Window Name:");

        jLabel2.setText("Current Strategy Description:");

        lblChanges.setText("Recent Changes:");

        jScrollPane5.setBorder(null);
        jScrollPane5.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        pnlRecentChanges.setBorder(new SoftBevelBorder(1));
        pnlRecentChanges.setDoubleBuffered(false);
        pnlRecentChanges.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        jScrollPane5.setViewportView(pnlRecentChanges);

        jScrollPane6.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        pnlSummary.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 1));
        pnlSummary.setLayout(new javax.swing.BoxLayout(pnlSummary, javax.swing.BoxLayout.Y_AXIS));
        jScrollPane6.setViewportView(pnlSummary);

        javax.swing.GroupLayout tSummaryLayout = new javax.swing.GroupLayout(tSummary);
        tSummary.setLayout(tSummaryLayout);
        tSummaryLayout.setHorizontalGroup(
            tSummaryLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tSummaryLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tSummaryLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtWindowName)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(lblChanges)
                    .addComponent(jScrollPane6, javax.swing.GroupLayout.PREFERRED_SIZE, 647, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, 641, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        tSummaryLayout.setVerticalGroup(
            tSummaryLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tSummaryLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(12, 12, 12)
                .addComponent(txtWindowName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane6, javax.swing.GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblChanges)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        tabStrategies.addTab("Summary", tSummary);

        btnOK.setText("OK");
        btnOK.setToolTipText("");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.setToolTipText("");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnFlip.setText("Flip");
        btnFlip.setToolTipText("");
        btnFlip.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFlipActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(btnFlip, javax.swing.GroupLayout.PREFERRED_SIZE, 76, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnOK, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 81, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(17, 17, 17))
                    .addComponent(tabStrategies, javax.swing.GroupLayout.PREFERRED_SIZE, 659, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 14, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(28, Short.MAX_VALUE)
                .addComponent(tabStrategies, javax.swing.GroupLayout.PREFERRED_SIZE, 378, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnFlip)
                    .addComponent(btnOK)
                    .addComponent(btnCancel))
                .addGap(15, 15, 15))
        );

        pack();
    }
    
/**
 * Method is an implementation of the interface ConfigWindowManager.IConfigWindowManagerCallback.
 * Callback(s) now queued on the AWT thread.
 * Means: the loading of the WindowManager was complete.
 * returns: Implicit void.
 */ 
    public void onLoaded(ConfigWindowManager configurationWindowManager) {
        // The callback is queued on the event thread because everything after it touches Swing
        // components.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                onLoadedInAWTThread();
            }
        });
    }

/**
 * Runs on the AWT thread once the ConfigWindowManager has loaded.
 * Fills the category combo boxes, sets the strategy from the current settings (or a blank one)
 * and either shows the current settings or, in multi-strategy mode, shows its window name and
 * enables the UI.
 */
    void onLoadedInAWTThread() {
        // loadImageCache must run first: it fills allAlertList, masterFilterMap and
        // masterFilterColumn, which the tab and column code below reads. addStrategyNodes installs
        // the StrategyTreeRenderer that showCurrentSettingsOnStartup casts to.
        loadImageCache();
        addStrategyNodes();
        loadAlertFilterCategoryLists();

        cboCategoryAlert.removeAllItems();
        cboCategoryFilter.removeAllItems();

        // Populate Alert Category combobox.
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // Adding the first item to an empty combo box selects it and fires an action event;
            // the loading flags swallow that first event, so no search runs here. "All Categories"
            // must stay at index 0 because the category labels reset to index 0, and the search
            // methods match "Hide Unused" by its text.
            cboCategoryAlert.addItem("All Categories");
            cboCategoryFilter.addItem("All Categories");
            cboCategoryColumns.addItem("All Categories");

            for(Category c : alertCategoryList) {
                cboCategoryAlert.addItem(c.userViewString);
            }
            cboCategoryAlert.addItem("Hide Unused");
        }

        if(configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST) {
            cboCategoryFilter.addItem("All Categories"); // for Top List Only.
            cboCategoryColumns.addItem("All Categories"); // for Top List Only.
        }

        // Populate Filter Category combobox.
        for(Category c : filterCategoryList) {
            cboCategoryFilter.addItem(c.userViewString);
            cboCategoryColumns.addItem(c.userViewString);
        }
        cboCategoryFilter.addItem("Hide Unused");

        /**
         * Set the strategy to the current settings.
         */
        if(configurationWindowManager.getCurrentSettings() == null) {
            if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                setStrategy(new ConfigWindowManager.AlertStrategy());
            }
            else {
                setStrategy(new ConfigWindowManager.TopListStrategy());
            }
        } else {
            if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                setStrategy(new ConfigWindowManager.AlertStrategy(configurationWindowManager.getCurrentSettings()));
            }
            else {
                setStrategy(new ConfigWindowManager.TopListStrategy(configurationWindowManager.getCurrentSettings()));
            }
        }

        /**
         * Loading two panels for display: columns picked, and columns available.
         */
        loadSelectedAndAvailablePanels();
        // Render for the columns panels and lists.
        updateColumnPanels();

        // Multi-strategy windows skip the exchanges and the current-settings display; they only
        // show the window name and enable the UI.
        if(!isMultiStrategy) {
            loadTheExchanges();
            // Show the current strategy settings on the tabs.
            showCurrentSettingsOnStartup();
        }
        else { // for multi-strategy mode.
            txtWindowName.setText(strategy.getWindowName());
            tabStrategies.setEnabled(true);
            btnFlip.setEnabled(true);
            btnOK.setEnabled(true);
            btnCancel.setEnabled(true);
        }
        // The lists may have come before the strategy; this chooses the strategy's list among them.
        loadTheSymbolLists();
    }

/**
 * Method used for loading the categories: Alerts and Filters, from the ConfigWindowManager.
 */
    private void loadAlertFilterCategoryLists() {
        // && binds tighter than ||, so alert categories load for ALERTS windows, or for any
        // multi-strategy window outside column chooser mode. Both lists are appended to and never
        // cleared, so this runs once per load.
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS || isMultiStrategy && !columnChooserMode) {
            for(String s : configurationWindowManager.getCategoriesAlerts()) {
                Category category = new Category();
                category.rawString = s;
                category.userViewString = getPleasingCategoryString(s);

                alertCategoryList.add(category);
            }
        }

        for(String str : configurationWindowManager.getCategoriesFilters()) {
            Category ctgry = new Category();
            ctgry.rawString = str;
            ctgry.userViewString = getPleasingCategoryString(str);

            filterCategoryList.add(ctgry);
        }
    }

/**
 * Method used for display reasons (user view). In order to make the String look better on the JComboBox(es). 
 * Drops the first and last character and splits the words on non-breaking spaces; sets first letter of first word to upper case. 
 * The remaining words first letter will be upper case, unless the word is a: "of, and, vs, the, a, an, to, from, in".
 * "nbbo" is written as "NBBO".
 */
    public static String getPleasingCategoryString(String rawString) {
        String newString = "";

        // An empty raw string returns at once. Any other input needs at least two characters,
        // because the first and last are always dropped.
        if(rawString.equals("")) {
            return "";
        }

        String firstPass = rawString.substring(1, rawString.length() - 1);
        String strippedString = firstPass.toLowerCase();
        // Only non-breaking spaces split words. An ordinary space stays inside a word, so only the
        // letter after each U+00A0 is raised.
        String[] words = strippedString.split("\u00A0");

        int count = 0;
        for(String word : words) {
            // "nbbo" is upper-cased wherever it appears, even as the first word. The count still
            // advances, so the next word is not treated as the first.
            if("nbbo".equals(word)) {
                String w = word.toUpperCase();
                newString += w + " ";
                
                count++;
                continue;
            }
            if(count == 0) {
                // The first word replaces newString rather than being appended. It is always
                // capitalised, even when it is one of the small words.
                newString = words[count].substring(0, 1).toUpperCase() + words[count].substring(1);
                newString += " ";
            }
            else if("of".equals(word) || "and".equals(word)
                    || "vs".equals(word) || "the".equals(word)
                    || "a".equals(word) || "an".equals(word)
                    || "to".equals(word) || "from".equals(word)
                    || "in".equals(word)) {
                // Keep the word lowercase.
                newString += word + " ";
            }
            else {
                String element = words[count].substring(0, 1).toUpperCase() + words[count].substring(1);
                newString += element + " ";
            }
            
            count++;
        }
        
        String retVal = newString.trim();
        
        return retVal;
    }

/**
 * Method used to set either an AlertStrategy or TopListStrategy.
 * Always sets the strategy property, and the matching typed strategy.
 */
    private void setStrategy(ConfigWindowManager.PrepairedStrategy strategy) {
        // Only the typed field matching the runtime class is replaced; the other keeps its earlier
        // object.
        this.strategy = strategy;
        
        if(strategy instanceof ConfigWindowManager.AlertStrategy) {
            alertStrategy = (ConfigWindowManager.AlertStrategy) strategy;
        }
        else if(strategy instanceof ConfigWindowManager.TopListStrategy) {
            topListStrategy = (ConfigWindowManager.TopListStrategy) strategy;
        }
    }

/**
 * Method used to pass the initial configuration string on to a new ConfigWindowManager,
 * which loads the data for the window from the server.
 */
    private void setInitialConfig(String configString) {
        // An earlier manager is abandoned before a new one starts loading. Completion arrives
        // later through onLoaded, not on return from this call.
        if (configurationWindowManager != null) {
            configurationWindowManager.abandon();
        }
        configurationWindowManager = new ConfigWindowManager();
        configurationWindowManager.loadFromServer(connectionMaster, configurationType, this, configString);
    }

/**
 * Method uses configurationWindowManager (ConfigWindowManager) to get the StrategyElement tree.  
 * This will "pass" the tree into StrategyTreeModel and set it to the tree on the visual display. 
 */
    private void addStrategyNodes() {
        // Column chooser mode has no Strategy tab, so the tree keeps the model set in
        // initComponents.
        if (!columnChooserMode) {
            strategyTreeView.setModel(null);

            ConfigWindowManager.StrategyElement top = configurationWindowManager.getStrategyTree();

            StrategyTreeModel model = new StrategyTreeModel(top);
            strategyTreeView.setCellRenderer(new StrategyTreeRenderer(configurationType));
            strategyTreeView.setModel(model);
        }
    }

/**
 * Method to help load the current strategy when the dialog is first loaded for the user. 
 * Only called when not in multi-strategy mode.
 */
    private final void showCurrentSettingsOnStartup() {
        // Enable the UI when the image cache has been loaded and the settings are loaded/set as well.
        tabStrategies.setEnabled(true);
        btnFlip.setEnabled(true);
        btnOK.setEnabled(true);
        btnCancel.setEnabled(true);

        // Without the strategy tree renderer (column chooser mode) there is no strategy tab to fill.
        if (!(strategyTreeView.getCellRenderer() instanceof StrategyTreeRenderer)) {
            return;
        }

        // To show the alerts images and description on the strategy tab.
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            TreeCellRenderer treeRender = strategyTreeView.getCellRenderer();
            StrategyTreeRenderer r = (StrategyTreeRenderer) treeRender;

            // When the renderer holds no current-settings element, only the UI is enabled.
            ConfigWindowManager.StrategyElement myCurrentSettings = r.getCurrentSettingsElement();

            if (null != myCurrentSettings) {
                btnLoadSet.setEnabled(false);
                txtWindowName.setText(myCurrentSettings.getPrepairedStrategy().getWindowName());

                images.clear();
                imageType.clear();

                // Populate the Description panel.
                txtAreaStrategyDescription.setText(myCurrentSettings.getDescription());

                // Get the Alerts settings.
                for (ConfigWindowManager.Alert alert : myCurrentSettings.getAlertStrategy().getAlerts()) {
                    // Same parallel order as a tree click: alerts (0), max filters (1), min
                    // filters (2).
                    images.add(alert);
                    imageType.add(0);
                }

                // Get the Max Filter settings.
                for (Map.Entry<ConfigWindowManager.Filter, String> pair : myCurrentSettings.getAlertStrategy().getMaxFilters().entrySet()) {
                    images.add(pair.getKey()); // add the key for each filter in pair.
                    imageType.add(1);
                }

                // Get the Min Filter settings.
                for (Map.Entry<ConfigWindowManager.Filter, String> pair : myCurrentSettings.getAlertStrategy().getMinFilters().entrySet()) {
                    images.add(pair.getKey()); // add the key for each filter in pair.
                    imageType.add(2);
                }

                // Keep track of the current strategy.
                currentlySelectedStrategyOnTree = myCurrentSettings;

                showImage(images, imageType);

                // Set the removeHeartBeatAlert to true if it is the only Alert in the Strategy.
                if(myCurrentSettings.getAlertStrategy().getAlerts().size() == 1) {
                    for(ConfigWindowManager.Alert a : myCurrentSettings.getAlertStrategy().getAlerts()) {
                        if(a.getInternalCode().equals("HB")) {
                            removeHeartBeatAlert = true;
                        }
                    }
                }
            }
        } else if(configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST) { // For Top List.
            StrategyTreeRenderer r = (StrategyTreeRenderer) strategyTreeView.getCellRenderer();
            ConfigWindowManager.StrategyElement myCurrentSettings = r.getCurrentSettingsElement();

            if (null != myCurrentSettings) {
                btnLoadSet.setEnabled(false);
                txtWindowName.setText(myCurrentSettings.getPrepairedStrategy().getWindowName());

                // Populate the Description panel.
                txtAreaStrategyDescription.setText(myCurrentSettings.getDescription());

                images.clear();
                imageType.clear();

                // Get the Max Filter settings.
                for(Map.Entry<ConfigWindowManager.Filter, String> pair : topListStrategy.getMaxFilters().entrySet()) {
                    images.add(pair.getKey());
                    imageType.add(1);
                }

                // Get the Min Filter settings.
                for(Map.Entry<ConfigWindowManager.Filter, String> pair : topListStrategy.getMinFilters().entrySet()) {
                    images.add(pair.getKey()); // add the key for each filter in pair.
                    imageType.add(2);
                }

                // Keep track of the current strategy.
                currentlySelectedStrategyOnTree = myCurrentSettings;

                // Only the typed field is replaced here and strategy is not changed, so the filter
                // table listener writes to both. The icons above come from topListStrategy as it
                // was before this replacement.
                topListStrategy = myCurrentSettings.getTopListStrategy();

                showImage(images, imageType);
            }
        }
    }
    
/**
 * Method used to update the 2 list models on the Columns Configuration tab.
 * Usually called after any change in the contents of a list.
 */
    private void updateColumnPanels() {

        // Display-only fields are listed before filters in both lists. The models are shared with
        // lstSelected and lstAvailable, so clearing them empties the lists on screen.
        modelSelect.clear();
        // Make all changes to selected list first.
        for (String selectedField : usersChoiceColumnFields) {
            modelSelect.addElement(selectedField);
        }
        for (String selectedFilter : usersChoiceColumnFilters) {
            modelSelect.addElement(selectedFilter);
        }

        modelAvail.clear();
        // Then make all changes to available list.
        for (String availableField : availableColumnFields) {
            modelAvail.addElement(availableField);
        }
        for (String availableFilter : availableColumnFilters) {
            modelAvail.addElement(availableFilter);
        }
    }
    
/**
 * To load both columns panels GUI lists.
 * Filters, fields are loaded, then the user's selected columns are removed from the available lists.
 */
    private void loadSelectedAndAvailablePanels() {
        /**
         * Clear all the panels in columns tab.
         */
        displayOnlyFields.clear();

        // Clear all the models.
        availableColumnFields.clear();
        usersChoiceColumnFields.clear();
        usersChoiceColumnFilters.clear();
        modelAvail.clear();
        modelSelect.clear();

        // availableColumnFilters is replaced by a new list of every filter code, in
        // masterFilterColumn's HashMap order.
        availableColumnFilters = getAvailableFiltersUponStrategyChange();
        allDisplayOnlyFields = new ArrayList<ConfigWindowManager.DisplayOnlyField>(configurationWindowManager.getDisplayOnlyFieldsInOrder());
        if (null != extraColumns) {
            for (ConfigWindowManager.IDisplayColumn column : extraColumns) {
                allDisplayOnlyFields.add((ConfigWindowManager.DisplayOnlyField)column);
            }
        }
        
        // Display-only fields keep the manager's order and all start out as available.
        for(ConfigWindowManager.DisplayOnlyField f : allDisplayOnlyFields) {
            displayOnlyFields.put(f.getInternalCode(), f.getDescription());
            availableColumnFields.add(f.getInternalCode());
        }

        lstAvailable.setModel(modelAvail);
        lstAvailable.setCellRenderer(new ColumnConfigurationRenderer(imageCacheManager, displayOnlyFields, masterFilterColumn));
        lstSelected.setModel(modelSelect);
        lstSelected.setCellRenderer(new ColumnConfigurationRenderer(imageCacheManager, displayOnlyFields, masterFilterColumn));

        /**
         * Add to: usersChoiceColumnFields, usersChoiceColumnFilters for the Selected column list.
         * Then remove matches from availableColumnFields, availableColumnFilters from the Available column list.
         */
        if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // A null column list leaves everything available. Each chosen column is removed from
            // the matching available list.
            if(alertStrategy.getColumns() != null) {
                for(ConfigWindowManager.IDisplayColumn column : alertStrategy.getColumns()) {
                    if(column instanceof ConfigWindowManager.DisplayOnlyField) {
                        usersChoiceColumnFields.add(column.getInternalCode());
                    } else {
                        usersChoiceColumnFilters.add(column.getInternalCode());
                    }


                    for(String item : usersChoiceColumnFields) {
                        if(availableColumnFields.contains(item)) {
                            availableColumnFields.remove(item);
                        }
                    }
                    for(String item : usersChoiceColumnFilters) {
                        if(availableColumnFilters.contains(item)) {
                            availableColumnFilters.remove(item);
                        }
                    }
                }
            }
        } else {
            if(topListStrategy.getColumns() != null) {
                for(ConfigWindowManager.IDisplayColumn column : topListStrategy.getColumns()) {
                    if(column instanceof ConfigWindowManager.DisplayOnlyField) {
                        usersChoiceColumnFields.add(column.getInternalCode());
                    } else {
                        usersChoiceColumnFilters.add(column.getInternalCode());
                    }

                    for(String item : usersChoiceColumnFields) {
                        if(availableColumnFields.contains(item)) {
                            availableColumnFields.remove(item);
                        }
                    }
                    for(String item : usersChoiceColumnFilters) {
                        if(availableColumnFilters.contains(item)) {
                            availableColumnFilters.remove(item);
                        }
                    }
                }
            }
        }
    }

/**
 * Returns the internal codes of all filters stored in masterFilterColumn.
 */     
    private ArrayList<String> getAvailableFiltersUponStrategyChange() {
        ArrayList<String> temp = new ArrayList<String>();

        // HashMap iteration order is unspecified, so the available filters have no fixed order.
        for(Map.Entry<String, ConfigWindowManager.Filter> entry : masterFilterColumn.entrySet()) {
            temp.add(entry.getValue().getInternalCode());
        }

        return temp;
    }

/**
 * Method used to update the exchange check boxes for the current strategy.
 */
    private void loadTheExchanges() {
        // A box is checked when the strategy's exchanges contain the code held in that box's name.
        chkArca.setSelected(getCheckBoxState(chkArca.getName()));
        chkAMEX.setSelected(getCheckBoxState(chkAMEX.getName()));
        chkIndices.setSelected(getCheckBoxState(chkIndices.getName()));
        chkNASDAQ.setSelected(getCheckBoxState(chkNASDAQ.getName()));
        chkNYSE.setSelected(getCheckBoxState(chkNYSE.getName()));
        chkPink.setSelected(getCheckBoxState(chkPink.getName()));
        chkOTC.setSelected(getCheckBoxState(chkOTC.getName()));

        // Stays disabled while the exchange radio is selected; disableCheckboxes enables it.
        cboSymbolList.setEnabled(false); // symbol list.
    }

/**
 * Looks up whether the strategy contains the exchange with the given internal code (the checkbox's name).
 * returns: the boolean value of a check-boxes state.
 */
    private boolean getCheckBoxState(String name) {
        // Compares internal codes, so an exchange matches even when it is a different object.
        for(ConfigWindowManager.Exchange e : strategy.getExchanges()) {
            if(e.getInternalCode().equals(name)) {
                return true;
            }
        }
        
        return false;
    }
    
/**
 * Method used for toggling Exchanges, while Editing Exchanges.
 * params: Take in the ActionEvent from which ever Exchange checkbox is being changed.
 * returns: void returned, but edits are made to the strategy's exchanges.
 */
    private void setExchanges(ActionEvent e) {
        JCheckBox checkBox = (JCheckBox) e.getSource();

        // A code the manager does not know is ignored and the strategy is left unchanged.
        ConfigWindowManager.Exchange exchange = configurationWindowManager.findExchange(checkBox.getName()); // exchange
        // A top list window hands back topListStrategy, which need not be strategy's object.
        ConfigWindowManager.PrepairedStrategy target = (configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST) ? topListStrategy : strategy;

        if (null != exchange) {
            if (checkBox.isSelected()) {
                target.getExchanges().add(exchange);
            }
            else if (!checkBox.isSelected()) {
                target.getExchanges().remove(exchange);
            }
        }
    }

/**
 * Method used to populate/load all the symbol lists in the drop down.
 */
    private void loadTheSymbolLists() {
        // Clearing and refilling fires item events, which run cboSymbolListItemStateChanged and
        // set the Edit and Delete buttons.
        cboSymbolList.removeAllItems();

        /**
         * Load the list.
         */
        List<SymbolListsCacheManager.SymbolListInfo> sInfo = symbolListCache.getSymbolLists();

        for (SymbolListsCacheManager.SymbolListInfo info : sInfo) {
            // Null entries from the cache are skipped.
            if (null == info) {
                continue;
            }
            else {
                info.getSymbols();

                cboSymbolList.addItem(info);
                // The strategy's list (SL=<list id>) is chosen, with the custom lists radio.
                if (info.getId().equals(strategy.getOtherSettings().get("SL"))) {
                    cboSymbolList.setSelectedItem(info);
                    rdoCustSymbolLists.setSelected(true);
                }
                cboSymbolList.validate();
                cboSymbolList.repaint();
            }
        }
    }

/**
 * Method to add a recent change to the change list. Ensures it is not already in the list, if so then just return. 
 * params: String itemCode - an alert or filter.
 */
    private void updateRecentChanges(String itemCode) {
        // Keeps first-seen order and holds each code once.
        if(recentChanges.contains(itemCode)) {
            // Do nothing. Leave list unchanged.
            return;
        }
        recentChanges.add(itemCode);
    }
    
/**
 * Method used to clear the recent changes list. 
 */
    private void clearRecentChanges() {
        recentChanges.clear();
    }
    
/**
 * Load the strategy selected in the tree.
 */
    private void loadSelectedStrategy() {
        loadSettings();
    }
    
/**
 * Loads the strategy last clicked in the tree.
 * Sets the window name and the strategy.
 */ 
    private void loadSettings() {
        // The lists are cleared even when nothing gets loaded, for example when the last click was
        // on a folder.
        recentChanges.clear();
        alertsFilterInQuestion.clear();

        // Acts only on a strategy clicked on the tree. Folders and a null selection leave the
        // current strategy in place.
        if (null != clickedOnTreeStrategy && !clickedOnTreeStrategy.isFolder()) { // make sure there is not a null clickedOnTreeStrategy
            // Clear all for next set of Alert images.
            pnlRecentChanges.removeAll();
            recentChanges.clear();

            currentlySelectedStrategyOnTree = clickedOnTreeStrategy;

            btnLoadSet.setEnabled(false);

            /*
             * The tree's cell renderer is a StrategyTreeRenderer. Mark the selected setting on it.
             */
            TreeCellRenderer r = strategyTreeView.getCellRenderer();
            StrategyTreeRenderer s = (StrategyTreeRenderer) r;

            // Marks the loaded strategy on the renderer; the repaint shows the new mark.
            s.setDoubleClickedElement(currentlySelectedStrategyOnTree);
            strategyTreeView.repaint();
            
            if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                setStrategy(new ConfigWindowManager.AlertStrategy(clickedOnTreeStrategy.getPrepairedStrategy()));
                // Wipes out the recent changes for a new strategy.
                recentChanges.clear();
                // Changing the name of the window.
                txtWindowName.setText(clickedOnTreeStrategy.getPrepairedStrategy().getWindowName());
            }
            else { // Top List strategy.
                setStrategy(new ConfigWindowManager.TopListStrategy(clickedOnTreeStrategy.getPrepairedStrategy()));
                // Changing the name of the window.
                txtWindowName.setText(clickedOnTreeStrategy.getPrepairedStrategy().getWindowName());
            }
        }
    }
    
/**
 * Method to take search information: string and category and do a search.
 * Includes the display area population.
 */
    private void searchTheFilterComboBox() {
        String selected = cboCategoryFilter.getSelectedItem().toString();

        // "Hide Unused" is the last combo item and is matched by its text.
        if(selected.equals("Hide Unused")) {
            hideUnusedFilters();
            return;
        } 
        
        // Searches with an empty keyword and the raw category code of the selected name.
        Set<Object> results = configurationWindowManager.search("", fetchRawCategoryString(selected, filterCategoryList));
        processFilterSearchResults(results);
    }
    
/**
 * Method to take search information: string and category and do a search.
 * Includes the display area population.
 */
    private void searchTheAlertComboBox() {
        String selected = cboCategoryAlert.getSelectedItem().toString();

        if (selected.equals("Hide Unused")) {
            hideUnusedAlerts();
            return;
        }

        Set<Object> results = configurationWindowManager.search("", fetchRawCategoryString(selected, alertCategoryList));
        processAlertSearchResults(results);
    }

/**
 * Method to search by the selected column category and show the results in the Available column list.
 */
    private void searchTheColumnComboBox() {
        String selected = cboCategoryColumns.getSelectedItem().toString();

        // The Columns combo box is filled from the filter categories.
        Set<Object> results = configurationWindowManager.search("", fetchRawCategoryString(selected, filterCategoryList));
        processSearchResultsForColumns(results);
    }
    
/**
 * Method used to process search results for the Alerts tab.
 * Alerts are weeded out, moved into the unchecked list and passed on to updateAlertPanel().
 */
    private void processAlertSearchResults(Set<Object> results) {
        ArrayList<ConfigWindowManager.Alert> temp = new ArrayList<ConfigWindowManager.Alert>();

        for (Object obj : results) {
            ConfigWindowManager.Alert a = null;
            // The search result mixes alerts, filters and fields; only alerts are taken.
            if (obj instanceof ConfigWindowManager.Alert) {
                a = (ConfigWindowManager.Alert) obj;
                temp.add(a);
            }
        }

        // Protecting the already current list from duplicates
        for (AlertBoolean aBool : checkedAlerts) {
            if (temp.contains(aBool.alert)) {
                temp.remove(aBool.alert);
            }
        }

        // Checked alerts stay on the panel whatever the search returns. Only the unchecked list is
        // replaced, and it leaves out alerts already checked. Alert equality decides the matches.
        unCheckedAlerts.clear();
        for (ConfigWindowManager.Alert a : temp) {
            unCheckedAlerts.add(new AlertBoolean(a, false));
        }

        updateAlertPanel();
    }
    
/**
 * Method used to process search results for the Filters tab.
 * Filters are weeded out, moved into nonValueFilter and passed on to updateFilterPanel().
 */
    private void processFilterSearchResults(Set<Object> results) {
        ArrayList<ConfigWindowManager.Filter> temp = new ArrayList<ConfigWindowManager.Filter>();

        for (Object obj : results) {
            ConfigWindowManager.Filter f = null;
            if (obj instanceof ConfigWindowManager.Filter) {
                f = (ConfigWindowManager.Filter) obj;
                temp.add(f);
            }
        }

        // Protecting the already current list from duplicates
        for (Map.Entry<ConfigWindowManager.Filter, MinMaxValue> pair : valuedFilter.entrySet()) {
            if (temp.contains(pair.getKey())) {
                temp.remove(pair.getKey());
            }
        }
        
        // Filters with values stay shown. Only the valueless list is replaced, by the results
        // minus those filters.
        nonValueFilter.clear();
        for (ConfigWindowManager.Filter f : temp) {
            nonValueFilter.put(f, new MinMaxValue());
        }

        updateFilterPanel();
    }
    
/**
 * Method used to process search results for the Columns tab.
 * Columns already selected by the user are weeded out to prevent duplicated entries.
 */
    private void processSearchResultsForColumns(Set<Object> results) {
        ArrayList<String> temp = new ArrayList<String>();

        for(Object obj : results) {
            ConfigWindowManager.Filter f = null;
            if (obj instanceof ConfigWindowManager.Filter) {
                f = (ConfigWindowManager.Filter) obj;
                temp.add(f.getInternalCode());
            }

            ConfigWindowManager.DisplayOnlyField d = null;
            if (obj instanceof ConfigWindowManager.DisplayOnlyField) {
                d = (ConfigWindowManager.DisplayOnlyField) obj;
                temp.add(d.getInternalCode());
            }
        }

        // Weed out the temp list.
        for(String s : usersChoiceColumnFilters) {
            if(temp.contains(s)) {
                temp.remove(s);
            }
        }
        for(String str : usersChoiceColumnFields) {
            if(temp.contains(str)) {
                temp.remove(str);
            }
        }

        // Only filters and display-only fields are kept, minus the columns already chosen, so
        // nothing shows in both lists.
        showSearchResultsForColumns(temp);
    }
    
/**
 * Method used to update the listing of the columns tabs Available panel.
 * params: takes in ArrayList<String> of whatever is to be added to the display.
 */
    private void showSearchResultsForColumns(ArrayList<String> results) {
        modelAvail.clear();

        for(String r : results) {
            // Codes containing "D_" are display-only fields and go to the top in reverse order.
            // Example: [D_a, F1, D_b] shows as D_b, D_a, F1.
            if(r.contains("D_")) { // Add display only fields at the top of the list.
                modelAvail.add(0, r);
            } else {
                modelAvail.addElement(r);
            }
        }
    }

/**
 * Method used to fetch the raw category code for a displayed category string.
 * Looks up the given category list.
 */
    private String fetchRawCategoryString(String str, ArrayList<Category> categoryList) {
        String retVal = "";

        // The last match wins. A name with no match, such as "All Categories", gives an empty
        // string.
        for(Category cat : categoryList) {
            if(cat.userViewString.equals(str)) {
                retVal = cat.rawString;
            }
        }

        return retVal;
    }

/**
 * Method used to update the checked and unchecked lists of the Alerts.
 * Takes in AlertBoolean a - determines whether or not it is checked. And updates the strategy to reflect that.
 */
    private void updateCheckedUncheckedAlerts(AlertBoolean a) {
        // Checking records the change, adds the alert (with its quality when the text box holds
        // one) and moves it to checkedAlerts. Unchecking removes it from the strategy and records
        // no change.
        if (a.isChecked) {
            updateRecentChanges(a.alert.getInternalCode());
            
            checkedAlerts.add(a);
            alertStrategy.getAlerts().add(a.alert);
            // if description for alert is not empty then add it
            if (!a.filterDescription.equals("")) {
                String result = a.filterDescription;
                alertStrategy.getAlertQualities().put(a.alert, result);
            }
            unCheckedAlerts.remove(a);
        }
        else {
            alertStrategy.getAlerts().remove(a.alert);
            unCheckedAlerts.add(a);
            checkedAlerts.remove(a);
        }

        // Any toggle of the HB alert, on or off, cancels its automatic removal on OK.
        if("HB".equals(a.alert.getInternalCode())) {
            removeHeartBeatAlert = false;
        }

        // Keeps strategy pointing at the alert strategy that was just edited.
        strategy = alertStrategy;
    }
    
/**
 * Method used to update the filters tab for changes.
 * Specific to the Filters list valuedFilter and nonValueFilter, according to: max and min with existing values.
 */
    private void updateValuesForFilters(ConfigWindowManager.Filter filter, String max, String min) {
        // With both sides empty, the filter moves to nonValueFilter. With any value, it moves to
        // valuedFilter and the code of each non-empty side joins the recent changes. Example: max
        // "5" with min "" records the max code only.
        if (max.equals("") && min.equals("")) { // Both Max and Min are empty.
            if (nonValueFilter.containsKey(filter)) {
                MinMaxValue val = nonValueFilter.get(filter);
                val.filterMax = max;
                val.filterMin = min;
            }
            else {
                MinMaxValue val = new MinMaxValue();
                val.filterMax = max;
                val.filterMin = min;
                nonValueFilter.put(filter, val);
            }
            
            if (valuedFilter.containsKey(filter)) {
                valuedFilter.remove(filter);
            }
        }
        else {
            if (!max.equals("")) {
                updateRecentChanges(filter.getMaxCode());
            }
            if (!min.equals("")) {
                updateRecentChanges(filter.getMinCode());
            }

            if (valuedFilter.containsKey(filter)) { // If the filter already exists in dictionary then Replace the Values only.
                MinMaxValue val = valuedFilter.get(filter);
                val.filterMax = max;
                val.filterMin = min;
            }
            else { // else Add the new Filter
                MinMaxValue val = new MinMaxValue();
                val.filterMax = max;
                val.filterMin = min;
                valuedFilter.put(filter, val);
            }
            
            if (nonValueFilter.containsKey(filter)) {
                nonValueFilter.remove(filter);
            }
        }
    }
    
/**
 * Method used to re-populate the filter tab.
 * Valued filters are added first, then the filters without values.
 */
    private void updateFilterPanel() {
        TableModel m = tblFilterContents.getModel();
        FilterTabModel model = (FilterTabModel) m;

        // Rows are rebuilt with valued filters first, then valueless ones, each in LinkedHashMap
        // insertion order.
        model.removeAllRows();
        setFilterTabModelParameters();

        for (Map.Entry<ConfigWindowManager.Filter, MinMaxValue> pair : valuedFilter.entrySet()) {
            model.addRow(pair);
        }
        for (Map.Entry<ConfigWindowManager.Filter, MinMaxValue> pair : nonValueFilter.entrySet()) {
            model.addRow(pair);
        }

        // Repainting the screen.
        tblFilterContents.revalidate();
        tblFilterContents.repaint();
    }
    
/**
 * Method to do the same thing as updateFilterPanel() except for alerts.
 * Checked alerts are added first, then the unchecked ones.
 */
    private void updateAlertPanel() {
        TableModel m = tblAlertContents.getModel();
        AlertTabModel model = (AlertTabModel) m;

        // Checked alerts always come first, then unchecked ones.
        model.removeAllRows();
        setAlertTabModelParameters();

        for (AlertBoolean alertBool : checkedAlerts) {
            model.addRow(alertBool);
        }
        for (AlertBoolean alertBool : unCheckedAlerts) {
            model.addRow(alertBool);
        }

        // Repainting the screen.
        tblAlertContents.validate();
        tblAlertContents.repaint();
    }
    
/**
 * Method to process a tab change for the window. 
 * Sets the boolean to prevent initialization of the tabs more than one time.
 */
    private void processTabChange() {
        // A cell still being edited is committed first, so its value reaches the table listeners
        // before the tab changes.
        if (tblAlertContents.isEditing()) {
            tblAlertContents.getCellEditor().stopCellEditing();
        }

        if (tblFilterContents.isEditing()) {
            tblFilterContents.getCellEditor().stopCellEditing();
        }

        /**
         * Check the boolean status to prevent multiple re-initialization of the Alert's tab.
         */
        if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // The Alerts tab (index 1) is filled on its first visit only. Later strategy loads
            // rebuild it through populateTabsAfterSettingNewStrategy.
            if (tabStrategies.getSelectedIndex() == 1 && needToInitializeAlertPanel) {
                needToInitializeAlertPanel = false;
                setAlertTabStrategy(allAlertList);
            }
        }
        /**
         * Check the boolean status to prevent multiple re-initialization of the Filter's tab.
         */
        if((configurationType == ConfigWindowManager.ConfigurationType.ALERTS && tabStrategies.getSelectedIndex() == 2)
                || (configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST && tabStrategies.getSelectedIndex() == 1)) {
            // The Filters tab is index 2 for ALERTS and index 1 for TOP_LIST, whose Alerts tab was
            // removed.
            if (needToInitializeFilterPanel) {
                needToInitializeFilterPanel = false;
                setFilterTabStrategy(masterFilterMap);
            }
        }
        
        // Show the recent changes and summary, etc.
        if(tabStrategies.getSelectedIndex() == tabStrategies.getTabCount() - 1) {
            // The last tab is taken to be Summary.
            showRecentChanges();
        }
    }

/**
 * Method used for setting the Alerts tab according to the strategy chosen.
 * Pass in whatever category array you want to show.
 */
    private void setAlertTabStrategy(ArrayList<ConfigWindowManager.Alert> categoryArray) {
        // The returned list is not used; the call fills checkedAlerts and unCheckedAlerts for the
        // panel.
        getAdjustedStrategyCheckedAlertList(categoryArray);
        updateAlertPanel();
    }
    
/**
 * Method to help initialize the Alerts tab for the selected strategy.
 * Get the adjusted alert list.
 */
    private ArrayList<ConfigWindowManager.Alert> getAdjustedStrategyCheckedAlertList(ArrayList<ConfigWindowManager.Alert> array) {
        ArrayList<ConfigWindowManager.Alert> temp = new ArrayList<ConfigWindowManager.Alert>();

        /**
         * Get the selected Alerts.
         */
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // Top List windows have no alerts, so the list stays empty for them.
            for(ConfigWindowManager.Alert alert : alertStrategy.getAlerts()) {
                temp.add(alert);
            }
        }

        return arrangeAlertToTop(temp, array, true);
    }
    
/**
 * Arrange the Alerts which are checked to be at the top.
 * returns: ArrayList<ConfigWindowManager.Alert> allAlerts - arranged.
 * Two lists: alertList, and categoryAlert are compared.
 */
    private ArrayList<ConfigWindowManager.Alert> arrangeAlertToTop(ArrayList<ConfigWindowManager.Alert> alertList, 
            ArrayList<ConfigWindowManager.Alert> categoryAlert, boolean switchedStrategy) {
        // If "switchedStrategy" is true - then clear the lists.
        if(switchedStrategy) {
            // With switchedStrategy, both lists start empty. Otherwise new rows are appended to
            // the existing ones.
            checkedAlerts.clear();
            unCheckedAlerts.clear();
        }
        
        ArrayList<ConfigWindowManager.Alert> temp1 = new ArrayList<ConfigWindowManager.Alert>();

        HashMap<ConfigWindowManager.Alert, String> alertQuality = alertStrategy.getAlertQualities();

        // Only alerts in categoryAlert are shown; a strategy alert missing from it gets no row.
        // Example: categoryAlert [A, B, C] with strategy alerts B and C gives checkedAlerts [B,
        // C], unCheckedAlerts [A] and returns [C, B, A].
        for (ConfigWindowManager.Alert a : categoryAlert) {
            AlertBoolean b = new AlertBoolean(a, true);
            if (alertList.contains(a)) {
                if(alertQuality.containsKey(a)) {
                    String aQual = alertQuality.get(a);
                    b.filterDescription = aQual;
                    checkedAlerts.add(b);
                } else {
                    checkedAlerts.add(new AlertBoolean(a, true));
                }
                // Checked alerts go to the front one at a time, so they end up in reverse order.
                temp1.add(0, a);
            }
            else {
                temp1.add(a);
                unCheckedAlerts.add(new AlertBoolean(a, false));
            }
        }

        return temp1;
    }

/**
 * Method used for setting the Filters tab according to the strategy chosen.
 * categoryMap - the filters to show.
 */
    private void setFilterTabStrategy(Map<ConfigWindowManager.Filter, MinMaxValue> categoryMap) {
        // The returned map is not used; the call fills valuedFilter and nonValueFilter for the
        // panel.
        getAdjustedStrategyFiltersList(categoryMap);
        updateFilterPanel();
    }
    
/**
 * Method to help initialize the Filters tab for the selected strategy.
 * Get the adjusted filter list.
 */
    private Map<ConfigWindowManager.Filter, MinMaxValue> getAdjustedStrategyFiltersList(Map<ConfigWindowManager.Filter, MinMaxValue> categoryMap) {
        Map<ConfigWindowManager.Filter, MinMaxValue> filterList = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();

        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // Max and min entries are merged into one MinMaxValue per filter. Example: max {F:
            // "10"} and min {F: "2", G: "1"} give F (max 10, min 2) and G (max "", min 1). Null
            // values stay null here and become "" in arrangeFilterToTop.
            for(Map.Entry<ConfigWindowManager.Filter, String> pair : alertStrategy.getMaxFilters().entrySet()) {
                MinMaxValue minMax = new MinMaxValue();

                ConfigWindowManager.Filter f = pair.getKey();
                minMax.filterMax = pair.getValue();
                filterList.put(f, minMax);
            }

            for(Map.Entry<ConfigWindowManager.Filter, String> pair : alertStrategy.getMinFilters().entrySet()) {
                MinMaxValue minMax = new MinMaxValue();
                ConfigWindowManager.Filter f = pair.getKey();

                if (filterList.containsKey(f)) { // filter is already in dictionary with max value
                    MinMaxValue val = filterList.get(f);
                    val.filterMin = pair.getValue();
                    filterList.put(f, val);
                }
                else {
                    minMax.filterMin = pair.getValue();
                    filterList.put(f, minMax);
                }
            }

            return arrangeFilterToTop(filterList, categoryMap, true);
        }
        else { // then must be the topListStrategy.
            for(Map.Entry<ConfigWindowManager.Filter, String> pair : topListStrategy.getMaxFilters().entrySet()) {
                MinMaxValue minMax = new MinMaxValue();

                ConfigWindowManager.Filter f = pair.getKey();
                minMax.filterMax = pair.getValue();
                filterList.put(f, minMax);
            }

            for(Map.Entry<ConfigWindowManager.Filter, String> pair : topListStrategy.getMinFilters().entrySet()) {
                MinMaxValue minMax = new MinMaxValue();
                ConfigWindowManager.Filter f = pair.getKey();

                if (filterList.containsKey(f)) { // filter is already in dictionary with max value
                    MinMaxValue val = filterList.get(f);
                    val.filterMin = pair.getValue();
                    filterList.put(f, val);
                }
                else {
                    minMax.filterMin = pair.getValue();
                    filterList.put(f, minMax);
                }
            }

            return arrangeFilterToTop(filterList, categoryMap, true);
        }
    }

/**
 * Method to do the same thing as arrangeAlertToTop() for Filters.
 * Takes in a map of all strategy filters and the category filters, and returns the arranged map.
 */
    private Map<ConfigWindowManager.Filter, MinMaxValue> arrangeFilterToTop(Map<ConfigWindowManager.Filter, MinMaxValue> strategyMap, 
            Map<ConfigWindowManager.Filter, MinMaxValue> categoryMap, boolean switchedStrategy) {
        
        if(switchedStrategy) {
            valuedFilter.clear();
            nonValueFilter.clear();
        }

        Map<ConfigWindowManager.Filter, MinMaxValue> temp1 = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();
        Map<ConfigWindowManager.Filter, MinMaxValue> temp2 = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();

        // Strategy filters with both sides empty are placed after those that have a value.
        for(Map.Entry<ConfigWindowManager.Filter, MinMaxValue> pair : strategyMap.entrySet()) {
            // Treat missing values as empty.
            if (pair.getValue().filterMax == null) {
                pair.getValue().filterMax = "";
            }
            if (pair.getValue().filterMin == null) {
                pair.getValue().filterMin = "";
            }

            if (pair.getValue().filterMax.equals("") && pair.getValue().filterMin.equals("")) {
                temp1.put(pair.getKey(), pair.getValue());
            }
            else {
                temp2.put(pair.getKey(), pair.getValue());
            }
        }

        temp2.putAll(temp1);
        Map<ConfigWindowManager.Filter, MinMaxValue> temp3 = new LinkedHashMap<ConfigWindowManager.Filter, MinMaxValue>();

        for (Map.Entry<ConfigWindowManager.Filter, MinMaxValue> pair : categoryMap.entrySet()) {
            if (temp2.containsKey(pair.getKey())) {
                // Every category filter the strategy contains counts as valued, even with both
                // sides empty, and keeps the strategy's MinMaxValue.
                valuedFilter.put(pair.getKey(), temp2.get(pair.getKey()));
            }
            else {
                temp3.put(pair.getKey(), pair.getValue());
                // The other category filters share their MinMaxValue objects with categoryMap, so
                // changes made through nonValueFilter also alter categoryMap's entries.
                nonValueFilter.put(pair.getKey(), pair.getValue());
            }
        }

        temp2.putAll(temp3);

        return temp2;
    }
    
/**
 * Method to show the recent changes and the strategy summary.
 */
    private void showRecentChanges() {
        // With no changes, the panel and label are hidden but not cleared, and the loop below adds
        // nothing.
        if (recentChanges.isEmpty()) {
            pnlRecentChanges.setVisible(false);
            lblChanges.setVisible(false);
        }
        
        else {
            pnlRecentChanges.removeAll();
            pnlRecentChanges.setVisible(true);
            lblChanges.setVisible(true);
        }

        for(String s : recentChanges) {
            // Setting up the icons and labels for the change log
            JLabel label = new JLabel();
            ImageIcon image = new ImageIcon();
            // Any code containing "Max" or "Min" is treated as a filter code made of a
            // three-character prefix and the filter's code; for example, "MaxABC" looks up filter
            // "ABC". All other codes are looked up as alerts.
            if(s.contains("Max") || s.contains("Min")) { // for Filters
                String filterInternalID = "";
                if(s.contains("Max")) {
                    ConfigWindowManager.Filter f = configurationWindowManager.findFilter(s.substring(3));
                    filterInternalID = f.getInternalCode();
                    image = imageCacheManager.getFilter(f.getMaxCode());
                    label.setToolTipText("Max " + f.getDescription());
                    label.setName("WSF_" + s); // to distinguish the Filter icon above from the alerts icons.
                    label.setIcon(image);
                } else {
                    ConfigWindowManager.Filter f = configurationWindowManager.findFilter(s.substring(3));
                    filterInternalID = f.getInternalCode();
                    image = imageCacheManager.getFilter(f.getMinCode());
                    label.setToolTipText("Min " + f.getDescription());
                    label.setName("WSF_" + s); // to distinguish the Filter icon above from the alerts icons.
                    label.setIcon(image);
                }
            } else { // else is for Alerts.
                ConfigWindowManager.Alert a = configurationWindowManager.findAlert(s);
                label.setToolTipText(a.getDescription());
                label.setName(s);
                label.setBorder(BorderFactory.createLoweredBevelBorder());
                image = imageCacheManager.getAlert(a.getInternalCode());
                label.setIcon(image);
            }

            pnlRecentChanges.add(label);
        }
        pnlRecentChanges.repaint();
        pnlRecentChanges.validate();

        // Setting up the panel for the strategy summary
        pnlSummary.removeAll();
        
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // The "Alerts:" header appears only when the strategy has alerts.
            if(alertStrategy.getAlerts().size() > 0) {
                JLabel alertHeader = new JLabel();
                alertHeader.setText("Alerts:");
                alertHeader.setName("Header");
                //Changing the font of the header
                Font f = new Font(this.getFont().getFontName(), Font.BOLD, 14);
                alertHeader.setFont(f);

                pnlSummary.add(alertHeader);
                pnlSummary.add(Box.createVerticalStrut(10));
            }

            for(ConfigWindowManager.Alert a : alertStrategy.getAlerts()) {
                JLabel label = new JLabel();
                label.setName(a.getInternalCode());
                ImageIcon image = new ImageIcon();
                image = imageCacheManager.getAlert(a.getInternalCode());
                label.setText(a.getDescription());
                label.setIcon(image);
                
                pnlSummary.add(label);
                //Spacing some lines between alerts after each added to panel
                pnlSummary.add(Box.createVerticalStrut(8));
            }
        }

        // InWords describes the whole strategy as one list of sentences per filter.
        Map<ConfigWindowManager.Filter, ArrayList<String>> summaryDictionary = InWords.describeInWords(strategy, configurationWindowManager);

        // Filters Header
        if (summaryDictionary.size() > 0) {
            //Filter Header
            JLabel filterHeader = new JLabel();
            filterHeader.setText("Filters:");
            filterHeader.setName("Header");
            //Changing the font of the header
            Font f = new Font(this.getFont().getFontName(), Font.BOLD, 14);
            filterHeader.setFont(f);
            
            pnlSummary.add(filterHeader);
            //Spacing some lines between Alerts/Filters header and the filters 
            pnlSummary.add(Box.createVerticalStrut(5));
        }

        // Filters Content
        pnlSummary.add(Box.createVerticalStrut(5));
        for (Map.Entry<ConfigWindowManager.Filter, ArrayList<String>> pair : summaryDictionary.entrySet()) {
            JLabel label = new JLabel();
            label.setName(pair.getKey().getInternalCode());
            ImageIcon image = new ImageIcon();

            // Entries whose sentence contains "All stocks" are left out of the summary.
            if (returnComments(pair.getValue()).contains("All stocks")) {
                continue;
            }
            image = imageCacheManager.getFilter(pair.getKey().getMinCode());

            // The HTML div wraps the text at the panel width less 50 px; a 647 px panel gives 597
            // px.
            String text = String.format("<html><div WIDTH=%d>%s</div><html>", pnlSummary.getWidth() - 50,
                    returnComments(pair.getValue()));

            label.setText(text);
            label.setIcon(image);

            pnlSummary.add(label);
            //Spacing some lines between filters after each added to panel
            pnlSummary.add(Box.createVerticalStrut(8));
        }

        pnlSummary.revalidate();
        pnlSummary.repaint();       
    }

    /**
     * Joins the filter description clauses into one summary sentence.
     */                  
    private String returnComments(ArrayList<String> item) {
        String retVal = "";

        // With one clause, every "The" becomes "Stocks where the". With several, the first clause
        // gets "Stocks where the" and the others "Also where the", joined by spaces with a
        // trailing space. Example: ["The price is above 5", "The volume is above 1000"] gives
        // "Stocks where the price is above 5 Also where the volume is above 1000 ". The
        // multi-clause case rewrites the caller's list in place.
        if (item.size() == 1) {
            String s = item.get(0).replace("The", "Stocks where the");
            return s;
        }

        // If there is more than one clause: the first starts with "Stocks where the", the others with "Also where the". 
        for(int i = 0; i < item.size(); i++) {
            if(i == 0) {
                item.set(i, item.get(i).replace("The", "Stocks where the"));
            } else {
                item.set(i, item.get(i).replace("The", "Also where the"));
            }

            retVal += item.get(i) + " ";
        }

        return retVal;
    }

/**
 * Method to help initialize the setting of the tabs for the selected strategy.
 */
    public void populateTabsAfterSettingNewStrategy() {
        // Populate the Tab pane boxes with data of the currently selected strategy.
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            // Changing the alert tab strategy.
            setStrategy(new ConfigWindowManager.AlertStrategy(currentlySelectedStrategyOnTree.getPrepairedStrategy()));

            // setStrategy must come first, because the tab builders compare alertStrategy and
            // masterFilterMap against the new strategy.
            setAlertTabStrategy(allAlertList);
            updateAlertPanel();

            // Reset the Combo Box.
            cboCategoryAlert.setSelectedIndex(0);

            // Changing the filter strategy.
            setFilterTabStrategy(masterFilterMap);
            updateFilterPanel();

            // Reset the Combo Box.
            cboCategoryFilter.setSelectedIndex(0);

            // Changing the name of the window.
            txtWindowName.setText(currentlySelectedStrategyOnTree.getPrepairedStrategy().getWindowName());
        }
        else { // for the Top List only (only the Filter tab).
            // Changing the filter strategy.
            setStrategy(new ConfigWindowManager.TopListStrategy(currentlySelectedStrategyOnTree.getPrepairedStrategy()));
            setFilterTabStrategy(masterFilterMap);
            updateFilterPanel();

            // Reset the Combo Box.
            cboCategoryFilter.setSelectedIndex(0);
            
            // Changing the name of the window.
            txtWindowName.setText(currentlySelectedStrategyOnTree.getPrepairedStrategy().getWindowName());
        }
        
        // A freshly loaded strategy starts with no recorded changes.
        recentChanges.clear();
    }
    
/**
 * Methods to hide the unchecked Alerts and the Filters without values from display.
 */
    private void hideUnusedAlerts() {
        // Only the displayed rows go; the strategy keeps its alerts and filters.
        unCheckedAlerts.clear();
        updateAlertPanel();
    }
    private void hideUnusedFilters() {
        nonValueFilter.clear();
        updateFilterPanel();
    }
    
    public ConfigWindowManager.AlertStrategy getAlertStrategy() {
        return alertStrategy;
    }
    
    public ConfigWindowManager.TopListStrategy getTopListStrategy() {
        return topListStrategy;
    }
    
    public ConfigWindowManager.PrepairedStrategy getStrategy() {
        return strategy;
    }
    
    public static Color getAlertfilterNonSelected() {
        return alertfilterNonSelected;
    }

    /**
     * The colour is static, so setting it changes the non-selected label colour for every window.
     */
    public static void setAlertfilterNonSelected(Color aAlertfilterNonSelected) {
        alertfilterNonSelected = aAlertfilterNonSelected;
    }

// Radio selected event for the Symbol List tab
    private void rdoExchangeItemStateChanged(java.awt.event.ItemEvent evt) {
        // The exchange check boxes and the custom symbol list controls are never enabled at the
        // same time.
        if (rdoExchange.isSelected()) {
            enableCheckboxes();
        }
        else {
            disableCheckboxes();
        }
    }

    private void cboSymbolListItemStateChanged(java.awt.event.ItemEvent evt) {
        // Edit and Delete need both a selected list and the custom lists mode.
        int selection = cboSymbolList.getSelectedIndex();
        if (selection == -1 || rdoExchange.isSelected()) {
            btnEdit.setEnabled(false);
            btnDelete.setEnabled(false);
        }
        else {
            btnEdit.setEnabled(true);
            btnDelete.setEnabled(true);
        }
    }

// Mouse click event for the Alert tab
    private void lblAlertCategoryMouseClicked(java.awt.event.MouseEvent evt) {
        // The label colour is the only record of which search mode is active. alertfilterSelected
        // is the dialog's foreground, captured when the field was initialised.
        if (!lblAlertCategory.getForeground().equals(alertfilterSelected)) {
            lblAlertCategory.setForeground(alertfilterSelected);
            lblAlertKeyword.setForeground(getAlertfilterNonSelected());

            cboCategoryAlert.setVisible(true);
            // Resetting to "All Categories" fires the combo's action, which reruns the category
            // search once the loading flag has been used up.
            cboCategoryAlert.setSelectedIndex(0);
            txtAlertKeyWord.setVisible(false);
        }
    }

    private void lblAlertKeywordMouseClicked(java.awt.event.MouseEvent evt) {
        if (!lblAlertKeyword.getForeground().equals(alertfilterSelected)) {
            lblAlertKeyword.setForeground(alertfilterSelected);
            lblAlertCategory.setForeground(getAlertfilterNonSelected());

            cboCategoryAlert.setVisible(false);
            txtAlertKeyWord.setVisible(true);
        }
    }
                  
// Mouse click event for the Filter tab
    private void lblFilterCategoryMouseClicked(java.awt.event.MouseEvent evt) {
        if (!lblFilterCategory.getForeground().equals(alertfilterSelected)) {
            lblFilterCategory.setForeground(alertfilterSelected);
            lblFilterKeyword.setForeground(getAlertfilterNonSelected());

            cboCategoryFilter.setVisible(true);
            cboCategoryFilter.setSelectedIndex(0);
            txtFilterKeyword.setVisible(false);
        }
    }

    private void lblFilterKeywordMouseClicked(java.awt.event.MouseEvent evt) {
        if (!lblFilterKeyword.getForeground().equals(alertfilterSelected)) {
            lblFilterKeyword.setForeground(alertfilterSelected);
            lblFilterCategory.setForeground(getAlertfilterNonSelected());

            cboCategoryFilter.setVisible(false);
            txtFilterKeyword.setVisible(true);
        }
    }

// To take care of the event to Load the selected strategy from the treeView
    private void btnLoadSetActionPerformed(java.awt.event.ActionEvent evt) {
        // loadSelectedStrategy sets currentlySelectedStrategyOnTree, which
        // populateTabsAfterSettingNewStrategy then reads. The column lists follow the new
        // strategy.
        loadSelectedStrategy();
        populateTabsAfterSettingNewStrategy();

        loadSelectedAndAvailablePanels();
        updateColumnPanels();
    }

// To flip the current strategy and show what changed
    private void btnFlipActionPerformed(java.awt.event.ActionEvent evt) {
        // Selecting the last tab runs processTabChange, which shows the summary of the strategy as
        // it was before the flip; showRecentChanges at the end redraws it for the flipped one.
        // Launch Strategy is enabled again, so the strategy clicked on the tree can be reloaded
        // over the flipped one.
        tabStrategies.setSelectedIndex(tabStrategies.getTabCount() - 1);
        btnLoadSet.setEnabled(true);
        
        String flipPrefix = "Flipped: ";

        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            alertsFilterInQuestion.clear();
            // Snapshot taken before the flip. alertsFilterInQuestion maps every alert code to "~"
            // and every min or max code to its value ("~" when null). After the flip, codes whose
            // value is unchanged are removed and the others keep or take their new value, so the
            // keys left are what the flip changed. Example: min X "5" before and after is dropped;
            // max Y "10" becoming "8" stays as "8"; an alert present only before stays as "~".
            beforeFlipAlertStrategy(alertStrategy);

            // Flipping the strategy.
            setStrategy(configurationWindowManager.flip(alertStrategy));

            /**
             * Codes present before and after the flip with the same value are dropped;
             * "~" stands for an alert or a filter without a value.
             */
            for(ConfigWindowManager.Alert a : alertStrategy.getAlerts()) {
                // An alert present both before and after the flip is unchanged and dropped. One
                // that appears only after the flip is added with "~".
                if(isFlipDuplicate(a.getInternalCode())) {
                    alertsFilterInQuestion.remove(a.getInternalCode());
                } else {
                    alertsFilterInQuestion.put(a.getInternalCode(), "~");
                }
            }
                    
            for(Map.Entry<ConfigWindowManager.Filter, String> pair : alertStrategy.getMinFilters().entrySet()) {
                // The same code with the same value on both sides is unchanged and dropped.
                // Otherwise the new value replaces the snapshot value.
                if(isFlipDuplicate(pair.getKey().getMinCode(), pair.getValue())) {
                    alertsFilterInQuestion.remove(pair.getKey().getMinCode());
                } else {
                    if(isFlipDuplicate(pair.getKey().getMinCode())) {
                        alertsFilterInQuestion.remove(pair.getKey().getMinCode());
                    }
                    alertsFilterInQuestion.put(pair.getKey().getMinCode(), pair.getValue());
                }
            }
            for(Map.Entry<ConfigWindowManager.Filter, String> pair : alertStrategy.getMaxFilters().entrySet()) {
                if(isFlipDuplicate(pair.getKey().getMaxCode(), pair.getValue())) {
                    alertsFilterInQuestion.remove(pair.getKey().getMaxCode());
                } else {
                    if(isFlipDuplicate(pair.getKey().getMaxCode())) {
                        alertsFilterInQuestion.remove(pair.getKey().getMaxCode());
                    }
                    alertsFilterInQuestion.put(pair.getKey().getMaxCode(), pair.getValue());
                }
            }
                    
            // Every key still in the map counts as a change. populateRecentChangesFromFlip appends
            // filters and puts alerts in front.
            for(Map.Entry<String, String> pair : alertsFilterInQuestion.entrySet()) {
                populateRecentChangesFromFlip(pair.getKey());
            }

            // Toggle the flip prefix on the window name.
            if(txtWindowName.getText().contains(flipPrefix)) {
                // The prefix toggles. "My Window" becomes "Flipped: My Window", and flipping again
                // removes every occurrence of the prefix.
                txtWindowName.setText(txtWindowName.getText().replace(flipPrefix, ""));
            }
            else {
                String newString = txtWindowName.getText();
                newString = new StringBuffer(newString).insert(0, flipPrefix).toString();
                txtWindowName.setText(newString);
            }

            // recentChanges is copied before the tabs are rebuilt and the copy is put back
            // afterwards, so the Summary tab lists the flip's changes.
            LinkedList<String> tempHolder = new LinkedList<String>(recentChanges);

            ConfigWindowManager.AlertStrategy tempAlertStrategy = new ConfigWindowManager.AlertStrategy(alertStrategy);

            // Set the strategy to the tempAlertStrategy.
            setStrategy(tempAlertStrategy);
            setAlertTabStrategy(allAlertList);
            // Set the filter strategy and update the panel.
            setFilterTabStrategy(masterFilterMap);

            // Reset the recentChanges back to the list of changed Alerts/Filters.
            recentChanges = tempHolder;
            showRecentChanges();
        } else if(configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST) {
            alertsFilterInQuestion.clear();
            // Top List flips compare filters only, so the snapshot holds no alerts.
            beforeFlipTopListStrategy(topListStrategy);

            // Flipping the strategy.
            setStrategy(configurationWindowManager.flip(topListStrategy));

            /**
             * Codes present before and after the flip with the same value are dropped;
             * "~" stands for a filter without a value.
             */
            for(Map.Entry<ConfigWindowManager.Filter, String> pair : topListStrategy.getMinFilters().entrySet()) {
                if(isFlipDuplicate(pair.getKey().getMinCode(), pair.getValue())) {
                    alertsFilterInQuestion.remove(pair.getKey().getMinCode());
                } else {
                    if(isFlipDuplicate(pair.getKey().getMinCode())) {
                        alertsFilterInQuestion.remove(pair.getKey().getMinCode());
                    }
                    alertsFilterInQuestion.put(pair.getKey().getMinCode(), pair.getValue());
                }
            }
            for(Map.Entry<ConfigWindowManager.Filter, String> pair : topListStrategy.getMaxFilters().entrySet()) {
                if(isFlipDuplicate(pair.getKey().getMaxCode(), pair.getValue())) {
                    alertsFilterInQuestion.remove(pair.getKey().getMaxCode());
                } else {
                    if(isFlipDuplicate(pair.getKey().getMaxCode())) {
                        alertsFilterInQuestion.remove(pair.getKey().getMaxCode());
                    }
                    alertsFilterInQuestion.put(pair.getKey().getMaxCode(), pair.getValue());
                }
            }

            for(Map.Entry<String, String> pair : alertsFilterInQuestion.entrySet()) {
                populateRecentChangesFromFlip(pair.getKey());
            }

            // Toggle the flip prefix on the window name.
            if(txtWindowName.getText().contains(flipPrefix)) {
                txtWindowName.setText(txtWindowName.getText().replace(flipPrefix, ""));
            }
            else {
                String newString = txtWindowName.getText();
                newString = new StringBuffer(newString).insert(0, flipPrefix).toString();
                txtWindowName.setText(newString);
            }

            LinkedList<String> tempHolder = new LinkedList<String>(recentChanges);

            ConfigWindowManager.TopListStrategy tempTopStrategy = new ConfigWindowManager.TopListStrategy(topListStrategy);

            // Set the strategy to the tempTopStrategy.
            setStrategy(tempTopStrategy);
            // Set the filter strategy and update the panel.
            setFilterTabStrategy(masterFilterMap);

            // Reset the recentChanges back to the list of changed Filters.
            recentChanges = tempHolder;
            showRecentChanges();
        }
    }

// Symbol list buttons on the Symbol List(s) tab
    private void btnNewActionPerformed(java.awt.event.ActionEvent evt) {
        // The modal dialog blocks until it is closed, so the reload sees the new list.
        SymbolListForm dialog = new SymbolListForm(new javax.swing.JFrame(), true, connectionMaster, symbolListCache, configurationWindowManager);
        dialog.setVisible(true);

        loadTheSymbolLists(); // Reload the list with the newly added symbol list.
    }

    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {
        if(cboSymbolList.getSelectedIndex() >= 0) {
            /**
             * Opens the selected symbol list in the SymbolListForm.
             */
            SymbolListsCacheManager.SymbolListInfo item = (SymbolListsCacheManager.SymbolListInfo) cboSymbolList.getSelectedItem();

            SymbolListForm dialog = new SymbolListForm(new javax.swing.JFrame(), true, connectionMaster, symbolListCache, configurationWindowManager, item);
            dialog.setVisible(true);
        }
    }

    private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {
        if (cboSymbolList.getSelectedIndex() >= 0) {
            SymbolListsCacheManager.SymbolListInfo item = (SymbolListsCacheManager.SymbolListInfo) cboSymbolList.getSelectedItem();
            symbolListCache.deleteList(item.getId());
        }
    }

// Hide Unused Alerts and Filters.
    private void btnAlertHideUnusedActionPerformed(java.awt.event.ActionEvent evt) {
        if (tblAlertContents.isEditing()) {
            tblAlertContents.getCellEditor().stopCellEditing();
        }
        hideUnusedAlerts();
    }

    private void btnFilterHideUnusedActionPerformed(java.awt.event.ActionEvent evt) {
        if (tblFilterContents.isEditing()) {
            tblFilterContents.getCellEditor().stopCellEditing();
        }
        hideUnusedFilters();
    }

// To take care of the event to save the window
    private void btnOKActionPerformed(java.awt.event.ActionEvent evt) {
        // From a middle tab, OK only moves to the last tab and a second press saves. From the
        // first or last tab, OK saves at once.
        if((tabStrategies.getSelectedIndex() != 0) 
                && (tabStrategies.getSelectedIndex() != tabStrategies.getTabCount() - 1)) {
            tabStrategies.setSelectedIndex(tabStrategies.getTabCount() - 1);
            return;
        }

        // Answering Yes to the no-alerts warning keeps the dialog open on the Alerts tab.
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS && returnToConfigWindow()) {
            tabStrategies.setSelectedIndex(1); // Alerts tab shall be active.
            return;
        }

        // The Summary tab's window name goes into the strategy handed back.
        strategy.setWindowName(txtWindowName.getText());
        if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            alertStrategy.setWindowName(txtWindowName.getText());
        } else {
            topListStrategy.setWindowName(txtWindowName.getText());
        }
        // With the custom lists radio the chosen list goes into the config as SL=<list id>.
        Map<String, String> otherSettings = (configurationType == ConfigWindowManager.ConfigurationType.ALERTS ? alertStrategy : topListStrategy).getOtherSettings();
        if (rdoCustSymbolLists.isSelected() && null != cboSymbolList.getSelectedItem()) {
            otherSettings.put("SL", ((SymbolListsCacheManager.SymbolListInfo) cboSymbolList.getSelectedItem()).getId());
        } else {
            otherSettings.remove("SL");
        }

        // Saves the changes to strategy and exits the dialog.
        isDialogResultOK = true;
        if (null != multiStrategy && !columnChooserMode) {
            MultiStrategy.DataWatcher watcher = multiStrategy.getCurrentDataWatcher();
            if (null == watcher) {
                watcher = multiStrategy.new DataWatcher();
                multiStrategy.multiStrategyConfiguration.getStrategies().add(watcher);
            }
            watcher.setConfig(alertStrategy.makeConfigString());
        }
        // isDialogResultOK is set before the mock button's action runs, so that action reads true.
        // doClick(0) presses the button without holding it down.
        mockButton.doClick(0); // Mock Button has set Action in constructor.
        this.dispose();
    }

// Stop table editing when the category combo box gains focus
    private void cboCategoryAlertFocusGained(java.awt.event.FocusEvent evt) {
        // Commits a pending cell edit before the category changes the rows.
        if (tblAlertContents.isEditing()) {
            tblAlertContents.getCellEditor().stopCellEditing();
        }
    }

    private void cboCategoryFilterFocusGained(java.awt.event.FocusEvent evt) {
        if (tblFilterContents.isEditing()) {
            tblFilterContents.getCellEditor().stopCellEditing();
        }
    }

// Action Performed Event for the category cboBox on the Alert Tab
    private void cboCategoryAlertActionPerformed(java.awt.event.ActionEvent evt) {
        // Swallows the action event fired when onLoadedInAWTThread adds the first item; later
        // selections run a search.
        if (this.isAlertComboLoading) {
            this.isAlertComboLoading = false;
            return;
        }
        searchTheAlertComboBox();
    }

// Action Performed Event for the category cboBox on the Filter Tab
    private void cboCategoryFilterActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.isFilterComboLoading) {
            this.isFilterComboLoading = false;
            return;
        }
        searchTheFilterComboBox();
    }

// Cancel the form.
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        /**
         * Exits the dialog without a positive result.
         */
        isDialogResultOK = false;
        // Closing through the title bar also leaves the result false.
        this.dispose();
    }

// Mouse Click events to do with Columns
    private void lblColumnKeywordMouseClicked(java.awt.event.MouseEvent evt) {
        // filterSelected is captured from the foreground the same way as alertfilterSelected.
        if (!lblColumnKeyword.getForeground().equals(filterSelected)) {
            lblColumnKeyword.setForeground(filterSelected);
            lblColumnCategory.setForeground(getAlertfilterNonSelected());

            cboCategoryColumns.setVisible(false);
            txtKeyWordColumns.setVisible(true);
        }
    }

    private void lblColumnCategoryMouseClicked(java.awt.event.MouseEvent evt) {
        if (!lblColumnCategory.getForeground().equals(filterSelected)) {
            lblColumnCategory.setForeground(filterSelected);
            lblColumnKeyword.setForeground(getAlertfilterNonSelected());

            cboCategoryColumns.setLocation(colFilterKeyWdTxt);
            cboCategoryColumns.setVisible(true);
            cboCategoryColumns.setSelectedIndex(0);
            txtKeyWordColumns.setVisible(false);
        }
    }

    private void cboCategoryColumnsActionPerformed(java.awt.event.ActionEvent evt) {
        if (this.isComboLoading) {
            this.isComboLoading = false;
            return;
        }
        searchTheColumnComboBox();
    }

    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {
        // Add selected filters/fields to the selected list and remove them from the available list.
        // For each item selected do the following.
        for(Object item : lstAvailable.getSelectedValues()) {
            // getSelectedValues returns an array, so rebuilding the models inside the loop does
            // not disturb the iteration.
            String test = item.toString();
            // Codes containing "D_" are display-only fields. Everything else is looked up as a
            // filter in masterFilterColumn.
            if(test.contains("D_") || null != getField(test)) { // If it is a DisplayOnlyField then just add it to the array(s).
                usersChoiceColumnFields.add(test);
                availableColumnFields.remove(test);

                // Add to the strategy the IDisplayColumn.
                ConfigWindowManager.DisplayOnlyField field = getField(test);
                
                if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().add(field);
                    strategy = alertStrategy;
                } else { // then must be TopList strategy.
                    topListStrategy.getColumns().add(field);
                    strategy = topListStrategy;
                }
            } else { // otherwise it must be a filter.
                this.usersChoiceColumnFilters.add(test);
                this.availableColumnFilters.remove(test);

                // Add to the strategy the IDisplayColumn.
                ConfigWindowManager.Filter filter = masterFilterColumn.get(test);
                
                // strategy is pointed at the typed strategy that received the column.
                if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().add(filter);
                    strategy = alertStrategy;
                } else { // then must be TopList strategy.
                    topListStrategy.getColumns().add(filter);
                    strategy = topListStrategy;
                }
            }

            // Re-load the panel to show the lists properly.
            updateColumnPanels();
        }
    }

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {
        // Remove selected filters/fields and add them to the available list.
        // For each item selected do the following.
        for(Object item : lstSelected.getSelectedValues()) {
            String test = item.toString();
            
            if(test.contains("D_") || null != getField(test)) { // If it is a DisplayOnlyField then just remove it from the array(s).
                // Returned items go to the top of the available list.
                this.availableColumnFields.add(0, test);
                this.usersChoiceColumnFields.remove(test);

                // Remove the DisplayOnlyField from AlertStrategy or from TopListStrategy.
                ConfigWindowManager.DisplayOnlyField field = getField(test);

                if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().remove(field);
                } else { // then must be TopList strategy.
                    topListStrategy.getColumns().remove(field);
                }
            } else { // otherwise it must be a filter.
                this.availableColumnFilters.add(0, test);
                this.usersChoiceColumnFilters.remove(test);

                // Remove the filter column from the strategy.
                ConfigWindowManager.Filter filter = masterFilterColumn.get(test);

                if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().remove(filter);
                } else { // then must be TopList strategy.
                    topListStrategy.getColumns().remove(filter);
                }
            }

            // Re-load the panel to show the lists properly.
            updateColumnPanels();
        }
    }

    /**
     * To get a desired DisplayOnlyField.
     * @param intCode
     * @return
     */
    private ConfigWindowManager.DisplayOnlyField getField(String intCode) {
        ConfigWindowManager.DisplayOnlyField retVal = null;

        // Returns null for an unknown code. It needs allDisplayOnlyFields, which
        // loadSelectedAndAvailablePanels sets.
        for(ConfigWindowManager.DisplayOnlyField f : allDisplayOnlyFields) {
            if(f.getInternalCode().equals(intCode)) {
                retVal = f;
                break;
            }
        }

        return retVal;
    }

    /**
     * Asks whether to return to the Config window when no alerts are selected.
     * Otherwise removes the automatic HeartBeat alert if needed.
     */
    private boolean returnToConfigWindow() {
        String testString = "";

        // If there are no alerts in the strategy.
        if(alertStrategy.getAlerts().isEmpty()) {
            testString =
                    "You selected no alerts! "
                 + "\r\nDo you want to return to the Config window?";
        }

        // The warning appears only for an empty alert list, and answering No saves with no alerts.
        // When alerts remain and removeHeartBeatAlert is set, the automatic HB alert is removed
        // instead.
        if(!testString.equals("")) {
            int reply = JOptionPane.showConfirmDialog(null,
                    testString,
                    "Warning",
                    JOptionPane.YES_NO_OPTION);

            if(reply == JOptionPane.YES_OPTION) {
                // Return to the Config alert tab.
                return true;
            }
        } else if(removeHeartBeatAlert) {
            removeHeartBeatAlert();
        }

        return false;
    }

    /**
     * To help remove an Auto HB-Alert from the strategy.
     */
    private void removeHeartBeatAlert() {
        for(ConfigWindowManager.Alert a : alertStrategy.getAlerts()) {
            if(a.getInternalCode().equals("HB")) {
                // Returning straight after remove means the iteration never continues over the
                // changed collection.
                alertStrategy.getAlerts().remove(a);

                // Set the strategy for use.
                setStrategy(alertStrategy);
                return;
            }
        }
    }

    /**
     * To put into a list the codes of Alerts and Filters to be compared - post flip.
     */
    private void beforeFlipAlertStrategy(ConfigWindowManager.AlertStrategy alertStrategy) {
        // Alerts are recorded with "~". Filters are recorded with their value, or "~" when it is
        // null, so snapshot entries never hold null.
        for(ConfigWindowManager.Alert a : alertStrategy.getAlerts()) {
            alertsFilterInQuestion.put(a.getInternalCode(), "~");
        }

        for(Map.Entry<ConfigWindowManager.Filter, String> pair : alertStrategy.getMinFilters().entrySet()) {
            String val;
            if(pair.getValue() != null) {
                val = pair.getValue();
            } else {
                val = "~";
            }
            alertsFilterInQuestion.put(pair.getKey().getMinCode(), val);
        }

        for(Map.Entry<ConfigWindowManager.Filter, String> pair : alertStrategy.getMaxFilters().entrySet()) {
            String val;
            if(pair.getValue() != null) {
                val = pair.getValue();
            } else {
                val = "~";
            }

            alertsFilterInQuestion.put(pair.getKey().getMaxCode(), val);
        }
    }

    /**
     * To replicate the before flip logic for the Top-list Strategy - to help populate recent changes after the flip.
     * @param topList
     */
    private void beforeFlipTopListStrategy(ConfigWindowManager.TopListStrategy topList) {
        for(Map.Entry<ConfigWindowManager.Filter, String> pair : topList.getMinFilters().entrySet()) {
            String val;
            if(pair.getValue() != null) {
                val = pair.getValue();
            } else {
                val = "~";
            }
            alertsFilterInQuestion.put(pair.getKey().getMinCode(), val);
        }

        for(Map.Entry<ConfigWindowManager.Filter, String> pair : topList.getMaxFilters().entrySet()) {
            String val;
            if(pair.getValue() != null) {
                val = pair.getValue();
            } else {
                val = "~";
            }

            alertsFilterInQuestion.put(pair.getKey().getMaxCode(), val);
        }
    }

    /**
     * To determine if there is a duplicate: code
     * @param code
     * @return
     */
    private boolean isFlipDuplicate(String code) {
        // Matches the code alone, whatever its value.
        for(Map.Entry<String, String> pair : alertsFilterInQuestion.entrySet()) {
            if(pair.getKey().equals(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * To determine if there is a duplicate: code with the same value.
     * @param code
     * @param value
     * @return
     */
    private boolean isFlipDuplicate(String code, String value) {
        // Matches only when both the code and the value are equal.
        for(Map.Entry<String, String> pair : alertsFilterInQuestion.entrySet()) {
            if(pair.getKey().equals(code) && pair.getValue().equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * To populate the recent changes list after a flip.
     * Filters are added at the end, alerts at the front.
     * @param code
     */
    private void populateRecentChangesFromFlip(String code) {
        // Codes containing "Min" or "Max" are filters and go last; others are alerts and go first.
        // Codes already in the list are skipped.
        if(!recentChanges.contains(code) && (code.contains("Min") || code.contains("Max"))) {
            recentChanges.addLast(code);
        }
        else if (!recentChanges.contains(code)){
            recentChanges.addFirst(code);
        }
    }
    
    private void disableCheckboxes() {
        // Disable the Exchanges and enable the symbol list
        chkAMEX.setEnabled(false);
        chkArca.setEnabled(false);
        chkIndices.setEnabled(false);
        chkNASDAQ.setEnabled(false);
        chkNYSE.setEnabled(false);
        chkOTC.setEnabled(false);
        chkPink.setEnabled(false);

        cboSymbolList.setEnabled(true);
        btnNew.setEnabled(true);

        // Edit and Delete follow whether a list is selected.
        if(cboSymbolList.getSelectedIndex() < 0) {
            btnEdit.setEnabled(false);
            btnDelete.setEnabled(false);
        } else {
            btnEdit.setEnabled(true);
            btnDelete.setEnabled(true);
        }
    }
    
    private void enableCheckboxes() {
        // Enable the Exchanges and disable the symbol list
        chkAMEX.setEnabled(true);
        chkArca.setEnabled(true);
        chkIndices.setEnabled(true);
        chkNASDAQ.setEnabled(true);
        chkNYSE.setEnabled(true);
        chkOTC.setEnabled(true);
        chkPink.setEnabled(true);

        cboSymbolList.setEnabled(false);
        btnNew.setEnabled(false);
        btnEdit.setEnabled(false);
        btnDelete.setEnabled(false);
    }

/**
 * Method used to determine if the exchange radio is selected and then enable checkboxes.
 */
    private void checkSymbolRadio() {
        // rdoExchange starts selected, so at construction this enables the exchange boxes.
        if(rdoExchange.isSelected()) {
            enableCheckboxes();
        } else {
            disableCheckboxes();
        }
    }
    
/**
 * Method used to enable the Edit and Delete buttons only when a symbol list is selected.
 */
    private void checkSymbolComboBox() {
        if(cboSymbolList.getSelectedIndex() == -1) {
            btnEdit.setEnabled(false);
            btnDelete.setEnabled(false);
        } else {
            btnEdit.setEnabled(true);
            btnDelete.setEnabled(true);
        }
    }

    /**
     * Method used for loading the Image Cache.
     */
    private void loadImageCache() {
        // Loads the list of alerts into the allAlertList.
        for(ConfigWindowManager.Alert a : configurationWindowManager.getAlertsInOrder()) {
            // Both images of each filter, max and min, are requested below, and each alert's image
            // here.
            imageCacheManager.getAlert(a.getInternalCode(), false);
            allAlertList.add(a);
        }
        // Loads the list of filters.
        for(ConfigWindowManager.Filter f : configurationWindowManager.getFiltersInOrder()) {
            imageCacheManager.getFilter(f.getMaxCode(), false);
            imageCacheManager.getFilter(f.getMinCode(), false);
            allFilterList.add(f);

            /**
             * Needed for the search and to populate the masterFilterMap and masterFilterColumn.
             */
            masterFilterMap.put(f, new MinMaxValue());
            // masterFilterMap gives every filter an empty MinMaxValue for the Filters tab.
            // masterFilterColumn maps each internal code to its filter for the Columns tab.
            masterFilterColumn.put(f.getInternalCode(), f);
        }

        // Runs after allFilterList is filled.
        getProperFilters();
    }

    /**
     * To work out the Filters unique to the Alerts and to the TopList configurations.
     */
    private void getProperFilters() {
        // Remember the filters of this configuration type once.
        if(configurationType == ConfigWindowManager.ConfigurationType.ALERTS && tempFilter_AlertConfig.size() == 0) {
            // These static lists are shared by every window. The first ALERTS window and the first
            // TOP_LIST window to load record their filter lists, and later windows leave them
            // alone.
            for(Object f : allFilterList) {
                tempFilter_AlertConfig.add(f);
            }
        } else if(configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST && tempFilter_TopListConfig.size() == 0) {
            for(Object f : allFilterList) {
                tempFilter_TopListConfig.add(f);
            }
        }

        // uniqueToAlerts and uniqueToTopList are the set differences. Example: alert filters [A,
        // B, C] and Top List filters [B, C, D] give [A] and [D]. Until a window of the other type
        // has loaded, each holds the full list of its own type.
        if(tempFilter_AlertConfig.size() > 0) {
            uniqueToAlerts.clear();
            ArrayList<Object> distinct = new ArrayList<Object>(tempFilter_AlertConfig);

            distinct.removeAll(tempFilter_TopListConfig);

            for(Object o : distinct) {
                uniqueToAlerts.add(o);
            }
        }

        if(tempFilter_TopListConfig.size() > 0) {
            uniqueToTopList.clear();
            ArrayList<Object> distinct = new ArrayList<Object>(tempFilter_TopListConfig);

            distinct.removeAll(tempFilter_AlertConfig);

            for(Object o : distinct) {
                uniqueToTopList.add(o);
            }
        }
    }
}
