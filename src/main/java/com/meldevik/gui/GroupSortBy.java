package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;

/**
 * Dialog for the alert window's "Group and Sort By..." view: which alert to keep when a symbol
 * comes up again, and which column to sort on in which direction. The window creates it once and
 * shows it again each time; the values set before showing it stay as they are after Cancel.
 */
public class GroupSortBy extends JDialog {

    /**
     * 1 after OK; 0 after Cancel or closing the window.
     */
    private int returnStatus = 0;
    private ColumnInfo sortColumn = null;
    private RowDataTable.SortType sortType = RowDataTable.SortType.Ascending;
    private RowDataTable.GroupType groupType = RowDataTable.GroupType.KeepNewest;
    private JComboBox<RowDataTable.GroupType> cbGroupType;
    private JComboBox<ColumnInfo> cbSortColumn;
    private JComboBox<RowDataTable.SortType> cbSortType;
    private JButton btnOK;

    public GroupSortBy(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Group and Sort By");
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * @return 1 if the user pressed OK the last time the dialog was shown, otherwise 0.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * The columns offered for sorting. null offers none.
     */
    public void setColumns(List<ColumnInfo> columns) {
        cbSortColumn.removeAllItems();
        if (null != columns) {
            for (ColumnInfo columnInfo : columns)
                cbSortColumn.addItem(columnInfo);
        }
        cbSortColumn.setSelectedItem(sortColumn);
        pack();
    }

    public ColumnInfo getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(ColumnInfo columnInfo) {
        sortColumn = columnInfo;
        cbSortColumn.setSelectedItem(columnInfo);
    }

    public RowDataTable.SortType getSortType() {
        return sortType;
    }

    /**
     * null leaves the direction as it is.
     */
    public void setSortType(RowDataTable.SortType value) {
        if (null != value)
            sortType = value;
        cbSortType.setSelectedItem(sortType);
    }

    /**
     * Never null; Keep Newest until set.
     */
    public RowDataTable.GroupType getGroupType() {
        return groupType;
    }

    /**
     * null leaves the group type as it is.
     */
    public void setGroupType(RowDataTable.GroupType value) {
        if (null != value)
            groupType = value;
        cbGroupType.setSelectedItem(groupType);
    }

    /**
     * Writes a GROUP_SORT_BY child of description with GROUPTYPE, SORTTYPE and SORTBY (the sort
     * column's internal code, empty for none).
     */
    public void save(Element description) {
        Element element = XmlHelper.newElement(description, "GROUP_SORT_BY");
        XmlHelper.setAttribute(element, "GROUPTYPE", groupType.toString());
        XmlHelper.setAttribute(element, "SORTTYPE", sortType.toString());
        XmlHelper.setAttribute(element, "SORTBY", null == sortColumn ? "" : sortColumn.getInternalCode());
    }

    /**
     * Reads the group type and direction that save wrote; missing values keep the current ones.
     * The sort column is cleared, because the saved code can only be matched once the window's
     * columns are known.
     */
    public void load(Element description) {
        Element element = XmlHelper.getChildElement(description, "GROUP_SORT_BY");
        setGroupType(RowDataTable.GroupType.fromString(
                XmlHelper.getStringAttribute(element, "GROUPTYPE", null), groupType));
        setSortType(RowDataTable.SortType.fromString(
                XmlHelper.getStringAttribute(element, "SORTTYPE", null), sortType));
        setSortColumn(null);
    }

    private void initComponents() {
        cbGroupType = new JComboBox<RowDataTable.GroupType>(RowDataTable.GroupType.values());
        cbSortColumn = new JComboBox<ColumnInfo>();
        cbSortType = new JComboBox<RowDataTable.SortType>(
                new RowDataTable.SortType[] { RowDataTable.SortType.Ascending, RowDataTable.SortType.Descending });
        btnOK = new JButton("OK");
        JButton btnCancel = new JButton("Cancel");

        // The dialog is shown again later, so closing only hides it.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                returnStatus = 0;
            }
        });
        setResizable(false);
        cbGroupType.setSelectedItem(groupType);
        cbSortType.setSelectedItem(sortType);

        JPanel mainPanel = new JPanel(new GridLayout(3, 2, 6, 6));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        mainPanel.add(new JLabel("For each symbol:"));
        mainPanel.add(cbGroupType);
        mainPanel.add(new JLabel("Sort by:"));
        mainPanel.add(cbSortColumn);
        mainPanel.add(new JLabel("Order:"));
        mainPanel.add(cbSortType);

        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                groupType = (RowDataTable.GroupType) cbGroupType.getSelectedItem();
                sortType = (RowDataTable.SortType) cbSortType.getSelectedItem();
                if (null != cbSortColumn.getSelectedItem())
                    sortColumn = (ColumnInfo) cbSortColumn.getSelectedItem();
                doClose(1);
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                doClose(0);
            }
        });
        DialogLayout.layOut(this, mainPanel, btnOK, btnCancel);
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
    }
}
