/*
 * Checks OddsMakerConfig, which rebuilds an OddsMakerRequest from its controls when a button is
 * clicked, and checks OddsMakerRequest's save to and load from an XML element. lastRequest builds
 * one request with set values. click creates, preloads and shows the dialog in one event-thread
 * call, then clicks the button named by its field in a second call. The second call returns what
 * the dialog built and passes the return status out through a one-element array. The server is
 * started once before any test.
 */
package com.meldevik.gui.oddsmaker;

import static com.meldevik.StandIn.field;
import static com.meldevik.StandIn.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.meldevik.StandIn;
import com.meldevik.data.OddsMakerManager;
import com.meldevik.data.OddsMakerManager.OddsMakerRequest;
import com.meldevik.util.XmlHelper;

import javax.swing.AbstractButton;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The back-test configuration dialog: preloaded with the window's last request, it builds the
 * request again on Simulate Buy or Sell; and the request's trip through the window's layout.
 */
public class OddsMakerConfigTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    /**
     * Every value here is set explicitly, so each check below shows the value passed through the
     * dialog or the layout and was not a default.
     */
    private static OddsMakerRequest lastRequest() {
        OddsMakerRequest request = new OddsMakerRequest();
        request.setEntryTimeStart(15);
        request.setEntryTimeEnd(30);
        request.setTimeoutType(OddsMakerManager.TimeoutType.Close);
        request.setBeforeCloseMinutes(45);
        request.setProfitTarget(1.5);
        request.setStopLoss(0.25);
        request.setStopLossWiggle(true);
        request.setSuccessTypePercent(true);
        request.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingBars);
        // Set as a whole number, but the getter returns a double, so the checks compare against
        // 3.0.
        request.setExitConditionBars(3);
        request.setDaysOfTest(10);
        return request;
    }

    /** Opens the dialog preloaded with request, clicks the button, and returns what it built. */
    private static OddsMakerRequest click(OddsMakerRequest request, String button, int[] status) throws Exception {
        // The entry condition string passed here is what the built request reports as its entry
        // condition.
        OddsMakerConfig config = onEdt(() -> {
            // Not modal, so the test goes on while it shows.
            OddsMakerConfig shown = new OddsMakerConfig(null, false, null, "O=1&WN=Highs", "Highs");
            shown.setOddsMakerRequest(request);
            shown.setVisible(true);
            return shown;
        });
        return onEdt(() -> {
            ((AbstractButton) field(config, button)).doClick();
            // A lambda cannot assign a local variable, so the status goes out through the array
            // while the request is the return value.
            status[0] = config.getReturnStatus();
            return config.getOddsMakerRequest();
        });
    }

    @Test
    public void simulateSellRebuildsThePreloadedRequest() throws Exception {
        int[] status = new int[1];
        OddsMakerRequest built = click(lastRequest(), "buttonSimulateSell", status);
        assertEquals(OddsMakerConfig.RET_OK, status[0]);
        // Simulate Sell builds a request whose success direction is down.
        assertFalse(built.isSuccessDirectionUp());
        assertEquals("O=1&WN=Highs", built.getEntryCondition());
        assertEquals(15, built.getEntryTimeStart());
        assertEquals(30, built.getEntryTimeEnd());
        assertEquals(OddsMakerManager.TimeoutType.Close, built.getTimeoutType());
        assertEquals(45, built.getBeforeCloseMinutes());
        assertEquals(1.5, built.getProfitTarget(), 0.0);
        assertEquals(0.25, built.getStopLoss(), 0.0);
        assertEquals(true, built.isStopLossWiggle());
        assertEquals(true, built.isSuccessTypePercent());
        assertEquals(OddsMakerManager.ExitConditionType.TrailingBars, built.getExitConditionType());
        // The manager sends the bars value.
        assertEquals(3.0, built.getExitConditionBars(), 0.0);
        // The test days follow the slider, not a fixed 30.
        assertEquals(10, built.getDaysOfTest());
    }

    @Test
    public void cancelLeavesTheRequestAlone() throws Exception {
        int[] status = new int[1];
        OddsMakerRequest unchecked = new OddsMakerRequest();
        // An empty request is preloaded; after Cancel, profit target and stop loss are still null,
        // so nothing was built from the controls.
        OddsMakerRequest built = click(unchecked, "cancelButton", status);
        assertEquals(OddsMakerConfig.RET_CANCEL, status[0]);
        assertNull(built.getProfitTarget());
        assertNull(built.getStopLoss());
    }

    @Test
    public void settingsComeBackFromTheLayout() throws Exception {
        // A bare element in a new in-memory document; nothing is written to disk.
        Element layout = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("LAYOUT");
        lastRequest().save(layout);
        OddsMakerRequest loaded = new OddsMakerRequest();
        loaded.load(layout);
        // save writes exactly one child element under the element it is given.
        assertEquals(1, XmlHelper.getChildElements(layout).size());
        assertEquals(15, loaded.getEntryTimeStart());
        assertEquals(OddsMakerManager.TimeoutType.Close, loaded.getTimeoutType());
        assertEquals(45, loaded.getBeforeCloseMinutes());
        assertEquals(1.5, loaded.getProfitTarget(), 0.0);
        assertEquals(0.25, loaded.getStopLoss(), 0.0);
        assertEquals(OddsMakerManager.ExitConditionType.TrailingBars, loaded.getExitConditionType());
        assertEquals(3.0, loaded.getExitConditionBars(), 0.0);
    }
}
