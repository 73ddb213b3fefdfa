package ch.daldano.common.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * DateUtils contains methods manipulating dates and time. It is being
 * constructed on top of the Java Calendar class to deal with Date, Times, days
 * and other Temporal concepts.
 */
public class DateUtils {

	/**
	 * SimpleDateFormat and Calendar keep mutable state, so each thread gets its own instance. Each
	 * is created lazily on that thread's first call.
	 */
	private static ThreadLocal<SimpleDateFormat> formatterLocal = new ThreadLocal<SimpleDateFormat>();

	private static ThreadLocal<SimpleDateFormat> outputFormatterLocal = new ThreadLocal<SimpleDateFormat>();

	private static ThreadLocal<Calendar> calendarLocal = new ThreadLocal<Calendar>();

	/**
	 * Omits seconds. It is used only for display through getOutputImage and is never parsed back.
	 */
	private static SimpleDateFormat getOutputFormatter () {
		SimpleDateFormat formatter = outputFormatterLocal.get ();
		if (formatter == null) {
			formatter = new  SimpleDateFormat ("dd.MM.yyyy-HH:mm");
			outputFormatterLocal.set (formatter);
		}
		return formatter;
	}
	
	private static SimpleDateFormat getFormatter () {
		SimpleDateFormat formatter = formatterLocal.get ();
		if (formatter == null) {
			// Same pattern as getDbDate parses, so getDbImage and getDbDate round-trip to the
			// second. Milliseconds are dropped.
			formatter = new  SimpleDateFormat ("dd.MM.yyyy-HH:mm:ss");
			formatterLocal.set (formatter);
		}
		return formatter;
	}

	/**
	 * One Calendar per thread, shared by every method below. Each caller resets the fields it
	 * reads through set or setTime before use, so state left by an earlier call does not leak.
	 */
	private static Calendar getCalendar () {
		Calendar calendar = calendarLocal.get ();
		if (calendar == null) {
			calendar = Calendar.getInstance ();
			calendarLocal.set (calendar);
		}
		return calendar;
	}
	
