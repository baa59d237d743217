/*
 * Renders list entries by looking up each value's string in two maps. The display-only description
 * map is checked first, then the filter map, whose entries show the filter's cached icon and an
 * HTML-wrapped "description (units)" label. Any other value shows as its plain string with no
 * border. Selection changes only the background.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ImageCacheManager;

import java.awt.Component;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.border.Border;

public class ColumnConfigurationRenderer extends DefaultListCellRenderer {

  private final ImageCacheManager imageCacheManager;
  /**
   * Left null by the two-argument constructor, so that renderer skips the description branch.
   */
  private Map<String, String> displayOnlyFields;
  private final Map<String, ConfigWindowManager.Filter> masterFilter;
  private int PANEL_WIDTH = 165;
  private int LABEL_WRAP_WIDTH = 10;

  public ColumnConfigurationRenderer(final ImageCacheManager imageCacheManager,
      final Map<String, ConfigWindowManager.Filter> masterFilter) {
    this.imageCacheManager = imageCacheManager;
    this.masterFilter = masterFilter;
    // The three-argument constructor keeps the defaults 165 and 10, so it wraps filter text at 155
    // pixels instead of 600.
    this.PANEL_WIDTH = 600;
    this.LABEL_WRAP_WIDTH = 0;
  }

  public ColumnConfigurationRenderer(final ImageCacheManager imageCacheManager,
      final Map<String, String> displayOnlyFields,
      final Map<String, ConfigWindowManager.Filter> masterFilter) {
    this.imageCacheManager = imageCacheManager;
    this.displayOnlyFields = displayOnlyFields;
    this.masterFilter = masterFilter;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
    // Stays null in the plain-text branch, which clears any border left on this reused component
    // by the previous cell.
    Border border = null;
    if (displayOnlyFields != null
        && this.displayOnlyFields.containsKey(value.toString())) {
      final String description = this.displayOnlyFields.get(value.toString());
      border = BorderFactory.createEmptyBorder(1, 5, 1, 0);
      this.setIcon(null);
      this.setText(description);
    } else if (masterFilter != null
        && this.masterFilter.containsKey(value.toString())) {
      final ConfigWindowManager.Filter f = this.masterFilter.get(value.toString());
      ImageIcon image = imageCacheManager.getFilter(f.getMinCode());
      border = BorderFactory.createEmptyBorder(3, 5, 3, 0);
      // The div WIDTH is PANEL_WIDTH minus LABEL_WRAP_WIDTH, for example 600 - 0 = 600 or 165 - 10
      // = 155 pixels, so a long description wraps inside the list instead of widening it.
      String text = "";

      // Wrap the description to the panel width using HTML.
      text = String.format("<html><div WIDTH=%d>%s</div></html>", PANEL_WIDTH
          - LABEL_WRAP_WIDTH, f.getDescription() + " (" + f.getUnits() + ")");
      this.setIcon(image);
      this.setText(text);
    } else {
      this.setIcon(null);
      this.setText(value.toString());
    }
    this.setBorder(border);
    if (isSelected) {
      setBackground(list.getSelectionBackground());
    } else {
      setBackground(list.getBackground());
    }
    return this;
  }
}
