package com.meldevik.gui.oddsmaker;

/**
 * One entry of a column chooser combo box. It shows, and is read back as, its column header.
 */
public class ChooserItem {

    private final String key;
    private final String header;
    private final String description;

    public ChooserItem(String key, String header, String description) {
        this.key = key;
        this.header = header;
        this.description = description;
    }

    @Override
    public String toString() {
        return header;
    }
}
