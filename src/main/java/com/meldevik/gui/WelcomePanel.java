/*
 * Shows an HTML welcome page in a read-only JEditorPane and turns link clicks into either in-pane
 * navigation or application actions. Each page load starts a WebRequest, which fetches the page on
 * its own daemon thread and hands the text back to the event thread. Only the request held in
 * outstandingWebRequest may change the pane, so a slow, superseded fetch is dropped. Links
 * starting with "tipro:" are dispatched by their first path segment to open the system browser,
 * load a panel pair into the window master, or fetch a layout from the cloud.
 */
package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.ILoadFromCloudListener;
import com.meldevik.util.LoadFromCloudRequest;
import com.meldevik.util.UserPreferences;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class WelcomePanel extends JPanel implements HyperlinkListener {

	private static final Logger logger = Logger.getLogger(WelcomePanel.class
			.getName());
	private JEditorPane webBrowser;
	private JScrollPane scrollPane;

	private final WelcomePair welcomePair;
	private final ConnectionMaster connectionMaster;
	private final Frame parentFrame;

	/**
	 * Read once, when the class loads, from the "WIZARD_ON_NEW_STRATEGY" preference, which
	 * defaults to true. It is shared by every instance. When true, alert and toplist links open
	 * the wizard pairs instead of the direct pairs.
	 */
	public static boolean showConfigOnNewWindow = UserPreferences.getValue(
			"WIZARD_ON_NEW_STRATEGY", true);

	public WelcomePanel(final ConnectionMaster connectionMaster,
			final WelcomePair welcomePair) {
		this.connectionMaster = connectionMaster;
		this.welcomePair = welcomePair;
		parentFrame = (JFrame) SwingUtilities.getRoot(this);

		// The BorderLayout must be set before initializeBrowser adds the scroll pane, so that the
		// unconstrained add places it in the center.
		initComponents();
		initializeBrowser();
	}

	/**
	 * initializeBrowser reads this once, so setInitialUrl only affects panels constructed
	 * afterwards.
	 */
	private static String initialUrl = "http://forums.welcome.example/uploads/start/index9.html";

	public static String getInitialUrl() {
		return initialUrl;
	}

	public static void setInitialUrl(String newValue) {
		initialUrl = newValue;
	}

	private void initializeBrowser() {
		webBrowser = new JEditorPane();
		webBrowser.setEditorKit(new HTMLEditorKit());
		webBrowser.addHyperlinkListener(this);
		webBrowser.setEditable(false);
		setBrowserUrl(initialUrl);
		scrollPane = new JScrollPane(webBrowser);
		add(scrollPane);
	}

	/**
	 * lastURL is the base for resolving relative links. loadedUrl and loadedContent cache the last
	 * page that was displayed successfully, so an anchor jump can skip a refetch.
	 */
	private URL lastURL;
	private URL loadedUrl;
	private String loadedContent;
	private WebRequest outstandingWebRequest;

	/**
	 * The first call needs an absolute URL; later calls resolve against lastURL. For example,
	 * "page2.html" after ".../start/index9.html" becomes ".../start/page2.html". lastURL is
	 * updated even if the fetch that follows fails.
	 */
	private void setBrowserUrl(final String url) {
		webBrowser.setContentType("text/html");
		webBrowser.setText("");
		URL newURL;
		try {
			if (null == lastURL)
				newURL = new URL(url);
			else
				newURL = new URL(lastURL, url);
		} catch (MalformedURLException ex) {
			webBrowser.setText("Unable to load page.");
			logger.warn("Invalid URL:  " + url + " (" + lastURL + ")", ex);
			return;
		}
		lastURL = newURL;
		// A fetch starts when nothing is loaded yet, when the page differs once fragments are
		// ignored, or when the same page is requested without a fragment (a reload). Only a
		// same-page link with a fragment reuses the cache.
		if (null == loadedUrl)
			outstandingWebRequest = new WebRequest(newURL);
		else if (!getUrlMinusInternalAnchors(newURL).equals(
				getUrlMinusInternalAnchors(loadedUrl)))
			outstandingWebRequest = new WebRequest(newURL);
		else {
			// Same page already loaded: just jump to the anchor.
			final String internalAnchor = getInternalAnchor(newURL);
			if (null != internalAnchor) {
				// The pane was cleared at the top of this method, so the cached HTML must be
				// restored before scrolling. The scroll is queued as a later event so it runs
				// after this one finishes.
				webBrowser.setText(loadedContent);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						webBrowser.scrollToReference(internalAnchor);
					}
				});
			} else
				outstandingWebRequest = new WebRequest(newURL);
		}
	}

	/**
	 * Returns a fragment only when the URL has exactly one '#' with text after it. "a.html#top"
	 * gives "top", while "a.html#" splits to one part and gives null.
	 */
	private String getInternalAnchor(URL url) {
		if (url.toString().contains("#")) {
			String[] urlParts = url.toString().split("#");
			if (urlParts.length == 2)
				return urlParts[1];
		}
		return null;
	}

	private URL getUrlMinusInternalAnchors(URL url) {
		if (url.toString().contains("#")) {
			String[] urlParts = url.toString().split("#");
			if (urlParts.length == 2) {
				try {
					return new URL(urlParts[0]);
				} catch (MalformedURLException ex) {
					return url;
				}
			}
		}
		return url;
	}

	private class WebRequest {
		private final URL url;
		private String response;

		public WebRequest(URL url) {
			this.url = url;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					doInNewThread();
				};
			});
			// The daemon flag keeps a hung fetch from holding the JVM open at exit.
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Connect and read each time out after 5 seconds. A non-200 status, an IOException or a
		 * RuntimeException leaves response null. The event-thread step is posted in every case, so
		 * a failed load shows "Unable to load page.".
		 */
		private void doInNewThread() {
			InputStream fromServer = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestProperty("User-Agent", "TI Embedded");
				fromServer = connection.getInputStream();
				if (connection.getResponseCode() != 200)
					logger.warn("Unexpected response code "
							+ connection.getResponseCode() + " from " + url);
				else
					response = readFully(fromServer, "UTF-8");
			} catch (IOException ex) {
				logger.warn("Unable to connect to " + url, ex);
			} catch (RuntimeException ex) {
				logger.warn("Unable to connect to " + url, ex);
			} finally {
				try {
					if (null != fromServer)
						fromServer.close();
				} catch (IOException ex) {
					logger.warn("Unexpected error in cleanup.", ex);
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					doInAwtThread();
				}
			});
		}

		/**
		 * Identity comparison discards this result if a newer setBrowserUrl call has replaced the
		 * request.
		 */
		private void doInAwtThread() {
			// Ignore responses to requests that have since been replaced.
			if (outstandingWebRequest == this) {
				if (null == response)
					webBrowser.setText("Unable to load page.");
				else {
					webBrowser.setContentType("text/html");
					// The body was already decoded as UTF-8 into a String. This property stops a
					// charset declared inside the HTML from making the kit reject or re-read the
					// text.
					webBrowser.getDocument().putProperty(
							"IgnoreCharsetDirective", Boolean.TRUE);
					webBrowser.setText(response);
					// Moving the caret to 0 puts the view at the top of the new page.
					webBrowser.setCaretPosition(0);
					// On failure loadedUrl and loadedContent keep the previous page, so anchor
					// jumps still use the old cache.
					loadedUrl = outstandingWebRequest.url;
					loadedContent = response;
				}
				outstandingWebRequest = null;
			}
		}
	}

	private static String readFully(InputStream inputStream, String encoding)
			throws IOException {
		return new String(readFully(inputStream), encoding);
	}

	/**
	 * Reads in 1024-byte chunks until end of stream and keeps the whole body in memory. An empty
	 * body gives an empty array, which becomes a blank page rather than the failure text.
	 */
	private static byte[] readFully(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = 0;
		while ((length = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, length);
		}
		return baos.toByteArray();
	}

	public void dispose() {

	}

	public void loadFromLayout(Element description) {

	}

	private void initComponents() {
		setLayout(new BorderLayout());
	}

	String getTheTitle() {
		return "Welcome Screen";
	}

	JPopupMenu getPopup() {
		return null;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// getDescription gives the raw href, so relative links reach setBrowserUrl unresolved and
		// are resolved there. protocol and absolutePath are used only in the debug log.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String url = e.getDescription();
			String urlParts[] = url.split("/");
			String protocol = urlParts[0];
			protocol = protocol.replace(":/", "");
			String absolutePath = "";
			if (urlParts.length > 1)
				absolutePath = urlParts[1];
			logger.debug("Got url: " + url + ", protocol=" + protocol
					+ ", absolutePath=" + absolutePath);
			if (url.startsWith("tipro:")) {
				url = url.replace("tipro:", "");
				String pieces[] = url.split("/");
				if ("link".equals(pieces[0])) {
					String actualUrl = url.replace("link/", "");
					try {
						Desktop.getDesktop().browse(URI.create(actualUrl));
					} catch (IOException ex) {
						logger.warn("Unable to open " + actualUrl, ex);
					}
				} else if ("alert".equals(pieces[0])) {
					if (showConfigOnNewWindow) {
						AlertWizardPair aWizard = new AlertWizardPair(
								welcomePair.getWindowMaster(), pieces[1]);
						welcomePair.getWindowMaster().loadPanelPair(aWizard);
					} else {
						AlertPair alertPair = new AlertPair(welcomePair.getWindowMaster(), pieces[1]);
						welcomePair.getWindowMaster().loadPanelPair(alertPair);
					}
				} else if ("toplist".equals(pieces[0])) {
					if (showConfigOnNewWindow) {
						TopListWizardPair tListWizard = new TopListWizardPair(
								welcomePair.getWindowMaster(), pieces[1]);
						welcomePair.getWindowMaster().loadPanelPair(tListWizard);
					} else {
						TopListPair topListPair = new TopListPair(welcomePair.getWindowMaster(), pieces[1]);
						welcomePair.getWindowMaster().loadPanelPair(topListPair);
					}
				} else if ("multistrategy".equals(pieces[0])) {
					MultiStrategyPair multiStrategyPair = new MultiStrategyPair(welcomePair.getWindowMaster());
					welcomePair.getWindowMaster().loadPanelPair(multiStrategyPair);
				} else if ("comparecount".equals(pieces[0])) {
					CompareCountPair compareCountPair = new CompareCountPair(welcomePair.getWindowMaster(), null);
					welcomePair.getWindowMaster().loadPanelPair(compareCountPair);
				} else if ("cloud".equals(pieces[0])) {
					// This path uses the connection master from Environment, not the one passed to
					// the constructor. The received layout is loaded on the event thread through
					// invokeLater.
					new LoadFromCloudRequest(
							Environment.getInstance().getConnectionMaster()
									.getSendManager(), pieces[1],
							new ILoadFromCloudListener() {
								@Override
								public void onResponse(final Element definition) {
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											welcomePair.getWindowMaster()
													.loadFromLayout(definition);
										}
									});
								}
							});
				} else {
					logger.warn("Welcome screen url not handled: " + url
							+ ", part=" + pieces[0]);
				}
			} else {
				// Every other link is loaded into this pane as a web page.
				setBrowserUrl(url);
			}
		}
	}
}
