package com.meldevik.gui.oddsmaker;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the OddsMaker screens: reading the parts of an added column's CSV header, and
 * day arithmetic in the local time zone.
 */
public class OddsMakerUtils {

    /**
     * An added column's header reads "Description (units) [CODE]". This returns the description,
     * the text before the first "(" or "[". Example: "Volume Today (Shares) [TV]" gives "Volume
     * Today". A header with neither is returned trimmed.
     */
    public static String getDescriptionFromHeader(String header) {
        int end = header.length();
        int parenthesis = header.indexOf('(');
        int bracket = header.indexOf('[');
        if (parenthesis >= 0) {
            end = parenthesis;
        }
        if (bracket >= 0 && bracket < end) {
            end = bracket;
        }
        return header.substring(0, end).trim();
    }

    /**
     * The first capturing group of the first match of regex in text, or null when nothing
     * matches. Example: "\\[(.+)\\]" in "Volume Today (Shares) [TV]" gives "TV".
     */
    public static String getMatch(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * True when both times fall on the same calendar day in the local time zone.
     */
    public static boolean sameDay(Date first, Date second) {
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTime(first);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTime(second);
        return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)
                && firstCal.get(Calendar.DAY_OF_YEAR) == secondCal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Midnight at the start of the Sunday on or before date, in the local time zone.
     */
    public static Date getSundayOfWeek(Date date) {
        Calendar cal = startOfDay(date);
        cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
        return cal.getTime();
    }

    /**
     * Midnight at the start of the Saturday on or after date, in the local time zone.
     */
    public static Date getSaturdayOfWeek(Date date) {
        Calendar cal = startOfDay(date);
        cal.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - cal.get(Calendar.DAY_OF_WEEK));
        return cal.getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
