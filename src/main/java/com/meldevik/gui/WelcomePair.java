/*
 * Builds the welcome screen window as a header and a panel that both receive this pair, with the
 * panel supplying the title, popup menu and saved state. Instances are made only through the
 * factory that registerFactory creates, which also becomes the default factory. Saving writes just
 * the base window entry, and loading hands the layout element to the panel.
 */
package com.meldevik.gui;

import com.meldevik.gui.windowmaster.Factory;
import com.meldevik.gui.windowmaster.InternalPanelPair;
import com.meldevik.gui.windowmaster.WindowMaster;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

/**
 * Class that organizes the components in the Welcome screen.
 */
public class WelcomePair implements InternalPanelPair {
	private final WelcomePanel welcomePanel;
	private final WelcomeHeader welcomeHeader;
	private final WindowMaster windowMaster;
        
	public WindowMaster getWindowMaster() {
		return windowMaster;
	}
	/**
	 * Internal name used by the factory to match saved layouts to this class.
	 */
	static final String FORM_TYPE = "WELCOME_SCREEN";

	/**
	 * Create an instance of this class.
	 * 
	 * @param windowMaster
	 *          The window master that manages this component.
	 */
	private WelcomePair(final WindowMaster windowMaster) {
		this.windowMaster = windowMaster;
		// The panel is created before the header, and both receive this pair.
		welcomePanel = new WelcomePanel(Environment.getInstance().getConnectionMaster(), this);
		welcomeHeader = new WelcomeHeader(this);
	}

	/**
	 * Register this class so that we can load it from a layout spec and create
	 * it on demand.
	 */
	public static void registerFactory() {
		final Factory factory = new Factory() {

			@Override
			public String getUserFriendlyName() {
				return "Welcome";
			}

			@Override
			public String getInternalName() {
				return FORM_TYPE;
			}

			@Override
			public InternalPanelPair create(final WindowMaster windowMaster) {
				return new WelcomePair(windowMaster);
			}

			@Override
			public InternalPanelPair create(final WindowMaster windowMaster, final Element windowLayout) {
				final WelcomePair welcomePair = new WelcomePair(windowMaster);
				// The pair is fully built before its saved state is applied to the panel.
				welcomePair.loadFromLayout(windowLayout);
				return welcomePair;
			}
		};
		// The factory is registered and then made the default, so it must be created before
		// setDefault is called.
		factory.add();
		Factory.setDefault(factory);
	}

	@Override
	public JPanel getTopSmall() {
		return welcomeHeader;
	}

	@Override
	public JPanel getClient() {
		return welcomePanel;
	}

	@Override
	public String getWindowName() {
		// The window title comes from the panel, so it follows whatever the panel reports.
		return welcomePanel.getTheTitle();
	}

	@Override
	public JPopupMenu getPopup() {
		return welcomePanel.getPopup();
	}

	@Override
	public void dispose() {
		// Only the panel is disposed; the header is left as is.
		welcomePanel.dispose();
	}

	@Override
	public void addToLayout(final Element parent) {
		// Only the base window entry is written; the element returned by SaveBase is not used for
		// anything else.
		WindowMaster.SaveBase(parent, this);

	}

	@Override
	public void loadFromLayout(final Element description) {
		// Restores the panel from the same kind of element that addToLayout writes through
		// SaveBase.
		welcomePanel.loadFromLayout(description);

	}

	@Override
	public String getFormType() {
		return FORM_TYPE;
	}
        
        @Override
        public String getWindowIconName() {
            
            return "WELCOME";
        }
}
