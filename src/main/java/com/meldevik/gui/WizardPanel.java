/*
 * Builds a strategy picker panel for alert windows or for top-list windows. It asks a
 * ConfigWindowManager for the server configuration, and when onLoaded fires it walks the returned
 * strategy tree once, sorting leaf strategies into static maps keyed by timeframe bit or by
 * direction. It then shows those strategies as a flat list in a JTree. Changing the direction or
 * timeframe combo rebuilds the list from the maps, and clicking a strategy shows its description
 * and draws its alert and filter icons from the image cache. Go, or a double click, turns the
 * chosen strategy into a config string and hands a new panel pair to the pair's WindowMaster;
 * Cancel does the same without the selection.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConfigWindowManager.Alert;
import com.meldevik.data.ConfigWindowManager.AlertStrategy;
import com.meldevik.data.ConfigWindowManager.ConfigurationType;
import com.meldevik.data.ConfigWindowManager.Filter;
import com.meldevik.data.ConfigWindowManager.PrepairedStrategy;
import com.meldevik.data.ConfigWindowManager.StrategyElement;
import com.meldevik.data.ConfigWindowManager.TopListStrategy;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.StrategyTreeModel;
import com.meldevik.util.StrategyTreeRenderer;
import com.meldevik.util.UserPreferences;
import com.meldevik.util.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as the callback for both the configuration load and the image cache. Both callbacks can
 * arrive off the event thread, so onLoaded and onCachedImageAvailable queue their work with
 * invokeLater.
 */
