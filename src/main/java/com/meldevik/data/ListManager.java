package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads and changes the user's symbol lists, which the server keeps.  Every request is answered
 * with all of the user's lists as they are after it.
 */
public class ListManager {

    /**
     * Receives the SYMBOL_LISTS element of the server's reply, one LIST child per list.
     */
    public static interface Listener {
        public void onSymbolLists(Element symbolLists);
    }

    private final SendManager sendManager;

    ListManager(SendManager sendManager) {
        this.sendManager = sendManager;
    }

    public void requestLists(Listener listener) {
        send(TalkWithServer.createMessage("command", "symbol_lists"), listener);
    }

    /**
     * @param id Empty for a new list.
     * @param symbols Separated by spaces.
     */
    public void saveList(String id, String name, String symbols, Listener listener) {
        send(TalkWithServer.createMessage("command", "symbol_list_save", "id", id, "name", name,
                "symbols", symbols), listener);
    }

    public void deleteList(String id, Listener listener) {
        send(TalkWithServer.createMessage("command", "symbol_list_delete", "id", id), listener);
    }

    private void send(final Map<String, byte []> message, final Listener listener) {
        sendManager.sendMessage(message, new TalkWithServer.IResponseListener() {
            @Override
            public void onResponse(byte [] body, Object clientId) {
                if (null == body) {
                    // The connection was lost.  Ask again on the next one.
                    send(message, listener);
                    return;
                }
                final Element symbolLists = XmlHelper.getChildElement(XmlHelper.get(body),
                        "SYMBOL_LISTS");
                if (null != symbolLists)
                    listener.onSymbolLists(symbolLists);
            }
        });
    }
}
