package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the strategy tree: folders as folders, each strategy with a mark for its direction ("+"
 * bullish in green, "-" bearish in red, "*" neutral in grey, "!" one the user must modify in
 * orange). The strategy now loaded in the dialog is drawn in bold: the one last double-clicked, or
 * else the current settings of the most recently loaded ConfigWindowManager of this type.
 */
public class StrategyTreeRenderer extends DefaultTreeCellRenderer {

	private final ConfigWindowManager.ConfigurationType configurationType;
	private Object doubleClickedElement;

	public StrategyTreeRenderer(ConfigWindowManager.ConfigurationType configurationType) {
		this.configurationType = configurationType;
	}

	/**
	 * The tree element holding the current settings, or null when the recent manager has none.
	 */
	public ConfigWindowManager.StrategyElement getCurrentSettingsElement() {
		ConfigWindowManager manager = configurationType == ConfigWindowManager.ConfigurationType.ALERTS
				? ConfigWindowManager.getRecentAlertConfig() : ConfigWindowManager.getRecentTopListConfig();
		if (null == manager || null == manager.getCurrentSettings()) {
			return null;
		}
		return find(manager.getStrategyTree(), manager.getCurrentSettings());
	}

	private static ConfigWindowManager.StrategyElement find(ConfigWindowManager.StrategyElement element,
			ConfigWindowManager.PrepairedStrategy strategy) {
		if (element.getPrepairedStrategy() == strategy) {
			return element;
		}
		for (ConfigWindowManager.StrategyElement child : element.getChildren()) {
			ConfigWindowManager.StrategyElement found = find(child, strategy);
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Marks the element now loaded in the dialog.
	 */
	public void setDoubleClickedElement(Object element) {
		doubleClickedElement = element;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof ConfigWindowManager.StrategyElement) {
			ConfigWindowManager.StrategyElement element = (ConfigWindowManager.StrategyElement) value;
			setText(element.getName());
			setToolTipText(element.getDescription().isEmpty() ? null : element.getDescription());
			if (!element.isFolder()) {
				setIcon(new DirectionIcon(element.getIcon()));
			}
			Object loaded = null == doubleClickedElement ? getCurrentSettingsElement() : doubleClickedElement;
			setFont(tree.getFont().deriveFont(element == loaded ? Font.BOLD : Font.PLAIN));
		}
		return this;
	}

	/**
	 * A small round mark coloured by the strategy's direction.
	 */
	private static class DirectionIcon implements Icon {
		private final Color color;

		DirectionIcon(String icon) {
			if ("+".equals(icon)) {
				color = new Color(0, 160, 0);
			} else if ("-".equals(icon)) {
				color = new Color(200, 0, 0);
			} else if ("!".equals(icon)) {
				color = new Color(230, 140, 0);
			} else {
				color = Color.GRAY;
			}
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillOval(x + 2, y + 2, 10, 10);
		}

		public int getIconWidth() {
			return 14;
		}

		public int getIconHeight() {
			return 14;
		}
	}
}
