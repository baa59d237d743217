/*
 * Shows a chosen subset of trade records in a scrolling Swing table. Each filter method clears the
 * shared filtered list and refills it from the full record list. It keeps a record by a numeric
 * range, a string match or the day the trade opened or closed, then calls bindToTable to rebuild
 * the table. The table starts from the record's base columns, adds one column per extra header,
 * and turns each filtered record into a row. No table is shown until a filter has run, because the
 * constructor never binds.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class OddsMakerTrades extends JFrame {
    /**
     * The full record set given at construction; the filters read it and never change it.
     */
    private List<OddsMakerTradeRecord> tradeRecords = new ArrayList<OddsMakerTradeRecord>();
    /**
     * Shared by every filter and by the average and maximum helpers; each filter clears it first,
     * so results from earlier filters never carry over.
     */
    private final List<OddsMakerTradeRecord> filteredRecords = new ArrayList<OddsMakerTradeRecord>();
    private List<String> addedColumns = new ArrayList<String>();
    /**
     * initComponents runs first so the BorderLayout is set before any table is added.
     */
    public OddsMakerTrades(List<OddsMakerTradeRecord> tradeRecords,List<String> addedColumns) {
        initComponents();
        this.tradeRecords = tradeRecords;
        this.addedColumns = addedColumns;
        setTitle("Trades");
    }
    /**
     * Must run after filteredRecords is filled, since the extra-column statistics and the rows
     * both come from that list.
     */
    public void bindToTable(){
        ArrayList<ColumnInfo> columnInfos = OddsMakerTradeRecord.getColumnInfo();
        for(String columnHeader : addedColumns){
            Double maxValueInTradeSet = getMaxValueInTradeSet(columnHeader);
            Double avgValueInTradeSet = getAvgValueInTradeSet(columnHeader);
            String sizeHint = "";
            double rounder = .01;
            int decimalPlaces = 2;
            // For example, an average of 2500 gives a rounder of 1.0 and 0 decimal places, while
            // an average of 12.3 keeps 0.01 and 2. A null average, where no record has the value,
            // keeps two decimals.
            if(null != avgValueInTradeSet && avgValueInTradeSet > 1000.0){ //big numbers get no decimals
                rounder = 1.0;
                decimalPlaces = 0;
            }
            // Rounds the maximum to the rounder's step: 3.14159 with a rounder of .01 gives
            // round(314.159) = 314, times .01, about 3.14.
            if(null != maxValueInTradeSet)sizeHint = String.valueOf(Math.round(maxValueInTradeSet/rounder)*(rounder));
            ColumnInfo columnInfo = getColumnInfoFromHeader(columnHeader, String.valueOf(decimalPlaces));
            columnInfos.add(columnInfo);
        }
        //add rows
        ArrayList<RowData> rowDatas = new ArrayList<RowData>();
        for(OddsMakerTradeRecord tradeRecord : filteredRecords){
            RowData rowData = tradeRecord.toRowData();
            rowDatas.add(rowData);
        }
        RowDataTableModel model = new RowDataTableModel(columnInfos,rowDatas);
        RowDataTable table = new RowDataTable(model,columnInfos);
        JScrollPane scrollPane = new JScrollPane(table);
        // Clearing the content first makes a repeated filter replace the old scroll pane instead
        // of stacking a second one; validate then lays out the new one.
        getContentPane().removeAll();
        add(scrollPane);
        validate();
    }
    /**
     * The wire name is "c_" plus the text the pattern captures between square brackets in the
     * header.
     */
    private ColumnInfo getColumnInfoFromHeader(String header, String format){
        String description = OddsMakerUtils.getDescriptionFromHeader(header);
        String type = OddsMakerUtils.getMatch("\\((.+)\\)", header);
        String code = OddsMakerUtils.getMatch("\\[(.+)\\]", header);
        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.setDescription(description);
        columnInfo.setWireName("c_"+code);
        columnInfo.setInternalCode(code);
        columnInfo.setFormat("2");
        columnInfo.setTextHeader(false);
        return columnInfo;
    }
    /**
     * Only records with a non-null value are summed and counted, so values 2, null and 4 give 3.0.
     * It returns null when no record has a value, which avoids dividing by zero.
     */
    private Double getAvgValueInTradeSet(String columnHeader){
        double totalValue = 0.0;
        int count = 0;
        for(OddsMakerTradeRecord tradeRecord : filteredRecords){
            Double value = tradeRecord.getFilterValueAsDouble(columnHeader);
            if(null != value){
                count++;
                totalValue+=value;
            }
        }
        if(count > 0){
            return totalValue/count;
        }else{
            return null;
        }
    }
    /**
     * Returns null when no filtered record has a value for the header.
     */
    private Double getMaxValueInTradeSet(String columnHeader){
        Double maxValue = null;
        for(OddsMakerTradeRecord tradeRecord : filteredRecords){
            Double value = tradeRecord.getFilterValueAsDouble(columnHeader);
            if(null != value && (null == maxValue || value > maxValue)){
                maxValue = value;
            }
        }
        return maxValue;
    }
    //for numeric filters
    public void applyFilter(String filterVariable, Double filterMin, Double filterMax){
        filteredRecords.clear();
        for(OddsMakerTradeRecord tradeRecord : tradeRecords){
            // With both bounds null, this picks the records that have no value for the variable.
            if(null == filterMin && null == filterMax){// no range: keep records without a value
                if(null == tradeRecord.getFilterValueAsDouble(filterVariable)){
                    filteredRecords.add(tradeRecord);
                }
            }else{
                Double asDouble = tradeRecord.getFilterValueAsDouble(filterVariable);
                if(null != asDouble){
                    // The range is half-open, so with bounds 5 and 10 a value of 10 is left out.
                    // Records without a value are skipped.
                    if(asDouble >= filterMin && asDouble < filterMax){
                        filteredRecords.add(tradeRecord);
                    }
                }
            }
        }
        bindToTable();
    }
    public void applyFilter(String filterVariable, String filterValue){
        filteredRecords.clear();
        for(OddsMakerTradeRecord tradeRecord : tradeRecords){
            if(tradeRecord.filterEquals(filterVariable, filterValue)){
                filteredRecords.add(tradeRecord);
            }
        }
        bindToTable();
    }
    public void applyOpenDateFilter(Date openDate){
        filteredRecords.clear();
        for(OddsMakerTradeRecord tradeRecord : tradeRecords){
            // Matches on the record's entry time, using the day comparison in
            // OddsMakerUtils.sameDay.
            if(OddsMakerUtils.sameDay(tradeRecord.getEntryTime(), openDate)){
                    filteredRecords.add(tradeRecord);
            }
        }
        bindToTable();
    }
    public void applyCloseDateFilter(Date closeDate){
        filteredRecords.clear();
        for(OddsMakerTradeRecord tradeRecord : tradeRecords){
            // Uses the exit time, so a trade can match here on a different day from the one it
            // opened.
            if(OddsMakerUtils.sameDay(tradeRecord.getExitTime(), closeDate)){
                filteredRecords.add(tradeRecord);
            }
        }
        bindToTable();
    }
    private void initComponents() {
        setLayout(new BorderLayout());
    }
}
