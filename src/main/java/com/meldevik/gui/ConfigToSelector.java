package com.meldevik.gui;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

/**
 * Builds the popup menu of a Selector from the recent alert or top list configuration, and
 * rebuilds it when the popup opens if the cached configuration object has been replaced since the
 * last build.
 */
public class ConfigToSelector {
	/**
	 * The usual logger.
	 */
	private static final Logger logger = Logger.getLogger(ConfigToSelector.class.getName());
	final Selector selector;
	final ConfigWindowManager.ConfigurationType type;
	final LoadFromCollaborateString main;
	final String formType;
	private String currentFolderName = "";
	private ConfigWindowManager lastConfig;
	private boolean showSettingsIsInProgress;
	private JMenuItem showSettingsMenuItem;
	/**
	 * A place to find a reference for the current status of a window.
	 * Can be null if that information is not needed.
	 */
	AlertPair alertPair;
	TopListPair topListPair;

	/**
	 * This interface allows me to define a number of different callbacks
	 * from which I can load a collaborate string and process it.
	 */
	public interface LoadFromCollaborateString{
		void loadFromCollaborateString(String collaborateString);
	}

	public ConfigToSelector(Selector selector, ConfigWindowManager.ConfigurationType type, 
		LoadFromCollaborateString main, String formType) {
		// Each constructor only checks type here; getCachedSettings throws for any type other than
		// ALERTS or TOP_LIST.
		if (null == type)
			throw new IllegalArgumentException("type should not be null.");
		this.selector = selector;
		this.type = type;
		this.main = main;
		this.formType = formType;
		
		loadSelector();
		
		selector.getPopupMenu().addPopupMenuListener(new PopupMenuListener(){
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				checkIfSelectorIsCurrent(); // If there was a configuration window, it might have completed.
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	public ConfigToSelector(Selector selector, ConfigWindowManager.ConfigurationType type, 
		LoadFromCollaborateString main, String formType, AlertPair alertPair) {
		if (null == type)
			throw new IllegalArgumentException("type should not be null.");
		this.selector = selector;
		this.type = type;
		this.main = main;
		this.formType = formType;
		this.alertPair = alertPair;
		
		loadSelector();
		
		selector.getPopupMenu().addPopupMenuListener(new PopupMenuListener(){
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				checkIfSelectorIsCurrent(); // If there was a configuration window, it might have completed.
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	public ConfigToSelector(Selector selector, ConfigWindowManager.ConfigurationType type, 
		LoadFromCollaborateString main, String formType, TopListPair topListPair) {
		if (null == type)
			throw new IllegalArgumentException("type should not be null.");
		this.selector = selector;
		this.type = type;
		this.main = main;
		this.formType = formType;
		this.topListPair = topListPair;
		
		loadSelector();
		
		selector.getPopupMenu().addPopupMenuListener(new PopupMenuListener(){
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				checkIfSelectorIsCurrent(); // If there was a configuration window, it might have completed.
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * Get our information from the cache.
	 * @return
	 */
	ConfigWindowManager getCachedSettings() {
		switch (type) {
		case ALERTS:
			return ConfigWindowManager.getRecentAlertConfig();
		case TOP_LIST:
			return ConfigWindowManager.getRecentTopListConfig();
		default: // I hope this never happens.
			throw new RuntimeException("Impossible.");
		}
	}

	/**
	 * Reload the selector if the cached settings have changed since
	 * the selector was last built.
	 */
	private void checkIfSelectorIsCurrent() {
		// This compares references, so a rebuild happens only when the cache holds a different
		// object, not when the same object changed in place.
		if (lastConfig != getCachedSettings())
			loadSelector();
	}

	/**
	 * load or reload the selector
	 */
	private void loadSelector() {
		// Clearing first lets this run any number of times; every call rebuilds the whole menu,
		// including the fixed items at the bottom.
		selector.getPopupMenu().removeAll();
		// Remembered so checkIfSelectorIsCurrent can tell when the cache has been replaced.
		lastConfig = getCachedSettings();
		boolean addedSomething = false;
		if (null != lastConfig) {
			ConfigWindowManager.StrategyElement strategyTree;
			if (type == ConfigWindowManager.ConfigurationType.ALERTS) {
				// This call initiates a load of any strategies we might need.
				lastConfig.loadFromServer(
						Environment.getInstance().getConnectionMaster(), 
						type, 
						new ConfigWindowManager.IConfigWindowManagerCallback() {
							public void onLoaded(ConfigWindowManager configurationWindowManager) {
							}
						}, 
						null);
				strategyTree = lastConfig.getStrategyTree();
			} else
				strategyTree = lastConfig.getStrategyTree();
			// If the top level is not a folder, only the fixed items appear.
			if (!strategyTree.isFolder())
				logger.warn("Extected the top level of the strategy tree to be a folder.");
			else {
				for(JMenuItem menuItem : getMenuItems(strategyTree)) {
					addedSomething = true;
					selector.getPopupMenu().add(menuItem);
				}
			}
		}
		showSettingsMenuItem = new JMenuItem();
		showSettingsMenuItem.setText(addedSomething ? "Refresh Recent Settings" : "Load Settings");
		// While a load started from this item is running, a rebuilt menu shows the item disabled
		// with no listener. The load callback clears the flag, and a later rebuild enables the
		// item again.
		if (showSettingsIsInProgress)
			showSettingsMenuItem.setEnabled(false);
		else
			showSettingsMenuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showSettingsIsInProgress = true;
					if (null != showSettingsMenuItem)
						showSettingsMenuItem.setEnabled(false);
					ConfigWindowManager configWindowManager = new ConfigWindowManager();
					configWindowManager.loadFromServer(
							Environment.getInstance().getConnectionMaster(), 
							type, 
							new ConfigWindowManager.IConfigWindowManagerCallback() {
								public void onLoaded(ConfigWindowManager configurationWindowManager) {
									showSettingsIsInProgress = false;
								}
							}, 
							null);
				}
			});
		selector.getPopupMenu().add(showSettingsMenuItem);
		selector.getPopupMenu().addSeparator();
		{
			JMenuItem configure = new JMenuItem("Configure...");
			configure.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Needs alertPair for ALERTS and topListPair for TOP_LIST, and only the
					// matching constructor sets them. The same holds for the wizard item below.
					switch (type) {
					case ALERTS:
						alertPair.openConfigWindow();
						break;
					case TOP_LIST:
						topListPair.openConfigWindow();
						break;
					}
			}});
			selector.getPopupMenu().add(configure);
		}
		
		{
			JMenuItem wizard = new JMenuItem("Open Wizard..."); 
			wizard.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					switch (type) {
					case ALERTS:
						WindowMaster window = alertPair.getWindowMaster();
						AlertWizardPair aWizard = 
							new AlertWizardPair(window, 
									alertPair.getCurrentConfig());
						aWizard.setShowWizardChkBox(WelcomePanel.showConfigOnNewWindow);
						aWizard.setWizardFromDropDown(true);
						window.loadPanelPair(aWizard);
						break;
					case TOP_LIST:
						WindowMaster w = topListPair.getWindowMaster();
						TopListWizardPair tListWizard = new TopListWizardPair(w, 
								topListPair.getCurrentConfig());
						tListWizard.setShowWizardChkBox(WelcomePanel.showConfigOnNewWindow);
						tListWizard.setWizardFromDropDown(true);
						w.loadPanelPair(tListWizard);
						break;
					}
			}});
			selector.getPopupMenu().add(wizard);
		}
	}

