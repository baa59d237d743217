package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.util.ExitAction;
import com.meldevik.util.RowDataTable;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The Options dialog of a table window: the header and cell fonts, which OK applies to the table
 * itself, and for alert windows whether a sound plays on each new alert and which sound file. The
 * caller reads the sound settings from a window listener when the dialog sends WINDOW_CLOSING.
 */
public class WindowSettings extends JDialog {

    private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };

    /**
     * Never shown. Clicking it sends WINDOW_CLOSING when OK or Cancel ends the dialog.
     */
    private final JButton mockButton = new JButton();
    private boolean isDialogResultOK = false;
    private final RowDataTable table;
    private final boolean showSound;
    private JComboBox<String> cbHeaderFamily;
    private JComboBox<String> cbHeaderStyle;
    private JSpinner spinHeaderSize;
    private JComboBox<String> cbCellFamily;
    private JComboBox<String> cbCellStyle;
    private JSpinner spinCellSize;
    private JCheckBox ckSound;
    private JTextField txtSoundFile;

    /**
     * @param table The table whose fonts are shown and, on OK, changed.
     * @param soundMode Whether a sound plays on each alert now.
     * @param soundFile The sound file now chosen, or null for none.
     * @param configurationType The sound controls are shown only for ALERTS.
     */
    public WindowSettings(JFrame parent, boolean modal, RowDataTable table, boolean soundMode, File soundFile,
            ConfigWindowManager.ConfigurationType configurationType) {
        super(parent, modal);
        this.table = table;
        this.showSound = configurationType == ConfigWindowManager.ConfigurationType.ALERTS;
        initComponents();
        setTitle("Options");
        mockButton.setAction(new ExitAction(this, "Mock"));
        showFont(table.getTableHeader().getFont(), cbHeaderFamily, cbHeaderStyle, spinHeaderSize);
        showFont(table.getFont(), cbCellFamily, cbCellStyle, spinCellSize);
        ckSound.setSelected(soundMode);
        txtSoundFile.setText(null == soundFile ? "" : soundFile.getPath());
        pack();
    }

    /**
     * True only after OK. Cancel or closing the window leaves it false.
     */
    public boolean getDialogResultOK() {
        return isDialogResultOK;
    }

    public boolean getIsInSoundMode() {
        return ckSound.isSelected();
    }

    /**
     * @return The chosen sound file, or null for none.
     */
    public File getUsersSoundChoice() {
        String path = txtSoundFile.getText().trim();
        if ("".equals(path))
            return null;
        return new File(path);
    }

    private static void showFont(Font font, JComboBox<String> family, JComboBox<String> style, JSpinner size) {
        family.setSelectedItem(font.getFamily());
        style.setSelectedIndex(font.getStyle());
        size.setValue(font.getSize());
    }

    private static Font readFont(JComboBox<String> family, JComboBox<String> style, JSpinner size) {
        return new Font((String) family.getSelectedItem(), style.getSelectedIndex(), (Integer) size.getValue());
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        cbHeaderFamily = new JComboBox<String>(families);
        cbHeaderStyle = new JComboBox<String>(STYLES);
        spinHeaderSize = new JSpinner(new SpinnerNumberModel(12, 6, 48, 1));
        cbCellFamily = new JComboBox<String>(families);
        cbCellStyle = new JComboBox<String>(STYLES);
        spinCellSize = new JSpinner(new SpinnerNumberModel(12, 6, 48, 1));
        ckSound = new JCheckBox("Play a sound for each new alert");
        txtSoundFile = new JTextField(24);

        JPanel fontPanel = new JPanel(new GridLayout(2, 4, 6, 6));
        fontPanel.setBorder(BorderFactory.createTitledBorder("Fonts"));
        fontPanel.add(new JLabel("Column headers:"));
        fontPanel.add(cbHeaderFamily);
        fontPanel.add(cbHeaderStyle);
        fontPanel.add(spinHeaderSize);
        fontPanel.add(new JLabel("Cells:"));
        fontPanel.add(cbCellFamily);
        fontPanel.add(cbCellStyle);
        fontPanel.add(spinCellSize);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        mainPanel.add(fontPanel);

        if (showSound) {
            JButton btnBrowse = new JButton("Browse...");
            btnBrowse.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setFileFilter(new FileNameExtensionFilter("Sound File", "wav", "au", "aiff"));
                    if (null != getUsersSoundChoice())
                        fileChooser.setSelectedFile(getUsersSoundChoice());
                    if (fileChooser.showOpenDialog(WindowSettings.this) == JFileChooser.APPROVE_OPTION)
                        txtSoundFile.setText(fileChooser.getSelectedFile().getPath());
                }
            });
            JPanel soundPanel = new JPanel(new GridLayout(2, 1));
            soundPanel.setBorder(BorderFactory.createTitledBorder("Sound"));
            soundPanel.add(ckSound);
            JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            filePanel.add(new JLabel("Sound file:"));
            filePanel.add(txtSoundFile);
            filePanel.add(btnBrowse);
            soundPanel.add(filePanel);
            mainPanel.add(soundPanel);
        }

        JButton btnOK = new JButton("OK");
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed();
            }
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                isDialogResultOK = false;
                mockButton.doClick();
                dispose();
            }
        });
        DialogLayout.layOut(this, mainPanel, btnOK, btnCancel);
    }

    /**
     * The header font goes both to the header and to the table's own header font, which the text
     * headers draw with; the layouts save and restore the fonts the same way.
     */
    private void btnOKActionPerformed() {
        Font headerFont = readFont(cbHeaderFamily, cbHeaderStyle, spinHeaderSize);
        table.setTheFont(headerFont);
        table.getTableHeader().setFont(headerFont);
        table.setFont(readFont(cbCellFamily, cbCellStyle, spinCellSize));
        table.getTableHeader().resizeAndRepaint();
        table.repaint();
        // Set before the mock click, so the caller's listener already sees OK.
        isDialogResultOK = true;
        mockButton.doClick();
        dispose();
    }
}
