/*
 * Checks HistoryManager against a ScriptedServer attached to a new ConnectionLifeCycle for each
 * test. It covers the fields each history request sends, paging through the MORE attribute, and
 * that replies are dropped when they can't be parsed or don't match. Each IHistory hands its rows
 * and status changes to the callbacks set by record. These put everything on one queue in arrival
 * order, so the tests read it back with nextCallback and compare against the expected sequence.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HistoryManager's requests and its reading of the history replies, against a scripted server.
 */
public class HistoryManagerTest {
    private ScriptedServer server;
    private ConnectionLifeCycle connectionLifeCycle;
    private HistoryManager manager;
    /** What the callbacks received: a List of rows, or the disposition at a status callback. */
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    @Before
    public void connect() throws Exception {
        // Each test builds its own server, life cycle and manager, so no request or reply carries
        // over between tests.
        server = new ScriptedServer();
        connectionLifeCycle = new ConnectionLifeCycle();
        manager = new HistoryManager(new SendManager(connectionLifeCycle));
        server.attach(connectionLifeCycle);
    }

    @After
    public void disconnect() {
        connectionLifeCycle.stop();
    }

    private Object nextCallback() throws InterruptedException {
        // Returns null when nothing arrives within a second, which the drop test relies on.
        return received.poll(1, TimeUnit.SECONDS);
    }

    /**
     * Rows are queued as the List itself and statuses as the disposition read during the call, so
     * one queue shows data and status in the order they happened.
     */
    private IHistory record(IHistory history) {
        history.setCallbacks(new IHistory.Callbacks() {
            @Override
            public void onHistoryData(List<RowData> alerts, IHistory sender) {
                received.add(alerts);
            }

            @Override
            public void onHistoryStatus(IHistory sender) {
                received.add(sender.getHistoryDisposition());
            }
        });
        return history;
    }

    /**
     * Times go out in seconds: 5000000 ms is sent as 5000 and 1000 ms as 1. A reply with MORE=1
     * gives MoreAvailable, and the next start asks from the TIME of the oldest row received, 3000.
     * A reply with MORE=0 then gives Done.
     */
    @Test
    public void moreContinuesFromTheOldestAlertUntilDone() throws Exception {
        final HistoryManager.HistoryRequest request = new HistoryManager.HistoryRequest();
        request.setConfig("cfg");
        request.setStartTime(new Date(5000000L));
        request.setEndTime(new Date(1000L));
        request.setMaxCount(2);
        final IHistory history = record(manager.getHistory(request));
        history.start();
        assertEquals(IHistory.HistoryDisposition.Working, nextCallback());
        ScriptedServer.Request sent = server.next("history");
        assertEquals("cfg", sent.get("config"));
        assertEquals("5000", sent.get("start_time"));
        assertEquals("1", sent.get("end_time"));
        assertEquals("2", sent.get("max_count"));
        // The reply echoes this window id so that the manager can match it to this history.
        final String window = sent.get("window_id");

        server.reply(sent.id, "<API><HISTORY WINDOW_ID=\"" + window + "\" MORE=\"1\" WINDOW_NAME=\"Highs\">"
                + "<DATA ID=\"8\" TIME=\"4000\"/><DATA ID=\"7\" TIME=\"3000\"/></HISTORY></API>");
        @SuppressWarnings("unchecked")
        final List<RowData> rows = (List<RowData>) nextCallback();
        assertEquals("8", rows.get(0).getAsString("ID"));
        assertEquals("7", rows.get(1).getAsString("ID"));
        assertEquals(IHistory.HistoryDisposition.MoreAvailable, nextCallback());
        assertEquals("Highs", history.getWindowName());

        history.start();
        assertEquals(IHistory.HistoryDisposition.Working, nextCallback());
        sent = server.next("history");
        assertEquals("3000", sent.get("start_time"));
        server.reply(sent.id, "<API><HISTORY WINDOW_ID=\"" + window + "\" MORE=\"0\">"
                + "<DATA ID=\"6\" TIME=\"2000\"/></HISTORY></API>");
        assertEquals(1, ((List<?>) nextCallback()).size());
        assertEquals(IHistory.HistoryDisposition.Done, nextCallback());
    }

    @Test
    public void repliesThatAreNotXmlOrForAnotherRequestAreDropped() throws Exception {
        final IHistory first = manager.getHistory(new HistoryManager.HistoryRequest());
        first.start();
        final IHistory second = manager.getHistory(new HistoryManager.HistoryRequest());
        second.start();
        record(first);
        record(second);
        server.reply(server.next("history").id, "<API><HISTORY WINDOW_ID=");
        server.reply(server.next("history").id, "<API><HISTORY WINDOW_ID=\"H0\" MORE=\"0\"/></API>");
        assertNull(nextCallback());
        assertEquals(IHistory.HistoryDisposition.Working, first.getHistoryDisposition());
        assertEquals(IHistory.HistoryDisposition.Working, second.getHistoryDisposition());
    }
}
