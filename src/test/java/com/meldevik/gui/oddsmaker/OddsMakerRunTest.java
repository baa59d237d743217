/*
 * Builds a long-side back-test request with a 0.5 stop loss and opens OddsMakerResultsDialog for
 * it on the event thread, using the one ConnectionMaster shared by the class. It then waits until
 * the dialog's private resultsDisplayed field turns true. The trades are read through the dialog's
 * own tradeRecords list. Every trade must be long, and each stop-loss exit must be no higher than
 * entry minus 0.5. The settings label must show the same 0.5.
 */
package com.meldevik.gui.oddsmaker;

import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.onEdt;
import static com.meldevik.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.OddsMakerManager;

import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A back-test run through OddsMakerManager against the stand-in server, from the request to the
 * results screen.
 */
public class OddsMakerRunTest {

    private static ConnectionMaster connectionMaster;

    @BeforeClass
    public static void connect() throws Exception {
        // One login serves every test in the class, and closeWindows clears each test's windows
        // after it.
        connectionMaster = StandIn.connect("oddsmaker-tester");
    }

    @After
    public void closeWindows() throws Exception {
        StandIn.closeWindows();
    }

    @Test
    public void theResultsScreenShowsTheTradesOfTheRun() throws Exception {
        OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
        request.setEntryCondition("O=30_41D_0&MinPrice=1&WN=High%2fLow+Ticker");
        // The loop below expects every trade to be long, which matches this upward success
        // direction.
        request.setSuccessDirectionUp(true);
        request.setXmlMode(true);
        request.setRequestCsvFile(true);
        request.setDaysOfTest(10);
        request.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
        request.setTimeoutMinutes(30);
        request.setStopLoss(0.5);
        OddsMakerResultsDialog dialog = onEdt(() -> {
            OddsMakerResultsDialog shown = new OddsMakerResultsDialog(new JFrame(), false, request,
                    connectionMaster, null, "High/Low Ticker");
            shown.setVisible(true);
            return shown;
        });
        // The list reference is taken before the wait, so the loop reads whatever this one list
        // object holds once the results are shown.
        List<OddsMakerTradeRecord> trades = field(dialog, "tradeRecords");
        // Waits up to 10000 ms for the dialog's resultsDisplayed field to become true.
        waitFor("the results", () -> field(dialog, "resultsDisplayed"), 10000);
        List<OddsMakerTradeRecord> shown = onEdt(() -> trades);
        assertTrue(shown.size() > 0);
        for (OddsMakerTradeRecord trade : shown) {
            assertTrue(trade.getIsLong());
            // The stop loss is 0.50 below the entry.
            if ("Stop Loss".equals(trade.getExitReason())) {
                // With an entry of 20.00, an exit may be at most 19.500001, because the 1e-6
                // absorbs rounding in the subtraction; the symbol becomes the failure message.
                assertTrue(trade.getSymbol(), trade.getExitPrice() <= trade.getEntryPrice() - 0.5 + 1e-6);
            }
        }
        // The label must show the 0.5 that was set on the request, written as the text "0.5".
        assertEquals("0.5", ((javax.swing.JLabel) field(dialog, "labelSettingStopExitValue")).getText());
    }
}
