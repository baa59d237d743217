/*
 * Checks the ImageCacheManager that ConnectionMaster creates, over one StandIn connection opened
 * for the class, by asking for an alert image and a filter image and waiting until both have
 * arrived.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meldevik.StandIn;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The image cache, as ConnectionMaster builds it, against the stand-in server. (The alert, top
 * list and history streams are tested through their windows.)
 */
public class ImageCacheStandInTest {
    private static ConnectionMaster connectionMaster;

    @BeforeClass
    public static void connect() throws Exception {
        connectionMaster = StandIn.connect("data-tester");
    }

    @AfterClass
    public static void disconnect() {
        ((ConnectionLifeCycle) connectionMaster.getConnectionBase()).stop();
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
        // Each callback releases a permit, and the loop checks both getters again after each one.
        // It stops once both return images or the 10-second deadline passes, because tryAcquire
        // returns false at once when no time is left.
        final long deadline = System.currentTimeMillis() + 10000;
        while ((null == cache.getAlert("NHP") || null == cache.getFilter("MinPrice"))
                && arrived.tryAcquire(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
        }
        assertEquals(16, cache.getAlert("NHP").getIconWidth());
        assertNotNull(cache.getFilter("MinPrice"));
        // The waiting getter returns null for a code that has no image on the server.
        assertNull(cache.getAlert("NO_SUCH_ALERT", true));
    }
}
