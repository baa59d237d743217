package com.meldevik.gui.windowmaster;

import com.meldevik.gui.AlertPair;
import com.meldevik.gui.CompareCountPair;
import com.meldevik.gui.MultiStrategyPair;
import com.meldevik.gui.TopListPair;
import com.meldevik.gui.WelcomePair;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Makes one type of window.  Each type registers one of these, so a window can be chosen from a
 * list or rebuilt from a saved layout by its internal name.
 */
public abstract class Factory {

	/**
	 * The name the user sees, e.g. in the window selector.
	 */
	public abstract String getUserFriendlyName();

	/**
	 * Saved in a layout as the FORM_TYPE, and looked up by find().
	 */
	public abstract String getInternalName();

	/**
	 * A new window with its default settings.
	 */
	public abstract InternalPanelPair create(WindowMaster windowMaster);

	/**
	 * A window as saved in this element of a layout.
	 */
	public abstract InternalPanelPair create(WindowMaster windowMaster, Element windowLayout);

	/**
	 * In the order they were added.
	 */
	private static final Map<String, Factory> factories = new LinkedHashMap<String, Factory>();

	private static Factory defaultFactory;

	static {
		// Each window type in the build registers itself here, in the order the selector lists
		// them: Welcome, Alert, Top List, Multi-Strategy, Compare Count.
		WelcomePair.registerFactory();
		AlertPair.registerFactory();
		TopListPair.registerFactory();
		MultiStrategyPair.registerFactory();
		CompareCountPair.registerFactory();
	}

	/**
	 * Make this factory available through find() and getAllFactories().
	 */
	public void add() {
		factories.put(getInternalName(), this);
	}

	/**
	 * @return The factory with this internal name, or defaultValue if there is none.
	 */
	public static Factory find(String internalName, Factory defaultValue) {
		final Factory result = factories.get(internalName);
		if (null == result)
			return defaultValue;
		return result;
	}

	/**
	 * The factory for a new window when nothing else is asked for.
	 */
	public static Factory getDefault() {
		return defaultFactory;
	}

	public static void setDefault(Factory factory) {
		defaultFactory = factory;
	}

	public static Collection<Factory> getAllFactories() {
		return Collections.unmodifiableCollection(factories.values());
	}
}
