/*
 * Builds a form with a name field, filled in with the suggested name, and a wrapping description
 * area, above Save and Cancel. Save writes the pair's window into a fresh LAYOUT document and
 * sends it through the connection's send manager as a cloud_save command, together with the name,
 * the description and the window icon. It then closes the dialog. The only state read after
 * closing is returnStatus, which stays RET_CANCEL unless Save ran.
 */
package com.meldevik.gui;

import com.meldevik.data.SendManager;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;

/**
 * This is a dialog box, one that stores the current window in the user's cloud storage under a
 * name and a description, so that Load from Cloud lists it.
 */
public class SaveToCloud extends javax.swing.JDialog {
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private final InternalPanelPair panelPair;
    private final SendManager sendManager;
    private final JTextField nameField;
    private final JTextArea descriptionArea;
    private int returnStatus = RET_CANCEL;

    public SaveToCloud(Frame parent, boolean modal, InternalPanelPair panelPair,
            String suggestedName) {
        super(parent, modal);
        this.panelPair = panelPair;
        // Taken once here, so every save and every resend from this dialog goes through the same
        // send manager.
        this.sendManager = Environment.getInstance().getConnectionMaster().getSendManager();
        setTitle("Save to Cloud");
        nameField = new JTextField(suggestedName, 30);
        descriptionArea = new JTextArea(5, 30);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);

        // Two grid rows, each a label and then a field. The one constraints object is reused, so
        // each cell resets the fill and weights left over from the cell before it.
        final JPanel fields = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        fields.add(new JLabel("Name:"), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        fields.add(nameField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        fields.add(new JLabel("Description:"), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        // Only the description cell gets vertical weight, so it alone grows when the dialog is
        // made taller.
        c.weighty = 1.0;
        fields.add(new JScrollPane(descriptionArea), c);

        final JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(saveButton);
        buttons.add(cancelButton);
        // A JDialog content pane uses BorderLayout by default, so the fields fill the centre and
        // the buttons sit at the bottom.
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(saveButton);
        pack();
    }

    /**
     * @return RET_OK once the window was sent to the server, RET_CANCEL otherwise.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * The window's layout is stored as saveToLayout writes it for this pair.
     */
    private void save() {
        // The pair adds its window under the document's root element, and the whole document is
        // turned into text for the layout field.
        final Document layout = XmlHelper.createEmptyDocument("LAYOUT");
        panelPair.addToLayout(layout.getDocumentElement());
        // The name is trimmed but the description is sent as typed; neither is checked for being
        // empty.
        send(TalkWithServer.createMessage(
            "command", "cloud_save",
            "short_description", nameField.getText().trim(),
            "long_description", descriptionArea.getText(),
            "layout", XmlHelper.toString(layout),
            "icon", panelPair.getWindowIconName()));
        // The status becomes RET_OK as soon as the message is handed to the send manager, before
        // any answer from the server.
        doClose(RET_OK);
    }

    /**
     * The command doubles as the client id, so a failed save is resent unchanged.
     */
    private void send(Object command) {
        sendManager.sendMessage(
            (Map<String,byte[]>)command,
            new TalkWithServer.IResponseListener() {
                @Override
                public void onResponse(final byte[] body, final Object clientId) {
                    // A null body is taken as no answer; any non-null body ends the exchange
                    // without being read.
                    if (null == body) {
                        send(clientId);
                    }
                }
            },
            false,
            command);
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
