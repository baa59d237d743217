/*
 * Shows the rows of a live top list in a RowDataTable and wraps them in a popup menu for
 * reconfiguring, freezing, header style, per-column graphics, colors and saving. setConfiguration
 * stops any current source and fetches a new one by config string from the connection master's
 * top-list manager. It registers this panel as the source's callbacks before starting it, so
 * onTopListStatus rebuilds columns when they change and onTopListData replaces all rows. Column
 * rebuilds run through installNewColumns and refreshColumns, which apply state captured earlier by
 * columnListState.loadFrom. The changingStrategy flag forces a rebuild after a user-applied
 * configuration even when the columns compare equal.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ITopList;
import com.meldevik.data.RowData;
import com.meldevik.util.ColumnListState;
import com.meldevik.util.Depressible;
import com.meldevik.util.GradientColorChooser;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.IconHeader;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public final class TopListPanel extends JPanel implements ITopList.Callbacks, ActionListener, RowDataTable.Customizer
{

	private static final Logger logger = Logger.getLogger(RowDataTable.class.getName());
	/**
	 * Current data source; null after clearConfiguration, and briefly null during unfreeze before
	 * setConfiguration replaces it.
	 */
	private ITopList topListData = null;
	ConnectionMaster connectionMaster;
	String config = "";

	RowDataTableModel topListTableModel = new RowDataTableModel();
	GradientColorChooser gradientColorChooser;

	private JFrame parentFrame = null;
	/**
	 * Column list last installed; stays null until the first status callback, and is compared with
	 * each new list through ColumnInfo.equal to decide whether to rebuild.
	 */
	private List<ColumnInfo> columns = null;
	/**
	 * Holds each column's own text-header flag, recorded the first time text headers are forced
	 * on, so turning them off can restore it; columns never recorded keep their current flag.
	 */
	private final HashMap<ColumnInfo, Boolean> originallyIcon = new HashMap<>();
	private boolean isFrozen = false;
	private boolean textHeaders = true;
	/**
	 * Set just before setConfiguration when the Configuration dialog closes with OK, so the next
	 * status callback rebuilds columns even if they are equal; installNewColumns clears it.
	 */
	private boolean changingStrategy = false;
	/**
	 * Panel foreground captured at construction, put back on the table header when unfreezing.
	 */
	private Color lafForeGroundColor = null;

	private Color textFrozenColor = new Color(30, 142, 255);

	private JPopupMenu popupMenu = new JPopupMenu();
	private JMenuItem configureToolStripMenuItem = null;
	private JMenuItem collaborateToolStripMenuItem = null;
	private JMenuItem selectColorsToolStripMenuItem = null;
	private JCheckBoxMenuItem textHeadersToolStripMenuItem = null;
	private JCheckBoxMenuItem graphicalIndicatorToolStripMenuItem = null;
	private JCheckBoxMenuItem freezeToolStripMenuItem = null;
	private JMenu saveMenu = null;
	private JMenuItem saveAsToolStripMenuItem = null;
	private JMenuItem saveToCloudToolStripMenuItem = null;
	private JMenuItem saveContentsToolStripMenuItem = null;
	private JMenuItem saveAsDefaultToolStripMenuItem = null;
	private JMenuItem settingsToolStripMenuItem = null;
	/**
	 * Holds the prefer-text value from the last Graphical Indicator toggle; refreshColumns applies
	 * it to every column it adds.
	 */
	private boolean isGraphicalMode;

	private final ColumnListState columnListState = new ColumnListState();

	JPopupMenu getPopup()
	{
		return popupMenu;
	}

	private final TopListPair topListPair;

	private JScrollPane scrollPane;
	private RowDataTable topListWindow;

	public TopListPanel(ConnectionMaster connectionMaster, String config
			, TopListPair topListPair)
	{
		this.topListPair = topListPair;
		initComponents();
		// The panel has no parent yet at this point, so this normally yields null; addNotify sets
		// the real frame once the panel is added.
		parentFrame = (JFrame) SwingUtilities.getRoot(this);

		this.config = config;
		this.connectionMaster = connectionMaster;
		lafForeGroundColor = getForeground();

		topListWindow.setFillsViewportHeight(true);
		// Passing this as the customizer routes cell rendering through prepareRenderer, which
		// applies the gradient colors.
		topListWindow.setTableModel(topListTableModel, this);
		topListWindow.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click sends the selected row's "symbol" value to the window master's
				// symbol-linking listeners; nothing is sent when the row has no symbol, getRow
				// returns null, or there is no pair.
				if (e.getClickCount() == 2)
				{
					int row = topListWindow.getSelectedRow();
					RowData rowData = topListTableModel.getRow(row);
					String symbol = null == rowData ? null : rowData.getAsString("symbol", null);

					if (null != topListPair && symbol != null)
						topListPair.getWindowMaster().fireSymbolLinkingListener(symbol);
				}

			}

			public void mousePressed(MouseEvent e)
			{
			}

			public void mouseReleased(MouseEvent e)
			{
			}

			public void mouseEntered(MouseEvent e)
			{
			}

			public void mouseExited(MouseEvent e)
			{
			}
		});
		popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				String symbol = null;
				// The menu can also open from the scroll pane, where there is no cell under the
				// pointer, so the Graphical Indicator item is turned off there.
				if (popupMenu.getInvoker() instanceof JTable)
				{
					JTable invoker2 = (JTable) popupMenu.getInvoker();
					// The table stores the point where the popup was triggered under this client
					// property; it selects both the row's symbol and the column that decides the
					// Graphical Indicator state.
					Point p = (Point) invoker2.getClientProperty("popupTriggerLocation");
					symbol = processGraphicMenuItem(p);

				} else
				{
					graphicalIndicatorToolStripMenuItem.setEnabled(false);
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				}
				// Passes the menu and the symbol under the pointer, or null, to the window
				// master's popup listeners.
				if (null != topListPair)
				topListPair.getWindowMaster().firePopupListener(popupMenu, symbol);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
		gradientColorChooser = new GradientColorChooser();
		// Colors are loaded before setConfiguration starts the source, so rendering has them from
		// the first rows.
		gradientColorChooser.loadColors();
		addPopupMenuItems();
		// Runs last because it needs the table, the popup and the callbacks already set up.
		setConfiguration(config);
	}

	/**
	 * The dialogs' owner is the frame that holds this panel, known once the panel is added.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		Component root = SwingUtilities.getRoot(this);
		parentFrame = (root instanceof JFrame) ? (JFrame) root : null;
	}

	private void setTextFrozenColor(Color color)
	{
		textFrozenColor = color;
	}

	private Color getTextFrozenColor()
	{
		return textFrozenColor;
	}

	void dispose()
	{
		clearConfiguration();
	}

	private void clearConfiguration()
	{
		// Stopping before dropping the reference ends the old source before any replacement
		// starts.
		if (null != topListData)
		{
			topListData.stop();
			topListData = null;
		}
	}

	public void setConfiguration(String config)
	{
		// The old source is stopped first and callbacks are set before start, so the new source
		// reports to this panel from its first event; old rows are cleared here rather than
		// waiting for data.
		clearConfiguration();
		this.config = config;
		topListData = connectionMaster.getTopListManager().getTopList(config);
		topListData.setCallbacks(this);
		topListWindow.removeAllRows();
		topListData.start();
	}

	String getConfig()
	{
		return config;
	}

	private void addPopupMenuItems()
	{
		configureToolStripMenuItem = new JMenuItem("Configuration...");
		configureToolStripMenuItem.addActionListener(this);
		popupMenu.add(configureToolStripMenuItem);
		collaborateToolStripMenuItem = new JMenuItem("Collaborate...");
		collaborateToolStripMenuItem.addActionListener(this);
		popupMenu.add(collaborateToolStripMenuItem);
		settingsToolStripMenuItem = new JMenuItem("Settings...");
		settingsToolStripMenuItem.addActionListener(this);
		popupMenu.add(settingsToolStripMenuItem);
		popupMenu.addSeparator();
		selectColorsToolStripMenuItem = new JMenuItem("Select Colors...");
		selectColorsToolStripMenuItem.addActionListener(this);
		popupMenu.add(selectColorsToolStripMenuItem);
		textHeadersToolStripMenuItem = new JCheckBoxMenuItem("Text Headers");
		textHeadersToolStripMenuItem.setSelected(textHeaders);
		textHeadersToolStripMenuItem.addActionListener(this);
		popupMenu.add(textHeadersToolStripMenuItem);
		graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");
		graphicalIndicatorToolStripMenuItem.addActionListener(this);
		popupMenu.add(graphicalIndicatorToolStripMenuItem);
		freezeToolStripMenuItem = new JCheckBoxMenuItem("Freeze", false);
		freezeToolStripMenuItem.addActionListener(this);
		popupMenu.add(freezeToolStripMenuItem);
		popupMenu.addSeparator();
		saveMenu = new JMenu("Save...");
		saveAsToolStripMenuItem = new JMenuItem("Save As...");
		saveAsToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveAsToolStripMenuItem);
		saveToCloudToolStripMenuItem = new JMenuItem("Save To Cloud...");
		saveToCloudToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveToCloudToolStripMenuItem);
		saveContentsToolStripMenuItem = new JMenuItem("Save Contents...");
		saveContentsToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveContentsToolStripMenuItem);
		saveAsDefaultToolStripMenuItem = new JMenuItem("Save as Default");
		saveAsDefaultToolStripMenuItem.addActionListener(this);
		saveMenu.add(saveAsDefaultToolStripMenuItem);
		popupMenu.add(saveMenu);
		popupMenu.addSeparator();
		// Giving the menu to the scroll pane too lets a right-click on empty space below the last
		// row open it.
		topListWindow.setComponentPopupMenu(popupMenu);
		scrollPane.setComponentPopupMenu(popupMenu);
	}

	/**
	 * Returns the "symbol" of the row under p, or null when there is no row there. As a side
	 * effect it enables the Graphical Indicator item only for columns whose graphics is "%R" or
	 * "RBCone", checked when the column does not prefer text. When p lies outside any column, the
	 * item keeps its state from the previous popup.
	 */
	private String processGraphicMenuItem(Point p)
	{
		String symbol = "";
		int column = topListWindow.columnAtPoint(p);
		int row = topListWindow.rowAtPoint(p);
		RowData rowData = topListTableModel.getRow(row);
		if (null == rowData)
			symbol = null;
		else
			symbol = rowData.getAsString("symbol", null);
		if (column < 0)
			return symbol;
		TableColumn tableColumn = topListWindow.getColumnModel().getColumn(column);
		if (tableColumn instanceof RowDataTableColumn)
		{
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
			if (columnInfo.getGraphics().equals("%R") || columnInfo.getGraphics().equals("RBCone"))
			{
				graphicalIndicatorToolStripMenuItem.setEnabled(true);
				if (rowDataTableColumn.getPreferText())
					graphicalIndicatorToolStripMenuItem.setSelected(false);
				else
					graphicalIndicatorToolStripMenuItem.setSelected(true);
			} else
			{
				graphicalIndicatorToolStripMenuItem.setEnabled(false);
				graphicalIndicatorToolStripMenuItem.setSelected(false);
			}
		}
		return symbol;
	}

	private void initComponents()
	{
		scrollPane = new JScrollPane();
		topListWindow = new RowDataTable();

		setLayout(new BorderLayout());

		// Placeholder four-by-four model shown only until the constructor installs
		// topListTableModel through setTableModel.
		topListWindow.setModel(new DefaultTableModel(new Object[][]
		{
			{null, null, null, null},
			{null, null, null, null},
			{null, null, null, null},
			{null, null, null, null}
		}, new String[]
		{
			"Title 1", "Title 2", "Title 3", "Title 4"
		}));
		scrollPane.setViewportView(topListWindow);

		add(scrollPane, BorderLayout.CENTER);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Every item in the menu shares this listener; the branches below pick the action by
		// comparing the source with each stored item.
		if (e.getSource() instanceof JMenuItem)
		{
			JMenuItem menuItem = (JMenuItem) e.getSource();
			if (menuItem == configureToolStripMenuItem)
			{
				ConfigWindow c = new ConfigWindow(parentFrame, true, false, false
						, false, connectionMaster, ConfigWindowManager.ConfigurationType.TOP_LIST
						, config);
				final ConfigWindow configWindow = c;
				c.setLocationRelativeTo(this);
				// Column state is captured before the dialog opens, so the rebuild triggered by a
				// new configuration can reapply it.
				columnListState.loadFrom(topListWindow);
				configWindow.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						// Only OK applies the dialog's strategy; changingStrategy is set before
						// setConfiguration so the following status callback rebuilds the columns.
						if (configWindow.getDialogResultOK())
						{
							String newConfig = configWindow.getTopListStrategy().makeConfigString();
							changingStrategy = true;
							setConfiguration(newConfig);
						}
						configWindow.dispose();
					}
				});
				configWindow.setVisible(true);
				logger.warn("configureToolStripMenuItem selected");

			} else if (menuItem == collaborateToolStripMenuItem)
			{
				CollaborateForm collaborateForm = new CollaborateForm(parentFrame, true);
				collaborateForm.setConfig(config);
				collaborateForm.setLocationRelativeTo(this);
				collaborateForm.setVisible(true);
				int returnStatus = collaborateForm.getReturnStatus();
				// A return status of 1 applies the config string the collaborate form now holds.
				if (returnStatus == 1)
				{
					setConfiguration(collaborateForm.getConfig());
				}

			} else if (menuItem == settingsToolStripMenuItem)
			{
				WindowSettings settings = new WindowSettings(parentFrame, true, topListWindow
						, ConfigWindowManager.ConfigurationType.TOP_LIST);
				settings.setLocationRelativeTo(this);
				settings.setVisible(true);

			} else if (menuItem == freezeToolStripMenuItem)
			{
				if (freezeToolStripMenuItem.isSelected())
				{
					// Freezing captures column state, stops the source while keeping the rows
					// already shown, marks the column model frozen and rebuilds the columns.
					// Configure and Collaborate are disabled because both would call
					// setConfiguration and restart a source.
					columnListState.loadFrom(topListWindow);
					isFrozen = true;
					topListData.stop();
					TableModel t = topListWindow.getModel();
					RowDataTableModel model = (RowDataTableModel) t;
					model.getColumnModel().setIsFrozen(true);
					refreshColumns();
					topListWindow.getTableHeader().setForeground(textFrozenColor);
					configureToolStripMenuItem.setEnabled(false);
					collaborateToolStripMenuItem.setEnabled(false);

				} else
				{
					isFrozen = false;
					// The source was stopped when freezing, so it is dropped here and
					// clearConfiguration inside setConfiguration will not stop it again. Clearing
					// columns makes refreshColumns a no-op until the next status callback installs
					// a list.
					topListData = null;
					columns = null;
					columnListState.loadFrom(topListWindow);
					TableModel t = topListWindow.getModel();
					RowDataTableModel model = (RowDataTableModel) t;
					model.getColumnModel().setIsFrozen(false);
					setConfiguration(config);
					topListWindow.getTableHeader().setForeground(lafForeGroundColor);
					configureToolStripMenuItem.setEnabled(true);
					collaborateToolStripMenuItem.setEnabled(true);
				}

				logger.warn("freezeToolStripMenuItem selected");

			} else if (menuItem == textHeadersToolStripMenuItem)
			{
				// After the rebuild, fixCellHeaders sets every icon header back to unpressed.
				textHeaders = !textHeaders;
				textHeadersToolStripMenuItem.setSelected(textHeaders);
				refreshColumns();
				if (null != columns)
					fixCellHeaders();
			} else if (menuItem == graphicalIndicatorToolStripMenuItem)
			{
				popupMenu.getInvoker();
				// The item's check mark means "show graphics", so preferText is its inverse:
				// checking the box calls setPreferText(false).
				JTable invoker2 = (JTable) popupMenu.getInvoker();
				Point p = (Point) invoker2.getClientProperty("popupTriggerLocation");
				int column = topListWindow.columnAtPoint(p);
				if (column < 0)
					return;
				TableColumn tableColumn = topListWindow.getColumnModel().getColumn(column);
				RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
				rowDataTableColumn.setPreferText(graphicalIndicatorToolStripMenuItem.isSelected() == false);
				topListWindow.invalidate();
				topListWindow.repaint();
				// The new prefer-text value is kept so later column rebuilds apply it to all
				// columns.
				isGraphicalMode = rowDataTableColumn.getPreferText();

			} else if (menuItem == selectColorsToolStripMenuItem)
			{
				// The color chooser is offered only while a source exists, because it is given
				// that source's column list.
				if (null != topListData)
				{
					TopListColorChooser chooser = new TopListColorChooser(parentFrame, true
							, connectionMaster, config, topListTableModel);
					chooser.setLocationRelativeTo(this);
					chooser.gradientColorChooser = gradientColorChooser;
					chooser.columns = topListData.getTopListInfo().getColumns();
					chooser.setVisible(true);
				}
			}
		}
	}

	/**
	 * Colors come from the whole row, so every cell in a row gets the same pair. When GetColors
	 * returns null or throws EmptyException, the component keeps the colors the renderer gave it.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column)
	{
		RowData r = topListTableModel.getRow(row);
		try
		{
			GradientColorChooser.ColorPair colorPair = gradientColorChooser.GetColors(r);
			if (null != colorPair)
			{
				component.setBackground(colorPair.background);
				component.setForeground(colorPair.foreground);
			}
		} catch (GradientInfo.EmptyException ex)
		{
			logger.warn("no color data", ex);
		}
		return component;
	}

	/**
	 * Each update replaces the entire table contents instead of merging rows.
	 */
	public void onTopListData(List<RowData> rows, Date start, Date end, ITopList sender)
	{
		topListWindow.removeAllRows();
		topListWindow.addRows(rows);
	}

	public void onTopListStatus(ITopList sender)
	{
		// Columns are torn down only when installNewColumns will rebuild them.
		if (!ColumnInfo.equal(columns, sender.getTopListInfo().getColumns()) || changingStrategy)
			topListWindow.removeAllColumns();
		installNewColumns(sender.getTopListInfo().getColumns());
		// The window title is refreshed on every status callback, whether or not the columns
		// changed.
		if (null != topListPair)
			topListPair.getWindowMaster().setWindowName(getWindowName());
	}

	String getWindowName()
	{
		// Yields an empty string when there is no source, no info, or the info's window name is
		// null.
		String result = "";
		if (null != topListData)
		{
			ITopList.TopListInfo info = topListData.getTopListInfo();
			if (null != info)
				result = info.getWindowName();
		}
		if (null == result)
			result = "";
		return result;
	}

	/**
	 * Rebuilds the table columns from the columns list after columnListState.saveTo has applied
	 * the captured state. With text headers on, a column whose flag was false is recorded as false
	 * and forced true; turning text headers off later puts false back.
	 */
	private void refreshColumns()
	{
		if (null != columns)
		{
			logger.warn("In refresh columns and columns aren't null");
			try
			{
				topListWindow.removeAllColumns();
				columns = columnListState.saveTo(columns);
				for (ColumnInfo column : columns)
				{
					if (textHeaders)
					{
						if (!originallyIcon.containsKey(column))
							originallyIcon.put(column, column.getTextHeader());
						column.setTextHeader(true);
					} else
					{
						if (originallyIcon.containsKey(column))
							column.setTextHeader(originallyIcon.get(column).booleanValue());
					}
					RowDataTableColumnModel cModel = (RowDataTableColumnModel) topListWindow.getColumnModel();
					// Runs once per added column, so after the last one the color chooser has seen
					// the full column set.
					gradientColorChooser.setColumnInfo(cModel.getAllColumns());
					topListWindow.addColumn(column);
					RowDataTableColumn tc = cModel.getTableColumn(column);
					// The table column is looked up after addColumn so the prefer-text value lands
					// on the column just created.
					tc.setPreferText(isGraphicalMode);
				}
			} catch (Exception e)
			{
				logger.warn("Got exception in refreshColumns: ", e);
			}
		} else
		{
			logger.warn("In refresh columns and columns are null");
		}
	}

	private void fixCellHeaders()
	{
		//makes sure the headers are not pressed
		for (ColumnInfo columnInfo : columns)
		{
			updatePressState(columnInfo, false);
		}
	}

	/**
	 * Only header renderers that are both IconHeader and Depressible are changed; columns without
	 * a table column are skipped.
	 */
	private void updatePressState(ColumnInfo columnInfo, boolean needsToBePressed)
	{
		RowDataTableColumn tableColumn = ((RowDataTableColumnModel) topListWindow.getColumnModel()).getTableColumn(columnInfo);
		if (null != tableColumn)
		{
			TableCellRenderer headerCellRenderer = tableColumn.getHeaderRenderer();
			if (headerCellRenderer instanceof IconHeader && headerCellRenderer instanceof Depressible)
			{
				Depressible header = (Depressible) headerCellRenderer;
				header.setIsPressed(needsToBePressed);
			}

		}

	}

	private void installNewColumns(List<ColumnInfo> newColumns)
	{
		// Equal columns are left alone unless a strategy change is pending; otherwise the flag is
		// cleared first and the columns are rebuilt.
		if (ColumnInfo.equal(columns, newColumns) && !changingStrategy)
		{
			logger.info("Columns were the same");

		} else
		{
			logger.info("Columns were different or user changing strategy - refreshing columns now");
			changingStrategy = false;
			columns = newColumns;
			refreshColumns();
		}
	}
}
