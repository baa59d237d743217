package com.meldevik.gui;

import org.w3c.dom.Element;

/**
 * A window panel that writes its own settings into the layout element its pair creates.
 */
public interface ISaveLayout {

    /**
     * Write this window's settings as attributes and children of description.
     */
    void SaveLayout(Element description);

    /**
     * The kind of window, for example "ALERTS".
     */
    String WindowType();
}
