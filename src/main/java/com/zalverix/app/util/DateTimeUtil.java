package com.zalverix.app.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalverix.app.R;
import com.zalverix.app.config.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeUtil
{
    /**
     * Parse given ISO8601 string to Calendar Date. Falls back to the current
     * time if the string cannot be parsed.
     *
     * @param iso8601string - ISO8601 formatted date
     * @return Calendar object representing date
     */
    public static Calendar ISO8601DateTimeToCalendar(String iso8601string)
    {
        // The calendar starts at the current time. A parse failure therefore returns "now" rather
        // than throwing.
        Calendar calendar = Calendar.getInstance();

        // Z expects a numeric offset such as +1000 after the seconds. Input in any other shape
        // fails to parse and falls back to the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Config.CALENDAR_LOCALE);

        try
        {
            calendar.setTime(sdf.parse(iso8601string));
        }
        catch(ParseException ignored)
        {

        }

        return calendar;
    }

    /**
     * Converts ISO8601 date to a nicer human readable date
     *
     * @param format - Format to apply
     * @param dateString - ISO8601 date string
     * @return Formatted date
     */
    public static String ISO8601DateTimeToString(String format, String dateString)
    {
        Calendar calendar = ISO8601DateTimeToCalendar(dateString);

        return DateFormat.format(format, calendar).toString();
    }

    /**
     * Determines if the given dateString is later than 90 minutes before the
     * current date
     *
     * @param dateString - ISO8601 formatted date string
     * @return true if date is later than 90 minutes before the current date
     */
    public static boolean isISO8601DateTimeLessThan90MinutesAway(String dateString)
    {
        Calendar calendar = ISO8601DateTimeToCalendar(dateString);
        Calendar now = Calendar.getInstance();

        long millis = calendar.getTimeInMillis() - now.getTimeInMillis();
        long distance = TimeUnit.MINUTES.toMillis(90L);

        // This is true when the date is later than 90 minutes ago. An event 60 minutes past gives
        // -60 + 90 > 0, so true. One 100 minutes past gives false. Every future date is true.
        return (millis + distance) > 0;
    }

    /**
     * Converts ISO8601 date to a nicer human readable date
     *
     * @param dateString - ISO8601 date string
     * @return Formatted date
     */
    public static String fromISO8601DateTimeToFriendlyDateString(Context context, String dateString)
    {
        Calendar calendar = ISO8601DateTimeToCalendar(dateString);

        // The time of day is zeroed on both calendars, so the equals checks below compare dates
        // only.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Setup the relevant dates for today and tomorrow
        Calendar c = Calendar.getInstance(Config.CALENDAR_LOCALE);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date today = c.getTime();
        // add rolls over month and year ends, so the last day of a month still gets a correct
        // tomorrow.
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = c.getTime();

        String format = "EEEE, d MMMM yyyy";

        if(calendar.getTime().equals(today))
        {
            // This replaces the weekday with the localised word, giving for example "Today, d MMMM
            // yyyy".
            return
                    context.getString(R.string.today) +
                            DateFormat.format(", d MMMM yyyy", calendar).toString();
        }

        if(calendar.getTime().equals(tomorrow))
        {
            return
                    context.getString(R.string.tomorrow) +
                            DateFormat.format(", d MMMM yyyy", calendar).toString();
        }

        return DateFormat.format(format, calendar).toString();
    }
}