	/**
	 * Returns the Date object that is represented by the arguments passed to
	 * the method. This date is indeed a Java Date object.
	 * 
	 * @param year
	 *            The year of the date that is required to be constructed.
	 * @param month
	 *            The month of the date that is required to be constructed.
	 *            (Remember months begin with 1)
	 * @param day
	 *            The day that represents the date that is required to be
	 *            constructed. (Remember days begin with 1)
	 * @param hours
	 *            The hours, represented on 24 (So: 0-23) that represent the hour
	 *            of the day when the date to construct has occurred.
	 * @param minutes
	 *            The minutes (0-59) which represent the hour (0-23) from which
	 *            this hour of the day was ellapsed.
	 * @param seconds
	 *            The seconds (0-59) which represent the minute (0-59)
	 *            illustrating the actual minute of the hour of the day where the
	 *            date to represent the day was on.
	 * 
	 * @return A Java Date object that represents the arguments passed to the
	 *         method.
	 * @see java.util.Date Documentation for the resulted Java Date returned by
	 *      the method.
	 */
	public static Date getDate(int year, int month, int day, int hours,
			int minutes, int seconds) {
		
		// Every field down to milliseconds is set, so nothing survives from the previous use of
		// this thread's calendar. The calendar is lenient: month 13 rolls into January of the next
		// year. getTime builds a new Date, so later reuse of the calendar does not alter it.
		Calendar calendar = getCalendar ();
		
		calendar.set(Calendar.YEAR, year);
		// Calendar months are 0-based, while callers pass 1 to 12.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Moves the date passed as the reference date with the parameters passed
	 * for the period of time to be computed.
	 * 
	 * @param sourceDate
	 *            The reference date for the move. All the next parameters
	 *            represent the period of time that will be used to define the
	 *            (temporal) volume to apply to the date to move of the method.
	 * @param years
	 *            The number of years to apply to the date as move parameter
	 *            (positive or negative)
	 * @param months
	 *            The number of months to apply to the date as move parameter
	 *            (positive or negative)
	 * @param days
	 *            The number of days to apply to the date as move parameter
	 *            (positive or negative)
	 * @param hours
	 *            The number of hours to apply to the date as move parameter
	 *            (positive or negative)
	 * @param minutes
	 *            The number of minutes to apply to the date as move parameter
	 *            (positive or negative)
	 * @param secondss
	 *            The number of seconds to apply to the date as move parameter
	 *            (positive or negative)
	 * 
	 * @return A new java Date that represents the source date to which has been
	 *         added the parameters of the method. All parameters should be seen
	 *         as the addition (or soustraction if negative) that is made to the
	 *         sourceDate to get the return of the actual method.
	 * 
	 * @see java.util.Date Documentation on Java Date classes.
	 */
	public static Date moveDate(Date sourceDate, int years, int months,
			int days, int hours, int minutes, int secondss) {
		
		// Fields are added in order from years to seconds. A month add clamps to month end before
		// days are added. Example: 31 January plus 1 month and 1 day gives 28 February, then 1
		// March in a non-leap year.
		Calendar calendar = getCalendar ();
		calendar.setTime(sourceDate);

		calendar.add(Calendar.YEAR, years);
		calendar.add(Calendar.MONTH, months);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.add(Calendar.HOUR_OF_DAY, hours);
		calendar.add(Calendar.MINUTE, minutes);
		calendar.add(Calendar.SECOND, secondss);

		return calendar.getTime();

	}

	/**
	 * Returns the year of the date to which belongs the moment represented by
	 * the method parameter. The date belong to the year in which the moment 'is
	 * represented'
	 * 
	 * @param date
	 *            Full date which is required to get the year which represent
	 *            the date.
	 * 
	 * @return The year (int) of the date passed.
	 */
	public static int getYear(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Returns the month of the date to which belongs the moment represented by
	 * the method parameter. The date belong to the month in which the moment
	 * 'is represented'
	 * 
	 * @param date
	 *            Full date which is required to get the month which represent
	 *            the date.
	 * 
	 * @return The month (int, starting with 1) of the date passed.
	 */
	public static int getMonth(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		// Converts the 0-based Calendar month to 1 to 12.
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * Returns the days of the date to which belongs the moment represented by
	 * the method parameter. The date belong to the days in which the moment 'is
	 * represented'
	 * 
	 * @param date
	 *            Full date which is required to get the days which represent
	 *            the date.
	 * 
	 * @return The day of month (int) of the date passed.
	 */
	public static int getDay(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns the hours of the date to which belongs the moment represented by
	 * the method parameter. The date belong to the hours in which the moment
	 * 'is represented'
	 * 
	 * @param date
	 *            Full date which is required to get the hours which represent
	 *            the date.
	 * 
	 * @return The hour of day (int, 0-23) of the date passed.
	 */
	public static int getHour(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Returns the minutes of the date to which belongs the moment represented
	 * by the method parameter. The date belong to the minutes in which the
	 * moment 'is represented'
	 * 
	 * @param date
	 *            Full date which is required to get the minutes which represent
	 *            the date.
	 * 
	 * @return The minutes (int) of the date passed.
	 */
	public static int getMinute(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Returns the second of the date to which belongs the moment represented by
	 * the method parameter. The date belong to the second in which the moment
	 * 'is represented'
	 * 
	 * @param date
	 *            Full date which is required to get the second which represent
	 *            the date.
	 * 
	 * @return The seconds (int) of the date passed.
	 */
	public static int getSecond(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Computes the number of days in the current month of the date passed as
	 * parameter.
	 * 
	 * @param date
	 *            the date in which the month for which we are looking has to be
	 *            computed.
	 * 
	 * @return the number of days in the month pointed by the parameter as a date
	 *         or time.
	 */
	public static int getDaysNumberInMonth(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		// Steps forward one day until the month changes, then steps back one. Example: in a leap
		// February, day 29 steps to 1 March and back, giving 29. At most 31 iterations.
		int monthBefore = calendar.get(Calendar.MONTH);
		while (calendar.get(Calendar.MONTH) == monthBefore) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Gets a 'dump'/database representation of a given date for persistence
	 * purposes. The format used is :
	 * 
	 * <ul>
	 * <li>Days of the moment pointed by the parameter : 'dd'</li>
	 * <li>Month of the moment pointed by the parameter : 'MM'</li>
	 * <li>Year of the moment pointed by the parameter : 'yyyy'</li>
	 * <li>Hours of the moment pointed by the parameter : 'HH'</li>
	 * <li>Minutes of the moment pointed by the parameter : 'mm'</li>
	 * <li>Seconds of the moment pointed by the parameter : 'ss'</li>
	 * </ul>
	 * 
	 * The date elements are separated by a '.', the time elements by a ':'
	 * and the date is separated from the time by a '-' sign.
	 * 
	 * 
	 * 'dd.MM.yyyy-HH:mm:ss' format is used internally, no need to get it
	 * from somewhere else
	 * 
	 * @param date
	 *            The date to represent by a string representation of the given
	 *            moment.
	 * 
	 * @return A particular string in the format previously indicated.
	 * 
	 * @throws ParseException
	 *             declared for callers, not thrown by the formatting itself.
	 */
	public static String getDbImage(Date date) throws ParseException {
		// format() does not throw ParseException; the clause exists for callers only.
		return getFormatter ().format(date);
	}

	public static String getOutputImage(Date date) throws ParseException {
		return getOutputFormatter ().format(date);
	}

	/**
	 * The reverse operation of get DbImage. Attemps to transform a String
	 * representation in Java date. See the description of
	 * <code>getDbImage (Date)</code> for deeper details on the format
	 * internally used.
	 * 
	 * 'dd.MM.yyyy-HH:mm:ss' format is used internally, no need to get it
	 * from somewhere else
	 * 
	 * @param date
	 *            The string representation of the date that we want to parse
	 *            and transform in an Java date.
	 * @return A Java date representation of the given string representation
	 *         passed as parameter. If a problem occurs, the thrown exception
	 *         (when parsinf fails) is propagated.
	 * 
	 * @throws ParseException
	 *             In case the string representation is not respecting the
	 *             format decribed in the implementation of this module
	 */
	public static Date getDbDate(String date) throws ParseException {
		// The formatter is lenient, so out-of-range fields roll over. Text left after a full match
		// is ignored.
		return getFormatter ().parse(date);
	}

	/**
	 * Tells if a given date is a monday.
	 * 
	 * @param date
	 *            the date to test
	 * @return true if this date is a monday (at midnight.)
	 */
	public static boolean isMonday(Date date) {
		Calendar calendar = getCalendar ();
		calendar.setTime(date);
		// Requires exact midnight to the second. Milliseconds are not checked.
		return (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
				&& (calendar.get(Calendar.HOUR_OF_DAY) == 0)
				&& (calendar.get(Calendar.MINUTE) == 0)
				&& (calendar.get(Calendar.SECOND) == 0);
	}

	/**
	 * Returns the monday (at midnight) of the week in which the parameter is
	 * contained, weeks running from monday to sunday. A monday resolves to
	 * itself at midnight.
	 * 
	 * @param date
	 *            the date that defines the monday of the week associated to it.
	 * @return the previous monday.
	 */
	public static Date getPrevMonday(Date date) {
		Calendar calendar = getCalendar ();

		calendar.setTime(date);
		// Time is cleared first, so the result is midnight. The loop then steps back at most 6
		// days; a Sunday goes back 6.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}

		return calendar.getTime();
	}

	/**
	 * Approximate number of days elapsed since the given date, counting
	 * 365 days per year.
	 */
	public static int getDaysPassedSince(Date dateLastModified) {
		Calendar now = getCalendar ();
		now.setTime (new Date ());

		// The clone keeps now's time zone for the second date. The cast requires the default
		// calendar to be a GregorianCalendar.
		GregorianCalendar lastModified = (GregorianCalendar) now.clone();
		lastModified.setTimeInMillis (dateLastModified.getTime());

		// Counts 365 days per year and ignores time of day. Example: from day 360 of one year to
		// day 5 of the next gives (5 - 360) + 365 = 10. A future date gives a negative result.
		int daysPassed = (now.get(Calendar.DAY_OF_YEAR) - lastModified
				.get(Calendar.DAY_OF_YEAR))
				+ ((now.get(Calendar.YEAR) - lastModified.get(Calendar.YEAR)) * 365);

		return daysPassed;
	}

}
