package ch.daldano.common.date;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * A Business calendar that considers for each month the last 
 * weekday of this month as its end date. Note that a month 
 * whose last day falls on a week-end will take the 
 * previous weekday (Friday) as its numerated day. Also each weekend
 * is an empty day in this calendar.
 * 
 * 
 */
public class MonthEndCalendar extends AbstractCalendar implements Serializable {
	
	private static final long serialVersionUID = 6737973080010758852L;

	static private final Calendar weekDayCalendar = new WeekDayCalendar ();
	static private final Calendar fullCalendar    = new FullCalendar ();

	/**
	 * Contained only for the last weekday of a month: a weekday whose next weekday falls in
	 * another month.
	 */
	public boolean contains (LocalDate pDate) {
		boolean contained = false;
		if (weekDayCalendar.contains (pDate)) {
			LocalDate nextDate = weekDayCalendar.getNext(pDate);
			contained = nextDate.getMonthOfYear() != pDate.getMonthOfYear();
		} else {
			contained = false;
		}
		return contained;
	}
	
	public LocalDate getNext (LocalDate pDate) {
		LocalDate date = pDate;
		
		// On a weekend, the next weekday may itself be a month end, for example when a month ends
		// on a Monday.
		if (!weekDayCalendar.contains (date)) {
			date = weekDayCalendar.getNext (date);
			if (contains (date)) {
				return date;
			}
		}
		
		int month = date.getMonthOfYear ();
		int year  = date.getYear ();
		
		// An extra month is added when date is already a month end. Day 1 of month+2 then steps
		// back to the last day of the following month. Otherwise day 1 of month+1 steps back to
		// this month's last day.
		if (contains (date)) {
			month ++;
		}
		
		// Month 13 or 14 wraps to 1 or 2 of the next year.
		if ((++month) > 12) {
			month -= 12;
			year ++;
		}
		
		LocalDate nextDay = new LocalDate(year, month, 1);
		
		LocalDate fullEOM = fullCalendar.getPrevious (nextDay);
		
		return weekDayCalendar.getMostRecent (fullEOM);
	}
	
	public LocalDate getPrevious (LocalDate pDate) {
		LocalDate date = pDate;
		
		if (!weekDayCalendar.contains (pDate)) {
			date = weekDayCalendar.getPrevious (pDate);
			if (contains (date)) {
				return date;
			}
		}
		
		int month = date.getMonthOfYear ();
		int year  = date.getYear ();
		
		// Day 1 of date's month steps back to the last day of the previous month. The most recent
		// weekday from there is that month's end.
		LocalDate nextDay = new LocalDate(year, month, 1);
		
		LocalDate fullEOM = fullCalendar.getPrevious (nextDay);
		
		return weekDayCalendar.getMostRecent (fullEOM);
	}

}
