package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldevik.StandIn;
import com.meldevik.serverconnection.TcpIpConnectionFactory;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data stream managers, as ConnectionMaster builds them, against the stand-in server: alerts,
 * top lists, history and images.
 */
public class DataStreamsStandInTest {
    /** Every alert type, every exchange. */
    private static final String ALL_ALERTS = "O=FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF_0_0&WN=Everything";

    private static ConnectionMaster connectionMaster;
    /** What the callbacks received: a List of rows, or the callback's source for a status. */
    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void connect() throws Exception {
        final int port = StandIn.start().getTcpPort();
        connectionMaster = new ConnectionMaster();
        connectionMaster.getLoginManager().setUseSpecialLogin(true);
        connectionMaster.getLoginManager().setUsername("data-tester");
        connectionMaster.getLoginManager().setVendorId("test");
        connectionMaster.getConnectionBase().setConnectionFactory(
                new TcpIpConnectionFactory(new InetSocketAddress("localhost", port)));
    }

    @AfterClass
    public static void disconnect() {
        ((ConnectionLifeCycle) connectionMaster.getConnectionBase()).stop();
    }

    /** The next callback's rows, skipping status callbacks; fails after 15 seconds. */
    @SuppressWarnings("unchecked")
    private List<RowData> nextRows() throws InterruptedException {
        Object next;
        do
            next = received.poll(15, TimeUnit.SECONDS);
        while (null != next && !(next instanceof List));
        assertNotNull("no rows", next);
        return (List<RowData>) next;
    }

    @Test
    public void anAlertStreamDeliversRowsForItsConfig() throws Exception {
        final IStreamingAlerts alerts = connectionMaster.getStreamingAlertsManager().getAlerts(ALL_ALERTS);
        alerts.setCallbacks(new IStreamingAlerts.Callbacks() {
            @Override
            public void streamingAlertsData(List<RowData> data, IStreamingAlerts source) {
                if (!data.isEmpty())
                    received.add(data);
            }

            @Override
            public void streamingAlertsConfig(IStreamingAlerts source) {
                received.add(source);
            }
        });
        alerts.start();
        try {
            assertSame(alerts, received.poll(15, TimeUnit.SECONDS));
            assertEquals("Everything", alerts.getWindowName());
            assertFalse(alerts.getColumns().isEmpty());
            assertTrue(nextRows().get(0).getData().containsKey("TYPE"));
        } finally {
            alerts.stop();
        }
    }

    @Test
    public void aTopListDeliversSortedFilteredRows() throws Exception {
        final ITopList topList = connectionMaster.getTopListManager().getTopList(
                "form=1&show0=Price&show1=TV&MinPrice=5&sort=MaxTV&count=10&WN=Most+Active");
        topList.setCallbacks(new ITopList.Callbacks() {
            @Override
            public void onTopListData(List<RowData> rows, Date start, Date end, ITopList sender) {
                received.add(rows);
            }

            @Override
            public void onTopListStatus(ITopList sender) {
                received.add(sender);
            }
        });
        topList.start();
        try {
            final List<RowData> rows = nextRows();
            assertEquals("Most Active", topList.getTopListInfo().getWindowName());
            assertEquals("TV", topList.getTopListInfo().getServerSort());
            assertFalse(rows.isEmpty());
            double previous = Double.MAX_VALUE;
            for (RowData row : rows) {
                assertTrue(row.getAsDouble("c_Price", 0) >= 5);
                assertTrue(row.getAsDouble("c_TV", 0) <= previous);
                previous = row.getAsDouble("c_TV", 0);
            }
        } finally {
            topList.stop();
        }
    }

    @Test
    public void historyDeliversRowsThenMoreAvailableOrDone() throws Exception {
        final HistoryManager.HistoryRequest request = new HistoryManager.HistoryRequest();
        request.setConfig(ALL_ALERTS);
        request.setMaxCount(3);
        final IHistory history = connectionMaster.getHistoryManager().getHistory(request);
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
        history.start();
        assertEquals(IHistory.HistoryDisposition.Working, received.poll());
        final List<RowData> rows = nextRows();
        // A batch holds at most max_count alerts, newest first.
        assertTrue(rows.size() >= 1 && rows.size() <= 3);
        final double oldest = rows.get(rows.size() - 1).getAsDouble("TIME", 0);
        assertTrue(rows.get(0).getAsDouble("TIME", 0) >= oldest);
        assertEquals(IHistory.HistoryDisposition.MoreAvailable, received.poll(1, TimeUnit.SECONDS));
        assertEquals("Everything", history.getWindowName());
        // More continues with older alerts.
        history.start();
        assertTrue(nextRows().get(0).getAsDouble("TIME", 0) < oldest);
        history.stop();
    }

    @Test
    public void alertAndFilterImagesArrive() throws Exception {
        final ImageCacheManager cache = connectionMaster.getImageCacheManager();
        final Semaphore arrived = new Semaphore(0);
        final ImageCacheManager.CachedImageAvailable callback = new ImageCacheManager.CachedImageAvailable() {
            @Override
            public void onCachedImageAvailable() {
                arrived.release();
            }
        };
        cache.addCachedImageAvailableCallback(callback);
        assertNull(cache.getAlert("NHP"));
        assertNull(cache.getFilter("MinPrice"));
        final long deadline = System.currentTimeMillis() + 10000;
        while ((null == cache.getAlert("NHP") || null == cache.getFilter("MinPrice"))
                && arrived.tryAcquire(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
        }
        assertEquals(16, cache.getAlert("NHP").getIconWidth());
        assertNotNull(cache.getFilter("MinPrice"));
        assertNull(cache.getAlert("NO_SUCH_ALERT", true));
    }
}
