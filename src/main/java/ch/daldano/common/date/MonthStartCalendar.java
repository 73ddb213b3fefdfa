package ch.daldano.common.date;

import java.io.Serializable;

import net.objectlab.kit.datecalc.common.DateCalculator;
import net.objectlab.kit.datecalc.common.Tenor;
import net.objectlab.kit.datecalc.common.TenorCode;
import net.objectlab.kit.datecalc.joda.LocalDateCalculator;

import org.joda.time.LocalDate;

/**
 * This calendar considers the first week-day of each business month
 * as its numerated day. As for the MonthEndCalendar, it counts the
 * week-end as no-business days. Those days are thereby unnumerated
 * but still exist.
 * 
 * 
 */
public class MonthStartCalendar extends AbstractCalendar implements Serializable {
	
	private static final long serialVersionUID = 7660733807541017514L;
	
	static private final Calendar weekDayCalendar = new WeekDayCalendar ();

	/**
	 * a date is contained in the calendar if and only if it is the first
	 * week day of some month.
	*/
	public boolean contains (LocalDate pDate) {
		// Contained only for the first weekday of a month: a weekday whose previous weekday falls
		// in another month.
		boolean contained = false;
		if (weekDayCalendar.contains (pDate)) {
			LocalDate previousDate = weekDayCalendar.getPrevious(pDate);
			contained = previousDate.getMonthOfYear() != pDate.getMonthOfYear();
		} else {
			contained = false;
		}
		return contained;
	}

	/**
	 * @param pDate date from which next date is required.
	 * 
	 * @return the lowest date that is strictly superior at the parameter and that is
	 * contained in this business calendar.
	 * 
	 * This method takes the next week day when it starts a month, otherwise the
	 * first week day of the following month.
	 */
	public LocalDate getNext (LocalDate pDate) {
		
		// Saturday 2002-06-01 gives Monday 2002-06-03.
		LocalDate nextWeekDay = weekDayCalendar.getNext (pDate);
		if (contains (nextWeekDay)) {
			return nextWeekDay;
		}
		
		DateCalculator<LocalDate> dateCalculator = new LocalDateCalculator ();
		
		// Otherwise pDate is on or after its month's first week day, so the result lies in the
		// following month.
		dateCalculator.setCurrentBusinessDate(new LocalDate(pDate.getYear(), pDate.getMonthOfYear(), 1));
		
		dateCalculator.moveByTenor(Tenor.valueOf("1M"));
		
		LocalDate returnedDate = dateCalculator.getCurrentBusinessDate();
		
		// Day 1 counts when it is a weekday. Otherwise the next weekday is the month's first.
		if (weekDayCalendar.contains (returnedDate)) {
			return returnedDate;
		}			

		return weekDayCalendar.getNext (returnedDate);
	}

	public LocalDate getPrevious (LocalDate pDate) {
		
		DateCalculator<LocalDate> dateCalculator = new LocalDateCalculator ();
		
		dateCalculator.setCurrentBusinessDate(new LocalDate(pDate.getYear(), pDate.getMonthOfYear(), 1));
		
		LocalDate returnedDate = null;
		
		// If an earlier weekday exists in pDate's own month, that month's first weekday lies
		// before pDate. Otherwise the search steps back one month.
		if (weekDayCalendar.getPrevious(pDate).getMonthOfYear() == pDate.getMonthOfYear()) {
			returnedDate = new LocalDate(pDate.getYear(), pDate.getMonthOfYear(), 1);
		}
		else {
			Tenor tenor = new Tenor(-1, TenorCode.MONTH);
			dateCalculator.moveByTenor(tenor);
			
			returnedDate = dateCalculator.getCurrentBusinessDate();			
		}
		
		// Same adjustment as getNext: day 1 if it is a weekday, else the following weekday.
		if (weekDayCalendar.contains (returnedDate)) {
			return returnedDate;
		}			
		
		return weekDayCalendar.getNext (returnedDate);
	}

}
