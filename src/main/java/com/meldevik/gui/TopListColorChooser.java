/*
 * Edits the stops in gradientInfo and shows them in lstStops. setVisible(true) calls loadSettings,
 * which fills the column combo from columns, takes the chooser's GradientInfo if it has one,
 * rebuilds the list and shows the chosen column's value range. Add and Edit both go through
 * editStop, which writes the stop into gradientInfo and rebuilds the list. Remove deletes the
 * selected key directly. OK and Cancel only set isDialogResultOK and click the hidden button;
 * after that the caller can call getGradientColorChooser, which builds a new chooser from the
 * combo and gradientInfo as they stand.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.ColorForPoint;
import com.meldevik.util.ExitAction;
import com.meldevik.util.GradientColorChooser;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.TopListColorPickerRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Dialog that chooses the gradient row colors of a top list: the column whose value picks the
 * color, and the colour stops (a value with its below, at and above colors). The caller sets
 * gradientColorChooser and columns before showing it, and reads getGradientColorChooser when the
 * dialog closes with OK. Nothing the caller holds is changed here.
 */
public class TopListColorChooser extends JDialog {

    /**
     * The panel's current colors. Read when the dialog is shown; never changed.
     */
    public GradientColorChooser gradientColorChooser;
    /**
     * The list's current columns, offered as the value column.
     */
    public List<ColumnInfo> columns;

    /**
     * Read only by showRange, to find the current values of the chosen column.
     */
    private final RowDataTableModel tableModel;
    /**
     * The stops being edited. Each edit replaces a ColorForPoint, so the ones shared with the
     * panel's copy are never changed.
     */
    private GradientInfo gradientInfo = new GradientInfo();
    /**
     * Cancel sets this back to false, so it is true only when the last button pressed was OK.
     */
    private boolean isDialogResultOK = false;
    /**
     * Never shown. Clicking it sends WINDOW_CLOSING, where the caller reads the result.
     */
    private final JButton mockButton = new JButton();
    private JComboBox cboColumn;
    private JLabel lblRange;
    /**
     * Holds one SimpleEntry per stop, built by refreshStops in the map's order and drawn by
     * TopListColorPickerRenderer.
     */
    private DefaultListModel listModel;
    private JList lstStops;
    private JButton btnAdd;
    private JButton btnEdit;
    private JButton btnRemove;
    private JButton btnOK;
    private JButton btnCancel;

    /**
     * The components must exist before the mock button's action and the default button are set.
     */
    public TopListColorChooser(java.awt.Frame parent, boolean modal, ConnectionMaster connectionMaster, String config,
            RowDataTableModel tableModel) {
        super(parent, modal);
        this.tableModel = tableModel;
        initComponents();
        setTitle("Select Colors");
        mockButton.setAction(new ExitAction(this, "Mock"));
        // Enter presses OK.
        getRootPane().setDefaultButton(btnOK);
    }

    /**
     * Fills the dialog from the public fields, which the caller sets after construction.
     */
    @Override
    public void setVisible(boolean visible) {
        // Loading runs on every showing, so public fields the caller sets after construction but
        // before setVisible(true) are picked up each time the dialog opens.
        if (visible) {
            loadSettings();
        }
        super.setVisible(visible);
    }

    public boolean getDialogResultOK() {
        return isDialogResultOK;
    }

    /**
     * @return A new chooser holding the chosen column and stops, with its column info set so it
     * can find the column's values at once.
     */
    public GradientColorChooser getGradientColorChooser() {
        GradientColorChooser result = new GradientColorChooser();
        result.setGradientInfo(gradientInfo);
        ColumnInfo column = (ColumnInfo) cboColumn.getSelectedItem();
        // With no columns the combo has no selection, so the result gets an empty internal code.
        result.setFieldInternalCode(null == column ? "" : column.getInternalCode());
        if (null != columns) {
            // A fresh list is given, so later changes to the caller's columns list do not reach
            // the result.
            result.setColumnInfo(new ArrayList<ColumnInfo>(columns));
        }
        return result;
    }

    private void loadSettings() {
        // Emptying the combo first keeps a second showing from listing the columns twice.
        cboColumn.removeAllItems();
        if (null != columns) {
            for (ColumnInfo column : columns) {
                cboColumn.addItem(column);
                // The stored column is matched by internal code. If none matches, the combo keeps
                // the first column added, which the model selects on its own.
                if ((null != gradientColorChooser)
                        && column.getInternalCode().equals(gradientColorChooser.getFieldInternalCode())) {
                    cboColumn.setSelectedItem(column);
                }
            }
        }
        // When the chooser is null or has no info, the stops from the field initializer are kept,
        // or those from an earlier showing.
        if (null != gradientColorChooser && null != gradientColorChooser.getGradientInfo()) {
            gradientInfo = gradientColorChooser.getGradientInfo();
        }
        // Passing null selects nothing, so Edit and Remove start disabled.
        refreshStops(null);
        showRange();
        pack();
    }

