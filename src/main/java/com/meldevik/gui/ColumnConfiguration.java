/*
 * Lets the user move columns between an Available list and a Selected list, and writes the choice
 * into a strategy's column list. The constructor starts an asynchronous load through
 * ConfigWindowManager. When onLoaded fires, the work moves to the event thread: filters,
 * categories and display-only fields fill four string lists of internal codes, and updatePanels
 * rebuilds both list models from them. Codes containing "D_" are treated as display-only fields
 * and all others as filters, and every handler repeats this split. Add and Remove edit the passed
 * strategy's columns in place, Cancel puts back the copy taken at construction, and category or
 * keyword searches change only the Available model.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.util.ColumnConfigurationRenderer;
import com.meldevik.util.ExitAction;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Implements the image cache callback to redraw the lists and the config manager callback to fill
 * them once server data arrives; both callbacks hand their work to the Swing event thread with
 * invokeLater.
 */
@Deprecated
public class ColumnConfiguration extends JDialog implements ImageCacheManager.CachedImageAvailable, ConfigWindowManager.IConfigWindowManagerCallback {
    private static final Logger logger = Logger.getLogger(ImageCacheManager.class.getName());
    /**
     * Stays null when the constructor receives null, in which case nothing is loaded and both
     * lists stay empty.
     */
    private ConnectionMaster connectionMaster;

    /**
     * Loads filters, display-only fields and categories, and answers keyword and category
     * searches; its getters are read only from onLoaded onward.
     */
    private ConfigWindowManager configurationWindowManager = new ConfigWindowManager();

    /**
     * Picks which strategy the handlers edit: ALERTS selects alertStrategy, and every other value
     * selects topListStrategy.
     */
    private ConfigWindowManager.ConfigurationType configurationType;

    private ImageCacheManager imageCacheManager;

    /**
     * Both models hold internal code strings rather than objects; the renderers turn each code
     * into what is shown by looking it up in displayOnlyFields and masterFilter.
     */
    DefaultListModel modelAvail = new DefaultListModel();
    DefaultListModel modelSelect = new DefaultListModel();

    /**
     * Internal code to description for display-only fields, shared with both renderers.
     */
    private Map<String, String> displayOnlyFields = new HashMap<String, String>();
    /**
     * Internal code to Filter, shared with the renderers and used by Add and Remove to turn a
     * selected code back into its column object.
     */
    private Map<String, ConfigWindowManager.Filter> masterFilter = new HashMap<String, ConfigWindowManager.Filter>();

    /**
     * Codes of filters not yet chosen. loadImageCache fills it before
     * loadSelectedAndAvailablePanels removes the chosen codes from it.
     */
    private ArrayList<String> availableFilters = new ArrayList<String>();
    private ArrayList<String> usersChoiceFilters = new ArrayList<String>();

    /**
     * Codes of display-only fields not yet chosen, kept in the manager's order until Remove
     * inserts codes at the front.
     */
    private ArrayList<String> availableFields = new ArrayList<String>();
    private ArrayList<String> usersChoiceFields = new ArrayList<String>();

    /**
     * The manager's ordered field list, kept so getField can map a code back to its
     * DisplayOnlyField.
     */
    List<ConfigWindowManager.DisplayOnlyField> allDisplayOnlyFields;

    /**
     * After construction this is the passed strategy. After Add it is the typed strategy whose
     * columns were edited, and after Cancel it is the passed one again; getStrategy returns it.
     */
    private ConfigWindowManager.PrepairedStrategy strategy = new ConfigWindowManager.PrepairedStrategy();
    /**
     * The same reference as the passed strategy; Cancel points strategy back at it.
     */
    private ConfigWindowManager.PrepairedStrategy originalStrategy = new ConfigWindowManager.PrepairedStrategy();
    // copy of the passed strategy's columns, restored on Cancel
    private List<ConfigWindowManager.IDisplayColumn> originalColumns;
    // a separate strategy for each configuration type
    private ConfigWindowManager.AlertStrategy alertStrategy = new ConfigWindowManager.AlertStrategy();
    /**
     * When the passed strategy's class does not match configurationType, these defaults stay in
     * place and Add and Remove edit them instead of the caller's object.
     */
    private ConfigWindowManager.TopListStrategy topListStrategy = new ConfigWindowManager.TopListStrategy();

