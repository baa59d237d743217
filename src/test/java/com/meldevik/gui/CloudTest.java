/*
 * Drives the cloud save and load dialogs end to end on one signed-in program, started once for the
 * class. An alert window is saved, then the list dialog is filtered, loaded from, reached through
 * a Welcome page link, revoked and finally emptied by delete. Swing work runs on the event thread
 * through onEdt, while the waits for server answers poll from the test thread with waitFor. The
 * single test depends on its order: the share code read from the saved row feeds the link, the
 * revoke check and the final import, and the account must hold no other saved item.
 */
package com.meldevik.gui;

import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.startProgram;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevik.data.RowData;
import com.meldevik.data.SendManager;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.ILoadFromCloudListener;
import com.meldevik.util.LoadFromCloudRequest;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.XmlHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Save to Cloud, then Load from Cloud's list, filters, load, import, revoke and delete, against
 * the stand-in server.
 */
public class CloudTest {
    private static WindowMaster windowMaster;
    private static SendManager sendManager;

    @BeforeClass
    public static void start() throws Exception {
        windowMaster = startProgram("cloud user");
        // The dialogs and the direct import request below all go through this one send manager.
        sendManager = Environment.getInstance().getConnectionMaster().getSendManager();
    }

    private static Element importCode(String code) throws Exception {
        // Capacity one holds the single expected answer; the listener adds "none" instead of null
        // because ArrayBlockingQueue rejects null elements.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
        new LoadFromCloudRequest(sendManager, code, new ILoadFromCloudListener() {
            public void onResponse(Element definition) {
                answers.add(null == definition ? "none" : definition);
            }
        });
        // poll gives null after 10 seconds with no answer, which fails the next assertion; a
        // "none" answer is returned as null and an Element as itself.
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("an answer", answer);
        return answer instanceof Element ? (Element) answer : null;
    }

    private static LoadFromCloud openList(final int rows) throws Exception {
        // The dialog gets a fresh JFrame as owner and is built and shown on the event thread; the
        // wait for its row count then runs here, off that thread.
        final LoadFromCloud dialog = onEdt(new Callable<LoadFromCloud>() {
            public LoadFromCloud call() {
                LoadFromCloud result = new LoadFromCloud(new JFrame(), false, sendManager);
                result.setVisible(true);
                return result;
            }
        });
        waitForRows((RowDataTable) field(dialog, "cloudTable"), rows);
        return dialog;
    }

    /** As the user does: the row is selected, then the dialog reads the selection on the click. */
    private static void clickFirstRow(RowDataTable table) {
        table.setRowSelectionInterval(0, 0);
        // The click lands one pixel inside cell (0, 0), so its point falls within the row just
        // selected.
        java.awt.Rectangle cell = table.getCellRect(0, 0, true);
        table.dispatchEvent(new java.awt.event.MouseEvent(table,
            java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
            cell.x + 1, cell.y + 1, 1, false));
    }

