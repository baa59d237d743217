/*
 * Downloads an XML file from the server's /Misc/ location as soon as it is constructed and keeps
 * it as a DOM element. The constructor sends the download request through the connection's send
 * manager with a response listener. A non-null body is parsed into configDemoXml and sets
 * xmlIsDone, while a null body sends the same request again. getConfigDemoXml returns null until a
 * body has been parsed.
 */
package com.meldevik.util;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.Map;

import org.w3c.dom.Element;

public class ConfigDemoManager {
	private Element configDemoXml;
	private final ConnectionMaster connectionMaster;
	private boolean xmlIsDone;

	// Getter
	public org.w3c.dom.Element getConfigDemoXml() {
		return this.configDemoXml;
	}

	public ConfigDemoManager(final ConnectionMaster connectionMaster) {
		this.connectionMaster = connectionMaster;
		requestData();
	}

	// -------------------------------------------------------------------------
	// Retrieves and assigns this.configDemoXml with the ConfigDemo.TIPro.1.xml
	// text.
	// -------------------------------------------------------------------------
	private void requestData() {
		final String name = "ConfigDemo.TIPro.1.xml";
		final Map<String, byte[]> msg = TalkWithServer.createMessage("command",
				"download", "location", "/Misc/", "file", "ConfigDemo.TIPro.1.xml");

		// ------------------------------------------------------------------
		// Retries the request if no body comes back.
		// ------------------------------------------------------------------
		final TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {

			@Override
			public void onResponse(byte[] body, Object clientId) {
				if (body != null) {
					response(true, body);
				} else {
					// Each null body builds and sends a fresh request with a new listener, and
					// nothing limits how many times this repeats.
					requestData();
				}
			}
		};
		connectionMaster.getSendManager().sendMessage(msg, response);
	}

	// -------------------------------------------------------------------------
	// This response builds the xml document for the configDemoXml variable
	// and sets the xmlIsDone flag to true.
	// -------------------------------------------------------------------------
	private void response(final boolean success, final byte[] body) {
		// The success argument is not read; reaching this method alone marks the download as done.
		xmlIsDone = true;
		configDemoXml = XmlHelper.get(body);
	}

}
