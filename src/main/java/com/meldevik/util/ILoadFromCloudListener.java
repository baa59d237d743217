package com.meldevik.util;

import org.w3c.dom.Element;

/**
 * Told the definition of a cloud item once it has loaded.
 */
public interface ILoadFromCloudListener {
	/**
	 * @param definition the item's layout, or null when it could not be loaded.
	 */
	void onResponse(Element definition);
}
