/*
 * Turns relative amounts of years, months, days, hours, minutes and seconds into a single number
 * in one unit, measured from the current UTC time, and writes it into a DOM element.
 * buildExpTimeElement parses each string, adds every nonzero amount to a calendar, takes the
 * elapsed milliseconds, converts them to the largest given unit and formats the value.
 * appendTimeAndUnits then puts that value and the unit name as text under the root, and the
 * returned result carries an audit trail of each step. One formatter is built in the constructor
 * and reused for every call.
 */
package com.norritec.dg.soa;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class holding the business logic for converting a relative time into
 * an expiration time expressed in a single expiration unit (type). 
 * 
 * 
 */
public class Expirations {
    private final static TimeZone UTC = TimeZone.getTimeZone("Universal");
    private final static int DEFAULT_CALENDAR_UNIT = Calendar.SECOND;
    /**
     * Used only when every input is null, empty, unparseable or zero.
     */
    private final static int DEFAULT_EXPIRATION_VALUE = 45;
    private final static String NS = "http://xmlns.oracle.com/ouaf/multispeak_4.1";
    /**
     * The maximum fraction digits, so 1.5 prints as "1.5" and 1/3 prints as "0.3333".
     */
    private final static int MAX_DECIMALS = 4;
    private final static boolean DEBUG = false;
    
    private enum ExpirationUnits {
        Milliseconds,
        Seconds,
        Minutes,
        Hours,
        Days,
        Weeks,
        Months,
        Years,
        Other
    }
    
    private final DecimalFormat format;
    
    public Expirations() {
        this.format = new DecimalFormat();
        this.format.setMaximumFractionDigits(MAX_DECIMALS);
        this.format.setGroupingUsed(false);
        // Root-locale symbols fix the decimal separator to '.', and with grouping off 12345.5
        // prints as "12345.5" with no thousands separators.
        this.format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
    }
    
    public ExpirationTimeResult buildExpTimeElement(Element expTimeRoot, String years, String months, String days, 
            String hours, String minutes, String seconds) {
        ExpirationTimeResult result = new ExpirationTimeResult(expTimeRoot);
        Integer yearsValue = getValue(years);
        Integer monthsValue = getValue(months);
        Integer daysValue = getValue(days);
        Integer hoursValue = getValue(hours);
        Integer minsValue = getValue(minutes); 
        Integer secsValue = getValue(seconds); 
        
        // Add every given amount to the current time; the largest given unit becomes the result unit
        ExpirationUnits highestUnit = null;
        // The same calendar supplies the start instant and then accumulates every offset, so the
        // difference reflects real calendar arithmetic, including month and year lengths.
        Calendar expiration = Calendar.getInstance(UTC);
        long now = expiration.getTime().getTime();
        
        // Checks run from the smallest unit to the largest and each one overwrites highestUnit, so
        // the last nonzero amount decides the unit; negative amounts also count and move the time
        // backwards.
        if (!isNullOrZero(secsValue)) {
            result.addAuditTrailEntry("Seconds:" + secsValue);
            highestUnit = ExpirationUnits.Seconds;
            expiration.add(Calendar.SECOND, secsValue);
        }
        
        if (!isNullOrZero(minsValue)) {
            result.addAuditTrailEntry("Minutes: " + minsValue);
            highestUnit = ExpirationUnits.Minutes;
            expiration.add(Calendar.MINUTE, minsValue);
        } 
        
        if (!isNullOrZero(hoursValue)) {
            result.addAuditTrailEntry("Hours: " + hoursValue);
            highestUnit = ExpirationUnits.Hours;
            expiration.add(Calendar.HOUR, hoursValue);
        }
        
        if (!isNullOrZero(daysValue)) {
            result.addAuditTrailEntry("Days: " + daysValue);
            highestUnit = ExpirationUnits.Days;
            expiration.add(Calendar.DAY_OF_MONTH, daysValue);
        }
        
        if (!isNullOrZero(monthsValue)) {
            result.addAuditTrailEntry("Months: " + monthsValue);
            // Months and years are reported in Days, so the output depends on the current date:
            // adding one month spans 28 to 31 days depending on when it is added.
            highestUnit = ExpirationUnits.Days;
            expiration.add(Calendar.MONTH, monthsValue);
        }
        
        if (!isNullOrZero(yearsValue)) {
            result.addAuditTrailEntry("Years: " + yearsValue);
            highestUnit = ExpirationUnits.Days;
            expiration.add(Calendar.YEAR, yearsValue);
        }
        
        // Default is 'seconds=45'
        if (highestUnit == null) {
            highestUnit = ExpirationUnits.Seconds;
            expiration.add(Calendar.SECOND, DEFAULT_EXPIRATION_VALUE);
        }
        
        // Example: days=1 and hours=2 give 93600000 ms, which convertToSelectedUnit turns into
        // 93600000/86400000 = 1.08333 days, formatted as "1.0833".
        long millisDiff = expiration.getTime().getTime() - now;
        result.addAuditTrailEntry("Millis Diff: " + millisDiff);
        
        double expTime = convertToSelectedUnit(highestUnit, millisDiff);
        // This DecimalFormat has MAX_DECIMALS maximum digits after the decimal
        String formattedExpTime = format.format(expTime);
        result.addAuditTrailEntry("Computed Time: " + formattedExpTime + " " + highestUnit);
        
        appendTimeAndUnits(result, highestUnit, formattedExpTime);
        
        return result;
    }

