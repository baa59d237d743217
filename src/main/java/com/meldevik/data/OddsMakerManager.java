/*
 * Builds OddsMaker back-test jobs from a user's choices, sends them to the server and routes the
 * server's replies back to per-job callbacks. An OddsMakerRequest holds the choices. When it is
 * saved to or loaded from an XML description, its enum settings are converted to and from
 * radio-button flags. Calling start on a job from getOddsMaker registers it in the manager's id
 * map and, when a connection exists, sends an oddsmaker_new_request message; each new connection
 * resends every registered job. Replies on the shared listen channel carry a WINDOW id, which the
 * manager uses to hand each element to its job, and one mutex guards the shared state.
 */
package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Owns the map of running jobs and the current server connection. The package-private constructor
 * needs a ConnectionLifeCycle so the manager learns of every new connection and can resend work on
 * it.
 */
public class OddsMakerManager {

    private static final Logger logger = Logger.getLogger(OddsMakerManager.class.getName());
    
    /**
     * A description of what the user has chosen to do.
     */
    static public class OddsMakerRequest {
        /**
         * Not written by save or read by load. It is sent as xml_mode and decides whether progress
         * messages reach oddsMakerProgressXml.
         */
        private boolean                 xmlMode;
        /**
         * Sent as success_direction "+" when true and "-" when false. It also picks the final
         * letter of the trailing-stop code sent as exit_condition: D when true, U when false.
         */
        private boolean                 successDirectionUp;
        /**
         * True sends success_type "%", false sends "$". It is persisted through the
         * RDO_BY_AT_LEAST_PERCENT and RDO_BY_AT_LEAST_DOLLAR flags, and load rebuilds it from the
         * percent flag alone.
         */
        private boolean                 successTypePercent;
        private double                  successMinMove;
        /**
         * Entry window bounds in minutes, sent as entry_time_start and entry_time_end; load
         * defaults them to 0 and 30.
         */
        private int                     entryTimeStart;
        private int                     entryTimeEnd;
        /**
         * Starts as MinutesAfterEntry with timeoutMinutes at 60. When no RDO_EXIT_* attributes are
         * present, load picks Close, because all four of those flags default to true and Close is
         * checked first.
         */
        private TimeoutType             timeoutType = TimeoutType.MinutesAfterEntry;
        private int                     beforeCloseMinutes;
        private int                     timeoutMinutes = 60;
        private int                     atOpenDays;
        private int                     atCloseDays;
        /**
         * Starts at 63, but load falls back to 1 when DAYS_OF_TEST is missing from the
         * description.
         */
        private int                     daysOfTest = 63;
        private int                     skipDays;
        /**
         * The check flag and its value are stored separately, so a value survives save and load
         * while unchecked; getProfitTarget joins them for the server request.
         */
        private boolean                 profitTarget;
        private Double                  profitTargetValue;
        /**
         * Same split as the profit target: getStopLoss returns stopLossValue only while this flag
         * is true.
         */
        private boolean                 stopLoss;
        private Double                  stopLossValue;
        private boolean                 stopLossWiggle;
        /**
         * Sent unchanged as entry_condition and saved as ENTRY_CONDITION; load defaults it to an
         * empty string.
         */
        private String                  entryCondition;
        /**
         * Decides how exit_condition is built in sendRequestNow. The trailing-stop and bars
         * numbers below are used only for the two trailing types, and the alert text only for
         * Alert.
         */
        private ExitConditionType       exitConditionType = ExitConditionType.None;
        private double                  exitConditionTrailingStop;
        private double                  exitConditionBars;
        private String                  exitConditionAlert;
        private SelectedLocation        location = SelectedLocation.US;
        private boolean                 requestCsvFile;
        /**
         * Only saved and loaded; sendRequestNow does not send it.
         */
        private OddsMakerColumnConfiguration columnConfig = OddsMakerColumnConfiguration.Strategy; 
        /**
         * These ten flags mirror the dialog's radio groups. Just before save writes them, they are
         * derived from the enum and boolean settings; during load they are turned back into those
         * settings. Between those calls they can disagree with the settings they mirror.
         */
        private boolean rdoExitAtClose;               //Radio button   
        private boolean rdoExitTimeFutureClose;       //Radio button
        private boolean rdoExitAtOpen;                //Radio button
        private boolean rdoExitTimeMinutesAfter;      //Radio button
        private boolean rdoByAtLeastDolloar;          //Radio button
        private boolean rdoByAtLeastPercent;          //Radio button
        private boolean rdoExitCondNone;              //Radio button
        private boolean rdoExitCondPercent;           //Radio button
        private boolean rdoExitCondBars;              //Radio button
        private boolean rdoExitCondAnotherAlert;      //Radio button
        
