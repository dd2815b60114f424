package com.lannoza.se.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every helper except format, parse and parseUTC reuses one static Calendar in the Stockholm zone.
 * Calls must not overlap across threads, or they overwrite each other's calendar state.
 */
public class DateUtil {

    private static TimeZone timeZone = TimeZone.getTimeZone("Europe/Stockholm");
    private static TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
    private static Calendar calendar = new GregorianCalendar(timeZone);
    
    private static DecimalFormatSymbols decimalSymbols;
    private static DecimalFormat        decimalFormat;
    
    static {
        decimalSymbols = new DecimalFormatSymbols();
        // The separator is always '.', whatever the default locale, with exactly six decimals: 0.5
        // formats as "0.500000".
        decimalSymbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("#0.000000", decimalSymbols);
    }
    
    /**
     * Adds the specified (signed) amount of time to date, based on the 
     * calendar's rules.
     * 
     * @param date the date to be modified.
     * @param dayAmount the amount of days to add to the date.
     * @return the resulting date
     */
    public static Date addDays(Date date, int dayAmount) {
        // Days are added in Stockholm local time, so across a DST change the wall-clock hour is
        // kept and the elapsed time is 23 or 25 hours. The argument is not modified.
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, dayAmount);
        return calendar.getTime();
    }
    
    /**
     * Sets the specified time parts into the date.
     * 
     * @param date the date to be modified.
     * @param hour the hour to set.
     * @param minute the minute to set.
     * @return the resulting date
     */
    public static Date setTime(Date date, int hour, int minute) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Resets the minutes, seconds and milliseconds from date.
     * 
     * @param date the date to be modified.
     * @return the resulting date
     */
    public static Date toLastHour(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Sets the hour to midnight (0).
     * 
     * @param date the date to be modified.
     * @return the resulting date
     */
    public static Date toMidnight(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Checks if the specified date is after today's midnight
     */
    public static boolean isToday(Date date) {
        // Also true for any date after today.
        return date.after(toMidnight(new Date()));
    }

    /**
     * Checks if the specified date is in daylight saving time
     */
    public static boolean isDST(Date date) {
        return timeZone.inDaylightTime(date);
    }

    /**
     * Returns the standard time offset excluding daylight savings time
     */
    public static int getStandardTimeOffset() {
        // Whole hours only; integer division drops any fraction of an hour.
        return timeZone.getRawOffset() / (1000 * 60 * 60);
    }

    /**
     * Gets the day of year from the specified date.
     *
     * @param date the date.
     * @return the day of year
     */
    public static int getDayOfYear(Date date) {
        // Fields are read in the Stockholm zone, not the JVM default zone.
        return get(date, Calendar.DAY_OF_YEAR);
    }

    /**
     * Gets the hour of day from the specified date.
     *
     * @param date the date.
     * @return the hour of day
     */
    public static int getHourOfDay(Date date) {
        return get(date, Calendar.HOUR_OF_DAY);
    }

    /**
     * Gets the minute of the hour from the specified date.
     *
     * @param date the date.
     * @return the minute of the hour
     */
    public static int getMinute(Date date) {
        return get(date, Calendar.MINUTE);
    }

    private static int get(Date date, int field) {
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static String format(Date date, String format) {
        // A fresh formatter is built per call. Month and day names follow the default locale,
        // while times use the Stockholm zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, 
                                                           Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public static Date parse(String dateString, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, 
                                                           Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException ex) {
        }
        // Any parse failure yields null, so callers must check the result.
        return null;
    }

    public static Date parseUTC(String dateString, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, 
                                                           Locale.getDefault());
        // Reads the text as UTC, while format() writes Stockholm time.
        dateFormat.setTimeZone(timeZoneUTC);
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException ex) {
        }
        return null;
    }
    
    public static String formatCoordinate(double coordinate) {
        return decimalFormat.format(coordinate);
    }
}