    private static void waitForRows(final RowDataTable table, final int rows) throws Exception {
        // The pause lets a reload that was just triggered begin before the count is polled;
        // otherwise a count left from before, such as 0 in a table not yet filled, would satisfy
        // the wait at once.
        Thread.sleep(200);
        waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return table.getRowCount() == rows;
            }
        }, 10000);
    }

    @Test
    public void savedWindowIsListedFilteredLoadedImportedRevokedAndDeleted() throws Exception {
        // The pair is built on the event thread from a config string and a window name, and it is
        // the window SaveToCloud stores.
        final AlertPair alertPair = onEdt(new Callable<AlertPair>() {
            public AlertPair call() {
                return new AlertPair(windowMaster, "O=3_41D_0&WN=Cloud+Highs");
            }
        });
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                // The name typed into nameField is what the list later shows as SHORT_DESCRIPTION,
                // and the default button is the one whose click must leave RET_OK as the status.
                SaveToCloud save = new SaveToCloud(new JFrame(), false, alertPair, "Cloud Highs");
                ((JTextField) field(save, "nameField")).setText("My highs");
                save.getRootPane().getDefaultButton().doClick();
                assertEquals(SaveToCloud.RET_OK, save.getReturnStatus());
                return null;
            }
        });

        // Exactly one row is expected, so the account must start with nothing else saved.
        final LoadFromCloud dialog = openList(1);
        final RowDataTable table = field(dialog, "cloudTable");
        final RowData row = onEdt(new Callable<RowData>() {
            public RowData call() {
                return (RowData) table.getRowDatas().get(0);
            }
        });
        assertEquals("My highs", row.getAsString("SHORT_DESCRIPTION"));
        assertEquals("Alert Window", row.getAsString("FILE_TYPE"));
        assertEquals("ALERTS", row.getAsString("ICON"));
        // CODE is the share code; it is reused below for the Welcome link, the revoke check and a
        // direct import.
        final String code = row.getAsString("CODE");
        assertTrue(code.length() > 0);

        // The type filter and the name search hide the item; the list keeps it.
        final JComboBox<?> types = field(dialog, "jComboBox1");
        // After each filter change the table is polled for its new count instead of being read at
        // once.
        final JTextField search = field(dialog, "jTextFieldSearch");
        onEdt(new Callable<Void>() {
            public Void call() {
                types.setSelectedItem(LoadFromCloud.CloudItemType.TopList);
                return null;
            }
        });
        waitForRows(table, 0);
        onEdt(new Callable<Void>() {
            public Void call() {
                types.setSelectedItem(LoadFromCloud.CloudItemType.All);
                search.setText("nothing like it");
                return null;
            }
        });
        waitForRows(table, 0);
        onEdt(new Callable<Void>() {
            public Void call() {
                // The upper-case text still brings the row back, although neither "My highs" nor
                // "Cloud Highs" is in upper case.
                search.setText("HIGHS");
                return null;
            }
        });
        waitForRows(table, 1);

        // Load by id hands back the window's layout.
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                // Load acts on the selected row, and its result appears in getItemDefinition only
                // later, hence the wait that follows.
                clickFirstRow(table);
                ((AbstractButton) field(dialog, "loadButton")).doClick();
                return null;
            }
        });
        waitFor("the loaded item", new Callable<Boolean>() {
            public Boolean call() {
                return null != dialog.getItemDefinition();
            }
        }, 10000);
        assertEquals(LoadFromCloud.RET_OK, dialog.getReturnStatus());
        assertEquals(AlertPair.FORM_TYPE, XmlHelper.getStringAttribute(dialog.getItemDefinition(),
            "FORM_TYPE", null, "WINDOW"));

        // A Welcome page link with the share code opens it, until sharing is revoked.
        onEdt(new Callable<Void>() {
            public Void call() {
                // The program's first client component must be the Welcome panel at this point;
                // the cast fails otherwise.
                WelcomePanel welcome = (WelcomePanel) windowMaster.getClient().getComponent(0);
                // The link goes straight to hyperlinkUpdate as an ACTIVATED event that carries no
                // URL, only the description "tipro:cloud/" followed by the share code.
                welcome.hyperlinkUpdate(new HyperlinkEvent(welcome,
                    HyperlinkEvent.EventType.ACTIVATED, null, "tipro:cloud/" + code));
                return null;
            }
        });
        waitFor("the shared window", new Callable<Boolean>() {
            public Boolean call() {
                // Success shows up in the saved layout, which then names the alert window's form
                // type.
                return windowMaster.saveToLayout().contains(AlertPair.FORM_TYPE);
            }
        }, 10000);
        // A new list dialog is used for revoke and delete while the first one is still open.
        final LoadFromCloud second = openList(1);
        final RowDataTable secondTable = field(second, "cloudTable");
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                clickFirstRow(secondTable);
                ((AbstractButton) field(second, "revokeButton")).doClick();
                // Revoke clears the row's CODE within this same event-thread call.
                assertEquals("", ((RowData) secondTable.getRowDatas().get(0)).getAsString("CODE"));
                return null;
            }
        });
        // Once sharing is revoked, the old code imports to nothing: the request answers with a
        // null definition.
        assertNull(importCode(code));

        // Delete removes it from the server too.
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                clickFirstRow(secondTable);
                ((AbstractButton) field(second, "deleteButton")).doClick();
                second.dispose();
                return null;
            }
        });
        // A new dialog must come up with an empty list, which shows the delete reached the server;
        // it is then disposed.
        openList(0).dispose();
    }
}
