/*
 * Shows the streaming alert rows of several strategies together in one table. Each strategy is
 * held by a DataWatcher that owns one IStreamingAlerts stream built from its config string.
 * MultiStrategyConfiguration parses a comma-separated multi-strategy string into watchers, and the
 * first strategy's column list becomes a shared suffix that replaceColumnData splices into every
 * watcher's config before its stream starts. Stream callbacks move onto the Swing event thread,
 * tag each row with its watcher and insert it into the RowDataTable, which is trimmed to 1000
 * rows. A column list reported by a stream rebuilds the table columns only when it differs. The
 * popup menu is rebuilt on each opening, and prepareRenderer colors rows by selection, recency and
 * alert type.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.util.AlertColors;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public class MultiStrategy extends JPanel implements RowDataTable.Customizer {

    public static class StrategyStruct {
        public String strategyConfig;
        public String strategySymbol;

    public StrategyStruct(String strategyConfig, String strategySymbol) {
            super();
            this.strategyConfig = strategyConfig;
            this.strategySymbol = strategySymbol;
        }
    }
    private static final Logger logger = Logger.getLogger(MultiStrategy.class.getName());
    /**
     * Supplies the streaming alert streams, the alert-type color classes and the connection passed
     * to each config dialog.
     */
    private final ConnectionMaster _connectionMaster;
    
    /**
     * Special item for viewing the text headers vs. icons in the headers.
     */
    private boolean
            textHeaders = true;

    /**
     * Column list used to show all the strategies
     */
    private List<ColumnInfo> _columns;

    /**
     * Listing of all the columns.
     */
    private final List<ColumnInfo>
            allColumns = new ArrayList<>();

    /**
     * DataWatchers to look at and show in list
     */
    private final List<MultiStrategy.DataWatcher>
            allWatchers = new ArrayList<>();

    /**
     * Foreground and background pairs that prepareRenderer uses for bullish, bearish and neutral
     * rows.
     */
    private AlertColors alertColors = new AlertColors().getDefault();

    /**
     * Table model set into the RowDataTable as TableModel
     */
    private final RowDataTableModel
            tableModel = new RowDataTableModel();

    /**
     * Owns the watcher list and the column suffix that every watcher's config shares.
     */
    private MultiStrategyConfiguration
            multiStrategyConfiguration = new MultiStrategyConfiguration();

    /**
     * Separator between column slots in a column config; for example "&show0=Price&show1=TV"
     * splits into the slots "0=Price" and "1=TV" after a leading empty piece.
     */
    private static final String COLUMNS_NUMBERSSPLIT_ON = "&show";

    /**
     * Column that shows the name of the strategy that produced each row.
     */
    private final ColumnInfo _strategyNameColumnInfo;

    String lowTest = "O=140000000000000000000000400000AA_419_0&WN=Lows%21&show0=D_Type&show1=D_Time&show2=D_Symbol&show3=D_Desc&show4=Price&col_ver=1";
    String highTest ="O=A000000000000000000000080000055_419_0&WN=Highs%21&show0=D_Type&show1=D_Time&show2=D_Symbol&show3=D_Desc&show4=Price&col_ver=1";

	/**
	 * Comma-separated strategy segments. Each holds a config with &show columns, &Foreground and
	 * &Background values and an optional &disabled=1. The constructor loads them through
	 * setConfiguration.
	 */
	String debugMultiConfig = 
			 "http://www.vendor.example/MultiStrategy.html?" +

			 "O=200000000000000000000000000000000000000000000000000000000000_419_0&QVS1=5&MinDV=2500000&MinPrice=5&MinRSI1=0.01&MinRV=2&MinTime=15&MinVol1=1000&MinVol5=500&MinVol5D=200000&WN=Unusual+Volume+Spike+&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-8531205&Background=-14342875&disabled=1,"+

			 "O=800000000000000000_719_0&QCBS=3&MaxPivotS1=-2&MinPrice=2&MinRV=1&MinTV=25000&MinVol5D=200000&WN=Trading+Below+Support+Price&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-16777216&Background=-32640&disabled=1,"+

			 "O=20_419_0&QNLPF=365&MaxRY=0&MinPrice=4&MinRL=0.01&MinRV=0.75&MinVol5D=200000&WN=52+Week+Low&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-8388608&Background=-7237231&disabled=1,"+

			 "O=10_419_0&QNHPF=365&MaxRL=99.9&MinPrice=4&MinRV=1&MinRY=100&MinVol5D=200000&WN=52+Week+High&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16711872&Background=-11908534,"+

			 "O=400000000000000000_719_0&QCAR=3&MaxPivotS1=-3&MinRV=1&WN=Trading+Above+Resistance+Price&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-8323200&Background=-16777216,"+

			 "O=400000_519_0&MaxPrice=1000&MinDV=2500000&MinPrice=1&MinRV=1.5&WN=Crossed+Above+200+Day+Moving+Average&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,"+

			 "O=1000000_41D_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTV=25000&MinTime=1&WN=Crossed+Above+50+Day+Moving+Average&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-15533032&Background=-16777216,"+

			 "O=4000000_719_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTime=1&WN=Crossed+Above+20+Day+Moving+Average&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-128&Background=-16744448&disabled=1,"+

			 "O=4000000000000000000000000_719_0&MaxFCP=-2&MinDV=2000000&MinPrice=4&MinRV=1&MinTV=25000&MinTime=5&WN=Trading+Below+Yesterday%27s+Low&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-1&Background=-8355712,"+

			 "O=2000000000000000000000000_719_0&MinDV=2000000&MinFCP=2&MinPrice=4&MinRV=1&MinTV=25000&MinTime=5&WN=Trading+Above+Yesterday%27s+High&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-21372&Background=-10395295,"+

			 "O=800000_519_0&MaxPrice=1000&MinDV=2500000&MinPrice=1&MinRV=1.5&WN=Crossed+Below+200+Day+Moving+Average&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-256&Background=-32640,"+

			 "O=2000000_41D_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTV=25000&MinTime=1&WN=Crossed+Below+50+Day+Moving+Average&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-65536&Background=-256&disabled=1,"+

			 "O=8000000_719_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTime=1&WN=Crossed+Below+20+Day+Moving+Average&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-1157039&Background=-16777216&disabled=1,"+

			 "O=20000000000000000000000000000000000000000000000000000000_719_0&MinDV=2000000&MinPUp1=0.15&MinPUp5=0.5&MinPrice=1&MinRV=1.5&MinVol1=200&MinVol5=300&WN=High+Volume+Upward+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16760832&Background=-4144960,"+

			 "O=40000000000000000000000000000000000000000000000000000000_719_0&MaxPUp1=-0.15&MaxPUp5=-0.5&MinDV=2000000&MinPrice=1&MinRV=1.5&MinVol1=200&MinVol5=300&WN=High+Volume+Downward+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-65536&Background=-16777216,"+

			 "O=1000000000000000000_719_0&MinDV=2000000&MinPrice=1&MinRV=1.5&MinTRangeP=0.75&WN=75%25+Pullback+from+Low+of+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-4587591&Background=-9474193,"+

			 "O=8000000000000000000000000000000_719_0&WN=Post+Market+High&SL=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,"+
			
			 "O=10000000000000000000000000000000_719_0&WN=Post+Market+Low&SL=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-65536,"+
			
			 "O=2000000000000000000000000000000_719_0&WN=Pre+Market+High&SL=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,"+

			 "O=20200000000000000000000000000000000000000001000000000000_319_0&Min5SmaLa20=1&MinDV=2000000&MinPUp15=1.2&MinPUp5=0.2&MinPrice=1&MinUp5=2&WN=Climactic+Up+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16711936&Background=-16777216,"+
			
			 "O=4000000000000000000000000000000_719_0&WN=Pre+Market+Low&SL=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,"+
			
			 "O=40200000000000000000000000000000000000000002000000000000_319_0&Max5SmaLa20=-1&MaxPUp15=-1.2&MaxPUp5=-0.2&MaxUp5=-2&MinDV=2000000&MinPrice=1&WN=Climactic+Down+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-32640&Background=-16777216,"+

			 "O=4000000000000000000_719_0&MinDV=2000000&MinPrice=1&MinRV=1.5&MinTRangeP=0.75&WN=75%25+Pullback+from+High+of+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-8388544&Background=-4144960,"+

			 "O=82A0000054000000000005500A80001100000000400140000005400000_19_0&QCAR=1&MaxRD=99&MaxSpread=10&MinDV=2000000&MinPrice=2&MinRD=95&MinRV=1.5&MinVol=200000&MinVol1=200&WN=Trading+Up+near+High+of+the+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-8323200&Background=-14145496,"+

			 "O=55000000000000000024A0110002000000000_1D_0&MaxRD=15&MinFCD=0.01&MinVol=200000&WN=Rallying+off+of+the+Bottom&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-128&Background=-5592406&disabled=1,"+

			 "O=105400000A800000000000AA0150002200000000080028000000A800000_19_0&QCBS=1&MaxRD=5&MaxSpread=10&MinDV=2000000&MinPrice=2&MinRD=1&MinRV=1.5&MinVol=200000&MinVol1=200&WN=Trading+Down+near+Low+of+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-65408&Background=-14474461,"+

			 "O=20_419_0&QNLPF=365&MaxRL=0.01&MaxRY=0&MinPrice=4&MinRV=0.75&MinVol5D=200000&WN=Lifetime+Low&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-1&Background=-8388608,"+

			 "O=10_419_0&QNHPF=365&MinPrice=4&MinRL=99.9&MinRV=1&MinRY=100&MinVol5D=200000&WN=Lifetime+High&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-1966103&Background=-16760832,"+

			 "O=20000_419_0&QHRV=8&MinDV=2500000&MinPrice=5&MinRSI1=0.01&MinRV=5&MinTime=15&MinVol5D=200000&WN=High+Relative+Volume&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-4987651&Background=-16772056,"+

			 "O=100000000000000000000000000000000000000000000000000000000000000000000000000000_7DD_0&QSTAS=3&MinSTH=4&WN=Unusual+Social+Mentions&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-32768,"+
			
			 "O=A000000000000000000000000000010_1D_0&MinPrice=1&MinVol=200000&WN=NEW+STRATEGY+HERE&SL=X1o5&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-16776961&Background=-16777152&disabled=1";


	/**
	 * Order matters here. initComponents creates the table and scroll pane that initPopupMenu
	 * attaches menus to. The real model is then installed with this panel as customizer. Only
	 * after that does setConfiguration create watchers whose streams feed that table.
	 */
	public MultiStrategy(ConnectionMaster connectionMaster) {
		super();
		this._connectionMaster = connectionMaster;
		this._strategyNameColumnInfo = new ColumnInfo(null);
		this._strategyNameColumnInfo.setDescription("Strategy Name");
		this._strategyNameColumnInfo.setFormat("strategyname");
		this._strategyNameColumnInfo.setTextHeader(true);
		initComponents();
		initPopupMenu();
		rowDataTable.setTableModel(this.tableModel, this);
		multiStrategyConfiguration.setConfiguration(debugMultiConfig);
	}

	/**
	 * Rebuilds the table columns from _columns, the list last installed by a stream, and does
	 * nothing until some stream has reported columns. The strategy-name column is appended to
	 * allColumns last, whether or not it was shown in the table.
	 */
	public void refreshColumns() {
		if (null != _columns) {
			final List<ColumnInfo> columns = _columns;
			rowDataTable.removeAllColumns();

			// When the shared column list names neither a D_ column nor StrategyName, defaults are
			// appended; after that the StrategyName check below is true.
			if (!multiStrategyConfiguration.columnsConfig.contains("D_") && !multiStrategyConfiguration.columnsConfig.contains("StrategyName")) {
				/**Add the defaults*/
				addDefaultColumns();
			}
			// The strategy-name column is added right after removeAllColumns, which is why its
			// renderer is set on column index 0.
			if (multiStrategyConfiguration.columnsConfig.contains("StrategyName")) {
				rowDataTable.addColumn(_strategyNameColumnInfo);
				rowDataTable.getColumnModel().getColumn(0).setCellRenderer(new StrategyNameCellRenderer());
			}
			allColumns.clear();
			for (final ColumnInfo cI : columns) {
				// With text headers on, each column's own flag is saved once in originallyIcon
				// before being forced to true, so turning them off can put the saved flag back. A
				// column never seen while text headers were on keeps its own flag.
				if (textHeaders) {
					if (!originallyIcon.containsKey(cI)) {
						originallyIcon.put(cI, cI.getTextHeader());
					}
					cI.setTextHeader(true);
				} else if (originallyIcon.containsKey(cI)) {
					cI.setTextHeader(originallyIcon.get(cI));
				}
				allColumns.add(cI);
				rowDataTable.addColumn(cI);
			}
			allColumns.add(_strategyNameColumnInfo);
		}
	}


	/**
	 * Appends D_Symbol, D_Time and StrategyName after the existing slots. Example:
	 * "&show0=Price&show1=TV&show2=RV&show3=RD&show4=" has five non-empty pieces, so D_Symbol
	 * fills the empty "&show4=" slot. The result ends
	 * "&show4=D_Symbol&show5=D_Time&show6=StrategyName&show7=", which leaves one empty slot at the
	 * end.
	 */
	private void addDefaultColumns() {
		final String [] numberOfColumns = multiStrategyConfiguration.columnsConfig.split(COLUMNS_NUMBERSSPLIT_ON);
		int colNum = 0;
		// add a symbol, a time and the strategy name as defaults
		for (final String item : numberOfColumns) {
			// The empty piece comes from the leading "&show"; a trailing "4=" with no value still
			// counts as a slot.
			if (!item.isEmpty()) {colNum++;}
		}
		multiStrategyConfiguration.columnsConfig += "D_Symbol" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(colNum) + "=";
		colNum++;
		multiStrategyConfiguration.columnsConfig += "D_Time" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(colNum) + "=";
		colNum++;
		multiStrategyConfiguration.columnsConfig += "StrategyName" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(colNum);//add one more colum to account for the strategy column
		multiStrategyConfiguration.columnsConfig += "=";	
	}

	/**
	 * Called from every watcher's config callback. Since all watchers share one column suffix, an
	 * equal list leaves the table alone, and only a differing list replaces _columns and rebuilds
	 * the columns.
	 */
	private void installNewColumns(
			final List<ColumnInfo> newColumns)
	{
		if (!ColumnInfo.equal(newColumns, _columns)) {
			_columns = newColumns;
			refreshColumns();
		}
	}

	/**
	 * New streaming strategies from strategy
	 * @param data 
	 */
	private void newStreamingStrategies(List<RowData> data) {
		streamingAlertsData(data);
	}

	/**
	 * Returns the column under the viewport's top-left corner, or -1 when that point lies on no
	 * column.
	 */
	private int getFirstDisplayedColumnIndex() {
		final JViewport viewPort = jScrollPane.getViewport();
		final Point p = viewPort.getViewPosition();
		return rowDataTable.columnAtPoint(p);
	}

	private final List<String>
			newlyProcessedList = new ArrayList<>();

	private final List<String>
			notInRepeatList = new ArrayList<>();

	/**
	 * Upper bound on the table rows kept after each batch is inserted.
	 */
	private static final int
		MAX_ITEMS = 1000;

	/**
	 * Runs on the Swing event thread, reached through DataWatcher's invokeLater. A batch is
	 * dropped without inserting anything when getFirstDisplayedColumnIndex finds no column at the
	 * viewport corner.
	 */
	private void streamingAlertsData(List<RowData> data) {

		notInRepeatList.clear();
		newlyProcessedList.clear();

		boolean removedItems = false;
		final int firstColumn = getFirstDisplayedColumnIndex();

		if (firstColumn == -1) return;
		if (rowDataTable.getColumnCount() == 0) {
			refreshColumns();
		}
		for (final RowData rowData : data) {
			rowDataTable.insertRow(rowData);
		}

		// Removing index MAX_ITEMS again and again keeps indices 0 to 999. For example, 1003 rows
		// take three removals at index 1000.
		while (rowDataTable.getRowCount() > MAX_ITEMS) {
			rowDataTable.removeRow(MAX_ITEMS);
			removedItems = true;
		}
	}

	/**
	 * Renders the strategy-name column by setting the label text at paint time.
	 * getTableCellRendererComponent only records the table and cell, and paintComponent then reads
	 * the row's DataWatcher tag to get the name.
	 */
	private static class StrategyNameCellRenderer extends JLabel implements TableCellRenderer {

		private RowDataTable rowDataTable;
		private Color color;
		private int row;
		private int column;

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			setOpaque(true);
			final Font tableFont = table.getFont();
			setFont(tableFont);
			rowDataTable = (RowDataTable)table;
			color = rowDataTable.getForeground();
			this.row = row;
			this.column = column;
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {

			TableModel tm = rowDataTable.getModel();
			RowDataTableModel rModel = (RowDataTableModel)tm;
			// The saved row is a view index. A row at or past the model's count shows empty text
			// instead of being looked up.
			if (row >= rModel.getRowCount()) {
				setText("");
			} else {

				RowData rowData = ((RowDataTableModel)tm).getRow(rowDataTable.convertRowIndexToModel(row));
				// DataWatcher.streamingAlertsData tags rows with their watcher under the
				// DataWatcher.class key. Untagged rows show no name.
				if (rowData.getData().containsKey(DataWatcher.class)) {
					DataWatcher watcher = (DataWatcher)rowData.getData().get(DataWatcher.class);
					setText(watcher._name);
				} else {
					setText("");
				}
			}
			super.paintComponent(g);
		}
	}

	/**
	 * Context menu items
	 */
	private final JPopupMenu
			popupMenu = new JPopupMenu();
	private final JMenu
			strategiesMenu = new JMenu("Strategies");
	private final JMenuItem
			clearMenuItem = new JMenuItem("Clear");
	private final JMenuItem
			columnsMenuItem = new JMenuItem("Columns...");
	private final JMenuItem
			windowNameMenuItem = new JMenuItem("Window Name");
	private final JCheckBoxMenuItem
			textHeadersCheckBox = new JCheckBoxMenuItem("Text Headers");

	/**
	 * Initialize the popup menu.
	 */
	private void initPopupMenu() {
		//========================== multi menu items =====================================
		popupMenu.add(strategiesMenu);
		// Both the scroll pane and the table carry the menu, so it opens over empty viewport space
		// as well as over rows.
		jScrollPane.setComponentPopupMenu(popupMenu);
		rowDataTable.setComponentPopupMenu(popupMenu);

		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The submenu is rebuilt on every opening, so it lists the watchers as they are
				// now, including ones added or replaced since the last opening. The extra entry
				// built with a null watcher creates a new strategy.
				strategiesMenu.removeAll();
				for (final MultiStrategy.DataWatcher watcher : multiStrategyConfiguration.getStrategies()) {
					strategiesMenu.add(getConfigMenu(watcher));
				}            
				final JMenu newStrategyMenu = getConfigMenu(null);
				newStrategyMenu.setText("(New Strategy)");
				strategiesMenu.add(newStrategyMenu);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		//=================================multi menu items=====================================
		final JMenuItem collaborateAllItem = new JMenuItem("Collaborate All...");
		collaborateAllItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// collaborateAll returns true only when the form reported a change and the
				// strategies were replaced; only then are the old rows cleared.
				if (multiStrategyConfiguration.collaborateAll()) {
					rowDataTable.getRowDatas().clear();
				}
			}
		});
		popupMenu.add(collaborateAllItem);

		popupMenu.addSeparator();

		clearMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				rowDataTable.getRowDatas().clear();
			}
		});
		popupMenu.add(clearMenuItem);

		ActionListener textHeadersListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Toggles the flag, keeps the checkbox in step and rebuilds the columns, so that
				// refreshColumns forces or restores each column's header flag.
				textHeaders = !textHeaders;
				textHeadersCheckBox.setState(textHeaders);
				refreshColumns();
			}
		};
		textHeadersCheckBox.addActionListener(textHeadersListener);
		textHeadersCheckBox.setState(textHeaders);
		popupMenu.add(textHeadersCheckBox);

		popupMenu.addSeparator();

		ActionListener columnListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {

				logger.warn("Columns Item Clicked");

				// The dialog is handed an alert config built around the shared column list. On OK
				// only its column config is read back.
				final String oldColConfig = "O=8000000000000000000000000_41D_0&WN=My+Alerts" + multiStrategyConfiguration.columnsConfig + "&col_ver=1";
				final ConfigWindow configWindow = new ConfigWindow((JFrame)SwingUtilities.getRoot(MultiStrategy.this), false, true, true, _connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, oldColConfig);
				configWindow.addWindowListener(new WindowAdapter() {

					@Override
					public void windowClosing(WindowEvent we) {
						// On OK the returned column suffix replaces the shared one, and
						// updateColumns restarts each watcher with it; the dialog is disposed
						// either way.
						if (configWindow.getDialogResultOK()) {
							multiStrategyConfiguration.columnsConfig = configWindow.getStrategy().getColumnConfig();
							multiStrategyConfiguration.updateColumns();
						}
						configWindow.dispose();
					}
				});
				configWindow.setVisible(true);
			}
		};
		columnsMenuItem.addActionListener(columnListener);
		popupMenu.add(columnsMenuItem);
		popupMenu.add(windowNameMenuItem);
	}

	/**
	 * Builds one strategy submenu. oldConfig is captured when the menu is built, which is fine
	 * because the menu is rebuilt each time the popup opens.
	 */
	private JMenu getConfigMenu(final MultiStrategy.DataWatcher watcher) {
		final JMenu menu = new javax.swing.JMenu();
		final JCheckBoxMenuItem enabled = new javax.swing.JCheckBoxMenuItem("Enabled");
		String oldConfig;
		// A null watcher builds the "(New Strategy)" entry: it has no starting config, no text
		// (the caller sets it) and no Enabled item.
		if ( watcher == null) {
			oldConfig = null;
		} else {
			oldConfig = watcher._config;
			enabled.setState(!watcher._disabled);
			String name = watcher.getName();
			// Disabled watchers, and watchers whose name has not yet come back from a stream, are
			// labeled from the WN value in their config.
			if (name == null || name.isEmpty() || watcher.getDisabled())
				name = this.parseWindowName(watcher);
			menu.setText(name);
		}
		final JMenuItem configure = new javax.swing.JMenuItem("Configure");
		ActionListener configListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {

				logger.warn("Configure Item Clicked");
				final ConfigWindow configWindow = new ConfigWindow((JFrame)SwingUtilities.getRoot(MultiStrategy.this), true, false, true, _connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, oldConfig);
				configWindow.addWindowListener(new WindowAdapter() {

					@Override
					public void windowClosing(WindowEvent we) {
						if (configWindow.getDialogResultOK()) {
							// For a new strategy the watcher joins the list before setConfig, so
							// it is already listed when its stream starts, and later menus show
							// it.
							DataWatcher updateWatcher = watcher;
							if (updateWatcher == null) {
								updateWatcher = new DataWatcher();
								addDataWatcher(updateWatcher);
							}
							updateWatcher.setConfig(configWindow.getStrategy().makeConfigString());
						}
						configWindow.dispose();
					}
				});
				configWindow.setVisible(true);
			}
		};

		configure.addActionListener(configListener);

		enabled.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {

				// watcher is non-null here, because this item is added to the menu only for an
				// existing watcher.
				watcher.setDisabled(!enabled.getState());

			}
		});
		menu.add(configure);
		if (watcher != null)menu.add(enabled);
		return menu;
	}    

	/**
	 * Colors each cell's component for its row. Selection takes precedence, then recency, then the
	 * color class of the row's TYPE value.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, Component component, int row, int column) {

		int rowIndex = -2;
		try {

			rowIndex = rowDataTable.convertRowIndexToModel(row);
			if (rowIndex == -2) return null;
			final RowData data = tableModel.getRow(rowIndex);
			final boolean rowIsSelected = rowDataTable.isRowSelected(row);
			final String alertType = data.getAsString("TYPE");
			if (null == component) return null;
			if (rowIsSelected) {
				component.setForeground(Environment.getInstance().getSelectedRowForegroundColor()); 
				component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());
			} else {
				if (data.isRecent()) {
					component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
					component.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
				} else {
					switch (_connectionMaster.getGeneralInfoManager().getAlertColor(alertType)) {
					case Bullish:
						component.setForeground(alertColors.getBullishFg());
						component.setBackground(alertColors.getBullishBg());
						break;
					case Bearish:
						component.setForeground(alertColors.getBearishFg());
						component.setBackground(alertColors.getBearishBg());
						break;
					case Neutral:
						component.setForeground(alertColors.getNeutralFg());
						component.setBackground(alertColors.getNeutralBg());
						break;
					// An unknown color class sets only the background and leaves the component's
					// current foreground as it is.
					default:
						component.setBackground(Color.ORANGE);
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the lookup is logged with the view row, column and model row,
			// and the component is returned as it stands.
			logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: " + rowIndex, e);
		}
		return component;
	}


	/**
	 * Stops every watcher's stream and empties the list; rows already in the table are left as
	 * they are.
	 */
	public void doClose() {
		multiStrategyConfiguration.removeAllStrategies();
	}

	/**
	 * Parses and rebuilds the set of strategies, and exports it as one multi-strategy string.
	 */
	private class MultiStrategyConfiguration {

		/**
		 * Shared column suffix that replaceColumnData splices into each watcher's config. It
		 * begins with "&show0" and ends with an empty slot for the next column.
		 */
		public String columnsConfig = "&show0=Price&show1=TV&show2=RV&show3=RD&show4=";

		private List<MultiStrategy.DataWatcher> strategies = new ArrayList<>();

		public List<MultiStrategy.DataWatcher> getStrategies() {
			return strategies;
		}

		/**
		 * stop sets each watcher's config to null, which stops and detaches its stream without
		 * starting a new one.
		 */
		public void removeAllStrategies() {

			for (MultiStrategy.DataWatcher data : strategies) {
				data.stop();
			}
			strategies.clear();
		}

		public void configureStrategy(final MultiStrategy.DataWatcher dataWatcher) {

			dataWatcher.getConfig();

		}

		private static final String FOREGROUND_PREFIX = "&Foreground=";
		private static final String BACKGROUND_PREFIX = "&Background=";

		/**
		 * Exports the watchers with a valid config as comma-joined segments for the form. Example:
		 * enabled A and disabled B give
		 * "A&Foreground=&Background=,B&Foreground=&Background=&disabled=1". Watchers without a
		 * config are skipped and add no comma. A return status of 1 makes the edited text replace
		 * every strategy.
		 */
		public boolean collaborateAll() {
			final CollaborateForm form = new CollaborateForm((JFrame)SwingUtilities.getRoot(MultiStrategy.this), true);
			String multi = "";
			boolean first = true;
			for (MultiStrategy.DataWatcher d : strategies) {
				if (d.configValid()) {
					if (first) {
						first = false;
					} else {
						multi += ',';
					}
					String foreground = "";
					String background = "";
					multi += d.getConfig() + FOREGROUND_PREFIX + foreground + BACKGROUND_PREFIX + background;
					if (d.getDisabled()) multi += "&disabled=1";
				}
			}
			form.setConfig(multi);
			form.setVisible(true);

			boolean aChangeWasMade = (form.getReturnStatus() == 1);
			if (aChangeWasMade) {
				setConfiguration(form.getConfig());
			}
			form.dispose();
			return aChangeWasMade;
		}

		/**
		 * One parsed segment: its config without columns, its column suffix and its disabled flag.
		 */
		private class Strategies {
			public String SingleConfig = "";
			public String Columns = "";
			public int ForeGroundColor = 0;
			public int BackGroundColor = 0;
			public boolean Disabled = false;
		}
                
                

		private final String DEFAULT_CONFIG = "O=8000000000000000000000000_41D_0&WN=My+Alerts&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
		private final String MULTI_SPLIT_ON = ",";
		private final String COLUMNS_SPLIT_ON = "&show0";
		private final String COLUMNS_NUMBERSSPLIT_ON = "&show";
		private final String FOREGROUND_SPLIT = "&Foreground=";
		private final String BACKGROUND_SPLIT = "&Background=";
		private final String DISABLE_SPLIT = "&disabled=";

		/**
		 * Drops empty strings, which split leaves when a separator starts the input or when two
		 * separators meet.
		 */
		private String []stripEmpties(String [] strings) {
			List<String> temp = new ArrayList<>();
			for (String item : strings) { 
				if (!item.isEmpty()) temp.add(item);
			}
			return temp.toArray(new String[temp.size()]);
		}

		/**
		 * Turns each comma-separated segment into a Strategies record. Example:
		 * "O=X&WN=Y&show0=D_Symbol&show1=D_Time&Foreground=-1&Background=-2" gives SingleConfig
		 * "O=X&WN=Y" and Columns "&show0=D_Symbol&show1=D_Time&show2=".
		 */
		private List<Strategies> generateMultiStrategy(final String encoded) {
                   List<Strategies> result = new ArrayList<>();
			try {
				final String [] segments = stripEmpties(encoded.split(MULTI_SPLIT_ON));

				for (final String seg : segments) {

					Strategies strat = new Strategies();
					// A second piece after "&disabled=" marks the segment disabled; the value
					// after it is not checked.
					String [] DisabledState = stripEmpties(seg.split(DISABLE_SPLIT));
					// The part before "&Foreground=" is the config with its columns. A segment
					// with no "&Foreground=" has no configSplit[1], and that segment gets no
					// color values below.
					String []configSplit = stripEmpties(DisabledState[0].split(FOREGROUND_SPLIT));
					String SingleConfig = configSplit[0];
					// a single piece means the config has no column list
					String []strategyColumns = stripEmpties(SingleConfig.split(COLUMNS_SPLIT_ON));

					// With no "&show0" there are no columns, and the suffix is just "&show0=", a
					// single empty slot.
					if (strategyColumns.length == 1) {
						strat.SingleConfig = strategyColumns[0];
						strat.Columns = COLUMNS_SPLIT_ON + "=";
					} else {
						// The slot count opens one more empty slot at the end; for example, three
						// slots give a trailing "&show3=".
						String [] numberOfColumns = stripEmpties(strategyColumns[1].split(COLUMNS_NUMBERSSPLIT_ON));
						final int noColmns = numberOfColumns.length;
						strat.SingleConfig = strategyColumns[0];
						strat.Columns = COLUMNS_SPLIT_ON + strategyColumns[1] + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(noColmns) + "=";
					}


					final String [] colorsSplit = configSplit.length > 1 ? stripEmpties(configSplit[1].split(BACKGROUND_SPLIT)) : new String[0];

					if (colorsSplit.length == 2) {
					} else if (colorsSplit.length == 1) {
					}

					if (DisabledState.length == 2) {
						strat.Disabled = true;
					}

					result.add(strat);
				}

			} catch (Exception ex) {
				logger.warn("Parsing multistrat", ex);
				// If a segment fails after earlier ones parsed, those results are kept and a
				// default strategy with an empty column suffix is appended. If none had parsed
				// yet, an empty list comes back and setConfiguration keeps the current strategies.
				if (result.size() == 0) return result;
                Strategies strat = new Strategies();
                strat.SingleConfig = "O=8000000000000000000000000_41D_0&WN=My+Alerts&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
                result.add(strat);
			}
			return result;
		}

		/**
		 * Replaces all strategies with the parsed ones. Input that parses to nothing leaves the
		 * running strategies and the shared columns untouched.
		 */
		public void setConfiguration(final String config) {
			List<Strategies> newStrategies = generateMultiStrategy(config);
			if (newStrategies.size() > 0) {
				// The first segment's columns become the shared suffix before any watcher is
				// created, so every new watcher's config gets those columns.
				this.columnsConfig = newStrategies.get(0).Columns;
				removeAllStrategies();
				for (Strategies s : newStrategies) {
					DataWatcher data = new DataWatcher();
					// setConfig starts the stream of a watcher that is enabled by default. For a
					// disabled segment, setDisabled(true) then restarts it without a stream.
					data.setConfig(s.SingleConfig);
					data.setDisabled(s.Disabled);
					strategies.add(data);
				}
			}
		}

		//whenever update is presed for the columns this should be done
		public void updateColumns() {
			// Setting each config again reruns replaceColumnData with the new suffix and restarts
			// that watcher's stream.
			for (DataWatcher data : this.strategies) {
				data.setConfig(data._config);
			}
		}
	}

	/**
	 * One strategy: its config, the display name reported by its stream, its disabled flag and the
	 * stream it currently owns. setConfig, setDisabled and stop all go through startData, which
	 * tears down the current stream first.
	 */
	public class DataWatcher implements IStreamingAlerts.Callbacks {

		private IStreamingAlerts _streamingAlerts;
		private String _config;
		private String _name;
		private boolean _disabled = false;

		public void startData() {
			// Detaching the callbacks and nulling the field first means a stream being replaced
			// can no longer pass the identity checks in the callbacks.
			if (null != _streamingAlerts) {
				_streamingAlerts.stop();
				_streamingAlerts.setCallbacks(null);
				_streamingAlerts = null;
			}
			if (!_disabled && configValid()) {
				replaceColumnData();
				_streamingAlerts = _connectionMaster.getStreamingAlertsManager().getAlerts(_config);
				_streamingAlerts.setCallbacks(this);
				_streamingAlerts.start();
			}
			
			// A disabled watcher keeps no stream, but its config is still brought up to date with
			// the shared columns.
			if (_disabled && configValid()) {
				replaceColumnData();
			}
		}

		@Override
		public void streamingAlertsData(final List<RowData> data, final IStreamingAlerts source) {
			// Moves the batch onto the Swing event thread. A batch from any stream other than the
			// current one is ignored, for example one stopped by startData before its queued batch
			// ran.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (_streamingAlerts == source) {
						for (final RowData rowData : data) {							
							rowData.getData().put(DataWatcher.class, MultiStrategy.DataWatcher.this);
						}
						newStreamingStrategies(data);
					}
				}
			});
		}

		@Override
		public void streamingAlertsConfig(final IStreamingAlerts source) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (_streamingAlerts == source) {
						_config = source.getConfig();
						_name = source.getWindowName();
						installNewColumns(source.getColumns());
					}
				}
			});
		}

		/**
		 * A null or empty config is invalid; such a watcher never gets a stream and is left out of
		 * collaborateAll.
		 */
		public boolean configValid() {
			return null != _config && !_config.equals("");
		}

		/**
		 * Clearing the config makes startData stop the stream and start nothing.
		 */
		private void stop() {
			setConfig(null);
		}

		public String getConfig() {
			return _config;
		}

		/**
		 * Column data is spliced in here and again in startData. Because replaceColumnData cuts
		 * everything from "&show0" on, the second call gives the same string as long as
		 * columnsConfig starts with "&show0".
		 */
		public void setConfig(String config) {
			_config = config;
			if (config != null && !config.isEmpty()) replaceColumnData();
			startData();
		}

		public boolean getDisabled() {
			return _disabled;
		}

		/**
		 * Only a real change restarts the watcher, so setting the same flag twice leaves the
		 * stream alone.
		 */
		public void setDisabled(boolean disabled) {
			if (_disabled != disabled) {
				_disabled = disabled;
				startData();
			}
		}

		public void setName(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

		/**
		 * Cuts everything from the first "&show0" on and appends the shared columns. Example:
		 * "O=X&WN=Y&show0=Price&col_ver=1" with suffix "&show0=D_Symbol&show1=" becomes
		 * "O=X&WN=Y&show0=D_Symbol&show1=&col_ver=1".
		 */
		private void replaceColumnData() {
			final String colStringStart = "&show0";
			int stringLocation = _config.indexOf(colStringStart);
			if (stringLocation != -1) _config = _config.substring(0, stringLocation);
			_config = _config + multiStrategyConfiguration.columnsConfig + "&col_ver=1";
		}
	}

	/**
	 * Takes the text between "&WN=" and the next "&" and URL-decodes it, so
	 * "O=X&WN=My+Alerts&show0=Price" gives "My Alerts".
	 */
	private String parseWindowName(final MultiStrategy.DataWatcher strategy) {
		final String configString = strategy._config;
		String [] firstPass = configString.split("&WN=");
		// "(No Name)" comes back when there is no "&WN=", and also when "&WN=" ends the string,
		// since split then drops the trailing empty piece.
		if (firstPass.length == 1) {
			return "(No Name)"; 
		} else {
			String [] lastPass = firstPass[1].split("&");
            try {
                return URLDecoder.decode(lastPass[0], "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                logger.warn(ex);
            }
		}
       // Reached only when decoding throws.
       return "(No Name)";// transparent default for safety
	}

	/**
	 * Adds the watcher without starting it; the caller's setConfig starts its stream.
	 */
	private void addDataWatcher(final MultiStrategy.DataWatcher watcher) {
		multiStrategyConfiguration.getStrategies().add(watcher);
	}

	private void removeDataWatcher(final MultiStrategy.DataWatcher watcher) {
		// Only takes the watcher out of the list; its stream state is untouched.
		multiStrategyConfiguration.getStrategies().remove(watcher);
	}

	/**
	 * Store a map of columns to their text header settings so it doesn't change when I turn text headers
	 * on and off.
	 */
	private final Map<ColumnInfo, Boolean>
			originallyIcon = new HashMap<ColumnInfo, Boolean>();

	private JScrollPane jScrollPane;
	private RowDataTable rowDataTable;

	/**
	 * Creates the scroll pane and the table the rest of the panel relies on. The 4x4 placeholder
	 * model set here is replaced when the constructor calls setTableModel.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		jScrollPane = new JScrollPane();
		rowDataTable = new RowDataTable();

		setLayout(new BorderLayout());

		rowDataTable.setModel(new DefaultTableModel(
				new Object [][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
				)
				);
		jScrollPane.setViewportView(rowDataTable);

		add(jScrollPane, BorderLayout.CENTER);

	}//GEN-END:initComponents

}
