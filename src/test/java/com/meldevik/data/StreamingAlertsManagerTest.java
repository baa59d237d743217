/*
 * Drives a StreamingAlertsManager through a ScriptedServer. Each test takes the component's
 * requests with next, answers them with reply, and reads what the callbacks put in received. start
 * attaches the server before getAlerts, so a connection already exists. It then registers
 * callbacks that queue rows or the word "config", and starts the alerts. stop ends the life cycle
 * after each test.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * StreamingAlertsManager's reading of set_config_info and get_alerts replies, against a scripted
 * server.
 */
public class StreamingAlertsManagerTest {
    private static final String STATUS = "<API><STATUS SHORT_FORM=\"short\" WINDOW_NAME=\"Highs\">"
            + "<COLUMNS><c_Price CODE=\"Price\"/></COLUMNS></STATUS></API>";

    private ScriptedServer server;
    private ConnectionLifeCycle connectionLifeCycle;
    private IStreamingAlerts alerts;
    /** What the callbacks received: a List of rows, or "config". */
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    @Before
    public void start() throws Exception {
        server = new ScriptedServer();
        connectionLifeCycle = new ConnectionLifeCycle();
        final StreamingAlertsManager manager =
                new StreamingAlertsManager(connectionLifeCycle, new LoginManager(connectionLifeCycle));
        server.attach(connectionLifeCycle);
        alerts = manager.getAlerts("long");
        alerts.setCallbacks(new IStreamingAlerts.Callbacks() {
            @Override
            public void streamingAlertsData(List<RowData> data, IStreamingAlerts source) {
                received.add(data);
            }

            @Override
            public void streamingAlertsConfig(IStreamingAlerts source) {
                received.add("config");
            }
        });
        alerts.start();
    }

    @After
    public void stop() {
        connectionLifeCycle.stop();
    }

    /**
     * Waits at most one second, and null means no callback came; the tests use null to assert that
     * nothing was reported.
     */
    private Object nextCallback() throws InterruptedException {
        return received.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void anUnchangedStatusIsNotReportedAgain() throws Exception {
        // The reply is cut off and is not well-formed XML, so it must produce no config callback.
        server.reply(server.next("set_config_info").id, "<API><STATUS");
        assertNull(nextCallback());
        // Every new connection sends the config again.
        connectionLifeCycle.softReset("test");
        // next skips requests such as get_alerts and waits for the set_config_info sent on the new
        // connection; its id pairs the reply with it.
        server.reply(server.next("set_config_info").id, STATUS);
        assertEquals("config", nextCallback());
        assertEquals("short", alerts.getConfig());
        assertEquals("Highs", alerts.getWindowName());
        assertEquals("Price", alerts.getColumns().get(0).getInternalCode());
        // The same answer again changes nothing.
        connectionLifeCycle.softReset("test");
        server.reply(server.next("set_config_info").id, STATUS);
        assertNull(nextCallback());
    }

    @Test
    public void alertsGoToTheirOwnWindowNewestFirst() throws Exception {
        // next drops every request it skips, so the get_alerts poll has to be taken before
        // set_config_info is looked for.
        final int poll = server.next("get_alerts").id;
        final String window = server.next("set_config_info").get("window_id");
        // The SA0 block belongs to another window. Only the two alerts under this window's id
        // reach the callback, sent as 1 then 2 and expected back as 2 then 1.
        server.reply(poll, "<API><DATA ID=\"SA0\"><ALERT ID=\"9\"/></DATA>"
                + "<DATA ID=\"" + window + "\"><ALERT ID=\"1\"/><ALERT ID=\"2\"/></DATA></API>");
        @SuppressWarnings("unchecked")
        final List<RowData> rows = (List<RowData>) nextCallback();
        assertEquals(2, rows.size());
        assertEquals("2", rows.get(0).getAsString("ID"));
        assertEquals("1", rows.get(1).getAsString("ID"));
        assertNull(nextCallback());
        // The next long poll follows at once.
        server.next("get_alerts");
    }
}