    /**
     * Rebuilds the list from gradientInfo, in ascending value order, and selects the given value.
     */
    private void refreshStops(Double selectedValue) {
        listModel.clear();
        for (Map.Entry<Double, ColorForPoint> entry : gradientInfo.Map.entrySet()) {
            // A copy of the entry is listed rather than the map's own entry.
            listModel.addElement(new AbstractMap.SimpleEntry<Double, ColorForPoint>(entry));
            // Double.equals matches an equal key, so the stop just added or edited is selected
            // again. A null selectedValue never matches.
            if (entry.getKey().equals(selectedValue)) {
                lstStops.setSelectedIndex(listModel.size() - 1);
            }
        }
        // Edit and Remove are brought in line with whatever selection is left after the rebuild.
        updateButtons();
    }

    /**
     * Shows the lowest and highest value of the chosen column among the rows now in the list, as
     * a guide for placing the stops.
     */
    private void showRange() {
        ColumnInfo column = (ColumnInfo) cboColumn.getSelectedItem();
        Double min = null;
        Double max = null;
        if (null != column) {
            // Cells that do not parse as numbers are skipped. For example, the values "3", "abc"
            // and "7.5" give a range of 3.0 to 7.5.
            for (RowData rowData : tableModel.getRowDatas()) {
                Double value = ServerFormats.tryParseDouble(rowData.getAsString(column.getWireName()));
                if (null != value) {
                    // The first parsed value seeds both min and max.
                    min = (null == min) ? value : Math.min(min, value);
                    max = (null == max) ? value : Math.max(max, value);
                }
            }
        }
        // min is still null when no column is chosen or no row holds a number.
        if (null == min) {
            lblRange.setText("No values in the list now.");
        } else {
            lblRange.setText("Values in the list now: " + min + " to " + max);
        }
    }

    private void updateButtons() {
        // getSelectedIndex is -1 when nothing is selected.
        boolean selected = lstStops.getSelectedIndex() >= 0;
        btnEdit.setEnabled(selected);
        btnRemove.setEnabled(selected);
    }

    @SuppressWarnings("unchecked")
    private Map.Entry<Double, ColorForPoint> getSelectedStop() {
        // refreshStops is the only code that adds to listModel, and it always adds
        // SimpleEntry<Double, ColorForPoint>. The result is null when nothing is selected.
        return (Map.Entry<Double, ColorForPoint>) lstStops.getSelectedValue();
    }