	/**
	 * Get the menu items the should be added to the 
	 * individual folder JMenu almost exactly as
	 * they are defined in the StrategyElement
	 * structure.  However, I'll do some filtering.
	 * (I.e. the current strategy doesn't need to 
	 * be listed, since the user is already running
	 * that strategy.) 
	 * @param folder
	 * @return
	 */
	private List<JMenuItem> getMenuItems(ConfigWindowManager.StrategyElement folder) {
		// Names are used unless two or more items all share one name. Then descriptions are tried,
		// and kept only if they differ. Example: names "A","A" with descriptions "x","y" show
		// "x","y".
		List<JMenuItem> byName = getMenuItems(folder, false);
		if (!itemsAreIdentical(byName))
			return byName;
		List<JMenuItem> byDescription = getMenuItems(folder, true);
		if (itemsAreIdentical(byDescription))
			return byName;
		return byDescription;
	}

	/**
	 * Are all of the inputs have the same text?
	 * @param inputs
	 * @return
	 */
	private boolean itemsAreIdentical(List<JMenuItem> inputs) {
		// With zero or one item the list never counts as identical, so its names are kept.
		if (inputs.size() <= 1)
			return false;
		String text = null;
		for (JMenuItem input : inputs) {
			if (null == text)
				text = input.getText();
			else if (!text.equals(input.getText()))
				return false;
		}
		return true;
	}