    /**
     * Pairs the raw category from the manager with its display text, so a combo choice can be
     * turned back into the raw value for searching.
     */
    public class Category {
        public String rawString;
        public String userViewString;
    }
    /**
     * Filled in the manager's order and supplies the combo entries that follow "All Categories".
     */
    private ArrayList<Category> filterCategoryList = new ArrayList<Category>();

    /**
     * Static, so setAlertfilterNonSelected changes the inactive label color for every instance of
     * this dialog.
     */
    private static Color filterNonSelected = new Color(58, 234, 234);
    /**
     * Read from the dialog's foreground while the fields initialise; a label drawn in this color
     * marks the active search mode.
     */
    private Color filterSelected = getForeground();
    /**
     * Starting positions of the keyword box and the combo, read in the constructor after pack has
     * laid them out.
     */
    Point filterKeyWdTxt = new Point();
    Point filterCboCat = new Point();

    // the first action event of the combo box comes from filling it
    private boolean isComboLoading = true;
    /**
     * Starts false, and Cancel sets it to false again.
     */
    private boolean isDialogResultOK = false;

    /**
     * Holds an ExitAction bound to this dialog under the name "Mock".
     */
    private JButton mockButton = new JButton();

    /**
     * Builds the widgets first, then returns early when there is no ConnectionMaster. Otherwise it
     * registers for image updates, asks the manager to load data with this dialog as the callback,
     * and snapshots the strategy's columns so Cancel can restore them.
     */
    public ColumnConfiguration(final Frame parent, boolean modal, ConnectionMaster connectionMaster, ConfigWindowManager.ConfigurationType configurationType, ConfigWindowManager.PrepairedStrategy strategy, String config) {

        super(parent, modal);
        initComponents();

        if (null == connectionMaster) {
            return;
        }

        this.connectionMaster = connectionMaster;
        this.configurationType = configurationType;
        this.originalStrategy = strategy;
        this.strategy = strategy;

        // Registering here makes onCachedImageAvailable refresh the lists whenever the cache
        // reports a new image.
        imageCacheManager = this.connectionMaster.getImageCacheManager();
        imageCacheManager.addCachedImageAvailableCallback(this);

        // The load reports back through onLoaded, which queues the list filling with invokeLater.
        configurationWindowManager.loadFromServer(connectionMaster, configurationType, this, config);

        // The snapshot is taken only when the strategy's class matches configurationType.
        // Otherwise originalColumns stays null and Cancel restores nothing.
        if (strategy instanceof ConfigWindowManager.AlertStrategy && configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            this.alertStrategy = (ConfigWindowManager.AlertStrategy) strategy;
            if (alertStrategy.getColumns() != null) {
                // The new ArrayList copies the references, so Add and Remove on the live list
                // leave this snapshot unchanged.
                originalColumns = new ArrayList<ConfigWindowManager.IDisplayColumn>(alertStrategy.getColumns());
            }
        }else if (strategy instanceof ConfigWindowManager.TopListStrategy && configurationType == ConfigWindowManager.ConfigurationType.TOP_LIST) {
            this.topListStrategy = (ConfigWindowManager.TopListStrategy) strategy;
            if (topListStrategy.getColumns() != null) {
                originalColumns = new ArrayList<ConfigWindowManager.IDisplayColumn>(topListStrategy.getColumns());
            }
        }


        // Starts in category mode: the combo moves to the keyword box's spot and is shown, the
        // text box is hidden, and the Keyword label is drawn in the inactive color.
        filterKeyWdTxt = txtKeyWord.getLocation();
        filterCboCat = cboCategory.getLocation();
        cboCategory.setLocation(filterKeyWdTxt);
        cboCategory.setVisible(true);
        txtKeyWord.setVisible(false);
        lblColumnKeyword.setForeground(filterNonSelected);

        txtKeyWord.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Searches on every key release with the trimmed text, so the Available list
                // follows the typing; an empty box still calls search with an empty string.
                Set<Object> results = configurationWindowManager.search(txtKeyWord.getText().trim());
                processSearchResults(results);
            }
        });

        mockButton.setAction(new ExitAction(this, "Mock"));
    }

    /**
     * Returns the passed strategy when its class matched configurationType; with a mismatch it can
     * return the internal default strategy after an Add.
     */
    public ConfigWindowManager.PrepairedStrategy getStrategy(){
        return this.strategy;
    }

    /**
     * Returns isDialogResultOK, which starts false and is cleared again by Cancel.
     */
    public boolean getDialogResultOK(){
        return this.isDialogResultOK;
    }

    @Override
    public void onLoaded(ConfigWindowManager configurationWindowManager) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                loadImageCache();
                loadCategoryList();
                loadSelectedAndAvailablePanels();
                // The first addItem into the empty combo selects that item and fires the action
                // event that isComboLoading swallows.
                cboCategory.addItem("All Categories");
                for (Category c : filterCategoryList) {
                    cboCategory.addItem(c.userViewString);
                }
                updatePanels();
            }
        });
    }

    @Override
    public void onCachedImageAvailable() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updatePanels();
            }
        });
    }

    /**
     * Puts every display-only field into availableFields, attaches the models and renderers, then
     * moves each code from the strategy's columns into the chosen lists. Example: fields D_A and
     * D_B, filters F1 and F2, and columns [D_B, F2] give chosen fields [D_B], chosen filters [F2],
     * available fields [D_A] and available filters [F1].
     */
    private void loadSelectedAndAvailablePanels() {

        allDisplayOnlyFields = configurationWindowManager.getDisplayOnlyFieldsInOrder();
        for (ConfigWindowManager.DisplayOnlyField f : allDisplayOnlyFields) {
            displayOnlyFields.put(f.getInternalCode(), f.getDescription());
            availableFields.add(f.getInternalCode());
        }

        lstAvailable.setModel(modelAvail);
        lstAvailable.setCellRenderer(new ColumnConfigurationRenderer(imageCacheManager, displayOnlyFields, masterFilter));

        lstSelected.setModel(modelSelect);
        lstSelected.setCellRenderer(new ColumnConfigurationRenderer(imageCacheManager, displayOnlyFields, masterFilter));

        if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            if (alertStrategy.getColumns() != null) {
                for (ConfigWindowManager.IDisplayColumn column : alertStrategy.getColumns()) {
                    // A code containing "D_" anywhere counts as a display-only field, and anything
                    // else as a filter.
                    if (column.getInternalCode().contains("D_")) {
                        usersChoiceFields.add(column.getInternalCode());
                    } else {
                        usersChoiceFilters.add(column.getInternalCode());
                    }
                    // Runs after every column and strips all codes chosen so far from the
                    // available lists; ArrayList.remove(Object) drops only the first equal entry.
                    for (String item : usersChoiceFields) {
                        if (availableFields.contains(item)) {
                            availableFields.remove(item);
                        }
                    }
                    for (String item : usersChoiceFilters) {
                        if (availableFilters.contains(item)) {
                            availableFilters.remove(item);
                        }
                    }
                }
            }
        }else if (topListStrategy.getColumns() != null) {
            for (ConfigWindowManager.IDisplayColumn column : topListStrategy.getColumns()) {
                if (column.getInternalCode().contains("D_")) {
                    usersChoiceFields.add(column.getInternalCode());
                } else {
                    usersChoiceFilters.add(column.getInternalCode());
                }
                for (String item : usersChoiceFields) {
                    if (availableFields.contains(item)) {
                        availableFields.remove(item);
                    }
                }
                for (String item : usersChoiceFilters) {
                    if (availableFilters.contains(item)) {
                        availableFilters.remove(item);
                    }
                }
            }
        }
    }

    /**
     * Fills masterFilter and availableFilters in the manager's order, and calls the cache's
     * getFilter with each filter's min code, ignoring the return value.
     */
    private void loadImageCache() {
        for (ConfigWindowManager.Filter f : configurationWindowManager.getFiltersInOrder()) {
            imageCacheManager.getFilter(f.getMinCode(), false);
            masterFilter.put(f.getInternalCode(), f);

            availableFilters.add(f.getInternalCode());
        }
    }

    /**
     * Keeps the raw category next to the display text from ConfigWindow.getPleasingCategoryString.
     */
    private void loadCategoryList() {
        for (String str : configurationWindowManager.getCategoriesColumns()) {
            Category ctgry = new Category();
            ctgry.rawString = str;
            ctgry.userViewString = ConfigWindow.getPleasingCategoryString(str);
            filterCategoryList.add(ctgry);
        }
    }

    /**
     * Rebuilds both models from the four backing lists, fields before filters. This also replaces
     * any search result shown in Available with the full remaining list.
     */
    private void updatePanels() {
        modelSelect.clear();
        for (String selectedField: usersChoiceFields) {
            modelSelect.addElement(selectedField);
        }
        for (String selectedFilter: usersChoiceFilters) {
            modelSelect.addElement(selectedFilter);
        }

        modelAvail.clear();
        for (String availableField: availableFields) {
            modelAvail.addElement(availableField);
        }
        for (String availableFilter: availableFilters) {
            modelAvail.addElement(availableFilter);
        }
    }

    /**
     * Must run before anything reads txtKeyWord or cboCategory, which is why the constructor calls
     * it right after super.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        lstAvailable = new JList<>();
        jScrollPane2 = new JScrollPane();
        lstSelected = new JList<>();
        btnAdd = new JButton();
        btnRemove = new JButton();
        lblColumnCategory = new JLabel();
        lblColumnKeyword = new JLabel();
        jLabel7 = new JLabel();
        cboCategory = new JComboBox();
        txtKeyWord = new JTextField();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        btnOK = new JButton();
        btnCancel = new JButton();

        // Closing from the window frame disposes the dialog without running
        // btnCancelActionPerformed, so column edits already made stay in the strategy.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Column Configuration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP));

        // The lists never scroll sideways, so their width stays at the sizes set in the layout
        // below.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        lstAvailable.setToolTipText("");
        jScrollPane1.setViewportView(lstAvailable);

        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane2.setViewportView(lstSelected);

        btnAdd.setText("Add  >>");
        // Each button and label forwards its event to a private handler further down.
        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        btnRemove.setText("<<  Remove");
        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        lblColumnCategory.setText("Category");
        lblColumnCategory.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lblColumnCategoryMouseClicked(evt);
            }
        });

        lblColumnKeyword.setText("Keyword");
        lblColumnKeyword.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lblColumnKeywordMouseClicked(evt);
            }
        });

        jLabel7.setText("||");

        cboCategory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cboCategoryActionPerformed(evt);
            }
        });

        jLabel1.setText("Selected:");

        jLabel2.setText("Available:");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Available sits on the left, Add and Remove in the middle and Selected on the right; the
        // mode labels and combo sit above them, and txtKeyWord has its own row.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(2, 2, 2)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel1)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(cboCategory, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(lblColumnCategory)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel7)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblColumnKeyword)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtKeyWord, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Add and Remove are pushed down 155 pixels to sit beside the lists, and both lists share
        // a preferred height of 259.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(155, 155, 155)
                .addComponent(btnAdd)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnRemove))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblColumnCategory)
                    .addComponent(lblColumnKeyword)
                    .addComponent(jLabel7))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cboCategory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtKeyWord, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addGap(6, 6, 6)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
                    .addComponent(jScrollPane2)))
        );

        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        // The panel gets a fixed height of 399 pixels, with OK and Cancel right-aligned below it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                .addGap(33, 33, 33))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 399, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnOK)
                    .addComponent(btnCancel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack assigns the widget positions that the constructor reads next.
        pack();
    }

    /**
     * Switches to category mode only when the Category label is not already in the active color.
     * Selecting index 0 fires the combo's action listener, so the search reruns for the first
     * entry.
     */
    private void lblColumnCategoryMouseClicked(MouseEvent evt) {
        if (!lblColumnCategory.getForeground().equals(filterSelected)) {
            lblColumnCategory.setForeground(filterSelected);
            lblColumnKeyword.setForeground(getAlertfilterNonSelected());
            cboCategory.setLocation(filterKeyWdTxt);
            cboCategory.setVisible(true);
            cboCategory.setSelectedIndex(0);
            txtKeyWord.setVisible(false);
        }
    }

    /**
     * Switches to keyword mode. The combo is hidden but keeps its selection, and Available keeps
     * the last result until a key is released.
     */
    private void lblColumnKeywordMouseClicked(java.awt.event.MouseEvent evt) {
        if (!lblColumnKeyword.getForeground().equals(filterSelected)) {
            lblColumnKeyword.setForeground(filterSelected);
            lblColumnCategory.setForeground(getAlertfilterNonSelected());
            cboCategory.setVisible(false);
            txtKeyWord.setVisible(true);
        }
    }

    /**
     * Swallows exactly one event, the one fired when the first item enters the empty combo; every
     * later selection runs a category search.
     */
    private void cboCategoryActionPerformed(ActionEvent evt) {
        if (isComboLoading) {
            isComboLoading = false;
            return;
        }
        searchTheComboBox();
    }

    /**
     * For each selected code, moves it from the available list of its kind to the chosen list,
     * appends the matching column object to the typed strategy's columns, and points strategy at
     * that strategy. Because this edits the live column list, the caller's strategy changes at
     * once when the types matched in the constructor.
     */
    private void btnAddActionPerformed(ActionEvent evt) {
        for (Object item: lstAvailable.getSelectedValues()) {
            String test = item.toString();
            if (test.contains("D_")) {
                usersChoiceFields.add(test);
                availableFields.remove(test);
                ConfigWindowManager.DisplayOnlyField field = getField(test);
                if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().add(field);
                    strategy = (ConfigWindowManager.PrepairedStrategy) alertStrategy;
                }else {
                    topListStrategy.getColumns().add(field);
                    strategy = (ConfigWindowManager.PrepairedStrategy) topListStrategy;
                }
            }
            else {
                usersChoiceFilters.add(test);
                availableFilters.remove(test);
                ConfigWindowManager.Filter filter = masterFilter.get(test);
                if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().add(filter);
                    strategy = (ConfigWindowManager.PrepairedStrategy) alertStrategy;
                }else {
                    topListStrategy.getColumns().add(filter);
                    strategy = (ConfigWindowManager.PrepairedStrategy) topListStrategy;
                }
            }
            // Rebuilt after each item, which also drops any search result shown in Available.
            updatePanels();
        }
    }

    /**
     * Scans in order and returns the first field with this code, or null when none matches.
     */
    private ConfigWindowManager.DisplayOnlyField getField(String intCode) {
        ConfigWindowManager.DisplayOnlyField retVal = null;
        for (ConfigWindowManager.DisplayOnlyField f: allDisplayOnlyFields) {
            if (f.getInternalCode().equals(intCode)) {
                retVal = f;
                break;
            }
        }
        return retVal;
    }

    /**
     * Inserts each code at index 0 of its available list, so removed items show at the top of
     * Available. The column is dropped from the strategy by equality, and only the first match is
     * removed.
     */
    private void btnRemoveActionPerformed(ActionEvent evt) {
        for (Object item: lstSelected.getSelectedValues()) {
            String test = item.toString();
            if (test.contains("D_")) {
                availableFields.add(0, test);
                usersChoiceFields.remove(test);
                ConfigWindowManager.DisplayOnlyField field = getField(test);
                if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().remove(field);
                }else {
                    topListStrategy.getColumns().remove(field);
                }
            }
            else {
                availableFilters.add(0, test);
                usersChoiceFilters.remove(test);
                ConfigWindowManager.Filter filter = masterFilter.get(test);
                if (configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
                    alertStrategy.getColumns().remove(filter);
                }else {
                    topListStrategy.getColumns().remove(filter);
                }
            }
            updatePanels();
        }
    }

    /**
     * Clears the live column list and refills it from the snapshot, which undoes Add and Remove on
     * the caller's strategy, then points strategy back at the passed object. Without a snapshot
     * the columns keep their edits.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        isDialogResultOK = false;
        if (originalColumns != null && configurationType == ConfigWindowManager.ConfigurationType.ALERTS) {
            alertStrategy.getColumns().clear();
            alertStrategy.getColumns().addAll(originalColumns);
        } else if (originalColumns != null) {
            topListStrategy.getColumns().clear();
            topListStrategy.getColumns().addAll(originalColumns);
        }
        strategy = originalStrategy;
        dispose();
    }

    private void btnOKActionPerformed(ActionEvent evt) {
    }

    /**
     * Searches with an empty keyword and the raw category behind the selected display text.
     */
    private void searchTheComboBox(){
        String selected = cboCategory.getSelectedItem().toString();
        Set<Object> results = configurationWindowManager.search("", fetchRawCategoryString(selected));
        processSearchResults(results);
    }

    /**
     * Returns the raw string of the last category whose display text matches, or an empty string
     * when none matches, as for "All Categories" when no category shows that text.
     */
    private String fetchRawCategoryString(String str) {
        String retVal = "";
        for (Category cat: filterCategoryList) {
            if (cat.userViewString.equals(str)) {
                retVal = cat.rawString;
            }
        }
        return retVal;
    }

    /**
     * Collects the internal codes of Filter and DisplayOnlyField results and skips objects of any
     * other type. It then drops codes already chosen, so Available does not offer a selected
     * column again. The set's iteration order decides the order of the codes.
     */
    private void processSearchResults(Set<Object> results) {
        ArrayList<String> temp = new ArrayList<String>();
        for (Object obj: results) {
            ConfigWindowManager.Filter f = null;
            if (obj instanceof ConfigWindowManager.Filter ) {
                f = (ConfigWindowManager.Filter)obj;
                temp.add(f.getInternalCode());
            }
            ConfigWindowManager.DisplayOnlyField d = null;
            if (obj instanceof ConfigWindowManager.DisplayOnlyField ) {
                d = (ConfigWindowManager. DisplayOnlyField)obj;
                temp.add(d.getInternalCode());
            }
        }
        // remove selected from results
        for (String s: usersChoiceFilters) {
            if (temp.contains(s)) {
                temp.remove(s);
            }
        }
        for (String str: usersChoiceFields) {
            if (temp.contains(str)) {
                temp.remove(str);
            }
        }
        showSearchResults(temp);
    }

    /**
     * Replaces only the model, not availableFields or availableFilters. Fields are inserted at
     * index 0, so they land above the filters in reverse order: results [F1, D_A, D_B] show as
     * D_B, D_A, F1.
     */
    private void showSearchResults(ArrayList<String> results){

        modelAvail.clear();
        for (String r: results) {
            if (r.contains("D_")) {
                modelAvail.add(0, r);
            }
            else {
                modelAvail.addElement(r);
            }
        }
    }

    // Variables declaration - do not modify
    private JButton btnAdd;
    private JButton btnCancel;
    private JButton btnOK;
    private JButton btnRemove;
    private JComboBox cboCategory;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JLabel lblColumnCategory;
    private JLabel lblColumnKeyword;
    private JList lstAvailable;
    private JList lstSelected;
    private JTextField txtKeyWord;

    /**
     * The label handlers read the inactive color through this getter, so a color set with the
     * setter applies from the next mode switch on.
     */
    public static Color getAlertfilterNonSelected() {
        return filterNonSelected;
    }

    public static void setAlertfilterNonSelected(Color afilterNonSelected) {
        filterNonSelected = afilterNonSelected;
    }
}