    private void appendTimeAndUnits(ExpirationTimeResult result,
            ExpirationUnits highestUnit, String formattedExpTime) {
        Element root = result.getResultElement();
        Document doc = root.getOwnerDocument();
        NodeList nList;
        
        // Reuse existing 'value' and 'units' children of the root, creating them if missing
        nList = root.getElementsByTagNameNS(NS, "value");
        Element valueElement;
        if (nList.getLength() == 0) {
            valueElement = doc.createElementNS(NS, "value");
            root.appendChild(valueElement);
        } else {
            valueElement = (Element) nList.item(0);
        }
        valueElement.appendChild(doc.createTextNode(formattedExpTime));  // value needs to be String
        
        nList = root.getElementsByTagNameNS(NS, "units");
        Element unitsElement;
        if (nList.getLength() == 0) {
            unitsElement = doc.createElementNS(NS, "units");
            root.appendChild(unitsElement);
        } else {
            unitsElement = (Element) nList.item(0);
        }       
        unitsElement.appendChild(doc.createTextNode(highestUnit.toString()));  // units element needs to be String
    }

    private double convertToSelectedUnit(ExpirationUnits highestUnit, long millisDiff) {
        double expTime;
        switch (highestUnit) {
            case Days:
                // Converts through seconds as a double so fractions survive; Seconds and every
                // other unit fall to the default branch and yield plain seconds.
                expTime = millisDiff / 1000.0 / 60 / 60/ 24;
                break;
            case Hours:
                expTime = millisDiff / 1000.0 / 60 / 60;
                break;
            case Minutes:
                expTime = millisDiff / 1000.0 / 60;
                break;
            default:
                expTime = millisDiff / 1000.0;
        }
        return expTime;
    }
    
    private Integer getValue(String val) {
        Integer ret;
        // Null, empty or non-integer text such as "1.5" or "abc" yields null, which callers treat
        // like zero; values outside the int range also fail parsing and give null.
        if (val != null && val.length() > 0) {
            try {
                ret = Integer.valueOf(val);
            } catch (NumberFormatException e) {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }
    
    private boolean isNullOrZero(Integer val) {
        return val == null || val == 0;
    }
    
    private void log(final String msg) {
        if (DEBUG) System.err.println("Expirations: " + msg);
    }

}
