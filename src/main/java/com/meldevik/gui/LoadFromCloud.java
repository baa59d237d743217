/*
 * Shows the items that a cloud_list request returns and lets the user filter, load, delete, share
 * or revoke sharing of them, or import another user's item by code. The constructor sends the list
 * request, and its XML reply fills both the table and the master list cloudItems. filterCloudItems
 * rebuilds the visible rows from cloudItems whenever the search text or the chosen type changes.
 * describeSelectedItems recomputes the buttons and the description from the selection, the code
 * field and the loadInProgress flag. A load sends cloud_load or cloud_import, stores the parsed
 * reply in itemDefinition and closes with RET_OK, while doClose sets aborted so that later replies
 * and retries are dropped.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.data.SendManager;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.CloudLayoutItem;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This is a dialog box, one that lets the user choose which object
 * from the cloud to load.
 */
public class LoadFromCloud extends javax.swing.JDialog
        implements    
    TalkWithServer.IResponseListener, 
    RowDataTable.Customizer {
    /**
     * Value getReturnStatus reports after Close, the window's X or ESCAPE; returnStatus also
     * starts at this value.
     */
    public static final int RET_CANCEL = 0;
    private static final Logger logger = Logger
            .getLogger(LoadFromCloud.class.getName());

    /**
     * Reported after any load or import reply has arrived, even when that reply could not be
     * parsed into an item.
     */
    public static final int RET_OK = 1;

    /**
     * Returns the item parsed from the last load or import reply. It stays null unless that parse
     * succeeded, so a caller that sees RET_OK must still check for null.
     */
    public Element getItemDefinition() {
        return itemDefinition;
    }

    /**
     * Carries every request this dialog makes: list, load, import, delete and revoke.
     */
    private final SendManager sendManager;
    /**
     * Set by doClose. Once it is true, each response listener and requestListResponse return at
     * once, which also ends their resend-on-failure loops.
     */
    private boolean aborted = false;
    
    public LoadFromCloud(Frame parent, boolean modal, SendManager sendManager) {
        super(parent, modal);
        this.parentFrame = parent;
        this.sendManager = sendManager;
        initComponents();
        this.setTitle("Load from Cloud");
        requestList();
        setupCloudTable();
        formShown = true;
        
        cloudTable.setRowHeight(18);
        cloudTable.getTableHeader().setReorderingAllowed(false);
        cloudItems = new ArrayList<RowData>();

        // Every edit to the search box reruns filterCloudItems, so the visible rows follow the
        // current text.
        jTextFieldSearch.getDocument().addDocumentListener(new DocumentListener(){
            public void changedUpdate(DocumentEvent e) {
                filterCloudItems();
            }
            public void removeUpdate(DocumentEvent e) {
                filterCloudItems();
            }
            public void insertUpdate(DocumentEvent e) {
                filterCloudItems();
            }
        });

        // Typing or clearing an import code switches the dialog between import mode and table mode
        // through reflectCodeTextChanged.
        jTextFieldCode.getDocument().addDocumentListener(new DocumentListener(){
            public void changedUpdate(DocumentEvent e) {
                reflectCodeTextChanged();
            }
            public void removeUpdate(DocumentEvent e) {
                reflectCodeTextChanged();
            }
            public void insertUpdate(DocumentEvent e) {
                reflectCodeTextChanged();
            }
        });
        // Pressing ESCAPE closes the dialog box.
        String cancelName = "cancel";
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets ESCAPE work while focus is in the table, a text
        // field or a button, not only on the root pane.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);

        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
    });
    }
    
    
    // When the user types an import code, clear the table selection
    // and update the buttons and description.
    private void reflectCodeTextChanged(){
        // Deferred with invokeLater so the selection and button updates run as a separate
        // event-thread task after the document change that fired the listener. Non-blank code
        // clears the table selection, so a later load takes the import path in handleLoadAction.
        // Blank or whitespace-only text leaves the selection as it is.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                if (!jTextFieldCode.getText().trim().isEmpty())
                    cloudTable.clearSelection();
                describeSelectedItems();
            }
        });
    }
    
    /**
     * Set up the RowDataTable so that it displays all of the columns correctly,
     * and all of the other details we need done up front.
     */
    private void setupCloudTable(){
        // The three columns, Name, Time and Type in that order, read SHORT_DESCRIPTION, CREATION
        // and FILE_TYPE. prepareRenderer and the sorter below rely on these being columns 0, 1 and
        // 2.
        ColumnInfo cloudItemName = new ColumnInfo();
        cloudItemName.setDescription("Name");
        cloudItemName.setInternalCode("SHORT_DESCRIPTION");
        cloudItemName.setWireName("SHORT_DESCRIPTION");
        cloudItemName.setSizeHint("LONG_DESCRIPTION");
        cloudItemName.setTextHeader(true);
        
        ColumnInfo cloudItemLastModified = new ColumnInfo();
        cloudItemLastModified.setDescription("Time");
        cloudItemLastModified.setInternalCode("CREATION");
        cloudItemLastModified.setWireName("CREATION");
        cloudItemLastModified.setSizeHint("XX/XX/XXXX XX:XX:XX PM");
        cloudItemLastModified.setFormat("t");
        cloudItemLastModified.setTextHeader(true);
        
        ColumnInfo cloudItemType = new ColumnInfo();
        cloudItemType.setDescription("Type");
        cloudItemType.setInternalCode("FILE_TYPE");
        cloudItemType.setWireName("FILE_TYPE");
        cloudItemType.setSizeHint("Multistrategy Window");
        cloudItemType.setTextHeader(true);
        
        cloudTableModel = new RowDataTableModel();

        // Passes this dialog as the table's Customizer, whose prepareRenderer below sets each
        // cell's text and icon.
        cloudTable.setTableModel(cloudTableModel, this);
        cloudTable.addColumn(cloudItemName);
        cloudTable.addColumn(cloudItemLastModified);
        cloudTable.addColumn(cloudItemType);
        
        cloudTable.setRowSelectionAllowed(true);
                
        cloudTable.addMouseListener(new MouseListener() {
            @Override public void mouseClicked(MouseEvent e) {
                // The clicked view row is converted to a model row because the sorter can order
                // rows differently from getRowDatas. After the row's LONG_DESCRIPTION is shown,
                // describeSelectedItems recomputes the buttons and may replace the text, for
                // example with the prompt when several rows are selected.
                int selectedRow = cloudTable.convertRowIndexToModel(cloudTable.rowAtPoint(e.getPoint()));
                RowData rowData = cloudTable.getRowDatas().get(selectedRow);
                if (null != rowData) {
                    String longDescription = 
                            rowData.getAsString("LONG_DESCRIPTION", "");
                    jTextAreaDescription.setText(longDescription);
                    describeSelectedItems();
                } else {
                    jTextAreaDescription.setText("");
                }
            }

            @Override public void mousePressed(MouseEvent e) {
                // A double click starts a load at once, like pressing Load. It is ignored while an
                // earlier load is still waiting for its reply.
                if (e.getClickCount() == 2 && !loadInProgress) {
                    handleLoadAction();
                }
            }

            @Override public void mouseReleased(MouseEvent e) {
            }

            @Override public void mouseEntered(MouseEvent e) {
            }

            @Override public void mouseExited(MouseEvent e) {
            }
        });
        
        // toggleSortOrder on column 1 makes the Time column sort ascending when the dialog opens;
        // clicking a header still changes the order.
        TableRowSorter sorter = new TableRowSorter<RowDataTableModel>(cloudTableModel);
        sorter.toggleSortOrder(1);
        cloudTable.setRowSorter(sorter);
    }
    
    /**
     * True from handleLoadAction until the dialog closes or no command could be built. While it is
     * true, describeSelectedItems disables the code field and every action button, so a second
     * load cannot start.
     */
    private boolean loadInProgress = false;
    
    /**
     * Recomputes the enabled states and the description in a fixed priority. A pending load
     * disables everything, non-blank import code enables only Load and locks the table, and
     * otherwise the selection decides. For example, with two rows selected and one of them
     * carrying a CODE, Load is off because it needs exactly one row. Delete is on, Share is off
     * because it needs exactly one shared row, and Revoke is on.
     */
    private void describeSelectedItems(){
        if (loadInProgress) {
            jTextFieldCode.setEnabled(false);
            loadButton.setEnabled(false);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
            revokeButton.setEnabled(false);
            return;            
        } 
        if (!jTextFieldCode.getText().trim().isEmpty()) {
            jTextFieldCode.setEnabled(true);
            
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
            loadButton.setEnabled(true);
            revokeButton.setEnabled(false);
            cloudTable.clearSelection();
            cloudTable.setEnabled(false);
            return;            
        }
        // Re-enables the table, which the import-code branch above keeps disabled until the code
        // field is blank again.
        cloudTable.setEnabled(true);
        int selectedCount = cloudTable.getSelectedRows().length;
        
        if(!jTextFieldCode.getText().trim().isEmpty()){
            jTextAreaDescription.setText("Import window or layout from another user.");
            cloudTable.clearSelection();
        } else if (selectedCount == 1) { // a single item has been selected, show its information
            int modelRow = cloudTable.convertRowIndexToModel(cloudTable.getSelectedRow());
            RowData rowData = cloudTable.getRowDatas().get(modelRow);
            String longDescription = rowData.getAsString("LONG_DESCRIPTION", "");
            jTextAreaDescription.setText(longDescription);
        } else {
            jTextAreaDescription.setText("Select a window or layout.");
        }
        loadButton.setEnabled(selectedCount == 1);
        deleteButton.setEnabled(selectedCount > 0);
        // Share needs exactly one selected row, and that row must already carry a non-empty CODE.
        if(selectedCount == 1) {
            int modelRow = cloudTable.convertRowIndexToModel(cloudTable.getSelectedRow());
            shareButton.setEnabled(!cloudTable.getRowDatas().get(modelRow).getAsString("CODE", "").equals(""));
        } else {
            shareButton.setEnabled(false);
        }
        
        // Revoke is offered when any selected row has a CODE; the loop stops at the first one it
        // finds.
        boolean revokable = false;
        for(int row : cloudTable.getSelectedRows()){
            RowData rowData = cloudTable.getRowDatas().get(cloudTable.convertRowIndexToModel(row));
            if(!"".equals(rowData.getAsString("CODE", ""))){
                revokable = true;
                break;
            }
        }
        revokeButton.setEnabled(revokable);
    }

    // Request the list, and eventually we receive the list as a 
    // string of XML.  We have to read the XML and redraw our table
    // before we are shown the new list.
    private void requestList() {
        // The reply comes back to this dialog's onResponse because the dialog itself is passed as
        // the listener.
        sendManager.sendMessage(
            TalkWithServer.createMessage("command", "cloud_list", "wording", "E"+'*'+"TRADE"),
            this);
    }

    /**
     * Called when a response is received from the sending request made by requestList()
     */
    @Override public void onResponse(final byte[] body, final Object clientId) {
        // Handles the cloud_list reply. A null body counts as a failure and sends the request
        // again, on each failure, until the dialog closes.
        if (aborted) {
            return;
        }
        if (null == body) {
            // The request failed, so send it again.
            this.requestList();
            return;
        }
        // Parsing and table updates are handed to the Swing event thread, where widgets may be
        // changed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                LoadFromCloud.this.requestListResponse(body);
            }
        });
    }

    /**
     * Handle receipt of the response from the sending request received from a cloud list request
     */
    private void requestListResponse(final byte[] body) {
        // aborted is checked again because the dialog may have closed between onResponse and this
        // queued task.
        if (aborted) {
            return;
        }
        // Each ROWS child becomes a CloudLayoutItem and then a RowData. That RowData is added both
        // to the table and to cloudItems, the list that filterCloudItems later rebuilds the table
        // from.
        this.cloudItems.clear();
        Element document = XmlHelper.get(body);
        Element rowsElement = XmlHelper.findElement(document, "ROWS");
        List<Element> nodes = XmlHelper.getChildElements(rowsElement);
        for (Element node : nodes) {
            CloudLayoutItem cloudLayoutItem = new CloudLayoutItem(node);
            final RowData rowData = cloudLayoutItem.toRowData();
            this.cloudTable.addRow(rowData);                  
            this.cloudItems.add(rowData);
        }
        // Refreshes the buttons and the description now that the rows are present.
        describeSelectedItems();
    }

    // The item types offered in the type filter.  The display text is
    // matched against each item's FILE_TYPE.
    public enum CloudItemType {
        All         ("All"),
        Layout      ("Layout"),
        Alerts      ("Alert Window"),
        TopList     ("Top List Window"),
        MultiStrategy    ("Multistrategy Window"),
        CompareCount ("Compare Count Window"),
        Unknown     ("Unknown");
        /**
         * Text that toString shows in the type combo box, compared with each item's FILE_TYPE.
         */
        private final String display;
        CloudItemType(String text){
            this.display = text;
        }
        @Override
        public String toString(){
            return display;
        }        
        /**
         * Compares the text with the display strings, ignoring case, so "alert window" gives
         * Alerts. Null or unmatched text throws IllegalArgumentException, which filterCloudItems
         * catches and treats as Unknown.
         */
        public static CloudItemType fromString(String text) {
            if (text != null) {
                for (CloudItemType b : CloudItemType.values()) {
                    if (text.equalsIgnoreCase(b.display)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }

    /**
     * Every row from the last list reply, minus deleted ones. The table shows a filtered subset,
     * so filtering always starts from this list rather than from the table.
     */
    private ArrayList<RowData> cloudItems;
    /**
     * Type chosen in the combo box; All turns type filtering off.
     */
    private CloudItemType currentTypeFilter = CloudItemType.All;
    
    /**
     * Clears the table and re-adds the rows from cloudItems that pass both filters. The search
     * text counts only when it is neither empty nor the literal placeholder "Search" set in
     * initComponents. A row stays when its type equals the chosen type, or the chosen type is All.
     * It must also have a SHORT_DESCRIPTION containing the search text, ignoring case. For
     * example, with Top List Window chosen and text "gap", a top list named "Gap Movers" stays. A
     * layout with that name is dropped, and so is a top list named "Highs".
     */
    private void filterCloudItems() {
        String currentSearchFilter = jTextFieldSearch.getText();
        boolean doingStringSearch = true;
        if ("".equals(currentSearchFilter) || "Search".equals(currentSearchFilter)) {
            doingStringSearch = false;
        }
        this.cloudTable.removeAllRows();
        for(RowData rowData : cloudItems){
            String fileType = rowData.getAsString("FILE_TYPE", "");
            String itemName = rowData.getAsString("SHORT_DESCRIPTION", "");
            // FILE_TYPE values that match no display string fall back to Unknown, so choosing
            // Unknown in the combo box shows them.
            CloudItemType cloudItemType = CloudItemType.Unknown;
            try {
                cloudItemType = CloudItemType.fromString(fileType);
            } catch(Exception ignore) { }
            if (cloudItemType != currentTypeFilter && currentTypeFilter != CloudItemType.All) {
                continue;
            }
            if (doingStringSearch && !itemName.toLowerCase().contains(currentSearchFilter.toLowerCase())) {
                continue;
            }
            this.cloudTable.addRow(rowData);
        }
    }

    /**
     * RET_OK or RET_CANCEL as set by the last doClose, and RET_CANCEL before any close.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Builds the widgets inside GridBagLayouts: a search box and a type combo box on top, then the
     * table, a disabled description area and the import-code field. The button row goes
     * underneath, and pack() sizes the dialog from all of them.
     */
    private void initComponents() {

        jPanelMain = new JPanel();
        jPanelTop = new JPanel();
        jTextFieldSearch = new JTextField();
        jComboBox1 = new JComboBox<CloudItemType>();
        jPanelGrid = new JPanel();
        jScrollPane2 = new JScrollPane();
        cloudTable = new RowDataTable();
        jPanelDescription = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextAreaDescription = new JTextArea();
        jPanelImport = new JPanel();
        jLabelImport = new JLabel();
        jTextFieldCode = new JTextField();
        jPanelButtons = new JPanel();
        loadButton = new JButton();
        deleteButton = new JButton();
        shareButton = new JButton();
        revokeButton = new JButton();
        cancelButton = new JButton();

        // Closing with the window's X goes through closeDialog to doClose, so it reports
        // RET_CANCEL and stops server replies the same way the Close button does.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        getContentPane().setLayout(new GridBagLayout());

        jPanelMain.setLayout(new GridBagLayout());

        jPanelTop.setLayout(new GridLayout(1, 2));

        // filterCloudItems treats this placeholder text as no search.
        jTextFieldSearch.setText("Search");
        jTextFieldSearch.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                jTextFieldSearchPropertyChange(evt);
            }
        });
        jTextFieldSearch.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jTextFieldSearchKeyTyped(evt);
            }
        });
        jPanelTop.add(jTextFieldSearch);

        // The combo box lists every CloudItemType in declaration order, so All is selected first,
        // matching the starting value of currentTypeFilter.
        jComboBox1.setModel(new DefaultComboBoxModel<CloudItemType>(CloudItemType.values()));
        jComboBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBox1ItemStateChanged(evt);
            }
        });
        jPanelTop.add(jComboBox1);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(jPanelTop, gridBagConstraints);

        jPanelGrid.setBorder(null);
        jPanelGrid.setLayout(new BorderLayout());

        // A 4x4 model of null cells, set while the widgets are built; setupCloudTable later calls
        // setTableModel with the RowDataTableModel.
        cloudTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(cloudTable);

        jPanelGrid.add(jScrollPane2, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelMain.add(jPanelGrid, gridBagConstraints);

        jPanelDescription.setPreferredSize(new java.awt.Dimension(238, 70));
        jPanelDescription.setLayout(new BorderLayout());

        jTextAreaDescription.setColumns(20);
        jTextAreaDescription.setRows(3);
        // Starts with the same prompt that describeSelectedItems shows when the number of selected
        // rows is not exactly one.
        jTextAreaDescription.setText("Select a window or layout.");
        jTextAreaDescription.setEnabled(false);
        jScrollPane1.setViewportView(jTextAreaDescription);

        jPanelDescription.add(jScrollPane1, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 0.3;
        jPanelMain.add(jPanelDescription, gridBagConstraints);

        jPanelImport.setLayout(new GridLayout(2, 1));

        jLabelImport.setText("Import shared window or layout:");
        jPanelImport.add(jLabelImport);
        jPanelImport.add(jTextFieldCode);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(jPanelImport, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(jPanelMain, gridBagConstraints);

        jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

        loadButton.setText("Load");
        loadButton.setEnabled(false);
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(loadButton);
        // As the default button, Load is triggered by Enter whenever it is enabled.
        getRootPane().setDefaultButton(loadButton);

        deleteButton.setText("Delete");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(deleteButton);

        shareButton.setText("Share");
        shareButton.setEnabled(false);
        shareButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                shareButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(shareButton);

        revokeButton.setText("Revoke Sharing");
        revokeButton.setEnabled(false);
        revokeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                revokeButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(revokeButton);

        // The button is labelled Close but reports RET_CANCEL through doClose.
        cancelButton.setText("Close");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanelButtons.add(cancelButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(jPanelButtons, gridBagConstraints);

        pack();
    }

    private void loadButtonActionPerformed(ActionEvent evt) {                                           
        handleLoadAction();
    }
    
    /**
     * Marks a load as pending, which disables every action, then builds the command. With any row
     * selected, it sends cloud_load with the ID of the first selected row, converted to a model
     * row. With no row selected, it sends cloud_import with the trimmed import code. A selected
     * row with an empty ID yields no command, so the pending flag and the title are reset and the
     * buttons return.
     */
    private void handleLoadAction(){
        setTitle(" (Loading)");
        loadInProgress = true;
        describeSelectedItems();
        int selectedItems = cloudTable.getSelectedRowCount();
        Map<String,byte[]> command = null;
        if (selectedItems > 0) {
            int selectedRow = cloudTable.getSelectedRow();
            selectedRow = cloudTable.convertRowIndexToModel(selectedRow);
            RowData rowData = cloudTable.getRowDatas().get(selectedRow);
            String id = rowData.getAsString("ID", "");
            if (!(("").equals(id))) {
                command = TalkWithServer.createMessage(
                    "command", "cloud_load",
                    "id", id);
            }
        } else {
            command = TalkWithServer.createMessage(
                "command", "cloud_import",
                "code", jTextFieldCode.getText().trim());
        }
        if (null != command) {
            sendLoadImportCommand(command);
        } else {
            loadInProgress = false;
            setTitle("Load from Cloud");
            describeSelectedItems();
        }
    }
    
    /**
     * The command map itself is passed as the client id, so a failed reply with a null body hands
     * it back and the same command is sent again. This repeats until a body arrives or the dialog
     * closes. The parameter is typed Object so that the returned client id can be passed straight
     * back in.
     */
    private void sendLoadImportCommand(Object command) {
        sendManager.sendMessage(
            (Map<String,byte[]>)command, 
            new TalkWithServer.IResponseListener() {
                @Override
                public void onResponse(
                        final byte[] body,
                        final Object clientId) {
                    if (aborted) {
                        return;
                    }
                    if (null == body) {
                        sendLoadImportCommand(clientId);
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                loadImportCommandResponse(body);
                            }
                        });
                    }
                }
            },
            false,
            command);        
    }
    
    /**
     * The reply carries a second XML document as the text of its LAYOUT element, so it is parsed
     * twice. When the inner parse gives null, the user is told the item cannot be loaded and
     * itemDefinition stays null. In both cases the dialog closes with RET_OK.
     */
    private void loadImportCommandResponse(byte[] body) {
        Element apiWrapper = XmlHelper.get(body);
        Element layout = XmlHelper.getChildElement(apiWrapper, "LAYOUT");
        Element wrapper = XmlHelper.get(XmlHelper.getText(layout, ""));
        if (null == wrapper) {
            JOptionPane.showMessageDialog(parentFrame, 
                "Unable to load this item.", "Load from Cloud", 
                JOptionPane.INFORMATION_MESSAGE);
        } else {
            itemDefinition = wrapper;
        }
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {                                         
        // Dismiss the dialog box
        doClose(RET_CANCEL);
    }                                                                

    private void closeDialog(java.awt.event.WindowEvent evt) {                             
        // The user clicked the X to close the window.
        doClose(RET_CANCEL);
    }                            

    /**
     * Fires for both the deselected item and the newly selected item. Each call reads the combo
     * box's current selection, so both calls filter by the same type.
     */
    private void jComboBox1ItemStateChanged(java.awt.event.ItemEvent evt) {                                            
        this.currentTypeFilter = (CloudItemType)jComboBox1.getSelectedItem();
        filterCloudItems();
    }

    private void jTextFieldSearchKeyTyped(java.awt.event.KeyEvent evt) {                                          

    }                                         
    private void jTextFieldSearchPropertyChange(java.beans.PropertyChangeEvent evt) {                                                

    }

    /**
     * Sends cloud_delete for each selected row that has a non-empty ID, and removes every selected
     * row from the table at once without waiting for the server. Rows are gathered first and
     * removed after the loop, because removing them inside it would shift the model indices that
     * later selected rows are converted to.
     */
    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
        List<RowData> toDelete = new ArrayList<RowData>();
        for(int itemId : cloudTable.getSelectedRows()){
            itemId = cloudTable.convertRowIndexToModel(itemId);
            RowData rowData = cloudTable.getRowDatas().get(itemId);
            final String id = rowData.getAsString("ID", "");
            if (!"".equals(id)) {
                this.sendDeleteCommand(id);
            }
            toDelete.add(rowData);
        }
        for(RowData rowData : toDelete){
            cloudTable.removeRow(rowData);
        }
        // Items hidden by the filters stay in cloudItems.
        cloudItems.removeAll(toDelete);
    }

    /**
     * Acts only on the first selected row, and only when that row has a CODE. The code is copied
     * to the system clipboard, with a HeadlessException ignored, and also handed to a
     * CollaborateForm, which is disposed once setVisible returns.
     */
    private void shareButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int selectedItems = this.cloudTable.getSelectedRowCount();
        if (selectedItems < 1) {
            return;
        }
        
        int modelRow = this.cloudTable.getSelectedRow();
        modelRow = this.cloudTable.convertRowIndexToModel(modelRow);
        RowData selectedRowData = cloudTable.getRowDatas().get(modelRow);
        String code = selectedRowData.getAsString("CODE", "");
        if("".equals(code)) {
            return;
        }

        try {
            StringSelection selection = new StringSelection(code);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, selection);
        } catch(HeadlessException ignore) { }

        CollaborateForm collaborate = new CollaborateForm(this.parentFrame, true);
        collaborate.setConfig(code);
        collaborate.setLocationRelativeTo(this);
        collaborate.setTitle("Load from Cloud");
        collaborate.setCloudOptions();
        collaborate.setVisible(true);
        collaborate.dispose();
    }

    /**
     * For each selected row with both a CODE and an ID, and whose OBJECT entry is a
     * CloudLayoutItem, the item's code is invalidated and the row's CODE is cleared. cloud_revoke
     * is then sent with the item's own ID. Clearing CODE locally makes the row count as unshared
     * for Share and Revoke before the server replies, and the two buttons are then disabled
     * directly.
     */
    private void revokeButtonActionPerformed(java.awt.event.ActionEvent evt) {                                             
        for(int itemId : cloudTable.getSelectedRows()){
            itemId = cloudTable.convertRowIndexToModel(itemId);
            RowData rowData = cloudTable.getRowDatas().get(itemId);
            final String code = rowData.getAsString("CODE", "");
            if (!"".equals(code)) {
                String id = rowData.getAsString("ID", "");
                if (!"".equals(id)) {
                    if (rowData.getData().get("OBJECT") instanceof CloudLayoutItem) {
                        final CloudLayoutItem cloudLayoutItem = 
                            (CloudLayoutItem)rowData.getData().get("OBJECT");
                        cloudLayoutItem.InvalidateCode();
                        rowData.getData().put("CODE", "");
                        this.sendRevokeCommand(cloudLayoutItem.getID());
                    }
                }
            }
        }
        revokeButton.setEnabled(false);
        shareButton.setEnabled(false);
    }

    /**
     * The id is passed as the client id, so a failed reply with a null body resends the same
     * revoke. A reply with a body needs no handling, and the retries end once the dialog has
     * closed.
     */
    private void sendRevokeCommand(final String id) {                                                   
        Map<String,byte[]> command = TalkWithServer.createMessage(
            "command", "cloud_revoke",
            "id", id);
        this.sendManager.sendMessage(
                command,
                new TalkWithServer.IResponseListener() {
                    @Override public void onResponse(
                            final byte[] body, 
                            final Object clientId) {
                        if (aborted) {
                            return;
                        }
                        if (null == body) {
                            // Revoke failed.  Retry.
                            sendRevokeCommand((String)clientId);
                        }
                    }
                },
                false,
                id);
    }

    /**
     * Follows the same pattern as sendRevokeCommand. A null response resends cloud_delete for the
     * id returned as the client id, a reply with a body needs no handling, and aborted ends the
     * loop.
     */
    private void sendDeleteCommand(final String id) {                                                   
        Map<String,byte[]> command = TalkWithServer.createMessage(
            "command", "cloud_delete",
            "id", id);
        this.sendManager.sendMessage(
                command,
                new TalkWithServer.IResponseListener() {
                    @Override public void onResponse(
                            final byte[] response, 
                            final Object originalId) {
                        if (aborted) {
                            return;
                        }
                        if (null == response) {
                            // Delete failed.  Retry.
                            sendDeleteCommand((String)originalId);
                        }
                    }
                },
                false,
                id);
    }

    /**
     * Stop handling server responses, then hide and dispose the dialog box.
     * @param retStatus RET_OK if a layout is to be used, or RET_CANCEL otherwise
     */
    private void doClose(int retStatus) {
        // aborted is set first, so replies still in flight, and the retries they would trigger,
        // are dropped instead of reaching a disposed dialog.
        this.aborted = true;
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Standalone entry point. It picks the Nimbus look and feel when installed and logs any
     * failure while keeping the default. It then opens the dialog on the event thread with the
     * send manager from Environment and exits the program when the dialog window is closed.
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            logger.warn("class not found",ex);
        } catch (InstantiationException ex) {
            logger.warn("class not found",ex);
        } catch (IllegalAccessException ex) {
            logger.warn("class not found",ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            logger.warn("class not found",ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override public void run() {
                LoadFromCloud dialog = new LoadFromCloud(new JFrame(), true,
                        Environment.getInstance().getConnectionMaster().getSendManager());
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * Owner of the error message and the CollaborateForm that this dialog opens.
     */
    private final Frame parentFrame;
    /**
     * Model shared with cloudTable; prepareRenderer reads rows from it by model index.
     */
    private RowDataTableModel cloudTableModel;
    private int returnStatus = RET_CANCEL;
    private boolean formShown = false;
    /**
     * Classpath images that prepareRenderer chooses from a row's ICON value; the layout image is
     * used for any other value.
     */
    private final String pathToAlertImageResource = "resources/Alert_16.png";
    private final String pathToTopListImageResource = "resources/topList_16.png";
    private final String pathToMultistratResource = "resources/multistrat_16.png";
    private final String pathToCompareCountImageResource = "resources/comparecount_16.png";
    private final String pathToLayoutImageResource = "resources/TI_pro_16.png";
    /**
     * Set only by loadImportCommandResponse, and only when the nested layout XML parses.
     */
    private Element itemDefinition = null;
    
    // Variables declaration - do not modify
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JButton cancelButton;
    private JButton deleteButton;
    private JComboBox jComboBox1;
    private JLabel jLabelImport;
    private JPanel jPanelButtons;
    private JPanel jPanelDescription;
    private JPanel jPanelGrid;
    private JPanel jPanelImport;
    private JPanel jPanelMain;
    private JPanel jPanelTop;
    private RowDataTable cloudTable;
    private JTextArea jTextAreaDescription;
    private JTextField jTextFieldCode;
    private JTextField jTextFieldSearch;
    private JButton loadButton;
    private JButton revokeButton;
    private JButton shareButton;
    // End of variables declaration

    @Override public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column) {
        // Converts the view row to a model row and chooses an icon from the row's ICON value:
        // TOP_LIST, ALERTS, MULTI_STRATEGY or COMPARE_COUNT, with the layout image for anything
        // else. It then sets the label text for the three columns. The image is read from the
        // classpath on every call, and an IOException is logged and leaves no icon. A null
        // component returns null, and any other component is cast to JLabel.
        if (component != null) {
            row = cloudTable.convertRowIndexToModel(row);
            JLabel label = (JLabel) component;
            ImageIcon imageIcon = null;
            String imagePath = "";
            RowData data = cloudTableModel.getRow(row);

            String ico = data.getAsString("ICON");
            if(ico.equals("TOP_LIST")){
                imagePath = pathToTopListImageResource;
            } else if(ico.equals("ALERTS")){
                imagePath = pathToAlertImageResource;
            } else if(ico.equals("MULTI_STRATEGY")){
                imagePath = pathToMultistratResource;
            } else if(ico.equals("COMPARE_COUNT")){
                imagePath = pathToCompareCountImageResource; 
            } else {
                imagePath = pathToLayoutImageResource;
            }
            try {
                BufferedImage image = ImageIO.read(getClass().getClassLoader().getResource(imagePath));
                imageIcon = new ImageIcon(image);
            } catch (IOException ex) {
                logger.warn("IO exception",ex);
                imageIcon = null;
            }

            // Only column 0, Name, gets the icon. Columns 1 and 2 show the CREATION and FILE_TYPE
            // strings, left aligned.
            if (column == 0) {
                label.setText(data.getAsString("SHORT_DESCRIPTION"));
                label.setHorizontalAlignment(JLabel.LEFT);
                if (imageIcon != null) {
                    label.setIcon(imageIcon);
                }
            }
            if (column == 1){
                label.setText(data.getAsString("CREATION"));
                label.setHorizontalAlignment(JLabel.LEFT);
            }
            if (column == 2){
                label.setText(data.getAsString("FILE_TYPE"));
                label.setHorizontalAlignment(JLabel.LEFT);
            }
            return label;
        }
        return null;
    }
}
