/*
 * Checks OddsMakerManager over a ScriptedServer on a new ConnectionLifeCycle for each test.
 * Starting a job sends an oddsmaker_listen request, then an oddsmaker_new_request carrying the
 * job's settings and window id. Replies to the listen request carry OM elements addressed by
 * window, which the manager routes to that job's callbacks. OM elements for a window it does not
 * know are answered with oddsmaker_cancel_request.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * OddsMakerManager against a scripted server: one job's request, progress and CSV, and results
 * for a window that no longer exists.
 */
public class OddsMakerManagerTest {
    private ScriptedServer server;
    private ConnectionLifeCycle connectionLifeCycle;
    private OddsMakerManager manager;
    /** What the callbacks received: "progress 40", the CSV text, or "status Done". */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @Before
    public void start() throws Exception {
        server = new ScriptedServer();
        connectionLifeCycle = new ConnectionLifeCycle();
        manager = new OddsMakerManager(connectionLifeCycle);
        server.attach(connectionLifeCycle);
    }

    @After
    public void stop() {
        connectionLifeCycle.stop();
    }

    /**
     * Returns null after two seconds of silence, so a missing callback fails the equality check
     * instead of hanging the test.
     */
    private String next() throws InterruptedException {
        return received.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void aJobSendsItsRequestAndReceivesProgressThenTheCsv() throws Exception {
        OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
        request.setEntryCondition("O=1");
        request.setSuccessDirectionUp(true);
        request.setXmlMode(true);
        request.setRequestCsvFile(true);
        request.setProfitTarget(1.5);
        request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingBars);
        request.setExitConditionBars(3);
        OddsMakerManager.OddsMaker job = manager.getOddsMaker(request);
        job.setCallbacks(new OddsMakerManager.Callbacks() {
            // Only the XML progress, status and CSV callbacks record anything; the plain progress
            // and CSV URL callbacks are left empty.
            public void oddsMakerProgress(String progress, OddsMakerManager.OddsMaker source) {
            }

            public void oddsMakerProgressXml(Element message, OddsMakerManager.OddsMaker source) {
                received.add("progress " + message.getAttribute("PERCENT_COMPLETE"));
            }

            public void oddsMakerStatus(OddsMakerManager.OddsMaker source) {
                received.add("status " + source.getOddsMakerDisposition());
            }

            public void oddsMakerCSV(String csv, OddsMakerManager.OddsMaker source) {
                received.add(csv);
            }

            public void oddsMakerCsvUrl(String url, OddsMakerManager.OddsMaker source) {
            }
        });
        job.start();
        assertEquals("status Working", next());
        int listen = server.next("oddsmaker_listen").id;
        ScriptedServer.Request sent = server.next("oddsmaker_new_request");
        assertEquals("O=1", sent.get("entry_condition"));
        assertEquals("1.5", sent.get("profit_target"));
        assertEquals("form=1&Sh_TSVD=on&QTSVD=3", sent.get("exit_condition"));
        assertEquals("streaming", sent.get("return_csv_file"));
        String window = sent.get("window_id");
        // The rows arrive before the header, yet the single CSV callback gives the header first
        // and then the rows in arrival order. Only after that does the Done status come.
        server.reply(listen, "<API><OM WINDOW=\"" + window + "\" TYPE=\"progress\"><MESSAGE PERCENT_COMPLETE=\"40\"/></OM>"
                + "<OM WINDOW=\"" + window + "\" TYPE=\"csv_row\">A,1\n</OM>"
                + "<OM WINDOW=\"" + window + "\" TYPE=\"csv_row\">B,2\n</OM>"
                + "<OM WINDOW=\"" + window + "\" TYPE=\"csv_header\">Symbol,N\n</OM>"
                + "<OM WINDOW=\"" + window + "\" TYPE=\"finished\"/></API>");
        assertEquals("progress 40", next());
        assertEquals("Symbol,N\nA,1\nB,2\n", next());
        assertEquals("status Done", next());
    }

    @Test
    public void resultsForAnUnknownWindowAreCancelled() throws Exception {
        manager.getOddsMaker(new OddsMakerManager.OddsMakerRequest()).start();
        int listen = server.next("oddsmaker_listen").id;
        server.reply(listen, "<API><OM WINDOW=\"OM999\" TYPE=\"progress\"/></API>");
        assertEquals("OM999", server.next("oddsmaker_cancel_request").get("window_id"));
    }
}
