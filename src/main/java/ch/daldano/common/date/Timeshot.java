/*
 * Wraps a java.util.Date as a mutable moment. It is built by static factories from a Date, numeric
 * fields, text or the clock, and offers shifts, differences, comparison, formatting and SQL or
 * Joda conversions. Field work goes through one Calendar per thread in the default time zone, and
 * each caller resets that Calendar before use. SimpleDateFormat instances are cached per thread
 * and pattern, as neither class tolerates concurrent use. The add methods replace the wrapped
 * date, so equality and hash follow the shifted value.
 */
package ch.daldano.common.date;

import ch.daldano.common.exceptions.ExceptionFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class Timeshot implements Serializable, Cloneable, Comparable<Timeshot> {

	private static final long serialVersionUID = 1655392668976955808L;

	private static final String PATTERN_USEABLE_DATE = "dd.MM.yyyy";

	private static final String PATTERN_USEABLE_MOMENT = "dd.MM.yyyy - HH:mm:ss";

	private static Logger logger = Logger.getLogger(Timeshot.class);

	private static final ThreadLocal<Calendar> calendarLocal = new ThreadLocal<Calendar>();

	/**
	 * One formatter per pattern and thread, as the Calendar above, created on the first request.
	 */
	private static final ThreadLocal<HashMap<String, SimpleDateFormat>> formatterMap = ThreadLocal.withInitial(HashMap::new);

	private static Calendar getCalendar() {
		Calendar calendar = calendarLocal.get();
		if (calendar == null) {
			calendar = Calendar.getInstance(TimeZone.getDefault());
			calendarLocal.set(calendar);
		}
		return calendar;
	}
	
	private static SimpleDateFormat getFormatter(String pattern) {
		SimpleDateFormat formatter = formatterMap.get().get(pattern) ;
		if (formatter == null) {
			formatter = new SimpleDateFormat(pattern);
			formatterMap.get().put(pattern, formatter);
		}
		return formatter;
	}

	public static Timeshot getMoment(Date date) {
		return new Timeshot(date);
	}
	
	/**
	 * The month is 1-based here and converted to Calendar's 0-based field. All fields down to
	 * milliseconds are set, so nothing carries over from earlier use of the shared calendar;
	 * (2002, 6, 1, 14, 30, 0) prints as 01.06.2002 - 14:30:00.
	 */
	public static Timeshot getMoment(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = getCalendar ();
		
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return new Timeshot(calendar.getTime());
	}
	
	public static Timeshot getMoment(String representation) throws TimeshotException {
		Date image = null;
		try {
			SimpleDateFormat formatter = null;
			// A '-' selects the moment pattern, so "01.06.2002 - 14:30:00" keeps its time while
			// "01.06.2002" parses to midnight.
			if (representation.indexOf("-") != -1)
				formatter = getFormatter(PATTERN_USEABLE_MOMENT);
			else
				formatter = getFormatter(PATTERN_USEABLE_DATE);
			image = formatter.parse(representation);
		} catch (ParseException pe) {
			// A parse failure is logged, then rethrown wrapped in a TimeshotException.
			logger.error("The parameter's format is wrong.", pe);
			throw ExceptionFactory.getException (TimeshotException.class, "The parameter's format is wrong.", pe);
		}
		return new Timeshot(image);
	}

	public static Timeshot getCurrent() {
		Calendar calendar = getCalendar ();
		calendar.setTime (new Date ());
		// Dropping milliseconds lets the value survive a toString and getMoment round trip;
		// getMilisecondCurrent keeps them.
		calendar.set(Calendar.MILLISECOND, 0);
		return new Timeshot(calendar.getTime());
	}

	public static Timeshot getMilisecondCurrent() {
		return new Timeshot(new Date ());
	}

	private Date date = null;

	/**
	 * Stores the given Date reference as is, and getUtilDate hands that same object back.
	 */
	private Timeshot(Date date) {
		this.date = date;
	}

	public Date getUtilDate() {
		return date;
	}

	public java.sql.Date getSqlDate() {
		return new java.sql.Date(date.getTime());
	}

	public Timestamp getSqlTimestamp() {
		return new Timestamp (date.getTime());
	}

	public void addDays(int numberOfDays) {
		Date sourceDate = getUtilDate();
		Calendar calendar = getCalendar ();
		calendar.setTime(sourceDate);

		// Calendar arithmetic in local time keeps the wall-clock time across a daylight-saving
		// change, where a day is not 24 hours of milliseconds.
		calendar.add(Calendar.DAY_OF_MONTH, numberOfDays);
		date = calendar.getTime();
	}

	public void addMonths(int numberOfMonths) {
		Date sourceDate = getUtilDate();
		Calendar calendar = getCalendar ();
		calendar.setTime(sourceDate);

		calendar.add(Calendar.MONTH, numberOfMonths);
		date = calendar.getTime();
	}

	public void addYears(int numberOfYears) {
		Date sourceDate = getUtilDate();
		Calendar calendar = getCalendar ();
		calendar.setTime(sourceDate);

		calendar.add(Calendar.YEAR, numberOfYears);
		date = calendar.getTime();
	}

	public int nbDaysDiff(Timeshot anotherMoment) {
		long from = getUtilDate().getTime();
		long to = anotherMoment.getUtilDate().getTime();
		// The result is positive when anotherMoment is later. The milliseconds are divided by
		// 86,400,000 as a float and rounded: 36 hours gives 1.5 and rounds to 2, and a 23-hour day
		// still counts as 1.
		int duration = Math.round((to - from) / (1000 * 60 * 60 * 24f));
		return duration;
	}

	public int nbSecondsDiff(Timeshot anotherMoment) {
		long from = getUtilDate().getTime();
		long to = anotherMoment.getUtilDate().getTime();
		// Uses the same rounding as nbDaysDiff, so 1,500 ms gives 2.
		int duration = Math.round((to - from) / 1000f);
		return duration;
	}
	
	public boolean before(Timeshot other) {
		return this.getUtilDate().before(other.getUtilDate());
	}
	
	public boolean after(Timeshot other) {
		return this.getUtilDate().after(other.getUtilDate());
	}

	public boolean equals (Object other) {
		if (!(other instanceof Timeshot)) {
			return false;
		}
		if (other == null) {
			return false;
		}
		// Equality is exact to the millisecond of the wrapped dates.
		return this.getUtilDate().equals (((Timeshot) other).getUtilDate());
	}

	/**
	 * Equal timeshots wrap equal dates, so they get the same hash.
	 */
	public int hashCode () {
		return this.getUtilDate().hashCode();
	}

	public String toString () {
		SimpleDateFormat formatter = getFormatter(PATTERN_USEABLE_MOMENT);
		return formatter.format(getUtilDate());
	}

	public String toDateString () {
		SimpleDateFormat formatter = getFormatter(PATTERN_USEABLE_DATE);
		return formatter.format(getUtilDate());
	}

	public int compareTo (Timeshot o) {
		return this.getUtilDate().compareTo(o.getUtilDate());
	}
	
	public LocalDate toBusinessDate() {
		// Keeps the calendar day from the date's local fields and drops the time of day.
		return LocalDate.fromDateFields(this.date);
	}

}