        /**
         * Writes every setting as attributes of a new ODDSMAKER child of description. Booleans
         * become "1" or "0" and enums their constant names. Each radio group is refreshed from its
         * setting before it is written.
         */
        public void save(
            Element description) {
            Element oddsMakerElement = XmlHelper.newElement(description, 
                                                            "ODDSMAKER");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "LONG", 
                                   isSuccessDirectionUp()? "1": "0");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "RDO_BY_AT_LEAST_PERCENT", 
                                   isSuccessTypePercent()? "1": "0");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "SUCCESS_MIN_MOVE", 
                                   ServerFormats.toString(getSuccessMinMove()));
            
            // Derives the two success flags from successTypePercent. The RDO_BY_AT_LEAST_PERCENT
            // value written next equals the isSuccessTypePercent value written above.
            setRdoSuccessType();
            XmlHelper.setAttribute(oddsMakerElement, "RDO_BY_AT_LEAST_PERCENT", rdoByAtLeastPercent? "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_BY_AT_LEAST_DOLLAR",  rdoByAtLeastDolloar? "1":"0");
            // These two exit-condition flags are written again after setRdoExitCondition refreshes
            // them from exitConditionType.
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_COND_NONE",      rdoExitCondNone? "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_COND_PERCENT",   rdoExitCondPercent? "1":"0");
           
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "TXT_ENTRY_MINUTES_START", 
                    Integer.toString(getEntryTimeStart()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "TXT_ENTRY_MINUTES_END", 
                                    Integer.toString(getEntryTimeEnd()));
            
            XmlHelper.setAttribute(oddsMakerElement,
                                   "TIMEOUT_TYPE", 
                                   getTimeoutType().toString());
            
            // Refreshes the four exit-time flags from timeoutType so exactly one is set; for
            // example, FutureClose sets only RDO_EXIT_TIME_FUTURE_CLOSE.
            setRdoTimeoutType();
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_TIME_AT_THE_OPEN",   rdoExitAtOpen? "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_AT_THE_CLOSE",       rdoExitAtClose? "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_TIME_FUTURE_CLOSE",  rdoExitTimeFutureClose? "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_TIME_MINUTES_AFTER", rdoExitTimeMinutesAfter? "1":"0");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "EXIT_TIME_MINUTES_BEFORE", 
                                   Integer.toString(getBeforeCloseMinutes()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "EXIT_TIME_MINUTES_AFTER", 
                                   Integer.toString(getTimeoutMinutes()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "EXIT_TIME_OPEN_DAYS", 
                                   Integer.toString(getAtOpenDays()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "EXIT_TIME_CLOSE_DAYS", 
                                   Integer.toString(getAtCloseDays()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "DAYS_OF_TEST", 
                                   Integer.toString(getDaysOfTest()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "DAYS_TO_SKIP", 
                                   Integer.toString(getSkipDays()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "CHK_PROFIT_TARGET", 
                                   isProfitTarget()?"1":"0");
            // The value is written only when present. A null value leaves TXT_PROFIT_TARGET out,
            // and load then reads its 0.00 default; the stop loss below works the same way.
            if(null != getProfitTargetValue())
                XmlHelper.setAttribute(oddsMakerElement, 
                                       "TXT_PROFIT_TARGET", 
                                       ServerFormats.toString(getProfitTargetValue().doubleValue()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "CHK_STOP_LOSS", 
                                   isStopLoss()?"1":"0");
            if(null != getStopLossValue())
                XmlHelper.setAttribute(oddsMakerElement, 
                                       "TXT_STOP_LOSS", 
                                       ServerFormats.toString(getStopLossValue().doubleValue()));
  
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "CHK_WIGGLE", 
                                   isStopLossWiggle() ? "1" : "0");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "ENTRY_CONDITION", 
                                   getEntryCondition());
            
            // Sets exactly one of the four exit-condition flags from exitConditionType before the
            // whole group is written.
            setRdoExitCondition();
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_COND_NONE",          rdoExitCondNone?         "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_COND_PERCENT",       rdoExitCondPercent?      "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_COND_BARS",          rdoExitCondBars?         "1":"0");
            XmlHelper.setAttribute(oddsMakerElement, "RDO_EXIT_COND_ANOTHER_ALERT", rdoExitCondAnotherAlert? "1":"0");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "TXT_EXIT_COND_PERCENT",
                                   ServerFormats.toString(getExitConditionTrailingStop()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "TXT_EXIT_COND_BARS",
                                   ServerFormats.toString(getExitConditionBars()));
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "EXIT_CONDITION", 
                                   getExitConditionAlert());
            
            // These enums do not override toString, so the constant name is written, and load
            // turns it back with valueOf.
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "LOCATION", 
                                   getLocation().toString());
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "REQUEST_CSV_FILE", 
                                   isRequestCsvFile() ? "1" : "0");
            
            XmlHelper.setAttribute(oddsMakerElement, 
                                   "COLUMN_CONFIG", 
                                   getColumnConfig().toString());
        }
        
        /**
         * Reads the ODDSMAKER child written by save and uses a default for each missing attribute.
         * Each radio group is read first and then turned into its enum or boolean setting, so the
         * order of the flag reads and the set* calls matters.
         */
        public void load(
            Element description) {
            Element oddsMakerElement = XmlHelper.getChildElement(description, 
                                                                 "ODDSMAKER");
            
            setSuccessDirectionUp(
                XmlHelper.getBooleanAttribute(oddsMakerElement, 
                                              "LONG", 
                                              true));

            // If RDO_BY_AT_LEAST_PERCENT is absent or "0", setSuccessType makes successTypePercent
            // false, which means dollars, whatever the dollar flag says.
            rdoByAtLeastPercent = XmlHelper.getBooleanAttribute(oddsMakerElement,
                                                                "RDO_BY_AT_LEAST_PERCENT",
                                                                false);
            
            rdoByAtLeastDolloar = XmlHelper.getBooleanAttribute(oddsMakerElement,
                                                                "RDO_BY_AT_LEAST_DOLLAR",
                                                                false);

            setSuccessType();
            
            // A missing SUCCESS_MIN_MOVE loads as 0.01, while a fresh request holds 0.0.
            setSuccessMinMove(
                XmlHelper.getDoubleAttribute(oddsMakerElement,
                                             "SUCCESS_MIN_MOVE",
                                             0.01));
            
            setEntryTimeStart(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                          "TXT_ENTRY_MINUTES_START", 
                                          0));
            
            setEntryTimeEnd(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "TXT_ENTRY_MINUTES_END", 
                                           30));

            // All four exit-time flags default to true. A description with none of them therefore
            // loads as Close, the first flag setTimeoutType checks. Example:
            // RDO_EXIT_AT_THE_CLOSE="0" with the other three absent loads as Open.
            rdoExitAtOpen=    XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_TIME_AT_THE_OPEN",   true);
            rdoExitAtClose=   XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_AT_THE_CLOSE",       true);
            rdoExitTimeFutureClose= XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_TIME_FUTURE_CLOSE", true);
            rdoExitTimeMinutesAfter = XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_TIME_MINUTES_AFTER", true);
            
            // If all four flags are false, the timeout type keeps the value it had before load.
            setTimeoutType();
            
            setBeforeCloseMinutes(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "EXIT_TIME_MINUTES_BEFORE", 
                                           1));
            
            setTimeoutMinutes(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "EXIT_TIME_MINUTES_AFTER", 
                                           1));
            
            setAtOpenDays(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "EXIT_TIME_OPEN_DAYS", 
                                           1));
            
            setAtCloseDays(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "EXIT_TIME_CLOSE_DAYS", 
                                           1));
            
            // The fallback here is 1, not the field's starting value of 63.
            setDaysOfTest(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "DAYS_OF_TEST", 
                                           1));
            
            setSkipDays(
                XmlHelper.getIntAttribute(oddsMakerElement, 
                                           "DAYS_TO_SKIP", 
                                           1));
            
            setProfitTarget(
                XmlHelper.getBooleanAttribute(oddsMakerElement, 
                                          "CHK_PROFIT_TARGET",
                                          false));
            
             // A missing TXT_PROFIT_TARGET loads as 0.00 rather than null, so after load
             // getProfitTarget depends only on CHK_PROFIT_TARGET.
             setProfitTargetValue(
                XmlHelper.getDoubleAttribute(oddsMakerElement, 
                                             "TXT_PROFIT_TARGET",
                                             0.00));
             
             setStopLoss(
                 XmlHelper.getBooleanAttribute(oddsMakerElement, 
                                               "CHK_STOP_LOSS",
                                               false));
             
            setStopLossValue(
                XmlHelper.getDoubleAttribute(oddsMakerElement, 
                                             "TXT_STOP_LOSS",
                                             0.00));
            
             setStopLossWiggle(
                    XmlHelper.getBooleanAttribute(oddsMakerElement, 
                                                  "CHK_WIGGLE",
                                                  false));
             
            setEntryCondition(
                XmlHelper.getStringAttribute(oddsMakerElement, 
                                             "ENTRY_CONDITION", 
                                             ""));
            

            // Only the None flag defaults to true. setExitConditionType checks None, Alert,
            // TrailingBars and TrailingPercent in that order, so an earlier flag wins when several
            // are "1", and the type is left as it was when none is.
            rdoExitCondNone=          XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_COND_NONE",          true);
            rdoExitCondPercent=       XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_COND_PERCENT",       false);
            rdoExitCondBars=          XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_COND_BARS",          false);
            rdoExitCondAnotherAlert=  XmlHelper.getBooleanAttribute(oddsMakerElement, "RDO_EXIT_COND_ANOTHER_ALERT", false);
            setExitConditionType();
            
            setExitConditionTrailingStop(
                XmlHelper.getDoubleAttribute(oddsMakerElement,
                                             "TXT_EXIT_COND_PERCENT",
                                             1.00));
            
            setExitConditionBars(
                    XmlHelper.getDoubleAttribute(oddsMakerElement,
                                                 "TXT_EXIT_COND_BARS",
                                                 1.00));
            
            setExitConditionAlert(
                XmlHelper.getStringAttribute(oddsMakerElement, 
                                             "EXIT_CONDITION", 
                                             ""));
            
            // Enum.valueOf throws IllegalArgumentException when the stored text is not exactly a
            // constant name; for example, "us" fails where "US" loads.
            setLocation(
                SelectedLocation.valueOf(
                    XmlHelper.getStringAttribute(oddsMakerElement, 
                                                 "LOCATION",
                                                 "US")));
            
            // Here a missing attribute means true, while a freshly built request starts with
            // false.
            setRequestCsvFile(
                XmlHelper.getBooleanAttribute(oddsMakerElement, 
                                              "REQUEST_CSV_FILE", 
                                              true));
            
            setColumnConfig(
                OddsMakerColumnConfiguration.valueOf(
                    XmlHelper.getStringAttribute(oddsMakerElement, 
                                                 "COLUMN_CONFIG", 
                                                 "Strategy")));
        }
        
        public boolean isXmlMode() {
            return xmlMode;
        }

        public void setXmlMode(boolean xmlMode) {
            this.xmlMode = xmlMode;
        }

        public boolean isSuccessDirectionUp() {
            return successDirectionUp;
        }
        public void setSuccessDirectionUp(boolean successDirectionUp) {
            this.successDirectionUp = successDirectionUp;
        }
        public boolean isSuccessTypePercent() {
            return successTypePercent;
        }
        
        public void setSuccessTypePercent(boolean successTypePercent) {
            this.successTypePercent = successTypePercent;
        }
        
        public double getSuccessMinMove() {
            return successMinMove;
        }
        
        public void setSuccessMinMove(double successMinMove) {
            this.successMinMove = successMinMove;
        }
        
        public int getEntryTimeStart() {
            return entryTimeStart;
        }
        
        public void setEntryTimeStart(int entryTimeStart) {
            this.entryTimeStart = entryTimeStart;
        }
        
        public int getEntryTimeEnd() {
            return entryTimeEnd;
        }
        
        /**
         * Stores the magnitude, so -30 becomes 30. Integer.MIN_VALUE stays negative because
         * Math.abs cannot represent its magnitude.
         */
        public void setEntryTimeEnd(int entryTimeEnd) {
            this.entryTimeEnd = Math.abs(entryTimeEnd);
        }
        
        public TimeoutType getTimeoutType() {
            return timeoutType;
        }
        
        public void setTimeoutType(TimeoutType timeoutType) {
            this.timeoutType = timeoutType;
        }
        
        public int getBeforeCloseMinutes() {
            return beforeCloseMinutes;
        }
        
        public void setBeforeCloseMinutes(int beforeCloseMinutes) {
            this.beforeCloseMinutes = beforeCloseMinutes;
        }
        
        public int getTimeoutMinutes() {
            return timeoutMinutes;
        }
        
        public void setTimeoutMinutes(int timeoutMinutes) {
            this.timeoutMinutes = timeoutMinutes;
        }
        
        public int getAtOpenDays() {
            return atOpenDays;
        }
        public void setAtOpenDays(int atOpenDays) {
            this.atOpenDays = atOpenDays;
        }
        public int getAtCloseDays() {
            return atCloseDays;
        }
        public void setAtCloseDays(int atCloseDays) {
            this.atCloseDays = atCloseDays;
        }
        public int getDaysOfTest() {
            return daysOfTest;
        }
        public void setDaysOfTest(int daysOfTest) {
            this.daysOfTest = daysOfTest;
        }
        public int getSkipDays() {
            return skipDays;
        }
        public void setSkipDays(int skipDays) {
            this.skipDays = skipDays;
        }
        public Double getProfitTargetValue() {
            return profitTargetValue;
        }
        public void setProfitTargetValue(Double profitTarget) {
            this.profitTargetValue = profitTarget;
        }
        public Double getStopLossValue() {
            return stopLossValue;
        }
        public void setStopLossValue(Double stopLoss) {
            this.stopLossValue = stopLoss;
        }
        public boolean isStopLossWiggle() {
            return stopLossWiggle;
        }
        public void setStopLossWiggle(boolean stopLossWiggle) {
            this.stopLossWiggle = stopLossWiggle;
        }
        public String getEntryCondition() {
            return entryCondition;
        }
        public void setEntryCondition(String entryCondition) {
            this.entryCondition = entryCondition;
        }
        public ExitConditionType getExitConditionType() {
            return exitConditionType;
        }
        public void setExitConditionType(ExitConditionType exitConditionType) {
            this.exitConditionType = exitConditionType;
        }
        
        /**
         * Turns the exit-condition radio flags into exitConditionType by first match in the order
         * None, Alert, TrailingBars, TrailingPercent. With no flag set, the current type is kept.
         */
        private void setExitConditionType() {
            if(rdoExitCondNone){
                setExitConditionType(ExitConditionType.None);
            }else if(rdoExitCondAnotherAlert){
                setExitConditionType(ExitConditionType.Alert);
            }else if(rdoExitCondBars){
                setExitConditionType(ExitConditionType.TrailingBars);
            }else if(rdoExitCondPercent){
                setExitConditionType(ExitConditionType.TrailingPercent);
            }
        }
        
        /**
         * The inverse of setExitConditionType: clears all four flags and sets the one matching the
         * current type. save calls it so the written flags always agree with exitConditionType.
         */
        private void setRdoExitCondition() {
            switch(getExitConditionType()){
            case Alert:
                rdoExitCondNone= false;
                rdoExitCondPercent=  false;
                rdoExitCondBars=  false;
                rdoExitCondAnotherAlert= true;
                return;
            case TrailingBars:
                rdoExitCondNone= false;
                rdoExitCondPercent=  false;
                rdoExitCondBars=  true;
                rdoExitCondAnotherAlert= false;
                return;
            case TrailingPercent:
                rdoExitCondNone= false;
                rdoExitCondPercent=  true;
                rdoExitCondBars=  false;
                rdoExitCondAnotherAlert= false;
                return;
            case None:
                rdoExitCondNone= true;
                rdoExitCondPercent=  false;
                rdoExitCondBars=  false;
                rdoExitCondAnotherAlert= false;
                return;
            default:
                return;
        }
        }
        
        public double getExitConditionTrailingStop() {
            return exitConditionTrailingStop;
        }
        public void setExitConditionTrailingStop(double exitConditionTrailingStop) {
            this.exitConditionTrailingStop = exitConditionTrailingStop;
        }
        public String getExitConditionAlert() {
            return exitConditionAlert;
        }
        public void setExitConditionAlert(String exitConditionAlert) {
            this.exitConditionAlert = exitConditionAlert;
        }
        public SelectedLocation getLocation() {
            return location;
        }
        public void setLocation(SelectedLocation location) {
            this.location = location;
        }
        public boolean isRequestCsvFile() {
            return requestCsvFile;
        }
        public void setRequestCsvFile(boolean requestCsvFile) {
            this.requestCsvFile = requestCsvFile;
        }
        public OddsMakerColumnConfiguration getColumnConfig() {
            return columnConfig;
        }
        public void setColumnConfig(OddsMakerColumnConfiguration columnConfig) {
            this.columnConfig = columnConfig;
        }
        public boolean isProfitTarget() {
            return profitTarget;
        }

        public void setProfitTarget(boolean profitTarget) {
            this.profitTarget = profitTarget;
        }

        public boolean isStopLoss() {
            return stopLoss;
        }

        public void setStopLoss(boolean stopLoss) {
            this.stopLoss = stopLoss;
        }
        
        /**
         * The profit target, or null when the flag is off.
         */
        public Double getProfitTarget() {
            // Example: flag true and value 2.5 gives 2.5; flag false gives null even with 2.5
            // stored; flag true with a null value also gives null.
            return profitTarget ? profitTargetValue : null;
        }
        
        /**
         * Sets the value, with the flag on; null turns the flag off and clears the value.
         */
        public void setProfitTarget(Double profitTarget) {
            // A bare null argument selects this overload, since the boolean version cannot take
            // null. The call then clears both the flag and the value.
            this.profitTarget = null != profitTarget;
            this.profitTargetValue = profitTarget;
        }
        
        /**
         * The stop loss, or null when the flag is off.
         */
        public Double getStopLoss() {
            return stopLoss ? stopLossValue : null;
        }
        
        /**
         * Sets the value, with the flag on; null turns the flag off and clears the value.
         */
        public void setStopLoss(Double stopLoss) {
            // Unlike setStopLoss(boolean), this overload changes the flag and the value together,
            // so a non-null argument always switches the stop loss on.
            this.stopLoss = null != stopLoss;
            this.stopLossValue = stopLoss;
        }
        
        public double getExitConditionBars() {
            return exitConditionBars;
        }

        public void setExitConditionBars(double exitConditionBars) {
            this.exitConditionBars = exitConditionBars;
        }
        
        /**
         * Clears all four exit-time flags and sets the one that matches timeoutType. Since each of
         * the four constants has a case, exactly one flag ends up true.
         */
        private void setRdoTimeoutType(){   
            switch (getTimeoutType()) {
                case Close:
                    rdoExitAtOpen=          false;
                    rdoExitAtClose=         true;
                    rdoExitTimeMinutesAfter=   false;
                    rdoExitTimeFutureClose=    false;
                    return;
                case Open:
                    rdoExitAtOpen=          true;
                    rdoExitAtClose=         false;
                    rdoExitTimeMinutesAfter=   false;
                    rdoExitTimeFutureClose=    false;
                    return;
                case MinutesAfterEntry:
                    rdoExitAtOpen=          false;
                    rdoExitAtClose=         false;
                    rdoExitTimeMinutesAfter=   true;
                    rdoExitTimeFutureClose=    false;
                    return;
                case FutureClose:
                    rdoExitAtOpen=          false;
                    rdoExitAtClose=         false;
                    rdoExitTimeMinutesAfter=   false;
                    rdoExitTimeFutureClose=    true;
                    return;
                default:
                    return;
            }
        }
        
        /**
         * First match in the order Close, Open, MinutesAfterEntry, FutureClose. This order differs
         * from the attribute read order in load and decides which flag wins when several are true.
         */
        private void setTimeoutType() {
            if(rdoExitAtClose){
                setTimeoutType(TimeoutType.Close);
            }else if(rdoExitAtOpen){
                setTimeoutType(TimeoutType.Open);
            }else if(rdoExitTimeMinutesAfter){
                setTimeoutType(TimeoutType.MinutesAfterEntry);
            }else if(rdoExitTimeFutureClose){
                setTimeoutType(TimeoutType.FutureClose);
            }
        }
        
        /**
         * The two success flags are always set as opposites, so save never writes both as "1".
         */
        private void setRdoSuccessType() {
            if(isSuccessTypePercent()){
                rdoByAtLeastPercent=true;
                rdoByAtLeastDolloar=false;
            }else{
                rdoByAtLeastPercent=false;
                rdoByAtLeastDolloar=true;
            }
        }
        
        /**
         * Reads only rdoByAtLeastPercent; rdoByAtLeastDolloar does not affect the result.
         */
        private  void setSuccessType() {
            if(rdoByAtLeastPercent){
                setSuccessTypePercent(true);
            }else{
                setSuccessTypePercent(false);
            }
        }
    }
    
    /** 
     * What the user has selected on the "Location" pull down.
     */
    public enum SelectedLocation {
        /**
         * Constant names are stored by save and parsed by load with valueOf, so renaming a
         * constant stops older descriptions from loading. sendRequestNow sends the same names as
         * location.
         */
        US,
        Canada
    }
    
    /**
     * Persisted by name through COLUMN_CONFIG only; renaming a constant breaks loading of saved
     * descriptions.
     */
    public enum OddsMakerColumnConfiguration {
        Strategy, 
        Favorites
    }
    
    /**
     * What may cause an early exit from a position.
     */
    public enum ExitConditionType {
        /**
         * sendRequestNow sends None as "none", Alert as "manual" with the alert text, and both
         * trailing types as "auto" with an encoded trailing-stop form.
         */
        None, 
        Alert, 
        TrailingBars, 
        TrailingPercent
    }
    
    /**
     * The current disposition of this OddsMaker.
     */
    public enum OddsMakerDisposition {
        /**
         * start moves NotStarted to Working. stop or a "finished" message moves a job to Done, and
         * stop also moves NotStarted straight to Done. No shown path leaves Done.
         */
        NotStarted,
        Working,
        Done
    }
    
    /**
     * When a position shall be left.
     */
    public enum TimeoutType {
        /**
         * Sent as timeout_type "close", "open", "minutes" and "future_close"; save also stores the
         * constant name.
         */
        Close,
        Open,
        MinutesAfterEntry, 
        FutureClose
    }
    
    /**
     * A callback related to an ongoing OddsMaker job.
     */
    public interface Callbacks {
        /**
         * Status changes, progress, etc.
         */
        public void oddsMakerProgress(
            String progress, 
            OddsMaker source);

        /**
         * Status changes, progress, etc. 
         * This gets used if XML mode is enabled.
         * @param message
         */
        public void oddsMakerProgressXml(
            Element message, 
            OddsMaker source);

        /**
         * Don't get the progress info, just notification that something has
         * changed.  You should call OddsMaker.getOddsMakerDisposition() to
         * find out what the current disposition is.  Session is done or a
         * fatal error has occurred if getOddsMakerDisposition() returns 
         * OddsMakerDisposition.Done.
         */
        public void oddsMakerStatus(OddsMaker source);
        
        /**
         * The CSV file to be sent directly to the user if they want it.
         * @param csv
         */
        public void oddsMakerCSV(
            String csv, 
            OddsMaker source);
        
        /**
         * A location on our servers where the user can download a 
         * CSV file with the desired contents.
         * @param url
         */
        public void oddsMakerCsvUrl(
            String url, 
            OddsMaker source);
    }
    
    /**
     * A single OddsMaker job.  This is a unique and independent 
     * set of results.  The may execute at the same time as other 
     * OddsMaker jobs. 
     */
    public interface OddsMaker {
        /**
         * Register with the OddsMaker instance to be notified 
         * about what's happening.
         * @param callbacks The callback object that you'll receive notifications
         * on.  Either this, or null if you don't care anymore.
         */
        void setCallbacks(Callbacks callbacks);
        
        /**
         * 
         * @return What's happening with this OddsMaker.
         */
        OddsMakerDisposition getOddsMakerDisposition();
        
        /**
         * @return true If it's OK to call start() which will
         * place this OddsMaker in motion.  
         */
        boolean canStart();
        
        /**
         * Start the OddsMaker job and callbacks.<P>
         * 
         * 1) An OddsMaker can only be started when its disposition
         * is OddsMakerDisposition.NotStarted. <P> 
         * 
         * 2) The final results of the job will be 
         * delivered via Callbacks.oddsMakerCSV() if possible 
         * or a URL passed to Callbacks.oddsMakerCsvUrl().<P>
         * 
         * 3) Progress will be delivered via Callbacks.oddsMakerProgressXml()
         * if XML mode is enabled. <P>
         * 
         * 4) Calling stop() causes the disposition
         * to be OddsMakerDisposition.Done  and disables the results callbacks.
         */
        void start();
        
        /**
         * Stop the OddsMaker job and callbacks.  This 
         * will have no affect if stop() has already 
         * been called or if disposition is OddsMakerDisposition.Done.  
         * Calling stop() causes the disposition
         * to be OddsMakerDisposition.Done and disables the results callbacks.
         */
        void stop();
    }

    /**
     * Shared by every manager and job because it is static. It is read when each request is built,
     * so a change affects only requests sent afterwards, including resends after a reconnect.
     */
    static private volatile boolean lotsOfResults = false;
    static public boolean isLotsOfResults() {
        return lotsOfResults;
    }
    static public void setLotsOfResults(boolean aLotsOfResults) {
        lotsOfResults = aLotsOfResults;
    }
    
    /**
     * Guards _windows, _channelIsOpen, the connection assignment in onConnection, each job's
     * disposition and each job's CSV buffer. Callbacks are mostly invoked outside it.
     */
    final private Object _mutex = new Object();
    /**
     * Holds only jobs that start has made Working. They leave the map on stop or on a "finished"
     * message, and the manager routes server replies by this map.
     */
    private Map<String, OddsMakerManager.OddsMakerImpl> _windows;
    
    /**
     * Create a representation of an active OddsMaker job.
     * @return The OddsMaker will be able to handle the callbacks from the server without
     * additional help from you. 
     */
    public OddsMaker getOddsMaker(
        OddsMakerRequest request) {
        // The new job is not registered or sent yet; that happens in start, and until then no
        // server reply can reach it.
        return new OddsMakerImpl(request, this);
    }
    
    /**
     * One job. Its _id is sent as window_id and comes back as the WINDOW attribute, which is how
     * replies find their way to this object.
     */
    private static class OddsMakerImpl implements OddsMaker {
        /**
         * Not guarded by the mutex. Readers copy it into a local first so a null check and the
         * call that follows see the same object.
         */
        private Callbacks callbacks;
        @Override
        public void setCallbacks(Callbacks callbacks) {
            this.callbacks = callbacks;
        }
        /**
         * Written under the manager's mutex in start, stop and the "finished" branch. canStart and
         * getOddsMakerDisposition read it without the lock.
         */
        private OddsMakerDisposition oddsMakerDisposition = OddsMakerDisposition.NotStarted;
        @Override
        public OddsMakerDisposition getOddsMakerDisposition() {
            return oddsMakerDisposition;
        }
        
        /**
         * Static, so ids are unique across every job of every manager in the process.
         */
        private static long _lastId = 0;
        private final String _id;
        private final OddsMakerRequest _request;
        private final OddsMakerManager _manager;
        /**
         * Holds streamed CSV rows between sendRequestNow and the "csv_header" message. It is null
         * when no CSV was requested or after the header has taken the rows.
         */
        private StringBuilder _csvData;
        /**
         * Keeps the most recent message whose TYPE matched none of the handled types.
         */
        private Element _unknownMessageTypeDebug;
        private String debugData;
        private String progressData;
        
        public OddsMakerImpl(
            OddsMakerRequest request,
            OddsMakerManager manager) {
            // Locks the class because _lastId is static; two jobs built at once still get distinct
            // ids such as "OM1" and "OM2".
            synchronized(OddsMakerImpl.class) {
                _lastId++;
                _id = "OM" + Long.toString(_lastId);
            }
            _request = request;
            _manager = manager;
        }
        
        /**
         * Builds the request as a flat list of alternating key and value, so every key must be
         * followed by exactly one value. It then opens the listen channel if needed and sends the
         * list with a listener tied to this job.
         */
        public void sendRequestNow() {
            // You must be holding _manager._mutex to call this.
            List<Object> message = new ArrayList<>();
            message.add("command");
            message.add("oddsmaker_new_request");
            
            message.add("entry_condition");
            message.add(_request.getEntryCondition());
            
            message.add("success_direction");
            // For example, a long request sends "+" and "$" for a dollar target.
            message.add(_request.isSuccessDirectionUp() ? "+" : "-");
            
            message.add("success_type");
            message.add(_request.isSuccessTypePercent() ? "%" : "$");  
            
            message.add("success_min_move");
            message.add(_request.getSuccessMinMove());
            
            message.add("at_open_days");
            message.add(_request.getAtOpenDays());
            
            message.add("at_close_days");
            message.add(_request.getAtCloseDays());
            
            message.add("timeout_type");
            // Close and any unmatched value both send "close".
            switch (_request.getTimeoutType()) {
                case Open:
                    message.add("open");
                    break;
                case MinutesAfterEntry:
                    message.add("minutes");
                    break;
                case FutureClose:
                    message.add("future_close");
                    break;
                case Close:
                default:
                    message.add("close");
                    break;
            }
            
            message.add("timeout_minutes");
            message.add(_request.getTimeoutMinutes());
            
            message.add("before_close_minutes");
            message.add(_request.getBeforeCloseMinutes());
           
            // profit_target is sent only when its check flag is on and a value is present. The
            // same holds for stop_loss below.
            if(null != _request.getProfitTarget()){
                message.add("profit_target");
                message.add(_request.getProfitTarget());
            }
            
            if(null != _request.getStopLoss()){
                message.add("stop_loss");
                message.add(_request.getStopLoss());
            }
            
            message.add("stop_loss_wiggle");
            // Sent as "1" or an empty string rather than "0".
            message.add(_request.isStopLossWiggle() ? "1" : "");
            
            message.add("exit_condition_type");
            // Stays empty for None, so exit_condition is still sent, with an empty value.
            String exitConditionValue = "";
            switch(_request.getExitConditionType()){
                case None:
                    message.add("none");
                    break;
                case Alert:
                    message.add("manual");
                    // The user's alert text is passed through unchanged as exit_condition.
                    exitConditionValue = _request.getExitConditionAlert();
                    break;
                case TrailingBars:
                case TrailingPercent:
                    message.add("auto");
                    // The code is "TS", then P for percent or V for bars, then D for a long
                    // request or U for a short one. A long TrailingPercent request gives "TSPD"; a
                    // short TrailingBars request gives "TSVU".
                    exitConditionValue = "TS";
                    if(_request.getExitConditionType() == ExitConditionType.TrailingPercent){
                        exitConditionValue = exitConditionValue + "P";
                    }else{
                        exitConditionValue = exitConditionValue + 'V';
                    }
                    if(_request.isSuccessDirectionUp()){
                        exitConditionValue = exitConditionValue+"D";
                    }else{
                        exitConditionValue = exitConditionValue+"U";
                    }
                    // For "TSPD" this yields "form=1&Sh_TSPD=on&QTSPD=", to which the URL-encoded
                    // number is appended.
                    exitConditionValue = "form=1&Sh_"+exitConditionValue+"=on&Q"+exitConditionValue+"=";
                    if(_request.getExitConditionType()==ExitConditionType.TrailingPercent){
                        // The catch exists only to satisfy the checked exception. UTF-8 is a
                        // standard charset that every Java platform supports, so the number is
                        // always appended.
                        try {
                            exitConditionValue = exitConditionValue + URLEncoder.encode(ServerFormats.toString(_request.getExitConditionTrailingStop()),"UTF-8");
                        } catch (UnsupportedEncodingException e) {}
                    }else{
                        try {
                            exitConditionValue = exitConditionValue + URLEncoder.encode(ServerFormats.toString(_request.getExitConditionBars()),"UTF-8");
                        } catch (UnsupportedEncodingException e) {}
                    }
                    break;
            }
            
            message.add("exit_condition");
            message.add(exitConditionValue);
            
            message.add("entry_time_start");
            message.add(_request.getEntryTimeStart());
            
            message.add("entry_time_end");
            // Always non-negative except for Integer.MIN_VALUE, because setEntryTimeEnd stores the
            // absolute value.
            message.add(_request.getEntryTimeEnd());
           
            message.add("days_of_test");
            message.add(_request.getDaysOfTest());
            
            message.add("days_to_skip");
            message.add(_request.getSkipDays());
            
            message.add("location");
            switch (_request.getLocation()) {
                case Canada:
                    message.add("Canada");
                    break;
                case US:
                default:
                    message.add("US");
                    break;
            }
          
            message.add("xml_mode");
            message.add(_request.isXmlMode() ? "1" : "0");
         
            message.add("window_id");
            // Links this request to its replies; the manager's response looks up this same string
            // in _windows.
            message.add(_id);
            
            message.add("return_csv_file");
            // "streaming" asks for CSV rows as separate messages, which processServerMessage
            // gathers in _csvData.
            message.add(_request.isRequestCsvFile() ? "streaming" : "0");
            
            
            // The buffer is replaced on every send. A resend after a reconnect therefore drops any
            // rows gathered on the old connection, and the CSV is rebuilt from the new stream.
            if (_request.isRequestCsvFile()) {
                _csvData = new StringBuilder();
            } else {
                _csvData = null;
            }
         
            // Added only while the process-wide flag is on; otherwise the key is left out
            // entirely.
            if (isLotsOfResults()) {
                message.add("lots_of_results");
                message.add("1");
            }
         
            // Replies to this particular request come back through this listener. Per-job data
            // arrives on the channel that openChannel sets up.
            TalkWithServer.IResponseListener response = 
                new TalkWithServer.IResponseListener() {
                    @Override
                    public void onResponse(
                        byte[] body, 
                        Object incomingConnection) {
                        OddsMakerImpl.this.response(body, incomingConnection);
                    }
                };
            
            // Sends "oddsmaker_listen" once per connection before the first request on it;
            // _channelIsOpen prevents repeats.
            _manager.openChannel();
            
            // The current connection is passed as the last argument. response drops any reply
            // whose session is not the connection current at that moment.
            _manager._serverConnection.sendMessage(
                TalkWithServer.createMessage(message.toArray()), 
                response, 
                false, 
                _manager._serverConnection);
        }
        
        /**
         * Handles the direct reply to oddsmaker_new_request under the manager's mutex. A parsed
         * reply for a Working job on the current connection only triggers oddsMakerStatus, and the
         * callback runs while the mutex is held.
         */
        private void response(
            byte []   body, 
            Object  session)
        {
            synchronized (_manager._mutex) {
                if (session != _manager._serverConnection) {
                    // This response is from a previous,
                    // disconnected session, just ignore it.
                    return;
                }
                // After stop or "finished", late replies are ignored.
                if (oddsMakerDisposition != OddsMakerDisposition.Working) {
                    return;
                }
                Element wholeMessage = XmlHelper.get(body);
                if(null == wholeMessage)
                    return;
                Callbacks callback = callbacks;
                if (null != callback) {
                    try {
                        callback.oddsMakerStatus(this);
                    } catch (RuntimeException ex) {
                        logger.warn("Exception in callback", ex);
                    }
                }
            }
        }
        
        /**
         * @return true If it's OK to call start() 
         */
        @Override
        public boolean canStart() {
            // Reads the disposition without the mutex, so the answer can change before start takes
            // the lock.
            return oddsMakerDisposition == OddsMakerDisposition.NotStarted;
        }
        
        /**
         * You may only call this once.
         */
        @Override
        public void start() { 
            synchronized (_manager._mutex) {
                // assert runs only when assertions are enabled with -ea. Without it the check is
                // skipped and start proceeds whatever the disposition.
                assert(canStart());
                oddsMakerDisposition = OddsMakerDisposition.Working;
                _manager._windows.put(_id, this);
                // With no connection yet, the job stays registered in _windows and onConnection
                // sends it once a connection arrives. sendRequestNow is called here with the mutex
                // held, as it requires.
                if(null != _manager._serverConnection)
                    sendRequestNow();
            }
            // Runs after the lock is released, so callback code never holds the manager's mutex.
            sendStateChanged();
        }
        
        /**
         * Call this to stop receiving results of any 
         * kind about this OddsMaker.  
         * Calling stop() causes any subsequent 
         * calls to canStart() to return false.
         */
        @Override
        public void stop() { 
            // Only a job that was Working is in _windows and known to the server. A NotStarted job
            // becomes Done with no server message and no status callback, and a Done job is
            // unchanged.
            boolean wasWorking = false;
            synchronized (_manager._mutex) {
                wasWorking = oddsMakerDisposition == OddsMakerDisposition.Working;
                oddsMakerDisposition = OddsMakerDisposition.Done;
                if (wasWorking) {
                    _manager._windows.remove(_id);
                }
            }
            if (wasWorking) {
                // Copies the connection into a local outside the mutex so the null check and the
                // send use the same object.
                TalkWithServer serverConnection = _manager._serverConnection;
                if(null != serverConnection)
                   serverConnection.sendMessage(
                       TalkWithServer.createMessage(
                           "command",              "oddsmaker_cancel_request",
                           "window_id",            _id));
                sendStateChanged();
            }
        }
        
        /**
         * Copies callbacks into a local so a concurrent setCallbacks(null) cannot cause a
         * NullPointerException between the check and the call. Exceptions from the callback are
         * logged rather than passed on.
         */
        private void sendStateChanged() {
            Callbacks callback = callbacks;
            if (null != callback) {
                try {
                    callback.oddsMakerStatus(this);
                } catch (RuntimeException ex) {
                    logger.warn("Exception in callback.", ex);
                }
            }
        }
        
        /**
         * Called by the manager's response outside the mutex, once for each child element whose
         * WINDOW matches this job. It dispatches on the TYPE attribute and takes the mutex only
         * for the disposition and the CSV buffer.
         */
        public void processServerMessage(Element message) {
            String type = XmlHelper.getStringAttribute(message, "TYPE", "");
            // Progress is delivered only in XML mode, and then only the first MESSAGE element
            // found; otherwise it is dropped.
            if (type.equals("progress")) {
                if (_request.isXmlMode()) {
                    Callbacks callback = callbacks;
                    if (null != callback) {
                        try {
                            callback.oddsMakerProgressXml(
                                XmlHelper.findElement(message, "MESSAGE", 0),
                                this);
                        } catch (RuntimeException ex) {
                            logger.warn("Excpetion in callback.", ex);
                        }
                    }
                }
            } else if (type.equals("finished")) {
                boolean stateChanged = false;
                synchronized (_manager._mutex) {
                    // Reports a change unless the job was still NotStarted. The job is marked Done
                    // and unregistered in either case, so later messages for its id are cancelled
                    // by the manager.
                    stateChanged = (oddsMakerDisposition != OddsMakerDisposition.NotStarted);
                    oddsMakerDisposition = OddsMakerDisposition.Done;
                    _manager._windows.remove(_id);
                }
                if (stateChanged) {
                    sendStateChanged();
                }
            } else if (type.equals("debug")) {
                logger.info("Unexpect message from server:  OddsMaker Debug");
            } else if (type.equals("csv_list")) {
                // The whole CSV text arrives in one message and goes straight to the callback,
                // with no buffering.
                logger.warn("Unexpected message from the server:  \"csv_list\"");
                Callbacks callback = callbacks;
                if (null != callback) {
                    try {
                        callback.oddsMakerCSV(XmlHelper.getText(message, ""), this);
                    } catch (RuntimeException ex) {
                        logger.warn("Exception in callback.", ex);
                    }
                }
            } else if (type.equals("csv_row")) {
                // Rows are appended only while a buffer exists, meaning a CSV was requested and no
                // header has arrived yet; otherwise each row only logs a warning.
                synchronized (_manager._mutex) {
                    if (null == _csvData) {
                        logger.warn("Unexpected message from the server:  \u201ccsv_row\u201d");
                    } else {
                        _csvData.append(message.getTextContent());
                    }
                }
            } else if (type.equals("csv_header")) {
                // The header closes the CSV. The buffer is taken and cleared under the lock, and
                // the header text is put in front of the gathered rows. Example: rows "a\n" and
                // "b\n", then header "h\n", deliver "h\na\nb\n"; any later row or header only logs
                // a warning.
                StringBuilder csvData;
                synchronized (_manager._mutex) {
                    csvData = _csvData;
                    _csvData = null;
                }
                if (null == csvData) {
                    logger.warn("Unexpected message from the server:  \"csv_header\"");
                } else {
                    String whole = message.getTextContent() + csvData.toString();
                    Callbacks callback = callbacks;
                    if (null != callback) {
                        try {
                            callback.oddsMakerCSV(whole, this);
                        } catch (RuntimeException ex) {
                            logger.warn("Error in csv_header callback: ", ex);
                        }
                    }
                }
            } else if (type.equals("csv_location")) {
                // The text of the message is passed on as a download URL, with an empty string
                // when there is none.
                Callbacks callback = callbacks;
                if (null != callback) {
                    try {
                        callback.oddsMakerCsvUrl(
                                XmlHelper.getText(message, ""),
                                this);
                    } catch (RuntimeException ex) {
                        logger.warn("Exception in callback.", ex);
                    }
                }
            } else {
                // Debugging line only.
                _unknownMessageTypeDebug = message;
            }
        }

        public String getDebugData() {
            return debugData;
        }
        
        public String getProgressData() {
            return progressData;
        }
    }

    /**
     * Registers for connection events. Each time a connection arrives, the listen channel is
     * marked closed and every registered job's request is resent on the new connection.
     */
    OddsMakerManager(ConnectionLifeCycle connectionLifeCycle) {
        _windows = new HashMap<String, OddsMakerManager.OddsMakerImpl>();
        connectionLifeCycle.addConnectionCallback(
            new ConnectionLifeCycle.ConnectionCallback() {
                @Override
                public void onConnection(
                    ConnectionLifeCycle source, 
                    TalkWithServer       serverConnection) {
                    synchronized (_mutex) {
                        // Reset so the first resend on this connection sends "oddsmaker_listen"
                        // again.
                        _channelIsOpen = false;
                        _serverConnection = serverConnection;
                        for (OddsMakerImpl oddsMaker : _windows.values()) {
                            // The mutex is already held here, which meets sendRequestNow's
                            // precondition and keeps _windows stable during the loop.
                            oddsMaker.sendRequestNow();
                        }
                    }
                }
            });
    }
    
    /**
     * Called only from sendRequestNow, so the mutex is held and the read and write of
     * _channelIsOpen cannot interleave. The listen request's replies go to the manager's response,
     * which splits them by window.
     */
    private void openChannel() {
        if (_channelIsOpen) {
            return;
        }
        _channelIsOpen = true;
        TalkWithServer.IResponseListener response = 
            new TalkWithServer.IResponseListener() {
                @Override
                public void onResponse(
                    byte[] body, 
                    Object incomingConnection) {
                        OddsMakerManager.this.response(body, incomingConnection);
                }
            };
        // The listener is registered with true, unlike the false used for each job's own request.
        _serverConnection.sendMessage(
            TalkWithServer.createMessage(
                "command", "oddsmaker_listen"), 
            response, 
            true);
    }

    /**
     * <I>serverConnection</I> is assigned in the connection callback.
     */
    private TalkWithServer    _serverConnection;
    /**
     * Whether "oddsmaker_listen" has been sent on the current connection.
     */
    private boolean _channelIsOpen;
    /**
     * Debug field only.
     */
    int _deletedOddsMakerDataCount = 0;
    
    /**
     * Routes listen-channel data. Each child element of a reply is one message for the job named
     * in its WINDOW attribute; the job is looked up under the mutex and the message is processed
     * outside it.
     */
    private void response(
        byte[] body, 
        Object incomingConnection) {
        Element wholeMessage = XmlHelper.get(body);
        if (null == wholeMessage) {
            return;
        }
        for (Element oddsMakerData : XmlHelper.getChildElements(wholeMessage)) {
            OddsMakerImpl window = null;
            String id;
            synchronized (_mutex) {
                id = XmlHelper.getStringAttribute(oddsMakerData, "WINDOW", "");
                if (_windows.containsKey(id)) {
                    window = _windows.get(id);
                }
            }
            // The id matches no Working job: a missing WINDOW gives "", and a job that was stopped
            // or finished has left _windows.
            if (null == window) {
                // If the user closes the oddsmaker window before the job
                // finishes, you can get here.
                _deletedOddsMakerDataCount++;                
                // Asks the server to cancel the unknown id so no more data is sent for it. Every
                // further message for that id repeats the cancel.
                _serverConnection.sendMessage(
                    TalkWithServer.createMessage(
                        "command",              "oddsmaker_cancel_request",
                        "window_id",            id));
                continue;
            }
            // Runs without the mutex; processServerMessage takes it again where it touches shared
            // state.
            window.processServerMessage(oddsMakerData);
        }
    }
}
