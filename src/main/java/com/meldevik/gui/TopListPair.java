package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.Selector;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

/**
 * This class is a convenience for creating a matching {@link TopListHeader
 * TopListHeader} and {@link TopListPanel TopListPanel} which can share
 * communication.
 */
public class TopListPair implements InternalPanelPair {

	private final TopListPanel topListPanel;
	private final TopListHeader topListHeader;
	private final WindowMaster windowMaster;

	WindowMaster getWindowMaster() {
		return windowMaster;
	}
	private static final String CONFIG = "CONFIG";
	/**
	 * Used when a window is opened fresh. Windows rebuilt from a layout start from an empty config
	 * instead.
	 */
	private static final String DEFAULT_CONFIG = "form=1&show0=Price&show1=FCD&show2=TV&show3=RV&show4=RD"
			+ "&MinPrice=1&MinRV=0.5&MinVol5D=150000&MaxPrice=500&sort=MaxRV&X_NYSE=on"
			+ "&X_ARCA=on&X_AMEX=on&XN=on&WN=Relative+Volume+Leaders";
	/**
	 * The same string serves as the factory's internal name and as getFormType, so the two always
	 * match.
	 */
	static final String FORM_TYPE = "TOP_LIST_WINDOW";

	/**
	 * Initialize a new instance of this class.
	 * @param windowMaster Link to this pair's window master.
	 * @param initialConfig The configuration is a URL parameter like string
	 * which contains all we need to know about how the {@link TopListPanel
	 * TopListPanel} instance should behave and how it should appear. For
	 * example: <em>form=1&amp;show0=Price&amp;show1=FCD&amp;show2=TV
	 * &amp;show3=RV&amp;show4=RD&amp;MinPrice=1&amp;MinRV=0.5&amp;
	 * MinVol5D=150000&amp;MaxPrice=500&amp;sort=MaxRV&amp;X_NYSE=on
	 * &amp;X_ARCA=on&amp;X_AMEX=on&amp;XN=on&amp;WN=Relative+Volume+Leaders
	 * </em>
	 */
	public TopListPair(final WindowMaster windowMaster, final String initialConfig) {
		this.windowMaster = windowMaster;

		// The panel must exist before the header, because the header's constructor calls addFooter
		// and getHistoryCombo, which reach it. The panel receives this pair while topListHeader is
		// still null.
		topListPanel = new TopListPanel(Environment.getInstance().getConnectionMaster(),
                        initialConfig, this);

		topListHeader = new TopListHeader(this);

	}

	public void addFooter(Selector selector) {
		topListPanel.addComponent(selector);
	}

	public JComboBox getHistoryCombo() {
		return topListPanel.getHistoryCombobox();
	}

	/**
	 * Register a factory object that can be used to generate instances of this
	 * class on request. This should be called once during initialization of the
	 * application.
	 */
	public static void registerFactory() {
		// Registered through add() but, unlike the welcome screen, not set as the default factory.
		new Factory() {

			@Override
			public String getUserFriendlyName() {
				return "Top List";
			}

			@Override
			public String getInternalName() {
				return FORM_TYPE;
			}

			@Override
			public InternalPanelPair create(final WindowMaster windowMaster) {
				return new TopListPair(windowMaster, DEFAULT_CONFIG);
			}

			@Override
			public InternalPanelPair create(final WindowMaster windowMaster, final Element windowLayout) {

				// Starts empty. The saved configuration is applied afterwards by restore.
				final TopListPair topListPair = new TopListPair(windowMaster, "");
				topListPair.loadFromLayout(windowLayout);
				return topListPair;
			}
		}.add();
	}

	@Override
	public JPanel getTopSmall() {
		return topListHeader;
	}

	@Override
	public JPanel getClient() {
		return topListPanel;
	}

	@Override
	public String getWindowName() {
		return topListPanel.getWindowName();
	}

	@Override
	public void dispose() {
		topListPanel.dispose();
		topListHeader.dispose();
	}

	@Override
	public void addToLayout(final Element parent) {
		// SaveBase writes the common window entry and returns it, so the panel nests its own
		// settings inside.
		final Element window = WindowMaster.SaveBase(parent, this);
		topListPanel.SaveLayout(window);
	}

	@Override
	public void loadFromLayout(final Element description) {
		topListPanel.restore(description);

	}

	@Override
	public String getFormType() {
		return FORM_TYPE;
	}

	@Override
	public JPopupMenu getPopup() {
		return topListPanel.getPopup();
	}

	void loadFromCollaborateString(String config) {
		this.topListPanel.setConfiguration(config);
	}

	public String getWindowIconName() {

		return "TOP_LIST";
	}

	public void openConfigWindow() {
		this.topListPanel.openConfigWindow();
	}

	public String getCurrentConfig() {
		return topListPanel.getConfig();
	}

	
	/**
	 * Lets the strategy selector reset the panel's history combo and context when a different
	 * strategy is picked.
	 */
	public void clearHistoryAfterStrategyComboSelectionChange(){
			topListPanel.resetComboAndContextFromOutside();
	}
}
