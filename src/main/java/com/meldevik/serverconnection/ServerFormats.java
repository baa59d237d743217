package com.meldevik.serverconnection;

import java.math.BigDecimal;
import java.util.Date;

/**
 * How the server writes times and numbers as text.
 */
public class ServerFormats {
    
    private ServerFormats() {
    }

    /**
     * The server sends a time as seconds since 1970 (GMT), possibly with a fraction.
     * @return null for null, empty or unreadable text.
     */
    public static Date decodeServerTime(String serverTime) {
        final Double seconds = tryParseDouble(serverTime);
        if (null == seconds || seconds.isNaN() || seconds.isInfinite())
            return null;
        return new Date(Math.round(seconds * 1000.0));
    }

    /**
     * @return The number, or null if the text is not a number.
     */
    public static Double tryParseDouble(String value) {
        if (null == value)
            return null;
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * The way the server reads a number: '.' for the decimal point, whatever the locale, and
     * never an exponent.  1.0 gives "1", 0.25 gives "0.25".
     */
    public static String toString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
    }
}