public class WizardPanel extends javax.swing.JPanel implements
        ConfigWindowManager.IConfigWindowManagerCallback, ImageCacheManager.CachedImageAvailable {

    /**
     * Replaced by setInitialConfig on each load request, after the previous manager is abandoned.
     * onLoadedInAWTThread, loadImageCache and addStrategyNodes read it, so its data must be loaded
     * before they run.
     */
    private ConfigWindowManager configurationWindowManager;
    /**
     * Chooses every branch in the panel: which wizard pair, strategy type, maps, combo entries and
     * layout are used.
     */
    private ConfigWindowManager.ConfigurationType configurationType;
    /**
     * Start config passed to the server request; handleGoAction later overwrites it with the
     * config string handed to the new panel.
     */
    private String config;
    private ConnectionMaster connectionMaster;
    private ImageCacheManager imageCacheManager;
    /**
     * Only the pair matching configurationType is set by the constructor, and each use of either
     * pair sits behind the same type check.
     */
    private TopListWizardPair topListWizardPair;
    private AlertWizardPair alertWizardPair;
    /**
     * Fallback top-list config used by Go and Cancel when no strategy applies and the wizard was
     * not opened from the drop-down; it is form-encoded key=value pairs joined by '&'.
     */
    public final static String DEFAULT_TOPLIST_CONFIG = "form=1&show0=Price"
    + "&show1=FCD&show2=TV&show3=RV&show4=RD&MinPrice=1&MinRV=0.5&MinVol5D=150000&MaxPrice=500&sort=MaxRV&X_NYSE=on&X_ARCA=on&X_AMEX=on&XN=on&WN=Relative+Volume+Leaders";
    /**
     * Fallback alert config, used the same way as DEFAULT_TOPLIST_CONFIG in the alert branches of
     * Go and Cancel.
     */
    public final static String DEFAULT_ALERT_CONFIG = "O=30_41D_0&MinPrice=1&MinRV=0.5&MinVol1=50&MinVol5D=100000&WN=High%2fLow+Ticker&SL=X1o5"
    + "&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=FCD&show6=RV&show7=TV&col_ver=1";
    /**
     * setStrategy stores its argument here and also in the typed field below that matches its
     * class.
     */
    private ConfigWindowManager.PrepairedStrategy strategy;
    private ConfigWindowManager.AlertStrategy alertStrategy;
    /**
     * Also overwritten by handleGoAction with the selected element's own TopListStrategy before
     * its config string is made.
     */
    private ConfigWindowManager.TopListStrategy topListStrategy;
    /**
     * The strategy whose details are shown and that Go acts on. A tree click or setSelection sets
     * it, and onCachedImageAvailable reads it to redraw icons.
     */
    private ConfigWindowManager.StrategyElement currentlySelectedStrategyOnTree;
    /**
     * Set together with currentlySelectedStrategyOnTree on each single click, so after a click
     * both hold the same element.
     */
    private ConfigWindowManager.StrategyElement clickedOnTreeStrategy;

    // Strategy Maps
    public static Map<Integer, List<StrategyElement>> alertBullishMap;
    /**
     * In the bullish, bearish and neutral maps the key is a timeframe bit (1 long term, 2 swing, 4
     * intraday, or 0 for n/a) and the list holds strategies of that direction whose timeframe code
     * includes it; a strategy with code 6 sits in both the 2 and the 4 list.
     */
    public static Map<Integer, List<StrategyElement>> alertBearishMap;
    public static Map<Integer, List<StrategyElement>> alertNeutralMap;
    /**
     * The all maps use other keys: 0 holds every strategy with a recognised icon, 1 the '+' ones,
     * 2 the '-' ones and 3 the '*' or '!' ones, matching the ALL_*_KEY constants.
     */
    public static Map<Integer, List<StrategyElement>> alertAllMap;
    /**
     * Top-list counterparts of the alert maps, keyed the same way; filled by
     * recurseStrategyTreeForTopList and read by processComboBoxIndices and addStrategyNodes.
     */
    public static Map<Integer, List<StrategyElement>> topListAllMap;
    public static Map<Integer, List<StrategyElement>> topListBullishMap;
    public static Map<Integer, List<StrategyElement>> topListNeutralMap;
    public static Map<Integer, List<StrategyElement>> topListBearishMap;

    /**
     * Tells processStrategyMaps which icon test to apply; ALL also files the element under the
     * direction keys of the all map.
     */
    private enum Direction {

        BULLISH, BEARISH, NEUTRAL, ALL
    }
    /**
     * Static, so the first panel of each type to finish loading builds the maps and every later
     * panel of that type reuses them without walking its own tree.
     */
    public static Boolean alertStratElementFoldersPopulated = false;
    public static Boolean topListStratElementFoldersPopulated = false;
    /**
     * Root whose children form the flat list shown in the tree. It stays null until the maps are
     * built or addStrategyNodes runs, and processComboBoxIndices does nothing while it is null.
     */
    private ConfigWindowManager.StrategyElement treeTop;
    /**
     * True until the combo holds its items, so any action event fired while items are being added
     * is ignored instead of rebuilding the tree.
     */
    private Boolean loadingDirectionCombo = true;
    private Boolean loadingTimeFrameCombo = true;
    /**
     * Timeframe bit values: a strategy's timeframe code is a sum of these, so 3 is long term plus
     * swing and 7 is all three.
     */
    private final int LONG_TERM_TIMEFRAME = 1;
    private final int SWING_TIMFRAME = 2;
    private final int INTRADAY_TIMEFRAME = 4;
    /**
     * Keys of the all maps, and also the tags stored in imageType: 0 marks an alert icon, 1 a max
     * filter and 2 a min filter. The values 1 and 2 equal the long-term and swing bits, but those
     * bits key the direction maps, not the all maps.
     */
    private final int ALL_ENTITIES_KEY = 0;
    private final int ALL_BULLISH_KEY = 1;
    private final int ALL_BEARISH_KEY = 2;
    private final int ALL_NEUTRAL_KEY = 3;
    /**
     * Parallel lists: entry i of images is an Alert or a Filter and entry i of imageType is its
     * tag. They persist between clicks so onCachedImageAvailable can redraw the same icons.
     */
    private ArrayList<Object> images = new ArrayList<Object>();
    private ArrayList<Integer> imageType = new ArrayList<Integer>();

    /**
     * Creates new form WizardPanel
     */
    public WizardPanel(ConnectionMaster connectionMaster,
            String config,
            ConfigurationType configurationType,
            InternalPanelPair internalPanelPair) {
        // Must run first, because every Swing field used below is created there.
        initComponents();
        this.connectionMaster = connectionMaster;
        this.configurationType = configurationType;
        this.config = config;
        // Registering here means images that arrive later trigger onCachedImageAvailable and a
        // redraw.
        this.imageCacheManager = this.connectionMaster.getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);

        // The cast throws ClassCastException if the pair does not match the type. Each branch sets
        // the strategy before starting the server request, whose answer comes back through
        // onLoaded.
        switch (configurationType) {
            case ALERTS:
                alertWizardPair = (AlertWizardPair) internalPanelPair;
                setStrategy(new AlertStrategy());
                setInitialConfig(config);

                break;
            case TOP_LIST:
                topListWizardPair = (TopListWizardPair) internalPanelPair;
                setStrategy(new TopListStrategy());
                setInitialConfig(config);

                // Top List has no alerts, so only the filter icons are shown
                jPanel4.removeAll();
                jPanel4.setLayout(new BorderLayout(0, 0));
                // The label that read "Alerts" becomes the title of the filter area, and the
                // separate "Filters" label is hidden.
                jLabel2.setVisible(false);
                jLabel1.setText("Filters");
                jPanel4.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
                // Adding pnlFilterIcon directly takes it out of its scroll pane's viewport,
                // because a Swing component has one parent; the filter icons then fill the whole
                // bordered box.
                jPanel4.add(pnlFilterIcon, BorderLayout.CENTER);

                break;
            default:
                break;
        }

        // Get rid of the right alignment of icons.
        WrapLayout wrap = new WrapLayout();
        // Left alignment replaces the FlowLayout set in initComponents; the same layout object is
        // given to both icon panels.
        wrap.setAlignment(FlowLayout.LEFT);
        this.pnlFilterIcon.setLayout(wrap);
        this.pnlAlertIcon.setLayout(wrap);

        // Load our combo boxes.
        loadDirectionCombo();
        loadTimeFrameCombo();


        // Set the tree selection mode.
        strategyTreeView.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        MouseListener ml = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // getPathForLocation returns null when the press is not on a row, and such presses
                // are ignored.
                TreePath selPath = strategyTreeView.getPathForLocation(e.getX(), e.getY());
                if (selPath != null) {
                    // clear our images
                    images.clear();
                    imageType.clear();
                    // A single click shows the details of the clicked strategy,
                    // a double click opens it.
                    if (e.getClickCount() == 1) {
                        // The first press of a double click arrives with count 1, so the selection
                        // and details are already set when the count 2 press calls handleGoAction.
                        Object o = selPath.getLastPathComponent();

                        // Every node the tree can show is a StrategyElement, since each model is
                        // built over treeTop.
                        StrategyElement stratElement = (StrategyElement) o;
                        clickedOnTreeStrategy = stratElement;
                        currentlySelectedStrategyOnTree = stratElement;

                        // Icons are removed only for a leaf; pressing a folder leaves the previous
                        // icons on screen.
                        if (currentlySelectedStrategyOnTree != null && !clickedOnTreeStrategy.isFolder()) {
                            currentlySelectedStrategyOnTree = clickedOnTreeStrategy;
                            pnlAlertIcon.removeAll();
                            pnlFilterIcon.removeAll();
                        }

                        // Alerts are added first and tagged 0; showImage puts them in the alert
                        // panel.
                        if (clickedOnTreeStrategy.getAlertStrategy() != null && !clickedOnTreeStrategy.isFolder()) {
                            // Add all images
                            for (Alert alert : clickedOnTreeStrategy.getAlertStrategy().getAlerts()) {
                                images.add(alert);
                                imageType.add(ALL_ENTITIES_KEY);
                            }
                        }

                        if (!clickedOnTreeStrategy.isFolder()) {
                            // The pane shows the name, a colon, a line break and the description;
                            // resetting the caret scrolls the pane back to the top.
                            txtAreaStrategyDescription.setText(clickedOnTreeStrategy.getName() + ":" + System.getProperty("line.separator") + clickedOnTreeStrategy.getDescription());
                            txtAreaStrategyDescription.setCaretPosition(0);

                            // Max filters and its parameters "Filter=1_3_0"
                            for (Map.Entry<Filter, String> entry : clickedOnTreeStrategy.getPrepairedStrategy().getMaxFilters().entrySet()) {
                                images.add(entry.getKey());
                                // Max filters are tagged 1 and min filters 2; showImage uses the
                                // tag to choose the max or min code for the image and tooltip.
                                imageType.add(ALL_BULLISH_KEY);
                            }
                            // Min filters and its parameters "Filter=1_3_0"
                            for (Map.Entry<Filter, String> entry : clickedOnTreeStrategy.getPrepairedStrategy().getMinFilters().entrySet()) {
                                images.add(entry.getKey());
                                imageType.add(ALL_BEARISH_KEY);
                            }
                            // Show the alerts and filters for the selected strategy
                            showImage(images, imageType, clickedOnTreeStrategy);
                        }
                    } else if (e.getClickCount() == 2) {
                        // Same action as the Go button, acting on the element set by the first
                        // press.
                        handleGoAction();
                    }
                }
            }
        };
        strategyTreeView.addMouseListener(ml);


        // A change in either combo rebuilds the tree from both indices together.
        cboDirection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (loadingDirectionCombo) {
                    return;
                }
                processComboBoxIndices();
            }
        });

        cboTimeFrame.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (loadingTimeFrameCombo) {
                    return;
                }
                processComboBoxIndices();
            }
        });
    }

    /**
     * Rebuilds the flat list from the two combo indices. Direction 0 means any direction and
     * timeframe 0 any timeframe; together they take the all map's key 0 list, and a direction
     * alone takes the all map's list for that direction. A timeframe takes that bit's list from
     * each chosen direction map. Example: Bullish with Swing on alerts reads alertBullishMap at
     * key 2, which holds the '+' strategies whose code is 2, 3, 6 or 7.
     */
    private void processComboBoxIndices() {
        // Null until the server data has loaded, so combo changes made before then are ignored.
        if (treeTop == null) {
            return;
        }
        //Time to filter the tree based on the combobox indices
        int cboDirectionIndex = cboDirection.getSelectedIndex();
        int cboTimeFrameIndex = cboTimeFrame.getSelectedIndex();


        if (configurationType == ConfigurationType.ALERTS) {
            //create new Tree based on combo box indices.
            treeTop.getChildren().clear();
            strategyTreeView.setModel(null);
            StrategyTreeModel model = null;
            // The renderer is created anew with the panel's configuration type each time the list
            // is rebuilt.
            strategyTreeView.setCellRenderer(new StrategyTreeRenderer(configurationType));

            switch (cboDirectionIndex) {
                case 0:
                    switch (cboTimeFrameIndex) {
                        case 0:
                            // Direction 0 with timeframe 0: every strategy with a recognised icon,
                            // in walk order.
                            addToTreeTop(alertAllMap, ALL_ENTITIES_KEY);
                            break;
                        case 1:  //Intraday
                            // Any direction with one timeframe appends the three direction lists
                            // for that bit in bullish, neutral, bearish order. A strategy whose
                            // code is 0 is in none of these lists and shows only under the
                            // any-timeframe entry.
                            addToTreeTop(alertBullishMap, INTRADAY_TIMEFRAME);
                            addToTreeTop(alertNeutralMap, INTRADAY_TIMEFRAME);
                            addToTreeTop(alertBearishMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2: //Swing
                            addToTreeTop(alertBullishMap, SWING_TIMFRAME);
                            addToTreeTop(alertNeutralMap, SWING_TIMFRAME);
                            addToTreeTop(alertBearishMap, SWING_TIMFRAME);
                            break;

                    }
                    break;


                // Direction index 1 is Bullish, in the order loadDirectionCombo adds the entries.
                case 1:
                    switch (cboTimeFrameIndex) {
                        case 0:
                            addToTreeTop(alertAllMap, ALL_BULLISH_KEY);
                            break;
                        case 1:
                            addToTreeTop(alertBullishMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2:
                            addToTreeTop(alertBullishMap, SWING_TIMFRAME);
                            break;

                    }
                    break;
                // Combo index and all-map key differ here: Neutral is index 2 but key 3, and
                // Bearish is index 3 but key 2.
                case 2:
                    switch (cboTimeFrameIndex) {
                        case 0:
                            addToTreeTop(alertAllMap, ALL_NEUTRAL_KEY);
                            break;
                        case 1:
                            addToTreeTop(alertNeutralMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2:
                            addToTreeTop(alertNeutralMap, SWING_TIMFRAME);
                            break;

                    }
                    break;
                case 3:
                    switch (cboTimeFrameIndex) {
                        case 0:
                            addToTreeTop(alertAllMap, ALL_BEARISH_KEY);
                            break;
                        case 1:
                            addToTreeTop(alertBearishMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2:
                            addToTreeTop(alertBearishMap, SWING_TIMFRAME);
                            break;

                    }
                    break;
            }

            // setSelection shows the first entry; isTopNodeEmpty then clears the details when the
            // list came out empty, because setSelection changes nothing in that case.
            model = new StrategyTreeModel(treeTop);
            strategyTreeView.setModel(model);
            setSelection();
            isTopNodeEmpty();


        } else if (configurationType == ConfigurationType.TOP_LIST) {
            treeTop.getChildren().clear();
            strategyTreeView.setModel(null);
            StrategyTreeModel model = null;
            strategyTreeView.setCellRenderer(new StrategyTreeRenderer(configurationType));

            // Same as the alert branch, plus a fourth timeframe entry, Long Term, read from key 1
            // of each direction map.
            switch (cboDirectionIndex) {
                case 0: //Direction --> All
                    switch (cboTimeFrameIndex) {
                        case 0:  //Timeframe --> All
                            addToTreeTop(topListAllMap, ALL_ENTITIES_KEY);
                            break;
                        case 1: //Intraday --> All
                            addToTreeTop(topListBullishMap, INTRADAY_TIMEFRAME);
                            addToTreeTop(topListNeutralMap, INTRADAY_TIMEFRAME);
                            addToTreeTop(topListBearishMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2: //Swing --> All
                            addToTreeTop(topListBullishMap, SWING_TIMFRAME);
                            addToTreeTop(topListNeutralMap, SWING_TIMFRAME);
                            addToTreeTop(topListBearishMap, SWING_TIMFRAME);
                            break;
                        // Any direction, long term: the three direction lists at bit 1, in
                        // bullish, neutral, bearish order.
                        case 3: //LongTerm --> All
                            addToTreeTop(topListBullishMap, LONG_TERM_TIMEFRAME);
                            addToTreeTop(topListNeutralMap, LONG_TERM_TIMEFRAME);
                            addToTreeTop(topListBearishMap, LONG_TERM_TIMEFRAME);
                            break;

                    }
                    break;
                case 1: //Direction --> Bullish
                    switch (cboTimeFrameIndex) {
                        case 0:  //Timeframe --> All
                            addToTreeTop(topListAllMap, ALL_BULLISH_KEY);
                            break;
                        case 1:  //Intraday --> Bullish
                            addToTreeTop(topListBullishMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2:  //Swing --> Bullish
                            addToTreeTop(topListBullishMap, SWING_TIMFRAME);
                            break;
                        case 3:
                            addToTreeTop(topListBullishMap, LONG_TERM_TIMEFRAME);
                            break;

                    }
                    break;
                case 2:  //Direction --> Neutral
                    switch (cboTimeFrameIndex) {
                        case 0:  //Timeframe --> All
                            addToTreeTop(topListAllMap, ALL_NEUTRAL_KEY);
                            break;
                        case 1:  //Intraday --> Neutral
                            addToTreeTop(topListNeutralMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2:  //Swing --> Neutral
                            addToTreeTop(topListNeutralMap, SWING_TIMFRAME);
                            break;
                        case 3: //Long Term --> Neutral
                            addToTreeTop(topListNeutralMap, LONG_TERM_TIMEFRAME);
                            break;

                    }
                    break;
                case 3:  //Direction --> Bearish
                    switch (cboTimeFrameIndex) {
                        case 0:
                            addToTreeTop(topListAllMap, ALL_BEARISH_KEY);
                            break;
                        case 1: //Intraday --> Bearish
                            addToTreeTop(topListBearishMap, INTRADAY_TIMEFRAME);
                            break;
                        case 2:
                            addToTreeTop(topListBearishMap, SWING_TIMFRAME);
                            break;
                        case 3:
                            addToTreeTop(topListBearishMap, LONG_TERM_TIMEFRAME);
                            break;

                    }
                    break;
            }


            //Update the tree
            model = new StrategyTreeModel(treeTop);
            strategyTreeView.setModel(model);
            setSelection();
            isTopNodeEmpty();

        }
    }

    /**
     * Selects and shows the first strategy in the list. Row 0 is the root's first child, since the
     * root is hidden and the list is flat, so the selected row and children.get(0) are the same
     * element. With no rows it changes nothing.
     */
    private void setSelection() {
        if (strategyTreeView.getRowCount() != 0) {
            // Set the selection to the first strategy in the tree
            TreePath path = strategyTreeView.getPathForRow(0);
            strategyTreeView.setSelectionPath(path);
            List<StrategyElement> children = treeTop.getChildren();
            StrategyElement desired = children.get(0);
            // Set directly, because setSelectionPath does not pass through the mouse handler that
            // normally sets it.
            currentlySelectedStrategyOnTree = desired;
            images.clear();
            imageType.clear();

            pnlAlertIcon.removeAll();
            pnlFilterIcon.removeAll();



            // Add all images
            if (currentlySelectedStrategyOnTree.getAlertStrategy() != null) {
                for (Alert alert : currentlySelectedStrategyOnTree.getAlertStrategy().getAlerts()) {
                    images.add(alert);
                    imageType.add(ALL_ENTITIES_KEY);
                }
            }

            txtAreaStrategyDescription.setText(currentlySelectedStrategyOnTree.getName() + ":"
                    + System.getProperty("line.separator") + currentlySelectedStrategyOnTree.getDescription());
            txtAreaStrategyDescription.setCaretPosition(0);

            // Display the details of this Strategy - I.E. the Icons
            // for Filters and for Alerts.
            // Max filters and its parameters "Filter=1_3_0"
            for (Map.Entry<Filter, String> entry : currentlySelectedStrategyOnTree.getPrepairedStrategy().getMaxFilters().entrySet()) {
                images.add(entry.getKey());
                imageType.add(ALL_BULLISH_KEY);
            }
            // Min filters and its parameters "Filter=1_3_0"
            for (Map.Entry<Filter, String> entry : currentlySelectedStrategyOnTree.getPrepairedStrategy().getMinFilters().entrySet()) {
                images.add(entry.getKey());
                imageType.add(ALL_BEARISH_KEY);
            }
            // Show the alerts and filters for the selected strategy
            showImage(images, imageType, currentlySelectedStrategyOnTree);
        }




    }

    /**
     * Clears the description and both icon panels when the filtered list is empty, since
     * setSelection leaves the previous strategy's details on screen when there is no row.
     */
    private void isTopNodeEmpty() {
        if (treeTop.getChildren().isEmpty()) {
            //Clear the images buffer
            images.clear();
            imageType.clear();

            //Clear text
            txtAreaStrategyDescription.setText("");

            //Remove the icons
            pnlAlertIcon.removeAll();
            pnlFilterIcon.removeAll();

            // Repaint so the removed icons disappear from view.
            pnlAlertIcon.repaint();
            pnlFilterIcon.repaint();

        }
    }

    /**
     * Appends the list stored under index, or nothing when the map has no list for that key, such
     * as a timeframe no strategy uses.
     */
    private void addToTreeTop(Map<Integer, List<StrategyElement>> map, int index) {
        if (map.containsKey(index)) {
            treeTop.getChildren().addAll(map.get(index));
        }
    }

    /**
     * Runs once per process for alerts, because the flag is set before the maps are built. It also
     * points treeTop at the manager's tree; the walk must come before addStrategyNodes, which
     * clears that tree's top-level children.
     */
    private void instantiateAlertStrategyElementFolders() {
        if (!alertStratElementFoldersPopulated) {
            alertStratElementFoldersPopulated = true;
            alertAllMap = new HashMap<Integer, List<StrategyElement>>();
            alertBullishMap = new HashMap<Integer, List<StrategyElement>>();
            alertNeutralMap = new HashMap<Integer, List<StrategyElement>>();
            alertBearishMap = new HashMap<Integer, List<StrategyElement>>();

            treeTop = configurationWindowManager.getStrategyTree();
            recurseStrategyTreeForAlerts(treeTop);

        }

    }

    private void instantiateTopListStrategyElementFolders() {
        // Top-list twin of the alert method, with its own static flag, so the two kinds of maps
        // are built independently.
        if (!topListStratElementFoldersPopulated) {
            topListStratElementFoldersPopulated = true;

            topListAllMap = new HashMap<Integer, List<StrategyElement>>();
            topListBullishMap = new HashMap<Integer, List<StrategyElement>>();
            topListNeutralMap = new HashMap<Integer, List<StrategyElement>>();
            topListBearishMap = new HashMap<Integer, List<StrategyElement>>();

            treeTop = configurationWindowManager.getStrategyTree();
            recurseStrategyTreeForTopList(treeTop);

        }

    }

    /**
     * Depth-first walk: folders are entered unless their name contains RECENT SETTINGS in any
     * letter case. Each leaf is offered to all four maps, and each map keeps it only when its icon
     * matches.
     */
    private void recurseStrategyTreeForAlerts(StrategyElement element) {
        for (StrategyElement elmt : element.getChildren()) {

            if (elmt.isFolder()) {
                if (!elmt.getName().toUpperCase().contains("RECENT SETTINGS")) {
                    recurseStrategyTreeForAlerts(elmt);
                }
            } else {
                processStrategyMaps(elmt, alertAllMap, Direction.ALL);
                processStrategyMaps(elmt, alertBullishMap, Direction.BULLISH);
                processStrategyMaps(elmt, alertNeutralMap, Direction.NEUTRAL);
                processStrategyMaps(elmt, alertBearishMap, Direction.BEARISH);
            }
        }

    }


    /**
     * Top-list twin of recurseStrategyTreeForAlerts, filling the four top-list maps the same way.
     */
    private void recurseStrategyTreeForTopList(StrategyElement element) {

        for (StrategyElement elmt : element.getChildren()) {

            if (elmt.isFolder()) {
                if (!elmt.getName().toUpperCase().contains("RECENT SETTINGS")) {
                    recurseStrategyTreeForTopList(elmt);
                }
            } else {
                processStrategyMaps(elmt, topListAllMap, Direction.ALL);
                processStrategyMaps(elmt, topListBullishMap, Direction.BULLISH);
                processStrategyMaps(elmt, topListNeutralMap, Direction.NEUTRAL);
                processStrategyMaps(elmt, topListBearishMap, Direction.BEARISH);

            }
        }

    }

    /**
     * Method that will add a StrategyElement to the correct strategy map.
     *
     * @param e - the strategy element passed in for processing
     * @param hashMap - the map the element is added to
     * @param d - the direction that we are filtering on.
     *
     */
    private void processStrategyMaps(StrategyElement e, Map<Integer, List<StrategyElement>> hashMap, Direction d) {


        // A leaf whose name contains START FROM SCRATCH, matched case-sensitively, goes into no
        // map.
        if (e.getName().contains("START FROM SCRATCH")) {
            return;
        }

        // The timeframe code decides the keys in the direction maps; the ALL branch files by icon
        // and does not use it.
        int test = e.getPrepairedStrategy().getTimeFrame();
        // Example: icon '+' and code 6. For BULLISH it is filed under keys 4 and 2; for BEARISH
        // and NEUTRAL it is skipped; for ALL it goes under key 0 and key 1. An icon other than +,
        // -, * or ! is filed nowhere.
        switch (d) {
            case BULLISH:
                if (e.getIcon().equals("+")) {
                    addToHashMap(test, e, hashMap);
                }
                break;
            case BEARISH:
                if (e.getIcon().equals("-")) {
                    addToHashMap(test, e, hashMap);
                }
                break;
            case NEUTRAL:
                if (e.getIcon().equals("*") || e.getIcon().equals("!")) {
                    addToHashMap(test, e, hashMap);
                }
                break;
            case ALL:
                if (e.getIcon().equals("*") || e.getIcon().equals("!")
                        || e.getIcon().equals("-") || e.getIcon().equals("+")) {
                    // addToHashMap with 0 files the element under key 0, the list of every
                    // recognised strategy.
                    addToHashMap(ALL_ENTITIES_KEY, e, hashMap);
                }
                if (e.getIcon().equals("+")) {
                    checkListExistance(ALL_BULLISH_KEY, e, hashMap);
                }
                if (e.getIcon().equals("-")) {
                    checkListExistance(ALL_BEARISH_KEY, e, hashMap);
                }
                if (e.getIcon().equals("*") || e.getIcon().equals("!")) {
                    checkListExistance(ALL_NEUTRAL_KEY, e, hashMap);
                }
                break;
        }

    }

    /**
     * Files the element under each timeframe bit in its code. Example: code 5 is 4 + 1, so it goes
     * into the lists at keys 4 and 1. Codes outside 0 to 7 add nothing.
     */
    private void addToHashMap(int timeFrame, StrategyElement e, Map<Integer, List<StrategyElement>> map) {

        /**
         * Values for Timeframe Column: 0= n/a; 1= Long term; 2= Swing/Rolling;
         * 4= Intraday; 5= Intraday AND Long term; 6=Intraday AND Swing; 7=All
         * three durations.
         */

        switch (timeFrame) {
            case 0: //n/a
                checkListExistance(ALL_ENTITIES_KEY, e, map);
                break;
            case 1: //Long Term Time Frame
                checkListExistance(LONG_TERM_TIMEFRAME, e, map);
                break;
            case 2: //Swing Time Frame
                checkListExistance(SWING_TIMFRAME, e, map);
                break;
            // Code 3 is 1 + 2, so the element is in both the long-term and the swing list.
            case 3: //Long Term and Swing Time Frame
                checkListExistance(LONG_TERM_TIMEFRAME, e, map);
                checkListExistance(SWING_TIMFRAME, e, map);
                break;
            case 4: //Intraday
                checkListExistance(INTRADAY_TIMEFRAME, e, map);
                break;
            case 5: //Long Term and Intraday
                checkListExistance(INTRADAY_TIMEFRAME, e, map);
                checkListExistance(LONG_TERM_TIMEFRAME, e, map);
                break;
            case 6: //Swing and Intraday
                checkListExistance(INTRADAY_TIMEFRAME, e, map);
                checkListExistance(SWING_TIMFRAME, e, map);
                break;
            case 7: //All Time Frames
                checkListExistance(INTRADAY_TIMEFRAME, e, map);
                checkListExistance(SWING_TIMFRAME, e, map);
                checkListExistance(LONG_TERM_TIMEFRAME, e, map);
                break;

        }
    }

    /**
     * Method for adding a StrategyElement to a new or existing list in the
     * corresponding hashMap.
     *
     */
    private void checkListExistance(int timeFrame, StrategyElement e, Map<Integer, List<StrategyElement>> map) {

        // Creates the list on the first use of a key and stores it in the map, so later calls
        // append to the same list. An element added twice under one key appears twice.
        List<StrategyElement> list = map.get(timeFrame);

        if (list == null) {
            list = new ArrayList<StrategyElement>();

            map.put(timeFrame, list);
        }
        list.add(e);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        cboDirection = new javax.swing.JComboBox<>();
        cboTimeFrame = new javax.swing.JComboBox<>();
        jLabel3 = new javax.swing.JLabel();
        lblClear = new javax.swing.JLabel();
        pnlTree = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        strategyTreeView = new javax.swing.JTree();
        jLabel4 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtAreaStrategyDescription = new javax.swing.JTextPane();
        lblDetails = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane5 = new javax.swing.JScrollPane();
        pnlAlertIcon = new javax.swing.JPanel();
        lblLeft = new javax.swing.JLabel();
        jScrollPane4 = new javax.swing.JScrollPane();
        pnlFilterIcon = new javax.swing.JPanel();
        lblRight = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        lblTop = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        btnCancel = new javax.swing.JButton();
        btnGo = new javax.swing.JButton();
        chkTopListShowConfig = new javax.swing.JCheckBox();

        // The split pane fills the centre; the button bar with the checkbox is added to the south
        // at the end.
        setLayout(new java.awt.BorderLayout());

        jSplitPane1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        // The tree side starts 250 pixels wide.
        jSplitPane1.setDividerLocation(250);
        jSplitPane1.setDividerSize(5);

        jLabel3.setText("Strategy Filters");

        lblClear.setForeground(new java.awt.Color(51, 162, 255));
        lblClear.setText("Clear");
        // The Clear label acts as a link: a mouse click resets both combos through
        // lblClearMouseClicked.
        lblClear.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblClearMouseClicked(evt);
            }
        });

        // The filter title sits above one row holding the direction combo, the timeframe combo and
        // Clear.
        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(cboDirection, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cboTimeFrame, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblClear)))
                .addContainerGap(17, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cboDirection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cboTimeFrame, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblClear))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlTree.setBorder(null);

        jScrollPane2.setBorder(null);
        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        strategyTreeView.setBorder(null);

        // Placeholder model, replaced by addStrategyNodes once the data has loaded.
        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("root");
        strategyTreeView.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        // The hidden root is what lets setSelection treat row 0 as the first strategy; this JTree
        // setting stays in force when the model is replaced.
        strategyTreeView.setRootVisible(false);
        jScrollPane2.setViewportView(strategyTreeView);

        javax.swing.GroupLayout pnlTreeLayout = new javax.swing.GroupLayout(pnlTree);
        pnlTree.setLayout(pnlTreeLayout);
        pnlTreeLayout.setHorizontalGroup(
            pnlTreeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlTreeLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2)
                .addContainerGap())
        );
        pnlTreeLayout.setVerticalGroup(
            pnlTreeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
        );

        jLabel4.setText("Predefined Strategies");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(pnlTree, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(2, 2, 2))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel4)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlTree, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel1);

        jScrollPane1.setBorder(null);
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Read-only and with no highlighter, so the description cannot be edited or shown as
        // selected.
        txtAreaStrategyDescription.setEditable(false);
        txtAreaStrategyDescription.setBorder(null);
        txtAreaStrategyDescription.setHighlighter(null);
        jScrollPane1.setViewportView(txtAreaStrategyDescription);

        lblDetails.setText("Details");

        jScrollPane5.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane5.setMinimumSize(new java.awt.Dimension(100, 100));
        jScrollPane5.setName(""); // NOI18N

        pnlAlertIcon.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        lblLeft.setFont(new java.awt.Font("sansserif", 2, 18)); // NOI18N
        // The "Please Wait..." labels sit in the icon panels until onLoadedInAWTThread hides them;
        // removeAll in the icon code also takes them out of their panels.
        lblLeft.setText("Please Wait...");
        pnlAlertIcon.add(lblLeft);

        jScrollPane5.setViewportView(pnlAlertIcon);

        jScrollPane4.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane4.setMaximumSize(new java.awt.Dimension(100, 100));

        pnlFilterIcon.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        lblRight.setFont(new java.awt.Font("sansserif", 2, 18)); // NOI18N
        lblRight.setText("Please Wait...");
        pnlFilterIcon.add(lblRight);

        jScrollPane4.setViewportView(pnlFilterIcon);

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        // The alert scroll pane is fixed at 176 pixels wide and the filter scroll pane takes the
        // rest.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, 176, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(1, 1, 1))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
        );

        jLabel1.setText("Alerts");

        jLabel2.setText("Filters");

        lblTop.setFont(new java.awt.Font("sansserif", 2, 18)); // NOI18N
        lblTop.setText("Please Wait...");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Details title on top, then the wait label beside the description pane, then the Alerts
        // and Filters titles, then the icon box.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(lblTop)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1))
                            .addComponent(lblDetails))
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(144, 144, 144)
                        .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)
                        .addGap(150, 150, 150))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblDetails)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(42, 42, 42)
                        .addComponent(lblTop)))
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel2);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);

        // Bottom bar holding the checkbox, Go and Cancel.
        jPanel3.setPreferredSize(new java.awt.Dimension(626, 31));
        jPanel3.setVerifyInputWhenFocusTarget(false);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnGo.setText("Go");
        btnGo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGoActionPerformed(evt);
            }
        });

        // Selected before its listener is added, so building the form does not write the
        // preference.
        chkTopListShowConfig.setSelected(true);
        chkTopListShowConfig.setText("Show Wizard window on each new Strategy Scanner window");
        chkTopListShowConfig.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkTopListShowConfigItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chkTopListShowConfig)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 133, Short.MAX_VALUE)
                .addComponent(btnGo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCancel)
                .addGap(12, 12, 12))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(0, 3, Short.MAX_VALUE)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnGo)
                    .addComponent(chkTopListShowConfig)
                    .addComponent(btnCancel)))
        );

        add(jPanel3, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    private void btnGoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGoActionPerformed
        // Same path as a double click on a strategy.
        handleGoAction();
    }//GEN-LAST:event_btnGoActionPerformed

    /**
     * Picks the config for the new panel in this order: the selected strategy's own config string,
     * then the pair's current config when the wizard came from the drop-down, then the default. It
     * then hands a new result pair to the pair's WindowMaster through loadPanelPair.
     */
    private void handleGoAction() {
        if (configurationType == ConfigurationType.ALERTS) {
            if (currentlySelectedStrategyOnTree != null && currentlySelectedStrategyOnTree.getAlertStrategy() != null) {
                // Used only when the selected element carries an alert strategy; otherwise the
                // fallbacks below apply.
                config = currentlySelectedStrategyOnTree.getAlertStrategy().makeConfigString();
            } else if (alertWizardPair.getWizardFromDropDown()) {
                config = alertWizardPair.getCurrentConfig();
            } else {
                config = DEFAULT_ALERT_CONFIG;

            }
            WindowMaster w = alertWizardPair.getWindowMaster();
            AlertPair aPair = new AlertPair(w, config);


            w.loadPanelPair(aPair);

        } else if (configurationType == ConfigurationType.TOP_LIST) {

            if (currentlySelectedStrategyOnTree != null && currentlySelectedStrategyOnTree.getTopListStrategy() != null) {
                // The element's TopListStrategy is kept in topListStrategy and set to regular
                // hours before its config string is built.
                topListStrategy = currentlySelectedStrategyOnTree.getTopListStrategy();
                topListStrategy.setOutsideMarketHours(false);
                config = topListStrategy.makeConfigString();
            } else if (topListWizardPair.getWizardFromDropDown()) {
                config = topListWizardPair.getCurrentConfig();
            } else {
                config = DEFAULT_TOPLIST_CONFIG;
            }

            WindowMaster w = topListWizardPair.getWindowMaster();
            TopListPair tPair = new TopListPair(w, config);

            w.loadPanelPair(tPair);
        }
    }

    /**
     * Like Go but ignores the selection: it reloads with the pair's current config when the wizard
     * came from the drop-down, otherwise with the default.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        if (configurationType == ConfigurationType.ALERTS) {
            WindowMaster w = alertWizardPair.getWindowMaster();
            AlertPair aPair;
            if (alertWizardPair.getWizardFromDropDown()) {
                aPair = new AlertPair(w, alertWizardPair.getCurrentConfig());
            } else {
                aPair = new AlertPair(w, DEFAULT_ALERT_CONFIG);

            }
            w.loadPanelPair(aPair);
        } else if (configurationType == ConfigurationType.TOP_LIST) {
            WindowMaster w = topListWizardPair.getWindowMaster();
            TopListPair tPair;
            if (topListWizardPair.getWizardFromDropDown()) {
                tPair = new TopListPair(w, topListWizardPair.getCurrentConfig());
            } else {
                tPair = new TopListPair(w, DEFAULT_TOPLIST_CONFIG);
            }
            w.loadPanelPair(tPair);
        }
    }//GEN-LAST:event_btnCancelActionPerformed

    private void chkTopListShowConfigItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkTopListShowConfigItemStateChanged
        // Sets WelcomePanel's static flag and stores the same choice in user preferences under
        // WIZARD_ON_NEW_STRATEGY.
        WelcomePanel.showConfigOnNewWindow = chkTopListShowConfig.isSelected();
        UserPreferences.setValue("WIZARD_ON_NEW_STRATEGY", chkTopListShowConfig.isSelected(), true);
    }//GEN-LAST:event_chkTopListShowConfigItemStateChanged

    /**
     * Resets both filter combo boxes to their first entry.
     */
    private void lblClearMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblClearMouseClicked
        // Each call can fire that combo's action listener, which rebuilds the tree; after both,
        // the list is the unfiltered one.
        cboDirection.setSelectedIndex(0);
        cboTimeFrame.setSelectedIndex(0);
    }//GEN-LAST:event_lblClearMouseClicked

    /**
     * setSelected fires the item listener when the state changes, which also stores the
     * preference.
     */
    public void setShowWizardChkBox(Boolean setting) {
        chkTopListShowConfig.setSelected(setting);
    }

    @Override
    public void onCachedImageAvailable() {
        // The redraw is queued to the event thread, because the image callback may come from
        // another thread. showImage draws the current strategy's icons again with the new image,
        // leaving the selection as it is. Before the tree is filled, no strategy is current, so
        // this does nothing.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (currentlySelectedStrategyOnTree != null) {
                    showImage(images, imageType, currentlySelectedStrategyOnTree);
                }
            }
        });
    }

    /**
     * The manager passed in is not read; onLoadedInAWTThread uses the one stored by
     * setInitialConfig.
     */
    @Override
    public void onLoaded(ConfigWindowManager configurationWindowManager) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                onLoadedInAWTThread();
            }
        });
    }

    /**
     * When the information about how to populate the strategy tree becomes available,
     * do so.
     */
    void onLoadedInAWTThread() {
        loadImageCache(); // images must be loaded to use in tree
        // The wait labels are shown while the maps, tree and selection are built and hidden once
        // they are done.
        lblTop.setVisible(true);
        lblRight.setVisible(true);
        lblLeft.setVisible(true);
        if (configurationType == ConfigurationType.ALERTS) {
            // A fresh strategy object replaces the one made in the constructor.
            setStrategy(new AlertStrategy());
            // Builds the static maps if no earlier panel has; this must precede addStrategyNodes,
            // which reads them and clears the tree's top level.
            instantiateAlertStrategyElementFolders();
        } else {
            setStrategy(new TopListStrategy());
            instantiateTopListStrategyElementFolders();
        }
        addStrategyNodes();
        // Shows the first strategy of the unfiltered list.
        setSelection();
        lblTop.setVisible(false);
        lblRight.setVisible(false);
        lblLeft.setVisible(false);
    }

    /**
     * Order matters: processComboBoxIndices reads positions, with 0 meaning any direction, 1
     * Bullish, 2 Neutral and 3 Bearish.
     */
    private void loadDirectionCombo() {
        cboDirection.addItem("Direction");
        cboDirection.addItem("Bullish");
        cboDirection.addItem("Neutral");
        cboDirection.addItem("Bearish");

        loadingDirectionCombo = false;
    }

    /**
     * Alerts get three entries; top lists add Long Term as index 3, which only the top-list branch
     * of processComboBoxIndices reads.
     */
    private void loadTimeFrameCombo() {
        if (configurationType == ConfigurationType.ALERTS) {
            cboTimeFrame.addItem("Timeframe");
            cboTimeFrame.addItem("Intraday");
            cboTimeFrame.addItem("Swing");
            loadingTimeFrameCombo = false;



        } else if (configurationType == ConfigurationType.TOP_LIST) {

            cboTimeFrame.addItem("Timeframe");
            cboTimeFrame.addItem("Intraday");
            cboTimeFrame.addItem("Swing");
            cboTimeFrame.addItem("Long Term");
            loadingTimeFrameCombo = false;

        }
    }

    /**
     * Shows the unfiltered list: the manager's root keeps only the all map's key 0 list as direct
     * children, so folders vanish and the tree is flat. It reads the all map at key 0, so the maps
     * must be built first.
     */
    private void addStrategyNodes() {
        strategyTreeView.setModel(null);
        //Update the tree model with WizardPanel Filter settings
        StrategyElement top = configurationWindowManager.getStrategyTree();
        treeTop = top;
        // Clearing the root loses no strategies, because the maps already hold references to them.
        treeTop.getChildren().clear();

        if (configurationType == ConfigurationType.ALERTS) {
            treeTop.getChildren().addAll(alertAllMap.get(ALL_ENTITIES_KEY));
        } else if (configurationType == ConfigurationType.TOP_LIST) {
            treeTop.getChildren().addAll(topListAllMap.get(ALL_ENTITIES_KEY));
        }


        StrategyTreeModel model = new StrategyTreeModel(treeTop);
        // The renderer is set before the model, so the new model is drawn with it.
        strategyTreeView.setCellRenderer(new StrategyTreeRenderer(configurationType));
        strategyTreeView.setModel(model);
    }

    /**
     * Rebuilds both icon panels from the parallel lists. A Filter tagged 1 gets its max-code image
     * and a "Max" tooltip, and one tagged 2 its min-code image and a "Min" tooltip. An Alert gets
     * its alert image, a lowered bevel and its description. Each tooltip appends the value the
     * element's strategy stores for the matching code, so a max filter with value 5 reads "Max
     * <description> = 5 (<units>)".
     */
    private void showImage(ArrayList<Object> objects, ArrayList<Integer> types, StrategyElement strategyElement) {

        pnlAlertIcon.removeAll();
        pnlFilterIcon.removeAll();

        JLabel picLabel = null;
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof Filter) {
                Filter filterImage = (Filter) objects.get(i);
                // The tag comes from the imageType field at the same index and is unboxed for the
                // comparison with an int.
                if (imageType.get(i) == 1) {


                    String toolText = "Max " + filterImage.getDescription();

                    if (null != strategyElement
                            && null != strategyElement.getPrepairedStrategy()
                            && strategyElement.getPrepairedStrategy().getMaxFilters() != null) {
                        for (Map.Entry<Filter, String> entry : strategyElement.getPrepairedStrategy().getMaxFilters().entrySet()) {
                            if (filterImage.getMaxCode().equals(entry.getKey().getMaxCode())
                                    && entry.getValue() != null) {
                                toolText += " = " + entry.getValue() + " (" + entry.getKey().getUnits() + ")";
                            }

                        }
                    }

                    // When more images reach the cache, onCachedImageAvailable calls this method
                    // again with the same lists, so an icon can appear later.
                    ImageIcon image = imageCacheManager.getFilter(filterImage.getMaxCode());
                    picLabel = new JLabel(image);
                    picLabel.setToolTipText(toolText);
                    // The label is named with the WSF_ prefix and the filter code, so it can be
                    // found by that code.
                    picLabel.setName(("WSF_" + filterImage.getMaxCode()));

                } else if (imageType.get(i) == 2) {
                    String toolText = "Min " + filterImage.getDescription();

                    if (null != strategyElement
                            && null != strategyElement.getPrepairedStrategy() && strategyElement.getPrepairedStrategy().getMinFilters() != null) {
                        for (Map.Entry<Filter, String> entry : strategyElement.getPrepairedStrategy().getMinFilters().entrySet()) {
                            if (filterImage.getMinCode().equals(entry.getKey().getMinCode())
                                    && entry.getValue() != null) {
                                toolText += " = " + entry.getValue() + " (" + entry.getKey().getUnits() + ")";
                            }

                        }
                    }

                    ImageIcon image = imageCacheManager.getFilter(filterImage.getMinCode());
                    picLabel = new JLabel(image);
                    picLabel.setToolTipText(toolText);
                    picLabel.setName(("WSF_" + filterImage.getMinCode()));

                }
                pnlFilterIcon.add(picLabel);
            } else if (objects.get(i) instanceof Alert) {
                Alert alertImage = (Alert) objects.get(i);
                ImageIcon image = imageCacheManager.getAlert(alertImage.getInternalCode());
                picLabel = new JLabel(image);

                String toolText = alertImage.getDescription();
                if (null != strategyElement
                        && null != strategyElement.getAlertStrategy()
                        && strategyElement.getAlertStrategy().getAlerts() != null) {
                    // Matches entries by internal code in the strategy's alert qualities and
                    // appends the stored value and that alert's filter description.
                    for (Map.Entry<Alert, String> entry : strategyElement.getAlertStrategy().getAlertQualities().entrySet()) {
                        if (alertImage.getInternalCode().equals(entry.getKey().getInternalCode())
                                && entry.getValue() != null) {
                            String textValue = "; Filter = " + entry.getValue();
                            toolText += textValue + " (" + entry.getKey().getFilterDescription() + ")";
                        }
                    }
                }

                picLabel.setBorder(BorderFactory.createLoweredBevelBorder());
                picLabel.setToolTipText(toolText);
                // The alert label is named by its internal code.
                picLabel.setName(alertImage.getInternalCode());
                pnlAlertIcon.add(picLabel);
            }

        }


        // validate lays out the newly added labels, and repaint draws them.
        pnlFilterIcon.validate();
        pnlFilterIcon.repaint();

        pnlAlertIcon.validate();
        pnlAlertIcon.repaint();


    }

    /**
     * Stores the strategy in the general field and in the typed field of its class; a top-list
     * strategy is also set to regular hours without history.
     */
    private void setStrategy(PrepairedStrategy strategy) {
        this.strategy = strategy;
        if (strategy instanceof AlertStrategy) {
            this.alertStrategy = (AlertStrategy) strategy;
        } else if (strategy instanceof TopListStrategy) {
            this.topListStrategy = (TopListStrategy) strategy;
            this.topListStrategy.setOutsideMarketHours(false);
            this.topListStrategy.setHistory(false);
        }



    }

    /**
     * Abandons any previous request and asks the server for the configuration
     * data; onLoaded is called when it is available.
     *
     * @param config the configuration to start from.
     */
    private void setInitialConfig(String config) {
        if (configurationWindowManager != null) {
            // Only a manager from an earlier request is abandoned; in the constructor the field is
            // still null.
            configurationWindowManager.abandon();
        }
        // A new manager for each request; the field then points at it for onLoadedInAWTThread,
        // loadImageCache and addStrategyNodes.
        configurationWindowManager = new ConfigWindowManager();
        configurationWindowManager.loadFromServer(connectionMaster, configurationType, this, config);
    }

    private void loadImageCache() {
        // Request every alert and filter image without waiting for slow ones.
        for (Alert a : configurationWindowManager.getAlertsInOrder()) {
            // Alert images are keyed by internal code, the same key showImage uses.
            imageCacheManager.getAlert(a.getInternalCode(), false);
        }
        for (Filter f : configurationWindowManager.getFiltersInOrder()) {
            // Both the max and the min code of each filter are requested, since showImage may draw
            // either.
            imageCacheManager.getFilter(f.getMaxCode(), false);
            imageCacheManager.getFilter(f.getMinCode(), false);
        }
    }
    // <editor-fold>
    // Variables declaration - do not modify
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnGo;
    /**
     * Raw combos holding the String entries added by loadDirectionCombo and loadTimeFrameCombo;
     * only their selected index is read.
     */
    private javax.swing.JComboBox cboDirection;
    private javax.swing.JComboBox cboTimeFrame;
    private javax.swing.JCheckBox chkTopListShowConfig;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    /**
     * In the top-list form this box is emptied and holds only pnlFilterIcon.
     */
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JLabel lblClear;
    private javax.swing.JLabel lblDetails;
    private javax.swing.JLabel lblLeft;
    private javax.swing.JLabel lblRight;
    private javax.swing.JLabel lblTop;
    /**
     * Cleared and refilled by showImage; in the top-list form its scroll pane is removed from the
     * box, so alert icons are not shown.
     */
    private javax.swing.JPanel pnlAlertIcon;
    private javax.swing.JPanel pnlFilterIcon;
    private javax.swing.JPanel pnlTree;
    /**
     * Its model is replaced by addStrategyNodes and processComboBoxIndices, and every node it
     * shows is a StrategyElement.
     */
    private javax.swing.JTree strategyTreeView;
    private javax.swing.JTextPane txtAreaStrategyDescription;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
}
