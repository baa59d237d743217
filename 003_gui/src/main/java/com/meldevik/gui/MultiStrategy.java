/*
 * Shows alerts from several strategies in one Swing table, each strategy being a DataWatcher that
 * owns a config string, a pair of colors and a disabled flag. MultiStrategyConfiguration splits a
 * comma-separated multi-strategy string into watchers and keeps one shared column tail that
 * replaceColumnData appends to each watcher's config before it streams. Streaming and history
 * callbacks are posted to the event thread and tagged with their watcher, so prepareRenderer and
 * StrategyNameCellRenderer can color and name each row. Live rows go straight into the table
 * through streamingAlertsData; in history mode historyData buffers rows until historyStatus has
 * counted each selected strategy as finished. The popup menu built in initPopupMenu switches
 * between live and history, edits strategies, columns and colors, and turns on a per-symbol
 * no-repeat filter kept in strategyDelayTable.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.HistoryManager;
import com.meldevik.data.IHistory;
import com.meldevik.data.IStreamingAlerts;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.util.AlertColors;
import com.meldevik.util.ColumnListState;
import com.meldevik.util.JMenuWithCheck;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableColumn;
import com.meldevik.util.RowDataTableColumnModel;
import com.meldevik.util.RowDataTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Registered as the table's customizer by passing this panel to rowDataTable.setTableModel in the
 * constructor; prepareRenderer is the hook that recolors each cell.
 */
public class MultiStrategy extends javax.swing.JPanel implements RowDataTable.Customizer{
    /**
     * Single-strategy strings in the same ampersand-separated form the parsers below read: a
     * window name after WN= and a column list made of numbered show entries ending with col_ver=1.
     */
    String lowTest = "O=140000000000000000000000400000AA_419_0&WN=Lows%21&show0=D_Type&show1=D_Time&show2=D_Symbol&show3=D_Desc&show4=Price&col_ver=1";
    String highTest = "O=A000000000000000000000080000055_419_0&WN=Highs%21&show0=D_Type&show1=D_Time&show2=D_Symbol&show3=D_Desc&show4=Price&col_ver=1";
    /**
     * Loaded by the constructor through setConfiguration. Strategies are separated by commas; each
     * may carry Foreground and Background as signed ints of the kind Color.getRGB returns and a
     * disabled marker, and the first strategy's show entries become the shared column tail for all
     * of them.
     */
    String debugMultiConfig = "http://www.strategies.example/MultiStrategy.html?O=200000000000000000000000000000000000000000000000000000000000_419_0&QVS1=5&MinDV=2500000&MinPrice=5&MinRSI1=0.01&MinRV=2&MinTime=15&MinVol1=1000&MinVol5=500&MinVol5D=200000&WN=Unusual+Volume+Spike+&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-8531205&Background=-14342875&disabled=1,O=800000000000000000_719_0&QCBS=3&MaxPivotS1=-2&MinPrice=2&MinRV=1&MinTV=25000&MinVol5D=200000&WN=Trading+Below+Support+Price&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-16777216&Background=-32640&disabled=1,O=20_419_0&QNLPF=365&MaxRY=0&MinPrice=4&MinRL=0.01&MinRV=0.75&MinVol5D=200000&WN=52+Week+Low&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-8388608&Background=-7237231&disabled=1,O=10_419_0&QNHPF=365&MaxRL=99.9&MinPrice=4&MinRV=1&MinRY=100&MinVol5D=200000&WN=52+Week+High&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16711872&Background=-11908534,O=400000000000000000_719_0&QCAR=3&MaxPivotS1=-3&MinRV=1&WN=Trading+Above+Resistance+Price&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-8323200&Background=-16777216,O=400000_519_0&MaxPrice=1000&MinDV=2500000&MinPrice=1&MinRV=1.5&WN=Crossed+Above+200+Day+Moving+Average&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,O=1000000_41D_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTV=25000&MinTime=1&WN=Crossed+Above+50+Day+Moving+Average&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-15533032&Background=-16777216,O=4000000_719_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTime=1&WN=Crossed+Above+20+Day+Moving+Average&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-128&Background=-16744448&disabled=1,O=4000000000000000000000000_719_0&MaxFCP=-2&MinDV=2000000&MinPrice=4&MinRV=1&MinTV=25000&MinTime=5&WN=Trading+Below+Yesterday%27s+Low&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-1&Background=-8355712,O=2000000000000000000000000_719_0&MinDV=2000000&MinFCP=2&MinPrice=4&MinRV=1&MinTV=25000&MinTime=5&WN=Trading+Above+Yesterday%27s+High&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-21372&Background=-10395295,O=800000_519_0&MaxPrice=1000&MinDV=2500000&MinPrice=1&MinRV=1.5&WN=Crossed+Below+200+Day+Moving+Average&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-256&Background=-32640,O=2000000_41D_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTV=25000&MinTime=1&WN=Crossed+Below+50+Day+Moving+Average&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-65536&Background=-256&disabled=1,O=8000000_719_0&MinDV=2500000&MinPrice=4&MinRV=1&MinTime=1&WN=Crossed+Below+20+Day+Moving+Average&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-1157039&Background=-16777216&disabled=1,O=20000000000000000000000000000000000000000000000000000000_719_0&MinDV=2000000&MinPUp1=0.15&MinPUp5=0.5&MinPrice=1&MinRV=1.5&MinVol1=200&MinVol5=300&WN=High+Volume+Upward+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16760832&Background=-4144960,O=40000000000000000000000000000000000000000000000000000000_719_0&MaxPUp1=-0.15&MaxPUp5=-0.5&MinDV=2000000&MinPrice=1&MinRV=1.5&MinVol1=200&MinVol5=300&WN=High+Volume+Downward+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-65536&Background=-16777216,O=1000000000000000000_719_0&MinDV=2000000&MinPrice=1&MinRV=1.5&MinTRangeP=0.75&WN=75%25+Pullback+from+Low+of+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-4587591&Background=-9474193,O=8000000000000000000000000000000_719_0&WN=Post+Market+High&SL_IGNORE=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,O=10000000000000000000000000000000_719_0&WN=Post+Market+Low&SL_IGNORE=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-65536,O=2000000000000000000000000000000_719_0&WN=Pre+Market+High&SL_IGNORE=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,O=20200000000000000000000000000000000000000001000000000000_319_0&Min5SmaLa20=1&MinDV=2000000&MinPUp15=1.2&MinPUp5=0.2&MinPrice=1&MinUp5=2&WN=Climactic+Up+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16711936&Background=-16777216,O=4000000000000000000000000000000_719_0&WN=Pre+Market+Low&SL_IGNORE=1a2a3&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-16711936,O=40200000000000000000000000000000000000000002000000000000_319_0&Max5SmaLa20=-1&MaxPUp15=-1.2&MaxPUp5=-0.2&MaxUp5=-2&MinDV=2000000&MinPrice=1&WN=Climactic+Down+Move&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-32640&Background=-16777216,O=4000000000000000000_719_0&MinDV=2000000&MinPrice=1&MinRV=1.5&MinTRangeP=0.75&WN=75%25+Pullback+from+High+of+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-8388544&Background=-4144960,O=82A0000054000000000005500A80001100000000400140000005400000_19_0&QCAR=1&MaxRD=99&MaxSpread=10&MinDV=2000000&MinPrice=2&MinRD=95&MinRV=1.5&MinVol=200000&MinVol1=200&WN=Trading+Up+near+High+of+the+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-8323200&Background=-14145496,O=55000000000000000024A0110002000000000_1D_0&MaxRD=15&MinFCD=0.01&MinVol=200000&WN=Rallying+off+of+the+Bottom&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-128&Background=-5592406&disabled=1,O=105400000A800000000000AA0150002200000000080028000000A800000_19_0&QCBS=1&MaxRD=5&MaxSpread=10&MinDV=2000000&MinPrice=2&MinRD=1&MinRV=1.5&MinVol=200000&MinVol1=200&WN=Trading+Down+near+Low+of+Day&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-65408&Background=-14474461,O=20_419_0&QNLPF=365&MaxRL=0.01&MaxRY=0&MinPrice=4&MinRV=0.75&MinVol5D=200000&WN=Lifetime+Low&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-1&Background=-8388608,O=10_419_0&QNHPF=365&MinPrice=4&MinRL=99.9&MinRV=1&MinRY=100&MinVol5D=200000&WN=Lifetime+High&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-1966103&Background=-16760832,O=20000_419_0&QHRV=8&MinDV=2500000&MinPrice=5&MinRSI1=0.01&MinRV=5&MinTime=15&MinVol5D=200000&WN=High+Relative+Volume&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-4987651&Background=-16772056,O=100000000000000000000000000000000000000000000000000000000000000000000000000000_7DD_0&QSTAS=3&MinSTH=4&WN=Unusual+Social+Mentions&show0=D_Symbol&show1=D_Type&show2=D_Time&show3=D_Desc&show4=Price&show5=R20D&show6=FCD&show7=D_Name&show8=D_SubSector&show9=RV&col_ver=1&Foreground=-16777216&Background=-32768,O=A000000000000000000000000000010_1D_0&MinPrice=1&MinVol=200000&WN=NEW+STRATEGY+HERE&SL_IGNORE=X1o5&show0=D_Symbol&show1=D_Time&show2=Price&show3=R20D&show4=FCD&show5=D_Name&show6=D_SubSector&show7=RV&show8=StrategyName&show9=&show10=&Foreground=-16776961&Background=-16777152&disabled=1";
    /**
     * While true, streamingAlertsData inserts rows whatever their HISTORICAL field holds; when
     * false, rows whose HISTORICAL value is "1" are skipped.
     */
    boolean debugAllowHistory = true;
    private final ConnectionMaster _connectionMaster;
    /**
     * Toggled by the Text Headers item; while true refreshColumns forces a text header on each
     * column it adds and records the original style in originallyIcon.
     */
    private boolean textHeaders = true;
    private boolean currentlyUsingHistory = false;
    /**
     * Latest column list reported by a stream's config callback or a history status; null until
     * the first report, and refreshColumns does nothing while it is null.
     */
    private java.util.List<ColumnInfo> _columns;
    /**
     * Rebuilt by refreshColumns: each column added to the table, then the strategy-name column
     * appended last.
     */
    private final java.util.List<ColumnInfo> allColumns = new java.util.ArrayList<ColumnInfo>();
    private final java.util.List<DataWatcher> allWatchers = new java.util.ArrayList<>();
    private AlertColors alertColors;
    /**
     * Model the table is bound to; prepareRenderer and processGraphicMenuItem read rows from it by
     * index.
     */
    private final RowDataTableModel tableModel;
    /**
     * Owns the watcher list and the shared column tail that is written into each watcher's config.
     */
    private MultiStrategyConfiguration multiStrategyConfiguration;
    /**
     * Prefix of each numbered column entry; addDefaultColumns counts entries by splitting on it,
     * and replaceColumnData looks for it followed by 0 to find where the column tail begins.
     */
    private static final String COLUMNS_NUMBERSSPLIT_ON = "&show";
    /**
     * Local column not sent by the server: built in the constructor with the strategyname format
     * and added first by refreshColumns whenever the column tail names StrategyName, where
     * StrategyNameCellRenderer fills it from each row's watcher.
     */
    private final ColumnInfo _strategyNameColumnInfo;
    
