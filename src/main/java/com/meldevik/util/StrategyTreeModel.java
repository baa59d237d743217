package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel over the strategy tree itself: every node is a ConfigWindowManager.StrategyElement,
 * folders included, and a strategy is a leaf. The children lists are read live.
 */
public class StrategyTreeModel implements TreeModel {

	private final ConfigWindowManager.StrategyElement root;
	private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	public StrategyTreeModel(ConfigWindowManager.StrategyElement root) {
		this.root = root;
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return ((ConfigWindowManager.StrategyElement) parent).getChildren().get(index);
	}

	public int getChildCount(Object parent) {
		return ((ConfigWindowManager.StrategyElement) parent).getChildren().size();
	}

	public boolean isLeaf(Object node) {
		return !((ConfigWindowManager.StrategyElement) node).isFolder();
	}

	/**
	 * The tree cannot be edited.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (null == parent || null == child) {
			return -1;
		}
		return ((ConfigWindowManager.StrategyElement) parent).getChildren().indexOf(child);
	}

	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}
}
