package com.meldevik.gui.oddsmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.serverconnection.TcpIpConnectionFactory;

import java.awt.Window;
import java.net.InetSocketAddress;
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
        int port = StandIn.start().getTcpPort();
        connectionMaster = new ConnectionMaster();
        connectionMaster.getLoginManager().setUseSpecialLogin(true);
        connectionMaster.getLoginManager().setUsername("oddsmaker-tester");
        connectionMaster.getLoginManager().setVendorId("test");
        connectionMaster.getConnectionBase().setConnectionFactory(
                new TcpIpConnectionFactory(new InetSocketAddress("localhost", port)));
    }

    @After
    public void closeWindows() throws Exception {
        OddsMakerResultsDialogTest.onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    @Test
    public void theResultsScreenShowsTheTradesOfTheRun() throws Exception {
        OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
        request.setEntryCondition("O=30_41D_0&MinPrice=1&WN=High%2fLow+Ticker");
        request.setSuccessDirectionUp(true);
        request.setXmlMode(true);
        request.setRequestCsvFile(true);
        request.setDaysOfTest(10);
        request.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
        request.setTimeoutMinutes(30);
        request.setStopLoss(0.5);
        OddsMakerResultsDialog dialog = OddsMakerResultsDialogTest.onEdt(() -> {
            OddsMakerResultsDialog shown = new OddsMakerResultsDialog(new JFrame(), false, request,
                    connectionMaster, null, "High/Low Ticker");
            shown.setVisible(true);
            return shown;
        });
        List<OddsMakerTradeRecord> trades = OddsMakerResultsDialogTest.field(dialog, "tradeRecords");
        for (int tries = 0; tries < 200 && !(Boolean) OddsMakerResultsDialogTest.field(dialog, "resultsDisplayed"); tries++) {
            Thread.sleep(50);
        }
        List<OddsMakerTradeRecord> shown = OddsMakerResultsDialogTest.onEdt(() -> trades);
        assertTrue(shown.size() > 0);
        for (OddsMakerTradeRecord trade : shown) {
            assertTrue(trade.getIsLong());
            // The stop loss is 0.50 below the entry.
            if ("Stop Loss".equals(trade.getExitReason())) {
                assertTrue(trade.getSymbol(), trade.getExitPrice() <= trade.getEntryPrice() - 0.5 + 1e-6);
            }
        }
        assertEquals("0.5", ((javax.swing.JLabel) OddsMakerResultsDialogTest.field(dialog, "labelSettingStopExitValue")).getText());
    }
}
