/*
 * Holds a layout element and, when run, hands it to the owning FrameDatabase's WindowMaster to
 * restore windows; construction only stores both references.
 */
package com.meldevik.gui;

import org.w3c.dom.Element;

// Restores the windows described by a saved layout definition.
class LayoutLoader implements Runnable {
	LayoutLoader(FrameDatabase owner, Element definition) {
		this.owner = owner;
		this.definition = definition;
	}

	@Override
	public void run() {
		final FrameDatabase theOwner = owner;
		// The WindowMaster is fetched when run executes, not when the loader is built.
		final WindowMaster windowMaster = theOwner.getWindowMaster();
		windowMaster.loadFromLayout(definition);
	}

	private final FrameDatabase owner;

	private final Element definition;
}
