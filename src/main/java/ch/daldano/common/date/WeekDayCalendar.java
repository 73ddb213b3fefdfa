package ch.daldano.common.date;

import java.io.Serializable;

import net.objectlab.kit.datecalc.common.DateCalculator;
import net.objectlab.kit.datecalc.joda.LocalDateCalculator;

import org.joda.time.LocalDate;

public class WeekDayCalendar extends AbstractCalendar implements Serializable {
	
	private static final long serialVersionUID = -3027142285569360780L;
	
	/**
	 * As the name means : all the dates are contained in this calendar except
	 * for the week-ends.
	 * 
	 * @param date the date to test
	 * @return true unless the date falls on a week-end
	 */
	public boolean contains (LocalDate date) {
		// A fresh calculator is built on every call and no holidays are set on it, so only its
		// weekend rule decides membership.
		DateCalculator<LocalDate> dateCalculator = new LocalDateCalculator ();
		return !dateCalculator.isWeekend(date);
	}
}
