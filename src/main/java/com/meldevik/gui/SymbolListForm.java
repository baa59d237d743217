/*
 * Fills a name field and a symbol text area, either left empty for a new list or taken from an
 * existing list's name and symbols. On OK it splits the text into upper-case symbols and passes
 * the list id, the trimmed name and the symbols to the cache's saveList, then disposes. Cancel
 * disposes without saving. The list id fixed in the constructor is the only thing here that tells
 * a new list from an edited one.
 */
package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.SymbolListsCacheManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Dialog that creates a custom symbol list, or edits one, for the Symbol List(s) tab of the
 * strategy configuration. OK saves the list through the symbol list cache, which tells its
 * listeners when the server has it.
 */
public class SymbolListForm extends JDialog {

    private final SymbolListsCacheManager symbolListCache;
    /**
     * The id of the list being edited; "" for a new list.
     */
    private final String listId;
    private JTextField txtName;
    private JTextArea txtSymbols;
    private JButton btnOK;
    private JButton btnCancel;

    /**
     * Creates a new list.
     */
    public SymbolListForm(java.awt.Frame parent, boolean modal, ConnectionMaster connectionMaster,
            SymbolListsCacheManager symbolListCache, ConfigWindowManager configWindowManager) {
        this(parent, modal, connectionMaster, symbolListCache, configWindowManager, null);
    }

    /**
     * Edits the given list, or creates a new one when it is null.
     */
    public SymbolListForm(java.awt.Frame parent, boolean modal, ConnectionMaster connectionMaster,
            SymbolListsCacheManager symbolListCache, ConfigWindowManager configWindowManager,
            SymbolListsCacheManager.SymbolListInfo item) {
        super(parent, modal);
        this.symbolListCache = symbolListCache;
        initComponents();
        // listId is assigned only after initComponents. That is enough because the OK listener
        // reads it when the button is clicked, not when the listener is attached.
        if (null == item) {
            listId = "";
            setTitle("New Symbol List");
        } else {
            listId = item.getId();
            setTitle("Edit Symbol List");
            // The list's name is taken from the item's toString.
            txtName.setText(item.toString());
            StringBuilder symbols = new StringBuilder();
            for (String symbol : item.getSymbols()) {
                // Each symbol goes on its own line; getSymbols drops the trailing newline again.
                symbols.append(symbol).append('\n');
            }
            txtSymbols.setText(symbols.toString());
        }
        getRootPane().setDefaultButton(btnOK);
        // Packed after the text is filled in, and centred on the parent only after pack, so the
        // centring uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * The symbols typed, upper case. Spaces, commas and new lines all separate symbols.
     */
    List<String> getSymbols() {
        List<String> result = new ArrayList<String>();
        // Trimming first means no empty token comes from leading whitespace, but a leading comma
        // still yields one, which the check below skips. For example " aapl, msft\nibm " gives
        // AAPL, MSFT, IBM, and an empty area gives an empty list. Duplicates are kept.
        for (String symbol : txtSymbols.getText().trim().split("[\\s,]+")) {
            if (!symbol.isEmpty()) {
                result.add(symbol.toUpperCase());
            }
        }
        return result;
    }

    private void initComponents() {
        txtName = new JTextField(25);
        txtSymbols = new JTextArea(12, 25);
        btnOK = new JButton("OK");
        btnCancel = new JButton("Cancel");

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        namePanel.add(new JLabel("Name:"));
        namePanel.add(txtName);

        JPanel symbolsPanel = new JPanel(new BorderLayout(0, 4));
        symbolsPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        symbolsPanel.add(new JLabel("Symbols (one per line, or separated by spaces or commas):"), BorderLayout.NORTH);
        symbolsPanel.add(new JScrollPane(txtSymbols), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(btnOK);
        buttonPanel.add(btnCancel);

        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The name is saved even when empty, and the list even when it has no symbols;
                // nothing is checked before saving.
                symbolListCache.saveList(listId, txtName.getText().trim(), getSymbols());
                dispose();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // This dialog lays itself out directly rather than through DialogLayout: the name on top,
        // the symbols filling the centre, the buttons below.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(namePanel, BorderLayout.NORTH);
        getContentPane().add(symbolsPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }
}
