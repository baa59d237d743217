/*
 * Shows an HTML welcome page in a read-only JEditorPane and handles activated links. Links
 * starting with "tipro:" are dispatched by their first path piece. "link" opens an http or https
 * target in the desktop browser, and "alert" loads an AlertPair built from the next piece into the
 * window master. Any other link loads into the same pane, again only for http or https.
 */
package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Frame;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class WelcomePanel extends JPanel implements HyperlinkListener
{
	private static final Logger logger = Logger.getLogger(WelcomePanel.class.getName());
	private JEditorPane webBrowser;
	private final WelcomePair welcomePair;
	private final ConnectionMaster connectionMaster;
	private final Frame parentFrame;
	
	public WelcomePanel(ConnectionMaster connectionMaster, WelcomePair welcomePair)
	{
		this.connectionMaster = connectionMaster;
		this.welcomePair = welcomePair;
		// Taken before the panel is added anywhere, when getRoot has no window to find; the field
		// is final and is never updated.
		parentFrame = (JFrame) SwingUtilities.getRoot(this);
		
		initComponents();
		initializeBrowser();
		
	}
	
	private void initializeBrowser()
	{
		webBrowser = new JEditorPane();
		webBrowser.setEditorKit(new HTMLEditorKit());
		webBrowser.addHyperlinkListener(this);
		webBrowser.setEditable(false);
		try
		{
			setBrowserUrl("http://welcome.example/WelcomeScreen/javabasic.html");
		} catch(IOException ex)
		{
			// ignore
		}
		this.add(webBrowser);
	}
	
	private void setBrowserUrl(String url) throws IOException
	{
		// A malformed string makes the URL constructor throw MalformedURLException, an
		// IOException, so callers' catch blocks cover it as well as the scheme check.
		URL target = new URL(url);
		if (!isWebScheme(target.getProtocol()))
			throw new IOException("Unsupported protocol: " + target.getProtocol());
		webBrowser.setContentType("text/html");
		webBrowser.setPage(target);

	}

	private static boolean isWebScheme(String scheme)
	{
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public void dispose()
	{
	}

	public void loadFromLayout(Element description)
	{
	}

	private void initComponents()
	{
		setLayout(new BorderLayout());
	}

	String getTheTitle()
	{
		return "Welcome Screen";
	}

	JPopupMenu getPopup()
	{
		return null;
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			String url = e.getDescription();
			// These split values feed only the log line below.
			String[] urlParts = url.split("/");
			String protocol = urlParts[0];
			protocol = protocol.replace(":/", "");
			String absolutePath = urlParts.length > 1 ? urlParts[1] : "";
			logger.warn("Got url: " + url + ", protocol=" + protocol + ", absolutePath=" + absolutePath);
			if (url.startsWith("tipro:"))
			{
				url = url.replace("tipro:", "");
				String[] pieces = url.split("/");
				boolean configCanceled = false;
				boolean showConfiguration = true;
				String linkDefaultConfig = "";
				String defaultIdString = "default=";
				// An empty piece, from a bare "tipro:", falls through to the unhandled branch.
				if ("link".equals(pieces[0]))
				{
					String actualUrl = url;
					// Removes the first "link/" so the rest is the target URI, which is opened
					// only for http or https schemes.
					actualUrl = actualUrl.replaceFirst("link/", "");
					try
					{
						URI target = URI.create(actualUrl);
						if (isWebScheme(target.getScheme()))
							Desktop.getDesktop().browse(target);
						else
							logger.warn("Welcome screen link not opened: " + actualUrl);
					} catch (IOException ex)
					{
						logger.warn("Unable to open " + actualUrl, ex);
					}
				} else if ("alert".equals(pieces[0]))
				{
					// The piece after "alert" becomes the AlertPair's argument.
					AlertPair alertPair = new AlertPair(welcomePair.getWindowMaster(), pieces[1]);
					welcomePair.getWindowMaster().loadPanelPair(alertPair);
				}
				else
				{
					logger.warn("Welcome screen url not handled: " + url + ", part="+pieces[0]);
				}
			} else
			{
				try
				{
					// getURL is null when the link text cannot be resolved to a URL, so the raw
					// description is tried; setBrowserUrl applies the scheme check either way.
					setBrowserUrl(e.getURL() != null ? e.getURL().toString() : url);
				} catch (IOException ex)
				{
					logger.warn("Unable to load " + url, ex);
				}
				
			}
		}
	}
}