    /**
     * The popup appears over the table.
     * @return The non-null popup menu. 
     *  */    
    JPopupMenu getPopup() {
        return this.popupMenu;

    }
    //***** only for popup menu ****/
    private final JPopupMenu popupMenu; //added to jScrollPane
    /**
     * Emptied and refilled from the current watcher list each time the popup opens, so added,
     * renamed or toggled strategies appear without other bookkeeping.
     */
    private final JMenu strategiesMenu; //added to popupMenu
    /**
     * Holds Real Time, whose check state means live streaming, and Time Frame, which loads history
     * for a chosen range.
     */
    JMenu historyMenu;
    private JMenuItem settingsToolStripMenuItem;
    /**
     * Checked while live; setConfigHistory unchecks it, and choosing it again returns to
     * streaming.
     */
    JCheckBoxMenuItem realTimeMenuItem;
    JMenuItem timeFrameMenuItem;
    private final JMenuItem clearMenuItem;
    private final JMenuItem columnsMenuItem;
    private final JMenuItem windowNameMenuItem;
    private final JCheckBoxMenuItem textHeadersCheckBox;
    /**
     * Shows whether no-repeat mode is on; setConfigHistory unchecks and disables it for the time
     * history is shown.
     */
    private final JCheckBoxMenuItem dontRepeatForCheckBox;
    private final JMenuItem graphicalIndicatorToolStripMenuItem;
    /**
     * Set from the column's getPreferText after a Graphical Indicator toggle, so true means text
     * was chosen; refreshColumns passes it to setPreferText of each column it adds.
     */
    private boolean  isGraphicalMode;

    /**
     * Set to Live by setConfigStreaming, to HistoryLoading by setConfigHistory and to HistoryDone
     * by historyStatus once the selected strategies have all reported.
     */
    private enum HistoryModeEnum{
        Live,
        HistoryLoading,
        HistoryDone
    }
    
    private void setHistoryMode(HistoryModeEnum value){        
        if(historyMode != value){
            historyMode = value;
        }
    };
    
