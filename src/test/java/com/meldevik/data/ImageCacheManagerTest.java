/*
 * Checks ImageCacheManager over a ScriptedServer on a new ConnectionLifeCycle for each test. A
 * getter that finds no image returns null and sends an image request with the type and code. The
 * reply's DATA attribute is decoded from base64 and stored, and the registered callbacks are told
 * on the Swing event thread; after that the getter returns the icon. Replies that bring no image,
 * or that fail to parse, are remembered, so the same image is not asked for again.
 */
package com.meldevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ImageCacheManager's requests and its reading of the image replies, against a scripted server.
 */
public class ImageCacheManagerTest {
    private ScriptedServer server;
    private ConnectionLifeCycle connectionLifeCycle;
    private ImageCacheManager cache;

    @Before
    public void connect() throws Exception {
        server = new ScriptedServer();
        connectionLifeCycle = new ConnectionLifeCycle();
        cache = new ImageCacheManager(new SendManager(connectionLifeCycle));
        server.attach(connectionLifeCycle);
    }

    @After
    public void disconnect() {
        connectionLifeCycle.stop();
    }

    /**
     * Builds a blank 16 by 16 PNG and base64-encodes it for a reply's DATA; the tests recognise
     * the decoded icon by its width of 16.
     */
    private static String png() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    public void anImageArrivesOnceAndTheCallbacksFireOnTheEventThread() throws Exception {
        final CountDownLatch called = new CountDownLatch(1);
        // A one-element array lets the anonymous callback record which thread it ran on, and the
        // latch await makes that write visible to the test thread.
        final boolean[] onEventThread = new boolean[1];
        final ImageCacheManager.CachedImageAvailable callback = new ImageCacheManager.CachedImageAvailable() {
            @Override
            public void onCachedImageAvailable() {
                onEventThread[0] = SwingUtilities.isEventDispatchThread();
                called.countDown();
            }
        };
        cache.addCachedImageAvailableCallback(callback);
        assertNull(cache.getAlert("NHP"));
        final ScriptedServer.Request sent = server.next("image");
        assertEquals("alert", sent.get("type"));
        assertEquals("NHP", sent.get("code"));
        server.reply(sent.id, "<API><IMAGE TYPE=\"alert\" CODE=\"NHP\" DATA=\"" + png() + "\"/></API>");
        assertTrue(called.await(2, TimeUnit.SECONDS));
        assertTrue(onEventThread[0]);
        assertEquals(16, cache.getAlert("NHP").getIconWidth());
        // A filter with the same code is another image.
        assertNull(cache.getFilter("NHP"));
        assertEquals("filter", server.next("image").get("type"));
    }

    @Test
    public void noImageOrABadReplyIsNotAskedForAgain() throws Exception {
        assertNull(cache.getFilter("MinNothing"));
        server.reply(server.next("image").id, "<API><IMAGE TYPE=\"filter\" CODE=\"MinNothing\"/></API>");
        assertNull(cache.getFilter("MaxNothing"));
        server.reply(server.next("image").id, "<API><IMAGE");
        assertFalse(server.sees("image", 300));
        assertNull(cache.getFilter("MinNothing"));
        assertNull(cache.getFilter("MaxNothing"));
        assertFalse(server.sees("image", 300));
    }

    @Test
    public void aWaitingGetterReturnsTheImageWhenItArrives() throws Exception {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<ImageIcon> image = executor.submit(new Callable<ImageIcon>() {
            @Override
            public ImageIcon call() {
                return cache.getFilter("MinPrice", true);
            }
        });
        server.reply(server.next("image").id, "<API><IMAGE DATA=\"" + png() + "\"/></API>");
        assertEquals(16, image.get(2, TimeUnit.SECONDS).getIconWidth());
        executor.shutdown();
    }
}