    /**
     * Asks for a stop's value and its three colors.
     * @param value The value to start from.
     * @param colors The colors to start from.
     * @return false if the user cancelled or typed no number.
     */
    private boolean editStop(String title, double value, ColorForPoint colors) {
        // The value field starts with the number as the list renderer formats it.
        final JTextField txtValue = new JTextField(TopListColorPickerRenderer.getNumberString(
                new AbstractMap.SimpleEntry<Double, ColorForPoint>(value, colors)), 8);
        final JButton[] colorButtons = { new JButton("Below"), new JButton("At"), new JButton("Above") };
        // The colors go into a working array, so the passed ColorForPoint itself is never written
        // to.
        final Color[] chosen = { colors.Below, colors.At, colors.Above };
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel("Value"));
        panel.add(txtValue);
        for (int i = 0; i < colorButtons.length; i++) {
            final int index = i;
            final JButton button = colorButtons[i];
            button.setBackground(chosen[i]);
            // The button text color is worked out from its background by GradientInfo.AltColor.
            button.setForeground(GradientInfo.AltColor(chosen[i]));
            button.setOpaque(true);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser returns null when the user cancels it, which leaves every color
                    // as it was.
                    Color color = JColorChooser.showDialog(TopListColorChooser.this, button.getText(), chosen[index]);
                    if (null != color) {
                        // Choosing the At color also moves Below and Above while they still match it.
                        if (index == 1) {
                            // This loop runs before chosen[1] is replaced, so it compares against
                            // the old At color. For example, with Below white, At white and Above
                            // red, picking blue for At makes Below blue and leaves Above red.
                            for (int j = 0; j < chosen.length; j++) {
                                if ((j != 1) && chosen[j].equals(chosen[1])) {
                                    chosen[j] = color;
                                }
                            }
                        }
                        chosen[index] = color;
                        for (int j = 0; j < chosen.length; j++) {
                            colorButtons[j].setBackground(chosen[j]);
                            colorButtons[j].setForeground(GradientInfo.AltColor(chosen[j]));
                        }
                    }
                }
            });
            // The labels read "Color below the value", "Color at the value" and "Color above the
            // value".
            panel.add(new JLabel(i == 1 ? "Color at the value" : "Color " + button.getText().toLowerCase() + " the value"));
            panel.add(button);
        }
        int answer = JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        // Cancelling or closing the prompt leaves gradientInfo as it is here.
        if (answer != JOptionPane.OK_OPTION) {
            return false;
        }
        // Text that is not a number adds nothing; the Edit handler then restores its snapshot.
        Double newValue = ServerFormats.tryParseDouble(txtValue.getText().trim());
        if (null == newValue) {
            return false;
        }
        // The stop is stored under the value as typed, which may differ from the starting value,
        // and the rebuilt list selects it.
        gradientInfo.Add(newValue, chosen[0], chosen[1], chosen[2]);
        refreshStops(newValue);
        return true;
    }

    private void initComponents() {
        cboColumn = new JComboBox();
        lblRange = new JLabel(" ");
        listModel = new DefaultListModel();
        lstStops = new JList(listModel);
        btnAdd = new JButton("Add...");
        btnEdit = new JButton("Edit...");
        btnRemove = new JButton("Remove");
        btnOK = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The combo shows each column's description instead of the ColumnInfo's toString.
        cboColumn.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Object text = (value instanceof ColumnInfo) ? ((ColumnInfo) value).getDescription() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        // Every change of selection, including the automatic first selection made during
        // loadSettings, recomputes the range label.
        cboColumn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showRange();
            }
        });

        lstStops.setCellRenderer(new TopListColorPickerRenderer());
        lstStops.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstStops.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            @Override
            public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                updateButtons();
            }
        });
        lstStops.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on a stop takes the same path as the Edit button.
                if ((e.getClickCount() == 2) && (lstStops.getSelectedIndex() >= 0)) {
                    btnEdit.doClick();
                }
            }
        });

        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new stop starts just above the highest one, in white.
                double value = gradientInfo.Empty() ? 0.0 : gradientInfo.Map.lastKey() + 1;
                ColorForPoint colors = new ColorForPoint();
                colors.Below = Color.WHITE;
                colors.At = Color.WHITE;
                colors.Above = Color.WHITE;
                // The result is ignored: a cancelled add simply leaves the stops unchanged.
                editStop("Add Color", value, colors);
            }
        });
        btnEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Map.Entry<Double, ColorForPoint> stop = getSelectedStop();
                if (null != stop) {
                    // The old stop is removed first, so a changed value moves the stop instead of
                    // leaving a copy under the old key. The deep copy lets a cancel or a bad
                    // number restore it. The SimpleEntry from the list can still be read after the
                    // removal.
                    GradientInfo before = gradientInfo.DeepCopy();
                    gradientInfo.Remove(stop.getKey());
                    if (!editStop("Edit Color", stop.getKey(), stop.getValue())) {
                        // The snapshot holds the removed stop, and refreshStops selects it again.
                        gradientInfo = before;
                        refreshStops(stop.getKey());
                    }
                }
            }
        });
        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Map.Entry<Double, ColorForPoint> stop = getSelectedStop();
                if (null != stop) {
                    gradientInfo.Remove(stop.getKey());
                    // Nothing is selected afterwards, so Edit and Remove become disabled.
                    refreshStops(null);
                }
            }
        });

        JPanel columnPanel = new JPanel(new BorderLayout(6, 4));
        columnPanel.add(new JLabel("Color rows by"), BorderLayout.WEST);
        columnPanel.add(cboColumn, BorderLayout.CENTER);
        columnPanel.add(lblRange, BorderLayout.SOUTH);

        JScrollPane listScroll = new JScrollPane(lstStops);
        listScroll.setPreferredSize(new Dimension(220, 200));

        JPanel stopButtons = new JPanel(new GridLayout(0, 1, 0, 6));
        stopButtons.add(btnAdd);
        stopButtons.add(btnEdit);
        stopButtons.add(btnRemove);
        JPanel stopButtonsHolder = new JPanel(new BorderLayout());
        // Placing the buttons NORTH of a BorderLayout keeps them at their natural height at the
        // top, instead of stretching down beside the list.
        stopButtonsHolder.add(stopButtons, BorderLayout.NORTH);

        JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        mainPanel.add(columnPanel, BorderLayout.NORTH);
        mainPanel.add(listScroll, BorderLayout.CENTER);
        mainPanel.add(stopButtonsHolder, BorderLayout.EAST);

        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before the mock click so the closing handler already sees OK.
                isDialogResultOK = true;
                mockButton.doClick();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This is reset in case OK set it earlier, so the caller reads a cancel.
                isDialogResultOK = false;
                mockButton.doClick();
            }
        });
        DialogLayout.layOut(this, mainPanel, btnOK, btnCancel);
    }
}