	/**
	 * Get the menu items the should be added to the 
	 * individual folder JMenu almost exactly as
	 * they are defined in the StrategyElement
	 * structure.  However, I'll do some filtering.
	 * (I.e. the current strategy doesn't need to 
	 * be listed, since the user is already running
	 * that strategy.) 
	 * @param folder
	 * @param useDescription
	 * @return
	 */
	private List<JMenuItem> getMenuItems(ConfigWindowManager.StrategyElement folder, boolean useDescription) {
		List<JMenuItem> result = new ArrayList<JMenuItem>();
		for(ConfigWindowManager.StrategyElement element : folder.getChildren()) {
			ConfigWindowManager.PrepairedStrategy strategy = element.getPrepairedStrategy();
			// This is a reference comparison that skips the strategy already running.
			if (null != strategy && strategy == lastConfig.getCurrentSettings())
				continue;
			if (null != strategy && element.getPrepairedStrategy().getUserMustModify())
				continue;		
			result.add(getMenuItem(element, useDescription));
		}
		return result;
	}

	/**
	 * Get the menu item the should be added to the 
	 * individual folder JMenu almost exactly as
	 * it is defined in the StrategyElement
	 * structure.  However, I'll do some filtering.
	 * (I.e. the current strategy doesn't need to 
	 * be listed, since the user is already running
	 * that strategy.) 
	 * @param element
	 * @param useDescription
	 * @return
	 */
	private JMenuItem getMenuItem(ConfigWindowManager.StrategyElement element, boolean useDescription) {
		JMenuItem result;
		if (element.isFolder()) {
			result = new JMenu();
			result.setText(element.getName());
			// Set on entering a folder and restored on return, so items after a nested folder
			// are compared against their own folder's name.
			String enclosingFolderName = currentFolderName;
			currentFolderName = element.getName();
			// The one-argument overload lets each subfolder choose between names and descriptions
			// on its own.
			for (JMenuItem menuItem : getMenuItems(element))
				result.add(menuItem);
			currentFolderName = enclosingFolderName;
		}
		else {			
			result = new JMenuItem();
			final ConfigWindowManager.PrepairedStrategy strategy = element.getPrepairedStrategy();
			String name = strategy.getName();
			// An item with an age whose name appears inside the enclosing folder's name shows its
			// elapsed time instead. The empty name is excluded because every string contains "".
			if(null != strategy.getAge() && 
					!name.equals("") && 
					currentFolderName.contains(name)){
				int ageInSeconds = strategy.getAge();

				String retVal = getReadableElapsedTime(ageInSeconds);

				result.setText(retVal);
			} 
			else {
				if(useDescription && null != strategy.getDescription())
					result.setText(strategy.getDescription());
				else
					result.setText(element.getName());
			}
			result.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					main.loadFromCollaborateString(
							strategy.getOriginalConfigString());

					selector.setSelectedMenuItem(strategy.getName());

					// ALERTS has no break, so it continues into TOP_LIST. Each pair is cleared
					// only when it is non-null.
					switch (type) {
					case ALERTS:
						if(alertPair != null){
							alertPair.clearHistoryAfterStrategyComboSelectionChange();
						}
					case TOP_LIST:
						if(topListPair != null){
							topListPair.clearHistoryAfterStrategyComboSelectionChange();
						}
						break;
					}
				}
			});
		}
		return result;
	}

	/**
	 * The age is returned in seconds.  Let's convert that to a more readable
	 * format for display in the recentSettings menu.
	 * @param secondsAgo
	 * @return
	 */
	private String getReadableElapsedTime(int secondsAgo) {
		// Each unit is rounded to nearest by adding half a unit. Examples: 1 gives "within the
		// last second", 99 gives "99 seconds", 100 gives 130/60=2 minutes, 5970 gives 7770/3600=2
		// hours, and 131400 gives 174600/86400=2 days.
		String retVal = "You started this window ";
			if(secondsAgo < 2){
				retVal += "within the last second.";
			} else {
				if(secondsAgo < 100){
					retVal += secondsAgo + " seconds ago.";
				} else {
					int minutes = (secondsAgo + 30) / 60;
					if(minutes < 100){
						retVal += minutes + " minutes ago.";
					} else {
						int hours = (secondsAgo + 1800) / 3600 ;
						if(hours <= 36){
							retVal += hours + " hours ago.";
						} else {
							int days = (secondsAgo + 43200) / 86400;
							retVal += days + " days ago.";
						}
					}
				}
			}
			
		return retVal;
	}
}