    /**
     * Builds the popup in the order items are added and wires their actions; it reads jScrollPane
     * and rowDataTable, so the constructor must call initComponents first.
     */
    private void initPopupMenu(){
        
        
        
        popupMenu.add(strategiesMenu);
        // Installed on both the scroll pane and the table so a right click in the empty area below
        // the rows opens the same menu.
        jScrollPane.setComponentPopupMenu(popupMenu);
        rowDataTable.setComponentPopupMenu(popupMenu);
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                strategiesMenu.removeAll();
                 for (DataWatcher watcher : multiStrategyConfiguration.getStrategies()) {
                    strategiesMenu.add(getConfigMenu(watcher));
                }
                // The trailing entry wraps a null watcher: its Configure opens with no config, and
                // its Collaborate creates and adds a new watcher when the form is accepted.
                JMenu newStrategyMenu = getConfigMenu(null);
                newStrategyMenu.setText("(New Strategy)");
                strategiesMenu.add(newStrategyMenu);
                String symbol = null;
                // Only a table invoker has a cell under the pointer; the point stored in its
                // popupTriggerLocation client property gives both the symbol and the column whose
                // graphic state the indicator item reflects.
                if(popupMenu.getInvoker() instanceof JTable){
                    JTable invoker = (JTable) popupMenu.getInvoker();
                    Point p = (java.awt.Point) invoker.getClientProperty("popupTriggerLocation");
                    symbol = processGraphicMenuItem(p); // grab symbol while we're at it
                    //Throws runtime exception without IF statement.

                } else {
                    // Over the scroll pane background there is no column, so the graphical toggle
                    // is turned off and cannot be chosen.
                    graphicalIndicatorToolStripMenuItem.setEnabled(false);
                    graphicalIndicatorToolStripMenuItem.setSelected(false);

                }
                // The pair is optional; when present, its window master's popup listeners receive
                // the menu and the symbol under the pointer, which is null when the pointer is not
                // over the table or no row is found there.
                if(null != multiStrategyPair)
                    multiStrategyPair.getWindowMaster().firePopupListener(popupMenu, symbol);              
            }            
        });        
        JMenuItem collaborateAllItem = new JMenuItem("Collaborate All...");
        collaborateAllItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The table is cleared when the form was accepted, because setConfiguration
                // replaces the watchers the old rows are tagged with whenever the edited string
                // parses into at least one strategy.
                if ( multiStrategyConfiguration.collaborateAll())
                    rowDataTable.getRowDatas().clear();
            }
        });
        popupMenu.add(collaborateAllItem);
        

        realTimeMenuItem.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // Checked: back to streaming. Unchecked: load history.
                if(realTimeMenuItem.getState() == true){
                    // Re-enables the items setConfigHistory disabled and empties the no-repeat
                    // table so symbol delays start over with the live stream.
                    clearMenuItem.setEnabled(true);
                    columnsMenuItem.setEnabled(true);
                    strategyDelayTable.clear();
                    setConfigStreaming();
                    // setConfigHistory unchecked this box and turned no-repeat off; the setting
                    // chosen before history is restored from previousNoRepeatModeSetting.
                    if(!dontRepeatForCheckBox.getState()){
                        dontRepeatForCheckBox.setEnabled(true);
                        inNoRepeatMode = previousNoRepeatModeSetting;
                        dontRepeatForCheckBox.setState(previousNoRepeatModeSetting);
                    }
                } else { 
                    // finished and selectedStrategies must be reset before history starts, because
                    // historyStatus shows the merged result when the two become equal;
                    // getNumberSelectedStrategies also stops history still running and empties
                    // both history buffers.
                    finished = 0;
                    getNumberSelectedStrategies();
                    setConfigHistory(null,null); 
                }
            }
        });
        
        this.timeFrameMenuItem.addActionListener( new ActionListener(){

            @Override 
            public void actionPerformed(ActionEvent e){
                timeframe.setLocationRelativeTo(MultiStrategy.this);
                timeframe.setVisible(true);             
                // The status is read right after setVisible, so this relies on the dialog blocking
                // until it closes; 1 means a range was confirmed, and anything else leaves the
                // current mode as it is.
                int returnStatus = timeframe.getReturnStatus();
                if(returnStatus == 1){
                    finished = 0;
                    getNumberSelectedStrategies();
                    setConfigHistory(
                        timeframe.getHistorySetting().getStartTime(),
                        timeframe.getHistorySetting().getEndTime()
                        );
                } 
            }
        });
        
        this.historyMenu.add(realTimeMenuItem);
        this.historyMenu.add(timeFrameMenuItem);
        popupMenu.add(historyMenu);
        
        
        
        settingsToolStripMenuItem.addActionListener(new ActionListener(){
         @Override
         public void actionPerformed(ActionEvent e){
             
            // Opens table settings for the alerts configuration type on the current table.
            WindowSettings settings = new WindowSettings((JFrame)SwingUtilities.getRoot(MultiStrategy.this),true,rowDataTable,ConfigWindowManager.ConfigurationType.ALERTS);
            settings.setLocationRelativeTo(MultiStrategy.this);
            settings.setVisible(true);
         }
        }); 
        popupMenu.add(settingsToolStripMenuItem);
        popupMenu.addSeparator();
        clearMenuItem.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // Empties only the row list; the no-repeat times and the history buffers are kept.
                rowDataTable.getRowDatas().clear();
            }
        });
        popupMenu.add(clearMenuItem);
        
        ActionListener textHeadersListener;
        textHeadersListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // The flag is flipped and written back to the check box so both agree, and the
                // columns are rebuilt because header style is set on each ColumnInfo while
                // refreshColumns adds it.
                textHeaders = !textHeaders;
                textHeadersCheckBox.setState(textHeaders);
                refreshColumns();
            }
        };
        this.textHeadersCheckBox.addActionListener(textHeadersListener);
        this.textHeadersCheckBox.setState(textHeaders);
        this.popupMenu.add(textHeadersCheckBox);
        ActionListener dontRepeatListener;        
        dontRepeatListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // The NoRepeat dialog returns 1 on confirmation; either confirmed choice empties
                // strategyDelayTable and restarts streaming, which clears the table, so filtering
                // starts from a blank table.
                NoRepeat noRepeat = new NoRepeat((JFrame)SwingUtilities.getRoot(MultiStrategy.this),true);
                noRepeat.setLocationRelativeTo(MultiStrategy.this);
                noRepeat.setVisible(true);
                if(noRepeat.getReturnStatus() == 1){
                    if(noRepeat.getSymbolDelayEnabled() == true){
                        inNoRepeatMode = noRepeat.getSymbolDelayEnabled();
                        previousNoRepeatModeSetting = true;
                        // The delay is in minutes; processNewlyArrivedData multiplies it by
                        // MIN_TO_MS.
                        repeatInterval = noRepeat.getTimeDelay();
                        dontRepeatForCheckBox.setSelected(inNoRepeatMode);
                        strategyDelayTable.clear();
                        setConfigStreaming();
                    }else{
                        dontRepeatForCheckBox.setSelected(false);
                        previousNoRepeatModeSetting = false;
                        inNoRepeatMode = false;
                        strategyDelayTable.clear();
                        setConfigStreaming();
                    }
                } else {
                    // Choosing a check box item flips its selection before this listener runs, so
                    // on cancel the box is set back to the mode actually in force.
                    dontRepeatForCheckBox.setSelected(inNoRepeatMode);
                }
                noRepeat.dispose();
            }
        };
        this.dontRepeatForCheckBox.addActionListener(dontRepeatListener);
        this.popupMenu.add(dontRepeatForCheckBox);
         // Switches the column under the stored popup point between graphic and text drawing. The
         // check item has already flipped when this runs, so selected means graphic and
         // setPreferText gets the opposite; invalidate and repaint redraw the column at once.
         graphicalIndicatorToolStripMenuItem.addActionListener(
                 new ActionListener() {
             public void actionPerformed(ActionEvent e) {
                 popupMenu.getInvoker();
                 // The cast holds because the popup listener disables this item whenever the
                 // invoker is not a JTable.
                 JTable invoker1 = (JTable) popupMenu.getInvoker();
                 java.awt.Point p = (java.awt.Point) invoker1.getClientProperty("popupTriggerLocation");
                 int column = rowDataTable.columnAtPoint(p);
                 TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
                 RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
                 rowDataTableColumn.setPreferText(!graphicalIndicatorToolStripMenuItem.isSelected());
                 rowDataTable.invalidate();
                 rowDataTable.repaint();
                 isGraphicalMode = rowDataTableColumn.getPreferText();
             }
         });
         this.popupMenu.add(graphicalIndicatorToolStripMenuItem);
         this.popupMenu.add(graphicalIndicatorToolStripMenuItem); 
        
        popupMenu.addSeparator();        
        
        ActionListener columnListener;        
        columnListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                logger.warn("Columns Item Clicked");
                // A fixed base configuration plus the shared column tail, so the column editor
                // opens on the columns in use now.
                String initialString = "O=8000000000000000000000000_41D_0&WN=My+Alerts"+multiStrategyConfiguration.columnsConfig+ "&col_ver=1";
                // Captures the table's column state; refreshColumns later passes new column lists
                // through columnListState.saveTo.
                columnListState.loadFrom(rowDataTable);
                ConfigWindow configWindow = new ConfigWindow((JFrame)SwingUtilities.getRoot(MultiStrategy.this),false,true,true,false,_connectionMaster,ConfigWindowManager.ConfigurationType.ALERTS,initialString );
                configWindow.setLocationRelativeTo(MultiStrategy.this);
                configWindow.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Only an OK result replaces the shared column tail; updateColumns then
                        // writes it into each watcher's config and restarts its stream, while a
                        // cancel just disposes the window.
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
        
        this.columnsMenuItem.addActionListener(columnListener);
        popupMenu.add(columnsMenuItem);
        this.popupMenu.add(this.windowNameMenuItem);

    }//init
    /**
     * Returns the SYMBOL of the row under the point, or null when no row is found, and as a side
     * effect sets the Graphical Indicator item: enabled only over a column drawn with %R or
     * RBCone, and checked when that column is not preferring text.
     */
    private String processGraphicMenuItem(java.awt.Point p) {
        String symbol = "";
        int column = rowDataTable.columnAtPoint(p);
        int row = rowDataTable.rowAtPoint(p);
        RowData rowData = tableModel.getRow(row);
        if (null == rowData)
            symbol = null;
        else        
            symbol = rowData.getAsString("SYMBOL", null);
        
        TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
        if(tableColumn instanceof RowDataTableColumn) {
            RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
            ColumnInfo columnInfo = rowDataTableColumn.columnInfo;
            if (columnInfo.getGraphics().equals("%R") || columnInfo.getGraphics().equals("RBCone")) {
                graphicalIndicatorToolStripMenuItem.setEnabled(true);
                 if (rowDataTableColumn.getPreferText()) {
                    graphicalIndicatorToolStripMenuItem.setSelected(false);
                } else {
                    graphicalIndicatorToolStripMenuItem.setSelected(true);
                }
            }
            else {
                graphicalIndicatorToolStripMenuItem.setEnabled(false);
                graphicalIndicatorToolStripMenuItem.setSelected(false);
            }
        }
        return symbol;
    }
    

    /**
     * Despite the get prefix it returns nothing: it resets selectedStrategies, empties both
     * history buffers, and for each watcher with a non-null config that is not disabled stops any
     * running history and counts it. historyStatus compares finished with this count.
     */
    public void getNumberSelectedStrategies() {
        selectedStrategies = 0;
        historyTempList.clear();
        historySortedList.clear();
        for (DataWatcher strategy : multiStrategyConfiguration.getStrategies()) {
            if ((strategy.getConfig() != null) && !strategy.getDisabled()){
                strategy.stopHistory();
                selectedStrategies++;
            }
        }
    }
    /**
     * Counts watchers that have a non-empty config and are not disabled, the same test
     * setConfigHistory uses before starting history, and so the number the 1000-row quota is
     * divided by.
     */
    private int liveStrategyCount(){
        int count = 0;
        for(DataWatcher datawatcher : multiStrategyConfiguration.getStrategies()){        
            if(datawatcher.configValid() && !datawatcher.getDisabled())
                count++;
        }
        return count;
    }
    /**
     * Lets code inside anonymous listeners, where this is the listener, pass the panel itself to
     * ConfigWindow.
     */
    public MultiStrategy getMultiStratObject() {
        return this;
    }   

    /**
     * Set by a strategy's Configure item just before the ConfigWindow that receives this panel
     * opens; null when the new-strategy entry was chosen.
     */
    private DataWatcher currentDataWatcher;

    public void setCurrentDataWatcher(DataWatcher data) {
        currentDataWatcher = data;
    }

    public DataWatcher getCurrentDataWatcher() {
        return currentDataWatcher;
    }

    public RowDataTableModel getTableModel() {
        return tableModel;

    }

    /**
     * Builds one Strategies submenu: Configure and Collaborate for any entry, Colors only for an
     * existing watcher. The check mark shows the watcher is enabled, and clicking the submenu
     * itself flips it.
     */
    private JMenuWithCheck getConfigMenu(DataWatcher watcher) {

        JMenuWithCheck menu = new JMenuWithCheck();
        String oldConfig;
        if (watcher == null) {
            oldConfig = null;
        } else {
            oldConfig = watcher._config;
            menu.setChecked(!watcher._disabled);
            String name = watcher.getName();
            // A disabled watcher has no running stream to set _name through streamingAlertsConfig,
            // so its label, like an unnamed one's, is read from the WN field of its config.
            if (name == null || name.isEmpty() || watcher.getDisabled()) {
                name = parseWindowName(watcher);
            }
            menu.setText(name);
        }

        JMenuItem configure = new JMenuItem("Configure");
        ActionListener configListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.warn("Configure Item Clicked");
                setCurrentDataWatcher(watcher);

                ConfigWindow configWindow = new ConfigWindow(
                        (JFrame) SwingUtilities.getRoot(MultiStrategy.this),
                        true, false, true, false, _connectionMaster,
                        ConfigWindowManager.ConfigurationType.ALERTS, oldConfig,
                        getMultiStratObject());
                
                configWindow.setLocationRelativeTo(MultiStrategy.this);
                configWindow.setVisible(true);
            }
        };
        configure.addActionListener(configListener);
        JMenuItem collaborate = new JMenuItem("Collaborate");
        ActionListener collaborateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the watcher's config for editing; a return status of 1 means the edited
                // text should be taken.
                CollaborateForm form = new CollaborateForm((JFrame)SwingUtilities.getRoot(MultiStrategy.this), true);
                if (watcher != null) {
                    form.setConfig(watcher._config);
                }
                form.setVisible(true);
                boolean aChangeWasMade = (form.getReturnStatus() == 1);

                if (aChangeWasMade) {
                    // The edited config replaces this strategy's config and restarts its stream;
                    // on the new-strategy entry it becomes a new strategy.
                    if (watcher == null) {
                        DataWatcher newWatcher = new DataWatcher();
                        addDataWatcher(newWatcher);
                        newWatcher.setConfig(form.getConfig());
                    } else {
                        watcher.setConfig(form.getConfig());
                    }
                }
                form.dispose();
            }
        };
        collaborate.addActionListener(collaborateListener);

        // A click on the submenu header toggles the strategy; setDisabled restarts or stops its
        // stream through startData, and the new-strategy entry has no watcher to toggle.
        menu.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (watcher == null) {
                    return;
                }
                menu.setChecked(!menu.isChecked());
                watcher.setDisabled(!menu.isChecked());
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });

        JMenuItem strategyColors = new JMenuItem("Colors");
        // Overwritten on each call; each Colors item already holds its own listener, so the field
        // keeps only the most recent one.
        this.strategyColorsListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StrategyColors sColors = new StrategyColors((JFrame)SwingUtilities.getRoot(MultiStrategy.this),true,watcher,tableModel);
                sColors.setLocationRelativeTo(MultiStrategy.this);
                sColors.setVisible(true);               
            }
        };
        strategyColors.addActionListener(strategyColorsListener);

        menu.add(configure);
        menu.add(collaborate);
        if (watcher != null) {
            menu.add(strategyColors);
            // Opaque so the item's background actually paints, previewing the strategy's colors in
            // the menu.
            strategyColors.setOpaque(true);
            strategyColors.setForeground(watcher.getForeground());
            strategyColors.setBackground(watcher.getBackground());
        }
        return menu;
    }

    private ActionListener strategyColorsListener;

    

    /**
     * Colors the cell by row state in priority order: selected row, then recent row, then the
     * colors of the watcher the row is tagged with. Any exception is logged and the component is
     * returned with the colors it already had.
     */
    @Override
    public Component prepareRenderer(
            TableCellRenderer renderer, Component component,
            int row, int column
            ) {
        // -2 marks that conversion had not happened yet, so a logged model row of -2 means
        // convertRowIndexToModel itself failed.
        int rowIndex = -2;
        try {
            rowIndex = rowDataTable.convertRowIndexToModel(row);
            if (rowIndex == -2) {
                return null;
            }
            RowData data = tableModel.getRow(rowIndex);
            boolean rowIsSelected = rowDataTable.isRowSelected(row);
            data.getAsString("TYPE");
            if (null == component) {
                return null;
            }
            if (rowIsSelected) {
                component.setForeground(Environment.getInstance().getSelectedRowForegroundColor());
                component.setBackground(Environment.getInstance().getSelectedRowBackgroundColor());

            }//if
            else if (data.isRecent()) {
                component.setForeground(Environment.getInstance().getRecentRowForegroundColor());
                component.setBackground(Environment.getInstance().getRecentRowBackgroundColor());
            }//else if            
            else {
                // The tag is put on each row by DataWatcher.streamingAlertsData or historyData; a
                // row without it makes this throw and the catch below logs it.
                DataWatcher dWatcher = (DataWatcher)data.getData().get(DataWatcher.class);
                component.setForeground(dWatcher.getForeground());
                component.setBackground(dWatcher.getBackground());
            }
        } catch (Exception e) {
            logger.warn("Exception in prepareRenderer: " + row + ", column: " + column + ", modelRow: " + rowIndex, e);
        }//catch
        return component;
    }

    /**
     * Stops each watcher's history and stream and empties the list; nothing is restarted.
     */
    public void doClose() {
        multiStrategyConfiguration.removeAllStrategies();
        
    }
 
    
    /**
     * Key of strategyDelayTable pairing a strategy config with a symbol. It overrides neither
     * equals nor hashCode, so two instances with the same strings are different map keys, which is
     * why the helper methods scan the keys instead of calling get.
     */
    public static class StrategyStruct {
        public String strategyConfig;
        public String strategySymbol;      
        public StrategyStruct(String config, String symbol){
            strategyConfig = config;
            strategySymbol = symbol;
        } 
     
    }
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(MultiStrategy.class.getName());
    /**
     * May be null; the popup listener checks it before notifying the pair's window master.
     */
    final MultiStrategyPair multiStrategyPair;
    private ColumnListState columnListState = new ColumnListState();
    private final HistoryTimeFrame timeframe;
    private HistoryModeEnum historyMode = HistoryModeEnum.Live;
    /**
     * selectedStrategies is set by getNumberSelectedStrategies and finished counts history
     * statuses that are Done or MoreAvailable; when they match, historyStatus shows the merged
     * history.
     */
    private int selectedStrategies=0, finished=0;
    /**
     * History rows keyed by their numeric ID, so the TreeMap keeps them in ascending ID order
     * across all strategies; the first row seen with an ID is the one kept.
     */
    private final Map<Long, RowData> historySortedList = new TreeMap<>();
    /**
     * Batches waiting for incremental display; non-empty means a display run is already queued on
     * the event thread.
     */
    private final java.util.List<java.util.List<RowData>> historyTempList = new java.util.ArrayList();
    /**
     * Each column's text-header flag from before textHeaders forced it on, recorded once so
     * switching text headers off restores it.
     */
    private final Map<ColumnInfo, Boolean> originallyIcon = new HashMap();
    /**
     * Symbols accepted by processNewlyArrivedData in the current streaming batch; cleared at the
     * start of each batch.
     */
    private final java.util.List<String> newlyProcessedList = new java.util.ArrayList();
    private final java.util.List<String> notInRepeatList = new java.util.ArrayList();
    /**
     * Last accepted time of each strategy config and symbol pair while no-repeat mode is on;
     * emptied whenever the mode is changed or streaming resumes from history.
     */
    Map<StrategyStruct, Date> strategyDelayTable = new HashMap();
    private boolean inNoRepeatMode = false;
    /**
     * The no-repeat choice confirmed in the NoRepeat dialog, restored when the Real Time item
     * leaves history mode.
     */
    private boolean previousNoRepeatModeSetting = false;
    /**
     * No-repeat delay in minutes, 5 by default; 5 * MIN_TO_MS gives 300000 ms.
     */
    private int repeatInterval = 5;
    /**
     * Row limit for the streaming table; streamingAlertsData trims back to it after each insert.
     */
    private static final int MAX_ITEMS = 1000;
    /**
     * Milliseconds per minute: 1000 * 60 = 60000.
     */
    private static final long MIN_TO_MS = 1000*60;
    /**
     * Set when more history arrives while a display of earlier batches is still pending.
     */
    private boolean historyUpdatedRecently;
    private javax.swing.JScrollPane jScrollPane;
    private RowDataTable rowDataTable;
    
    /**
     * Order matters: menu items exist before initPopupMenu wires them, initComponents creates the
     * table and scroll pane that initPopupMenu uses, and the multi-strategy string is loaded last,
     * after the table is bound to its model, because setConfiguration starts streaming for each
     * enabled strategy.
     */
    public MultiStrategy(ConnectionMaster connectionMaster,
                         MultiStrategyPair multiStrategyPair) {
        alertColors = new AlertColors();
        // The result of getDefault replaces the instance made just above.
        alertColors = alertColors.getDefault();
        popupMenu = new JPopupMenu();
        tableModel = new RowDataTableModel();
        multiStrategyConfiguration = new MultiStrategyConfiguration();
        strategiesMenu = new JMenu("Strategies");
        historyMenu = new JMenu("History");
        settingsToolStripMenuItem = new JMenuItem("Settings...");
        realTimeMenuItem = new JCheckBoxMenuItem("Real Time", true);
        timeFrameMenuItem = new JMenuItem("Time Frame...");
        clearMenuItem = new JMenuItem("Clear");
        columnsMenuItem = new JMenuItem("Columns...");
        windowNameMenuItem = new JMenuItem("Window Name");   
        textHeadersCheckBox = new JCheckBoxMenuItem("Text Headers");
        this.dontRepeatForCheckBox = new JCheckBoxMenuItem("Don't Repeat For...");
        this.graphicalIndicatorToolStripMenuItem = new JCheckBoxMenuItem("Graphical Indicator");


        _connectionMaster = connectionMaster;
        this.multiStrategyPair = multiStrategyPair;
        _strategyNameColumnInfo = new ColumnInfo(null);
        _strategyNameColumnInfo.setDescription("Strategy Name");
        _strategyNameColumnInfo.setFormat("strategyname");
        _strategyNameColumnInfo.setTextHeader(true);
        initComponents();
        initPopupMenu();
        timeframe = new HistoryTimeFrame((JFrame)SwingUtilities.getRoot(this),true,null);
        // Binds the real model and registers this panel, whose prepareRenderer recolors cells,
        // replacing the placeholder model set by initComponents.
        rowDataTable.setTableModel(tableModel, this);
        multiStrategyConfiguration.setConfiguration(debugMultiConfig);
    }
    /**
     * Rebuilds the table columns from _columns: removes them all, lets columnListState adjust the
     * list, puts the strategy-name column first when the tail names it, then adds each column with
     * the current header style and text preference.
     */
    public void refreshColumns(){
        if (null != _columns) {

            java.util.List<ColumnInfo> columns = _columns;

            rowDataTable.removeAllColumns();
            columns = columnListState.saveTo(columns);
            // With neither a D_ column nor StrategyName in the tail, addDefaultColumns appends
            // D_Symbol, D_Time and StrategyName to it, so the check below then adds the name
            // column in this same pass.
            if(!multiStrategyConfiguration.columnsConfig.contains("D_") && !multiStrategyConfiguration.columnsConfig.contains("StrategyName") )
              addDefaultColumns();
            if(multiStrategyConfiguration.columnsConfig.contains("StrategyName")){
                rowDataTable.addColumn(_strategyNameColumnInfo);
                // Index 0 is the name column because all columns were removed above and it was the
                // first one added.
                rowDataTable.getColumnModel().getColumn(0).setCellRenderer(new StrategyNameCellRenderer());
            }        
            allColumns.clear();  
            for (ColumnInfo columnInfo : columns) {
                  if(textHeaders){
                      if(!originallyIcon.containsKey(columnInfo)){
                          originallyIcon.put(columnInfo, columnInfo.getTextHeader());
                      }                      
                      columnInfo.setTextHeader(true);
                  }else{ // restore the header style the column had originally
                      if(originallyIcon.containsKey(columnInfo)){
                          columnInfo.setTextHeader(originallyIcon.get(columnInfo));
                      }
                  }
                  RowDataTableColumnModel cModel = (RowDataTableColumnModel) rowDataTable.getColumnModel();
                   
                  allColumns.add(columnInfo);
                  rowDataTable.addColumn(columnInfo);
                  RowDataTableColumn rowDataTableColumn = cModel.getTableColumn(columnInfo);
                  // Applies the last Graphical Indicator choice to each column rebuilt here.
                  rowDataTableColumn.setPreferText(isGraphicalMode);

            }//for
            // In allColumns the name column comes last, although in the table it comes first.
            allColumns.add(_strategyNameColumnInfo);

        }
    }
    /**
     * Appends D_Symbol, D_Time and StrategyName to the shared tail, numbering after the entries
     * already there. With the default tail ending in &show4=, splitting on &show gives five
     * non-empty parts, so the tail becomes
     * ...&show3=RD&show4=D_Symbol&show5=D_Time&show6=StrategyName&show7=. Each name fills the open
     * slot at the end, which relies on the tail ending with an empty numbered entry.
     */
    private void addDefaultColumns(){
        String[] numberOfColumns = multiStrategyConfiguration.columnsConfig.split(COLUMNS_NUMBERSSPLIT_ON);
        int totalColumns = 0;
        for(String part: numberOfColumns){
            if(!part.isEmpty())
                totalColumns = totalColumns +1;
        }
        multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "D_Symbol" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(totalColumns) + "=";//+1 because we add another
        totalColumns = totalColumns +1;
        multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "D_Time" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(totalColumns) + "=";
        totalColumns = totalColumns +1;
        multiStrategyConfiguration.columnsConfig = multiStrategyConfiguration.columnsConfig + "StrategyName" + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(totalColumns) + "=";

    }
    /**
     * Rebuilds only when the list differs by ColumnInfo.equal, so repeated column reports from the
     * watchers' streams leave the table as it is.
     */
    private void installNewColumns(java.util.List<ColumnInfo> newColumns) {
       
            if (!ColumnInfo.equal(newColumns, _columns)) {

                _columns = newColumns;
                refreshColumns();
            }
    }
    
    private void newStreamingStrategies(java.util.List<RowData> data) {
        streamingAlertsData(data );
    }
    /**
     * Switches to live data: each watcher drops its history and restarts its stream through
     * startData, which skips disabled or invalid ones, and the table is emptied.
     */
    public void setConfigStreaming() {
        setHistoryMode(HistoryModeEnum.Live);
        
        for (DataWatcher strategy : multiStrategyConfiguration.getStrategies()) {
            strategy.switchToStreaming();
        }
        
        rowDataTable.removeAllRows();
    }
    /**
     * Puts the panel into history mode: no-repeat is forced off, items meant for live data are
     * disabled, the table is emptied, and each enabled watcher with a valid config starts a
     * history request for its share of 1000 rows.
     */
    public void setConfigHistory(Date startTime, Date endTime){
        historyTempList.clear();
        inNoRepeatMode = false;
        this.columnsMenuItem.setEnabled(false);
        this.dontRepeatForCheckBox.setEnabled(false);
        this.dontRepeatForCheckBox.setState(false);
        setHistoryMode(HistoryModeEnum.HistoryLoading);
        this.realTimeMenuItem.setState(false);
        this.clearMenuItem.setEnabled(false);
        // Taken from the same test the loop uses, so whenever startHistory runs the divisor is at
        // least 1.
        int divisor = this.liveStrategyCount();
        rowDataTable.removeAllRows();
        for (DataWatcher strategy : multiStrategyConfiguration.getStrategies()) {
            if(strategy.configValid() && !strategy.getDisabled())
                strategy.startHistory(startTime, endTime, strategy, divisor);
        }       
    }
    
    /**
     * Index of the column at the viewport's top-left corner, or -1 when no column lies there;
     * streamingAlertsData drops a batch in that case.
     */
    private int getFirstDisplayedColumnIndex() {
        
        
        JViewport viewPort = this.jScrollPane.getViewport();

        Point p = viewPort.getViewPosition();

        int column = rowDataTable.columnAtPoint(p);
        return column;
    }
       
    /**
     * Handles one status from a watcher's history. Columns it carries are installed, and each Done
     * or MoreAvailable status counts one strategy finished. When the count reaches
     * selectedStrategies, the incremental rows are replaced by all rows in historySortedList,
     * reversed so the highest ID is first; with three strategies the display happens on the third
     * such status.
     */
    private void historyStatus(IHistory history) {//history status
        if (null != history.getColumns()) {
            installNewColumns(history.getColumns());
        }//if
        if (history.getHistoryDisposition() == IHistory.HistoryDisposition.Done
                || history.getHistoryDisposition() == IHistory.HistoryDisposition.MoreAvailable) {
            finished++;            
        }
        if(finished == selectedStrategies){
            setHistoryMode(HistoryModeEnum.HistoryDone);
            // Emptying the buffer means a display run still queued finds nothing to add on top of
            // the full list.
            historyTempList.clear();
            try{
            rowDataTable.removeAllRows();
                java.util.List<RowData> alerts = new ArrayList<>();
                for(RowData rowData:historySortedList.values()){
                    alerts.add(rowData);
                }
                Collections.reverse(alerts);
                rowDataTable.addRows(alerts);
            }catch(Exception ex){
                logger.warn(ex);

            }
        }        
       
        
    }
   /**
    * Buffers one batch from a watcher's history. Batches arriving before the table has columns are
    * dropped. Rows with a numeric ID also go into historySortedList for the final sorted display;
    * rows without one, or with an ID that does not parse, are only shown incrementally.
    */
   private void historyData(final java.util.List<RowData> alerts, DataWatcher dataWatcher) {//history data

        if(rowDataTable.getColumnCount() > 0 ){
            for(RowData rowData:alerts){
                
                if(!rowData.getData().containsKey("ID"))
                    continue;
                long number;
                String numstring = rowData.getAsString("ID");
                try{
                    number = Long.parseLong(numstring);
                }catch(NumberFormatException ex){
                    logger.info(ex);
                    continue;
                }
                rowData.getData().put(DataWatcher.class, dataWatcher); // the colors will all match afterwords
                // A duplicate ID keeps the row stored first.
                if(!historySortedList.containsKey(number))
                    historySortedList.put(number, rowData);
            }
            // An empty buffer means no display is queued yet, so one is scheduled; otherwise the
            // queued run is told to wait one more turn.
            if (historyTempList.isEmpty())
                displayTempHistoryDataSoon();
            else
                historyUpdatedRecently = true;
            historyTempList.add(alerts);
        }
    }
    /**
     * Runs on the event thread. While batches keep arriving between runs, each run only clears the
     * flag and requeues itself; the first run after a quiet turn appends the buffered batches in
     * arrival order and empties the buffer. For example, with batches A and B in one burst, A
     * queues a run, B sets the flag, the first run requeues, and the second adds A's rows then
     * B's.
     */
    private void displayTempHistoryData() {
        if (historyUpdatedRecently) {
            historyUpdatedRecently = false;
            // We need to wait a while.  We get into a
            // runaway condition if we do it now.
            // We will do it in a few milliseconds.
            displayTempHistoryDataSoon();
        } else {
            for (java.util.List<RowData> batch : historyTempList) {
                for(RowData rowData:batch){
                    rowDataTable.addRow(rowData);
                }
            }
            historyTempList.clear();
        }
    }      
    /**
     * invokeLater queues the run behind history callbacks already posted, giving them a chance to
     * set historyUpdatedRecently first.
     */
    private void displayTempHistoryDataSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                displayTempHistoryData();
            }
        });
    }
    
    /**
     * Adds one streaming batch to the table. The batch is dropped when no column is at the
     * viewport's origin; columns are built if the table has none; each row is inserted unless
     * history rows are excluded or no-repeat mode rejects it; and after each row the table is
     * trimmed to MAX_ITEMS.
     */
    private void streamingAlertsData(final java.util.List<RowData> data ) {          
        notInRepeatList.clear();
        newlyProcessedList.clear();
        boolean removedItems = false;

        int firstColumn = getFirstDisplayedColumnIndex();

        if (-1 == firstColumn)
            return;
            if(rowDataTable.getColumnCount() == 0) //this data has no original column info    
                refreshColumns();
            for(RowData rowData: data){                    
                if((debugAllowHistory || !rowData.getAsString("HISTORICAL").equals("1")))
        if(!inNoRepeatMode || (inNoRepeatMode && processNewlyArrivedData(rowData))) // need to add it into the table)
                    rowDataTable.insertRow(rowData);
                // Removes the row at index MAX_ITEMS until the count is back to the limit: with
                // 1000 rows one insert makes 1001 and the row at index 1000 is removed.
                while (rowDataTable.getRowCount() > MAX_ITEMS) {                
                    rowDataTable.removeRow(MAX_ITEMS);
                    removedItems = true;

                }
            }        
    }
    
    /**
     * Decides whether a row may be shown under no-repeat mode, keyed by its watcher's config and
     * its symbol. A pair not yet seen is stored with the row's TIME and accepted. A pair seen
     * before is accepted only when at least repeatInterval minutes have passed since the stored
     * time, and the stored time then moves forward. With the 5-minute default, rows at minutes 0,
     * 3 and 6 give accept, reject (180000 < 300000 ms) and accept.
     */
    private boolean processNewlyArrivedData(RowData rowData) {
        
        String symbol = rowData.getAsString("SYMBOL");
        String stratConfig = ((DataWatcher) rowData.getData().get(DataWatcher.class)).getConfig();
        
        
        
        Date time = ServerFormats.decodeServerTime(rowData.getAsString("TIME"));
        if (!areStrategyAndSymbolPresent(stratConfig, symbol)) {
            strategyDelayTable.put(new StrategyStruct(stratConfig, symbol), time);
        } else { // else is it time to remove it
            if (!inNoRepeatMode) {
                return false;
            }    
            Date tableTime = fetchStoredDictionaryTime(stratConfig, symbol);
            long elapsedTime = time.getTime() - tableTime.getTime();         
            if (elapsedTime < (repeatInterval * MIN_TO_MS)) { // this is the duration to clear this strategy                                
                return false;
            }
            removeStrategyStruct(stratConfig, symbol);
            // The old entry must be removed first: keys compare by identity, so putting a new
            // struct without removing would leave two entries for the pair.
            strategyDelayTable.put(new StrategyStruct(stratConfig, symbol), time);            
        }
        newlyProcessedList.add(symbol);
        return true;
    }    
    /**
     * Falls back to the current time when the pair is missing; processNewlyArrivedData calls it
     * only after areStrategyAndSymbolPresent returned true.
     */
    private Date fetchStoredDictionaryTime(String strategy, String symbol) {
        Date date = new Date();
        for (StrategyStruct entry : strategyDelayTable.keySet()) {
            if(entry.strategyConfig.equals(strategy) && entry.strategySymbol.equals(symbol)){
                date = strategyDelayTable.get(entry);
                break;
            }
        }
        return date;
    }
    private boolean areStrategyAndSymbolPresent(String strategy, String symbol) {
        for (StrategyStruct entry : strategyDelayTable.keySet()) {
            if(entry.strategyConfig.equals(strategy) && entry.strategySymbol.equals(symbol))
                return true;
        }
        return false;
    }
    private void removeStrategyStruct(String strategy, String symbol) {
         for (StrategyStruct entry : strategyDelayTable.keySet()) {
            if(entry.strategyConfig.equals(strategy) && entry.strategySymbol.equals(symbol)){
                // Leaving the loop right after removing keeps the key-set iterator from being used
                // after the map changed, which would throw ConcurrentModificationException.
                strategyDelayTable.remove(entry);
                break;
            }
        }
    }
   
    /**
     * Builds the scroll pane and table; the four-by-four placeholder model is replaced when the
     * constructor calls setTableModel.
     */
    private void initComponents() {

        jScrollPane = new javax.swing.JScrollPane();
        rowDataTable = new com.meldevik.util.RowDataTable();

        setLayout(new java.awt.BorderLayout());

        rowDataTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane.setViewportView(rowDataTable);

        add(jScrollPane, java.awt.BorderLayout.CENTER);
    }


    /**
     * One strategy in the panel. It holds at most one streaming source and one history source,
     * started and stopped through the connection master; their callbacks are reposted to the event
     * thread, where anything from a source that is no longer current is ignored.
     */
    public class DataWatcher implements IStreamingAlerts.Callbacks, IHistory.Callbacks {

        private IStreamingAlerts _streamingAlerts;
        private IHistory _history;
        /**
         * Strategy config including the shared column tail appended by replaceColumnData; null or
         * empty means the watcher is not started.
         */
        private String _config;
        /**
         * Window name reported by the stream; read by the strategy-name column and the submenu
         * label.
         */
        private String _name;
        private Color _foreGround;
        private Color _backGround;
        private boolean _disabled = false;

        /**
         * Stops any current stream, then starts a new one only when enabled with a valid config. A
         * disabled watcher with a valid config still gets the current column tail written into its
         * config.
         */
        public void startData() {

            if (null != _streamingAlerts) {
                _streamingAlerts.stop();
                _streamingAlerts.setCallbacks(null);
                _streamingAlerts = null;
            }

            if (!_disabled && configValid()) {
                // The column tail goes into the config before it is sent, so each stream reports
                // the shared columns.
                replaceColumnData();
                _streamingAlerts
                        = _connectionMaster.getStreamingAlertsManager().getAlerts(
                                _config
                        );
                _streamingAlerts.setCallbacks(this);
                _streamingAlerts.start();
            }
            if (_disabled && configValid()) {
                replaceColumnData();
            }

        }

        @Override
        public void streamingAlertsData(

                final java.util.List<RowData> data,
                final IStreamingAlerts source) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A stream replaced or stopped after this was posted is no longer
                    // _streamingAlerts, so its late data is dropped. Accepted rows are tagged with
                    // this watcher for colors and the name column.
                    if (_streamingAlerts == source) {
                        for (RowData rowData : data) {
                            rowData.getData().put(DataWatcher.class, DataWatcher.this);
                        }
                        newStreamingStrategies(data);
                    }
                }
            });
        }

        @Override
        public void streamingAlertsConfig(
                final IStreamingAlerts source) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (_streamingAlerts == source) {
                        // The source's config and window name replace the local ones, and its
                        // columns may rebuild the table.
                        _config = source.getConfig();
                        _name = source.getWindowName();
                        installNewColumns(source.getColumns());
                    }
                }
            });
        }
        public boolean configValid(){
            return null != _config && !_config.equals("");
        }
        /**
         * Stops history, then setConfig(null) makes startData stop the stream without starting
         * another.
         */
        private void stop() {
            stopHistory();
            setConfig(null);
        }

        private void stopStreaming() {
            if (null != _streamingAlerts) {
                _streamingAlerts.stop();
                _streamingAlerts.setCallbacks(null);
                _streamingAlerts = null;
            }
        }

        /**
         * Stops streaming and requests history for watcher's config, with callbacks to this
         * watcher; setConfigHistory passes this same watcher. Each request gets 1000 divided by
         * divisor, truncated: 3 strategies give 333 rows each, 7 give 142.
         */
        public void startHistory(Date startTime, Date endTime, DataWatcher watcher, int divisor) {

            double quota = 1000.0/divisor;
            int max = (int)quota;

            HistoryManager.HistoryRequest request = new HistoryManager.HistoryRequest();
            request.setConfig(watcher.getConfig());
            request.setStartTime(startTime);
                 
            request.setEndTime(endTime);
            request.setMaxCount(max); // 1000 rows shared among the live strategies
            watcher.stopStreaming();
            _history = _connectionMaster.getHistoryManager().getHistory(request);
            _history.setCallbacks(this);
            _history.start();
        }

        public void stopHistory() {
            if (null != _history) {
                _history.stop();
                _history.setCallbacks(null);
                _history = null;
            }
        }

        public String getConfig() {
            return _config;
        }

        /**
         * Rewrites the column tail for a non-empty config and then restarts through startData,
         * which rewrites it again; the rewrite gives the same result twice. A null or empty config
         * leaves the watcher stopped.
         */
        public void setConfig(String config) {
            _config = config;
            if (config != null && !config.isEmpty()) {
                replaceColumnData();

            }
            startData();
        }

        public boolean getDisabled() {
            return _disabled;
        }

        /**
         * Acts only on a change; startData then stops the stream for a disabled watcher or starts
         * it for an enabled one with a valid config.
         */
        public void setDisabled(boolean disabled) {
            if (_disabled != disabled) {
                _disabled = disabled;
                startData();
            }//if
        }//setDisabled

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setForeground(Color foreGround) {
            _foreGround = foreGround;
        }

        public Color getForeground() {
            return _foreGround;
        }

        public void setBackground(Color backGround) {
            _backGround = backGround;
        }

        public Color getBackground() {
            return _backGround;
        }

        /**
         * Cuts the config at the first &show0 and appends the shared tail and col_ver=1; anything
         * after &show0 in the old config is dropped. For X&WN=Y&show0=Price&col_ver=1 and the
         * default tail, the result is
         * X&WN=Y&show0=Price&show1=TV&show2=RV&show3=RD&show4=&col_ver=1. Callers make sure
         * _config is not null.
         */
        private void replaceColumnData() {
            String colStringStart = COLUMNS_NUMBERSSPLIT_ON + "0";
            int stringLocation = _config.indexOf(colStringStart);
            if (stringLocation != -1) { // not going to bother checking for stand alone
                _config = _config.substring(0, stringLocation);
            }
            _config = _config + multiStrategyConfiguration.columnsConfig + "&col_ver=1";
        }
        /**
         * Converts either the historical data or the
         * streaming data to real time data.  It will
         * disconnect/stop one source of data
         * and start the other.
         */
        public void switchToStreaming() {
            stopHistory();
            startData();
        }

    /**
     * Empty batches are ignored; others go to historyData on the event thread if source is still
     * this watcher's history.
     */
    @Override
    public void onHistoryData(final java.util.List<RowData> alerts,
            final IHistory source) {
        if (alerts.size() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (_history == source) {
                        historyData(alerts, DataWatcher.this);
                    }
                }
            });

        }
    }

    /**
     * Each status is passed on while source is still this watcher's history; historyStatus counts
     * only Done and MoreAvailable.
     */
    @Override
    public void onHistoryStatus(final IHistory source) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (_history == source) {
                    historyStatus(source);
                }
            }
        });
    }
}

    /**
     * Reads the URL-encoded value after &WN= up to the next ampersand. For
     * ...&WN=52+Week+High&show0=... it returns 52 Week High; a config without &WN= gives (No
     * Name).
     */
    private String parseWindowName(DataWatcher strategy) {
        String configString = strategy._config;
        String [] firstPass = configString.split("&WN=");
        if (firstPass.length == 1) {
            return "(No Name)";
        } else {          
            String[] lastPass = (firstPass[1].split("&"));
            try {
                return URLDecoder.decode(lastPass[0], "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                logger.warn(ex);
                return "(No Name)";//encoding format not supported?                
            }            
        }
    }
    
    /**
     * Only appends to the list; the caller starts the watcher with setConfig.
     */
    public void addDataWatcher(DataWatcher watcher) {
        multiStrategyConfiguration.getStrategies().add(watcher);
        
    }

    /**
     * Only removes from the list; it does not stop the watcher's stream or history.
     */
    private void removeDataWatcher(DataWatcher watcher) {
        multiStrategyConfiguration.getStrategies().remove(watcher);
    }
    /**
     * Holds the watcher list and the column tail they share, and converts between the watchers and
     * a single comma-separated string for collaboration and startup.
     */
    private class MultiStrategyConfiguration {
        private java.util.List<DataWatcher> strategies = new ArrayList<>();
        public java.util.List<DataWatcher> getStrategies() {
            return strategies;
        }
        /**
         * Shared column tail. It begins with &show0 so replaceColumnData can find and swap it, and
         * ends with an empty numbered entry that addDefaultColumns fills.
         */
        public String columnsConfig = "&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
        private static final String FOREGROUND_PREFIX = "&Foreground=";
        private static final String BACKGROUND_PREFIX = "&Background=";
        /**
         * Each watcher is stopped before the list is emptied so no stream keeps feeding rows
         * tagged with a dropped watcher.
         */
        public void removeAllStrategies() {
            for (DataWatcher data : strategies) {
                data.stop();
            }
            strategies.clear();
        }
        public void configureStrategy(DataWatcher dataWatcher) {
            dataWatcher.getConfig();
        }
        /**
         * Joins all strategies with a valid config into one comma-separated string, shows it in
         * CollaborateForm, and loads the edited string if the form returns 1. The colors are
         * written as their RGB values, black on white when unset, so reading the string back
         * restores them. Returns true only when a new configuration was loaded.
         */
        public boolean collaborateAll() {
            CollaborateForm form = new CollaborateForm((JFrame)SwingUtilities.getRoot(MultiStrategy.this), true);
            String multi = "";
            boolean first = true;
            for (DataWatcher strategy : strategies) {
                if (strategy.configValid()) {

                    if (first) {
                        first = false;
                    } else {
                        multi += ',';
                    }
                    String foreground = Integer.toString((strategy.getForeground() == null ? Color.BLACK : strategy.getForeground()).getRGB());
                    String background = Integer.toString((strategy.getBackground() == null ? Color.WHITE : strategy.getBackground()).getRGB());
                    multi
                            += strategy.getConfig()
                            + FOREGROUND_PREFIX + foreground
                            + BACKGROUND_PREFIX + background;
                    // The disabled marker comes last; generateMultiStrategy splits it off before
                    // the colors.
                    if(strategy.getDisabled())
                        multi += "&disabled=1";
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
         * One parsed segment: config without columns or colors, its column tail, colors as RGB
         * ints, and the disabled flag.
         */
        private class Strategies{
            public String SingleConfig = "";
            public String Columns = "";
            public int ForeGroundColor = 0;
            public int BackGroundColor = 0;
            public boolean Disabled = false;
        }
        /**
         * Appended after a parse failure when at least one segment was already parsed.
         */
        private final String DEFAULT_CONFIG = "O=8000000000000000000000000_41D_0&WN=My+Alerts&show0=Price&show1=TV&show2=RV&show3=RD&show4=";
        private final String MULTI_SPLIT_ON = ",";
        private final String COLUMNS_NUMBERSSPLIT_ON = "&show";
        /**
         * Concatenation makes this &show0, the start of a column tail.
         */
        private final String  COLUMNS_SPLIT_ON = COLUMNS_NUMBERSSPLIT_ON + 0;
        private final String FOREGROUND_SPLIT = FOREGROUND_PREFIX;
        private final String BACKGROUND_SPLIT = BACKGROUND_PREFIX;
        private final String DISABLE_SPLIT = "&disabled=";
        
        /**
         * String.split keeps a leading empty string when the text starts with the separator, as a
         * tail starting with &show does; these are removed so index 0 is the first real part.
         */
        private String[] stripEmpties(
                String[] strings
        ){
            java.util.List<String> temp = new ArrayList<>();//removed if empty
            for(String str: strings){
                if(!str.isEmpty())
                    temp.add(str);
            }
            
            return temp.toArray(new String[temp.size()]); 
        }
        /**
         * Splits on commas, then for each segment peels off, in order, the disabled marker, the
         * colors after &Foreground=, and the column tail after &show0, and splits the colors on
         * &Background=. For X&show0=Price&show1=TV&Foreground=-1&Background=-256 the config is X,
         * the tail &show0=Price&show1=TV&show2= and the colors -1 and -256.
         */
        private java.util.List<Strategies> generateMultiStrategy(String str) {
                java.util.List<Strategies> result = new java.util.ArrayList<>();
            try {
                String[] segments = stripEmpties(str.split(MULTI_SPLIT_ON));

                for (String seg
                        : segments) {
                    Strategies strat = new Strategies();
                    String [] DisabledState = stripEmpties(seg.split("&disabled="));
                    String [] configSplit = stripEmpties(DisabledState[0].split(FOREGROUND_SPLIT));
                    String SingleConfig = configSplit[0];
                    String [] strategyColumns = stripEmpties(SingleConfig.split(COLUMNS_SPLIT_ON));
                    // No column tail: the strategy gets an empty &show0= entry.
                    if(strategyColumns.length == 1){
                        strat.SingleConfig = strategyColumns[0];
                        strat.Columns = COLUMNS_SPLIT_ON + "=";
                    }else {
                        String [] numberOfColumns = stripEmpties(strategyColumns[1].split(COLUMNS_NUMBERSSPLIT_ON));
                        int noColmns = numberOfColumns.length;
                        strat.SingleConfig = strategyColumns[0];
                        strat.Columns = COLUMNS_SPLIT_ON + strategyColumns[1] + COLUMNS_NUMBERSSPLIT_ON + Integer.toString(noColmns) + "=";
                    }
                    String [] colorsSplit = configSplit.length > 1
                            ? stripEmpties(configSplit[1].split(BACKGROUND_SPLIT)) : new String[0];
                    // Colors are ints in the form Color.getRGB() produces. A missing background
                    // falls back to white. If neither color is present, it is black on white.
                    if(colorsSplit.length == 2){
                        strat.ForeGroundColor = Integer.parseInt(colorsSplit[0]);
                        strat.BackGroundColor = Integer.parseInt(colorsSplit[1]);
                    }
                    else if(colorsSplit.length == 1){
                        strat.ForeGroundColor = Integer.parseInt(colorsSplit[0]);
                        strat.BackGroundColor = Color.WHITE.getRGB();
                    }
                    else {
                        strat.ForeGroundColor = Color.BLACK.getRGB();
                        strat.BackGroundColor = Color.WHITE.getRGB();
                    }
                    // Any non-empty text after &disabled= marks the strategy disabled; the value
                    // itself is not read.
                    if(DisabledState.length == 2){
                        strat.Disabled = true;
                    }
                    result.add(strat);
        
                }
                
            } catch (Exception ex) {
                // On an exception, such as a color that is not an integer, the segments parsed
                // before it are kept and the rest dropped; if none were parsed nothing is loaded,
                // otherwise DEFAULT_CONFIG in black on white is added.
                logger.warn("Parsing multistrat", ex);
                if(result.size() == 0){return result;}
                // set default config and colors
                Strategies strat = new Strategies();
                strat.SingleConfig = DEFAULT_CONFIG;
                strat.ForeGroundColor = Color.BLACK.getRGB();
                strat.BackGroundColor = Color.WHITE.getRGB();
                result.add(strat);
            }
       
            return result;
               
            
        }
        /**
         * Replaces the watchers with those parsed from configuration; an empty parse leaves the
         * current ones running. The first segment's column tail becomes the shared one before the
         * new watchers are built, so each setConfig writes it into its config.
         */
        public void setConfiguration(String configuration) {
            
            java.util.List<Strategies> newStrategies = generateMultiStrategy(configuration);
            if(newStrategies.size() > 0){
                columnsConfig = newStrategies.get(0).Columns;
                removeAllStrategies();
                for(Strategies strategy : newStrategies){
                    DataWatcher data = new DataWatcher();
                    data.setConfig(strategy.SingleConfig);
                    data.setForeground(new Color(strategy.ForeGroundColor));
                    data.setBackground(new Color(strategy.BackGroundColor));
                    // setConfig has already started the stream because a new watcher starts
                    // enabled; setDisabled(true) then stops it for a disabled strategy.
                    data.setDisabled(strategy.Disabled);
                    strategies.add(data);
                }
            }
        }
        /**
         * setConfig with each watcher's own config writes the new tail into it and restarts its
         * stream, leaving disabled or empty ones stopped.
         */
        public void updateColumns() {
            for (DataWatcher data : strategies) {
                data.setConfig(data._config);
            }
        }
    }
    /**
     * Shows the window name of the watcher a row is tagged with. getTableCellRendererComponent
     * stores the table and row, and the text is looked up when the label paints.
     */
    private static class StrategyNameCellRenderer extends JLabel
            implements TableCellRenderer {
    
        private RowDataTable rowDataTable;  
        private Color        color;         
        private int          row;     
       
        private int          column;  

        
        public Component getTableCellRendererComponent(JTable table, 
                                                       Object value, 
                                                       boolean isSelected, 
                                                       boolean hasFocus,
                                                       int    row, 
                                                       int    column)
        {
            // All variations of this code should start like this.
            setOpaque(true);
            Font tableFont = table.getFont();
            setFont(tableFont);
            rowDataTable = (RowDataTable)table; 
            color    = rowDataTable.getForeground();     
            this.row = row;
        
       
            this.column = column;
    
            return this;
        } // getTableCellRendererComponent()
    
        
        /**
         * Handle the actual drawing of this cell.  This is called by the 
         * super class implementation.
         * @param g The Graphics object used for drawing.
         */
    
        protected void paintComponent( Graphics g )
        {
            TableModel tm = rowDataTable.getModel();
            RowDataTableModel rModel = (RowDataTableModel) tm;
            // Rows past the model's count show empty text.
            if (row > rModel.getRowCount()) {
                setText("");
            } else {
                RowData rowData = rModel.getRow(row);
                if (rowData.getData().containsKey(DataWatcher.class) ) {
                    DataWatcher watcher = (DataWatcher)rowData.getData().get(DataWatcher.class);
                   
                    // _name is set from the stream's window name by streamingAlertsConfig and is
                    // null before that.
                    setText(watcher._name);//local list for names
                } else {
                    setText("");
                }
            }
            // The text must be set before the label paints itself here.
            super.paintComponent( g );
        } // paintComponent()
       
    }//StrategyNameCellRenderer
}
