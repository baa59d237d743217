package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Caches the small icons the server draws for each alert type and filter. An icon is asked for
 * the first time someone wants it; until it arrives the getters return null, and when it arrives
 * every CachedImageAvailable callback is told, so callers ask again.
 * Public methods:
 * <ul>
 * <li>{@link #addCachedImageAvailableCallback(CachedImageAvailable)}</li>
 * <li>{@link #getAlert(String)}, {@link #getAlert(String, boolean)}</li>
 * <li>{@link #getFilter(String)}, {@link #getFilter(String, boolean)}</li>
 * </ul>
 */
public class ImageCacheManager {
	public static interface CachedImageAvailable {
		/**
		 * One or more new images are in the cache. Called on the event thread.
		 */
		public void onCachedImageAvailable();
	}

	/**
	 * How long a getter asked to wait for its image waits at most.
	 */
	private static final long MAX_WAIT_MS = 10000;

	private final SendManager sendManager;
	/**
	 * Guarded by itself. A key ("alert NHP", "filter MinPrice") is present once the server has
	 * answered; its value is null when the server has no image for that code.
	 */
	private final Map<String, ImageIcon> images = new HashMap<String, ImageIcon>();
	/**
	 * Guarded by images. Every key asked for, so each is sent to the server once.
	 */
	private final Set<String> requested = new HashSet<String>();
	/**
	 * Guarded by itself. Weak, because windows and renderers register themselves and never
	 * leave; a closed window must not be kept alive by the cache.
	 */
	private final Set<CachedImageAvailable> callbacks =
			Collections.newSetFromMap(new WeakHashMap<CachedImageAvailable, Boolean>());
	/**
	 * Guarded by callbacks. True while a notification waits on the event thread, so a burst of
	 * images makes one round of callbacks.
	 */
	private boolean notificationQueued;

	ImageCacheManager(final SendManager sendManager) {
		this.sendManager = sendManager;
	}

	/**
	 * Adding the same callback again has no effect.
	 */
	public void addCachedImageAvailableCallback(final CachedImageAvailable callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	public ImageIcon getAlert(final String internalCode) {
		return getAlert(internalCode, false);
	}

	/**
	 * @param wait true to wait (up to 10 seconds) for an image that has not arrived yet; false
	 * to return at once.
	 * @return the image, or null while it has not arrived or when the server has none.
	 */
	public ImageIcon getAlert(final String internalCode, final boolean wait) {
		return getImage("alert", internalCode, wait);
	}

	public ImageIcon getFilter(final String internalCode) {
		return getFilter(internalCode, false);
	}

	/**
	 * @see #getAlert(String, boolean)
	 */
	public ImageIcon getFilter(final String internalCode, final boolean wait) {
		return getImage("filter", internalCode, wait);
	}

	private ImageIcon getImage(final String type, final String code, final boolean wait) {
		final String key = type + ' ' + code;
		final boolean sendNow;
		synchronized (images) {
			sendNow = requested.add(key);
		}
		if (sendNow)
			request(type, code);
		synchronized (images) {
			final long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
			long remaining = MAX_WAIT_MS;
			while (wait && !images.containsKey(key) && remaining > 0) {
				try {
					images.wait(remaining);
				} catch (InterruptedException e) {
					break;
				}
				remaining = deadline - System.currentTimeMillis();
			}
			return images.get(key);
		}
	}

	/**
	 * Send an image message to the server. The SendManager holds it until the connection is up.
	 */
	private void request(final String type, final String code) {
		sendManager.sendMessage(
				TalkWithServer.createMessage("command", "image", "type", type, "code", code),
				new TalkWithServer.IResponseListener() {
					@Override
					public void onResponse(final byte[] body, final Object clientId) {
						// No body means the connection dropped before the answer came.
						if (null == body)
							request(type, code);
						else
							response(type, code, body);
					}
				});
	}

	/**
	 * Store the image from an IMAGE reply. A reply that does not parse, has no DATA, or has DATA
	 * that is not an image records that there is no image for the code, so it is not asked again.
	 */
	private void response(final String type, final String code, final byte[] body) {
		ImageIcon icon = null;
		final String data = XmlHelper.getStringAttribute(XmlHelper.get(body), "DATA", null, "IMAGE");
		if (null != data)
			try {
				final BufferedImage bufferedImage =
						ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
				if (null != bufferedImage)
					icon = new ImageIcon(bufferedImage);
			} catch (Exception ignore) { }
		synchronized (images) {
			images.put(type + ' ' + code, icon);
			images.notifyAll();
		}
		if (null != icon)
			notifyCallbacks();
	}

	private void notifyCallbacks() {
		synchronized (callbacks) {
			if (notificationQueued)
				return;
			notificationQueued = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final List<CachedImageAvailable> copyOfCallbacks;
				synchronized (callbacks) {
					notificationQueued = false;
					copyOfCallbacks = new ArrayList<CachedImageAvailable>(callbacks);
				}
				// A failing callback must not keep the others from hearing about the image.
				for (final CachedImageAvailable callback : copyOfCallbacks)
					try {
						callback.onCachedImageAvailable();
					} catch (Exception ignore) { }
			}
		});
	}
}
