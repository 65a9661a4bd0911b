package hamburg.appbase.lib.androidutilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    public static final Long millisPerDay = 86400000L;
    public static final Long minutesPerDay = 24 * 60L;
    public static final Long millisPerHour = 60 * 60 * 1000L;
    public static final Long millisPerMinute = 60 * 1000L;
    public static final Long millisPerSecond = 1000L;

    /**
     * The pattern needs milliseconds and a numeric offset such as +0000, so parseIsoDate has to
     * rewrite a trailing Z before parsing.
     */
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static {
        // The UTC zone only affects formatting with this instance; when parsing, the offset
        // written in the input decides the instant.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // calculate seconds elapsed between start and finish
    public static int secondsBetween(Long start, Long finish) {
        // Order of the arguments does not matter; the result truncates, e.g. 2500 ms gives 2.
        Long t = Math.abs(start - finish);
        return (int)Math.abs(t / millisPerSecond);
    }

    // returns current unix time in millis
    public static long currentTimeMillis(){return new Date().getTime();}

    // takes <seconds> and formats it to mm:ss, or h:mm:ss depending on duration
    public static String formatDuration(int duration) {
        String result = "";
        // Example: 3725 seconds gives 1 hour, 2 minutes, 5 seconds, formatted as 01:02:05.
        if (duration >= 3600) {
            // duration is more than an hour, format accordingly
            int hours = duration / 3600;
            int minutes = (duration - hours * 3600) / 60;
            int seconds = duration - hours * 3600 - minutes * 60;
            result = padTwo(hours) + ":" + padTwo(minutes) + ":" + padTwo(seconds);
        }
        else if (duration >= 60) {
            // minute format
            int minutes = duration / 60;
            int seconds = duration - minutes * 60;
            result = padTwo(minutes) + ":" + padTwo(seconds);
        }
        else {
            // seconds format
            int seconds = duration;
            result = "00:" + padTwo(seconds);
        }
        return result;
    }

    // formats the given timestamp according to designated format (c.f. SimpleDateFormat docs)
    // NOTE: this may *not* include time information, if the formatting pattern doesn't account for those!
    public static String formatMillis(long timeMillis, String format) {
        // Same output as the Long overload, because formatCalendarDate and formatCalendar apply
        // the pattern the same way.
        Calendar c = toCalendar(timeMillis);
        return formatCalendarDate(c, format);
    }

    // same as above, just for object parameters
    public static String formatMillis(Long timeMillis, String format) {
        Calendar c = toCalendar(timeMillis);
        return formatCalendar(c, format);
    }

    // formats the calendar with the given pattern
    public static String formatCalendar(Calendar c, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(c.getTime());
    }

    /**
     * The result is the literal English word "yesterday", not a localized string.
     */
    public static String formatRelativeDay(Calendar c, String timeFormat, String dateFormat) {
        // format timestamp depending on the time distance to present.
        // yesterdays items will show "yesterday", whilst older stamps are formatted with dateFormat
        // today's items are formatted with timeFormat
        Calendar yesterday = Calendar.getInstance();
        // Calendar is lenient by default, so on 1 January day 0 resolves to 31 December of the
        // previous year.
        yesterday.set(Calendar.DAY_OF_YEAR, yesterday.get(Calendar.DAY_OF_YEAR) - 1);
        if(isToday(c))
            return formatCalendarTime(c, timeFormat);
        else
            return isSameDay(c, yesterday) ? "yesterday" : formatCalendarDate(c, dateFormat);
    }

    // takes a long date (stamp) and turns it to a calendar object
    public static Calendar toCalendar(Long timeMillis) {
        Date d = new Date(timeMillis);
        // Uses the default time zone and locale, so day comparisons depend on the device settings.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    // parses an ISO 8601 date (like "2013-10-07T08:23:19.120Z")
    public static Calendar parseIsoDate(String isoDate) throws ParseException {
        // Z is not well-parsed, so fill it with some zero-specifier instead
        isoDate = isoDate.replace("Z", "+0000");

        Date d = isoFormat.parse(isoDate);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Comparisons use the fields of each calendar in its own time zone.
     */
    public static boolean isToday(Calendar c) {
        return isSameDay(c, Calendar.getInstance());
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
               a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // calculates the number of full years between <base> and <subject>
    public static int yearsBetween(Calendar base, Calendar subject) {
        // Example: base 2000-03-10 and subject 2020-03-09 give 20, minus one because March 10
        // comes after March 9, so 19.
        int years = subject.get(Calendar.YEAR) - base.get(Calendar.YEAR);

        // subtract one year, if base's day of year lies after subject's; compared by month and day,
        // since a leap day shifts the day of year of every later date by one
        if(years > 0 && base.get(Calendar.MONTH) * 100 + base.get(Calendar.DAY_OF_MONTH) > subject.get(Calendar.MONTH) * 100 + subject.get(Calendar.DAY_OF_MONTH))
            years--;
        // a subject before base counts the other way: one year less if subject's day lies after base's
        else if(years < 0 && subject.get(Calendar.MONTH) * 100 + subject.get(Calendar.DAY_OF_MONTH) > base.get(Calendar.MONTH) * 100 + base.get(Calendar.DAY_OF_MONTH))
            years++;

        return Math.abs(years);
    }

    /**
     * Values 0 to 9 get a leading zero, e.g. 7 gives "07"; larger values are unchanged.
     */
    private static String padTwo(int i) {
        if (i < 10) {
            return "0" + String.valueOf(i);
        }
        return String.valueOf(i);
    }

    // general-purpose date-formatter
    public static String formatMillisOrDate(long timeMillis, String format) {
        Calendar c = toCalendar(timeMillis);
        // Always applies the pattern as a time, even for timestamps from earlier days.
        return formatCalendarTime(c, format);
    }

    // same formatting for object parameters, distinguishing today's timestamps from older ones
    public static String formatMillisOrDate(Long timeMillis, String format) {
        Calendar c = toCalendar(timeMillis);
        if(isToday(c))
            return formatCalendarTime(c, format);
        // Both branches use the same pattern, so the output differs only if the two format methods
        // change.
        return formatCalendarDate(c, format);
    }

    // formats the calendar with the given (time) pattern
    public static String formatCalendarTime(Calendar c, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(c.getTime());
    }

    // takes two timestamps and checks, whether they indicate the same calendar day
    public static boolean isSameDay(Long t1, Long t2) {
        Calendar a = toCalendar(t1);
        Calendar b = toCalendar(t2);
        return isSameDay(a, b);
    }

    public static boolean isYesterday(Calendar c) {
        Calendar yesterday = Calendar.getInstance();
        // add() rolls over month and year boundaries, so 1 March gives the last day of February.
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(c, yesterday);
    }

    // formats the calendar with the given (date) pattern
    public static String formatCalendarDate(Calendar c, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(c.getTime());
    }
}
