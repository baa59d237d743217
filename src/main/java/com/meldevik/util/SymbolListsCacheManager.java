package com.meldevik.util;

import com.meldevik.data.ListManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Keeps the user's symbol lists, as last read from the server, in memory.  Listeners are told,
 * on the AWT thread, each time the lists arrive.
 */
public class SymbolListsCacheManager implements ListManager.Listener {

	public static interface Listener {
		public void onChange(SymbolListsCacheManager sender);
	}

	/**
	 * One symbol list.  toString() gives its name, for a combo box.
	 */
	public static class SymbolListInfo {
		private final String id;
		private final String name;
		private final List<String> symbols;

		SymbolListInfo(String id, String name, List<String> symbols) {
			this.id = id;
			this.name = name;
			this.symbols = symbols;
		}

		public String getId() {
			return id;
		}

		public List<String> getSymbols() {
			return symbols;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final ListManager listManager;
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private volatile List<SymbolListInfo> symbolLists = Collections.emptyList();

	public SymbolListsCacheManager(ListManager listManager) {
		this.listManager = listManager;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Ask the server for the lists again.  The listeners hear when they arrive.
	 */
	public void refreshFromServer() {
		listManager.requestLists(this);
	}

	/**
	 * Empty until the first answer from the server.
	 */
	public List<SymbolListInfo> getSymbolLists() {
		return symbolLists;
	}

	public void deleteList(String id) {
		listManager.deleteList(id, this);
	}

	/**
	 * Create a list (with an empty id) or replace one.
	 */
	public void saveList(String id, String name, List<String> symbols) {
		final StringBuilder asText = new StringBuilder();
		for (String symbol : symbols) {
			if (asText.length() > 0)
				asText.append(' ');
			asText.append(symbol);
		}
		listManager.saveList(id, name, asText.toString(), this);
	}

	@Override
	public void onSymbolLists(Element lists) {
		final List<SymbolListInfo> newLists = new ArrayList<SymbolListInfo>();
		for (Element list : XmlHelper.getChildElements(lists, "LIST")) {
			final String symbols = XmlHelper.getStringAttribute(list, "SYMBOLS", "").trim();
			newLists.add(new SymbolListInfo(XmlHelper.getStringAttribute(list, "ID", ""),
					XmlHelper.getStringAttribute(list, "NAME", ""),
					symbols.isEmpty() ? Collections.<String>emptyList()
							: Arrays.asList(symbols.split("\\s+"))));
		}
		symbolLists = Collections.unmodifiableList(newLists);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners)
					listener.onChange(SymbolListsCacheManager.this);
			}
		});
	}
}
