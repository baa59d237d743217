/*
 * Checks TopListManager against a ScriptedServer. connect attaches the server to a fresh
 * ConnectionLifeCycle. startList registers callbacks that queue rows or "status" in received, then
 * starts the list. Each test sends replies under the id of the top_list_listen request. The TL
 * WINDOW attribute must match the window_id that top_list_start carried for a message to reach the
 * list. The class-level setup turns on Java assertions for TopListManager before any test runs.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TopListManager's reading of the server's top list messages, against a scripted server.
 */
public class TopListManagerTest {
    private ScriptedServer server;
    private ConnectionLifeCycle connectionLifeCycle;
    private TopListManager manager;
    /** What the list's callbacks received: a List of rows, or "status". */
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void enableAssertions() {
        // start()'s "only once" assertion is what a stopped list that still counts as started trips.
        TopListManager.class.getClassLoader().setClassAssertionStatus(TopListManager.class.getName(), true);
    }

    @Before
    public void connect() throws Exception {
        server = new ScriptedServer();
        connectionLifeCycle = new ConnectionLifeCycle();
        manager = new TopListManager(connectionLifeCycle);
        server.attach(connectionLifeCycle);
    }

    @After
    public void disconnect() {
        connectionLifeCycle.stop();
    }

    private ITopList startList(String config) {
        final ITopList list = manager.getTopList(config);
        list.setCallbacks(new ITopList.Callbacks() {
            @Override
            public void onTopListData(List<RowData> rows, Date start, Date end, ITopList sender) {
                received.add(rows);
            }

            @Override
            public void onTopListStatus(ITopList sender) {
                received.add("status");
            }
        });
        list.start();
        return list;
    }

    private Object nextCallback() throws InterruptedException {
        // Waits up to two seconds; null means no callback, which the negative checks rely on.
        return received.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void infoTakesTheConfigFromShortFormAndDoneEndsTheList() throws Exception {
        final ITopList list = startList("long form");
        // top_list_listen is taken before top_list_start because next discards every request it
        // skips over.
        final int channel = server.next("top_list_listen").id;
        final String window = server.next("top_list_start").get("window_id");

        // The info message carries the short config, window name, server sort field and two
        // columns, and it raises one status callback.
        server.reply(channel, "<API><TL WINDOW=\"" + window + "\" TYPE=\"info\" SHORT_FORM=\"short form\""
                + " WINDOW_NAME=\"Gainers\"><SORT_BY FIELD=\"Price\"/>"
                + "<COLUMNS><c_Price CODE=\"Price\"/><c_Volume CODE=\"Volume\"/></COLUMNS></TL></API>");
        assertEquals("status", nextCallback());
        final ITopList.TopListInfo info = list.getTopListInfo();
        assertEquals("short form", info.getConfig());
        assertEquals("Gainers", info.getWindowName());
        assertEquals("Price", info.getServerSort());
        assertEquals(2, info.getColumns().size());

        // A message for another window, and one that is not XML, reach nobody.
        server.reply(channel, "<API><TL WINDOW=\"TL0\" TYPE=\"data\"><R SYMBOL=\"X\"/></TL></API>");
        // The cut-off text "<API><TL" cannot be parsed, so it must produce no callback, as the
        // later null check confirms.
        server.reply(channel, "<API><TL");
        // DONE still delivers its rows, in document order; later messages are dropped.
        server.reply(channel, "<API><TL WINDOW=\"" + window + "\" TYPE=\"data\" DONE=\"1\">"
                + "<R SYMBOL=\"A\"/><R SYMBOL=\"B\"/></TL></API>");
        @SuppressWarnings("unchecked")
        final List<RowData> rows = (List<RowData>) nextCallback();
        assertEquals("A", rows.get(0).getAsString("SYMBOL"));
        assertEquals("B", rows.get(1).getAsString("SYMBOL"));
        // This message comes after DONE, so nextCallback must return null for it.
        server.reply(channel, "<API><TL WINDOW=\"" + window + "\" TYPE=\"data\"><R SYMBOL=\"C\"/></TL></API>");
        assertNull(nextCallback());
        // A list the server already ended is not stopped on the server again.
        list.stop();
        // sees waits 300 ms for a top_list_stop; none may come, because DONE already ended the
        // list.
        assertFalse(server.sees("top_list_stop", 300));
    }

    @Test
    public void aStoppedListCanStartAgain() throws Exception {
        final ITopList list = startList("config");
        final String window = server.next("top_list_start").get("window_id");
        list.stop();
        // Stopping sends top_list_stop with the same window_id the list started with.
        assertEquals(window, server.next("top_list_stop").get("window_id"));
        list.start();
        // Starting again reuses that window_id. The server never replies in this test, so no data
        // or status callback may have been queued.
        assertEquals(window, server.next("top_list_start").get("window_id"));
        assertTrue(received.isEmpty());
    }
}
