package com.meldevik.util;

import com.meldevik.data.SendManager;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Imports a shared cloud item by its code, without the Load from Cloud dialog. The request is
 * sent at once and resent while it fails, as LoadFromCloud does.
 */
public class LoadFromCloudRequest implements TalkWithServer.IResponseListener {

	private final SendManager sendManager;
	private final ILoadFromCloudListener listener;

	public LoadFromCloudRequest(SendManager sendManager, String code,
			ILoadFromCloudListener listener) {
		this.sendManager = sendManager;
		this.listener = listener;
		send(TalkWithServer.createMessage("command", "cloud_import", "code", code.trim()));
	}

	private void send(Map<String, byte[]> command) {
		sendManager.sendMessage(command, this, false, command);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(byte[] body, Object clientId) {
		if (null == body) {
			send((Map<String, byte[]>) clientId);
			return;
		}
		// The LAYOUT element's text is itself the XML of the item.
		final Element layout = XmlHelper.getChildElement(XmlHelper.get(body), "LAYOUT");
		listener.onResponse(XmlHelper.get(XmlHelper.getText(layout, "")));
	}
}
